/*
 * Drives the theme board: the post grid in ThemeActivity and the single-post screen in
 * ThemeViewActivity, against a BackendServer seeded with two posts by u2. Robolectric does not
 * launch started activities, so view() captures the intent a row tap starts and builds
 * ThemeViewActivity from it. Tests cover tag tabs, view counts, photo lists, like and hate
 * reactions, paid replies with nesting, a post by a withdrawn member, deleting and reporting
 * replies and posts, and returning a delete result to the list.
 */
package kr.co.dratavik.app.theme;

import static kr.co.dratavik.app.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.theme.ui.ThemeAdapter;
import app.theme.ui.ThemeReplyAdapter;
import backend.BackendServer;
import in.srain.cube.views.GridViewWithHeaderAndFooter;
import kr.co.dratavik.app.R;
import support.Backend;

@RunWith(RobolectricTestRunner.class)
public class ThemeTabTest {

    private BackendServer server;
    private JSONObject me;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        me = Backend.login(Robolectric.buildActivity(Activity.class).setup().get(), server, "device-1", "me");
        member(server, "u2", "M");
        // Stored first, "love" is the older post; the grid lists newest first, so it sits at
        // position 1.
        post(server, "themes", "u2", "love").put("theme", "연애");
        // The photo field holds two names separated by '|', which the post screen shows as two
        // image views.
        post(server, "themes", "u2", "daily").put("theme", "일상").put("photoYN", "Y").put("photo", "a.jpg|b.jpg");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static ThemeAdapter posts(ThemeActivity activity) {
        // The grid wraps its adapter, so getOriginalAdapter unwraps it to reach ThemeAdapter.
        return (ThemeAdapter) ((GridViewWithHeaderAndFooter) activity.findViewById(R.id.theme_gv)).getOriginalAdapter();
    }

    private static ThemeReplyAdapter replies(ThemeViewActivity activity) {
        return (ThemeReplyAdapter) ((ListView) activity.findViewById(R.id.theme_reply_lv)).getAdapter();
    }

    private ThemeActivity open(int rows) throws Exception {
        ThemeActivity activity = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        Backend.await(() -> posts(activity).getCount() == rows);
        return activity;
    }

    /** Taps the post's row and opens the screen it starts; waits for its replies and view count. */
    private ThemeViewActivity view(ThemeActivity list, int position, int replyCount) throws Exception {
        row(posts(list), position).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        ThemeViewActivity activity = Robolectric.buildActivity(ThemeViewActivity.class, intent).setup().get();
        // Both conditions are awaited because the replies and the view count load separately.
        Backend.await(() -> replies(activity).getCount() == replyCount
                && activity.findViewById(R.id.view_cnt_tv).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void reply(String text) {
        ((EditText) dialog().findViewById(R.id.content_et)).setText(text);
        // ok confirms the reply dialog and sends the text.
        ok();
    }

    /** A reply on the newest post, as the stand-in stores one. */
    private JSONObject storedReply(String userId, String content) throws Exception {
        // Using the same id as both idx and cPIdx with depth 0 makes the row a root reply.
        // themes.get(1) is the later stored post, "daily", which the grid shows at position 0.
        int idx = server.nextId();
        JSONObject row = new JSONObject().put("idx", idx).put("pIdx", server.table("themes").get(1).getInt("idx")).put("cPIdx", idx)
                .put("depth", 0).put("userid", userId).put("targetid", "").put("content", content).put("regDate", BackendServer.now());
        server.table("theme_replies").add(row);
        return row;
    }

    @Test
    public void listsByTagAndOpensPostWithViewCountAndPhotos() throws Exception {
        ThemeActivity list = open(2);
        // The older post "love" has no photo, so its photo count is 0.
        assertEquals(0, posts(list).getThemeList().get(1).getPhotoCount());
        ViewGroup tabs = list.findViewById(R.id.tab_container_ll);
        // Tab 3 of the five tabs is expected to filter on 일상, leaving only "daily".
        assertEquals(5, tabs.getChildCount());
        tabs.getChildAt(3).findViewById(R.id.name_tv).performClick();
        Backend.await(() -> posts(list).getCount() == 1);
        assertEquals("daily", posts(list).getThemeList().get(0).content);

        ThemeViewActivity post = view(list, 0, 0);
        // Opening the post increments its view count, both on screen and in the server row: 0
        // becomes 1.
        assertEquals("1", text(post, R.id.view_cnt_tv));
        assertEquals(1, server.table("themes").get(1).getInt("viewCnt"));
        assertEquals("일상 테마보기", text(post, R.id.title_tv));
        assertEquals(2, ((ViewGroup) post.findViewById(R.id.photo_container_ll)).getChildCount());
    }

    @Test
    public void tagsUpdated() throws Exception {
        ThemeViewActivity post = view(open(2), 0, 0);
        post.findViewById(R.id.like_btn_ll).performClick();
        // A hate after a like replaces it: the like count hides and the only reaction row has kind
        // "hate"; tapping hate again removes that row.
        Backend.await(() -> text(post, R.id.like_cnt_tv).equals("1"));
        post.findViewById(R.id.hate_btn_ll).performClick();
        Backend.await(() -> text(post, R.id.hate_cnt_tv).equals("1"));
        assertEquals(View.GONE, post.findViewById(R.id.like_cnt_tv).getVisibility());
        assertEquals("hate", server.table("theme_reactions").get(0).getString("kind"));
        post.findViewById(R.id.hate_btn_ll).performClick();
        Backend.await(() -> server.table("theme_reactions").isEmpty());
    }

    @Test
    public void repliesWrittenAtReplyPriceAndChargePrompt() throws Exception {
        ThemeViewActivity post = view(open(2), 0, 0);
        post.findViewById(R.id.reply_btn).performClick();
        // The reply dialog quotes a 3-choco price before sending.
        assertTrue(((TextView) dialog().findViewById(R.id.notice_tv)).getText().toString().contains("3초코가 차감됩니다"));
        reply("nice");
        Backend.await(() -> replies(post).getCount() == 1);
        // 100 - 3 = 97 after one reply.
        assertEquals(97, me.getInt("choco"));

        row(replies(post), 0).findViewById(R.id.menu_ib).performClick();
        menu(R.id.menu_write);
        reply("thanks");
        Backend.await(() -> replies(post).getCount() == 2);
        // A reply written from another reply's menu is stored at depth 1.
        assertEquals(1, replies(post).getReplyList().get(1).depth);
        // Listed after its reply, a root still sorts first.
        java.util.Collections.reverse(replies(post).getReplyList());
        // After notifyDataSetChanged the adapter is expected to put the root back before its
        // child, which the next assertion checks on the reordered list.
        replies(post).notifyDataSetChanged();
        assertEquals(0, replies(post).getReplyList().get(0).depth);
        // The count label includes the nested reply: 2.
        assertEquals("2", text(post, R.id.reply_cnt_tv));

        // With 2 choco, below the 3-choco price, the server refuses the reply, the charge prompt
        // appears and the table still holds two replies.
        me.put("choco", 2);
        post.findViewById(R.id.reply_btn).performClick();
        reply("more");
        Backend.await(() -> "충전".contentEquals(dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText()));
        assertEquals(2, server.table("theme_replies").size());
    }

    @Test
    public void postOfAWithdrawnMemberOpensAndTakesAReply() throws Exception {
        // u-gone has no member row, so the nickname and sex on the post row are all the screen
        // has; this newest post sits at position 0 of the three.
        post(server, "themes", "u-gone", "bye").put("theme", "일상").put("nickname", "떠난이").put("sex", "F");
        ThemeViewActivity post = view(open(3), 0, 0);
        post.findViewById(R.id.reply_btn).performClick();
        // The profile line shows the stored nickname followed by 탈퇴회원.
        assertTrue(((TextView) dialog().findViewById(R.id.profile_tv)).getText().toString().matches(".*떠난이\\s+탈퇴회원"));
    }

    @Test
    public void repliesDeletedAndReported() throws Exception {
        storedReply("u2", "rude");
        // The member's reply is stored second, so it is listed at position 1, after u2's.
        storedReply(me.getString("id"), "oops");
        ThemeViewActivity post = view(open(2), 0, 2);
        ThemeReplyAdapter replies = replies(post);
        // The action button shows on a reply by another member.
        assertEquals(View.VISIBLE, row(replies, 0).findViewById(R.id.action_btn).getVisibility());

        row(replies, 1).findViewById(R.id.menu_ib).performClick();
        // Deleting the member's own reply at position 1 leaves only u2's "rude".
        menu(R.id.menu_delete);
        ok();
        Backend.await(() -> replies.getCount() == 1);
        assertEquals("rude", replies.getReplyList().get(0).content);

        row(replies, 0).findViewById(R.id.menu_ib).performClick();
        menu(R.id.menu_report);
        send("abuse");
        Backend.await(() -> server.table("reports").size() == 1);
        JSONObject report = server.table("reports").get(0);
        assertEquals("themeReply", report.getString("type"));
        // A reply report's message starts with "#" and the post idx, followed by '_'.
        assertTrue(report.getString("message").startsWith("#" + server.table("themes").get(1).getInt("idx") + "_"));
    }

    @Test
    public void othersPostReportedAndOwnPostDeleted() throws Exception {
        // The member's post is the newest, so it is at position 0 and u2's "daily" is at position
        // 1.
        post(server, "themes", me.getString("id"), "mine").put("theme", "고민");
        ThemeActivity list = open(3);
        ThemeViewActivity others = view(list, 1, 0);
        others.findViewById(R.id.menu_ib).performClick();
        menu(R.id.menu_report);
        send("spam");
        Backend.await(() -> server.table("reports").size() == 1);
        assertEquals("theme", server.table("reports").get(0).getString("type"));

        ThemeViewActivity mine = view(list, 0, 0);
        mine.findViewById(R.id.menu_ib).performClick();
        menu(R.id.menu_delete);
        ok();
        // A successful delete finishes the post screen, and the server keeps the other two posts.
        Backend.await(() -> mine.isFinishing());
        assertEquals(2, server.table("themes").size());
        // The finished screen's result intent is delivered to the list as if it had returned; the
        // list drops the deleted post, which leaves two rows with "daily" first.
        shadowOf(list).receiveResult(new Intent(list, ThemeViewActivity.class), Activity.RESULT_OK, shadowOf(mine).getResultIntent());
        assertEquals(2, posts(list).getCount());
        assertEquals("daily", posts(list).getThemeList().get(0).content);
    }
}
