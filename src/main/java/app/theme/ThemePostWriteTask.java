/*
 * Uploads a theme post and its optional photos while a progress dialog with a cancel button is
 * shown. onPreExecute creates and shows the dialog, doInBackground sends the encrypted post fields
 * plus the photo parts, and then either onPostExecute or onCancelled dismisses the dialog and
 * calls the callback. The uploaded flag, read through isUploaded, becomes true only when the
 * server answers with result success. Both finishing methods use the dialog field that
 * onPreExecute sets, so they depend on it having run first.
 */
package app.theme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import callback.TaskCallback;
import kr.co.dratavik.app.common.model.UserAccount;
import kr.co.dratavik.app.theme.model.Theme;
import network.HttpRequest;
import network.PayloadCipher;
import config.AppConfig;

import org.json.JSONObject;

public class ThemePostWriteTask extends AsyncTask {
	private final Context context;
	private final Theme theme;
	/**
	 * Raw list whose entries are handled as File objects or strings; null entries are skipped when
	 * the request is built.
	 */
	private final ArrayList photos;
	private final TaskCallback<ThemePostWriteTask> callback;
	private ProgressDialog progressDialog;
	private boolean uploaded = false;

	public ThemePostWriteTask(Context context, Theme theme, ArrayList photos, TaskCallback<ThemePostWriteTask> callback) {
		this.context = context;
		this.theme = theme;
		this.photos = photos;
		this.callback = callback;
	}

	public boolean isUploaded() {
		return uploaded;
	}

	protected Object doInBackground(Object[] params) {
		try {
			JSONObject json = new JSONObject();
			json.put("action", "theme");
			json.put("actionType", "write");
			json.put("theme", URLEncoder.encode(this.theme.themeName, "UTF-8"));
			json.put("content", URLEncoder.encode(this.theme.content, "UTF-8"));
			json.put("latitude", this.theme.latitude);
			json.put("longitude", this.theme.longitude);
			
			// idx is sent only when it differs from -1; a value of -1 leaves the field out of the
			// request.
			if (this.theme.idx != -1) {
				json.put("idx",  this.theme.idx);
			}
			
			PayloadCipher cipher = new PayloadCipher(AppConfig.token);
			String payload = PayloadCipher.encode(cipher.encrypt(json.toString()));
			
			HttpRequest connector = new HttpRequest(this.context);
			connector.setUrl("https://app.talkservice.example/");
			connector.setCookieDomain(".talkservice.example");
			connector.setSecure(true);
			connector.addParam("v", payload);
			
			// Existing files are uploaded as streams; any other entry is sent as a string parameter
			if ((this.photos != null) && (this.photos.size() > 0)) {
				// Files and string entries are numbered separately. For example, with [fileA, "x",
				// fileB] the file parts are named photo0,<fileA name> and photo1,<fileB name>, and
				// "x" goes out as parameter photo0.
				int fileIdx = 0;
				int invalidFileIdx = 0;
				for (int i = 0; i < this.photos.size(); i++) {
					Object photo = this.photos.get(i);
					if (photo != null) {
						// A File is uploaded only if it exists when the request is built; every
						// other non-null entry takes the else branch and is cast to String.
						if ((photo instanceof File) && ((File) photo).exists()) {
							InputStream photoStream = new FileInputStream((File) photo);
							connector.addFile("photo" + fileIdx + "," + ((File) photo).getName(), photoStream);
							fileIdx++;
						} else {
                            String photoValue = (String) photo;
							connector.addParam("photo" + invalidFileIdx, photoValue);
							invalidFileIdx++;
						}
					}
				}
			}
			connector.execute();
			return connector.getResponse();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Runs instead of onPostExecute after the dialog's cancel button calls cancel(true). It closes
	 * the dialog and still notifies the callback, and uploaded stays false.
	 */
	protected void onCancelled() {
		super.onCancelled();
		this.progressDialog.dismiss();

		if (callback != null) {
			callback.onComplete(this);
		}
	}

	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		try {
			JSONObject resultJSON = new JSONObject(result.toString());

			// The choco balance is copied into the shared UserAccount before the result is
			// checked, so a failure reply that carries choco updates it too.
			if (resultJSON.has("choco")) {
				UserAccount.getInstance().chocoCount = resultJSON.getInt("choco");
			}
			
			if (resultJSON.getString("result").equals("success")) {
				Toast toast;
				// A msg from the server takes priority over the default text, both on success and
				// on failure.
				if (resultJSON.has("msg"))
					toast = Toast.makeText(this.context, resultJSON.getString("msg"), Toast.LENGTH_SHORT);
				else
					toast = Toast.makeText(this.context, "게시물을 등록하였습니다.", Toast.LENGTH_SHORT);
				toast.show();
				uploaded = true;
			} else {
				Toast toast;
				if (resultJSON.has("msg"))
					toast = Toast.makeText(this.context, resultJSON.getString("msg"), Toast.LENGTH_SHORT);
				else
					toast = Toast.makeText(this.context, "게시물 등록 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT);
				toast.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this.context, "게시물 등록 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
		}

		// The dialog is dismissed after the try block, so it also closes when parsing throws, for
		// example on a null result.
		this.progressDialog.dismiss();

		if (callback != null) {
			callback.onComplete(this);
		}
	}

	protected void onPreExecute() {
		super.onPreExecute();

		this.progressDialog = new ProgressDialog(this.context);
		this.progressDialog.setMessage("데이터를 서버로 전송중입니다.");
		// The negative button cancels the task with interruption, which routes completion to
		// onCancelled instead of onPostExecute.
		this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.context.getResources().getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
                                int which) {
				ThemePostWriteTask.this.cancel(true);
			}
		});
		this.progressDialog.show();
	}
}
