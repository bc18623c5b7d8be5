/*
 * Launches MainActivity as the launcher would, through Host, against a freshly started local
 * BackendServer. It lets the host settle and then prints the screen it reached. It asserts
 * nothing, so it passes unless the startup throws.
 */
package launcher;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import kr.co.dratavik.app.main.MainActivity;
import support.Backend;
import support.Host;

/**
 * Starts the app as its launcher would, against the backend stand-in, under Robolectric as its
 * host, and prints the screen it reaches. Run by the README's run command.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        BackendServer server = Backend.start();
        Host host = new Host();
        // The intent targets MainActivity in the Robolectric application context, the same entry
        // point a launcher would start.
        host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        host.settle(3000, 60000);
        System.out.println("==== showing: " + host.screen());
        server.stop();
    }
}
