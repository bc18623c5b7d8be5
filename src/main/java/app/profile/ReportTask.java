package app.profile;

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

/**
 * Sends a report against targetId. reported is set only on a success reply.
 */
public class ReportTask extends AsyncTask<Void, Void, String> {

	private final Context context;
	private final TaskCallback<ReportTask> callback;
	private final String targetId;
	private final String content;
	private final String message;
	private boolean reported = false;

	public ReportTask(Context context, String targetId, String content, String message, TaskCallback<ReportTask> callback) {
		this.context = context;
		this.targetId = targetId;
		this.content = content;
		this.message = message;
		this.callback = callback;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			JSONObject jsonData = new JSONObject();
			jsonData.put("action", "profile");
			jsonData.put("actionType", "report");
			jsonData.put("targetid", this.targetId);
			// Text fields are URL-encoded inside the JSON before encryption. A null content or
			// message throws, and the task then takes the failure return below.
			jsonData.put("content", URLEncoder.encode(this.content, "UTF-8"));
			jsonData.put("message", URLEncoder.encode(this.message, "UTF-8"));

			PayloadCipher cipher = new PayloadCipher(AppConfig.token);
			String encVP = cipher.encrypt(jsonData.toString());
			encVP = PayloadCipher.encode(encVP);

			CookieSyncManager.createInstance(this.context);
			
			HttpRequest request = new HttpRequest(context);
			request.setUrl("https://app.chatservice.example/");
			request.setCookieDomain(".chatservice.example");
			request.setSecure(true);
			request.addParam("v", encVP);
			request.execute();
			return request.getResponse();
		}
		catch (Exception e) {
		}
		// Any failure above returns an empty string rather than null. The parse in onPostExecute
		// rejects it, so the ".1" message still shows.
		return "";
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		try {
			JSONObject jsonData = new JSONObject(result);
			if (jsonData.getString("result").equals("success")) {
				// A success reply always shows this fixed text; any "msg" in it is ignored, unlike
				// on the failure path.
				Toast.makeText(context, "게시물을 신고하였습니다.", Toast.LENGTH_SHORT).show();
				this.reported = true;
			}
			else {
				if (jsonData.has("msg")) {
					Toast.makeText(context, jsonData.getString("msg"), Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(context, "게시물 신고 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT).show();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "게시물 신고 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
		}

		// Called on every outcome, success or not.
		if (this.callback != null) {
			this.callback.onComplete(this);
		}
	}
}
