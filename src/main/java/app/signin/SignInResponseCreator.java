/*
 * Rebuilds a zag from a parcel written in field-tagged form. The object header gives the end
 * position, and each field header carries an id. Id 1 is read as a string list and id 2 as a
 * string, and the pair is passed to the zag constructor.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.signin.internal.zag;

import java.util.ArrayList;

import parcel.ParcelFieldReader;

public final class SignInResponseCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel source) {
        int end = ParcelFieldReader.validateObjectHeader(source);
        ArrayList<String> list = null;
        String text = null;

        while(source.dataPosition() < end) {
            int header = ParcelFieldReader.readHeader(source);
            switch(ParcelFieldReader.getFieldId(header)) {
                case 1:
                    list = ParcelFieldReader.createStringList(source, header);
                    break;
                case 2:
                    text = ParcelFieldReader.createString(source, header);
                    break;
                default:
                    // Unknown ids are skipped by their declared length, so extra fields do not
                    // break parsing. An absent field leaves its value null, and a repeated id
                    // keeps the last value read.
                    ParcelFieldReader.skipUnknownField(source, header);
            }
        }

        ParcelFieldReader.ensureAtEnd(source, end);
        return new zag(list, text);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zag[size];
    }
}
