/*
 * Runs the market post tasks against a backend started for each test with Backend.start. The tasks
 * cover writing posts with an optional image, listing posts by category with offset paging,
 * deleting posts, and fetching the newest own post of a category. setUp logs in as "me" on a fresh
 * Robolectric activity. Each task goes through the shared run helper, which blocks until the
 * task's callback hands back the finished task. The tests then check that task object and the
 * server's tables and uploads; tearDown stops the server, so no data outlives a test.
 */
package app.market;

import static org.junit.Assert.*;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;

import backend.BackendServer;
import marketlist.MarketList;
import support.Backend;

import static app.talk.TalkTasksTest.run;

@RunWith(RobolectricTestRunner.class)
public class MarketTasksTest {

    private BackendServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Backend.login(activity, server, "device-1", "me");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Puts the optional image into an ordered map keyed by its file name. A null image gives an
     * empty map, so the post is written without a photo. The coordinates are fixed, so every post
     * shares one location.
     */
    private MarketWriteTask write(String category, String content, File image) throws Exception {
        LinkedHashMap<String, File> images = new LinkedHashMap<>();
        if (image != null) images.put(image.getName(), image);
        return run(cb -> new MarketWriteTask(activity, category, content, images, 37.5, 127.0, cb));
    }

    /**
     * Loads one page into items; offset counts the posts already loaded and is not a post index.
     */
    private MarketListTask list(MarketList items, String type, int offset) throws Exception {
        return run(cb -> new MarketListTask(activity, items, type, offset, 37.5, 127.0, cb));
    }

    @Test
    public void writtenPostsAreListedByCategoryPagedByOffset() throws Exception {
        File image = new File(activity.getCacheDir(), "phone");
        Files.write(image.toPath(), new byte[]{7, 7});
        assertTrue(write("mobile", "폰 팝니다", image).isUploaded());
        write("book", "책 팝니다", null);
        write("mobile", "케이스 팝니다", null);
        // Set after the writes, so a page size of 2 governs the listings below: the two "mobile"
        // posts fill exactly one page, while the three posts of "all" need a second page.
        server.settings.put("marketListCnt", 2);

        MarketList items = new MarketList();
        assertTrue(list(items, "mobile", 0).isLoaded());
        assertEquals(2, items.size());
        // Listing is newest first, so the case post, written last, precedes the phone post, and
        // index 1 holds the post whose image was uploaded.
        assertEquals("케이스 팝니다", items.get(0).content);
        assertEquals("mobile", items.get(1).category);
        assertEquals("me", items.get(1).user.nickname);
        // The photo name returned in the listing is the key under which the server kept the bytes
        // written above.
        assertArrayEquals(new byte[]{7, 7}, server.uploads.get(items.get(1).photo));
        assertTrue(items.get(1).getPhotoUrl(0).endsWith(items.get(1).photo));

        // Reloads the first page of every category (2 posts), so items.size() is 2 and the next
        // call asks for offset 2. Only the oldest post is left, so the count is 1 and the phone
        // post is appended at index 2.
        list(items, "all", 0);
        MarketListTask more = list(items, "all", items.size());
        assertEquals(1, more.getCount());
        assertEquals("폰 팝니다", items.get(2).content);
    }

    @Test
    public void deletesOnlyOwnPost() throws Exception {
        // Another member's post goes straight into the table before ours is written, so ours is
        // newer and lists first.
        server.table("markets").add(new JSONObject().put("idx", server.nextId()).put("userid", "uB").put("category", "etc").put("content", "남의 글"));
        write("etc", "내 글", null);
        MarketList items = new MarketList();
        list(items, "all", 0);
        // The listing is newest first, so own post is index 0 and the other member's is index 1.
        int others = items.get(1).idx, mine = items.get(0).idx;

        // Deleting someone else's post is refused, and the final listing shows it is still there.
        MarketDeleteTask refused = run(cb -> new MarketDeleteTask(activity, others, cb));
        assertFalse(refused.isDeleted());
        MarketDeleteTask deleted = run(cb -> new MarketDeleteTask(activity, mine, cb));
        assertTrue(deleted.isDeleted());
        list(items, "all", 0);
        assertEquals(1, items.size());
        assertEquals("남의 글", items.get(0).content);
    }

    @Test
    public void lastContentIsTheNewestOwnPostOfTheCategory() throws Exception {
        write("book", "첫 책", null);
        write("book", "둘째 책", null);
        write("game", "게임", null);
        MarketLastContentTask book = run(cb -> new MarketLastContentTask(activity, "book", cb));
        assertTrue(book.isLoaded());
        assertEquals("둘째 책", book.getContent());
        // A category with no own post yields an empty string rather than a failed load.
        MarketLastContentTask pet = run(cb -> new MarketLastContentTask(activity, "pet", cb));
        assertEquals("", pet.getContent());
    }
}
