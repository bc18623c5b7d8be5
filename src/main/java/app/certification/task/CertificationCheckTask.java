/*
 * Asks the server, from a background thread, whether the current session already has a
 * certification, then parses the JSON reply on the UI thread and hands the task itself to the
 * callback. doInBackground wraps a fixed check action in a PayloadCipher-encrypted, encoded "v"
 * parameter and returns the raw response. onPostExecute then fills message, certification,
 * userMobile and resultCode, which the getters expose once onComplete fires; until then they hold
 * their defaults.
 */
package app.certification.task;

import android.content.Context;
import android.os.AsyncTask;

import config.AppConfig;

import callback.TaskCallback;

import kr.co.dratavik.app.certification.model.Certification;

import network.HttpRequest;
import network.PayloadCipher;

import org.json.JSONObject;

public class CertificationCheckTask extends AsyncTask {
    private final Context context;
    private final TaskCallback<CertificationCheckTask> listener;

    /**
     * 3 means error and stays unless the reply's result is "success" (1) or "request" (2).
     */
    private int resultCode = 3;
    private String message = "인증 확인 중 오류가 발생하였습니다.";
    private Certification certification;
    private String userMobile;

    public CertificationCheckTask(Context context, TaskCallback<CertificationCheckTask> listener) {
        this.context = context;
        this.listener = listener;
    }

    public Certification getCertification() {
        return certification;
    }
    public String getMessage() {
        return message;
    }
    public int getResultCode() {
        return resultCode;
    }
    public String getUserMobile() {
        return userMobile;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("action", "certification");
            payload.put("actionType", "check");

            PayloadCipher cipher = new PayloadCipher(AppConfig.token);
            String encrypted = PayloadCipher.encode(cipher.encrypt(payload.toString()));

            HttpRequest request = new HttpRequest(context);
            request.setUrl("https://app.messenger.example/");
            request.setCookieDomain(".messenger.example");
            request.setSecure(true);
            request.addParam("v", encrypted);
            request.execute();

            return request.getResponse();
        } catch (Exception ex) {
            // An empty body makes the JSONObject constructor in onPostExecute throw, so every
            // default survives and the callback still runs with resultCode 3.
            return "";
        }
    }

    @Override
    protected void onPostExecute(Object body) {
        super.onPostExecute(body);
        try {
            // Optional fields are read before result, so when result is missing or unknown they
            // can already hold server values while resultCode stays 3.
            JSONObject json = new JSONObject((String)body);
            if (json.has("msg") == true) {
                message = json.optString("msg", message);
            }
            if (json.has("certification") == true) {
                certification = new Certification(json.optJSONObject("certification"));
            }
            if (json.has("userMobile") == true) {
                userMobile = json.optString("userMobile", userMobile);
            }
            if (json.getString("result").equals("success") == true) {
                resultCode = 1;
            }
            else if (json.getString("result").equals("request") == true) {
                resultCode = 2;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        // Runs whether parsing succeeded or not.
        if (listener != null) {
            listener.onComplete(this);
        }
    }
}
