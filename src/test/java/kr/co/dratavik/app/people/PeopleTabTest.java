/*
 * Drives the people tab (PeopleActivity) against a BackendServer seeded with three men and two
 * women. The page size is 2, so the "more" footer has a third man to load. setUp clears
 * FriendManager's blocked list, so a block from an earlier test cannot hide rows. The Screens
 * helpers (member, row, menu, send, ok) create members and tap rows, popup menu items and dialog
 * buttons.
 */
package kr.co.dratavik.app.people;

import static kr.co.dratavik.app.Screens.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.chat.FriendManager;
import backend.BackendServer;
import kr.co.dratavik.app.R;
import support.Backend;

@RunWith(RobolectricTestRunner.class)
public class PeopleTabTest {

    private BackendServer server;
    private JSONObject me;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        // With a page size of 2, the first page is m1 and m2; "more" then adds m3, and since
        // nothing is left the footer hides.
        server.settings.put("peopleListCnt", 2);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        me = Backend.login(activity, server, "device-1", "me");
        FriendManager.getInstance(activity).deleteBlocked();
        member(server, "m1", "M");
        member(server, "m2", "M");
        member(server, "m3", "M");
        // Only f1 has a confirmed photo, so the photoF category lists f1 alone.
        member(server, "f1", "F").put("photoYN", "Y").put("photoConfirmYN", "Y");
        member(server, "f2", "F");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the tab on its default list: the men near the member (she is a woman). */
    private PeopleActivity open(int rows) throws Exception {
        PeopleActivity activity = Robolectric.buildActivity(PeopleActivity.class).setup().get();
        // Rows arrive asynchronously, so the helper waits until the adapter holds exactly the
        // expected count.
        Backend.await(() -> activity.adapter.getCount() == rows);
        return activity;
    }

    private static List<String> ids(PeopleActivity activity) {
        List<String> out = new ArrayList<>();
        // Ids are read from the adapter items in display order, which lets tests compare whole
        // ordered lists.
        for (int i = 0; i < activity.adapter.getCount(); i++) out.add(((kr.co.dratavik.app.common.model.User) activity.adapter.getItem(i)).id);
        return out;
    }

    @Test
    public void byCategoryAndMore() throws Exception {
        PeopleActivity activity = open(2);
        assertEquals(List.of("m1", "m2"), ids(activity));
        View more = activity.findViewById(R.id.footerBtn);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        Backend.await(() -> activity.adapter.getCount() == 3);
        assertEquals(View.GONE, more.getVisibility());

        activity.findViewById(R.id.category_photoF_btn).performClick();
        Backend.await(() -> activity.adapter.getCount() == 1);
        assertEquals(List.of("f1"), ids(activity));
        // The chosen category is persisted under PEOPLE_TYPE in the package-named preferences.
        assertEquals("photoF", activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).getString("PEOPLE_TYPE", null));
    }

    @Test
    public void reportedThenBlocked() throws Exception {
        PeopleActivity activity = open(2);
        row(activity.adapter, 0).performClick();
        menu(R.id.menu_report);
        send("fake");
        Backend.await(() -> server.table("reports").size() == 1);
        JSONObject report = server.table("reports").get(0);
        assertEquals("profile", report.getString("type"));
        assertEquals("m1", report.getString("targetid"));
        // The message starts with "#" and the target id; the next line is checked only by its
        // prefix.
        assertTrue(report.getString("message").startsWith("#m1\nnm1 "));

        row(activity.adapter, 0).performClick();
        menu(R.id.menu_block);
        // Confirming the block removes m1 from the loaded list, so the count falls from 2 to 1
        // before any reload.
        ok();
        Backend.await(() -> activity.adapter.getCount() == 1);
        activity.findViewById(R.id.category_nearM_btn).performClick();
        // The reloaded first page (m1, m2) comes without the blocked member.
        Backend.await(() -> ids(activity).equals(List.of("m2")));
    }

    @Test
    public void messageSent() throws Exception {
        PeopleActivity activity = open(2);
        row(activity.adapter, 1).findViewById(R.id.action_btn).performClick();
        send("hello m2");
        Backend.await(() -> "쪽지를 보냈습니다.".equals(ShadowToast.getTextOfLatestToast()));
        // The expected balance assumes a starting 100 choco and a message price of 3.
        assertEquals(100 - 3, me.getInt("choco"));
    }
}
