/*
 * Exercises ChatStore and FriendManager against a started backend, switching the signed-in account
 * between users on one activity, so every user's conversations land in one local database. Each
 * test sends as one user, logs in again as the recipient, pulls messages with receiveMessages,
 * then checks local rows, unread counts and the backend's tables; API outcomes are compared as
 * numeric codes such as 10001 for a sent message and 20001 for a receive.
 */
package app.chat;

import static org.junit.Assert.*;

import android.app.Activity;
import android.database.DatabaseUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicReference;

import app.model.ApiResult;
import app.model.MessageList;
import backend.BackendServer;
import config.AppConfig;
import kr.co.dratavik.app.common.model.UserAccount;
import kr.co.dratavik.app.message.model.Message;
import network.HttpRequest;
import network.PayloadCipher;
import support.Backend;

/** The chat jobs through ChatStore and FriendManager; "devices" share one local database here. */
@RunWith(RobolectricTestRunner.class)
public class ChatStoreTest {

    private BackendServer server;
    private Activity activity;
    private ChatStore store;
    private FriendManager friends;
    private JSONObject alice, bob;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both singletons are cleared so getInstance builds fresh ones bound to this test's
        // activity and database.
        ChatStore.instance = null;
        FriendManager.instance = null;
        store = ChatStore.getInstance(activity);
        friends = FriendManager.getInstance(activity);
        alice = Backend.login(activity, server, "device-a", "alice");
        bob = Backend.login(activity, server, "device-b", "bob");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Logs in again with the stored device id and nickname, which makes that user the current
     * account for the next store call.
     */
    private void as(JSONObject user) throws Exception {
        Backend.login(activity, server, user.getString("deviceId"), user.getString("nickname"));
    }

    /**
     * Builds an outgoing text message whose sender, name, sex and birth year come from the given
     * user, the recipient in every call here; distance is a fixed string.
     */
    private Message to(JSONObject user, String text) throws Exception {
        Message m = new Message();
        m.setType(Message.typeMine);
        m.setSender(user.getString("id"));
        m.setName(user.getString("nickname"));
        m.setSex(user.getString("sex"));
        m.setBirthYear(user.getInt("birthYear"));
        m.setDistance("3km");
        m.setMsgType("text");
        m.setMsg(text);
        return m;
    }

    private ApiResult send(JSONObject from, JSONObject target, String text) throws Exception {
        as(from);
        return store.sendMessage(to(target, text));
    }

    private long rows(String table) {
        return DatabaseUtils.queryNumEntries(store.getDatabase(), table);
    }

    /**
     * Looks up the local chat index of the non-consult conversation with the user; -1 when none
     * exists.
     */
    private int chat(JSONObject user) throws Exception {
        return store.findChatIdx(user.getString("id"), "N", 0);
    }

    @Test
    public void messageSentFromOneAccountIsReceivedOnceOnAnother() throws Exception {
        ApiResult sent = send(alice, bob, "안녕 하세요");
        // A text message costs 3 choco, deducted both in UserAccount and in the backend's user
        // row.
        assertEquals(10001, sent.getCode());
        assertEquals(server.signupChoco - 3, UserAccount.getInstance().chocoCount);
        assertEquals(server.signupChoco - 3, alice.getInt("choco"));
        assertTrue(chat(bob) >= 0);

        as(bob);
        assertEquals(20001, store.receiveMessages().getCode());
        assertEquals(1, store.getUnreadCount());
        MessageList messages = store.getChatMessages(chat(alice), false);
        assertEquals(1, messages.size());
        assertEquals("안녕 하세요", messages.get(0).getMsg());
        assertEquals(Message.typeOther, messages.get(0).getType());
        assertEquals("alice", messages.get(0).getName());

        // Receiving again adds nothing: the unread count and the message count stay at 1.
        assertEquals(20001, store.receiveMessages().getCode());
        assertEquals(1, store.getUnreadCount());
        assertEquals(1, store.getChatMessages(chat(alice), false).size());
    }

    @Test
    public void conversationsListAllOrFriendsOnly() throws Exception {
        send(alice, bob, "hi");
        as(bob);
        store.receiveMessages();
        friends.setStatus(alice.getString("id"), "friend");

        // Because both accounts share one database, the all list has alice's incoming chat first,
        // with read count 1, and the chat alice opened with bob second.
        MessageList list = store.loadChatList(null, "all");
        assertEquals(2, list.size());
        assertEquals(alice.getString("id"), list.get(0).getSender());
        assertEquals(1, list.get(0).getReadCount());
        assertEquals(bob.getString("id"), list.get(1).getSender());

        Message kept = list.get(0);
        // The friend filter works in place on the list passed in and returns it, dropping the
        // non-friend entry while keeping the same Message object for alice.
        assertSame(list, store.loadChatList(list, "friend"));
        assertEquals(1, list.size());
        assertSame(kept, list.get(0));
    }

    @Test
    public void conversationMessagesCarryDateRows() throws Exception {
        send(alice, bob, "first");
        send(alice, bob, "second");
        // Backdating the first message on the backend before bob receives it puts the two messages
        // on different days.
        server.table("messages").get(0).put("regDate", "2024-01-01 10:00:00");
        as(bob);
        store.receiveMessages();

        MessageList messages = store.getChatMessages(chat(alice), true);
        // With date rows on, each day gets a typeNone row carrying the date before its messages,
        // so two messages on two days give four rows.
        assertEquals(4, messages.size());
        assertEquals(Message.typeNone, messages.get(0).getType());
        assertEquals("2024-01-01 10:00:00", messages.get(0).getDate());
        assertEquals("first", messages.get(1).getMsg());
        assertEquals(Message.typeNone, messages.get(2).getType());
        assertEquals("second", messages.get(3).getMsg());
    }

    @Test
    public void oneAndAllConversationsMarkedRead() throws Exception {
        send(alice, bob, "plain");
        Message consult = to(bob, "consult");
        consult.setConsultYn("Y");
        consult.setConsultIdx(5);
        // A consult message is its own conversation, so bob ends up with two unread chats from
        // alice.
        assertEquals(10001, store.sendMessage(consult).getCode());
        as(bob);
        store.receiveMessages();
        assertEquals(2, store.getUnreadCount());

        // Marking alice's plain chat read removes one unread; markAllRead then clears the rest and
        // answers 40001.
        store.markRead(chat(alice), true);
        assertEquals(1, store.getUnreadCount());
        assertEquals(40001, store.markAllRead().getCode());
        assertEquals(0, store.getUnreadCount());
    }

    @Test
    public void deleteOneConversationAndAllButFriends() throws Exception {
        JSONObject carol = Backend.login(activity, server, "device-c", "carol");
        send(alice, bob, "from alice");
        send(carol, bob, "from carol");
        as(bob);
        store.receiveMessages();
        friends.setStatus(alice.getString("id"), "friend");

        // Deleting the chat with carol removes it locally, and carol's next message to bob is
        // refused with 10002.
        assertEquals(30001, store.deleteChat(carol.getString("id"), "N", 0, true).getCode());
        assertEquals(-1, chat(carol));
        assertEquals(10002, send(carol, bob, "again").getCode());

        as(bob);
        // Deleting all chats spares the chat with friend alice, who can still send, and removes
        // the one keyed to bob's id, which is not a friend.
        assertEquals(30001, store.deleteAllChats().getCode());
        assertTrue(chat(alice) >= 0);
        assertEquals(-1, chat(bob));
        assertEquals(10001, send(alice, bob, "still open").getCode());
    }

    @Test
    public void sendRefusedWithoutPointsLeavesNothingStored() throws Exception {
        as(alice);
        // Two choco is below the 3 a message needs, so both the text and the photo are refused
        // with 10004 and a message naming choco, the local count is unchanged and no chat rows are
        // written.
        alice.put("choco", 2);
        ApiResult refused = store.sendMessage(to(bob, "hi"));
        assertEquals(10004, refused.getCode());
        assertTrue(refused.getMessage().contains("초코"));
        assertEquals(2, UserAccount.getInstance().chocoCount);

        File photo = new File(activity.getCacheDir(), "p1");
        FileOutputStream out = new FileOutputStream(photo);
        out.write(new byte[]{1, 2, 3});
        out.close();
        Message m = to(bob, "photo");
        m.setMsgType("photo");
        m.setFile(photo);
        m.setFileName("p1");
        assertEquals(10004, store.sendMessage(m).getCode());
        assertEquals(0, rows("chatInfo"));
        assertEquals(0, rows("chatList"));
        // Sending to one's own id is refused with 10003.
        assertEquals(10003, store.sendMessage(to(alice, "me")).getCode());

        alice.put("choco", 3);
        // Three choco is enough for the photo; the stored message text is the upload name, and the
        // bytes uploaded under it match the file.
        assertEquals(10001, store.sendMessage(m).getCode());
        assertEquals(1, rows("chatInfo"));
        assertArrayEquals(new byte[]{1, 2, 3}, server.uploads.get(store.getChatMessages(chat(bob), false).get(0).getMsg()));
    }

    @Test
    public void blockedSendersMessagesDroppedAndFriendsReceived() throws Exception {
        as(bob);
        // Bob blocks alice before she writes; her message is dropped on receive, leaving no chat
        // and no unread.
        friends.setStatus(alice.getString("id"), "block");
        assertTrue(friends.getBlockedUsers().contains(alice.getString("id")));
        send(alice, bob, "blocked");
        as(bob);
        assertEquals(20001, store.receiveMessages().getCode());
        assertEquals(-1, chat(alice));
        assertEquals(0, store.getUnreadCount());

        // Setting the status to friend replaces the block, and her next message arrives.
        friends.setStatus(alice.getString("id"), "friend");
        assertFalse(friends.isBlocked(alice.getString("id")));
        assertTrue(friends.isFriend(alice.getString("id")));
        send(alice, bob, "friendly");
        as(bob);
        store.receiveMessages();
        assertEquals("friendly", store.getChatMessages(chat(alice), false).get(0).getMsg());
    }

    @Test
    public void chatReportedWithItsTranscript() throws Exception {
        send(alice, bob, "나쁜 말");
        as(bob);
        store.receiveMessages();
        String transcript = "";
        // Builds the transcript from the conversation, skipping date rows and prefixing each line
        // by whether the message is bob's own.
        for (Message m : store.getChatMessages(chat(alice), true)) {
            if (m.getType() != Message.typeNone) {
                transcript += (m.getType() == Message.typeMine ? "나: " : "상대방: ") + m.getMsg() + "\n";
            }
        }
        // The request as MessageActivity's report dialog sends it.
        JSONObject json = new JSONObject().put("action", "chat").put("actionType", "report")
                .put("targetid", alice.getString("id")).put("msg", URLEncoder.encode(transcript, "UTF-8"));
        // The request is assembled by hand: JSON encrypted with the current token, encoded and
        // sent as parameter v.
        HttpRequest request = new HttpRequest(activity);
        request.setUrl("https://app.notechat.example/");
        request.setCookieDomain(".notechat.example");
        request.setSecure(true);
        request.addParam("v", PayloadCipher.encode(new PayloadCipher(AppConfig.token).encrypt(json.toString())));
        assertEquals("success", new JSONObject(request.execute()).getString("result"));
        JSONObject report = server.table("reports").get(0);
        assertEquals(bob.getString("id"), report.getString("userid"));
        // The backend records the reporting user and stores the transcript without its URL
        // encoding.
        assertEquals("상대방: 나쁜 말\n", report.getString("content"));
    }

    @Test
    public void consultPriceAndClosedChatLog() throws Exception {
        // Adds a consult row by bob, idx 7, priced at 10 choco.
        server.table("consults").add(new JSONObject().put("idx", 7).put("userid", bob.getString("id")).put("choco", 10));
        as(alice);
        assertEquals("컨설요금 10초코/쪽지", consultInfo(bob).getMessage());
        Message m = to(bob, "상담");
        m.setConsultYn("Y");
        m.setConsultIdx(7);
        assertEquals(10001, store.sendMessage(m).getCode());
        // The consult message moves 10 choco from alice to bob, and the consult's chat log answers
        // 60001 while it is open.
        assertEquals(server.signupChoco - 10, alice.getInt("choco"));
        assertEquals(server.signupChoco + 10, bob.getInt("choco"));
        assertEquals(60001, chatLog(bob, "Y", 7).getCode());

        as(bob);
        // For the consult's own author the price message is empty.
        assertEquals("", consultInfo(bob).getMessage());
        assertEquals(30001, store.deleteChat(alice.getString("id"), "Y", 7, true).getCode());
        as(alice);
        ApiResult log = chatLog(bob, "Y", 7);
        // After bob deletes the consult chat, alice's log for it answers 60002 with a message,
        // while the plain chat's log still answers 60001.
        assertEquals(60002, log.getCode());
        assertFalse(log.getMessage().isEmpty());
        assertEquals(60001, chatLog(bob, "N", 0).getCode());
    }

    /**
     * Runs loadConsultInfo for consult 7 and waits with Backend.await until the callback has
     * stored a result; every call expects 50001.
     */
    private ApiResult consultInfo(JSONObject author) throws Exception {
        AtomicReference<ApiResult> done = new AtomicReference<>();
        ChatStore.loadConsultInfo(activity, author.getString("id"), "Y", 7, done::set);
        Backend.await(() -> done.get() != null);
        assertEquals(50001, done.get().getCode());
        return done.get();
    }

    /**
     * Same wait pattern for loadChatLog, leaving the code to the caller's assertions.
     */
    private ApiResult chatLog(JSONObject target, String consultYN, int consultIdx) throws Exception {
        AtomicReference<ApiResult> done = new AtomicReference<>();
        ChatStore.loadChatLog(activity, target.getString("id"), consultYN, consultIdx, done::set);
        Backend.await(() -> done.get() != null);
        return done.get();
    }
}
