/*
 * Handles a popup-menu click for one talk. Report builds a summary (time ago, nickname, age,
 * optional distance, then content) and opens the report dialog with the talk as target. Block
 * opens the block dialog with a BlockResultListener, which removes the talk from the list once the
 * block completes.
 */
package kr.co.dratavik.app.talk;

import android.view.MenuItem;
import android.widget.PopupMenu;

import dialogs.ChatDialogs;

import app.chat.FriendManager;

import kr.co.dratavik.app.R;
import kr.co.dratavik.app.talk.model.Talk;

import app.utils.CommonUtils;

class MenuItemListener implements PopupMenu.OnMenuItemClickListener {
    final TalkMenuListener talkMenuListener;
    final Talk talk;

    MenuItemListener(TalkMenuListener talkMenuListener, Talk talk) {
        this.talkMenuListener = talkMenuListener;
        this.talk = talk;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.menu_report) {
            // For example, a nickname "민수" aged 25 gives a line like "<time ago> 민수 25세".
            String author = CommonUtils.timeAgo(CommonUtils.parseDate(talk.regDate))
                    + " " + talk.nickname
                    + " " + CommonUtils.getKoreanAge(talk.birthYear) + "세";
            // Distance is appended only when both coordinates are positive, so a zero or negative
            // value leaves it out.
            if(talk.latitude > 0 && talk.longitude > 0)
                author += " " + CommonUtils.getDistanceKm(talk.latitude, talk.longitude) + "km";

            // A photo talk is labelled instead of showing its number
            String header = "#" + talk.index + "\n";
            String message = (!talk.photoYn.equals("N") ? "[사진]\n" : header) + "내용: " + talk.content + "\n";
            message += "작성자: " + author + "\n";

            ChatDialogs.showReportDialogWithTarget(talkMenuListener.activity.context, "talk", talk.user, message, talk);
        } else if (item.getItemId() == R.id.menu_block) {
            // Passing this listener lets BlockResultListener find both the talk and the activity's
            // adapter.
            FriendManager.showBlockDialog(talkMenuListener.activity.context, talk.userId, new BlockResultListener(this));
        }
        return false;
    }
}
