// Stand-in for Play services' BaseGmsClient: binds the Play-services service named by its start action
// getStartServiceAction(), keeps the binder, and hands the service interface out through getService().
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

public abstract class BaseGmsClient implements ApiSpec.Client, ServiceConnection {
    public static final String GMS_PACKAGE = "com.google.android.gms";
    public static final int CAUSE_SERVICE_DISCONNECTED = 1;

    private final Context context;
    private final Handler handler;
    private final int serviceId;
    private final ConnectionCallbacks callbacks;
    private final ConnectionFailedListener failedListener;
    private IBinder binder;
    private IInterface service;

    protected BaseGmsClient(Context context, Looper looper, int serviceId, ConnectionCallbacks callbacks,
                  ConnectionFailedListener failedListener) {
        this.context = context;
        this.handler = new Handler(looper);
        this.serviceId = serviceId;
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    /** Extra arguments handed to the service with the bind request. */
    protected Bundle getGetServiceRequestExtraArgs() {
        return new Bundle();
    }

    /** Whether the service is looked up by its start action alone (dynamic lookup). */
    protected boolean getUseDynamicLookup() {
        return false;
    }

    /** The service's interface descriptor. */
    protected abstract String getServiceDescriptor();

    /** The action that starts the service. */
    protected abstract String getStartServiceAction();

    @Override
    public Feature[] getApiFeatures() {
        return new Feature[0];
    }

    /** The minimum Play-services version the service needs. */
    public int getMinApkVersion() {
        // Returns 0, and nothing here compares it; Play services' client defaults to the library's
        // own Play services version code.
        return 0;
    }

    /** Wraps the service's binder in its interface. */
    protected abstract IInterface createServiceInterface(IBinder binder);

    /** The connected service; throws while no service is bound. */
    public final synchronized IInterface getService() throws DeadObjectException {
        if (binder == null) {
            throw new DeadObjectException("Not connected to " + getServiceDescriptor());
        }
        if (service == null) {
            service = createServiceInterface(binder);
        }
        return service;
    }

    @Override
    public void connect() {
        // Binds the start action directly and sends the service id and extra args as intent
        // extras; Play services' client instead binds a service broker, sends them in a
        // GetServiceRequest and gets the service binder back.
        Intent intent = new Intent(getStartServiceAction()).setPackage(GMS_PACKAGE);
        intent.putExtra("serviceId", serviceId);
        intent.putExtra("extraArgs", getGetServiceRequestExtraArgs());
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
