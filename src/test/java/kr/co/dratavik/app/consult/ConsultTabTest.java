/*
 * Drives ConsultActivity end to end against a BackendServer: paying to unseal the tab, listing
 * consults, deleting one's own, reporting another member's and sending a paid message. setUp logs
 * in as me and seeds one consult by the male member u2 with a fee of 7, so most tests open on a
 * one-row list. Actions go through real row views, dialogs and popup menus via the shared Screens
 * helpers. Results are read both from the screen and from the server's rows and balances.
 */
package kr.co.dratavik.app.consult;

import static kr.co.dratavik.app.Screens.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import consult.adapter.ConsultAdapter;
import kr.co.dratavik.app.R;
import kr.co.dratavik.app.common.model.UserAccount;
import support.Backend;

@RunWith(RobolectricTestRunner.class)
public class ConsultTabTest {

    private BackendServer server;
    private JSONObject me;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        // me is the server's own row for the member, so tests can set flags on it and read
        // balances back from it.
        me = Backend.login(Robolectric.buildActivity(Activity.class).setup().get(), server, "device-1", "me");
        member(server, "u2", "M");
        // The fee of 7 is set on the returned row, which is the row stored in the table.
        post(server, "consults", "u2", "advice please").put("choco", 7);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static ConsultAdapter adapter(ConsultActivity activity) {
        // The ListView has header views, so getAdapter returns a HeaderViewListAdapter and the
        // ConsultAdapter sits inside it.
        return (ConsultAdapter) ((HeaderViewListAdapter) ((ListView) activity.findViewById(R.id.consult_lv)).getAdapter()).getWrappedAdapter();
    }

    /** Opens the tab, already unsealed, on the men's list (the member is a woman). */
    private ConsultActivity open(int rows) throws Exception {
        // The flag is set on the server row before the activity starts, so the seal is skipped and
        // the list loads at once. The wait then checks for the expected row count.
        me.put("consultUnsealed", true);
        ConsultActivity activity = Robolectric.buildActivity(ConsultActivity.class).setup().get();
        Backend.await(() -> adapter(activity).getCount() == rows);
        return activity;
    }

    @Test
    public void unsealedWithPointsThenListed() throws Exception {
        // Without consultUnsealed the tab shows the seal and hides the list.
        ConsultActivity activity = Robolectric.buildActivity(ConsultActivity.class).setup().get();
        View seal = activity.findViewById(R.id.seal_ll);
        Backend.await(() -> seal.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.consult_ll).getVisibility());

        activity.findViewById(R.id.unseal_btn).performClick();
        // Confirms the unseal dialog. 30 choco is taken, so 100 becomes 70 both on the server row
        // and in UserAccount.
        ok();
        Backend.await(() -> adapter(activity).getCount() == 1);
        assertEquals(View.GONE, seal.getVisibility());
        assertEquals(100 - 30, me.getInt("choco"));
        assertEquals(70, UserAccount.getInstance().chocoCount);
        assertEquals("advice please", adapter(activity).getItem(0).content);
        // The row shows the consult's fee with a suffix, so 7 becomes "7초코".
        assertEquals("7초코", ((android.widget.TextView) row(adapter(activity), 0).findViewById(R.id.choco_tv)).getText().toString());
    }

    @Test
    public void ownConsultDeleted() throws Exception {
        // me's own consult, with a fee of 3, joins u2's, so the table now holds two rows.
        post(server, "consults", me.getString("id"), "mine").put("choco", 3);
        ConsultActivity activity = open(1);
        // Switching to the "my" category reloads the list with me's consult only.
        activity.findViewById(R.id.category_my_btn).performClick();
        Backend.await(() -> adapter(activity).getCount() == 1 && adapter(activity).getItem(0).content.equals("mine"));
        Button action = row(adapter(activity), 0).findViewById(R.id.action_btn);
        // On one's own consult the action button is the delete button.
        assertEquals("삭제\n하기", action.getText().toString());
        action.performClick();
        ok();
        Backend.await(() -> adapter(activity).getCount() == 0);
        // Only me's consult was removed, and u2's remains as the one row left.
        assertEquals(1, server.table("consults").size());
    }

    @Test
    public void reported() throws Exception {
        ConsultActivity activity = open(1);
        // Opens the row's popup menu, which menu then acts on.
        row(adapter(activity), 0).findViewById(R.id.menu_ib).performClick();
        menu(R.id.menu_report);
        send("scam");
        Backend.await(() -> server.table("reports").size() == 1);
        JSONObject report = server.table("reports").get(0);
        assertEquals("consult", report.getString("type"));
        assertEquals("scam", report.getString("content"));
        // The report points at u2's consult, the first row of the table.
        assertEquals(server.table("consults").get(0).getInt("idx"), report.getInt("postIdx"));
    }

    @Test
    public void messageAtTheConsultFee() throws Exception {
        ConsultActivity activity = open(1);
        row(adapter(activity), 0).findViewById(R.id.action_btn).performClick();
        // The message dialog quotes the consult's fee of 7 before anything is sent.
        assertTrue(((android.widget.TextView) dialog().findViewById(R.id.notice_tv)).getText().toString().contains("컨설요금은 7초코"));
        send("help");
        Backend.await(() -> "쪽지를 보냈습니다.".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // Sending moves the fee from sender to author: me goes from 100 to 93 and u2 from 100 to
        // 107.
        assertEquals(100 - 7, me.getInt("choco"));
        assertEquals(100 + 7, server.users.get("u2").getInt("choco"));
    }
}
