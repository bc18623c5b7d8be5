/*
 * Reports a talk post to the server, sending the target id, the post text, the reporter's message
 * and the post index. It then toasts the result and calls back. The request uses the shared
 * encrypted single-parameter format, and success is set only when the reply says "success".
 */
package app.talk.task;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import java.net.URLEncoder;

import org.json.JSONObject;

import config.AppConfig;
import callback.TaskCallback;
import network.HttpRequest;
import network.PayloadCipher;

public class ReportTalkTask extends AsyncTask<Void, Void, String> {
	
	private final Context context;
	private final String targetId;
	private final String content;
	private final String message;
	private final int idx;
	private final TaskCallback<ReportTalkTask> callback;
	
	private boolean success = false;
	
	public ReportTalkTask(Context context, String targetId, String content, String message, int idx, TaskCallback<ReportTalkTask> callback) {
		this.context = context;
		this.targetId = targetId;
		this.content = content;
		this.message = message;
		this.idx = idx;
		this.callback = callback;
	}
	
	@Override
	protected String doInBackground(Void... arg0) {
		try {
			JSONObject json = new JSONObject();
			json.put("action", "talk");
			json.put("actionType", "report");
			json.put("targetid", targetId);
			// Both text fields are URL-encoded as UTF-8 before they go into the JSON, so the
			// server gets percent-encoded strings inside the encrypted payload; for example, a
			// space becomes "+". A null content or message throws here and ends the request.
			json.put("content", URLEncoder.encode(content, "UTF-8"));
			json.put("message", URLEncoder.encode(message, "UTF-8"));
			json.put("idx", idx);
			
			String data = PayloadCipher.encode(new PayloadCipher(AppConfig.token).encrypt(json.toString()));
			
			// Creates the cookie sync manager instance for this context before the request runs.
			CookieSyncManager.createInstance(context);
			
			HttpRequest http = new HttpRequest(context);
			http.setUrl("https://app.service.example/");
		    http.setCookieDomain(".service.example");
			http.setSecure(true);
			http.addParam("v", data);
		    http.execute();
		    return http.getResponse();
		} catch(Exception e) {}
		// This returns an empty string on failure, and the exception above is dropped without a
		// trace. new JSONObject("") also throws, so onPostExecute still reaches its error toast.
		return "";
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		try {
			JSONObject json = new JSONObject(result);
			if(json.getString("result").equals("success")) {
				Toast.makeText(context, "게시물을 신고하였습니다.", Toast.LENGTH_SHORT).show();
				success = true;
			} else {
				if(json.has("msg")) Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
				else Toast.makeText(context, "게시물 신고 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT).show();
			}
		} catch(Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "게시물 신고 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
		}
		
		// The callback fires after every path, but this class has no getter for success.
		if(callback != null) callback.onComplete(this);
	}

}
