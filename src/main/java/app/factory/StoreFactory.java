/*
 * Builds a new Store on each get call from a Context and two Options values, each fetched fresh
 * from its provider. The static create and newInstance offer the same construction without an
 * instance.
 */
package app.factory;

import android.content.Context;

import provider.Provider;

import di.Factory;

import time.Options;

public final class StoreFactory implements Factory<Store> {
  private final Provider<Context> contextProvider;

  private final Provider<Options> firstProvider;

  private final Provider<Options> secondProvider;

  public StoreFactory(Provider<Context> contextProvider, Provider<Options> firstProvider,
      Provider<Options> secondProvider) {
    this.contextProvider = contextProvider;
    this.firstProvider = firstProvider;
    this.secondProvider = secondProvider;
  }

  public static StoreFactory create(Provider<Context> contextProvider,
      Provider<Options> firstProvider, Provider<Options> secondProvider) {
    return new StoreFactory(contextProvider, firstProvider, secondProvider);
  }

  /**
   * first and second go to the Store constructor in that order, and both have the Options type, so
   * swapping them still compiles.
   */
  public static Store newInstance(Context context, Options first, Options second) {
    return new Store(context, first, second);
  }

  @Override
  public Store get() {
    return newInstance(contextProvider.get(), firstProvider.get(), secondProvider.get());
  }
}
