// Stand-in for Play services' GoogleApi (api.ApiClient): builds the API's service client on first use,
// connects it, and runs each call on it once connected, completing the call's task.
package api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.TaskApiCall;

import java.util.ArrayList;
import java.util.List;

import client.ClientSettings;
import remote.ConnectionCallbacks;
import remote.ConnectionFailedListener;
import tasks.Task;
import tasks.TaskSource;

public abstract class ApiClient<O> implements ConnectionCallbacks, ConnectionFailedListener {
    public static final class Settings {
        public static final Settings DEFAULT_SETTINGS = new Settings(null);

        final Looper looper;

        public Settings(Looper looper) {
            this.looper = looper;
        }
    }

    private final Context context;
    private final ApiSpec<O> api;
    private final O options;
    private final Looper looper;
    private final Handler handler;
    private final List<Runnable> waiting = new ArrayList<>();
    private final List<TaskSource<?>> waitingSources = new ArrayList<>();
    private ApiSpec.Client client;

    protected ApiClient(Context context, ApiSpec<O> api, O options, Settings settings) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.api = api;
        this.options = options;
        this.looper = settings.looper != null ? settings.looper : Looper.getMainLooper();
        this.handler = new Handler(looper);
    }

    protected <R> Task<R> execute(final TaskApiCall call) {
        final TaskSource<R> source = new TaskSource<>();
        handler.post(new Runnable() {
            @Override
            public void run() {
                runWhenConnected(call, source);
            }
        });
        return source.getTask();
    }

    private void runWhenConnected(final TaskApiCall call, final TaskSource<?> source) {
        if (client == null) {
            client = api.getBuilder().buildClient(context, looper, new ClientSettings(context.getPackageName()),
                    options, this, this);
        }
        if (client.isConnected()) {
            run(call, source);
            return;
        }
        boolean connecting = !waiting.isEmpty();
        waiting.add(new Runnable() {
            @Override
            public void run() {
                ApiClient.this.run(call, source);
            }
        });
        waitingSources.add(source);
        if (!connecting) {
            client.connect();
        }
    }

    private void run(TaskApiCall call, TaskSource<?> source) {
        for (Feature needed : call.getFeatures()) {
            if (!offers(client.getApiFeatures(), needed)) {
                source.setException(new UnsupportedOperationException("Missing feature " + needed + " in " + api.getName()));
                return;
            }
        }
        try {
            call.run(client, source);
        } catch (RemoteException e) {
            source.setException(e);
        }
    }

    private static boolean offers(Feature[] offered, Feature needed) {
        for (Feature feature : offered) {
            if (feature.getName().equals(needed.getName()) && feature.getVersion() >= needed.getVersion()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        List<Runnable> calls = new ArrayList<>(waiting);
        waiting.clear();
        waitingSources.clear();
        for (Runnable call : calls) {
            call.run();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Calls already run have completed; later calls reconnect.
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        List<TaskSource<?>> sources = new ArrayList<>(waitingSources);
        waiting.clear();
        waitingSources.clear();
        for (TaskSource<?> source : sources) {
            source.setException(new IllegalStateException(api.getName() + " unavailable: " + result.getErrorCode()));
        }
    }
}
