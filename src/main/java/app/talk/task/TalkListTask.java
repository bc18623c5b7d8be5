/*
 * Loads a page of talk posts for a list type and a location into a caller-owned TalkList, dropping
 * posts from blocked users. lastIdx picks the page: 0 asks for the first page and replaces the
 * list, while a positive value is sent as a cursor and the results are appended. A non-null
 * targetId is sent too. After the reply is applied on the UI thread, the callback fires once with
 * success and count readable.
 */
package app.talk.task;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;

import app.chat.FriendManager;
import callback.TaskCallback;
import app.talk.data.TalkList;
import kr.co.dratavik.app.talk.model.Talk;
import text.StringUtils;
import network.HttpRequest;
import network.PayloadCipher;
import config.AppConfig;

import org.json.JSONArray;
import org.json.JSONObject;

public class TalkListTask extends AsyncTask<Void, Void, String> {
	
	private final Context context;
	/**
	 * The caller owns this list, and it is changed in place on the UI thread in onPostExecute, so
	 * the caller sees the new contents when the callback runs.
	 */
	private final TalkList talks;
	private final String type;
	private final int lastIdx;
	private final String targetId;
	private final double latitude;
	private final double longitude;
	private final TaskCallback<TalkListTask> callback;

	private boolean success = false;
	/**
	 * Counts every entry the server returned, filtered or not. For example, 10 received with 2
	 * from blocked users gives a count of 10, while talks grows by 8.
	 */
	private int count = 0;
	
	public TalkListTask(Context context, TalkList talks, String type, int lastIdx, String targetId, double latitude, double longitude, TaskCallback<TalkListTask> callback) {
		this.context = context;
		this.talks = talks;
		this.type = type;
		this.lastIdx = lastIdx;
		this.targetId = targetId;
		this.latitude = latitude;
		this.longitude = longitude;
		this.callback = callback;
	}
	
	@Override
	protected String doInBackground(Void... params) {
		try {
			JSONObject json = new JSONObject();
			json.put("action", "talk");
			json.put("actionType", "list");
			json.put("type", type);
			json.put("latitude", latitude);
			json.put("longitude", longitude);
			// Zero or a negative value sends no cursor at all.
			if(lastIdx > 0) json.put("lastIdx", lastIdx);
			if(targetId != null) json.put("targetid", targetId);
			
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

	public int getCount() { return count; }
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		try {
			JSONObject json = new JSONObject(result);
			if(json.getString("result").equals("success")) {

				ArrayList<String> blockedUsers = FriendManager.getInstance(context).getBlockedUsers();

				JSONArray jArray = json.getJSONArray("talks");
				// Clearing happens only after a success reply whose talks array was read, so a
				// missing array throws before this point and leaves the old list untouched.
				if(lastIdx == 0) talks.clear();
				
				for(int i=0; i < jArray.length(); i++) {
					JSONObject jsonObject = jArray.getJSONObject(i);
					Talk talk = new Talk(jsonObject);
					// A talk is added only when its userId is non-empty, the blocked list is
					// non-null and that id is not in it. count grows either way.
					if(!StringUtils.isEmpty(talk.userId) && blockedUsers != null && !blockedUsers.contains(talk.userId)) talks.add(talk);
					count++;
				}
				
				success = true;
			} else {
				if(json.has("msg")) Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
				else Toast.makeText(context, "게시물을 불러오는 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT).show();
			}
		} catch(Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "게시물을 불러오는 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
		}
		
		if(callback != null) callback.onComplete(this);
	}

}
