// Stand-in for Play services' obfuscated GmsClient (internal.c_2): the binding client b_2 made for the
// given client settings.
package com.google.android.gms.common.internal;

import android.content.Context;
import android.os.Looper;

import client.ClientSettings;
import remote.ConnectionCallbacks;
import remote.ConnectionFailedListener;

public abstract class c_2 extends b_2 {
    protected c_2(Context context, Looper looper, int serviceId, ClientSettings settings,
                  ConnectionCallbacks callbacks, ConnectionFailedListener failedListener) {
        super(context, looper, serviceId, callbacks, failedListener);
    }
}
