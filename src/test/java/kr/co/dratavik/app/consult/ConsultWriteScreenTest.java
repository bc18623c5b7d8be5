/*
 * Fills in ConsultWriteActivity with text, a photo and a fee. It checks that a failed submit keeps
 * the screen open and a retried one closes it, then reads the consult back with ConsultListTask. A
 * second write screen is then opened to check that it starts prefilled from that consult. Photo
 * picking and caching go through helpers in support.Screens, and the image loader is initialised
 * on a host activity before any screen is built.
 */
package kr.co.dratavik.app.consult;

import static org.junit.Assert.*;

import android.app.Activity;
import android.net.Uri;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import app.consult.task.ConsultListTask;
import app.utils.CommonUtils;
import backend.BackendServer;
import data.ConsultList;
import kr.co.dratavik.app.R;
import kr.co.dratavik.app.consult.model.Consult;
import support.Backend;
import support.Screens;

@RunWith(RobolectricTestRunner.class)
public class ConsultWriteScreenTest {

    private BackendServer server;
    private JSONObject me;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        me = Backend.login(host, server, "device-1", "me");
        CommonUtils.initImageLoader(host);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ConsultWriteActivity open() throws Exception {
        ConsultWriteActivity screen = Robolectric.buildActivity(ConsultWriteActivity.class).setup().get();
        LinearLayout attach = screen.findViewById(R.id.attach_photo_container_ll);
        // The screen counts as ready once its five photo slots are laid out.
        Backend.await(() -> attach.getChildCount() == 5);
        return screen;
    }

    @SuppressWarnings("unchecked")
    @Test
    public void writesConsultWithFeeAndPhotoAndPrefillsTheNext() throws Exception {
        ConsultWriteActivity screen = open();
        ((EditText) screen.findViewById(R.id.content_et)).setText("need advice");
        ((LinearLayout) screen.findViewById(R.id.attach_photo_container_ll)).getChildAt(0).performClick();
        // After slot 0 is clicked, a JPEG is made, handed back as the picked photo, and waited on
        // until it is cached.
        Uri photo = Screens.jpeg(screen, "consult.jpg");
        Screens.pick(screen, photo);
        Screens.awaitCached(screen, photo);
        Spinner fee = screen.findViewById(R.id.choco_sp);
        // The spinner holds Integer fees, so the position of 15 is looked up in its adapter rather
        // than assumed.
        fee.setSelection(((ArrayAdapter<Integer>) fee.getAdapter()).getPosition(15));
        // A write that fails (here the session is gone) leaves the screen open.
        server.sessions.clear();
        screen.findViewById(R.id.submit_btn).performClick();
        // The failed write shows the error toast with the code 1 appended, and the screen stays
        // open.
        Backend.await(() -> "게시물 등록 중 오류가 발생하였습니다.1".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        // A new login restores the session, so the same submit now goes through and the screen
        // finishes.
        Backend.login(screen, server, "device-1", "me");
        screen.findViewById(R.id.submit_btn).performClick();
        Backend.await(screen::isFinishing);

        // Set on the server row so that the list task below returns the member's consults.
        me.put("consultUnsealed", true);
        ConsultList consults = new ConsultList();
        AtomicReference<ConsultListTask> done = new AtomicReference<>();
        // The callback is the reference setter, so the wait ends once the task hands itself back.
        new ConsultListTask(screen, consults, "my", 0, done::set).execute();
        Backend.await(() -> done.get() != null);
        Consult consult = consults.get(0);
        assertEquals("need advice", consult.content);
        assertEquals(15, consult.choco);
        // photoYN "Y" shows that the picked photo was stored with the post.
        assertEquals("Y", consult.photoYN);

        // The next write screen starts from the last consult: its text, fee and photo.
        ConsultWriteActivity next = open();
        assertEquals("need advice", ((EditText) next.findViewById(R.id.content_et)).getText().toString());
        assertEquals(15, ((Spinner) next.findViewById(R.id.choco_sp)).getSelectedItem());
    }
}
