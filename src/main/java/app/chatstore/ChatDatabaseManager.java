package app.chatstore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class ChatDatabaseManager {
    ChatDatabaseHelper helper;
    Context getContext;

    public ChatDatabaseManager(Context context) {
        setContext(context);
    }

    public Context getContext() {
        return getContext;
    }

    /**
     * The helper is built once, from whatever context is set at the first call; a later setContext
     * does not replace it.
     */
    public SQLiteDatabase getDatabase() {
        if (helper == null) {
            helper = new ChatDatabaseHelper(getContext);
        }
        return helper.getWritableDatabase();
    }

    public void setContext(Context context) {
        getContext = context;
    }
}
