/*
 * Loads one page of themes of a given type into a shared ThemeList and reports back through a
 * TaskCallback. doInBackground builds and sends the encrypted list request. onPostExecute fills
 * the list, leaving out themes whose author is blocked or has an empty user id, and records in
 * count how many items the server returned. It then always invokes the callback. lastIdx works as
 * the paging value: 0 starts over with a cleared list, and a positive value is sent to the server
 * as lastIdx.
 */
package app.theme;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import app.chat.FriendManager;
import callback.TaskCallback;
import text.StringUtils;
import network.HttpRequest;
import network.PayloadCipher;
import config.AppConfig;
import kr.co.dratavik.app.theme.data.ThemeList;

import java.net.URLEncoder;
import java.util.ArrayList;

import kr.co.dratavik.app.theme.model.Theme;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThemeListTask extends AsyncTask {
    private final TaskCallback<ThemeListTask> callback;
    private int count = 0;
    private final Context context;
    private boolean loaded = false;
    private final ThemeList list;
    private final int lastIdx;
    private final String type;

    public ThemeListTask(Context context, ThemeList list, String type, int lastIdx, TaskCallback<ThemeListTask> callback) {
        this.context = context;
        this.list = list;
        this.type = type;
        this.lastIdx = lastIdx;
        this.callback = callback;
    }

    public int getCount() {
        return this.count;
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            JSONObject json = new JSONObject();
            json.put("action", "theme");
            json.put("actionType", "list");
            // The type is URL-encoded before it goes into the JSON, so the server receives the
            // percent-encoded form. A null type throws here, and the task ends with a null
            // response.
            json.put("type", URLEncoder.encode(this.type, "UTF-8"));
            // A lastIdx of zero or below leaves the cursor out of the request.
            if (this.lastIdx > 0) {
                json.put("lastIdx", this.lastIdx);
            }
            String payload = PayloadCipher.encode(new PayloadCipher(AppConfig.token).encrypt(json.toString()));
            HttpRequest httpRequest = new HttpRequest(this.context);
            httpRequest.setUrl("https://app.service.example/");
            httpRequest.setCookieDomain(".service.example");
            httpRequest.setSecure(true);
            httpRequest.addParam("v", payload);
            httpRequest.execute();
            return httpRequest.getResponse();
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        try {
            JSONObject json = new JSONObject((String)result);
            if (json.getString("result").equals("success")) {
                ArrayList<String> blockedUsers = FriendManager.getInstance(this.context).getBlockedUsers();
                JSONArray jsonArray = json.getJSONArray("items");
                // Only a lastIdx of exactly 0 clears the list. A negative lastIdx sends no cursor,
                // yet appends to whatever the list already holds.
                if (this.lastIdx == 0) {
                    this.list.clear();
                }
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    Theme theme = new Theme(item);
                    // Themes from blocked users are skipped but still counted
                    if (!StringUtils.isEmpty(theme.userId) && blockedUsers != null && !blockedUsers.contains(theme.userId)) {
                        this.list.add(theme);
                    }
                    // count tracks server items, not added ones. For example, a page of 10 items
                    // with 2 from blocked users grows the list by 8 but leaves count at 10.
                    this.count++;
                }
                // loaded is set only after every item has been processed. An exception partway
                // through leaves the earlier items in the list but loaded false.
                this.loaded = true;
            }
            else if (json.has("msg")) {
                Toast.makeText(this.context, json.getString("msg"), Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(this.context, "게시물을 불러오는 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            Toast.makeText(this.context, "게시물을 불러오는 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
        }
        if (this.callback != null) {
            this.callback.onComplete(this);
        }
    }
}
