/*
 * Tests the startup tasks: SetupTask, LoginTask and ReferrerTask. SetupTask fetches a token and
 * settings into AppConfig, and LoginTask registers or signs in the device. setUp fixes ANDROID_ID
 * to "device-1" but does not log in, so tests call setup before login wherever the token is
 * needed. Each helper executes a task and polls with Backend.await until the callback has stored
 * the finished task.
 */
package app.server;

import static org.junit.Assert.*;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;
import config.AppConfig;
import kr.co.dratavik.app.common.model.UserAccount;
import support.Backend;

@RunWith(RobolectricTestRunner.class)
public class StartupTasksTest {

    private BackendServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SetupTask setup() throws Exception {
        // The callback stores the task in an AtomicReference, whose non-null value is the
        // completion signal for the wait.
        AtomicReference<SetupTask> done = new AtomicReference<>();
        new SetupTask(activity, done::set).execute();
        Backend.await(() -> done.get() != null);
        return done.get();
    }

    private LoginTask login() throws Exception {
        AtomicReference<LoginTask> done = new AtomicReference<>();
        new LoginTask(activity, "push-token", done::set).execute();
        Backend.await(() -> done.get() != null);
        return done.get();
    }

    @Test
    public void setupAppliesTheServersTokenAndSettings() throws Exception {
        // Settings set before setup are copied into AppConfig; the "a///b" themes value becomes
        // two entries.
        server.settings.put("talkListCnt", 7).put("themes", "a///b");
        assertTrue(setup().isLoaded());
        assertEquals(32, AppConfig.token.length());
        // The 32-character token is also saved under the TOKEN key of the default shared
        // preferences.
        assertEquals(AppConfig.token, PreferenceManager.getDefaultSharedPreferences(activity).getString("TOKEN", null));
        assertEquals(7, AppConfig.talkListCnt);
        assertEquals(2, AppConfig.themes.size());
        // Image URLs are built on the server's own base URL, and the talk tab is shown by default.
        assertTrue(AppConfig.talkImgUrl.startsWith(server.getUrl()));
        assertTrue(AppConfig.isShowTalkTab);
    }

    @Test
    public void setupWithNoServerStaysUnloaded() throws Exception {
        // With the server stopped the request fails, and the task reports not loaded instead of
        // throwing.
        server.stop();
        assertFalse(setup().isLoaded());
    }

    @Test
    public void setupNoticeWithoutIsFinishIsAFailedSetup() throws Exception {
        // A notice without an isFinish setting makes setup count as failed.
        server.settings.put("notice", "점검 중");
        assertFalse(setup().isLoaded());
    }

    @Test
    public void updateDialogOnlyForAServerVersionNewerThanTheInstalledOne() throws Exception {
        // The installed versionCode is set to 22. A server version of 22 shows no dialog, and 23
        // does; both setups use the same activity.
        org.robolectric.Shadows.shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 22;
        server.settings.put("version", 22);
        assertTrue(setup().isLoaded());
        assertFalse(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
        server.settings.put("version", 23);
        setup();
        assertTrue(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void loginAsksANewDeviceForItsProfileThenSucceeds() throws Exception {
        setup();
        // Status 1 means the device's row lacks a profile. The first login creates that row with
        // the device id and the push token as registId.
        assertEquals(1, login().getLoginStatus());
        JSONObject user = server.users.values().iterator().next();
        assertEquals("device-1", user.getString("deviceId"));
        assertEquals("push-token", user.getString("registId"));

        user.put("nickname", "하늘").put("sex", "F").put("birthYear", 1995);
        // Once nickname, sex and birth year are filled in, login returns 0 and fills UserAccount,
        // including the signup balance.
        assertEquals(0, login().getLoginStatus());
        UserAccount account = UserAccount.getInstance();
        assertEquals(user.getString("id"), account.id);
        assertEquals("F", account.sex);
        assertEquals(1995, account.birthYear);
        assertEquals(server.signupChoco, account.chocoCount);
    }

    @Test
    public void loginOfABlockedAccountFails() throws Exception {
        setup();
        login();
        server.users.values().iterator().next().put("blocked", true);
        // A blocked account gets status 2.
        assertEquals(2, login().getLoginStatus());
    }

    @Test
    public void loginWithoutSetupsTokenFails() throws Exception {
        // Clearing the token stands for a skipped setup, and login then fails with the same status
        // 2 as a blocked account.
        AppConfig.token = "";
        assertEquals(2, login().getLoginStatus());
    }

    @Test
    public void referrerIsRecordedForTheDevice() throws Exception {
        setup();
        AtomicReference<ReferrerTask> done = new AtomicReference<>();
        // Records the referrer type and string against the device id set in setUp; setup must run
        // first for the token.
        new ReferrerTask(activity, "market", "utm_source=ad", done::set).execute();
        Backend.await(() -> done.get() != null);
        JSONObject row = server.table("referrers").get(0);
        assertEquals("device-1", row.getString("deviceId"));
        assertEquals("market", row.getString("type"));
        assertEquals("utm_source=ad", row.getString("referrer"));
    }
}
