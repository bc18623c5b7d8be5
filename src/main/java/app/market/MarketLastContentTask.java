/*
 * Fetches the latest content for one category from the market server in the background.
 * doInBackground builds an encrypted request and returns the response text, or null if anything
 * throws. onPostExecute parses that text on the main thread and stores the content, setting
 * loaded, only on a success result. It then calls the callback, which reads isLoaded and
 * getContent.
 */
package app.market;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import config.AppConfig;

import callback.TaskCallback;

import network.HttpRequest;
import network.PayloadCipher;

import org.json.JSONObject;

public class MarketLastContentTask extends AsyncTask<Void, Void, String> {
    private final Context context;
    private final String category;
    private final TaskCallback<MarketLastContentTask> callback;

    /**
     * loaded and content are set together and only on success, so content stays null before that
     * and after any failure.
     */
    private boolean loaded = false;
    private String content;

    public MarketLastContentTask(Context context, String category, TaskCallback<MarketLastContentTask> callback) {
        this.context = context;
        this.category = category;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        try {
            JSONObject json = new JSONObject(s);
            if (json.getString("result").equals("success")) {
                // A success reply without a content key gives an empty string rather than null.
                this.content = json.optString("content", "");
                this.loaded = true;
            } else {
                // Unlike the other market tasks, a failure without msg and a parse error show no
                // toast here; they only leave loaded false.
                if (json.has("msg")) {
                    Toast.makeText(this.context, json.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        if (this.callback != null) {
            this.callback.onComplete(this);
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            JSONObject json = new JSONObject();
            json.put("action", "market");
            json.put("actionType", "getLastContent");
            json.put("category", this.category);

            PayloadCipher cipher = new PayloadCipher(AppConfig.token);
            String payload = PayloadCipher.encode(cipher.encrypt(json.toString()));
            HttpRequest request = new HttpRequest(this.context);
            request.setUrl("https://app.market-board.example/");
            request.setCookieDomain(".market-board.example");
            request.setSecure(true);
            request.addParam("v", payload);
            request.execute();
            return request.getResponse();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public String getContent() {
        return content;
    }
}
