/*
 * Asks the service to delete the theme post with the given index and reports the result through a
 * TaskCallback. doInBackground sends the encrypted delete request and returns the response text.
 * On success, onPostExecute shows a confirmation toast and sets deleted; otherwise it shows the
 * server msg or a fixed error. It calls the callback whatever the outcome, so callers should check
 * isDeleted there.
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

public class ThemePostDeleteTask extends AsyncTask {
    private final TaskCallback<ThemePostDeleteTask> callback;
    private final Context context;
    private boolean deleted = false;
    private final int themeIdx;

    public ThemePostDeleteTask(Context context, int themeIdx, TaskCallback<ThemePostDeleteTask> callback) {
        this.context = context;
        this.themeIdx = themeIdx;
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
            json.put("actionType", "delete");
            json.put("idx", this.themeIdx);
            // Uses the same envelope as the other theme tasks: JSON encrypted with the
            // AppConfig.token cipher, encoded, and posted as parameter v.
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
            // A null result from a failed request, or a body without a result field, throws here.
            // It ends in the toast ending in .1 and leaves deleted false.
            JSONObject json = new JSONObject((String)result);
            if (json.getString("result").equals("success")) {
                Toast.makeText(this.context, "게시물을 삭제하였습니다.", Toast.LENGTH_SHORT).show();
                this.deleted = true;
            }
            else if (json.has("msg")) {
                Toast.makeText(this.context, json.getString("msg"), Toast.LENGTH_SHORT).show();
            }
            else {
                // The ".2" suffix marks a non-success reply that carried no msg.
                Toast.makeText(this.context, "게시물 삭제 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            Toast.makeText(this.context, "게시물 삭제 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
        }
        if (this.callback != null) {
            this.callback.onComplete(this);
        }
    }
}
