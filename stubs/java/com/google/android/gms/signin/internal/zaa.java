// Stand-in for Play services' signin.internal.zaa, the sign-in result sent with transaction 3 of
// ISignInCallbacks: a result code (parcelable).
package com.google.android.gms.signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelFieldReader;
import parcel.ParcelFieldWriter;

public final class zaa implements Parcelable {
    private final int resultCode;

    public zaa(int resultCode) {
        this.resultCode = resultCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int mark = ParcelFieldWriter.beginObject(dest);
        ParcelFieldWriter.writeInt(dest, 1, resultCode);
        ParcelFieldWriter.endObject(dest, mark);
    }

    public static final Creator<zaa> CREATOR = new Creator<zaa>() {
        @Override
        public zaa createFromParcel(Parcel source) {
            int end = ParcelFieldReader.validateObjectHeader(source);
            int code = 0;
            while (source.dataPosition() < end) {
                int header = ParcelFieldReader.readHeader(source);
                if (ParcelFieldReader.getFieldId(header) == 1) {
                    code = ParcelFieldReader.readInt(source, header);
                } else {
                    ParcelFieldReader.skipUnknownField(source, header);
                }
            }
            ParcelFieldReader.ensureAtEnd(source, end);
            return new zaa(code);
        }

        @Override
        public zaa[] newArray(int size) {
            return new zaa[size];
        }
    };
}
