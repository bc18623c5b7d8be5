// Stand-in for Play services' obfuscated BaseGmsClient (internal.b_2): binds the Play-services service
// named by its start action F(), keeps the binder, and hands the service interface s(binder) out through D().
package com.google.android.gms.common.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;

import api.ApiSpec;
import remote.ConnectionCallbacks;
import remote.ConnectionFailedListener;

public abstract class b_2 implements ApiSpec.Client, ServiceConnection {
    public static final String GMS_PACKAGE = "com.google.android.gms";
    public static final int CAUSE_SERVICE_DISCONNECTED = 1;

    private final Context context;
    private final Handler handler;
    private final int serviceId;
    private final ConnectionCallbacks callbacks;
    private final ConnectionFailedListener failedListener;
    private IBinder binder;
    private IInterface service;

    protected b_2(Context context, Looper looper, int serviceId, ConnectionCallbacks callbacks,
                  ConnectionFailedListener failedListener) {
        this.context = context;
        this.handler = new Handler(looper);
        this.serviceId = serviceId;
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    /** Extra arguments handed to the service with the bind request. */
    protected Bundle A() {
        return new Bundle();
    }

    /** Whether the service is looked up by its start action alone (dynamic lookup). */
    protected boolean I() {
        return false;
    }

    /** The service's interface descriptor. */
    protected abstract String E();

    /** The action that starts the service. */
    protected abstract String F();

    @Override
    public Feature[] v() {
        return new Feature[0];
    }

    /** The minimum Play-services version the service needs. */
    public int h() {
        return 0;
    }

    /** Wraps the service's binder in its interface. */
    protected abstract IInterface s(IBinder binder);

    /** The connected service; throws while no service is bound. */
    public final synchronized IInterface D() throws DeadObjectException {
        if (binder == null) {
            throw new DeadObjectException("Not connected to " + E());
        }
        if (service == null) {
            service = s(binder);
        }
        return service;
    }

    @Override
    public void connect() {
        Intent intent = new Intent(F()).setPackage(GMS_PACKAGE);
        intent.putExtra("serviceId", serviceId);
        intent.putExtra("extraArgs", A());
        if (!context.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
                }
            });
        }
    }

    @Override
    public synchronized boolean isConnected() {
        return binder != null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
        synchronized (this) {
            binder = serviceBinder;
            service = null;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callbacks.onConnected(null);
            }
        });
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        synchronized (this) {
            binder = null;
            service = null;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callbacks.onConnectionSuspended(CAUSE_SERVICE_DISCONNECTED);
            }
        });
    }
}
