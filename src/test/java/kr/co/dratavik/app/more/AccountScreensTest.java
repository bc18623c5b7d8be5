/*
 * Tests screens reached from a returning member's MainActivity: profile editing, the More web
 * pages and their JavaScript bridge, clearing blocks and withdrawing, and handling of incoming
 * push data. setUp seeds the state a later start finds, with agreement, permissions, the image
 * loader and a server user tied to device-1, then starts MainActivity so every test begins on the
 * tabs. The test's me object is the record stored in server.users, so what the server writes to
 * the member shows up on it directly. open starts an activity with a type extra, and push feeds a
 * data bundle to a freshly created MessagingService.
 */
package kr.co.dratavik.app.more;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import app.chat.ChatStore;
import app.chat.FriendManager;
import app.utils.CommonUtils;
import backend.BackendServer;
import config.AppConfig;
import kr.co.dratavik.app.R;
import kr.co.dratavik.app.common.model.UserAccount;
import kr.co.dratavik.app.firebase.service.MessagingService;
import kr.co.dratavik.app.main.MainActivity;
import kr.co.dratavik.app.profile.ProfileSettingActivity;
import support.Backend;
import support.Host;
import support.Screens;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    BackendServer server;
    Host host;
    Application app;
    JSONObject me;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        app = RuntimeEnvironment.getApplication();
        host = new Host();
        // Static session and singleton state are cleared so a previous test's login or chats
        // cannot leak into this start.
        AppConfig.token = "";
        UserAccount.getInstance().reset();
        ChatStore.instance = null;
        FriendManager.instance = null;
        CommonUtils.initImageLoader(app);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        CommonUtils.setAgreePermission(app, true);
        CommonUtils.setDeviceEmailChecked(app, true);
        shadowOf(app).grantPermissions(Host.PERMISSIONS);
        me = new JSONObject().put("id", "u" + server.nextId()).put("deviceId", "device-1").put("choco", 100)
                .put("nickname", "하늘").put("sex", "F").put("birthYear", 1995).put("intro", "안녕");
        server.users.put(me.getString("id"), me);
        // Every test begins after this start has settled on the tabs.
        host.start(new Intent(app, MainActivity.class));
        host.settle(1500, 30000);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The "type" extra chooses the page MoreActivity shows; the tests use "more" and "guide".
     */
    Activity open(Class<? extends Activity> type, String pageType) throws Exception {
        Activity activity = host.start(new Intent(app, type).putExtra("type", pageType));
        host.settle(500, 20000);
        return activity;
    }

    /**
     * Idling after the click runs what the button posts, such as a finish or a new activity,
     * before the caller asserts.
     */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void profileEditSavesAPhotoTheSexChangeAndPushSettings() throws Exception {
        Activity profile = host.start(new Intent(app, ProfileSettingActivity.class));
        host.settle(500, 20000);
        profile.findViewById(R.id.profile_photo_iv).performClick();
        Screens.pick(profile, Screens.jpeg(profile, "me.jpg"));
        host.settle(500, 20000);
        profile.findViewById(R.id.sex_m_rb).performClick();
        host.settle(500, 20000);
        ((CheckBox) profile.findViewById(R.id.push_switch_cb)).setChecked(true);
        // The preference is read with default true, so this passes only if false has been written
        // for pushSwitch once the box is checked.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pushSwitch", true));
        profile.findViewById(R.id.confirm_btn).performClick();
        host.settle(500, 20000);
        // me is the server's stored record, so these are the values the save wrote.
        assertEquals("M", me.getString("sex"));
        assertEquals("Y", me.getString("photoYN"));
        assertTrue(profile.isFinishing());

        // The one sex change is used up: picking the other sex again is turned back.
        UserAccount.getInstance().sex = "M";
        profile = host.start(new Intent(app, ProfileSettingActivity.class));
        host.settle(500, 20000);
        profile.findViewById(R.id.sex_f_rb).performClick();
        host.settle(500, 20000);
        assertTrue(((android.widget.RadioButton) profile.findViewById(R.id.sex_m_rb)).isChecked());

        // With no stored sex either button is simply picked.
        UserAccount.getInstance().sex = null;
        profile = host.start(new Intent(app, ProfileSettingActivity.class));
        host.settle(500, 20000);
        profile.findViewById(R.id.sex_f_rb).performClick();
        assertTrue(((android.widget.RadioButton) profile.findViewById(R.id.sex_f_rb)).isChecked());
    }

    @Test
    public void moreMenuOpensItsPagesAndAnswersTheJavaScriptBridge() throws Exception {
        Activity more = open(MoreActivity.class, "more");
        WebView page = (WebView) more.findViewById(R.id.webView);
        assertEquals("https://app.talkservice.example//webview/more.php", shadowOf(page).getLastLoadedUrl());

        more.findViewById(R.id.guideBtn).performClick();
        host.settle(500, 20000);
        Activity guide = host.top();
        WebView guidePage = (WebView) guide.findViewById(R.id.webView);
        assertTrue(shadowOf(guidePage).getLastLoadedUrl().endsWith("information.php?type=guide"));
        // The privacy button reloads the same WebView rather than starting another activity.
        guide.findViewById(R.id.privacyBtn).performClick();
        assertTrue(shadowOf(guidePage).getLastLoadedUrl().endsWith("information.php?type=privacy"));

        // Fetched under the name "android" it is registered with; its methods are called through
        // reflection by name, as page script would call them.
        Object bridge = shadowOf(page).getJavascriptInterface("android");
        bridge.getClass().getMethod("toast", String.class).invoke(bridge, "안녕");
        assertEquals("안녕", ShadowToast.getTextOfLatestToast());
        // Raising choco on the server record gives chocoUpdate a new value to fetch; the await
        // passes once the cached count matches it.
        me.put("choco", 250);
        bridge.getClass().getMethod("chocoUpdate").invoke(bridge);
        Backend.await(() -> UserAccount.getInstance().chocoCount == 250);
        UserAccount.getInstance().latitude = 37.5;
        UserAccount.getInstance().longitude = 127.0;
        assertEquals("37.5|127.0", bridge.getClass().getMethod("getLocation").invoke(bridge));
        // From 37.5,127.0 to 37.6,127.0 is 0.1 degree of latitude, about 11.1 km, returned as
        // "11".
        assertEquals("11", bridge.getClass().getMethod("distance", String.class, String.class).invoke(bridge, "37.6", "127.0"));
    }

    @Test
    public void clearBlockedAndWithdrawBackToAFirstStart() throws Exception {
        // A blocked user for the clear button to remove.
        FriendManager.getInstance(app).setStatus("u77", "block");
        Activity guide = open(MoreActivity.class, "guide");
        guide.findViewById(R.id.clearBlockBtn).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(FriendManager.getInstance(app).getBlockedUsers().isEmpty());

        guide.findViewById(R.id.withdrawBtn).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // After withdrawal the server record is marked deleted and the app returns to a join
        // profile screen under a new account id.
        host.settle(1500, 30000);
        assertTrue(me.optBoolean("deleted"));
        Activity top = host.top();
        assertTrue(top instanceof ProfileSettingActivity);
        assertTrue(top.getIntent().getBooleanExtra("isJoin", false));
        assertNotEquals(me.getString("id"), UserAccount.getInstance().id);
    }

    /**
     * pairs alternate key and value; an odd count throws at pairs[i + 1].
     */
    void push(String... pairs) {
        Bundle data = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            data.putString(pairs[i], pairs[i + 1]);
        }
        // Each call builds and creates a new service, so no service state carries over between
        // pushes.
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void pushesAnswerTheServerStopTheAppAndPostMessages() throws Exception {
        // An otp push makes the app send the code back, which lands in the server's deviceConfirms
        // table.
        push("otp", "4821", "userid", me.getString("id"));
        Backend.await(() -> !server.table("deviceConfirms").isEmpty());
        assertEquals("4821", server.table("deviceConfirms").get(0).getString("otp"));

        // The message is put on the server before the push so the service's fetch finds it; the
        // notification then takes the sender's nickname as its title and the store counts one
        // unread.
        server.table("messages").add(new JSONObject().put("idx", server.nextId()).put("to", me.getString("id")).put("userid", "u900")
                .put("nickname", "별").put("sex", "M").put("birthYear", 1990).put("photoYN", "N").put("distance", "")
                .put("msgType", "text").put("msg", "안녕하세요").put("regDate", BackendServer.now())
                .put("consultYN", "N").put("consultIdx", 0).put("delivered", false));
        push("userid", "u900", "nickname", "별", "msg", "안녕하세요", "pushType", "message");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("별", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));
        assertEquals(1, ChatStore.getInstance(app).getUnreadCount());

        // After an isValidApp false push, the next MainActivity start finishes at once and shows a
        // toast.
        push("isValidApp", "false");
        Activity main = host.start(new Intent(app, MainActivity.class));
        assertTrue(main.isFinishing());
        assertEquals("서비스 이용이 중지되었습니다.", ShadowToast.getTextOfLatestToast());
    }
}
