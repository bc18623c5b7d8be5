/*
 * Deletes one market post on the server in the background and reports the outcome on the main
 * thread. doInBackground sends an encrypted request naming the post and returns the raw response
 * text, or null if anything throws. onPostExecute parses that text, shows a toast and sets the
 * deleted flag only on a success result. It then hands the task to the callback, which reads
 * isDeleted.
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

public class MarketDeleteTask extends AsyncTask<Void, Void, String> {
    private final Context context;
    private final int postId;
    private final TaskCallback<MarketDeleteTask> callback;

    /**
     * Stays false unless the server answered with result success, so the callback can test it
     * after either outcome.
     */
    private boolean deleted = false;

    public MarketDeleteTask(Context context, int postId, TaskCallback<MarketDeleteTask> callback) {
        this.context = context;
        this.postId = postId;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        // A null response from a failed request, malformed JSON or a missing result key all land
        // in the catch below, which shows the generic error toast.
        try {
            JSONObject json = new JSONObject(s);
            if (json.getString("result").equals("success")) {
                Toast.makeText(this.context, "게시물을 삭제하였습니다.", Toast.LENGTH_SHORT).show();
                this.deleted = true;
            } else {
                // On a non-success result, the server's msg text is shown when present; otherwise
                // a fixed error toast is shown.
                if (json.has("msg")) {
                    Toast.makeText(this.context, json.getString("msg"), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this.context, "게시물 삭제 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT).show();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this.context, "게시물 삭제 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
        }

        // Reached after every branch above, because the catch takes parse errors, so the callback
        // hears about failures as well as success.
        if (this.callback != null) {
            this.callback.onComplete(this);
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            JSONObject json = new JSONObject();
            json.put("action", "market");
            json.put("actionType", "delete");
            json.put("idx", this.postId);

            // The request JSON is encrypted with AppConfig.token, encoded, and sent as the
            // single "v" parameter.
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

    public boolean isDeleted() {
        return deleted;
    }
}
