/*
 * Asks the server to delete the post with the given idx and reports the outcome. The request is a
 * JSON object that is encrypted with AppConfig.token, encoded, and posted as form field v from the
 * background thread. onPostExecute parses the reply, shows a toast, sets deleted only on a success
 * result, and then calls the callback, which can check isDeleted.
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

public class DeletePostTask extends AsyncTask<Void, Void, String> {
	private final Context context;
	private final int idx;
	private final TaskCallback<DeletePostTask> callback;
	private boolean deleted = false;

	public DeletePostTask(Context context, int idx, TaskCallback<DeletePostTask> callback) {
		this.context = context;
		this.idx = idx;
		this.callback = callback;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			JSONObject sendObj = new JSONObject();
			sendObj.put("action", "consult");
			sendObj.put("actionType", "delete");
			sendObj.put("idx", idx);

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

			// A failed build or request yields null here instead of a response body.
			return httpRequest.getResponse();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public boolean isDeleted() {
		return deleted;
	}

	@Override
	protected void onPostExecute(String s) {
		super.onPostExecute(s);

		try {
			JSONObject resObject = new JSONObject(s);
			// Only an exact result of "success" counts. Any other value shows the server's msg if
			// one is present, and a generic error toast otherwise.
			if (resObject.getString("result").equals("success")) {
				Toast.makeText(context, "게시물을 삭제하였습니다.", Toast.LENGTH_SHORT).show();
				deleted = true;
			} else {
				if (resObject.has("msg")) {
					Toast.makeText(context, resObject.getString("msg"), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, "게시물 삭제 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "게시물 삭제 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
		}
		// Called on every path, so callers must check isDeleted rather than assume the delete
		// succeeded.
		if (this.callback != null) {
			this.callback.onComplete(this);
		}
	}
}
