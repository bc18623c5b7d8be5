/*
 * Checks that StoreFactory passes each provider's value into the Store it builds. ClientFactory is
 * checked to pass its context provider and a Store from the given StoreFactory into its Client.
 * newInstance is checked to reject a store argument that is not a Store.
 */
package lib;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.factory.Client;
import app.factory.ClientFactory;
import app.factory.Store;
import app.factory.StoreFactory;
import time.Options;

/** DI factories build a Store and a Client from their providers. */
@RunWith(RobolectricTestRunner.class)
public class FactoriesTest {

    @Test
    public void factoriesBuildStoreAndClientFromProviders() {
        Context context = RuntimeEnvironment.getApplication();
        // Two distinct anonymous Options let assertSame tell which constructor slot each value
        // landed in.
        Options first = new Options() { };
        Options second = new Options() { };
        StoreFactory stores = StoreFactory.create(() -> context, () -> first, () -> second);
        Store store = stores.get();
        assertSame(context, store.getContext());
        assertSame(first, store.getFirst());
        assertSame(second, store.getSecond());

        Client client = ClientFactory.create(() -> context, stores).get();
        assertSame(context, client.getContext());
        assertSame(second, client.getStore().getSecond());
        // Each get builds a new Store, so the client holds its own instance, not the one made
        // above.
        assertNotSame(store, client.getStore());
    }

    @Test(expected = ClassCastException.class)
    public void clientFactoryRejectsANonStore() {
        // The store goes in as a plain Object and is cast, so a String fails with
        // ClassCastException.
        ClientFactory.newInstance(RuntimeEnvironment.getApplication(), "not a store");
    }
}
