/*
 * Covers writing a talk on TalkWriteActivity against a BackendServer. setUp logs in, builds the
 * screen and waits until its photo-attach container shows its single slot. One test attaches a
 * photo and picks a paid colour, then reads the talk back through the app's own TalkListTask to
 * check what was stored and what was charged. The other shows that blank content is refused on the
 * client and that an unaffordable colour is refused by the server, while the draft stays on
 * screen.
 */
package kr.co.dratavik.app.talk;

import static org.junit.Assert.*;

import android.app.Activity;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import app.talk.data.TalkList;
import app.talk.task.TalkListTask;
import app.utils.CommonUtils;
import backend.BackendServer;
import kr.co.dratavik.app.R;
import kr.co.dratavik.app.talk.model.Talk;
import support.Backend;
import support.Screens;

@RunWith(RobolectricTestRunner.class)
public class TalkWriteScreenTest {

    private BackendServer server;
    private JSONObject me;
    private TalkWriteActivity screen;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        me = Backend.login(host, server, "device-1", "me");
        CommonUtils.initImageLoader(host);
        screen = Robolectric.buildActivity(TalkWriteActivity.class).setup().get();
        LinearLayout attach = screen.findViewById(R.id.attach_photo_container_ll);
        // Tests click child 0 of this container, so they must wait until the slot has been added.
        Backend.await(() -> attach.getChildCount() == 1);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void writesTalkWithPhotoAndColourAndListsIt() throws Exception {
        me.put("choco", 1000);
        ((EditText) screen.findViewById(R.id.content_et)).setText("hello talk");
        ((LinearLayout) screen.findViewById(R.id.attach_photo_container_ll)).getChildAt(0).performClick();
        // Screens.jpeg writes a JPEG and returns its Uri; pick delivers it as the picked result,
        // and awaitCached waits until the screen holds it, so submit includes the photo.
        Uri photo = Screens.jpeg(screen, "pick.jpg");
        Screens.pick(screen, photo);
        Screens.awaitCached(screen, photo);
        ((Spinner) screen.findViewById(R.id.talk_color_sp)).setSelection(1);
        // Submitting finishes the screen only after the server accepts the talk, which is why the
        // test waits on isFinishing.
        screen.findViewById(R.id.submit_btn).performClick();
        Backend.await(screen::isFinishing);

        TalkList talks = new TalkList();
        AtomicReference<TalkListTask> done = new AtomicReference<>();
        // Loads the member's "my" talks into `talks`; the callback stores the finished task, and a
        // non-null reference signals completion.
        new TalkListTask(screen, talks, "my", 0, null, 0, 0, done::set).execute();
        Backend.await(() -> done.get() != null);
        Talk talk = talks.get(0);
        assertEquals("hello talk", talk.content);
        // Colour spinner index 1 is expected to be stored as FF80AB.
        assertEquals("FF80AB", talk.color);
        assertEquals("Y", talk.photoYn);
        assertFalse(talk.photo.isEmpty());
        // Only the colour price, read from the server settings, is taken from the 1000 balance.
        assertEquals(1000 - server.settings.getInt("talkColorChoco"), me.getInt("choco"));
    }

    @Test
    public void emptyContentAndUnpaidColourAreRefused() throws Exception {
        ((EditText) screen.findViewById(R.id.content_et)).setText("   ");
        // Whitespace-only content is refused on the client: the toast is checked right after the
        // click, and nothing reaches the server.
        screen.findViewById(R.id.submit_btn).performClick();
        assertEquals("내용을 입력해주세요", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertTrue(server.table("talks").isEmpty());

        // A colour the member can't pay for is refused.
        me.put("choco", 0);
        ((EditText) screen.findViewById(R.id.content_et)).setText("colour talk");
        ((Spinner) screen.findViewById(R.id.talk_color_sp)).setSelection(2);
        // With 0 choco, colour index 2 is refused after a server round-trip; no talk is stored,
        // the screen stays open and the typed text is kept.
        screen.findViewById(R.id.submit_btn).performClick();
        Backend.await(() -> "초코가 부족합니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.table("talks").isEmpty());
        assertFalse(screen.isFinishing());
        assertEquals("colour talk", ((EditText) screen.findViewById(R.id.content_et)).getText().toString());
    }
}
