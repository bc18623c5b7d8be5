/*
 * Keeps a per-user relationship status ("friend" or "block") in the "friend" table of the chat
 * database, through one shared instance created on first use. setStatus updates the user's row or
 * inserts one, getStatus reads it back, and isBlocked and isFriend compare the value it returns;
 * the list and bulk-delete methods filter rows by status. showBlockDialog asks for confirmation,
 * and on OK runs BlockTask, which writes "block" off the main thread through getInstance and then
 * shows a toast and calls the optional callback.
 */
package app.chat;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import app.chatstore.ChatDatabaseManager;
import callback.TaskCallback;
import kr.co.dratavik.app.R;

public class FriendManager extends ChatDatabaseManager {
	/**
	 * Set by the first getInstance call; later calls reuse it and ignore the context they pass.
	 */
	public static FriendManager instance;
	/**
	 * Taken once from the superclass in the constructor and used by every query and write here.
	 */
	private final SQLiteDatabase db;
	
	private FriendManager(Context context) {
		super(context);
		
		// 데이터베이스 초기화
		db = getDatabase();
	}
	
	public static FriendManager getInstance(Context context) {
		if (instance == null) 
			instance = new FriendManager(context);
		return instance;
	}
	
	public static void showBlockDialog(
			final Context context, 
			final String userId, 
			final TaskCallback<BlockTask> callback) {
		
		// The dialog body comes from popup_dialog, whose title_tv and message_tv are filled in
		// before the dialog is built.
		View view = View.inflate(context, R.layout.popup_dialog, null);
		((TextView) view.findViewById(R.id.title_tv)).setText("차단하기");
		((TextView) view.findViewById(R.id.message_tv)).setText("해당 회원을 차단하시겠습니까?"+"\n"+"어플 삭제시에 해제됩니다.");
		
		AlertDialog dialog = new AlertDialog.Builder(context)
		.setView(view)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// 차단 작업 수행
				BlockTask task = new BlockTask(context, userId, callback);
				// The status write runs in doInBackground; the user feedback comes later in
				// onPostExecute.
				task.execute();
			}
		})
		.setNegativeButton(android.R.string.cancel, null).create();
		
		// The custom view only gets a parent once show() builds the dialog layout, so the padding
		// reset must stay after this call.
		dialog.show();
		((View) view.getParent()).setPadding(0, 0, 0, 0);
	}
	
	public void deleteBlocked() {
		db.delete("friend", "status=?", new String[]{"block"});
	}

	public void deleteFriends() {
		db.delete("friend", "status=?", new String[]{"friend"});
	}
	
	/**
	 * Returns the number of rows removed, 0 when no row has this userid.
	 */
	public int deleteFriend(String userId) {
		return db.delete("friend", "userid=?", new String[]{userId});
	}
	
	public ArrayList<String> getBlockedUsers() {
		ArrayList<String> blocked = new ArrayList<String>();
		// Reads only the userid column of rows with status "block"; on an empty result moveToFirst
		// is false and an empty list is returned.
		Cursor c = db.query("friend", new String[]{"userid"}, "status=?", new String[]{"block"}, null, null, null);
		if (c.moveToFirst()) {
			int idx = c.getColumnIndex("userid");
			do {
				blocked.add(c.getString(idx));
			} while (c.moveToNext());
		}
		c.close();
		return blocked;
	}
	
	public ArrayList<String> getFriends() {
		ArrayList<String> friends = new ArrayList<String>();
		Cursor c = db.query("friend", new String[]{"userid"}, "status=?", new String[]{"friend"}, null, null, null);
		if (c.moveToFirst()) {
			int idx = c.getColumnIndex("userid");
			do {
				friends.add(c.getString(idx));
			} while (c.moveToNext());
		}
		c.close();
		return friends;
	}
	
	
	/**
	 * Returns the status of the first matching row, or "default" when the user has no row; for an
	 * unknown user isBlocked and isFriend both return false.
	 */
	public String getStatus(String userId) {
		String status = "default";
		Cursor c = db.query("friend", new String[]{"status"}, "userid=?", new String[]{userId}, null, null, null);
		if (c.moveToFirst()) {
			status = c.getString(0);
		}
		c.close();
		return status;
	}
	
	public void setStatus(String userId, String status) {
		// 유저가 이미 존재하는지 판별 
		Cursor c = db.query("friend", new String[]{"idx"}, "userid=?", new String[]{userId}, null, null, null);
		if (c.moveToFirst()) {
			ContentValues values = new ContentValues();
			values.put("userid", userId);
			values.put("status", status);
			// Updates every row with this userid.
			db.update("friend", values, "userid=?", new String[]{userId});
		}
		
		else {
			ContentValues values = new ContentValues();
			values.put("userid", userId);
			values.put("status", status);
			// With no existing row, a new one is inserted holding just userid and status.
			db.insert("friend", "", values);
		}
		c.close();
	}
	
	public boolean isBlocked(String userId) {
		return getStatus(userId).equals("block");
	}
	
	public boolean isFriend(String userId) {
		return getStatus(userId).equals("friend");
	}
	
	
	/**
	 * Raw AsyncTask; its params and result are not used, and only the side effect and callback
	 * matter.
	 */
	public static class BlockTask extends AsyncTask {
		private final Context context;
		private final String userId;
		private final TaskCallback<BlockTask> callback;
		
		public BlockTask(Context context, String userId, TaskCallback<BlockTask> callback) {
			this.context = context;
			this.userId = userId;
			this.callback = callback;
		}
		
		@Override
		protected Object doInBackground(Object[] params) {
			// Runs on a background thread and goes through the shared instance, so it writes to
			// the same database handle as the other methods.
			getInstance(context).setStatus(userId, "block");
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// Runs on the main thread after doInBackground, which is where the toast is shown;
			// callback may be null and is then skipped.
			super.onPostExecute(result);
			
			// 차단 작업 알림 표시
			Toast.makeText(context, "해당 회원을 차단하였습니다.", Toast.LENGTH_SHORT).show();
			
			// 콜백 수행
			if (callback != null) 
				callback.onComplete(this);
		}
	}
}
