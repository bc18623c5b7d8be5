/*
 * Records one view of a theme post and picks up its view count. doInBackground sends the encrypted
 * view request and returns the response text, or null if any step throws. onPostExecute marks the
 * view on success, shows a toast only on failure and then always calls the callback.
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

public class ThemeViewTask extends AsyncTask {
	private final Context context;
	private final int idx;
	private final TaskCallback<ThemeViewTask> callback;
	private boolean viewed = false;
	/**
	 * Stays -1 until a success reply carries viewCnt.
	 */
	private int viewCount = -1;

	public ThemeViewTask(Context context, int idx, TaskCallback<ThemeViewTask> callback) {
		this.context = context;
		this.idx = idx;
		this.callback = callback;
	}

	public int getViewCount() {
		return viewCount;
	}

	public boolean isViewed() {
		return viewed;
	}

	protected Object doInBackground(Object[] params) {
		try {
			JSONObject json = new JSONObject();
			json.put("action", "theme");
			json.put("actionType", "view");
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

	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		try {
			// A null result makes this parse throw, which leads to the catch and the error toast
			// ending in 1.
			JSONObject json = new JSONObject((String) result);
			if (json.getString("result").equals("success")) {
				if (json.has("viewCnt")) this.viewCount = json.optInt("viewCnt", this.viewCount);
				// viewed is set on success even when viewCnt is absent, so getViewCount can still
				// return -1 after a successful view.
				this.viewed = true;
			} else {
				Toast toast;
				if (json.has("msg"))
					toast = Toast.makeText(this.context, json.getString("msg"), Toast.LENGTH_SHORT);
				else
					toast = Toast.makeText(this.context, "처리 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT);
				toast.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this.context, "처리 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
		}

		if (callback != null) {
			callback.onComplete(this);
		}
	}
}
