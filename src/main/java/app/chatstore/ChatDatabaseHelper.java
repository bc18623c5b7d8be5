/*
 * Creates and migrates the local SQLite store for chat data at schema version 2. onCreate builds
 * the chatList, chatInfo and friend tables plus two indexes on chatInfo. onUpgrade either patches
 * a version 1 database in place or rebuilds everything. SQLiteOpenHelper calls these hooks itself
 * when the database is first opened, comparing its stored version with the 2 passed to super.
 */
package app.chatstore;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ChatDatabaseHelper extends SQLiteOpenHelper {
    public ChatDatabaseHelper(Context context) {
        super(context, "default.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        String sql = "CREATE TABLE chatList (idx INTEGER PRIMARY KEY AUTOINCREMENT, userid VARCHAR(30) NOT NULL DEFAULT '', nickname VARCHAR(30) NOT NULL DEFAULT '', sex CHAR(1) NOT NULL DEFAULT 'F', birthYear INTEGER NOT NULL DEFAULT 0,photoYN CHAR(1) NOT NULL DEFAULT 'N', distance VARCHAR(10) NOT NULL DEFAULT '', unConfirmCnt INTEGER NOT NULL DEFAULT 0, msgType VARCHAR(10) NOT NULL DEFAULT '', msg TEXT NOT NULL DEFAULT '', regDate DATETIME NOT NULL DEFAULT 0, consultYN CHAR(1) NOT NULL DEFAULT 'N',consultIdx INTEGER NOT NULL DEFAULT '' );";
        database.execSQL(sql);
        sql = "CREATE TABLE chatInfo (idx INTEGER PRIMARY KEY AUTOINCREMENT, pIdx INTEGER NOT NULL DEFAULT -1, type INTEGER NOT NULL DEFAULT 0, msgType VARCHAR(10) NOT NULL DEFAULT '', msg TEXT NOT NULL DEFAULT '', regDate DATETIME NOT NULL DEFAULT 0);";
        database.execSQL(sql);
        sql = "CREATE INDEX idx ON chatInfo(idx DESC);";
        database.execSQL(sql);
        sql = "CREATE INDEX userid ON chatInfo(pIdx ASC);";
        database.execSQL(sql);
        sql = "CREATE TABLE friend (idx INTEGER PRIMARY KEY AUTOINCREMENT, userid VARCHAR(10) NOT NULL DEFAULT '', status VARCHAR(10) NOT NULL DEFAULT 'default' );";
        database.execSQL(sql);
    }

    @Override
    public void onOpen(SQLiteDatabase database) {
        super.onOpen(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if ((oldVersion == 1) && (newVersion == 2)) {
            // These two ALTERs must match the last two columns declared in onCreate, so that
            // upgraded and freshly created databases end up with the same chatList schema.
            database.execSQL("ALTER TABLE chatList ADD COLUMN consultYN CHAR(1) NOT NULL DEFAULT 'N'");
            database.execSQL("ALTER TABLE chatList ADD COLUMN consultIdx INTEGER NOT NULL DEFAULT ''");
            ContentValues values = new ContentValues();
            values.put("consultYN", "N");
            values.put("consultIdx", 0);
            // A null where clause updates every existing row, so each chat stored under version 1
            // gets consultYN N and consultIdx 0.
            database.update("chatList", values, null, null);
        }
        else {
            // Any other version pair, for example 2 to 3, discards all stored chats and friends.
            // Dropping a table also drops its indexes, so onCreate can recreate idx and userid
            // without a name clash.
            database.execSQL("DROP TABLE IF EXISTS chatList");
            database.execSQL("DROP TABLE IF EXISTS chatInfo");
            database.execSQL("DROP TABLE IF EXISTS friend");
            onCreate(database);
        }
    }
}
