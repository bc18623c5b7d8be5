/*
 * Sends a getLastContent request, encrypted with AppConfig.token and posted as form field v, and
 * stores the fields of the reply for the caller. onPostExecute copies content, choco, photoYN,
 * photo and a profile-photo flag into the task, marks loaded, and then calls the callback, which
 * reads the values through the getters.
 */
package app.consult.task;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import config.AppConfig;
import callback.TaskCallback;
import network.HttpRequest;
import network.PayloadCipher;

import org.json.JSONObject;

public class GetLastContentTask extends AsyncTask<Void, Void, String> {
	private final Context context;
	private final TaskCallback<GetLastContentTask> callback;

	/**
	 * Stays false on every failure. The other fields are only meaningful when it is true.
	 */
	private boolean loaded = false;
	private String content;
	private int choco;
	private String photoYN;
	private String photo;
	private boolean showProfilePhoto;

	public GetLastContentTask(Context context, TaskCallback<GetLastContentTask> callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			JSONObject sendObj = new JSONObject();
			sendObj.put("action", "consult");
			sendObj.put("actionType", "getLastContent");

			String secureData = sendObj.toString();
			PayloadCipher cipher = new PayloadCipher(AppConfig.token);
			String encryptedData = cipher.encrypt(secureData);
			String payload = PayloadCipher.encode(encryptedData);

			HttpRequest httpRequest = new HttpRequest(context);
			httpRequest.setUrl("https://app.consult.example/");
			httpRequest.setCookieDomain(".consult.example");
			httpRequest.setSecure(true);
			httpRequest.addParam("v", payload);
			httpRequest.execute();

			return httpRequest.getResponse();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public int getChoco() {
		return choco;
	}

	public String getContent() {
		return content;
	}

	public String getPhoto() {
		return photo;
	}

	public String getPhotoYN() {
		return photoYN;
	}

	public boolean isLoaded() {
		return loaded;
	}

	@Override
	protected void onPostExecute(String s) {
		super.onPostExecute(s);

		try {
			JSONObject resObject = new JSONObject(s);
			if (resObject.getString("result").equals("success")) {
				// Missing keys fall back to defaults, so a success reply holding only result still
				// loads: content "", choco 0, photoYN "N", photo "" and showProfilePhoto false.
				this.content = resObject.optString("content", "");
				this.choco = resObject.optInt("choco", 0);
				this.photoYN = resObject.optString("photoYN", "N");
				this.photo = resObject.optString("photo", "");
				// Only the exact string "Y" turns the flag on; "y" or a missing key leaves it
				// false.
				this.showProfilePhoto = resObject.optString("showProfilePhotoYN", "N").equals("Y");

				loaded = true;

			} else {

				// A failure reply without msg ends silently with loaded still false, as does a
				// parse error below.
				if (resObject.has("msg")) {
					Toast.makeText(context, resObject.getString("msg"), Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


		if (this.callback != null) {
			this.callback.onComplete(this);
		}
	}
}
