/*
 * Builds an encrypted list request on a background thread and posts it, then on the main thread
 * parses the reply into the caller's ReportList or shows a toast. The callback always runs last,
 * after success is settled, so it can read isSuccess().
 */
package reporttask;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import app.report.model.ReportItem;
import app.report.model.ReportList;
import callback.TaskCallback;
import config.AppConfig;
import network.HttpRequest;
import network.PayloadCipher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the reports the member filed, with the outcome of each, into the given list.
 */
public class ReportListTask extends AsyncTask<Void, Void, String> {

	private final Context context;
	private final ReportList reports;
	private final TaskCallback<ReportListTask> callback;

	private boolean success = false;

	public ReportListTask(Context context, ReportList reports, TaskCallback<ReportListTask> callback) {
		this.context = context;
		this.reports = reports;
		this.callback = callback;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			JSONObject json = new JSONObject();
			json.put("action", "report");
			json.put("actionType", "list");

			// The request JSON is encrypted with the current AppConfig.token and encoded before
			// going out as the single parameter v.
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
			if(json.getString("result").equals("success")) {
				JSONArray jArray = json.getJSONArray("reports");
				// The list is cleared only on a success reply, so a failed load keeps what it
				// held; on success it holds exactly the reply's items, e.g. three JSON objects
				// give three ReportItems.
				reports.clear();
				for(int i=0; i < jArray.length(); i++) {
					reports.add(new ReportItem(jArray.getJSONObject(i)));
				}
				success = true;
			} else {
				// A non-success reply shows the server's msg when present, else the fixed text
				// ending in 2; a parse or missing-field error uses the one ending in 1.
				if(json.has("msg")) Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
				else Toast.makeText(context, "신고 목록을 불러오는 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT).show();
			}
		} catch(Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "신고 목록을 불러오는 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
		}

		if(callback != null) callback.onComplete(this);
	}

}
