/*
 * Asks the server for the user's color status and exposes the outcome through getters.
 * doInBackground builds a small JSON request, encrypts and encodes it with the app token, and
 * posts it as the single "v" parameter. onPostExecute parses the reply on the UI thread, fills the
 * fields and then calls the callback once, whether parsing worked or not.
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

public class ColorStatusTask extends AsyncTask<Void, Void, String> {
	
	private final Context context;
	private final TaskCallback<ColorStatusTask> callback;

	/**
	 * These stay false and empty unless the reply reports success, so read them only from inside
	 * the callback.
	 */
	private boolean success = false;
	private boolean hasColor = false;
	private String endDate = "";
	
	public ColorStatusTask(Context context, TaskCallback<ColorStatusTask> callback) {
		this.context = context;
		this.callback = callback;
	}
	
	@Override
	protected String doInBackground(Void... params) {
		try {
			JSONObject json = new JSONObject();
			json.put("action","talk");
			json.put("actionType", "getColorStatus");
			
			String data = PayloadCipher.encode(new PayloadCipher(AppConfig.token).encrypt(json.toString()));
			
			HttpRequest http = new HttpRequest(context);
			http.setUrl("https://app.service.example/");
			http.setCookieDomain(".service.example");
			http.setSecure(true);
			http.addParam("v", data);
			http.execute();
			return http.getResponse();
		} catch(Exception e) {e.printStackTrace();}
		// A null return makes JSONObject(null) throw in onPostExecute, so the callback still fires
		// with success false.
		return null;
	}
	
	public boolean hasColor() { return hasColor; }
	
	public String getEndDate() { return endDate; }
	
	public boolean isSuccess() { return success; }
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		try {
			JSONObject json = new JSONObject(result);
			if (json.getString("result").equals("success")) {
				// The current values act as defaults, so a success reply without these keys leaves
				// hasColor false and endDate empty.
				hasColor = json.optBoolean("hasColor", hasColor);
				endDate = json.optString("endDate", endDate);
				success = true;
			} else if (json.has("msg")) Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
		} catch (Exception e) { e.printStackTrace(); }
		if(callback != null) callback.onComplete(this);
	}
}
