/*
 * Receives sign-in callback transactions over Binder under the ISignInCallbacks descriptor. Code 8
 * becomes a call to onResolveAccount, which subclasses such as SignInCallbackAdapter supply. Every
 * recognised code ends by writing a no-exception header into the reply and returning true.
 */
package app.signin;

import android.os.Parcel;
import android.os.RemoteException;

import binder.BinderStub;
import binder.ParcelReader;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.signin.internal.zaa;
import com.google.android.gms.signin.internal.zag;
import com.google.android.gms.signin.internal.zak;

public abstract class SignInCallbackStub extends BinderStub implements SignInCallbacks {
    public SignInCallbackStub() {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    // Arguments of every known transaction are read off the parcel; only code 8 is forwarded.
    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        zaa signInResult;
        zag signInResponse;
        Status status;
        // Values are read in the order the sender wrote them, because Parcel reads are sequential.
        // Code 7, for instance, reads a Status and then a GoogleSignInAccount.
        switch(code) {
            case 3:
                ConnectionResult connectionResult = ParcelReader.readParcelable(data, ConnectionResult.CREATOR);
                signInResult = ParcelReader.readParcelable(data, zaa.CREATOR);
                break;
            case 4:
                status = ParcelReader.readParcelable(data, Status.CREATOR);
                break;
            case 6:
                status = ParcelReader.readParcelable(data, Status.CREATOR);
                break;
            case 7:
                status = ParcelReader.readParcelable(data, Status.CREATOR);
                GoogleSignInAccount account = ParcelReader.readParcelable(data, GoogleSignInAccount.CREATOR);
                break;
            case 8:
                this.onResolveAccount(ParcelReader.readParcelable(data, zak.CREATOR));
                break;
            case 9:
                signInResponse = ParcelReader.readParcelable(data, zag.CREATOR);
                break;
            default:
                // Codes outside 3, 4, 6, 7, 8 and 9 return false without writing anything to the
                // reply.
                return false;
        }

        // writeNoException tells the calling side that the transaction completed without a remote
        // exception.
        reply.writeNoException();
        return true;
    }
}
