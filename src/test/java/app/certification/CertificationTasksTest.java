/*
 * Drives the mobile certification tasks against a started backend with certification required:
 * send texts a code, the SMS table is read back as the app's SMS reader would, verify submits the
 * code, and check reports the state. Result codes are asserted as plain numbers, with 1 meaning
 * success throughout.
 */
package app.certification;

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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.certification.task.CertificationCheckTask;
import app.certification.task.CertificationSendTask;
import app.certification.task.OtpVerifyTask;
import backend.BackendServer;
import callback.TaskCallback;
import support.Backend;

@RunWith(RobolectricTestRunner.class)
public class CertificationTasksTest {

    private BackendServer server;
    private Activity activity;
    private JSONObject me;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        // Certification is required from the start; the first test later turns it off to see check
        // pass without it.
        server.settings.put("requireMobileCert", true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        me = Backend.login(activity, server, "device-1", "me");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private CertificationSendTask send(String mobile) throws Exception {
        // The same fixed string goes with every send, and smsCode asserts the SMS text contains
        // it.
        return run(cb -> new CertificationSendTask(activity, mobile, "AbCdEfGhIjK", cb));
    }

    private OtpVerifyTask verify(int idx, String otp) throws Exception {
        return run(cb -> new OtpVerifyTask(activity, idx, otp, cb));
    }

    /** The code as the app's SMS reader takes it from the last message sent to the number. */
    private String smsCode(String mobile) throws Exception {
        // Only the newest SMS row is read, so a second send hides the first code.
        JSONObject sms = server.table("sms").get(server.table("sms").size() - 1);
        assertEquals(mobile, sms.getString("mobile"));
        assertTrue(sms.getString("text").contains("AbCdEfGhIjK"));
        // Takes the first run of 4 to 6 digits inside square brackets, matching lazily; for text
        // like "[code 123456]" group 1 is 123456.
        Matcher matcher = Pattern.compile("[\\[].*?([0-9]{4,6}).*?[\\]]").matcher(sms.getString("text"));
        assertTrue(matcher.find());
        return matcher.group(1);
    }

    @Test
    public void checkAsksForCertificationUntilTheMobileIsVerified() throws Exception {
        me.put("mobile", "01055556666");
        CertificationCheckTask check = run(cb -> new CertificationCheckTask(activity, cb));
        // Before any verification, check answers 2 with the stored mobile and no certification
        // record.
        assertEquals(2, check.getResultCode());
        assertEquals("01055556666", check.getUserMobile());
        assertNull(check.getCertification());

        int id = send("01055556666").getCertification().id;
        verify(id, smsCode("01055556666"));
        check = run(cb -> new CertificationCheckTask(activity, cb));
        assertEquals(1, check.getResultCode());
        assertEquals("success", check.getCertification().status);

        // With the requirement off, check answers 1 even though mobileCertified is false.
        server.settings.put("requireMobileCert", false);
        me.put("mobileCertified", false);
        assertEquals(1, run((TaskCallback<CertificationCheckTask> cb) -> new CertificationCheckTask(activity, cb)).getResultCode());
    }

    @Test
    public void sendRecordsACodeTheSmsCarries() throws Exception {
        // A number that fails validation gets code 2 with a message, and no SMS is sent.
        CertificationSendTask bad = send("12345");
        assertEquals(2, bad.getResultCode());
        assertEquals("휴대폰 번호를 확인해주세요.", bad.getMessage());
        assertTrue(server.table("sms").isEmpty());

        CertificationSendTask sent = send("010-1234-5678");
        assertEquals(1, sent.getResultCode());
        assertEquals("ready", sent.getCertification().status);
        // Hyphens are stripped from the stored number, and the SMS carries a six-digit code.
        assertEquals("01012345678", sent.getCertification().mobile);
        assertTrue(sent.getCertification().id > 0);
        assertEquals(6, smsCode("01012345678").length());
    }

    @Test
    public void verifyAcceptsOnlyTheLatestRightCode() throws Exception {
        int first = send("01012345678").getCertification().id;
        String firstCode = smsCode("01012345678");
        int id = send("01012345678").getCertification().id;
        String code = smsCode("01012345678");

        // Codes: an empty OTP gives 3, a wrong code 4, and the first request's correct code also 4
        // because a newer request superseded it.
        assertEquals(3, verify(id, "").getResultCode());
        // Picks a six-digit value certain to differ from the real code.
        assertEquals(4, verify(id, code.equals("000000") ? "111111" : "000000").getResultCode());
        assertEquals(4, verify(first, firstCode).getResultCode());
        assertFalse(me.optBoolean("mobileCertified"));

        assertEquals(1, verify(id, code).getResultCode());
        // A code works once: resubmitting it after success gives 4.
        assertEquals(4, verify(id, code).getResultCode());
        assertEquals("01012345678", me.getString("mobile"));
        assertTrue(me.getBoolean("mobileCertified"));
    }
}
