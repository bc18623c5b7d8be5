/*
 * Lets a binder handle stand where an ObjectWrapper is expected; asBinder returns the same handle
 * unchanged.
 */
package app.dynamic;

import android.os.IBinder;

/**
 * An ObjectWrapper living in another process: only its binder is held.
 */
public class ObjectWrapperProxy implements ObjectWrapper {
    private final IBinder remote;

    public ObjectWrapperProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
