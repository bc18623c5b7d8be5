/*
 * Opens a popup menu anchored on the tapped view for one talk, inflating menu_talk and handing
 * clicks to a MenuItemListener bound to that talk. It keeps the activity so menu actions can reach
 * its context and adapter.
 */
package kr.co.dratavik.app.talk;

import android.app.Activity;
import android.view.View;
import android.widget.PopupMenu;

import kr.co.dratavik.app.R;
import kr.co.dratavik.app.talk.model.Talk;

import app.talk.ui.TalkAdapter;

class TalkMenuListener implements TalkAdapter.OnTalkMenuListener {
    final TalkActivity activity;

    TalkMenuListener(TalkActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMenuClick(View v, Talk talk) {
        final PopupMenu popupMenu = new PopupMenu(activity.context, v);
        ((Activity) activity.context).getMenuInflater().inflate(R.menu.menu_talk, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new MenuItemListener(this, talk));
        popupMenu.show();
    }
}
