// Stand-in for Play services' OnConnectionFailedListener (remote.ConnectionFailedListener): told when a
// service client cannot reach its service.
package remote;

import com.google.android.gms.common.ConnectionResult;

public interface ConnectionFailedListener {
    void onConnectionFailed(ConnectionResult result);
}
