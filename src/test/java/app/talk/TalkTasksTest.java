/*
 * Tests the talk tasks: listing by category with paging and blocked authors left out, writing with
 * photo and colour, the colour charge, deleting, reporting, unsealing, colour status and last
 * content. It also defines run, the helper the other test classes import. Talks by other members
 * go straight into the server's talks table. Own talks go through WriteTalkTask, so uploads and
 * charges happen as they would in the app.
 */
package app.talk;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.AsyncTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import app.chat.FriendManager;
import app.talk.data.TalkList;
import app.talk.task.*;
import backend.BackendServer;
import callback.TaskCallback;
import kr.co.dratavik.app.common.model.UserAccount;
import kr.co.dratavik.app.talk.model.Talk;
import support.Backend;

@RunWith(RobolectricTestRunner.class)
public class TalkTasksTest {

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
     * Builds the task from a callback that stores the finished task, executes it, and waits until
     * a non-null value arrives. T is inferred from the callback type; some callers declare the
     * lambda parameter as TaskCallback of a task class where the lambda alone does not fix T.
     */
    public static <T> T run(Function<TaskCallback<T>, AsyncTask<Void, Void, String>> task) throws Exception {
        AtomicReference<T> done = new AtomicReference<>();
        task.apply(done::set).execute();
        Backend.await(() -> done.get() != null);
        return done.get();
    }

    /** Another member's talk, as the stand-in stores one. */
    private JSONObject othersTalk(String userId, String content, String photo) throws Exception {
        // The author row is needed so that listings can show the nickname "n" plus the id. photoYN
        // follows from whether photo is empty.
        server.users.put(userId, new JSONObject().put("id", userId).put("nickname", "n" + userId).put("sex", "M").put("birthYear", 1990));
        JSONObject row = new JSONObject().put("idx", server.nextId()).put("userid", userId).put("content", content)
                .put("photoYN", photo.isEmpty() ? "N" : "Y").put("photo", photo).put("color", "").put("regDate", BackendServer.now());
        server.table("talks").add(row);
        return row;
    }

    /**
     * lastIdx is the index of the last talk already shown; 0 starts from the newest.
     */
    private TalkListTask list(TalkList talks, String type, int lastIdx) throws Exception {
        return run(cb -> new TalkListTask(activity, talks, type, lastIdx, null, 37.5, 127.0, cb));
    }

    private WriteTalkTask write(String content, String color, File file) throws Exception {
        LinkedHashMap<String, File> files = new LinkedHashMap<>();
        if (file != null) files.put(file.getName(), file);
        // Passes files as an ordered map keyed by file name, empty when file is null, so the talk
        // has no photo.
        return run(cb -> new WriteTalkTask(activity, content, color, false, new ArrayList<>(), files, 37.5, 127.0, cb));
    }

    private static ArrayList<String> contents(TalkList talks) {
        ArrayList<String> out = new ArrayList<>();
        for (Talk talk : talks) out.add(talk.content);
        return out;
    }

    @Test
    public void listsByCategoryAndPageWithoutBlockedAuthors() throws Exception {
        othersTalk("uB", "b1", "x.jpg");
        othersTalk("uC", "c1", "");
        othersTalk("uC", "c2", "");
        write("m1", null, null);
        FriendManager.instance = null;
        FriendManager.getInstance(activity).setStatus("uB", "block");
        // uB is blocked only after its talk is stored, and the page size is 2.
        server.settings.put("talkListCnt", 2);

        TalkList talks = new TalkList();
        TalkListTask first = list(talks, "all", 0);
        assertTrue(first.isSuccess());
        // Newest first, the full order is m1, c2, c1, b1, so the first page holds m1 and c2.
        assertEquals(Arrays.asList("m1", "c2"), contents(talks));
        assertEquals("nuC", talks.get(1).user.nickname);
        // A talk stored without a photo reports zero photos and a null URL for index 0.
        assertEquals(0, talks.get(1).getPhotoCount());
        assertNull(talks.get(1).getPhotoUrl(0));

        TalkListTask next = list(talks, "all", talks.get(talks.size() - 1).index);
        // Continuing after c2 returns c1 and b1, a count of 2, but only c1 is appended because uB
        // is blocked; getCount counts rows before filtering.
        assertEquals(2, next.getCount());
        assertEquals(Arrays.asList("m1", "c2", "c1"), contents(talks));

        // "my" replaces the list with own talks only. "photo" is empty because the only talk with
        // a photo is the blocked uB's.
        list(talks, "my", 0);
        assertEquals(Arrays.asList("m1"), contents(talks));
        list(talks, "photo", 0);
        assertTrue(talks.isEmpty());
    }

    @Test
    public void writtenTalkWithPhotoAndColourIsListedAndTheColourTicketChargedOnce() throws Exception {
        me.put("choco", 1000);
        File photo = new File(activity.getCacheDir(), "abc123");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // From 1000, the first colour write costs 300, leaving 700. The second colour write within
        // the paid period charges nothing.
        write("첫 글 & 인사", "FF80AB", photo);
        assertEquals(700, UserAccount.getInstance().chocoCount);
        write("둘째", "80D8FF", null);
        assertEquals(700, UserAccount.getInstance().chocoCount);

        TalkList talks = new TalkList();
        list(talks, "color", 0);
        // Newest first, so index 1 is the first talk written, the one with the photo.
        Talk talk = talks.get(1);
        assertEquals("첫 글 & 인사", talk.content);
        assertEquals("FF80AB", talk.color);
        assertEquals(1, talk.getPhotoCount());
        String stored = talk.photo;
        assertArrayEquals(new byte[]{1, 2, 3}, server.uploads.get(stored));
        // The photo URL ends with the image query for the stored upload name.
        assertTrue(talk.getPhotoUrl(0).endsWith("/image?file=" + stored));
        assertEquals(me.getString("id"), talk.user.id);
    }

    @Test
    public void colourTalkWithoutEnoughChocoIsRefused() throws Exception {
        // 299 is one short of the 300 charge, so the write is refused with a toast, the balance is
        // unchanged and no talk is stored.
        me.put("choco", 299);
        write("색 글", "FF80AB", null);
        assertEquals("초코가 부족합니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(299, UserAccount.getInstance().chocoCount);
        assertTrue(server.table("talks").isEmpty());
    }

    @Test
    public void deletesOnlyOwnTalk() throws Exception {
        JSONObject other = othersTalk("uB", "남의 글", "");
        write("내 글", null, null);
        TalkList talks = new TalkList();
        list(talks, "all", 0);
        int mine = talks.get(0).index;

        // Deleting another member's talk is refused; only the own talk disappears from the
        // listing.
        DeleteTalkTask others = run(cb -> new DeleteTalkTask(activity, other.optInt("idx"), cb));
        assertFalse(others.isDeleted());
        DeleteTalkTask own = run(cb -> new DeleteTalkTask(activity, mine, cb));
        assertTrue(own.isDeleted());
        list(talks, "all", 0);
        assertEquals(Arrays.asList("남의 글"), contents(talks));
        // indexOfId gives -1 once the id is no longer in the list.
        assertEquals(-1, talks.indexOfId(mine));
    }

    @Test
    public void reportsATalk() throws Exception {
        JSONObject other = othersTalk("uB", "광고", "");
        // The report records type talk, my id as reporter, uB as target, the given content and the
        // post's idx.
        ReportTalkTask task = run(cb -> new ReportTalkTask(activity, "uB", "광고 글 신고", "#" + other.optInt("idx") + " / 광고", other.optInt("idx"), cb));
        assertEquals("게시물을 신고하였습니다.", ShadowToast.getTextOfLatestToast());
        JSONObject report = server.table("reports").get(0);
        assertEquals("talk", report.getString("type"));
        assertEquals(me.getString("id"), report.getString("userid"));
        assertEquals("uB", report.getString("targetid"));
        assertEquals("광고 글 신고", report.getString("content"));
        assertEquals(other.getInt("idx"), report.getInt("postIdx"));
    }

    @Test
    public void unsealSpendsPointsOnceAndIsRefusedWithoutThem() throws Exception {
        // The first unseal lowers the balance to 70, and a second unseal succeeds without charging
        // again.
        UnsealTask paid = run(cb -> new UnsealTask(activity, cb));
        assertTrue(paid.isSuccess());
        assertEquals(70, UserAccount.getInstance().chocoCount);
        UnsealTask again = run(cb -> new UnsealTask(activity, cb));
        assertTrue(again.isSuccess());
        assertEquals(70, me.getInt("choco"));

        // Logging in a second device makes "poor" the current account. Its balance of 29 is
        // refused with a toast and stays unchanged.
        Backend.login(activity, server, "device-2", "poor").put("choco", 29);
        UnsealTask refused = run(cb -> new UnsealTask(activity, cb));
        assertFalse(refused.isSuccess());
        assertEquals(29, UserAccount.getInstance().chocoCount);
        assertEquals("초코가 부족합니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void colourStatusAndLastContentFollowWhatWasWritten() throws Exception {
        // Before any colour write, the status succeeds with no colour, and the last content is
        // empty with photoYN N.
        ColorStatusTask none = run(cb -> new ColorStatusTask(activity, cb));
        assertTrue(none.isSuccess());
        assertFalse(none.hasColor());
        LastContentTask empty = run(cb -> new LastContentTask(activity, cb));
        assertEquals("", empty.getContent());
        assertEquals("N", empty.getPhotoYN());

        // 300 covers exactly one colour charge.
        me.put("choco", 300);
        File photo = new File(activity.getCacheDir(), "p1");
        Files.write(photo.toPath(), new byte[]{9});
        write("지난 글", "B9F6CA", photo);
        ColorStatusTask status = run(cb -> new ColorStatusTask(activity, cb));
        assertTrue(status.hasColor());
        // The colour period's end date compares greater than the server's current time.
        assertTrue(status.getEndDate().compareTo(BackendServer.now()) > 0);
        LastContentTask last = run(cb -> new LastContentTask(activity, cb));
        assertEquals("지난 글", last.getContent());
        assertEquals("B9F6CA", last.getColor());
        assertEquals("Y", last.getPhotoYN());
        // The last content's photo name is a key of the server's uploads.
        assertTrue(server.uploads.containsKey(last.getPhoto()));
    }
}
