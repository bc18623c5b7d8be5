/*
 * Deletes a single reply by its index on the service and reports through a TaskCallback once
 * onPostExecute has run on the UI thread. The background step posts the encrypted replyDelete
 * request. The result step marks deleted on success and picks the toast text, preferring a server
 * msg whenever one is present. It then always invokes the callback.
 */
package app.theme;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import callback.TaskCallback;
import network.HttpRequest;
import network.PayloadCipher;
import config.AppConfig;

import org.json.JSONObject;

public class ThemeReplyDeleteTask extends AsyncTask {
    private final TaskCallback<ThemeReplyDeleteTask> callback;
    private final Context context;
    private boolean deleted = false;
    private final int replyIdx;

    public ThemeReplyDeleteTask(Context context, int replyIdx, TaskCallback<ThemeReplyDeleteTask> callback) {
        this.context = context;
        this.replyIdx = replyIdx;
        this.callback = callback;
    }

    public boolean isDeleted() {
        return this.deleted;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            JSONObject json = new JSONObject();
            json.put("action", "theme");
            json.put("actionType", "replyDelete");
            json.put("idx", this.replyIdx);
            // The request JSON carries the reply index under idx. It is encrypted with the
            // AppConfig.token cipher, encoded and sent as parameter v.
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
                // Unlike a theme post deletion, a successful reply deletion shows the server msg
                // when the reply has one, and falls back to the fixed confirmation text otherwise.
                if (json.has("msg")) {
                    Toast.makeText(this.context, json.getString("msg"), Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(this.context, "댓글을 삭제하였습니다.", Toast.LENGTH_SHORT).show();
                }
                // deleted becomes true after either toast, so callers rely on isDeleted rather
                // than on which message appeared.
                this.deleted = true;
            }
            else if (json.has("msg")) {
                Toast.makeText(this.context, json.getString("msg"), Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(this.context, "댓글 삭제 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception exception) {
            // Reached on a null or unparseable response; deleted stays false.
            exception.printStackTrace();
            Toast.makeText(this.context, "댓글 삭제 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
        }
        if (this.callback != null) {
            this.callback.onComplete(this);
        }
    }
}
