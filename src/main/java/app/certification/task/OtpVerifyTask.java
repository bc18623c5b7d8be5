/*
 * Verifies a one-time code against the certification record identified by idx. doInBackground
 * builds an "auth" payload, encrypts and encodes it with PayloadCipher under AppConfig.token,
 * posts it as parameter "v" and returns the raw reply. onPostExecute maps the reply's result onto
 * resultCode and message before notifying the callback with the task, so getResultCode and
 * getMessage are meant to be read from onComplete.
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

public class OtpVerifyTask extends AsyncTask {
    private final Context context;
    private final int idx;
    private final String otp;
    private final TaskCallback<OtpVerifyTask> listener;

    /**
     * Codes: 1 success, 2 error or unrecognised result, 3 for "empty", 4 for "invalid"; for
     * example a reply {"result":"invalid","msg":"..."} yields 4 with the server's msg.
     */
    private int resultCode = 2;
    private String message = "인증번호 확인 중 오류가 발생하였습니다.";
    private Certification certification;

    public OtpVerifyTask(Context context, int idx, String otp, TaskCallback<OtpVerifyTask> listener) {
        this.context = context;
        this.idx = idx;
        this.otp = otp;
        this.listener = listener;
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
            payload.put("actionType", "auth");
            // idx goes in as a JSON number, otp as a string.
            payload.put("idx", idx);
            payload.put("otp", otp);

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
            return "";
        }
    }

    @Override
    protected void onPostExecute(Object body) {
        super.onPostExecute(body);
        try {
            // A non-JSON or empty body throws here, skipping msg and result so the default message
            // and code 2 reach the callback.
            JSONObject json = new JSONObject((String)body);
            if (json.has("msg") == true) {
                message = json.optString("msg", message);
            }
            if (json.getString("result").equals("success") == true) {
                certification = new Certification(json.optJSONObject("certification"));
                resultCode = 1;
            }
            else if (json.getString("result").equals("empty") == true) {
                resultCode = 3;
            }
            else if (json.getString("result").equals("invalid") == true) {
                resultCode = 4;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        // Called even after a parse failure, so whenever a listener is set it receives a result
        // code.
        if (listener != null) {
            listener.onComplete(this);
        }
    }
}
