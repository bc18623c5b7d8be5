package app.profile;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import org.json.JSONObject;

import config.AppConfig;
import callback.TaskCallback;
import network.HttpRequest;
import network.PayloadCipher;

/**
 * Asks the server to check the sex-change count. Only a success flag is kept; no count is read
 * from the reply.
 */
public class SexChangeCountTask extends AsyncTask<Void, Void, String> {

	private final Context context;
	private final TaskCallback<SexChangeCountTask> callback;
	private boolean checked = false;

	public SexChangeCountTask(Context context, TaskCallback<SexChangeCountTask> callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			JSONObject jsonData = new JSONObject();
			jsonData.put("action", "profile");
			jsonData.put("actionType", "checkSexChangeCnt");

			PayloadCipher cipher = new PayloadCipher(AppConfig.token);
			String encVP = cipher.encrypt(jsonData.toString());
			encVP = PayloadCipher.encode(encVP);

			HttpRequest request = new HttpRequest(context);
			request.setUrl("https://app.chatservice.example/");
			request.setCookieDomain(".chatservice.example");
			request.setSecure(true);
			request.addParam("v", encVP);
			request.execute();
			return request.getResponse();
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		try {
			// A null or unparseable result ends in the catch with the ".1" message. A failure
			// reply without "msg" shows ".2".
			JSONObject jsonData = new JSONObject(result);
			if (jsonData.getString("result").equals("success")) {
				if (jsonData.has("msg")) {
					Toast.makeText(context, jsonData.getString("msg"), Toast.LENGTH_SHORT).show();
				}
				this.checked = true;
			}
			else {
				if (jsonData.has("msg")) {
					Toast.makeText(context, jsonData.getString("msg"), Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(context, "프로필 사진을 불러오는 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT).show();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "프로필 사진을 불러오는 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
		}

		// Called on every outcome, so callers must test isSexChangeChecked().
		if (callback != null) {
			callback.onComplete(this);
		}
	}

	public boolean isSexChangeChecked() {
		return checked;
	}
}
