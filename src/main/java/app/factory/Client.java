/*
 * Immutable pair of a Context and a Store, both fixed at construction and only readable through
 * getters.
 */
package app.factory;

import android.content.Context;

/**
 * Holds the context and the Store that ClientFactory builds it from.
 */
public class Client {
    private final Context context;
    private final Store store;

    public Client(Context context, Store store) {
        this.context = context;
        this.store = store;
    }

    public Context getContext() {
        return context;
    }

    public Store getStore() {
        return store;
    }
}
