/*
 * Sends a Google Pay purchase to the server off the main thread and reports the outcome as a
 * numeric code. doInBackground builds a JSON action, encrypts and encodes it with the shared
 * token, and posts it with the caller's signature. onPostExecute then parses the server reply into
 * mResult and notifies the callback, which reads getResult.
 */
package app.payment;

import android.content.Context;
import android.os.AsyncTask;

import callback.TaskCallback;
import config.AppConfig;
import network.HttpRequest;
import network.PayloadCipher;

import org.json.JSONObject;

public class PaymentTask extends AsyncTask {

	/* ================================================================================
	 * 인스턴스 변수
	 * ================================================================================*/
	private final Context mContext;
	private final TaskCallback<PaymentTask> mCallback;
	private final String mPayInfo;
	private final String mSignature;
	/**
	 * Outcome code: 0 for failure or an unknown reply, 1 for "success", 2 for "duplicate". It is
	 * set only in onPostExecute, so it is read only after the callback fires.
	 */
	private int mResult = 0;

	/* ================================================================================
	 * 생성자
	 * ================================================================================*/
	public PaymentTask(Context context, String payInfo, String signature, TaskCallback<PaymentTask> callback) {
		mContext = context;
		mPayInfo = payInfo;
		mSignature = signature;
		mCallback = callback;
	}

	/* ================================================================================
	 * 결과 함수
	 * ================================================================================*/
	public int getResult() {
		return mResult;
	}

	/* ================================================================================
	 * 인스턴스 메소드
	 * ================================================================================*/

	@Override
	protected Object doInBackground(Object[] params) {
		Object result = null;

		try {
			JSONObject param = new JSONObject();
			param.put("action", "googlePay");
			param.put("payInfo", mPayInfo);
			param.put("app", "chatapp");
			param.put("version", 21);
			// The JSON is encrypted with AppConfig.token first, and the ciphertext is then encoded
			// so it can be sent as the "v" form parameter.
			String body = new PayloadCipher(AppConfig.token).encrypt(param.toString());
			String query = PayloadCipher.encode(body);
			
			HttpRequest reqeust = new HttpRequest(mContext);
			reqeust.setUrl("https://app.chatapp.example/");
			reqeust.setCookieDomain(".chatapp.example");
			reqeust.setSecure(true);
			reqeust.addParam("v", query);
			// The signature goes as its own parameter, outside the encrypted payload.
			reqeust.addParam("signature", mSignature);
			reqeust.execute();
			result = reqeust.getResponse();
		}
		catch (Exception ex) {
			// On any failure the method returns null, and the cast-and-parse in onPostExecute then
			// fails, leaving mResult at 0.
			ex.printStackTrace();
		}

		return result;
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);

		try {
			JSONObject response = new JSONObject((String)result);
			// A missing "result" key throws and is caught. Any value other than "success" or
			// "duplicate" also leaves mResult at 0.
			if (response.getString("result").equals("success")) {
				mResult = 1;
			}
			else if (response.getString("result").equals("duplicate")) {
				mResult = 2;
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		// The callback fires whether or not the request succeeded, so callers must check
		// getResult.
		if (mCallback != null) {
			mCallback.onComplete(this);
		}
	}
}
