/*
 * Drives the app's start-up through MainActivity under Robolectric against a BackendServer,
 * covering the first run, a returning member's start, install-referrer reporting, server notices
 * and the unread badge. setUp clears the static token and singletons and fixes the device id, so
 * each test's outcome depends only on what it seeds into server.settings, server.users and the
 * server tables. startMain starts through Host and returns whatever activity ends on top, member
 * seeds the state a returning user has, and shown and click find and press alert dialogs. tearDown
 * stops the server, which the notice test also does early to reach the connection-error path.
 */
package kr.co.dratavik.app.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.chat.ChatStore;
import app.chat.FriendManager;
import app.utils.CommonUtils;
import backend.BackendServer;
import config.AppConfig;
import kr.co.dratavik.app.R;
import kr.co.dratavik.app.certification.CertificationActivity;
import kr.co.dratavik.app.common.model.UserAccount;
import kr.co.dratavik.app.profile.ProfileSettingActivity;
import support.Backend;
import support.Host;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    /**
     * Created in setUp and stopped in tearDown; tests seed its settings, users and tables, then
     * read back what the app wrote there.
     */
    BackendServer server;
    Host host;
    Application app;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        app = RuntimeEnvironment.getApplication();
        host = new Host();
        // Static session and singleton state can outlive a test in the same JVM, so it is cleared
        // here; a leftover token or ChatStore from an earlier test would otherwise change which
        // path a start takes or which messages it holds.
        AppConfig.token = "";
        UserAccount.getInstance().reset();
        ChatStore.instance = null;
        FriendManager.instance = null;
        // This is the same value member() writes as the server user's deviceId, so a seeded member
        // belongs to this device.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the top activity after settling rather than MainActivity itself, because the start
     * may forward elsewhere: on a fresh install it ends on PermissionActivity.
     */
    Activity startMain() throws Exception {
        host.start(new Intent(app, MainActivity.class));
        host.settle(1500, 30000);
        return host.top();
    }

    /** Terms agreed, permissions granted and a member with a profile: what a later start finds. */
    JSONObject member() throws Exception {
        // Both flags and the permission grant are what a first run leaves behind; with them set,
        // startMain lands on MainActivity instead of PermissionActivity, as the later-start tests
        // assert.
        CommonUtils.setAgreePermission(app, true);
        CommonUtils.setDeviceEmailChecked(app, true);
        shadowOf(app).grantPermissions(Host.PERMISSIONS);
        JSONObject user = new JSONObject().put("id", "u" + server.nextId()).put("deviceId", "device-1").put("choco", 100)
                .put("nickname", "하늘").put("sex", "F").put("birthYear", 1995).put("intro", "안녕");
        // Keyed by its own id so the app can find the member at start; the returned object is the
        // server's stored record, so later server writes show on it.
        server.users.put(user.getString("id"), user);
        return user;
    }

    /** The alert dialog shown with that message. */
    static AlertDialog shown(String message) {
        // Scans every dialog shown so far, not just the latest, since a later dialog may cover the
        // wanted one; only a still-showing AlertDialog whose message equals the text matches, and
        // String.valueOf turns a null message into "null" instead of throwing.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        // Failing here names the missing message, which is clearer than a null dialog failing
        // later.
        throw new AssertionError("no dialog: " + message);
    }

    /**
     * Clicks a dialog button, then idles the main looper so work the click posts, such as
     * finishing the activity, has run before the caller asserts.
     */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }


    @Test
    public void firstStartGoesThroughTermsLoginJoinAndCertificationToTheTabs() throws Exception {
        // Makes the flow include CertificationActivity, which the test expects right after the
        // profile screen.
        server.settings.put("requireMobileCert", true);
        Activity permission = startMain();
        assertTrue(permission instanceof PermissionActivity);

        for (int id : new int[]{R.id.usage_agree_cb, R.id.location_agree_cb, R.id.privacy_agree_cb, R.id.collection_agree_cb}) {
            permission.findViewById(id).performClick();
        }
        shadowOf(app).grantPermissions(Host.PERMISSIONS);
        permission.findViewById(R.id.confirm_btn).performClick();
        // Built with the same arguments so it matches the chooser intent the screen started,
        // letting receiveResult route the chosen account name to that request.
        Intent chooser = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
        shadowOf(permission).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com"));
        host.settle(1500, 30000);

        Activity profile = host.top();
        assertTrue(profile instanceof ProfileSettingActivity);
        ((TextView) profile.findViewById(R.id.nickname_et)).setText("하늘");
        profile.findViewById(R.id.sex_f_rb).performClick();
        ((Spinner) profile.findViewById(R.id.age_sp)).setSelection(10);
        ((TextView) profile.findViewById(R.id.intro_et)).setText("반가워요");
        ((TextView) profile.findViewById(R.id.user_mobile_et)).setText("01012345678");
        profile.findViewById(R.id.confirm_btn).performClick();
        host.settle(1500, 30000);

        Activity certification = host.top();
        assertTrue(certification instanceof CertificationActivity);
        // The number field may already be hidden, in which case nothing is typed; either way the
        // next step reads the newest sms row, so a code must have been sent.
        if (certification.findViewById(R.id.mobile_et).isShown()) {
            ((TextView) certification.findViewById(R.id.mobile_et)).setText("01012345678");
            certification.findViewById(R.id.send_btn).performClick();
        }
        host.settle(1000, 20000);
        String sms = server.table("sms").get(server.table("sms").size() - 1).getString("text");
        // Delivers the sent text as the SmsRetriever broadcast would, with a SUCCESS status so the
        // receiver reads the message extra.
        app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms));
        host.settle(1500, 30000);
        // The dialog raised once certification succeeds is confirmed to continue to the tabs.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        host.settle(2000, 30000);

        Activity main = host.top();
        assertTrue(main instanceof MainActivity);
        TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
        for (String tab : new String[]{"talk", "people", "theme", "consult", "message", "more"}) {
            assertNotNull(shadowOf(tabs).getSpecByTag(tab));
        }
        // setUp adds no users, so the only record is the one this flow created; it must carry the
        // typed nickname, the certification flag and the chosen email.
        JSONObject user = server.users.values().iterator().next();
        assertEquals("하늘", user.getString("nickname"));
        assertTrue(user.optBoolean("mobileCertified"));
        assertEquals("me@example.com", user.getString("email"));
    }

    @Test
    public void laterStartGoesStraightToTheTabsAndANotificationOpensItsTab() throws Exception {
        JSONObject user = member();
        // Turns on the event dialog, which is found below by its title_tv text, not through
        // shown().
        server.settings.put("isShowTalkEventDialog", true);
        Activity main = startMain();
        assertTrue(main instanceof MainActivity);
        boolean eventShown = false;
        // Every shown dialog is checked because others may open after the event dialog; dialogs
        // without a title_tv are skipped by the null check.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView title = dialog.findViewById(R.id.title_tv);
            eventShown |= title != null && "쪽지 당첨 이벤트".contentEquals(title.getText());
        }
        assertTrue(eventShown);
        TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
        assertEquals("talk", tabs.getCurrentTabTag());
        // No install-referrer service is registered in this test, so nothing is reported; the next
        // test covers the registered case.
        assertEquals(0, server.table("referrers").size());

        // The assertion reads the same tabs object, so the redirect's tab extra must reach the
        // MainActivity already running.
        host.start(new Intent(app, kr.co.dratavik.app.firebase.FCMRedirector.class).putExtra("tab", "message"));
        host.settle(500, 10000);
        assertEquals("message", tabs.getCurrentTabTag());

        // A count poll still running when the tabs pause calls no more until they resume.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        host.controller(main).pause();
        // Real-time sleeps here and in the loop give background threads time to run, since idleFor
        // only moves the main looper's clock.
        Thread.sleep(500);
        JSONObject later = new JSONObject().put("idx", server.nextId()).put("to", user.getString("id")).put("userid", "u900")
                .put("nickname", "bob").put("sex", "M").put("birthYear", 1990).put("photoYN", "N").put("distance", "3km").put("msgType", "text")
                .put("msg", "later").put("regDate", BackendServer.now()).put("consultYN", "N").put("consultIdx", 0).put("delivered", false);
        server.table("messages").add(later);
        // Ten one-second steps give any scheduled poll repeated chances to fire while paused;
        // delivered must still be false afterwards.
        for (int i = 0; i < 10; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        assertFalse(later.getBoolean("delivered"));
        host.controller(main).resume();
        // Once resumed, the poll fetches the message and the server's delivered flag on that row
        // turns true.
        Backend.await(() -> later.getBoolean("delivered"));
    }

    @Test
    public void aLaterStartReportsTheStoresInstallReferrer() throws Exception {
        member();
        // The store app that the Install Referrer library binds is the host's part, played here.
        ComponentName store = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo vending = new PackageInfo();
        vending.packageName = store.getPackageName();
        vending.versionCode = 90000000;
        shadowOf(app.getPackageManager()).installPackage(vending);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForService(store, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // When the app binds to the store component, Robolectric hands back this binder, so the
        // referrer request is answered here.
        shadowOf(app).setComponentNameAndServiceForBindService(store, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", "utm_source=friend");
                return details;
            }
        });

        assertTrue(startMain() instanceof MainActivity);
        // The first referrers row is the start's report, typed "market".
        JSONObject report = server.table("referrers").get(0);
        assertEquals("market", report.getString("type"));
        assertEquals("utm_source=friend", report.getString("referrer"));
    }

    @Test
    public void aServerNoticeWithIsFinishEndsTheAppAndNoServerShowsTheError() throws Exception {
        member();
        // A notice with isFinish set; confirming its dialog must finish the app.
        server.settings.put("notice", "점검 중입니다.").put("isFinish", true);
        startMain();
        // Asserts on the first activity Host started, MainActivity itself, whatever ends on top.
        Activity main = host.started.get(0);
        AlertDialog notice = shown("점검 중입니다.");
        click(notice, DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());

        // With the server stopped, the next start cannot reach it and shows the connection-error
        // dialog; confirming it finishes MainActivity too.
        server.stop();
        main = startMain();
        click(shown("서버와의 접속이 원활하지 않습니다.\n잠시 후 다시 이용해주세요."), DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void theUnreadBadgeCountsAReceivedMessage() throws Exception {
        JSONObject me = member();
        Activity main = startMain();
        // Added only after the start has settled, so the message arrives through the running poll,
        // not the start's own load.
        server.table("messages").add(new JSONObject().put("idx", server.nextId()).put("to", me.getString("id")).put("userid", "u900")
                .put("nickname", "별").put("sex", "M").put("birthYear", 1990).put("photoYN", "N").put("distance", "")
                .put("msgType", "text").put("msg", "안녕하세요").put("regDate", BackendServer.now())
                .put("consultYN", "N").put("consultIdx", 0).put("delivered", false));
        TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
        // The badge lives inside the message tab's indicator view, not in the activity layout.
        TextView badge = (TextView) shadowOf(shadowOf(tabs).getSpecByTag("message")).getIndicatorAsView().findViewById(R.id.un_confirm_cnt_tv);
        assertFalse(badge.isShown());
        // Settling lets the poll fetch the message, after which the badge shows a count of 1.
        host.settle(4000, 10000);
        assertTrue(badge.isShown());
        assertEquals("1", badge.getText().toString());
    }
}
