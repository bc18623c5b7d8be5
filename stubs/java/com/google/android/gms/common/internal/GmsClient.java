// Stand-in for Play services' GmsClient: the binding client BaseGmsClient made for the given client
// settings.
package com.google.android.gms.common.internal;

import android.content.Context;
import android.os.Looper;

import client.ClientSettings;
import remote.ConnectionCallbacks;
import remote.ConnectionFailedListener;

public abstract class GmsClient extends BaseGmsClient {
    protected GmsClient(Context context, Looper looper, int serviceId, ClientSettings settings,
                  ConnectionCallbacks callbacks, ConnectionFailedListener failedListener) {
        // settings is dropped, unlike Play services' GmsClient, which keeps its account and
        // scopes.
        super(context, looper, serviceId, callbacks, failedListener);
    }
}
