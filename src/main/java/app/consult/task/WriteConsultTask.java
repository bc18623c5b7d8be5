/*
 * Uploads a new consult post with its text, choco amount, location, photo list and image files
 * while a cancellable progress dialog is shown. onPreExecute opens the dialog. doInBackground
 * builds the JSON, encrypts it into form field v, attaches each image file and sends the request.
 * onPostExecute updates the shared UserAccount choco count, shows a toast, sets done and dismisses
 * the dialog. The dialog's cancel button leads to onCancelled instead, which also dismisses it,
 * and the callback is called from either path.
 */
package app.consult.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import config.AppConfig;
import callback.TaskCallback;
import kr.co.dratavik.app.common.model.UserAccount;
import network.HttpRequest;
import network.PayloadCipher;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class WriteConsultTask extends AsyncTask<Void, Void, String> {
	private final Context context;
	private final String content;
	private final int choco;
	private final boolean showProfilePhoto;
	private final double latitude;
	private final double longitude;
	private final TaskCallback<WriteConsultTask> callback;
	private final LinkedHashMap<String, File> images;
	private final ArrayList<String> photos;
	/**
	 * Created in onPreExecute and dismissed in onPostExecute or onCancelled.
	 */
	private ProgressDialog progressDialog;
	private boolean done = false;

	public WriteConsultTask(Context context, String content, int choco, boolean showProfilePhoto, ArrayList<String> photos, LinkedHashMap<String, File> images, double latitude, double longitude, TaskCallback<WriteConsultTask> callback) {
		this.context = context;
		this.content = content;
		this.choco = choco;
		this.showProfilePhoto = showProfilePhoto;
		this.photos = photos;
		this.images = images;
		this.latitude = latitude;
		this.longitude = longitude;
		this.callback = callback;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			JSONObject sendObj = new JSONObject();
			sendObj.put("action", "consult");
			sendObj.put("actionType", "write");
			// The text is URL-encoded as UTF-8 first, so "hi there" becomes "hi+there".
			sendObj.put("content", URLEncoder.encode(this.content, "UTF-8"));
			sendObj.put("choco", this.choco);
			sendObj.put("latitude", this.latitude);
			sendObj.put("longitude", this.longitude);

			if (this.photos != null && this.photos.size() > 0) {
				String photo = "";
				// Joins the entries with "|", so [a, b, c] becomes "a|b|c". A null or empty list
				// sends no photo key.
				for (int j = 0; j < photos.size(); j++) {
					photo += photos.get(j);
					if (j != photos.size() - 1)
						photo += "|";
				}
				sendObj.put("photo", photo);
			}

			// The flag is sent only when true; false omits the key rather than sending "N".
			if (showProfilePhoto) {
				sendObj.put("showProfilePhotoYN", "Y");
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

			if (this.images != null && this.images.size() > 0) {
				int i = 0;
				// Iterates in the map's insertion order. Entries with a null file are skipped
				// before i advances, so the part names stay contiguous: {front: A, back: null,
				// side: C} gives "img[0],front" and "img[1],side".
				for (String mapKey : images.keySet()) {
					if (images.get(mapKey) == null)
						continue;
					httpRequest.addFile("img[" + i + ']' + "," + mapKey, new FileInputStream(images.get(mapKey)));
					i++;
				}
			}

			httpRequest.execute();

			return httpRequest.getResponse();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(String s) {
		super.onPostExecute(s);

		try {
			JSONObject resObject = new JSONObject(s);

			// The balance is updated before the result check, so failure replies can change it
			// too. A non-numeric choco throws and lands in the catch branch, skipping the result
			// handling.
			if (resObject.has("choco"))
				UserAccount.getInstance().chocoCount = resObject.getInt("choco");

			// A success reply shows the server's msg when present, and a fixed confirmation
			// otherwise.
			if (resObject.getString("result").equals("success")) {
				if (resObject.has("msg")) {
					Toast.makeText(context, resObject.getString("msg"), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, "게시물을 등록하였습니다.", Toast.LENGTH_SHORT).show();
				}
				done = true;
			} else {
				if (resObject.has("msg")) {
					Toast.makeText(context, resObject.getString("msg"), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, "게시물 등록 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "게시물 등록 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
		}

		progressDialog.dismiss();

		if (this.callback != null) {
			this.callback.onComplete(this);
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		this.progressDialog.dismiss();
		if (this.callback != null) {
			this.callback.onComplete(this);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("데이터를 서버로 전송중입니다.");
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "취소", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// cancel(true) interrupts the background work and makes AsyncTask call onCancelled
				// instead of onPostExecute.
				WriteConsultTask.this.cancel(true);
			}
		});
		this.progressDialog.show();
	}

	public boolean isDone() {
		return this.done;
	}
}
