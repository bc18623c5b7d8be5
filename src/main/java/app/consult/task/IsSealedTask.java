/*
 * Queries the server's isSealed state with an encrypted request posted as form field v. It then
 * records the answer on the UI thread and calls the callback.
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

public class IsSealedTask extends AsyncTask<Void, Void, String> {
	private final Context context;
	private final TaskCallback<IsSealedTask> callback;

	private boolean loaded = false;
	/**
	 * Defaults to true and stays true when the request fails or the reply is not success. Check
	 * loaded to tell a failed lookup apart from a real answer.
	 */
	private boolean sealed = true;

	public IsSealedTask(Context context, TaskCallback<IsSealedTask> callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			JSONObject sendObj = new JSONObject();
			sendObj.put("action", "consult");
			sendObj.put("actionType", "isSealed");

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

	public boolean isSealed() {
		return sealed;
	}

	@Override
	protected void onPostExecute(String s) {
		super.onPostExecute(s);

		try {
			JSONObject resObject = new JSONObject(s);

			// The msg toast is shown before the result check, so it appears for success and
			// failure replies alike.
			if (resObject.has("msg")) {
				Toast.makeText(context, resObject.getString("msg"), Toast.LENGTH_SHORT).show();
			}

			if (resObject.getString("result").equals("success")) {
				loaded = true;
				// Keeps the current value, true, when isSealed is missing or cannot be read as a
				// boolean.
				sealed = resObject.optBoolean("isSealed", sealed);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (this.callback != null) {
			this.callback.onComplete(this);
		}
	}
}
