/*
 * Checks the "my reports" screen twice: first with no reports, where the notice text shows, then
 * with two stored reports, of which only the one the member filed is listed. Both members log in
 * on the same host, and the test expects the later login, me, to be the session the screens use.
 */
package kr.co.dratavik.app.report;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.report.adapter.ReportListAdapter;
import backend.BackendServer;
import kr.co.dratavik.app.R;
import support.Backend;

/** My reports, from the screen against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReportScreensTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void myReportsListed() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Bob's row is given sex "M" directly on the server.
        JSONObject bob = Backend.login(host, server, "device-bob", "bob").put("sex", "M");
        JSONObject me = Backend.login(host, server, "device-me", "me");

        ReportActivity empty = Robolectric.buildActivity(ReportActivity.class).setup().get();
        TextView notice = empty.findViewById(R.id.noticeTv);
        Backend.await(() -> notice.getVisibility() == View.VISIBLE);
        assertEquals("신고 목록이 존재하지 않습니다.", notice.getText().toString());

        // Filed by me against bob with a fixed date, so the formatted row date is predictable:
        // 2024-03-05 becomes "3월 5일 ".
        server.table("reports").add(new JSONObject().put("idx", server.nextId()).put("type", "chat").put("userid", me.getString("id"))
                .put("targetid", bob.getString("id")).put("content", "욕설").put("date", "2024-03-05 10:00:00"));
        // Filed by bob, so it must not appear in my list, which should hold one row.
        server.table("reports").add(new JSONObject().put("idx", server.nextId()).put("type", "talk").put("userid", bob.getString("id"))
                .put("targetid", me.getString("id")).put("content", "not mine").put("date", BackendServer.now()));

        ReportActivity screen = Robolectric.buildActivity(ReportActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.report_lv);
        // The ListView wraps its adapter in a HeaderViewListAdapter, so the test unwraps it to
        // reach ReportListAdapter and its count.
        ReportListAdapter adapter = (ReportListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        Backend.await(() -> adapter.getCount() == 1);
        assertEquals(View.GONE, screen.findViewById(R.id.noticeTv).getVisibility());
        View row = adapter.getView(0, null, list);
        // The info line joins the target's nickname, the label for type "chat" (쪽지) and the
        // month-day date with a trailing space, separated by newlines.
        assertEquals("bob\n쪽지\n3월 5일 ", ((TextView) row.findViewById(R.id.info_tv)).getText().toString());
        assertEquals("욕설", ((TextView) row.findViewById(R.id.content_tv)).getText().toString());
        // A report with no result yet shows 접수.
        assertEquals("접수", ((TextView) row.findViewById(R.id.result_tv)).getText().toString());
    }
}
