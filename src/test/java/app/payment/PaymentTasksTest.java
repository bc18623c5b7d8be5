package app.payment;

import static app.theme.ThemeTasksTest.run;
import static org.junit.Assert.*;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import backend.BackendServer;
import callback.TaskCallback;
import kr.co.dratavik.app.common.model.UserAccount;
import support.Backend;

@RunWith(RobolectricTestRunner.class)
public class PaymentTasksTest {

    private BackendServer server;
    private Activity activity;
    private JSONObject me;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        me = Backend.login(activity, server, "device-1", "me");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The signature the billing stand-in gives a purchase. */
    private static String sign(String json) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("billing-stand-in".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(json.getBytes(StandardCharsets.UTF_8)));
    }

    private int pay(String json, String signature) throws Exception {
        return run((TaskCallback<PaymentTask> cb) -> new PaymentTask(activity, json, signature, cb)).getResult();
    }

    @Test
    public void pointFetchGivesTheBalance() throws Exception {
        me.put("choco", 42);
        assertTrue(run((TaskCallback<PointFetchTask> cb) -> new PointFetchTask(activity, cb)).isSucceeded());
        assertEquals(42, UserAccount.getInstance().chocoCount);
    }

    @Test
    public void purchaseIsCreditedOnceAndOnlyWithItsSignature() throws Exception {
        String purchase = new JSONObject().put("orderId", "GPA.1").put("productId", "choco_100").put("purchaseToken", "tok1").toString();
        assertEquals(0, pay(purchase, sign(purchase + "x")));
        assertEquals(server.signupChoco, me.getInt("choco"));

        assertEquals(1, pay(purchase, sign(purchase)));
        assertEquals(server.signupChoco + 100, me.getInt("choco"));
        assertEquals(2, pay(purchase, sign(purchase)));
        assertEquals(server.signupChoco + 100, me.getInt("choco"));

        String unknown = new JSONObject().put("orderId", "GPA.2").put("productId", "choco_7").put("purchaseToken", "tok2").toString();
        assertEquals(0, pay(unknown, sign(unknown)));
        assertEquals(server.signupChoco + 100, me.getInt("choco"));
    }
}
