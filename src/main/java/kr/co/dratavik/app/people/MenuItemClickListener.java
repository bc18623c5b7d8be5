/*
 * Handles the report and block choices of one row's popup menu for the user it was created with.
 */
package kr.co.dratavik.app.people;

import android.view.MenuItem;
import android.widget.PopupMenu;

import kr.co.dratavik.app.R;
import kr.co.dratavik.app.common.model.User;

import app.utils.CommonUtils;

import app.chat.FriendManager;

import dialogs.ChatDialogs;

class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

    final User user;
    final ItemMenuListener itemListener;

    MenuItemClickListener(ItemMenuListener itemListener, User user) {
        this.itemListener = itemListener;
        this.user = user;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.menu_report) {
            // The title reads nickname, then Korean age plus "세", then the distance in km only
            // when both coordinates are above zero. A user at latitude 0.0 gets no distance.
            String title = user.nickname + " " + CommonUtils.getKoreanAge(user.birthYear) + "세";
            if (user.latitude > 0.0 && user.longitude > 0.0) {
                title += " " + CommonUtils.getDistanceKm(user.latitude, user.longitude) + "km";
            }
            // The report body is "#id", the title and the intro, one per line.
            String content = "#" + user.id + "\n";
            content += title + "\n";
            content += user.intro + "\n";

            ChatDialogs.showReportDialog(itemListener.activity.context, "people", user, content);
        } else if (item.getItemId() == R.id.menu_block) {
            // The block result goes to BlockResultListener, which removes this user from the list.
            FriendManager.showBlockDialog(itemListener.activity.context, user.id, new BlockResultListener(this));
        }
        // Returns false for both choices, so the click is reported as not consumed.
        return false;
    }
}
