// Stand-in for Play services' RemoteCall (remote.RemoteCall): the body of an API call, run with the
// connected client and the task source it completes.
package remote;

import android.os.RemoteException;

public interface RemoteCall<A, B> {
    void accept(A client, B taskSource) throws RemoteException;
}
