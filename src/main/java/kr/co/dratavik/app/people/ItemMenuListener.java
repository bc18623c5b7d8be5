/*
 * Opens a popup menu anchored on the tapped row, inflated from the people menu through the
 * activity's context, which is the activity itself. Each tap creates a fresh MenuItemClickListener
 * bound to that row's user.
 */
package kr.co.dratavik.app.people;

import android.app.Activity;
import android.view.View;
import android.widget.PopupMenu;

import kr.co.dratavik.app.R;
import kr.co.dratavik.app.common.model.User;

import adapter.PeopleAdapter;

class ItemMenuListener implements PeopleAdapter.ItemClickListener {

    final PeopleActivity activity;

    ItemMenuListener(PeopleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(View view, User user) {
        final PopupMenu popupMenu = new PopupMenu(activity.context, view);
        ((Activity) activity.context).getMenuInflater().inflate(R.menu.menu_people, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new MenuItemClickListener(this, user));
        popupMenu.show();
    }
}
