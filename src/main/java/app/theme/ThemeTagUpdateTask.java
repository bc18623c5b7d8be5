/*
 * Sends a like or hate action for one theme post and keeps the counts and flags that the server
 * returns for the caller. After the callback, isSucceeded tells whether the server answered
 * success, and the getters return the values taken from that reply. Counts start at -1 and flags
 * at false, and each keeps its value when its field is missing from the reply. type is sent
 * unchanged; only like and hate get their own toast.
 */
package app.theme;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import callback.TaskCallback;
import network.HttpRequest;
import network.PayloadCipher;
import config.AppConfig;

import org.json.JSONObject;

public class ThemeTagUpdateTask extends AsyncTask {
	private final Context context;
	private final TaskCallback<ThemeTagUpdateTask> callback;
	private final String type;
	private final int idx;
	private boolean succeeded = false;
	/**
	 * -1 means no count was received, so callers should test for it before showing the number.
	 */
	private int likeCount = -1;
	private int hateCount = -1;
	private boolean liked = false;
	private boolean hated = false;
	
	public ThemeTagUpdateTask(Context context, String type, int idx, TaskCallback<ThemeTagUpdateTask> callback) {
		this.context = context;
		this.type = type;
		this.idx = idx;
		this.callback = callback;
	}

	public int getHateCount() {
		return hateCount;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public boolean isHated() {
		return hated;
	}

	public boolean isLiked() {
		return liked;
	}
	
	protected Object doInBackground(Object[] params) {
		try {
			JSONObject json = new JSONObject();
			json.put("action", "theme");
			json.put("actionType", "updateTag");
			json.put("type", this.type);
			json.put("idx", this.idx);
			
			PayloadCipher cipher = new PayloadCipher(AppConfig.token);
			String payload = PayloadCipher.encode(cipher.encrypt(json.toString()));
			
			HttpRequest connector = new HttpRequest(this.context);
			connector.setUrl("https://app.talkservice.example/");
			connector.setCookieDomain(".talkservice.example");
			connector.setSecure(true);
			connector.addParam("v", payload);
			connector.execute();
			return connector.getResponse();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public boolean isSucceeded() {
		return succeeded;
	}

	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		try {
			JSONObject json = new JSONObject((String) result);
			if (json.getString("result").equals("success")) {
				// Each field is read only if present, and the current value is the fallback, so a
				// likeCnt that can't be read as a number leaves -1 in place instead of throwing.
				if (json.has("likeCnt")) this.likeCount = json.optInt("likeCnt", this.likeCount);
				if (json.has("hateCnt")) this.hateCount = json.optInt("hateCnt", this.hateCount);
				if (json.has("isLike")) this.liked = json.optBoolean("isLike", this.liked);
				if (json.has("isHate")) this.hated = json.optBoolean("isHate", this.hated);

				// Only the types like and hate show a toast here; any other type still sets
				// succeeded without a message.
				if (this.type.equals("like")) {
					Toast.makeText(this.context, "좋아요를 했습니다.", Toast.LENGTH_SHORT).show();
				} else if (this.type.equals("hate")) {
					Toast.makeText(this.context, "싫어요를 했습니다.", Toast.LENGTH_SHORT).show();
				}
				this.succeeded = true;
			} else {
				if (json.has("msg")) {
					Toast.makeText(this.context, json.getString("msg"), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this.context, "처리 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this.context, "처리 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
		}
		// The callback is always called, so the caller checks isSucceeded before trusting the
		// counts.
		if (callback != null) {
			callback.onComplete(this);
		}
	}
}
