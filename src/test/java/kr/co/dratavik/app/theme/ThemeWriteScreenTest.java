/*
 * Drives the theme-writing screen under Robolectric against a local BackendServer: a post is
 * written with one photo, read back from the server, fetched with ThemeFetchTask and then edited
 * with a second photo. setUp starts a fresh server and signs a device in before each test, and
 * tearDown stops it, so every test begins with empty server tables. The open helper launches the
 * screen with either a theme name or a Theme object and waits for the photo strip to render.
 * clickAdd then taps the last button of that strip, which the test uses to start a photo pick.
 */
package kr.co.dratavik.app.theme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import app.theme.ThemeFetchTask;
import app.utils.CommonUtils;
import backend.BackendServer;
import kr.co.dratavik.app.R;
import kr.co.dratavik.app.theme.model.Theme;
import support.Backend;
import support.Screens;

@RunWith(RobolectricTestRunner.class)
public class ThemeWriteScreenTest {

    /**
     * Created anew in setUp and stopped in tearDown, so rows written by one test never reach
     * another.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        // A plain throwaway Activity gives login and the image loader a context before any
        // ThemeWriteActivity exists.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Backend.login(host, server, "device-1", "me");
        CommonUtils.initImageLoader(host);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static ThemeWriteActivity open(Object theme) throws Exception {
        // Both cases use the "theme" key: a Theme goes in as a Parcelable (edit mode) and anything
        // else is cast to String, so passing another type throws ClassCastException.
        Intent intent = theme instanceof Theme ? new Intent().putExtra("theme", (Theme) theme) : new Intent().putExtra("theme", (String) theme);
        ThemeWriteActivity screen = Robolectric.buildActivity(ThemeWriteActivity.class, intent).setup().get();
        LinearLayout photos = screen.findViewById(R.id.attach_photo_ll);
        // The screen counts as ready only once the photo container has at least one row;
        // Backend.await keeps idling the main looper for up to 20 seconds until then.
        Backend.await(() -> photos.getChildCount() > 0);
        return screen;
    }

    /** The last button of the last photo row: "사진 첨부". */
    private static void clickAdd(ThemeWriteActivity screen) {
        LinearLayout photos = screen.findViewById(R.id.attach_photo_ll);
        // Relies on the add button always being the last child of the last row, even after photos
        // are attached.
        LinearLayout row = (LinearLayout) photos.getChildAt(photos.getChildCount() - 1);
        row.getChildAt(row.getChildCount() - 1).performClick();
    }

    @Test
    public void writesThemePostWithPhotoThenEditsIt() throws Exception {
        ThemeWriteActivity screen = open("여행");
        assertEquals("여행 테마쓰기", ((android.widget.TextView) screen.findViewById(R.id.title_tv)).getText().toString());
        // Confirming with empty content must only show the toast and must not finish the screen.
        screen.findViewById(R.id.confirm_btn).performClick();
        assertEquals("내용을 입력해주세요.", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.content_et)).setText("sea trip");
        clickAdd(screen);
        Uri photo = Screens.jpeg(screen, "sea.jpg");
        Screens.pick(screen, photo);
        LinearLayout photos = screen.findViewById(R.id.attach_photo_ll);
        // The test takes a second child in the first row as the sign that the picked photo is
        // attached next to the add button.
        Backend.await(() -> ((LinearLayout) photos.getChildAt(0)).getChildCount() == 2);
        screen.findViewById(R.id.confirm_btn).performClick();
        Backend.await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // get(0) is this test's post, because the table starts empty for each test.
        JSONObject row = server.table("themes").get(0);
        assertEquals("여행", row.getString("theme"));
        assertEquals("Y", row.getString("photoYN"));
        String stored = row.getString("photo");

        AtomicReference<ThemeFetchTask> fetched = new AtomicReference<>();
        // Loads the post by its server idx; the callback stores the finished task so await can
        // poll for it.
        new ThemeFetchTask(screen, row.getInt("idx"), fetched::set).execute();
        Backend.await(() -> fetched.get() != null);

        // Edit: the stored photo is kept as its server path, a second one is added.
        ThemeWriteActivity edit = open(fetched.get().getTheme());
        assertEquals("sea trip", ((EditText) edit.findViewById(R.id.content_et)).getText().toString());
        ((EditText) edit.findViewById(R.id.content_et)).setText("sea trip, day two");
        clickAdd(edit);
        Uri second = Screens.jpeg(edit, "beach.jpg");
        Screens.pick(edit, second);
        LinearLayout editPhotos = edit.findViewById(R.id.attach_photo_ll);
        // Three children: the kept server photo, the new pick and the add button.
        Backend.await(() -> ((LinearLayout) editPhotos.getChildAt(0)).getChildCount() == 3);
        edit.findViewById(R.id.confirm_btn).performClick();
        Backend.await(edit::isFinishing);

        Theme edited = shadowOf(edit).getResultIntent().getParcelableExtra("theme");
        assertEquals("sea trip, day two", edited.content);
        // Still one row, so the edit updated the post in place instead of inserting a second one.
        assertEquals(1, server.table("themes").size());
        // Reads the same JSONObject taken before the edit, so this relies on the server changing
        // that row in place; photo paths are joined with "|", and the first entry must still be
        // the original path.
        String[] kept = row.getString("photo").split("\\|");
        assertEquals(2, kept.length);
        assertEquals(stored, kept[0]);
    }
}
