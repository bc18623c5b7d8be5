// Stand-in for Play services' field-tagged parcel reader (parcel.ParcelFieldReader). Format (shared with
// ParcelFieldWriter): an object is [int OBJECT_ID][int size][fields]; a field is [int id][int size][value].
package parcel;

import android.os.BadParcelableException;
import android.os.Parcel;

import java.util.ArrayList;

public final class ParcelFieldReader {
    static final int OBJECT_ID = 0x4F45;

    private ParcelFieldReader() {
    }

    /** Reads an object header and returns the offset where its fields end. */
    public static int validateObjectHeader(Parcel parcel) {
        int header = readHeader(parcel);
        if (getFieldId(header) != OBJECT_ID) {
            throw new BadParcelableException("Expected object header, got 0x" + Integer.toHexString(header));
        }
        int size = parcel.readInt();
        int start = parcel.dataPosition();
        int end = start + size;
        if (size < 0 || end > parcel.dataSize()) {
            throw new BadParcelableException("Size read is invalid start=" + start + " end=" + end);
        }
        return end;
    }

    public static int readHeader(Parcel parcel) {
        return parcel.readInt();
    }

    public static int getFieldId(int header) {
        return header & 0xFFFF;
    }

    public static ArrayList<String> createStringList(Parcel parcel, int header) {
        int end = fieldEnd(parcel);
        ArrayList<String> list = parcel.createStringArrayList();
        parcel.setDataPosition(end);
        return list;
    }

    public static String createString(Parcel parcel, int header) {
        int end = fieldEnd(parcel);
        String value = parcel.readString();
        parcel.setDataPosition(end);
        return value;
    }

    public static int readInt(Parcel parcel, int header) {
        int end = fieldEnd(parcel);
        int value = parcel.readInt();
        parcel.setDataPosition(end);
        return value;
    }

    public static <T> T createParcelable(Parcel parcel, int header, android.os.Parcelable.Creator<T> creator) {
        int end = fieldEnd(parcel);
        T value = creator.createFromParcel(parcel);
        parcel.setDataPosition(end);
        return value;
    }

    public static void skipUnknownField(Parcel parcel, int header) {
        parcel.setDataPosition(fieldEnd(parcel));
    }

    public static void ensureAtEnd(Parcel parcel, int end) {
        if (parcel.dataPosition() != end) {
            throw new BadParcelableException("Overread allowed size end=" + end);
        }
    }

    /**
     * SafeParcelReader keeps a field's size in the header's upper 16 bits and reads a separate
     * size int only when those bits are all set; this stub always reads a separate int and ignores
     * the header argument.
     */
    private static int fieldEnd(Parcel parcel) {
        int size = parcel.readInt();
        int end = parcel.dataPosition() + size;
        if (size < 0 || end > parcel.dataSize()) {
            throw new BadParcelableException("Field size is invalid: " + size);
        }
        return end;
    }
}
