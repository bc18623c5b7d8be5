/*
 * Drives the talk tab (TalkActivity) against a BackendServer with one other member, u2. The page
 * size is 2, so three talks span two pages. Talks are posted straight into the server's "talks"
 * table and are listed newest first. Tests cover category filters, paging, deleting one's own
 * talk, reporting and blocking an author, and sending a message, including the charge prompt when
 * the balance is short. setUp clears the blocked list so earlier blocks cannot hide rows.
 */
package kr.co.dratavik.app.talk;

import static kr.co.dratavik.app.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.chat.FriendManager;
import backend.BackendServer;
import kr.co.dratavik.app.R;
import kr.co.dratavik.app.more.ChargeActivity;
import support.Backend;

@RunWith(RobolectricTestRunner.class)
public class TalkTabTest {

    private BackendServer server;
    private JSONObject me;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        server.settings.put("talkListCnt", 2);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        me = Backend.login(activity, server, "device-1", "me");
        FriendManager.getInstance(activity).deleteBlocked();
        // u2 is the author of every talk that is not the member's own.
        member(server, "u2", "M");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private TalkActivity open(int rows) throws Exception {
        TalkActivity activity = Robolectric.buildActivity(TalkActivity.class).setup().get();
        Backend.await(() -> activity.talkAdapter.getCount() == rows);
        return activity;
    }

    private static List<String> contents(TalkActivity activity) {
        List<String> out = new ArrayList<>();
        // Contents are collected in display order, so whole lists can be compared, including their
        // order.
        for (int i = 0; i < activity.talkAdapter.getCount(); i++) out.add(activity.talkAdapter.getItem(i).content);
        return out;
    }

    @Test
    public void listsByCategoryAndLoadsMore() throws Exception {
        // Posted oldest to newest; the first page shows "three" and "two", and "one" comes only
        // with "more".
        post(server, "talks", "u2", "one");
        post(server, "talks", "u2", "two").put("photoYN", "Y").put("photo", "p.jpg");
        post(server, "talks", "u2", "three").put("showProfilePhotoYN", "Y");
        server.users.get("u2").put("photoYN", "Y").put("photoConfirmYN", "Y");
        TalkActivity activity = open(2);
        assertEquals(List.of("three", "two"), contents(activity));
        // A photo talk's row reused for a profile-photo talk whose image is still loading opens nothing.
        ViewGroup parent = new android.widget.FrameLayout(activity);
        // The row built for the photo talk "two" is passed back as convertView for position 0, the
        // profile-photo talk "three", which reproduces view recycling; tapping its photo must then
        // start no activity.
        View row = activity.talkAdapter.getView(0, activity.talkAdapter.getView(1, null, parent), parent);
        row.findViewById(R.id.photo_iv).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        Button more = activity.findViewById(R.id.footerBtn);
        assertEquals(View.VISIBLE, more.getVisibility());

        more.performClick();
        Backend.await(() -> activity.talkAdapter.getCount() == 3);
        assertEquals("one", contents(activity).get(2));
        assertEquals(View.GONE, more.getVisibility());

        // The photo category keeps only talks with photoYN "Y", which here is just "two".
        activity.findViewById(R.id.category_photo_btn).performClick();
        Backend.await(() -> activity.talkAdapter.getCount() == 1);
        assertEquals(List.of("two"), contents(activity));
    }

    @Test
    public void ownTalkDeletedAfterConfirm() throws Exception {
        post(server, "talks", "u2", "theirs");
        // Posted last, the member's own talk is listed first, and its action button reads 삭제\n하기
        // instead of offering a message.
        post(server, "talks", me.getString("id"), "mine");
        TalkActivity activity = open(2);
        Button action = row(activity.talkAdapter, 0).findViewById(R.id.action_btn);
        assertEquals("삭제\n하기", action.getText().toString());
        action.performClick();
        ok();
        Backend.await(() -> activity.talkAdapter.getCount() == 1);
        assertEquals(List.of("theirs"), contents(activity));
        // The delete reaches the server, leaving only u2's talk in the table.
        assertEquals(1, server.table("talks").size());
    }

    @Test
    public void reportedAndAuthorBlocked() throws Exception {
        post(server, "talks", "u2", "old");
        // The stored row is kept so its idx can be compared with the report.
        JSONObject talk = post(server, "talks", "u2", "rude");
        TalkActivity activity = open(2);
        row(activity.talkAdapter, 0).findViewById(R.id.menu_ib).performClick();
        menu(R.id.menu_report);
        send("spam");
        Backend.await(() -> server.table("reports").size() == 1);
        JSONObject report = server.table("reports").get(0);
        assertEquals("u2", report.getString("targetid"));
        // The report carries the talk's idx as postIdx; its message opens with "#idx" and then a
        // "내용:" line with the talk content.
        assertEquals(talk.getInt("idx"), report.getInt("postIdx"));
        assertTrue(report.getString("message").startsWith("#" + talk.getInt("idx") + "\n내용: rude"));

        row(activity.talkAdapter, 0).findViewById(R.id.menu_ib).performClick();
        menu(R.id.menu_block);
        ok();
        // The loaded list first drops a row. Reloading the "all" category then returns nothing,
        // because both talks are by the blocked author, so the empty-list notice shows.
        Backend.await(() -> activity.talkAdapter.getCount() == 1);
        activity.findViewById(R.id.category_all_btn).performClick();
        Backend.await(() -> activity.talkAdapter.getCount() == 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noticeTv).getVisibility());
    }

    @Test
    public void messageSentToAuthorAndChargePromptWhenShort() throws Exception {
        post(server, "talks", "u2", "hello");
        TalkActivity activity = open(1);
        Button action = row(activity.talkAdapter, 0).findViewById(R.id.action_btn);
        action.performClick();
        send("hi there");
        Backend.await(() -> "쪽지를 보냈습니다.".equals(ShadowToast.getTextOfLatestToast()));
        // 100 - 3: the expected balance assumes a starting 100 choco and a 3-choco message price.
        assertEquals(100 - 3, me.getInt("choco"));

        // A balance of 1 is below the message price.
        me.put("choco", 1);
        action.performClick();
        // Reopening the dialog shows the previous draft, so the user does not retype it.
        assertEquals("hi there", ((android.widget.EditText) dialog().findViewById(R.id.input_et)).getText().toString());
        ok();
        // The first ok sends the message; the server refuses it and a dialog with a 충전 button
        // appears. The second ok opens ChargeActivity, and no choco is taken.
        Backend.await(() -> "충전".contentEquals(dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText()));
        ok();
        assertEquals(ChargeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, me.getInt("choco"));
    }
}
