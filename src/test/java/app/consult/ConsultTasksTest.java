/*
 * Drives the consult board tasks against a started backend logged in as one user: the board stays
 * sealed until paid for, then lists by type or best, pages by offset, takes posts with photos,
 * deletes and reports. Outcomes are read from task getters, the latest toast and the backend
 * tables.
 */
package app.consult;

import static org.junit.Assert.*;

import android.app.Activity;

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

import app.consult.task.*;
import backend.BackendServer;
import data.ConsultList;
import kr.co.dratavik.app.common.model.UserAccount;
import support.Backend;

import static app.talk.TalkTasksTest.run;

@RunWith(RobolectricTestRunner.class)
public class ConsultTasksTest {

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

    private WriteConsultTask write(String content, int fee, ArrayList<String> photos, File image) throws Exception {
        // Images go into an insertion-ordered map keyed by file name; the list of existing photo
        // names may be null.
        LinkedHashMap<String, File> images = new LinkedHashMap<>();
        if (image != null) images.put(image.getName(), image);
        return run(cb -> new WriteConsultTask(activity, content, fee, true, photos, images, 37.5, 127.0, cb));
    }

    private ConsultListTask list(ConsultList consults, String type, int offset) throws Exception {
        return run(cb -> new ConsultListTask(activity, consults, type, offset, cb));
    }

    private boolean sealed() throws Exception {
        IsSealedTask task = run(cb -> new IsSealedTask(activity, cb));
        return task.isSealed();
    }

    /**
     * Registers another user and adds a consult by them at 5 choco with an empty photo field; the
     * idx comes from the backend's counter.
     */
    private void othersConsult(String userId, String sex, String content, int joinCnt) throws Exception {
        server.users.put(userId, new JSONObject().put("id", userId).put("nickname", "n" + userId).put("sex", sex).put("birthYear", 1990));
        server.table("consults").add(new JSONObject().put("idx", server.nextId()).put("userid", userId).put("content", content)
                .put("choco", 5).put("joinCnt", joinCnt).put("photo", ""));
    }

    @Test
    public void sealedBoardIsUnsealedWithPointsThenListed() throws Exception {
        othersConsult("uM", "M", "상담해요", 0);
        // A fresh account sees the board sealed, and listing is refused until it is unsealed.
        assertTrue(sealed());
        ConsultListTask refused = list(new ConsultList(), "M", 0);
        assertFalse(refused.isDone());

        UnsealTask unseal = run(cb -> new UnsealTask(activity, cb));
        assertTrue(unseal.isDone());
        // Unsealing is paid in choco; the local balance reads 70 afterwards and the board opens.
        assertEquals(70, UserAccount.getInstance().chocoCount);
        assertFalse(sealed());
        ConsultList consults = new ConsultList();
        assertTrue(list(consults, "M", 0).isDone());
        assertEquals("상담해요", consults.get(0).content);
        assertEquals("nuM", consults.get(0).user.nickname);
        // An empty photo field means no photos, and the URL for index 0 is null.
        assertEquals(0, consults.get(0).getPhotoCount());
        assertNull(consults.get(0).getPhotoUrl(0));
    }

    @Test
    public void unsealWithoutEnoughPointsIsRefusedAndStaysSealed() throws Exception {
        // Ten choco is not enough to unseal: the task fails, the balance is untouched, a toast
        // names the shortfall and the board stays sealed.
        me.put("choco", 10);
        UnsealTask unseal = run(cb -> new UnsealTask(activity, cb));
        assertFalse(unseal.isDone());
        assertEquals(10, UserAccount.getInstance().chocoCount);
        assertEquals("초코가 부족합니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(sealed());
    }

    @Test
    public void listsByTypeBestFirstAndPagesByOffset() throws Exception {
        // Setting consultUnsealed on the backend user skips paying; consultListCnt caps each page
        // at two.
        me.put("consultUnsealed", true);
        othersConsult("uM", "M", "m-new-less", 1);
        othersConsult("uF", "F", "f", 9);
        othersConsult("uM", "M", "m-newest", 0);
        server.settings.put("consultListCnt", 2);

        ConsultList consults = new ConsultList();
        // best orders by joinCnt descending: f (9), then m-new-less (1), leaving m-newest (0) for
        // the next page.
        list(consults, "best", 0);
        assertEquals("f", consults.get(0).content);
        assertEquals("m-new-less", consults.get(1).content);
        // Passing the current size as offset appends the next page, here one item landing at index
        // 2.
        ConsultListTask more = list(consults, "best", consults.size());
        assertEquals(1, more.getCount());
        assertEquals("m-newest", consults.get(2).content);

        // The M list puts the later-added m-newest before m-new-less, and indexOf finds a post's
        // position by its idx.
        list(consults, "M", 0);
        assertEquals(Arrays.asList("m-newest", "m-new-less"), Arrays.asList(consults.get(0).content, consults.get(1).content));
        assertEquals(1, consults.indexOf(consults.get(1).idx));
    }

    @Test
    public void writtenConsultIsListedAndLastContentRestoresIt() throws Exception {
        me.put("consultUnsealed", true);
        File image = new File(activity.getCacheDir(), "c1");
        Files.write(image.toPath(), new byte[]{4});
        // One kept photo name plus one new image makes two photos; the photo field is
        // pipe-separated and its second entry is the uploaded file's name.
        write("고민 들어드려요 100%", 20, new ArrayList<>(Arrays.asList("old.jpg")), image);
        assertEquals("게시물을 등록하였습니다.", ShadowToast.getTextOfLatestToast());

        ConsultList consults = new ConsultList();
        list(consults, "my", 0);
        assertEquals(1, consults.size());
        assertEquals("고민 들어드려요 100%", consults.get(0).content);
        assertEquals(20, consults.get(0).choco);
        assertEquals(2, consults.get(0).getPhotoCount());
        assertTrue(server.uploads.containsKey(consults.get(0).photo.split("\\|")[1]));
        // The writer's own post shows under my but not in the M list.
        list(consults, "M", 0);
        assertTrue(consults.isEmpty());

        // GetLastContentTask returns the last post's content, fee and photo flag Y.
        GetLastContentTask last = run(cb -> new GetLastContentTask(activity, cb));
        assertTrue(last.isLoaded());
        assertEquals("고민 들어드려요 100%", last.getContent());
        assertEquals(20, last.getChoco());
        assertEquals("Y", last.getPhotoYN());
    }

    @Test
    public void feeOutsideOneToHundredIsRefused() throws Exception {
        // A fee of 0 is outside 1 to 100, so a toast refuses it and no row is stored.
        write("공짜", 0, null, null);
        assertEquals("요금은 1~100초코입니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(server.table("consults").isEmpty());
    }

    @Test
    public void deletesOnlyOwnConsultAndReportsOthers() throws Exception {
        othersConsult("uM", "M", "남의 상담", 0);
        write("내 상담", 5, null, null);
        // Rows keep insertion order: the other user's post first, then this user's.
        int others = server.table("consults").get(0).getInt("idx"), mine = server.table("consults").get(1).getInt("idx");

        // Deleting someone else's post is refused; deleting one's own removes its row.
        DeletePostTask refused = run(cb -> new DeletePostTask(activity, others, cb));
        assertFalse(refused.isDeleted());
        DeletePostTask deleted = run(cb -> new DeletePostTask(activity, mine, cb));
        assertTrue(deleted.isDeleted());
        assertEquals(1, server.table("consults").size());

        // A report carries the author's id, a reason, a text naming the post by idx and content,
        // and the idx; the backend stores it as type consult.
        ReportTask task = run(cb -> new ReportTask(activity, "uM", "불쾌한 글", "#" + others + " / 남의 상담", others, cb));
        assertEquals("게시물을 신고하였습니다.", ShadowToast.getTextOfLatestToast());
        JSONObject report = server.table("reports").get(0);
        assertEquals("consult", report.getString("type"));
        assertEquals("불쾌한 글", report.getString("content"));
        assertEquals("#" + others + " / 남의 상담", report.getString("message"));
    }
}
