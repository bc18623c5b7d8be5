/*
 * Binder interface for the dynamic object wrapper. Its stub registers the wrapper descriptor and
 * turns an IBinder into an ObjectWrapper, using a same-process implementation when there is one
 * and otherwise wrapping the binder in a proxy.
 */
package app.dynamic;

import android.os.IBinder;
import android.os.IInterface;

import binder.BinderStub;

public interface ObjectWrapper extends IInterface {

	public abstract static class ObjectWrapperStub extends BinderStub implements ObjectWrapper {
		
		public ObjectWrapperStub() {
			super("com.google.android.gms.dynamic.IObjectWrapper");
		}
		
		public static app.dynamic.ObjectWrapper asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface iface = binder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
			// A matching local interface means the binder lives in this process, so it is returned
			// directly without going through a proxy.
			if (iface instanceof app.dynamic.ObjectWrapper) {
				return (app.dynamic.ObjectWrapper)iface;
			}
			return new app.dynamic.ObjectWrapperProxy(binder);
		}
	}
}
