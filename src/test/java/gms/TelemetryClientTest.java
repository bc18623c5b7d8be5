/*
 * Checks that TelemetryClient binds the telemetry service through its START action, sends
 * TelemetryData as a one-way call and completes its Task, and that the Task fails when binding is
 * refused. The Binder registered with the application shadow receives the call and asserts its
 * wire format. Binding and sending happen on the main looper, so the Task stays incomplete until
 * the test idles it.
 */
package gms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;


import app.telemetry.TelemetryClient;
import client.TelemetryOptions;
import com.google.android.gms.common.internal.TelemetryData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import tasks.Task;

@RunWith(RobolectricTestRunner.class)
public class TelemetryClientTest {
    /**
     * The bind action, which the shadow matches together with the package when it resolves the
     * service.
     */
    static final String START = "com.google.android.gms.common.telemetry.service.START";
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void logReachesTheRegisteredServiceAndCompletes() {
        final List<TelemetryData> received = new ArrayList<>();
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // The parcel must start with the client telemetry interface token and arrive on
                // code 1 with the one-way flag, followed by a 1 that marks a non-null
                // TelemetryData.
                data.enforceInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
                assertEquals(1, code);
                assertEquals(FLAG_ONEWAY, flags);
                assertEquals(1, data.readInt());
                received.add(TelemetryData.CREATOR.createFromParcel(data));
                return true;
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(START).setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "TelemetryService"), service);

        Task<Void> task = new TelemetryClient(app, new TelemetryOptions("test"))
                .log(new TelemetryData(3, Arrays.asList("call:a", "call:b")));
        // Nothing has run yet: the bind and the call both wait for the main looper.
        assertFalse(task.isSuccessful());
        shadowOf(app.getMainLooper()).idle();

        assertTrue(task.isSuccessful());
        assertEquals(1, received.size());
        assertEquals(3, received.get(0).getTelemetryConfigVersion());
        assertEquals(Arrays.asList("call:a", "call:b"), received.get(0).getMethodInvocations());
    }

    @Test
    public void logFailsWhenTheServiceCannotBeBound() {
        // From here, binding any intent with this action fails, so the Task from log must end in
        // failure.
        shadowOf(app).declareActionUnbindable(START);
        Task<Void> task = new TelemetryClient(app, new TelemetryOptions("test"))
                .log(new TelemetryData(1, null));
        shadowOf(app.getMainLooper()).idle();
        assertFalse(task.isSuccessful());
        try {
            task.getResult();
            fail();
        } catch (RuntimeException expected) {
            // getResult wraps the failure in a RuntimeException, and the message of its cause says
            // the service is unavailable.
            assertTrue(expected.getCause().getMessage().contains("unavailable"));
        }
    }
}
