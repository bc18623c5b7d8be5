/*
 * Hands out the writable chat database. The ChatDatabaseHelper is created lazily on first use,
 * with whatever context is set at that moment.
 */
package app.chatstore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class ChatDatabaseManager {
    ChatDatabaseHelper helper;
    Context context;

    public ChatDatabaseManager(Context context) {
        setContext(context);
    }

    public Context getContext() {
        return context;
    }

    public SQLiteDatabase getDatabase() {
        if (helper == null) {
            // Once the helper exists, later setContext calls no longer affect which context it
            // uses.
            helper = new ChatDatabaseHelper(context);
        }
        return helper.getWritableDatabase();
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
