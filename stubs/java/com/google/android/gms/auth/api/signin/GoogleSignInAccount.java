// Stand-in for Play services' GoogleSignInAccount, sent with transaction 7 of ISignInCallbacks:
// the signed-in account's e-mail (parcelable).
package com.google.android.gms.auth.api.signin;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelFieldReader;
import parcel.ParcelFieldWriter;

public final class GoogleSignInAccount implements Parcelable {
    private final String email;

    public GoogleSignInAccount(String email) {
        this.email = email;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int mark = ParcelFieldWriter.beginObject(dest);
        // Only the e-mail is parcelled, as field 1; Play services' GoogleSignInAccount carries
        // many more fields, such as the account id, ID token and granted scopes.
        ParcelFieldWriter.writeString(dest, 1, email);
        ParcelFieldWriter.endObject(dest, mark);
    }

    public static final Creator<GoogleSignInAccount> CREATOR = new Creator<GoogleSignInAccount>() {
        @Override
        public GoogleSignInAccount createFromParcel(Parcel source) {
            int end = ParcelFieldReader.validateObjectHeader(source);
            String email = null;
            while (source.dataPosition() < end) {
                int header = ParcelFieldReader.readHeader(source);
                if (ParcelFieldReader.getFieldId(header) == 1) {
                    email = ParcelFieldReader.createString(source, header);
                } else {
                    ParcelFieldReader.skipUnknownField(source, header);
                }
            }
            ParcelFieldReader.ensureAtEnd(source, end);
            return new GoogleSignInAccount(email);
        }

        @Override
        public GoogleSignInAccount[] newArray(int size) {
            return new GoogleSignInAccount[size];
        }
    };
}
