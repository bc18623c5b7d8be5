/*
 * Runs after a block finishes. It reaches TalkActivity's adapter through the menu and
 * menu-listener chain and removes the talk the menu was opened on, doing nothing if the adapter or
 * talk is missing.
 */
package kr.co.dratavik.app.talk;

import callback.TaskCallback;

import app.chat.FriendManager;

class BlockResultListener implements TaskCallback<FriendManager.BlockTask> {
    final MenuItemListener menuItemListener;

    BlockResultListener(MenuItemListener menuItemListener) {
        this.menuItemListener = menuItemListener;
    }

    @Override
    public void onComplete(FriendManager.BlockTask task) {
        if (menuItemListener.talkMenuListener.activity.talkAdapter == null) return;
        if (menuItemListener.talk == null) return;

        menuItemListener.talkMenuListener.activity.talkAdapter.removeTalk(menuItemListener.talk);
    }
}
