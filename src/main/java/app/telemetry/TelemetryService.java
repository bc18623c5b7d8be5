/*
 * Client side of a binder interface: the caller supplies the remote IBinder, and log() packs one
 * call into a pooled Parcel. No reply parcel is passed, so log() reads nothing back from the
 * remote side.
 */
package app.telemetry;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.TelemetryData;

/**
 * Proxy for the IClientTelemetryService binder: log() writes the call (interface token, then the
 * data after a presence flag) and sends it one-way as transaction 1.
 */
public class TelemetryService implements IInterface {
    static final String DESCRIPTOR = "com.google.android.gms.common.internal.service.IClientTelemetryService";
    static final int TRANSACTION_LOG = 1;

    private final IBinder remote;

    public TelemetryService(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    public void log(TelemetryData telemetryData) throws RemoteException {
        // The parcel is recycled in the finally block even when writing or transact throws.
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            // The 0 or 1 flag tells the receiver whether data follows, so null can be sent.
            if (telemetryData == null) {
                data.writeInt(0);
            } else {
                data.writeInt(1);
                telemetryData.writeToParcel(data, 0);
            }
            // A null reply is allowed only because FLAG_ONEWAY asks for none.
            remote.transact(TRANSACTION_LOG, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
