/*
 * Immutable holder of a Context and two Options, kept in the order given and exposed through
 * getters. No checks are made on any of them.
 */
package app.factory;

import android.content.Context;

import time.Options;

/**
 * Holds the context and the two options StoreFactory builds it from.
 */
public class Store {
    private final Context context;
    private final Options first;
    private final Options second;

    public Store(Context context, Options first, Options second) {
        this.context = context;
        this.first = first;
        this.second = second;
    }

    public Context getContext() {
        return context;
    }

    public Options getFirst() {
        return first;
    }

    public Options getSecond() {
        return second;
    }
}
