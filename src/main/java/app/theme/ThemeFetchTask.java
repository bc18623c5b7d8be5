/*
 * Fetches one theme by index from the service in the background and hands the outcome to a
 * TaskCallback on the UI thread. doInBackground sends an encrypted JSON request and returns the
 * raw response text. onPostExecute parses it, stores the Theme and sets loaded on success, and
 * shows a toast otherwise. It calls the callback in every case, so callers read isLoaded and
 * getTheme inside onComplete.
 */
package app.theme;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import callback.TaskCallback;
import network.HttpRequest;
import network.PayloadCipher;
import config.AppConfig;

import kr.co.dratavik.app.theme.model.Theme;

import org.json.JSONObject;

public class ThemeFetchTask extends AsyncTask {
    private final TaskCallback<ThemeFetchTask> callback;
    private final Context context;
    private boolean loaded = false;
    private Theme theme;
    private final int themeIdx;

    public ThemeFetchTask(Context context, int themeIdx, TaskCallback<ThemeFetchTask> callback) {
        this.context = context;
        this.themeIdx = themeIdx;
        this.callback = callback;
    }

    public Theme getTheme() {
        return this.theme;
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            JSONObject json = new JSONObject();
            json.put("action", "theme");
            json.put("actionType", "get");
            json.put("idx", this.themeIdx);
            // The JSON request is encrypted with a cipher keyed by AppConfig.token, then encoded,
            // and sent as the single form parameter v.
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
            // Returning null makes the parse in onPostExecute throw, so a network failure surfaces
            // as the catch-branch toast ending in .1.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        try {
            // Only a body that parses as a JSON object with a result field gets past this point;
            // anything else goes to the catch and leaves theme null.
            JSONObject json = new JSONObject((String)result);
            if (json.getString("result").equals("success")) {
                this.theme = new Theme(json.optJSONObject("item"));
                // If the reply has no item object, optJSONObject returns null and that null is
                // what the Theme constructor receives.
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
