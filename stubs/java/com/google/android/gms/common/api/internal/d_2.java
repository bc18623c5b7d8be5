// Stand-in for Play services' obfuscated TaskApiCall (api.internal.d_2): the features a call needs, whether
// it resolves errors itself, and its RemoteCall body; built with the builder a_2.
package com.google.android.gms.common.api.internal;

import android.os.RemoteException;

import com.google.android.gms.common.Feature;

import remote.RemoteCall;

public final class d_2 {
    private final Feature[] features;
    private final boolean autoResolve;
    private final RemoteCall remoteCall;

    private d_2(Feature[] features, boolean autoResolve, RemoteCall remoteCall) {
        this.features = features;
        this.autoResolve = autoResolve;
        this.remoteCall = remoteCall;
    }

    public static a_2 a() {
        return new a_2();
    }

    public Feature[] getFeatures() {
        return features;
    }

    @SuppressWarnings("unchecked")
    public void run(Object client, Object taskSource) throws RemoteException {
        remoteCall.accept(client, taskSource);
    }

    public static final class a_2 {
        private Feature[] features = new Feature[0];
        private boolean autoResolve = true;
        private RemoteCall remoteCall;

        a_2() {
        }

        /** setFeatures */
        public a_2 d(Feature... features) {
            this.features = features;
            return this;
        }

        /** setAutoResolveMissingFeatures */
        public a_2 c(boolean autoResolve) {
            this.autoResolve = autoResolve;
            return this;
        }

        /** run: the call's body */
        public a_2 b(RemoteCall remoteCall) {
            this.remoteCall = remoteCall;
            return this;
        }

        /** build */
        public d_2 a() {
            if (remoteCall == null) {
                throw new IllegalArgumentException("execute parameter required");
            }
            return new d_2(features, autoResolve, remoteCall);
        }
    }
}
