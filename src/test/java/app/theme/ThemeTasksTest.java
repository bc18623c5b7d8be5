/*
 * Drives the theme-board AsyncTasks (write, list, fetch, view, edit, delete, report, replies and
 * like/hate tags) against a BackendServer started for each test, and checks both what each task
 * reports back and the rows the server keeps. Every test starts logged in as "me" on "device-1".
 * Later Backend.login calls switch the acting member, so whose session is live decides which
 * edits, deletes and reply charges the server allows. The helpers wrap task construction, and each
 * call blocks in run until the task's callback has handed the finished task back.
 */
package app.theme;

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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import backend.BackendServer;
import callback.TaskCallback;
import config.AppConfig;
import kr.co.dratavik.app.common.model.UserAccount;
import kr.co.dratavik.app.theme.data.ThemeList;
import kr.co.dratavik.app.theme.data.ThemeReplyList;
import kr.co.dratavik.app.theme.model.Theme;
import kr.co.dratavik.app.theme.model.ThemeReply;
import support.Backend;

@RunWith(RobolectricTestRunner.class)
public class ThemeTasksTest {

    /**
     * A fresh server comes from Backend.start and is stopped in tearDown, so tables, uploads and
     * settings never carry over between tests.
     */
    private BackendServer server;
    private Activity activity;
    private JSONObject me;
    private String meId;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The logged-in member's JSON row; meId is taken from it so reports can name this member
        // as the author even after another member has logged in.
        me = Backend.login(activity, server, "device-1", "me");
        meId = me.getString("id");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs a task the way the screens do and gives it back once its callback has fired. */
    @SuppressWarnings("rawtypes")
    public static <T> T run(Function<TaskCallback<T>, AsyncTask> task) throws Exception {
        AtomicReference<T> done = new AtomicReference<>();
        // The callback is the AtomicReference setter, so the finished task is stored when it
        // passes itself back, and the wait below ends once the reference is non-null. The cast
        // passes a null varargs array rather than an array holding one null. A callback that never
        // fires keeps the condition false.
        task.apply(done::set).execute((Object[]) null);
        Backend.await(() -> done.get() != null);
        return done.get();
    }

    /**
     * Posts through ThemePostWriteTask and fails the test unless the upload succeeded; photos may
     * be null for a text-only post. The Theme returned is the local object that was sent.
     */
    private Theme write(String tag, String content, ArrayList<Object> photos) throws Exception {
        Theme theme = new Theme();
        theme.themeName = tag;
        theme.content = content;
        assertTrue(run((TaskCallback<ThemePostWriteTask> cb) -> new ThemePostWriteTask(activity, theme, photos, cb)).isUploaded());
        return theme;
    }

    /**
     * A lastIdx of 0 asks for the first page and, as the tests show, replaces the list's contents;
     * a non-zero idx asks for the posts after it and appends them.
     */
    private ThemeListTask list(ThemeList themes, String type, int lastIdx) throws Exception {
        return run(cb -> new ThemeListTask(activity, themes, type, lastIdx, cb));
    }

    /**
     * parentIdx carries the theme's idx, while groupParentIdx names the reply being answered, or
     * -1 for a top-level reply. The task is returned so callers can read its result code.
     */
    private ThemeReplyWriteTask reply(int themeIdx, int parentIdx, String content) throws Exception {
        ThemeReply reply = new ThemeReply();
        reply.parentIdx = themeIdx;
        reply.groupParentIdx = parentIdx;
        reply.content = content;
        return run(cb -> new ThemeReplyWriteTask(activity, reply, cb));
    }

    /**
     * Loads into a fresh list on every call and asserts that it loaded, so a failed load stops the
     * test here.
     */
    private ThemeReplyList replies(int themeIdx) throws Exception {
        ThemeReplyList list = new ThemeReplyList();
        assertTrue(run((TaskCallback<ThemeReplyListTask> cb) -> new ThemeReplyListTask(activity, themeIdx, list, cb)).isLoaded());
        return list;
    }

    @Test
    public void listFiltersByTagAndPagesByLastIdx() throws Exception {
        // With a page size of 2, the first 연애 page of the three matching posts is d then c, newest
        // first. Passing c's idx fetches the rest: just a, appended as the third item.
        server.settings.put("themeListCnt", 2);
        write("연애", "a", null);
        write("일상", "b", null);
        write("연애", "c", null);
        write("연애", "d", null);

        ThemeList themes = new ThemeList();
        assertEquals(2, list(themes, "연애", 0).getCount());
        assertEquals(Arrays.asList("d", "c"), Arrays.asList(themes.get(0).content, themes.get(1).content));
        list(themes, "연애", themes.get(1).idx);
        assertEquals(3, themes.size());
        assertEquals("a", themes.get(2).content);
        assertEquals("me", themes.get(2).author.nickname);

        // The page size is still 2, so this listing returns the newest two, d and c, and the
        // lastIdx of 0 replaces the three items already held.
        assertEquals(2, list(themes, "전체", 0).getCount());
        assertEquals(Arrays.asList("d", "c"), Arrays.asList(themes.get(0).content, themes.get(1).content));
        // Only one post has this tag, and findPosition maps its idx back to position 0.
        list(themes, "일상", 0);
        assertEquals(1, themes.size());
        assertEquals(0, themes.findPosition(themes.get(0).idx));
    }

    @Test
    public void writtenPostIsFetchedWithItsPhotosAndCountsViews() throws Exception {
        // Three known bytes let the test match the server's stored upload byte for byte.
        File photo = new File(activity.getCacheDir(), "p.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        write("연애", "첫 글 & 사진", new ArrayList<>(Collections.singletonList(photo)));
        // There is only one post, so row 0 of the themes table is it.
        int idx = server.table("themes").get(0).getInt("idx");

        ThemeFetchTask fetch = run(cb -> new ThemeFetchTask(activity, idx, cb));
        assertTrue(fetch.isLoaded());
        assertEquals("첫 글 & 사진", fetch.getTheme().content);
        assertEquals("연애", fetch.getTheme().themeName);
        assertEquals(1, fetch.getTheme().getPhotoCount());
        // photoPaths holds the stored upload name: it is the key into server.uploads, and in the
        // image URL it comes right after themeImgUrl and is followed by '&'.
        String stored = fetch.getTheme().photoPaths;
        assertArrayEquals(new byte[]{1, 2, 3}, server.uploads.get(stored));
        assertTrue(fetch.getTheme().getPhotoUrl(0).startsWith(AppConfig.themeImgUrl + stored + "&"));

        // Every ThemeViewTask run counts a view. The first returns 1; the second returns 2 and
        // reports the theme as viewed.
        assertEquals(1, run((TaskCallback<ThemeViewTask> cb) -> new ThemeViewTask(activity, idx, cb)).getViewCount());
        ThemeViewTask view = run(cb -> new ThemeViewTask(activity, idx, cb));
        assertTrue(view.isViewed());
        assertEquals(2, view.getViewCount());
    }

    @Test
    public void editChangesOwnPostKeepingPhotosButNotAnothers() throws Exception {
        File photo = new File(activity.getCacheDir(), "p.jpg");
        Files.write(photo.toPath(), new byte[]{7});
        write("연애", "old", new ArrayList<>(Collections.singletonList(photo)));
        int idx = server.table("themes").get(0).getInt("idx");
        // Fetching gives back the server's idx and stored photoPaths, which the edit below needs.
        Theme theme = run((TaskCallback<ThemeFetchTask> cb) -> new ThemeFetchTask(activity, idx, cb)).getTheme();

        theme.content = "new";
        theme.themeName = "고민";
        // Passing the already stored name instead of a File keeps the photo. Because theme.idx is
        // set, the write updates the existing row, so the table still holds one post.
        assertTrue(run((TaskCallback<ThemePostWriteTask> cb) -> new ThemePostWriteTask(activity, theme, new ArrayList<>(Arrays.asList(theme.photoPaths)), cb)).isUploaded());
        Theme edited = run((TaskCallback<ThemeFetchTask> cb) -> new ThemeFetchTask(activity, theme.idx, cb)).getTheme();
        assertEquals("new", edited.content);
        assertEquals("고민", edited.themeName);
        assertEquals(theme.photoPaths, edited.photoPaths);
        assertEquals(1, server.table("themes").size());

        // From here the session belongs to "other", so the edit of me's post is refused and the
        // stored content stays "new".
        Backend.login(activity, server, "device-2", "other");
        edited.content = "hijack";
        assertFalse(run((TaskCallback<ThemePostWriteTask> cb) -> new ThemePostWriteTask(activity, edited, null, cb)).isUploaded());
        assertEquals("new", server.table("themes").get(0).getString("content"));
    }

    @Test
    public void deleteRemovesOwnPostOnly() throws Exception {
        write("연애", "mine", null);
        int idx = server.table("themes").get(0).getInt("idx");
        // The delete by a different member must fail first and leave the post in place for the
        // owner's delete that follows.
        Backend.login(activity, server, "device-2", "other");
        assertFalse(run((TaskCallback<ThemePostDeleteTask> cb) -> new ThemePostDeleteTask(activity, idx, cb)).isDeleted());

        Backend.login(activity, server, "device-1", "me");
        assertTrue(run((TaskCallback<ThemePostDeleteTask> cb) -> new ThemePostDeleteTask(activity, idx, cb)).isDeleted());
        // After a successful delete the post can neither be fetched nor listed.
        assertFalse(run((TaskCallback<ThemeFetchTask> cb) -> new ThemeFetchTask(activity, idx, cb)).isLoaded());
        ThemeList themes = new ThemeList();
        list(themes, "전체", 0);
        assertTrue(themes.isEmpty());
    }

    @Test
    public void postReportIsFiledAgainstTheAuthor() throws Exception {
        write("연애", "bad", null);
        int idx = server.table("themes").get(0).getInt("idx");
        Backend.login(activity, server, "device-2", "other");
        // The author's id is passed explicitly as the report target, since the reporting member is
        // now "other".
        run((TaskCallback<ThemePostReportTask> cb) -> new ThemePostReportTask(activity, meId, "욕설 신고", "#" + idx + " bad", idx, cb));

        JSONObject report = server.table("reports").get(0);
        assertEquals("theme", report.getString("type"));
        assertEquals(meId, report.getString("targetid"));
        assertEquals("욕설 신고", report.getString("content"));
        assertEquals(idx, report.getInt("postIdx"));
    }

    @Test
    public void repliesAreWrittenPricedListedInOrderDeletedAndReported() throws Exception {
        write("연애", "post", null);
        int idx = server.table("themes").get(0).getInt("idx");
        // other's row is kept so that its choco balance can be set directly further down.
        JSONObject other = Backend.login(activity, server, "device-2", "other");
        // The charge for one reply. Replying on a post that is not one's own costs this much, as
        // the balances below show.
        int price = AppConfig.themeReplyChoco;

        assertEquals(1, reply(idx, -1, "root").getResultCode());
        // The replying member's local balance shows the charge: signupChoco minus one price.
        assertEquals(server.signupChoco - price, UserAccount.getInstance().chocoCount);
        int root = replies(idx).get(0).idx;
        Backend.login(activity, server, "device-1", "me");
        assertEquals(1, reply(idx, root, "child").getResultCode());
        assertEquals(server.signupChoco, UserAccount.getInstance().chocoCount); // own post: free
        // Replies come back threaded, so the child sits at position 1, right after its root.
        int child = replies(idx).get(1).idx;
        Backend.login(activity, server, "device-2", "other");
        // other answers me's child reply, which makes a depth-2 reply whose targetUser is me. The
        // top-level reply written afterwards is listed after the whole first thread.
        assertEquals(1, reply(idx, child, "grandchild").getResultCode());
        assertEquals(1, reply(idx, -1, "second root").getResultCode());

        ThemeReplyList list = replies(idx);
        assertEquals(Arrays.asList("root", "child", "grandchild", "second root"),
                Arrays.asList(list.get(0).content, list.get(1).content, list.get(2).content, list.get(3).content));
        assertEquals(2, list.get(2).depth);
        assertEquals("me", list.get(2).targetUser.nickname);
        // The theme's replyCnt counts every reply, nested ones included.
        assertEquals(4, server.table("themes").get(0).getInt("replyCnt"));

        // One choco short of the price, the reply is refused with result code 2 and nothing is
        // charged, so the balance stays at price - 1.
        other.put("choco", price - 1);
        assertEquals(2, reply(idx, -1, "broke").getResultCode());
        assertEquals(price - 1, UserAccount.getInstance().chocoCount);

        // The child belongs to me while other is logged in, so its delete fails. Deleting other's
        // own root succeeds and takes its child and grandchild with it, which leaves only the
        // second root.
        assertTrue(run((TaskCallback<ThemeReplyDeleteTask> cb) -> new ThemeReplyDeleteTask(activity, child, cb)).isDeleted() == false);
        assertTrue(run((TaskCallback<ThemeReplyDeleteTask> cb) -> new ThemeReplyDeleteTask(activity, root, cb)).isDeleted());
        list = replies(idx);
        assertEquals(1, list.size());
        assertEquals("second root", list.get(0).content);

        // Passing a reply idx through ThemeReportTask files a report of type themeReply.
        run((TaskCallback<ThemeReportTask> cb) -> new ThemeReportTask(activity, meId, "reason", "#" + idx, child, cb));
        assertEquals("themeReply", server.table("reports").get(0).getString("type"));
    }

    @Test
    public void tagUpdateKeepsOneReactionPerMember() throws Exception {
        write("연애", "post", null);
        int idx = server.table("themes").get(0).getInt("idx");
        // The first like, by me, gives a count of 1 and marks the post as liked for me.
        ThemeTagUpdateTask like = run(cb -> new ThemeTagUpdateTask(activity, "like", idx, cb));
        assertTrue(like.isLiked());
        assertEquals(1, like.getLikeCount());

        Backend.login(activity, server, "device-2", "other");
        run((TaskCallback<ThemeTagUpdateTask> cb) -> new ThemeTagUpdateTask(activity, "like", idx, cb));
        // other's hate replaces its earlier like. The like count falls back to 1 (me's only), and
        // for other the post shows as hated, not liked.
        ThemeTagUpdateTask hate = run(cb -> new ThemeTagUpdateTask(activity, "hate", idx, cb));
        assertEquals(1, hate.getLikeCount());
        assertEquals(1, hate.getHateCount());
        assertTrue(hate.isHated() && !hate.isLiked());
        // unhate clears other's reaction, which leaves only me's like.
        ThemeTagUpdateTask unhate = run(cb -> new ThemeTagUpdateTask(activity, "unhate", idx, cb));
        assertEquals(0, unhate.getHateCount());

        ThemeList popular = new ThemeList();
        // The popular list still carries likeCount 1. isLiked is false because it is judged for
        // the logged-in member, other.
        list(popular, "인기", 0);
        assertEquals(1, popular.size());
        assertEquals(1, popular.get(0).likeCount);
        assertFalse(popular.get(0).isLiked);
    }
}
