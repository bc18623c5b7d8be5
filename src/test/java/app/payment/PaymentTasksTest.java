/*
 * Checks the balance fetch and the purchase crediting task against a backend started per test,
 * logged in as "me". Purchases come from BillingClient.addTestPurchase and are handed to
 * PaymentTask by pay. Its integer result is 0 for a rejected purchase, 1 for a first credit and 2
 * for a repeat that adds nothing, as the balance assertions show.
 */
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

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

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

    /**
     * Runs PaymentTask through the shared run helper, which waits for the callback, and returns
     * the task's getResult.
     */
    private int pay(String json, String signature) throws Exception {
        return run((TaskCallback<PaymentTask> cb) -> new PaymentTask(activity, json, signature, cb)).getResult();
    }

    @Test
    public void pointFetchGivesTheBalance() throws Exception {
        // The balance is changed only on the server's row, so the fetch is what must copy it into
        // the UserAccount singleton.
        me.put("choco", 42);
        assertTrue(run((TaskCallback<PointFetchTask> cb) -> new PointFetchTask(activity, cb)).isSucceeded());
        assertEquals(42, UserAccount.getInstance().chocoCount);
    }

    @Test
    public void purchaseIsCreditedOnceAndOnlyWithItsSignature() throws Exception {
        Purchase purchase = BillingClient.addTestPurchase(activity, "choco_100", me.getString("id"));
        Purchase other = BillingClient.addTestPurchase(activity, "choco_3000", me.getString("id"));
        // Pairing one purchase's a() with another purchase's c() is rejected, and the balance
        // stays at the signup amount.
        assertEquals(0, pay(other.a(), purchase.c()));
        assertEquals(server.signupChoco, me.getInt("choco"));

        assertEquals(1, pay(purchase.a(), purchase.c()));
        assertEquals(server.signupChoco + 100, me.getInt("choco"));
        // Sending the same purchase again returns 2 and leaves the balance at signup plus 100, so
        // each purchase is credited once.
        assertEquals(2, pay(purchase.a(), purchase.c()));
        assertEquals(server.signupChoco + 100, me.getInt("choco"));

        Purchase unknown = BillingClient.addTestPurchase(activity, "choco_7", me.getString("id"));
        // "choco_7" is not credited even with its own c(), and the result is 0.
        assertEquals(0, pay(unknown.a(), unknown.c()));
        assertEquals(server.signupChoco + 100, me.getInt("choco"));
    }
}
