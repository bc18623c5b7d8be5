// Stand-in for Play services' field-tagged parcel writer (parcel.ParcelFieldWriter), the counterpart of
// ParcelFieldReader: begin returns a mark, end patches the size in.
package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public final class ParcelFieldWriter {
    private ParcelFieldWriter() {
    }

    public static int beginObject(Parcel parcel) {
        return begin(parcel, ParcelFieldReader.OBJECT_ID);
    }

    public static void endObject(Parcel parcel, int mark) {
        end(parcel, mark);
    }

    public static void writeStringList(Parcel parcel, int id, List<String> value) {
        if (value != null) {
            int mark = begin(parcel, id);
            parcel.writeStringList(value);
            end(parcel, mark);
        }
    }

    public static void writeString(Parcel parcel, int id, String value) {
        if (value != null) {
            int mark = begin(parcel, id);
            parcel.writeString(value);
            end(parcel, mark);
        }
    }

    public static void writeInt(Parcel parcel, int id, int value) {
        int mark = begin(parcel, id);
        parcel.writeInt(value);
        end(parcel, mark);
    }

    public static void writeParcelable(Parcel parcel, int id, Parcelable value, int flags) {
        if (value != null) {
            int mark = begin(parcel, id);
            value.writeToParcel(parcel, flags);
            end(parcel, mark);
        }
    }

    /**
     * SafeParcelWriter sets the id's upper 16 bits to 0xFFFF before a separate size, or packs a
     * small fixed size into them; this stub writes the bare id and always a separate size int.
     */
    private static int begin(Parcel parcel, int id) {
        parcel.writeInt(id);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    private static void end(Parcel parcel, int mark) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(mark - 4);
        parcel.writeInt(end - mark);
        parcel.setDataPosition(end);
    }
}
