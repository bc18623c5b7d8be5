// Stand-in for Play services' ConnectionCallbacks (remote.ConnectionCallbacks): told when a service
// client connects or loses its service.
package remote;

import android.os.Bundle;

public interface ConnectionCallbacks {
    void onConnected(Bundle connectionHint);

    void onConnectionSuspended(int cause);
}
