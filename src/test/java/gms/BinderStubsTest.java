/*
 * Checks the Binder plumbing of the sign-in client: SignInCallbackStub routing transaction codes,
 * SignInResponseCreator reading a response parcel field by field, and
 * ObjectWrapper.ObjectWrapperStub.asInterface choosing between a local object and a proxy. Parcels
 * are filled by hand the way a remote caller would fill them, starting with the interface token,
 * so the tests run the same unmarshalling a real IPC call would.
 */
package gms;

import static org.junit.Assert.*;

import android.os.Binder;
import android.os.Parcel;

import app.dynamic.ObjectWrapper;
import app.signin.SignInCallbackStub;
import app.signin.SignInResponseCreator;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.signin.internal.zag;
import com.google.android.gms.signin.internal.zak;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import parcel.ParcelFieldWriter;

@RunWith(RobolectricTestRunner.class)
public class BinderStubsTest {
    /**
     * The interface descriptor, written with writeInterfaceToken at the start of every request
     * parcel below.
     */
    static final String CALLBACKS = "com.google.android.gms.signin.internal.ISignInCallbacks";

    @Test
    public void signInCallbacksDispatchCode8AndRefuseUnknownCodes() throws Exception {
        final List<zak> resolved = new ArrayList<>();
        SignInCallbackStub stub = new SignInCallbackStub() {
            @Override
            public void onResolveAccount(zak response) {
                resolved.add(response);
            }
        };
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(CALLBACKS);
        // A leading 1 marks that a parcelable follows. Code 8 reads it and hands it to
        // onResolveAccount.
        data.writeInt(1);
        new zak(new ConnectionResult(ConnectionResult.SERVICE_DISABLED)).writeToParcel(data, 0);
        assertTrue(stub.transact(8, data, reply, 0));
        reply.setDataPosition(0);
        // This throws if the stub wrote an exception into the reply, so it passing means the call
        // was handled cleanly.
        reply.readException();
        assertEquals(1, resolved.size());
        assertEquals(ConnectionResult.SERVICE_DISABLED, resolved.get(0).getConnectionResult().getErrorCode());

        // A known code with a null payload is read but not forwarded.
        data = Parcel.obtain();
        data.writeInterfaceToken(CALLBACKS);
        data.writeInt(0);
        assertTrue(stub.transact(4, data, Parcel.obtain(), 0));
        assertEquals(1, resolved.size());

        data = Parcel.obtain();
        data.writeInterfaceToken(CALLBACKS);
        // An unknown code returns false, so the caller sees the transaction as not handled.
        assertFalse(stub.transact(42, data, Parcel.obtain(), 0));
    }

    @Test
    public void signInResponseCreatorReadsTheResponseParcel() {
        Parcel p = Parcel.obtain();
        new zag(Arrays.asList("email", "profile"), "tok-1").writeToParcel(p, 0);
        // Rewinds before reading, since writing leaves the position at the end of the data.
        p.setDataPosition(0);
        zag read = (zag) new SignInResponseCreator().createFromParcel(p);
        assertEquals(Arrays.asList("email", "profile"), read.getGrantedScopes());
        assertEquals("tok-1", read.getToken());

        // Unknown fields are skipped; a missing field stays null; reading stops at the object's end.
        p = Parcel.obtain();
        // The mark from beginObject is handed to endObject to close the object. The creator does
        // not read field 7, and field 2 holds the token.
        int mark = ParcelFieldWriter.beginObject(p);
        ParcelFieldWriter.writeInt(p, 7, 99);
        ParcelFieldWriter.writeString(p, 2, "tok-2");
        ParcelFieldWriter.endObject(p, mark);
        // A value written after the object: it reads back intact only if the creator did not
        // consume past the object.
        p.writeInt(12345);
        p.setDataPosition(0);
        read = zag.CREATOR.createFromParcel(p);
        assertNull(read.getGrantedScopes());
        assertEquals("tok-2", read.getToken());
        assertEquals(12345, p.readInt());
    }

    @Test
    public void objectWrapperGivesLocalObjectOrProxy() {
        ObjectWrapper.ObjectWrapperStub local = new ObjectWrapper.ObjectWrapperStub() {
        };
        // A Binder that is itself the stub comes back unchanged, with no proxy in between.
        assertSame(local, ObjectWrapper.ObjectWrapperStub.asInterface(local));

        Binder remote = new Binder();
        // A plain Binder has no local ObjectWrapper, so a proxy is built, and it still exposes the
        // same Binder.
        ObjectWrapper proxy = ObjectWrapper.ObjectWrapperStub.asInterface(remote);
        assertNotSame(remote, proxy);
        assertSame(remote, proxy.asBinder());
        assertNull(ObjectWrapper.ObjectWrapperStub.asInterface(null));
    }
}
