/*
 * Deletes one talk post, chosen by idx, on the server, shows a toast for the outcome and reports
 * back through the callback. isDeleted becomes true only when the server answers with result
 * "success".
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

public class DeleteTalkTask extends AsyncTask<Void, Void, String> {
	
	private final Context context;
	private final int idx;
	private final TaskCallback<DeleteTalkTask> callback;

	private boolean deleted = false;
	
	public DeleteTalkTask(Context context, int idx, TaskCallback<DeleteTalkTask> callback) {
		this.context = context;
		this.idx = idx;
		this.callback = callback;
		
	}
	
	@Override
	protected String doInBackground(Void... params) {
		try {
			JSONObject json = new JSONObject();
			json.put("action", "talk");
			json.put("actionType", "delete");
			json.put("idx", idx);
			
			String data = PayloadCipher.encode(new PayloadCipher(AppConfig.token).encrypt(json.toString()));
			
			HttpRequest http = new HttpRequest(context);
			http.setUrl("https://app.service.example/");
			http.setCookieDomain(".service.example");
			http.setSecure(true);
			http.addParam("v", data);
			http.execute();
			return http.getResponse();
		} catch(Exception e) {e.printStackTrace();}
		// On a null return the JSONObject constructor throws in onPostExecute, which lands in the
		// catch branch and shows the generic error toast.
		return null;
	}
				
	public boolean isDeleted() { return deleted; }
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		try {
			JSONObject json = new JSONObject(result);
			if(json.getString("result").equals("success")) {
				Toast.makeText(context, "게시물을 삭제하였습니다.", Toast.LENGTH_SHORT).show();
				deleted = true;
			} else {
				if(json.has("msg")) Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
				else Toast.makeText(context, "게시물 삭제 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT).show();
			}
		} catch(Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "게시물 삭제 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
		}
		
		// This runs after every path, including caught exceptions, so the caller gets exactly one
		// completion call.
		if(callback != null) callback.onComplete(this);
	}

}
