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
 * Looks up the photo status for userId. The photo fields stay null unless the reply is a success,
 * so read them only when isPhotoChecked() is true.
 */
public class PhotoCheckTask extends AsyncTask<Void, Void, String> {

	private final Context context;
	private final String userId;
	private final TaskCallback<PhotoCheckTask> callback;
	private boolean checked = false;
	private String photoYN;
	private String photoConfirmYN;
	private String photoDate;

	public PhotoCheckTask(Context context, String userId, TaskCallback<PhotoCheckTask> callback) {
		this.context = context;
		this.userId = userId;
		this.callback = callback;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			JSONObject jsonData = new JSONObject();
			jsonData.put("action", "profile");
			jsonData.put("actionType", "checkPhoto");
			jsonData.put("userid", this.userId);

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
			// A null result or a reply missing "result" throws into the catch, which shows the
			// ".1" message. ".2" is for a failure reply without "msg".
			JSONObject jsonData = new JSONObject(result);
			if (jsonData.getString("result").equals("success")) {
				if (jsonData.has("msg")) {
					Toast.makeText(context, jsonData.getString("msg"), Toast.LENGTH_SHORT).show();
				}
				// Missing flags default to "N" and a missing date to an empty string, so none of
				// these is null after success.
				this.photoYN = jsonData.optString("photoYN", "N");
				this.photoConfirmYN = jsonData.optString("photoConfirmYN", "N");
				this.photoDate = jsonData.optString("photoDate", "");
				this.checked = true;
			}
			else {
				if (jsonData.has("msg")) {
					Toast.makeText(context, jsonData.getString("msg"), Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(context, "사용자 정보를 불러오는 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT).show();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "사용자 정보를 불러오는 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
		}

		// Runs after success and failure alike, on the UI thread.
		if (this.callback != null) {
			this.callback.onComplete(this);
		}
	}

	public boolean isPhotoChecked() {
		return checked;
	}

	public String getPhotoYN() {
		return photoYN;
	}

	public String getPhotoConfirmYN() {
		return photoConfirmYN;
	}

	public String getPhotoDate() {
		return photoDate;
	}
}
