/*
 * Sends an unseal request to the server and applies the reply. It updates the shared UserAccount
 * choco count, sets done on a success result, shows a toast on failure, and then calls the
 * callback. The request is JSON encrypted with AppConfig.token, encoded, and posted as form field
 * v on the background thread.
 */
package app.consult.task;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import config.AppConfig;
import callback.TaskCallback;
import kr.co.dratavik.app.common.model.UserAccount;
import network.HttpRequest;
import network.PayloadCipher;

import org.json.JSONObject;

public class UnsealTask extends AsyncTask<Void, Void, String> {
	private final Context context;
	private final TaskCallback<UnsealTask> callback;
	private boolean done = false;

	public UnsealTask(Context context, TaskCallback<UnsealTask> callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			JSONObject sendObj = new JSONObject();
			sendObj.put("action", "consult");
			sendObj.put("actionType", "unseal");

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

	public boolean isDone() {
		return done;
	}

	@Override
	protected void onPostExecute(String s) {
		super.onPostExecute(s);

		try {
			JSONObject resObject = new JSONObject(s);

			// The balance is refreshed before the result check, so a failure reply that carries
			// choco still updates it. Without a numeric choco, the current count is kept.
			UserAccount.getInstance().chocoCount = resObject.optInt("choco", UserAccount.getInstance().chocoCount);

			// Only an exact "success" sets done; done stays false otherwise.
			if (resObject.getString("result").equals("success")) {
				done = true;
			} else {
				if (resObject.has("msg")) {
					Toast.makeText(context, resObject.getString("msg"), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, "봉인 해제 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
			Toast.makeText(context, "봉인 해제 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}

		// Called on every path after done is final.
		if (this.callback != null) {
			this.callback.onComplete(this);
		}
	}
}
