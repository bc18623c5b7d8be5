/*
 * Static helpers that the tab tests share. They seed the BackendServer with member and post rows
 * and drive Robolectric UI: building adapter rows, reaching the latest AlertDialog or PopupMenu,
 * and pressing buttons. The dialog helpers idle the main looper around each click, so work posted
 * by the screen runs both before and after it.
 */
package kr.co.dratavik.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import backend.BackendServer;

/** What the tab tests share: members and posts on the stand-in, rows, dialogs and popup menus. */
public class Screens {

    /**
     * Adds a member row keyed by id, with birth year 1990, nickname "n" + id and 100 choco. The
     * row is returned so tests can change it in place.
     */
    public static JSONObject member(BackendServer server, String id, String sex) throws Exception {
        JSONObject row = new JSONObject().put("id", id).put("nickname", "n" + id).put("sex", sex).put("birthYear", 1990)
                .put("intro", "hi " + id).put("choco", 100);
        server.users.put(id, row);
        return row;
    }

    /** A post of that member, stored as the stand-in's write action stores one. */
    public static JSONObject post(BackendServer server, String table, String userId, String content) throws Exception {
        // idx is drawn from server.nextId, the photo fields say the post has no photo, and regDate
        // is the server's current time.
        JSONObject row = new JSONObject().put("idx", server.nextId()).put("userid", userId).put("content", content)
                .put("photoYN", "N").put("photo", "").put("photoConfirmYN", "Y").put("regDate", BackendServer.now());
        server.table(table).add(row);
        return row;
    }

    public static View row(BaseAdapter adapter, int position) {
        // A null convertView makes the adapter build a fresh view, and the FrameLayout gives that
        // view a parent for its layout parameters.
        return adapter.getView(position, null, new FrameLayout(RuntimeEnvironment.getApplication()));
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types into the open send/report dialog and presses its OK button. */
    public static void send(String text) {
        ((EditText) dialog().findViewById(R.id.input_et)).setText(text);
        ok();
    }

    public static void ok() {
        // Idling first lets pending work finish setting up the dialog. Idling after the click lets
        // its posted work run before the caller checks results.
        shadowOf(Looper.getMainLooper()).idle();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void menu(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the listener directly with the item looked up by id. The popup must already be
        // open, so a row's menu button has to be clicked first.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }
}
