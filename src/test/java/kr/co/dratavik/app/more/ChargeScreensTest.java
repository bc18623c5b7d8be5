/*
 * Exercises the point-withdrawal and choco-charge screens under Robolectric against an in-process
 * BackendServer, which each test starts in setUp and stops in tearDown. Every test logs in one
 * member who signs up with 5000 choco. The returned JSONObject `me` is the server's own user row,
 * so tests set and check balances by reading and writing its "choco" field directly. Withdrawal
 * tests build a complete form through fill(), which attaches an ID-card image via pickImage.
 * Charge tests open ChargeActivity in list mode and drive BillingClient purchases from there.
 */
package kr.co.dratavik.app.more;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import backend.BackendServer;
import app.utils.CommonUtils;
import kr.co.dratavik.app.R;
import kr.co.dratavik.app.common.model.UserAccount;
import support.Backend;

/** Point withdrawal and charging from their screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChargeScreensTest {

    private BackendServer server;
    private JSONObject me;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        // Must be set before login so the account is created with 5000 choco; the withdrawal test
        // relies on this for 5000 - 3000 = 2000.
        server.signupChoco = 5000;
        me = Backend.login(Robolectric.buildActivity(Activity.class).setup().get(), server, "device-charge", "payer");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Picks an ID-card image through the screen's attach button and waits until it is attached. */
    static void pickImage(Activity activity, int button, EditText shows) throws Exception {
        // A real 40x30 JPEG is written into the cache directory, so the screen gets readable image
        // bytes to upload.
        File picked = new File(activity.getCacheDir(), "idcard.jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", picked);
        activity.findViewById(button).performClick();
        // The attach click is expected to start a chooser intent; answering that same intent with
        // RESULT_OK and a file Uri delivers the image through the activity's normal result path.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // A null field skips the wait; otherwise the helper returns only once the field shows the
        // file name, so callers never continue with the attachment still pending.
        if (shows != null) {
            Backend.await(() -> shows.getText().toString().contains("idcard.jpg"));
        }
    }

    private PointOutActivity fill(String holder) throws Exception {
        PointOutActivity screen = Robolectric.buildActivity(PointOutActivity.class).setup().get();
        ((Spinner) screen.findViewById(R.id.out_choco_sp)).setSelection(2);
        ((Spinner) screen.findViewById(R.id.bank_sp)).setSelection(1);
        ((EditText) screen.findViewById(R.id.account_et)).setText("110-222-333333");
        ((EditText) screen.findViewById(R.id.username_et)).setText(holder);
        ((EditText) screen.findViewById(R.id.jumincode_et)).setText("9501012345678");
        // The image is attached last and awaited, so the form is complete before any test presses
        // confirm.
        pickImage(screen, R.id.id_card_attach_btn, screen.findViewById(R.id.id_card_attach_et));
        return screen;
    }

    @Test
    public void pointWithdrawalIsAccepted() throws Exception {
        PointOutActivity screen = fill("홍길동");
        screen.findViewById(R.id.confirm_btn).performClick();
        Backend.await(screen::isFinishing);
        assertEquals("출금 신청이 완료되었습니다.", ShadowToast.getTextOfLatestToast());
        // Spinner index 2 is expected to submit 3000 choco and bank index 1 to submit 국민은행.
        JSONObject row = server.table("pointOuts").get(0);
        assertEquals(3000, row.getInt("outChoco"));
        assertEquals("국민은행", row.getString("bank"));
        assertEquals("홍길동", row.getString("username"));
        // idCard holds the key of a file in the server's uploads, which shows the image was
        // uploaded along with the request.
        assertTrue(server.uploads.containsKey(row.getString("idCard")));
        assertEquals(2000, me.getInt("choco"));
    }

    @Test
    public void pointWithdrawalRefusedWhenFieldMissingOrBalanceShort() throws Exception {
        // An empty holder name is refused on the client: the toast is checked right after the
        // click, with no await.
        PointOutActivity screen = fill("");
        screen.findViewById(R.id.confirm_btn).performClick();
        assertEquals("예금주 이름을 입력해주세요.", ShadowToast.getTextOfLatestToast());

        // The screen's balance is stale: the server holds less than asked and refuses.
        ((EditText) screen.findViewById(R.id.username_et)).setText("홍길동");
        // The server now holds 1000 while the client cache still says 5000, so the client check
        // passes and only the server refuses.
        me.put("choco", 1000);
        UserAccount.getInstance().chocoCount = 5000;
        screen.findViewById(R.id.confirm_btn).performClick();
        // This needs an await because the refusal comes back from a server round-trip; afterwards
        // no row is stored and the balance is untouched.
        Backend.await(() -> ShadowToast.getTextOfLatestToast().startsWith("초코가 부족"));
        assertFalse(screen.isFinishing());
        assertTrue(server.table("pointOuts").isEmpty());
        assertEquals(1000, me.getInt("choco"));

        // With the cache matching the server, the client check refuses at once, and the message
        // quotes the cached 1000.
        UserAccount.getInstance().chocoCount = 1000;
        screen.findViewById(R.id.confirm_btn).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("초코가 부족하여 출금 신청을 할 수 없습니다.\n현재 1000초코"));
    }

    private ChargeActivity openCharge() {
        // The "list" value of the "type" extra opens the charge list, which the charge tests use.
        return Robolectric.buildActivity(ChargeActivity.class, new Intent().putExtra("type", "list")).setup().get();
    }

    @Test
    public void chargeShowsTheBalanceAndAPurchaseEndsUnpaid() throws Exception {
        me.put("choco", 4321);
        ChargeActivity screen = openCharge();
        TextView balance = screen.findViewById(R.id.myChocoTv);
        Backend.await(() -> balance.getText().toString().equals("4321초코"));

        // Under Robolectric, the billing client answers BILLING_UNAVAILABLE, so the toast ends
        // with that code after a newline and nothing is recorded or credited.
        screen.findViewById(R.id.choco_100_btn).performClick();
        Backend.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("결제가 이루어지지 않았습니다. 잠시 후 다시 시도해주세요.\n" + BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
                ShadowToast.getTextOfLatestToast());
        assertTrue(server.table("purchases").isEmpty());
        assertEquals(4321, me.getInt("choco"));
    }

    @Test
    public void paidPurchaseIsRestoredOnConnectAndCredited() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).get();
        // Seeds an unconsumed choco_300 purchase whose tag is the sha256 of package name plus
        // member id, which is how the screen is expected to match the purchase to this member.
        BillingClient.addTestPurchase(host, "choco_300", CommonUtils.sha256(host.getPackageName() + me.getString("id")));
        ChargeActivity screen = openCharge();
        // On connecting, the screen is expected to restore and credit the pending purchase: 5000 +
        // 300 = 5300.
        Backend.await(() -> "미지급된 초코가 충전되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
        TextView balance = screen.findViewById(R.id.myChocoTv);
        Backend.await(() -> balance.getText().toString().equals("5300초코"));
        assertEquals(1, server.table("purchases").size());
        assertEquals(5300, me.getInt("choco"));
    }
}
