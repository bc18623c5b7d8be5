/*
 * Posts a new talk with text, an optional color, the location, names of photos already uploaded
 * and new image files, while a cancellable progress dialog is shown. onPreExecute shows the dialog
 * on the UI thread before the background post. AsyncTask then calls either onPostExecute or
 * onCancelled, and each dismisses the dialog and fires the callback, so the callback runs once per
 * execution. A reply that carries choco also updates the shared balance.
 */
package app.talk.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

import config.AppConfig;
import callback.TaskCallback;
import kr.co.dratavik.app.common.model.UserAccount;
import network.HttpRequest;
import network.PayloadCipher;

public class WriteTalkTask extends AsyncTask<Void, Void, String>{
	
	private final Context context;
	private final String content;
	private final String color;
	private final boolean showProfilePhoto;
	private final ArrayList<String> photos;
	private final LinkedHashMap<String, File> files;
	private final double latitude;
	private final double longitude;
	private final TaskCallback<WriteTalkTask> callback;

	/**
	 * Created in onPreExecute, and both end hooks dismiss it, so the task must be started through
	 * execute for this to be non-null.
	 */
	private ProgressDialog progressDialog;
	
	private boolean success = false;
	
	public WriteTalkTask(Context context, String content, String color, boolean showProfilePhoto, ArrayList<String> photos
	, LinkedHashMap<String, File> files, double latitude, double longitude, TaskCallback<WriteTalkTask> callback) {
		this.context = context;
		this.content = content;
		this.color = color;
		this.showProfilePhoto = showProfilePhoto;
		this.photos = photos;
		this.files = files;
		this.latitude = latitude;
		this.longitude = longitude;
		this.callback = callback;
	}
	
	@Override
	protected String doInBackground(Void... arg0) {
		try {
			JSONObject json = new JSONObject();
			json.put("action", "talk");
			json.put("actionType", "write");
			// content is URL-encoded as UTF-8 before it goes into the JSON, and a null content
			// throws here, which makes the post return null.
			json.put("content", URLEncoder.encode(content, "UTF-8"));
			json.put("latitude", latitude);
			json.put("longitude", longitude);
			if(color != null) json.put("color", color);
			
			// 이미 파일을 첨부시킨 경우
			if(this.photos != null && this.photos.size() > 0) {
				String photos = "";
				for(int i=0; i < this.photos.size(); i++) {
					// Joins the names with "|", with none after the last one: ["a.jpg", "b.jpg"]
					// becomes "a.jpg|b.jpg".
					photos += this.photos.get(i);
					if(i != this.photos.size() - 1) photos += "|";
				}
				
				json.put("photo", photos);
			}
			
			// The flag is sent only when true, and its absence stands for no.
			if(showProfilePhoto) json.put("showProfilePhotoYN", "Y");
			
			String data = PayloadCipher.encode(new PayloadCipher(AppConfig.token).encrypt(json.toString()));
					
			HttpRequest http = new HttpRequest(context);
			http.setUrl("https://app.service.example/");
			http.setCookieDomain(".service.example");
			http.setSecure(true);
			http.addParam("v", data);
						
			// Each non-null file becomes a part named "img[n],key". n counts only the files
			// actually added and follows the map's insertion order: keys k1→null, k2 and k3 give
			// "img[0],k2" and "img[1],k3".
			if (files != null && files.size() > 0) {
				int num = 0;
				for (String key : files.keySet()) {
					if (files.get(key) != null) {
						// The stream is opened here and handed to HttpRequest. A missing file
						// throws FileNotFoundException, which stops the whole post and returns
						// null.
						http.addFile("img[" + num + "]," + key, new FileInputStream(files.get(key)));
						num++;
					}
				}
			}
			
			http.execute();
			return http.getResponse();
		} catch(Exception e) {e.printStackTrace();}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		try {
			JSONObject json = new JSONObject(result);
			
			// The balance is taken before result is checked, so a failed write can still change
			// it. getInt throws if the value is not numeric, and that sends control to the error
			// toast.
			if(json.has("choco")) UserAccount.getInstance().chocoCount = json.getInt("choco");
			
			if(json.getString("result").equals("success")) {
				// On success the server's msg takes priority over the fixed confirmation text.
				if(json.has("msg")) Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
				else Toast.makeText(context, "게시물을 등록하였습니다.", Toast.LENGTH_SHORT).show();
				success = true;
			} else {
				if(json.has("msg")) Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
				else Toast.makeText(context, "게시물 등록 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT).show();
			}
		} catch(Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "게시물 등록 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
		}
		
		progressDialog.dismiss();
		
		if(callback != null) callback.onComplete(this);
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		// After cancel(true), AsyncTask calls this instead of onPostExecute, so the dialog is
		// dismissed and the callback fires with success still false.
		progressDialog.dismiss();
		
		if(callback != null) callback.onComplete(this);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("데이터를 서버로 전송중입니다.");
		// The negative button cancels with interruption allowed, so a request already in flight
		// may be broken off on the background thread.
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "취소", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { cancel(true); }
		});
		progressDialog.show();
	}

	public boolean isSuccess() {
		return success;
	}

}
