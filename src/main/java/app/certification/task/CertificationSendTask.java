/*
 * Requests that a certification code be sent to a mobile number. doInBackground encrypts an action
 * payload carrying the number and signature with PayloadCipher keyed by AppConfig.token and posts
 * it as parameter "v". onPostExecute, on the UI thread, turns the JSON reply into message,
 * resultCode and certification before handing the task to the callback. The getters hold reply
 * values only after onComplete fires.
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

public class CertificationSendTask extends AsyncTask {
    private final Context context;
    private final String mobile;
    private final String signature;
    private final TaskCallback<CertificationSendTask> listener;

    /**
     * 2 means failure; only a "success" result changes it to 1, so any other result string, a
     * missing result or an unparsable body reports 2.
     */
    private int resultCode = 2;
    private String message = "인증번호 발송 중 오류가 발생하였습니다.";
    private Certification certification;

    public CertificationSendTask(Context context, String mobile, String signature, TaskCallback<CertificationSendTask> listener) {
        this.context = context;
        this.mobile = mobile;
        this.signature = signature;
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

    @Override
    protected Object doInBackground(Object[] objects) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("action", "certification");
            payload.put("actionType", "send");
            payload.put("mobile", mobile);
            payload.put("signature", signature);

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
            // Returning an empty string instead of null lets the cast in onPostExecute proceed;
            // the JSON parse then fails and the defaults remain.
            return "";
        }
    }

    @Override
    protected void onPostExecute(Object body) {
        super.onPostExecute(body);
        try {
            JSONObject json = new JSONObject((String)body);
            if (json.has("msg") == true) {
                message = json.optString("msg", message);
            }
            if (json.getString("result").equals("success") == true) {
                // certification is built only on success, so after a failure getCertification
                // returns null.
                certification = new Certification(json.optJSONObject("certification"));
                resultCode = 1;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        if (listener != null) {
            listener.onComplete(this);
        }
    }
}
