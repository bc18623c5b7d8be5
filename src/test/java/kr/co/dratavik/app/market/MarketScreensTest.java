/*
 * Exercises the market list and write screens against a BackendServer, with one logged-in member
 * and a second member "u-other" who authors the seeded posts. post inserts rows straight into the
 * markets table, adapter unwraps the list's adapter, and action builds a row to reach its per-row
 * button, whose label and effect differ between another member's post and one's own. Loading runs
 * asynchronously, so each step waits on adapter counts with Backend.await.
 */
package kr.co.dratavik.app.market;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;
import kr.co.dratavik.app.R;
import o5.MarketListAdapter;
import support.Backend;
import support.Screens;

@RunWith(RobolectricTestRunner.class)
public class MarketScreensTest {

    private BackendServer server;
    private JSONObject me;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        // Page size for the list; the paging test relies on three posts showing as two until the
        // footer is pressed.
        server.settings.put("marketListCnt", 2);
        // A plain Activity serves only as the context for logging in.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        me = Backend.login(host, server, "device-1", "me");
        // Posts by this member are not the logged-in member's, so their row button sends a message
        // instead of deleting.
        server.users.put("u-other", new JSONObject().put("id", "u-other").put("nickname", "seller").put("sex", "M").put("birthYear", 1990));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void post(String category, String content) throws Exception {
        server.table("markets").add(new JSONObject().put("idx", server.nextId()).put("userid", "u-other").put("category", category)
                .put("content", content).put("photoYN", "N").put("photo", "").put("regDate", BackendServer.now()));
    }

    private static MarketListAdapter adapter(Activity screen) {
        // The list has header or footer views, so ListView wraps the MarketListAdapter in a
        // HeaderViewListAdapter that must be unwrapped.
        return (MarketListAdapter) ((HeaderViewListAdapter) ((ListView) screen.findViewById(R.id.market_lv)).getAdapter()).getWrappedAdapter();
    }

    private static Button action(MarketListAdapter adapter, int position, Activity screen) {
        // Builds the row fresh with no convertView, so it works whether or not the list has laid
        // out that row.
        return adapter.getView(position, null, screen.findViewById(R.id.market_lv)).findViewById(R.id.action_btn);
    }

    @Test
    public void listsByCategoryWritesAndDeletesOwnPost() throws Exception {
        post("pet", "a cat bed");
        post("book", "a novel");
        MarketActivity market = Robolectric.buildActivity(MarketActivity.class).setup().get();
        MarketListAdapter adapter = adapter(market);
        Backend.await(() -> adapter.getCount() == 2);

        market.findViewById(R.id.category_pet_btn).performClick();
        Backend.await(() -> adapter.getCount() == 1);
        assertEquals("a cat bed", adapter.getItem(0).content);

        // Another member's post: message its author.
        Button message = action(adapter, 0, market);
        assertEquals("쪽지\n쓰기", message.getText().toString());
        message.performClick();
        AlertDialog send = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) send.findViewById(R.id.input_et)).setText("still for sale?");
        send.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.await(() -> !server.table("messages").isEmpty());
        assertEquals("u-other", server.table("messages").get(0).getString("to"));

        // Write from the pet tab: the write screen opens on that category.
        market.findViewById(R.id.write_btn).performClick();
        // The category extra carries the active pet filter into the write screen.
        Intent start = shadowOf(market).getNextStartedActivity();
        assertEquals("pet", start.getStringExtra("category"));
        MarketWriteActivity write = Robolectric.buildActivity(MarketWriteActivity.class, start).setup().get();
        ((EditText) write.findViewById(R.id.content_et)).setText("dog leash, barely used");
        write.findViewById(R.id.attach_photo_iv).performClick();
        Uri photo = Screens.jpeg(write, "leash.jpg");
        Screens.pick(write, photo);
        Screens.awaitCached(write, photo);
        // A write that fails (here the session is gone) leaves the screen open.
        server.sessions.clear();
        write.findViewById(R.id.submit_btn).performClick();
        Backend.await(() -> "게시물 등록 중 오류가 발생하였습니다.1".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(write.isFinishing());
        // Logging in again restores a session so the same submit succeeds and finishes the screen.
        Backend.login(write, server, "device-1", "me");
        write.findViewById(R.id.submit_btn).performClick();
        Backend.await(write::isFinishing);
        // Hands the write screen's result back to the market screen as the system would, which
        // makes it reload.
        shadowOf(market).receiveResult(start, shadowOf(write).getResultCode(), shadowOf(write).getResultIntent());
        // Two pet posts now, the new one first, with photoYN set because a photo was attached.
        Backend.await(() -> adapter.getCount() == 2);
        assertEquals("dog leash, barely used", adapter.getItem(0).content);
        assertEquals("pet", adapter.getItem(0).category);
        assertEquals("Y", adapter.getItem(0).photoYN);

        Button delete = action(adapter, 0, market);
        assertEquals("삭제\n하기", delete.getText().toString());
        delete.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server held three rows before the delete (two seeded, one written) and two after.
        Backend.await(() -> adapter.getCount() == 1);
        assertEquals("a cat bed", adapter.getItem(0).content);
        assertEquals(2, server.table("markets").size());
    }

    @Test
    public void pagesToMoreAndShowsEmptyCategory() throws Exception {
        post("game", "one");
        post("game", "two");
        post("game", "three");
        MarketActivity market = Robolectric.buildActivity(MarketActivity.class).setup().get();
        MarketListAdapter adapter = adapter(market);
        // Page size 2 leaves the third post for the footer button.
        Backend.await(() -> adapter.getCount() == 2);
        View more = ((ListView) market.findViewById(R.id.market_lv)).findViewById(R.id.footerBtn);
        assertEquals(View.VISIBLE, more.getVisibility());

        more.performClick();
        Backend.await(() -> adapter.getCount() == 3);
        // The first post made comes last, so the list runs newest first; with nothing left to
        // load, the footer hides.
        assertEquals("one", adapter.getItem(2).content);
        assertEquals(View.GONE, more.getVisibility());

        market.findViewById(R.id.category_coupon_btn).performClick();
        // An empty category clears the adapter and shows noticeTv.
        Backend.await(() -> adapter.getCount() == 0);
        assertEquals(View.VISIBLE, market.findViewById(R.id.noticeTv).getVisibility());
    }
}
