/*
 * Fetches the user's most recent talk post and keeps its text, color, photo flag, photo and
 * profile-photo choice for the caller. The request is the same encrypted single-parameter post as
 * in the other talk tasks. The reply is parsed on the UI thread, and the callback fires once
 * afterwards.
 */
package app.talk.task;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import org.json.JSONObject;

import config.AppConfig;
import callback.TaskCallback;
import network.HttpRequest;
import network.PayloadCipher;

public class LastContentTask extends AsyncTask<Void, Void, String> {
	
	private final Context context;
	private final TaskCallback<LastContentTask> callback;

	private boolean success = false;
	/**
	 * These stay null until a success reply arrives. After that, each holds the server value or
	 * the default given in onPostExecute.
	 */
	private String content;
	private String color;
	private String photoYN;
	private String photo;
	private boolean showProfilePhoto;
	
	public LastContentTask(Context context, TaskCallback<LastContentTask> callback) {
		this.context = context;
		this.callback = callback;
	}
	
	@Override
	protected String doInBackground(Void... params) {
		try {
			JSONObject json = new JSONObject();
			json.put("action", "talk");
			json.put("actionType", "getLastContent");

			String data = PayloadCipher.encode(new PayloadCipher(AppConfig.token).encrypt(json.toString()));

			HttpRequest http = new HttpRequest(context);
			http.setUrl("https://app.service.example/");
			http.setCookieDomain(".service.example");
			http.setSecure(true);
			http.addParam("v", data);
			http.execute();
			return http.getResponse();
		} catch(Exception e) {e.printStackTrace();}
		return null;
	}
	
	public boolean isSuccess() { return success; }
	public String getContent() { return content; }
	public String getColor() { return color; }
	public String getPhotoYN() { return photoYN; }
	public String getPhoto() { return photo; }
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		try {
			JSONObject json = new JSONObject(result);
			if (json.getString("result").equals("success")) {
				// A key missing from a success reply yields an empty string, not null, so after
				// success the getters return non-null text.
				content = json.optString("content", "");
				color = json.optString("color", "");
				// photoYN stays a string flag that defaults to "N", while showProfilePhotoYN is
				// turned into a boolean. Only the exact value "Y" gives true, so "y" or a missing
				// key gives false.
				photoYN = json.optString("photoYN", "N");
				photo = json.optString("photo", "");
				showProfilePhoto = json.optString("showProfilePhotoYN", "N").equals("Y");
				success = true;
			} else if (json.has("msg")) Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
		} catch (Exception e) { e.printStackTrace(); }
		
		// A failure reply without msg, or a parse error, shows nothing, so the caller must check
		// isSuccess here.
		if(callback != null) callback.onComplete(this);
	}
}
