/*
 * Fetches the user's point balance from the server off the main thread. The request carries only
 * an encrypted "point" action. On a "success" reply, the "choco" count is written into the shared
 * UserAccount singleton and the success flag is set. The callback then runs and can check
 * isSucceeded.
 */
package app.payment;

import android.content.Context;
import android.os.AsyncTask;

import callback.TaskCallback;
import kr.co.dratavik.app.common.model.UserAccount;
import network.HttpRequest;
import network.PayloadCipher;

import config.AppConfig;

import org.json.JSONObject;

public class PointFetchTask extends AsyncTask<Void, Void, String> {

	/* ================================================================================
	 * 인스턴스 변수
	 * ================================================================================*/
	private final Context mContext;
	private final TaskCallback<PointFetchTask> mCallback;
	private final UserAccount mAccount;
	/**
	 * Becomes true only after a "success" reply whose "choco" value was read and stored.
	 */
	private boolean mSucceeded;

	/* ================================================================================
	 * 생성자
	 * ================================================================================*/
	public PointFetchTask(Context context, TaskCallback<PointFetchTask> callback) {
		// The account is the process-wide singleton, so an updated chocoCount is seen by all other
		// code that uses it.
		mAccount = UserAccount.getInstance();
		mSucceeded = false;
		mContext = context;
		mCallback = callback;
	}

	/* ================================================================================
	 * 인스턴스 메소드
	 * ================================================================================*/

	@Override
	protected String doInBackground(Void... voids) {
		String result = "";

		try {
			JSONObject param = new JSONObject();
			param.put("action", "point");
			String body = new PayloadCipher(AppConfig.token).encrypt(param.toString());
			String query = PayloadCipher.encode(body);

			HttpRequest reqeust = new HttpRequest(mContext);
			reqeust.setUrl("https://app.chatapp.example/");
			reqeust.setCookieDomain(".chatapp.example");
			reqeust.setSecure(true);
			reqeust.addParam("v", query);
			reqeust.execute();
			result = reqeust.getResponse();
		}
		catch (Exception ex) {
			// an empty result is passed on to onPostExecute
			result = "";
		}

		return result;
	}

	public boolean isSucceeded() {
		return mSucceeded;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		try {
			// An empty result from a failed request fails to parse and is caught, leaving
			// mSucceeded false.
			JSONObject response = new JSONObject(result);
			if (response.getString("result").equals("success")) {
				// If "choco" is missing, getInt throws before the assignment, so chocoCount stays
				// unchanged and mSucceeded stays false.
				mAccount.chocoCount = response.getInt("choco");
				mSucceeded = true;
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		// The callback runs on every outcome, including failures.
		if (mCallback != null) {
			mCallback.onComplete(this);
		}
	}
}
