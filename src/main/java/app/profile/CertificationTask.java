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
 * Fetches the certification state in the background. The callback fires on every outcome, so
 * callers must check isCertified() before trusting getCertYN().
 */
public class CertificationTask extends AsyncTask<Void, Void, String> {

	private final Context context;
	private final TaskCallback<CertificationTask> callback;
	private boolean certified = false;
	private String certYN = "N";

	public CertificationTask(Context context, TaskCallback<CertificationTask> callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			JSONObject jsonData = new JSONObject();
			jsonData.put("action", "profile");
			jsonData.put("actionType", "checkCertification");

			// The JSON is encrypted first and the ciphertext then URL-encoded, since it travels as
			// the "v" request parameter.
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
			// A null result or a reply without "result" throws here and lands in the catch. So
			// ".1" marks parse failures, and ".2" marks failure replies without "msg".
			JSONObject jsonData = new JSONObject(result);
			if (jsonData.getString("result").equals("success")) {
				if (jsonData.has("msg")) {
					Toast.makeText(context, jsonData.getString("msg"), Toast.LENGTH_SHORT).show();
				}
				// Stays "N" when the server omits the field.
				this.certYN = jsonData.optString("certYN", "N");
				this.certified = true;
			}
			else {
				if (jsonData.has("msg")) {
					Toast.makeText(context, jsonData.getString("msg"), Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(context, "사용자 인증 정보를 불러오는 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT).show();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "사용자 인증 정보를 불러오는 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
		}

		if (this.callback != null) {
			this.callback.onComplete(this);
		}
	}

	public boolean isCertified() {
		return certified;
	}

	public String getCertYN() {
		return certYN;
	}
}
