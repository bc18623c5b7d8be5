/*
 * Declares the single callback, onResolveAccount, that SignInCallbackStub invokes for incoming
 * transaction code 8.
 */
package app.signin;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.signin.internal.zak;

public interface SignInCallbacks extends IInterface {
    void onResolveAccount(zak response) throws RemoteException;
}
