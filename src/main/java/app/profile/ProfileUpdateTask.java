package app.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import config.AppConfig;
import callback.TaskCallback;
import kr.co.dratavik.app.common.model.UserAccount;
import network.HttpRequest;
import network.PayloadCipher;
import app.utils.CommonUtils;
import profilemodel.ProfileData;

/**
 * Uploads profile fields and an optional photo behind a cancellable progress dialog. The callback
 * fires exactly once, from either onPostExecute or onCancelled.
 */
public class ProfileUpdateTask extends AsyncTask<Void, Void, String> {

	private final Context context;
	private final HashMap<String, String> params;
	private final ProfileData photo;
	private final TaskCallback<ProfileUpdateTask> callback;
	private ProgressDialog progressDialog;
	private boolean updated = false;

	public ProfileUpdateTask(Context context, HashMap<String, String> params, ProfileData photo, TaskCallback<ProfileUpdateTask> callback) {
		this.context = context;
		this.params = params;
		this.photo = photo;
		this.callback = callback;
	}

	@Override
	protected String doInBackground(Void... param) {
		try {
			JSONObject jsonData = new JSONObject();
			jsonData.put("action", "profile");
			jsonData.put("actionType", "update");
			jsonData.put("email", CommonUtils.getDeviceEmail(this.context));

			// Entries put here replace the fixed keys above, so a params key named "action",
			// "actionType" or "email" overrides them. Each value is URL-encoded; a null value
			// throws and the task returns null.
			for (Map.Entry<String, String> item : this.params.entrySet()) {
				jsonData.put(item.getKey(), URLEncoder.encode(item.getValue(), "UTF-8"));
			}

			PayloadCipher cipher = new PayloadCipher(AppConfig.token);
			String encVP = cipher.encrypt(jsonData.toString());
			encVP = PayloadCipher.encode(encVP);

			HttpRequest request = new HttpRequest(this.context);
			request.setUrl("https://app.chatservice.example/");
			request.setCookieDomain(".chatservice.example");
			request.setSecure(true);
			request.addParam("v", encVP);

			// photo.photoUri must be a file: URI string, since File(URI) rejects other schemes and
			// relative URIs.
			if (this.photo != null && this.photo.hasPhoto) {
				FileInputStream fileStream = new FileInputStream(new File(new URI(this.photo.photoUri)));
				request.addFile("photo," + this.photo.fileName, fileStream);
			}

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
			JSONObject jsonData = new JSONObject(result);
			if (jsonData.getString("result").equals("success")) {
				// 사용자 정보 업데이트
				UserAccount.getInstance().fromJson(jsonData);
				this.updated = true;
			}
			else {
				if (jsonData.has("msg")) {
					Toast.makeText(this.context, jsonData.getString("msg"), Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(this.context, "프로필 설정 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT).show();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this.context, "프로필 설정 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
		}

		// onPreExecute always runs before this, so the dialog is non-null here.
		this.progressDialog.dismiss();
		
		if (this.callback != null) {
			this.callback.onComplete(this);
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// After cancel(true), AsyncTask calls this instead of onPostExecute. The dialog must be
		// dismissed and the callback fired here too; isUpdated() stays false.
		this.progressDialog.dismiss();
		
		if (this.callback != null) {
			this.callback.onComplete(this);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		this.progressDialog = new ProgressDialog(this.context);
		this.progressDialog.setMessage("데이터를 서버로 전송중입니다.");
		this.progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "취소", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Passing true interrupts the background thread if the request is still running.
				ProfileUpdateTask.this.cancel(true);
			}
		});
		this.progressDialog.show();
	}

	public boolean isUpdated() {
		return updated;
	}
}
