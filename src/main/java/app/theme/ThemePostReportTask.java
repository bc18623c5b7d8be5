/*
 * Sends a request to report one theme post and tells the user the outcome with a toast.
 * doInBackground puts the report fields into a JSON object, encrypts it with the app token into
 * the single parameter v and posts it, returning the raw response text, or null if any step
 * throws. onPostExecute then parses that text on the UI thread and always ends by handing this
 * task to the callback.
 */
package app.theme;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import java.net.URLEncoder;

import callback.TaskCallback;
import network.HttpRequest;
import network.PayloadCipher;
import config.AppConfig;

import org.json.JSONObject;

public class ThemePostReportTask extends AsyncTask {
	private final Context context;
	private final TaskCallback<ThemePostReportTask> callback;
	private final String targetId;
	private final String content;
	private final String message;
	private final int idx;
	private boolean reported = false;
	
	public ThemePostReportTask(Context context, String targetId, String content, String message, int idx, TaskCallback<ThemePostReportTask> callback) {
		this.context = context;
		this.targetId = targetId;
		this.content = content;
		this.message = message;
		this.idx = idx;
		this.callback = callback;
	}
	
	protected Object doInBackground(Object[] params) {
		try {
			JSONObject json = new JSONObject();
			json.put("action", "theme");
			json.put("actionType", "report");
			json.put("targetid", this.targetId);
			// content and message are URL-encoded before they go into the JSON, so the server
			// receives percent-encoded text inside the encrypted payload; a null content or
			// message throws here, and the task returns null.
			json.put("content", URLEncoder.encode(this.content, "UTF-8"));
			json.put("message", URLEncoder.encode(this.message, "UTF-8"));
			json.put("idx", this.idx);

			PayloadCipher cipher = new PayloadCipher(AppConfig.token);
			String payload = PayloadCipher.encode(cipher.encrypt(json.toString()));
			
			// The CookieSyncManager singleton is created for this context before the request is
			// built and sent.
			CookieSyncManager.createInstance(this.context);
			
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
			// A null result from the background step makes this parse throw, which leads to the
			// catch and the error toast ending in 1; a failure reply without msg shows the toast
			// ending in 2 instead.
			JSONObject json = new JSONObject((String) result);
			if (json.getString("result").equals("success")) {
				Toast.makeText(this.context, "게시물을 신고하였습니다.", Toast.LENGTH_SHORT).show();
				reported = true;
			} else {
				if (json.has("msg")){
					Toast.makeText(this.context, json.getString("msg"), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this.context, "게시물 신고 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this.context, "게시물 신고 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
		}
		
		// The callback runs on every path, success or error, so the caller has to find out the
		// outcome some other way.
		if (callback != null) {
			callback.onComplete(this);
		}
	}
}
