/*
 * Posts a reply to a theme post and turns the server answer into a result code that the caller
 * reads after the callback. doInBackground sends the encrypted reply fields and returns the
 * response text, or null if any step throws. onPostExecute updates the shared choco balance when
 * the reply includes it, shows a toast and sets resultCode before calling the callback.
 */
package app.theme;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.net.URLEncoder;

import callback.TaskCallback;
import kr.co.dratavik.app.common.model.UserAccount;
import kr.co.dratavik.app.theme.model.ThemeReply;
import network.HttpRequest;
import network.PayloadCipher;
import config.AppConfig;

import org.json.JSONObject;

public class ThemeReplyWriteTask extends AsyncTask {
	private final Context context;
	private final ThemeReply reply;
	private final TaskCallback<ThemeReplyWriteTask> callback;
	/**
	 * Stays 0 unless onPostExecute sees result success (set to 1) or charge (set to 2); other
	 * results, a null response and parse errors all leave 0.
	 */
	private int resultCode = 0;
	
	public ThemeReplyWriteTask(Context context, ThemeReply reply, TaskCallback<ThemeReplyWriteTask> callback) {
		this.context = context;
		this.reply = reply;
		this.callback = callback;
	}

	public int getResultCode() {
		return this.resultCode;
	}

	protected Object doInBackground(Object[] params) {
		try {
			JSONObject json = new JSONObject();
			json.put("action", "theme");
			json.put("actionType", "replyWrite");
			json.put("content", URLEncoder.encode(this.reply.content, "UTF-8"));
			json.put("latitude", this.reply.latitude);
			json.put("longitude", this.reply.longitude);
			// pIdx is always sent. cPIdx and idx are added only when their values are not -1, so a
			// reply with both at -1 carries neither field.
			json.put("pIdx", this.reply.parentIdx);

			if (this.reply.groupParentIdx != -1) {
				json.put("cPIdx", this.reply.groupParentIdx);
			}
			
			if (this.reply.idx != -1) {
				json.put("idx",  this.reply.idx);
			}
			
			// The request payload is sent encrypted as the single parameter "v"
			PayloadCipher cipher = new PayloadCipher(AppConfig.token);
			String payload = PayloadCipher.encode(cipher.encrypt(json.toString()));
			HttpRequest connector = new HttpRequest(this.context);
			connector.setUrl("https://app.talkservice.example/");
			connector.setCookieDomain(".talkservice.example");
			connector.setSecure(true);
			connector.addParam("v", payload);
			connector.execute();
			return connector.getResponse();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		try {
			JSONObject json = new JSONObject(result.toString());

			// The balance is updated before the result is checked, so success, charge and failure
			// replies all refresh it when choco is present.
			if (json.has("choco")) {
				UserAccount.getInstance().chocoCount = json.getInt("choco");
			}
			
			if (json.getString("result").equals("success")) {
				Toast toast;
				if (json.has("msg"))
					toast = Toast.makeText(this.context, json.getString("msg"), Toast.LENGTH_SHORT);
				else
					toast = Toast.makeText(this.context, "댓글을 등록하였습니다.", Toast.LENGTH_SHORT);
				toast.show();
				this.resultCode = 1;
			} else if (json.getString("result").equals("charge")) {
				Toast toast;
				if (json.has("msg"))
					toast = Toast.makeText(this.context, json.getString("msg"), Toast.LENGTH_SHORT);
				else
					toast = Toast.makeText(this.context, "초코가 부족하여 댓글을 등록할 수 없습니다.", Toast.LENGTH_SHORT);
				toast.show();
				this.resultCode = 2;
			} else {
				Toast toast;
				if (json.has("msg"))
					toast = Toast.makeText(this.context, json.getString("msg"), Toast.LENGTH_SHORT);
				else
					toast = Toast.makeText(this.context, "댓글 등록 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT);
				toast.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Reached when the response is null or not valid JSON, or when result is missing;
			// resultCode stays 0 in these cases.
			Toast.makeText(this.context, "댓글 등록 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
		}

		if (callback != null) {
			callback.onComplete(this);
		}
	}
}
