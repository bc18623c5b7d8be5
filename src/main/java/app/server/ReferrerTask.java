/*
 * Reports an install referrer to the app's server in the background. doInBackground builds a JSON
 * object with the action "referrer", a device ID (IMEI or ANDROID_ID fallback), the device email,
 * the app version and the given type and referrer values, encrypts it with PayloadCipher keyed by
 * AppConfig.token, and posts it as the "v" parameter. No dialog is shown, and onPostExecute does
 * not inspect the reply; it only passes the task to the callback.
 */
package app.server;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.json.JSONObject;

import config.AppConfig;
import callback.TaskCallback;
import app.utils.CommonUtils;
import network.HttpRequest;
import network.PayloadCipher;

public class ReferrerTask extends AsyncTask<Void, Void, String> {

    private final Context context;
    private final TaskCallback<ReferrerTask> callback;

    /**
     * Type and referrer are set once in the constructor and copied unchanged into the payload.
     */
    private String type;
    private String referrer;

    public ReferrerTask(Context context,
                        String type,
                        String referrer,
                        TaskCallback<ReferrerTask> callback) {

        this.context = context;
        this.type = type;
        this.referrer = referrer;
        this.callback = callback;
    }

    @SuppressLint("MissingPermission")
    @Override
    protected String doInBackground(Void... params) {

        try {

            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId;
            try {
                deviceId = manager.getDeviceId();
            } catch (Exception e) {
                deviceId = null;
                e.printStackTrace();
            }

            // Same device ID rule as LoginTask, so both requests identify the device the same way.
            if(deviceId == null) {
                // IMEI 읽지 못했을 경우 ANDROID_ID로 DeviceId 대체
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }

            String email = CommonUtils.getDeviceEmail(context);
            int version = CommonUtils.getAppVersionCode(context);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "referrer");
            jsonObject.put("deviceId", deviceId);
            jsonObject.put("email", email);
            jsonObject.put("app", "exampleapp");
            jsonObject.put("version", version);
            jsonObject.put("type", type);
            jsonObject.put("referrer", referrer);

            // Relies on AppConfig.token already holding the key saved by SetupTask.
            PayloadCipher engine = new PayloadCipher(AppConfig.token);
            String cipherText = engine.encrypt(jsonObject.toString());
            String payloadValue = PayloadCipher.encode(cipherText);

            HttpRequest request = new HttpRequest(context);
            request.setUrl("https://app.exampleapp.example/");
            request.setCookieDomain(".exampleapp.example");
            request.setSecure(true);
            request.addParam("v", payloadValue);
            request.execute();

            return request.getResponse();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Network or JSON errors yield an empty string; since the result is never parsed, the
        // caller cannot tell success from failure.
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // call back.
        if(callback != null) {
            // The callback receives the task itself rather than the response.
            callback.onComplete(this);
        }
    }
}
