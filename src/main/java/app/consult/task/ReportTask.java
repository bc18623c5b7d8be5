/*
 * Reports a post to the server by sending the target id, the URL-encoded content and message, and
 * the post idx as an encrypted JSON request in form field v. onPostExecute sets reported on a
 * success result and shows a toast on every path. It then calls the callback.
 */
package app.consult.task;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import config.AppConfig;
import callback.TaskCallback;
import network.HttpRequest;
import network.PayloadCipher;

import java.net.URLEncoder;

import org.json.JSONObject;

public class ReportTask extends AsyncTask<Void, Void, String> {
	private final Context context;
	private final String targetId;
	private final String content;
	private final String message;
	private final int idx;
	private final TaskCallback<ReportTask> callback;
	private boolean reported;

	public ReportTask(Context context, String targetId, String content, String message, int idx, TaskCallback<ReportTask> callback) {
		this.reported = false;
		this.context = context;
		this.targetId = targetId;
		this.content = content;
		this.message = message;
		this.idx = idx;
		this.callback = callback;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			JSONObject sendObj = new JSONObject();
			sendObj.put("action", "consult");
			sendObj.put("actionType", "report");
			sendObj.put("targetid", this.targetId);
			// Text fields are URL-encoded as UTF-8 before they go into the JSON, so "a b&c" is
			// sent as "a+b%26c". targetid and idx go in unchanged.
			sendObj.put("content", URLEncoder.encode(this.content, "UTF-8"));
			sendObj.put("message", URLEncoder.encode(this.message, "UTF-8"));
			sendObj.put("idx", this.idx);

			String secureData = sendObj.toString();
			PayloadCipher cipher = new PayloadCipher(AppConfig.token);
			String encryptedData = cipher.encrypt(secureData);
			String payload = PayloadCipher.encode(encryptedData);

			// Creates or fetches the CookieSyncManager singleton for this context before the
			// request is built.
			CookieSyncManager.createInstance(context);

			HttpRequest httpRequest = new HttpRequest(context);
			httpRequest.setUrl("https://app.consult.example/");
			httpRequest.setCookieDomain(".consult.example");
			httpRequest.setSecure(true);
			httpRequest.addParam("v", payload);
			httpRequest.execute();

			return httpRequest.getResponse();
		} catch (Exception e) {
			// Instead of null, an empty string reaches onPostExecute. It fails to parse there and
			// shows the catch-branch error toast.
			return "";
		}
	}

	@Override
	protected void onPostExecute(String s) {
		super.onPostExecute(s);

		try {
			JSONObject resObject = new JSONObject(s);
			if (resObject.getString("result").equals("success")) {
				Toast.makeText(context, "게시물을 신고하였습니다.", Toast.LENGTH_SHORT).show();
				reported = true;
			} else {
				if (resObject.has("msg")) {
					Toast.makeText(context, resObject.getString("msg"), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, "게시물 신고 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "게시물 신고 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
		}

		// Runs on every path once the outcome toast has been shown.
		if (this.callback != null) {
			this.callback.onComplete(this);
		}
	}
}
