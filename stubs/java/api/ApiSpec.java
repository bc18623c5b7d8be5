// Stand-in for Play services' Api (api.ApiSpec): names an API and holds the builder that makes its
// service client; ClientKey tells clients apart, Client is what a built client offers.
package api;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.Feature;

import client.ClientSettings;
import remote.ConnectionCallbacks;
import remote.ConnectionFailedListener;

public final class ApiSpec<O> {
    private final String name;
    private final ClientBuilder<?, O> builder;
    private final ClientKey<?> key;

    public <C extends Client> ApiSpec(String name, ClientBuilder<C, O> builder, ClientKey<C> key) {
        this.name = name;
        this.builder = builder;
        this.key = key;
    }

    public String getName() {
        return name;
    }

    ClientBuilder<?, O> getBuilder() {
        return builder;
    }

    public interface Client {
        void connect();

        boolean isConnected();

        /** The features the connected service offers. */
        Feature[] getApiFeatures();
    }

    public static final class ClientKey<C extends Client> {
    }

    public abstract static class ClientBuilder<C extends Client, O> {
        public abstract C buildClient(Context context, Looper looper, ClientSettings settings, O options,
                                      ConnectionCallbacks callbacks, ConnectionFailedListener failedListener);
    }
}
