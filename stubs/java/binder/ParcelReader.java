// Stand-in for Play services' binder parcel helper (binder.ParcelReader): reads a parcelable written
// after a presence flag (0 = null), as AIDL proxies write it.
package binder;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelReader {
    private ParcelReader() {
    }

    public static <T extends Parcelable> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
        return parcel.readInt() == 0 ? null : creator.createFromParcel(parcel);
    }
}
