/*
 * Loads the replies of one theme and replaces the contents of the caller's ThemeReplyList with
 * them. doInBackground sends the encrypted replyList request keyed by the theme index. On success,
 * onPostExecute clears and refills the list, counts the replies and sets loaded. It always calls
 * the TaskCallback, so the caller can refresh using getCount and isLoaded.
 */
package app.theme;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import callback.TaskCallback;
import network.HttpRequest;
import network.PayloadCipher;
import config.AppConfig;
import kr.co.dratavik.app.theme.data.ThemeReplyList;

import kr.co.dratavik.app.theme.model.ThemeReply;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThemeReplyListTask extends AsyncTask {
    private final TaskCallback<ThemeReplyListTask> callback;
    private int count = 0;
    private final Context context;
    private boolean loaded = false;
    private ThemeReplyList replies;
    private final int themeIdx;

    public ThemeReplyListTask(Context context, int themeIdx, ThemeReplyList replies, TaskCallback<ThemeReplyListTask> callback) {
        this.context = context;
        this.replies = replies;
        this.themeIdx = themeIdx;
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
            json.put("actionType", "replyList");
            // Unlike ThemeListTask, no cursor is sent; each run requests by themeIdx alone.
            json.put("idx", this.themeIdx);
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
                // If a null list was passed in, the replies go into a new ThemeReplyList held in
                // this task's field. Otherwise the given list is cleared, so the result replaces
                // earlier replies rather than extending them.
                if (this.replies == null) {
                    this.replies = new ThemeReplyList();
                }
                else {
                    this.replies.clear();
                }
                // The list is already cleared when items is read. A reply without an items array
                // therefore leaves the caller's list empty and loaded false.
                JSONArray jsonArray = json.getJSONArray("items");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    ThemeReply reply = new ThemeReply(item);
                    this.replies.add(reply);
                    // count equals the number of replies added, for example 5 for an items array
                    // of 5.
                    this.count++;
                }
                this.loaded = true;
            }
            else if (json.has("msg")) {
                Toast.makeText(this.context, json.getString("msg"), Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(this.context, "댓글을 불러오는 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            Toast.makeText(this.context, "댓글을 불러오는 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
        }
        if (this.callback != null) {
            this.callback.onComplete(this);
        }
    }
}
