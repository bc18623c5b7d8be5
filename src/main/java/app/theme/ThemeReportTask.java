/*
 * Sends a replyReport request to the service and shows the outcome as a toast. The constructor
 * captures the target id, content, message and index. doInBackground URL-encodes the free text,
 * encrypts the request and posts it. onPostExecute sets reported on success and always notifies
 * the TaskCallback.
 */
package app.theme;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import callback.TaskCallback;
import network.HttpRequest;
import network.PayloadCipher;
import config.AppConfig;

import java.net.URLEncoder;

import org.json.JSONObject;

public class ThemeReportTask extends AsyncTask {
    private final TaskCallback<ThemeReportTask> callback;
    private final String content;
    private final Context context;
    private final int idx;
    private final String message;
    private boolean reported = false;
    private final String targetId;

    public ThemeReportTask(Context context, String targetId, String content, String message, int idx, TaskCallback<ThemeReportTask> callback) {
        this.context = context;
        this.targetId = targetId;
        this.content = content;
        this.message = message;
        this.idx = idx;
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            JSONObject json = new JSONObject();
            json.put("action", "theme");
            json.put("actionType", "replyReport");
            // targetid goes in as given, while content and message are URL-encoded as UTF-8. A
            // null content or message throws in URLEncoder, and the task then finishes with a null
            // response.
            json.put("targetid", this.targetId);
            json.put("content", URLEncoder.encode(this.content, "UTF-8"));
            json.put("message", URLEncoder.encode(this.message, "UTF-8"));
            json.put("idx", this.idx);
            String payload = PayloadCipher.encode(new PayloadCipher(AppConfig.token).encrypt(json.toString()));
            // The CookieSyncManager instance is created here, on the background thread, before the
            // HTTP request is built.
            CookieSyncManager.createInstance(this.context);
            HttpRequest httpRequest = new HttpRequest(this.context);
            httpRequest.setUrl("https://app.service.example/");
            httpRequest.setCookieDomain(".service.example");
            httpRequest.setSecure(true);
            httpRequest.addParam("v", payload);
            httpRequest.execute();
            // The raw response text goes to onPostExecute. There, anything that does not parse as
            // a JSON object with a result field shows the toast ending in .1.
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
                Toast.makeText(this.context, "게시물을 신고하였습니다.", Toast.LENGTH_SHORT).show();
                // reported flips only on an explicit success result; the server msg and fallback
                // branches leave it false.
                this.reported = true;
            }
            else if (json.has("msg")) {
                Toast.makeText(this.context, json.getString("msg"), Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(this.context, "게시물 신고 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            Toast.makeText(this.context, "게시물 신고 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
        }
        if (this.callback != null) {
            this.callback.onComplete(this);
        }
    }
}
