/*
 * Implements onResolveAccount as a no-op, so transaction code 8 is read off the parcel and then
 * ignored.
 */
package app.signin;

import android.os.RemoteException;

import com.google.android.gms.signin.internal.zak;

public class SignInCallbackAdapter extends SignInCallbackStub {
    @Override
    public void onResolveAccount(zak response) throws RemoteException {
    }
}
