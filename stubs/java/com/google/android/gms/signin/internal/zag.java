// Stand-in for Play services' signin.internal.zag, the sign-in response sent with transaction 9 of
// ISignInCallbacks: granted scopes (field 1) and a token (field 2). It is read back by the app's own
// app.signin.SignInResponseCreator.
package com.google.android.gms.signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import app.signin.SignInResponseCreator;
import parcel.ParcelFieldWriter;

public final class zag implements Parcelable {
    @SuppressWarnings("unchecked")
    public static final Creator<zag> CREATOR = new SignInResponseCreator();

    private final List<String> grantedScopes;
    private final String token;

    public zag(List<String> grantedScopes, String token) {
        this.grantedScopes = grantedScopes;
        this.token = token;
    }

    public List<String> getGrantedScopes() {
        return grantedScopes;
    }

    public String getToken() {
        return token;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int mark = ParcelFieldWriter.beginObject(dest);
        ParcelFieldWriter.writeStringList(dest, 1, grantedScopes);
        ParcelFieldWriter.writeString(dest, 2, token);
        ParcelFieldWriter.endObject(dest, mark);
    }
}
