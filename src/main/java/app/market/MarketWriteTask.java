/*
 * Posts a new market entry, with optional images, while a cancellable progress dialog is shown.
 * onPreExecute opens the dialog. doInBackground sends the encrypted fields plus each image as a
 * file part and returns the response text, or null if anything throws. onPostExecute parses it,
 * sets uploaded on success and dismisses the dialog. Cancelling through the dialog button leads to
 * onCancelled instead, which also dismisses the dialog; the callback runs on both paths, so
 * callers check isUploaded.
 */
package app.market;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import config.AppConfig;

import callback.TaskCallback;

import network.HttpRequest;
import network.PayloadCipher;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class MarketWriteTask extends AsyncTask<Void, Void, String> {
    private final Context context;
    private final String category;
    private final String content;
    /**
     * Maps a name to each image file. The LinkedHashMap keeps insertion order, which fixes the img
     * index each file receives; null values are allowed and skipped.
     */
    private final LinkedHashMap<String, File> images;
    private final double latitude;
    private final double longitude;
    private final TaskCallback<MarketWriteTask> callback;

    private boolean uploaded = false;

    /**
     * Created in onPreExecute and dismissed in onCancelled or onPostExecute, so it already exists
     * when either of them runs.
     */
    private ProgressDialog progressDialog;

    public MarketWriteTask(Context context, String category, String content, LinkedHashMap<String, File> images, double latitude, double longitude, TaskCallback<MarketWriteTask> callback) {
        this.context = context;
        this.category = category;
        this.content = content;
        this.images = images;
        this.latitude = latitude;
        this.longitude = longitude;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        this.progressDialog = new ProgressDialog(this.context);
        this.progressDialog.setMessage("데이터를 서버로 전송중입니다.");
        this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "취소", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel(true) may interrupt the background thread, and AsyncTask then calls
                // onCancelled rather than onPostExecute, so uploaded stays false.
                MarketWriteTask.this.cancel(true);
            }
        });
        this.progressDialog.show();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        this.progressDialog.dismiss();

        if (this.callback != null) {
            this.callback.onComplete(this);
        }
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        // A null response or a malformed reply falls through to the catch and its generic error
        // toast; the dialog is still dismissed after it.
        try {
            JSONObject json = new JSONObject(s);
            if (json.getString("result").equals("success")) {
                Toast.makeText(this.context, "게시물을 등록하였습니다.", Toast.LENGTH_SHORT).show();
                this.uploaded = true;
            } else {
                if (json.has("msg")) {
                    Toast.makeText(this.context, json.getString("msg"), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this.context, "게시물 등록 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT).show();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this.context, "게시물 등록 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
        }

        // Dismissed after the toasts so that it closes on every outcome of the parse.
        this.progressDialog.dismiss();

        if (this.callback != null) {
            this.callback.onComplete(this);
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            JSONObject json = new JSONObject();
            json.put("action", "market");
            json.put("actionType", "write");
            json.put("category", this.category);
            // The text is URL-encoded before going into the JSON, separately from encryption.
            json.put("content", URLEncoder.encode(content, "UTF-8"));
            json.put("latitude", this.latitude);
            json.put("longitude", this.longitude);

            PayloadCipher cipher = new PayloadCipher(AppConfig.token);
            String payload = PayloadCipher.encode(cipher.encrypt(json.toString()));
            HttpRequest request = new HttpRequest(this.context);
            request.setUrl("https://app.market-board.example/");
            request.setCookieDomain(".market-board.example");
            request.setSecure(true);
            request.addParam("v", payload);
            // With a null or empty map, only the v parameter is sent.
            if (this.images != null && this.images.size() > 0) {
                Iterator<String> iterator = this.images.keySet().iterator();
                // index grows only for non-null files, so part names stay consecutive: keys a
                // (null), b, c become img[0],b and img[1],c.
                int index = 0;
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (this.images.get(key) != null) {
                        request.addFile("img[" + index + "]," + key, new FileInputStream(this.images.get(key)));
                        index++;
                    }
                }
            }
            request.execute();
            return request.getResponse();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean isUploaded() {
        return this.uploaded;
    }
}
