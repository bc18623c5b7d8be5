/*
 * Fetches a page of consult posts from the server and loads them into a caller-supplied
 * ConsultList. doInBackground builds a JSON request, encrypts it with AppConfig.token, encodes the
 * ciphertext and posts it as the single form field v, returning the raw response body.
 * onPostExecute then parses that body on the UI thread, fills the list, sets done and count, and
 * finally calls the callback, which reads those results through isDone and getCount.
 */
package app.consult.task;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import config.AppConfig;
import callback.TaskCallback;
import data.ConsultList;
import kr.co.dratavik.app.consult.model.Consult;
import network.HttpRequest;
import network.PayloadCipher;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConsultListTask extends AsyncTask<Void, Void, String> {
	private final Context context;
	private final ConsultList consults;
	private final TaskCallback<ConsultListTask> callback;
	private final String type;
	private final int limit;
	private boolean done = false;
	private int count = 0;

	public ConsultListTask(Context context, ConsultList consults, String type, int limit, TaskCallback<ConsultListTask> callback) {
		this.context = context;
		this.consults = consults;
		this.type = type;
		this.limit = limit;
		this.callback = callback;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			JSONObject sendObj = new JSONObject();
			sendObj.put("action", "consult");
			sendObj.put("actionType", "list");
			sendObj.put("type", type);
			// A limit of zero or less sends no limit key at all.
			if (limit > 0) {
				sendObj.put("limit", limit);
			}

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

			// Any failure while building or sending the request falls through to a null result
			// instead of an exception.
			return httpRequest.getResponse();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public int getCount() {
		return count;
	}

	public boolean isDone() {
		return done;
	}

	@Override
	protected void onPostExecute(String s) {
		super.onPostExecute(s);

		try {
			JSONObject resObject = new JSONObject(s);
			if (resObject.getString("result").equals("success")) {
				JSONArray consultItems = resObject.getJSONArray("consults");
				JSONObject consultItem;

				// A limit of 0 means a full reload, so earlier items are dropped. A positive limit
				// such as 20 keeps the existing items and appends the new page after them.
				if (limit == 0) {
					consults.clear();
				}
				for (int i = 0; i < consultItems.length(); i++) {
					consultItem = consultItems.getJSONObject(i);

					Consult con = new Consult(consultItem);
					consults.add(con);

					// count ends as the number of items parsed from this response. An empty array
					// leaves it at 0 while done still becomes true.
					count++;
				}

				done = true;

			} else {

				if (resObject.has("msg")) {
					Toast.makeText(context, resObject.getString("msg"), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, "게시물을 불러오는 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "게시물을 불러오는 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
		}

		// Runs on every path, success or not, after done and count are final.
		if (this.callback != null) {
			this.callback.onComplete(this);
		}
	}
}
