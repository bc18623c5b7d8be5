/*
 * Sends an unseal request to the server, takes the user's choco balance from the reply into the
 * shared UserAccount, and sets success on a "success" result. Failures show the server's msg or a
 * fixed error toast, and the callback fires once on every path.
 */
package app.talk.task;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import org.json.JSONObject;

import config.AppConfig;
import callback.TaskCallback;
import kr.co.dratavik.app.common.model.UserAccount;
import network.HttpRequest;
import network.PayloadCipher;

public class UnsealTask extends AsyncTask<Void, Void, String> {
	
	private final Context context;
	private final TaskCallback<UnsealTask> callback;
	private boolean success = false;
	
	public UnsealTask(Context context, TaskCallback<UnsealTask> callback) {
		this.context = context;
		this.callback = callback;
	}
	
	@Override
	protected String doInBackground(Void... params) {
		try {
			JSONObject json = new JSONObject();
			json.put("action", "talk");
			json.put("actionType", "unseal");
			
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
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		try {
			JSONObject json = new JSONObject(result);
			// The balance is updated from every reply that parses, failed ones included, because
			// this runs before result is checked. A missing "choco" key keeps the current count.
			UserAccount.getInstance().chocoCount = json.optInt("choco", UserAccount.getInstance().chocoCount);
			if(json.getString("result").equals("success")) success = true;
			else {
				if(json.has("msg")) Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
				else Toast.makeText(context, "봉인 해제 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
			}
		} catch(Exception e) {
			// A null response lands here, because the JSONObject constructor throws on it. The
			// balance then stays unchanged.
			Toast.makeText(context, "봉인 해제 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		
		if(callback != null) callback.onComplete(this);
	}

}
