/*
 * Seeds three logged-in members, with me logging in last, and delivers other members' messages by
 * writing them into the server's messages table and then calling ChatStore.receiveMessages
 * directly, so the local store holds them before any screen opens. Tests then open the
 * conversation list or one conversation, act through buttons and menu dialogs, and check both
 * adapter rows and the server tables messages, reports, closedChats and uploads. confirm presses
 * the positive button of the newest dialog and idles the looper; rows and rowText read adapters
 * directly instead of laid-out views.
 */
package kr.co.dratavik.app.message;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import adapter.MessageAdapter;
import adapter.MessageListAdapter;
import app.chat.ChatStore;
import app.chat.FriendManager;
import backend.BackendServer;
import kr.co.dratavik.app.R;
import kr.co.dratavik.app.message.model.Message;
import support.Backend;

/** The message tab and a conversation, from their screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessageScreensTest {

    private BackendServer server;
    private Activity host;
    private ChatStore store;
    private JSONObject me, bob, carol;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Cleared before getInstance so the store and FriendManager start empty rather than
        // keeping an earlier test's chats or friend states.
        ChatStore.instance = null;
        FriendManager.instance = null;
        store = ChatStore.getInstance(host);
        // bob is given sex "M" because receive copies the sender's sex into each message; me logs
        // in last and receive addresses every message to me's id.
        bob = Backend.login(host, server, "device-bob", "bob").put("sex", "M");
        carol = Backend.login(host, server, "device-carol", "carol");
        me = Backend.login(host, server, "device-me", "me");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The other member writes to me (on the server), and my app receives as its poll does. */
    private void receive(JSONObject from, String text) throws Exception {
        server.table("messages").add(new JSONObject().put("idx", server.nextId()).put("to", me.getString("id"))
                .put("userid", from.getString("id")).put("nickname", from.getString("nickname")).put("sex", from.getString("sex"))
                .put("birthYear", 1990).put("photoYN", "N").put("distance", "3km").put("msgType", "text").put("msg", text)
                .put("regDate", BackendServer.now()).put("consultYN", "N").put("consultIdx", 0).put("delivered", false));
        // Fetches at once instead of waiting for a poll, and fails the test unless the fetch
        // returns 20001.
        assertEquals(20001, store.receiveMessages().getCode());
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String rowText(MessageAdapter adapter, int position, int id) {
        // Null convertView and parent make the adapter build a fresh row from its current data.
        return ((TextView) adapter.getView(position, null, null).findViewById(id)).getText().toString();
    }

    @Test
    public void conversationListFilterReadDeleteAndOpen() throws Exception {
        receive(bob, "hi from bob");
        receive(carol, "hi from carol");
        receive(carol, "again");
        // Marking bob a friend drives the friend filter and keeps bob's conversation through
        // delete all.
        FriendManager.getInstance(host).setStatus(bob.getString("id"), "friend");

        // visible() attaches the views, so list children exist for getChildAt below.
        org.robolectric.android.controller.ActivityController<MessageListActivity> controller = Robolectric.buildActivity(MessageListActivity.class).setup().visible();
        MessageListActivity screen = controller.get();
        ListView list = screen.findViewById(R.id.chatListLv);
        MessageAdapter adapter = (MessageAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Three messages from two senders make two conversations; carol's, the newest, comes first
        // with 2 unread.
        assertEquals(2, adapter.getCount());
        assertEquals("carol", rowText(adapter, 0, R.id.nickname_tv));
        assertEquals("again", rowText(adapter, 0, R.id.msg_tv));
        assertEquals("2", rowText(adapter, 0, R.id.count_tv));

        screen.findViewById(R.id.friendToggleBtn).performClick();
        assertEquals(1, adapter.getCount());
        assertEquals("bob", adapter.getItem(0).getName());
        screen.findViewById(R.id.friendToggleBtn).performClick();
        assertEquals(2, adapter.getCount());

        // Marked read while paused, the list reloads only when it resumes.
        screen.findViewById(R.id.confirmAllBtn).performClick();
        controller.pause();
        confirm();
        Backend.await(() -> "모든 메세지를 읽음 처리 하였습니다.".equals(ShadowToast.getTextOfLatestToast()));
        // The items still hold the old counts, carol's 2 plus bob's 1, although the toast shows
        // the store has already marked them read.
        assertEquals(3, adapter.getItem(0).getReadCount() + adapter.getItem(1).getReadCount());
        controller.resume();
        Backend.await(() -> adapter.getItem(0).getReadCount() + adapter.getItem(1).getReadCount() == 0);

        // Delete all keeps the friend's conversation; the server closes the others.
        screen.findViewById(R.id.deleteAllBtn).performClick();
        confirm();
        // Only the friend's conversation stays locally, and the server gets a closedChats row for
        // carol.
        Backend.await(() -> adapter.getCount() == 1);
        assertEquals("bob", adapter.getItem(0).getName());
        assertEquals(carol.getString("id"), server.table("closedChats").get(0).getString("target"));

        // Index 1 skips the header view at 0 and clicks bob's row, the only one left.
        list.getChildAt(1).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(bob.getString("id"), ((Message) opened.getParcelableExtra("message")).getSender());

        // The conversation shows its messages with no dialog over them until its menu button is pressed.
        int shown = ShadowDialog.getShownDialogs().size();
        MessageActivity conversation = Robolectric.buildActivity(MessageActivity.class, opened).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        MessageListAdapter rows = rows(conversation);
        assertEquals("hi from bob", rows.getItem(rows.getCount() - 1).getMsg());
        conversation.findViewById(R.id.menuBtn).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.pop_gallery));
    }

    private MessageActivity openWithBob() throws Exception {
        receive(bob, "hi");
        // bob's is the only conversation, so index 0 of the full list is it; it is passed as the
        // "message" parcelable the screen reads.
        Intent intent = new Intent().putExtra("message", store.loadChatList(null, "all").get(0));
        return Robolectric.buildActivity(MessageActivity.class, intent).setup().visible().get();
    }

    private void send(MessageActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.inputEt)).setText(text);
        screen.findViewById(R.id.sendBtn).performClick();
    }

    private static MessageListAdapter rows(MessageActivity screen) {
        // Unlike the list screen's, this adapter is set without a header wrapper, so it is cast
        // directly.
        return (MessageListAdapter) ((ListView) screen.findViewById(R.id.chatLv)).getAdapter();
    }

    @Test
    public void conversationSendTextAndPhotoAndReceive() throws Exception {
        MessageActivity screen = openWithBob();
        MessageListAdapter rows = rows(screen);
        assertTrue(((TextView) screen.findViewById(R.id.profileTv)).getText().toString().startsWith("bob "));
        // One received message gives two rows; row 1 is bob's text with view type 3, the type
        // received text has throughout these tests.
        assertEquals(2, rows.getCount());
        assertEquals(3, rows.getItemViewType(1));

        send(screen, "hello bob");
        Backend.await(() -> rows.getCount() == 3);
        // A sent text is type 1, and it is server row 1 because row 0 holds bob's "hi".
        assertEquals(1, rows.getItemViewType(2));
        assertEquals("hello bob", rows.getItem(2).getMsg());
        assertEquals("hello bob", server.table("messages").get(1).getString("msg"));

        screen.findViewById(R.id.menuBtn).performClick();
        ShadowAlertDialog.getLatestDialog().findViewById(R.id.pop_gallery).performClick();
        // A real 30 by 20 JPEG in the cache dir gives the pick result a readable file; ImageIO
        // works because Robolectric runs on the desktop JVM.
        File picked = new File(screen.getCacheDir(), "snap.jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(30, 20, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", picked);
        // The pick result is routed to the intent the gallery menu item started.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The photo row's msg is the key under which the server stored the upload; its view type 2
        // marks a sent photo.
        Backend.await(() -> rows.getCount() == 4 && server.uploads.containsKey(rows.getItem(3).getMsg()));
        assertEquals(2, rows.getItemViewType(3));

        receive(bob, "nice photo");
        // Advancing the looper lets the open conversation show the new row; because the
        // conversation is open, the stored unread count is 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(5, rows.getCount());
        assertEquals("nice photo", rows.getItem(4).getMsg());
        assertEquals(3, rows.getItemViewType(4));
        assertEquals(0, store.loadChatList(null, "all").get(0).getReadCount());
    }

    @Test
    public void conversationReportBlockAndDelete() throws Exception {
        MessageActivity screen = openWithBob();
        send(screen, "bad words");
        Backend.await(() -> rows(screen).getCount() == 3);

        screen.findViewById(R.id.menuBtn).performClick();
        ShadowAlertDialog.getLatestDialog().findViewById(R.id.pop_report).performClick();
        confirm();
        Backend.await(() -> "해당 메세지를 신고하였습니다.".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject report = server.table("reports").get(0);
        assertEquals(bob.getString("id"), report.getString("targetid"));
        // The report quotes the transcript, one labelled line per message for each side.
        assertTrue(report.getString("content").contains("상대방: hi\n"));
        assertTrue(report.getString("content").contains("나: bad words\n"));

        screen.findViewById(R.id.menuBtn).performClick();
        ShadowAlertDialog.getLatestDialog().findViewById(R.id.pop_block).performClick();
        // Blocking takes effect locally at once, with no server wait, and the friend label changes
        // with it.
        assertTrue(FriendManager.getInstance(host).isBlocked(bob.getString("id")));
        assertEquals("※차단", ((TextView) screen.findViewById(R.id.friendTv)).getText().toString());

        // After confirmation the screen finishes, the local chat is gone so findChatIdx drops
        // below zero, and the server records a closedChats row for bob.
        screen.findViewById(R.id.actionBtn).performClick();
        confirm();
        assertTrue(screen.isFinishing());
        Backend.await(() -> store.findChatIdx(bob.getString("id"), "N", 0) < 0);
        assertEquals(bob.getString("id"), server.table("closedChats").get(0).getString("target"));
    }

    @Test
    public void emptyAndOverlongMessagesAreNotSent() throws Exception {
        MessageActivity screen = openWithBob();
        send(screen, "");
        assertEquals("메세지를 입력해주세요.", ShadowToast.getTextOfLatestToast());
        StringBuilder text = new StringBuilder();
        // Fifty runs of ten digits build exactly 500 characters.
        for (int i = 0; i < 50; i++) {
            text.append("0123456789");
        }
        // At 501 characters the send is refused with a toast, so the server still holds only bob's
        // message.
        send(screen, text + "!");
        assertEquals("메세지는 500자 까지 입력 가능합니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.table("messages").size());

        // Exactly 500 characters is accepted and stored whole.
        send(screen, text.toString());
        Backend.await(() -> server.table("messages").size() == 2);
        assertEquals(500, server.table("messages").get(1).getString("msg").length());
    }
}
