/*
 * Fetches one page of members for a list screen. doInBackground builds a people/list request JSON
 * with type, offset and location, then encrypts it with PayloadCipher under AppConfig.token. It
 * posts the result as the "v" field through HttpRequest with the session cookie and returns the
 * raw reply. onPostExecute, on the UI thread, parses the reply into the caller's shared list and
 * records success and the row count. It always calls the callback last.
 */
package loader;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import app.chat.FriendManager;
import callback.TaskCallback;
import config.AppConfig;
import kr.co.dratavik.app.common.model.User;
import network.HttpRequest;
import network.PayloadCipher;
import text.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads one page of members of a category (nearF/nearM, recentF/recentM, photoF/photoM) into the
 * shared list, paging by the number of rows already shown, and drops blocked members.
 */
public class PeopleLoadTask extends AsyncTask<Void, Void, String> {

	private final Context context;
	private final List<User> users;
	private final String type;
	/**
	 * The number of rows already shown in this category; 0 rebuilds the list from scratch.
	 */
	private final int offset;
	private final double latitude;
	private final double longitude;
	private final TaskCallback<PeopleLoadTask> callback;

	private boolean success = false;
	/**
	 * Set only in onPostExecute, so isSuccess and getResultCount are meaningful once the callback
	 * runs.
	 */
	private int resultCount = 0;

	public PeopleLoadTask(Context context, List<User> users, String type, int offset, double latitude, double longitude, TaskCallback<PeopleLoadTask> callback) {
		this.context = context;
		this.users = users;
		this.type = type;
		this.offset = offset;
		this.latitude = latitude;
		this.longitude = longitude;
		this.callback = callback;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			JSONObject json = new JSONObject();
			json.put("action", "people");
			json.put("actionType", "list");
			json.put("type", type);
			json.put("offset", offset);
			json.put("latitude", latitude);
			json.put("longitude", longitude);

			// Any failure while building, encrypting or sending is caught below and yields a null
			// reply.
			String data = PayloadCipher.encode(new PayloadCipher(AppConfig.token).encrypt(json.toString()));

			HttpRequest http = new HttpRequest(context);
			http.setUrl("https://app.chatservice.example/");
			http.setCookieDomain(".chatservice.example");
			http.setSecure(true);
			http.addParam("v", data);
			http.execute();
			return http.getResponse();
		} catch(Exception e) {e.printStackTrace();}
		// A null reply makes the JSON parse in onPostExecute throw, so the generic error toast
		// shows.
		return null;
	}

	public boolean isSuccess() { return success; }

	/** Rows the server sent for this page, blocked ones included; a short page is the last. */
	public int getResultCount() { return resultCount; }

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		try {
			JSONObject json = new JSONObject(result);
			// Any result other than "success" leaves the list unchanged with success false,
			// showing the server's msg when present.
			if(json.getString("result").equals("success")) {
				ArrayList<String> blockedUsers = FriendManager.getInstance(context).getBlockedUsers();

				JSONArray jArray = json.getJSONArray("users");
				// Offset 0 is a fresh category or a reload: the list starts over.
				if(offset == 0) users.clear();

				for(int i=0; i < jArray.length(); i++) {
					User user = new User(jArray.getJSONObject(i));
					// A row is kept only when it has an id, the blocked list exists and does not
					// contain that id; resultCount still counts every row.
					if(!StringUtils.isEmpty(user.id) && blockedUsers != null && !blockedUsers.contains(user.id)) users.add(user);
					resultCount++;
				}

				success = true;
			} else {
				if(json.has("msg")) Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
				else Toast.makeText(context, "목록을 불러오는 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT).show();
			}
		} catch(Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "목록을 불러오는 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
		}

		// Runs on every path, including after a caught error, with success still false unless the
		// list was updated.
		if(callback != null) callback.onComplete(this);
	}

}
