/*
 * Shows that FriendManager.BlockTask works before any FriendManager exists, with the instance
 * built afterwards seeing the block, and that setStatus and deleteFriends move users between
 * block, friend and default.
 */
package app.chat;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import support.Backend;

@RunWith(RobolectricTestRunner.class)
public class FriendManagerTest {

    @Test
    public void blockTaskBlocksBeforeAnythingCreatedTheInstance() throws Exception {
        FriendManager.instance = null;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<FriendManager.BlockTask> done = new AtomicReference<>();
        // The task runs asynchronously; Backend.await polls until its callback fires.
        new FriendManager.BlockTask(activity, "u7", done::set).execute();
        Backend.await(() -> done.get() != null);
        FriendManager friends = FriendManager.getInstance(activity);
        assertTrue(friends.isBlocked("u7"));
        assertEquals(1, friends.getBlockedUsers().size());

        // Befriending u7 overwrites its block, emptying the blocked list.
        friends.setStatus("u7", "friend");
        friends.setStatus("u8", "friend");
        assertEquals("friend", friends.getStatus("u7"));
        assertTrue(friends.getBlockedUsers().isEmpty());
        friends.deleteFriends();
        assertEquals("default", friends.getStatus("u8"));
    }
}
