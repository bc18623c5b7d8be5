/*
 * Removes the blocked user from the people list once a block request completes, reaching the
 * adapter through the menu and item listeners that created this callback.
 */
package kr.co.dratavik.app.people;

import callback.TaskCallback;

import app.chat.FriendManager;

class BlockResultListener implements TaskCallback<FriendManager.BlockTask> {

    final MenuItemClickListener menuListener;

    BlockResultListener(MenuItemClickListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void onComplete(FriendManager.BlockTask task) {
        if (menuListener.itemListener.activity.adapter != null && menuListener.user != null) {
            menuListener.itemListener.activity.adapter.removeItem(menuListener.user);
        }
    }
}
