/*
 * Builds a Client from a Context and a Store taken from two providers, asking both providers on
 * every get call so that each call gives a new Client. The static create and newInstance build the
 * factory or the Client without an instance.
 */
package app.factory;

import android.content.Context;

import provider.Provider;

import di.Factory;

public final class ClientFactory implements Factory<Client> {
  private final Provider<Context> contextProvider;

  private final Provider<Store> instanceProvider;

  public ClientFactory(Provider<Context> contextProvider, Provider<Store> instanceProvider) {
    this.contextProvider = contextProvider;
    this.instanceProvider = instanceProvider;
  }

  public static ClientFactory create(Provider<Context> contextProvider,
      Provider<Store> instanceProvider) {
    return new ClientFactory(contextProvider, instanceProvider);
  }

  /**
   * The instance arrives as Object and is cast to Store here, so any other type fails with
   * ClassCastException.
   */
  public static Client newInstance(Context context, Object instance) {
    return new Client(context, (Store) instance);
  }

  @Override
  public Client get() {
    return newInstance(contextProvider.get(), instanceProvider.get());
  }
}
