// Stand-in for Play services' TaskApiCall: the features a call needs, whether it resolves errors
// itself, and its RemoteCall body; built with its Builder.
package com.google.android.gms.common.api.internal;

import android.os.RemoteException;

import com.google.android.gms.common.Feature;

import remote.RemoteCall;

public final class TaskApiCall {
    private final Feature[] features;
    /**
     * Stored but never read, since no getter exposes it, unlike Play services' TaskApiCall, which
     * offers shouldAutoResolveMissingFeatures().
     */
    private final boolean autoResolve;
    private final RemoteCall remoteCall;

    private TaskApiCall(Feature[] features, boolean autoResolve, RemoteCall remoteCall) {
        this.features = features;
        this.autoResolve = autoResolve;
        this.remoteCall = remoteCall;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Feature[] getFeatures() {
        return features;
    }

    @SuppressWarnings("unchecked")
    public void run(Object client, Object taskSource) throws RemoteException {
        remoteCall.accept(client, taskSource);
    }

    public static final class Builder {
        private Feature[] features = new Feature[0];
        private boolean autoResolve = true;
        private RemoteCall remoteCall;

        Builder() {
        }

        public Builder setFeatures(Feature... features) {
            this.features = features;
            return this;
        }

        public Builder setAutoResolveMissingFeatures(boolean autoResolve) {
            this.autoResolve = autoResolve;
            return this;
        }

        /** The call's body. */
        public Builder run(RemoteCall remoteCall) {
            this.remoteCall = remoteCall;
            return this;
        }

        public TaskApiCall build() {
            if (remoteCall == null) {
                throw new IllegalArgumentException("execute parameter required");
            }
            return new TaskApiCall(features, autoResolve, remoteCall);
        }
    }
}
