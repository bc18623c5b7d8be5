/*
 * Logs this device in to the app's server on a background thread and turns the reply into a status
 * code plus updated shared state. onPreExecute shows a progress dialog, doInBackground gathers
 * device, phone, email and location details into a JSON object, encrypts it with PayloadCipher
 * keyed by AppConfig.token and posts it. onPostExecute parses the reply, fills the UserAccount
 * singleton and AppConfig flags on success, and shows a toast otherwise. Both onPostExecute and
 * onCancelled dismiss the dialog and then hand the task to the callback, which reads the result
 * through the getters.
 */
package app.server;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import kr.co.dratavik.app.common.model.UserAccount;

import org.json.JSONObject;

import config.AppConfig;
import callback.TaskCallback;
import network.HttpRequest;
import network.PayloadCipher;

public class LoginTask extends AsyncTask<Void, Void, String> {

    private final Context context;
    /**
     * Shared singleton: its coordinates are read when building the request and its fields are
     * overwritten by fromJson on a successful reply.
     */
    private final UserAccount account = UserAccount.getInstance();
    private final String registId;
    private final TaskCallback<LoginTask> callback;

    private ProgressDialog progressDialog;

    /**
     * Stays 2 unless the reply says "success" (0) or "profile" (1); block, failure, parse errors
     * and cancellation all leave it at 2.
     */
    private int status = 2;
    private boolean showWriteActivity = false;
    private boolean showEventDialog = false;

    public LoginTask(Context context, String registId, TaskCallback<LoginTask> callback) {

        this.context = context;
        this.registId = registId;
        this.callback = callback;
    }

    @SuppressLint("MissingPermission")
    @Override
    protected String doInBackground(Void... params) {

        try {

            // Setting
            String device = android.os.Build.PRODUCT;
            // Falls back to a fixed label so the "device" field is never null.
            if(device == null) {
                device = "android";
            }

            int version = app.utils.CommonUtils.getAppVersionCode(context);

            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId;
            // Any exception from getDeviceId is swallowed and leaves null, so the ANDROID_ID
            // fallback below still runs.
            try {
                deviceId = manager.getDeviceId();
            } catch (Exception e) {
                deviceId = null;
                e.printStackTrace();
            }

            if(deviceId == null) {
                // IMEI 읽지 못했을 경우 ANDROID_ID로 DeviceId 대체
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }

            String mobile = app.utils.CommonUtils.getPhoneNumber(context);

            // Maps the SIM operator code to a carrier label by substring test, checked in order,
            // so a code containing both "05" and "08" gets the first label; a code matching none
            // leaves the label empty.
            String op = manager.getSimOperator();
            String mobileCompany = "";
            if(op.contains("05")) {
                mobileCompany = "SKT";
            }
            else if (op.contains("08") || op.contains("02") || op.contains("04")) {
                mobileCompany = "KT";
            }
            else if (op.contains("06")) {
                mobileCompany = "LGT";
            }

            String country = manager.getNetworkCountryIso();

            String email = app.utils.CommonUtils.getDeviceEmail(context);
            boolean autoFocus = app.utils.CommonUtils.hasAutoFocusCamera();

            // Data
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "login");
            jsonObject.put("deviceId", deviceId);
            jsonObject.put("latitude", account.latitude);
            jsonObject.put("longitude", account.longitude);
            jsonObject.put("email", email);
            jsonObject.put("mobileCompany", mobileCompany);
            jsonObject.put("mobile", mobile);
            jsonObject.put("device", device);
            jsonObject.put("app", "exampleapp");
            jsonObject.put("version", version);
            jsonObject.put("country", country);
            jsonObject.put("deviceInfo", autoFocus ? "autoFocusY" : "autoFocusN");

            // The cipher key is AppConfig.token, which SetupTask.saveToken sets, so setup has to
            // finish before this request can be encrypted with the server's key.
            PayloadCipher engine = new PayloadCipher(AppConfig.token);
            String cipherText = engine.encrypt(jsonObject.toString());
            // The encrypted JSON is encoded again so it can travel as the single form parameter
            // "v".
            String payloadValue = PayloadCipher.encode(cipherText);

            HttpRequest request = new HttpRequest(context);
            request.setUrl("https://app.exampleapp.example/");
            request.setCookieDomain(".exampleapp.example");
            request.setSecure(true);
            request.addParam("v", payloadValue);
            // registId is sent as its own plain parameter, outside the encrypted payload.
            request.addParam("registId", registId);
            request.execute();

            return request.getResponse();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure above returns an empty string, which then fails JSON parsing in
        // onPostExecute and shows the "1" error toast.
        return "";
    }

    public int getLoginStatus() {
        return status;
    }

    public boolean getShowEventDialog() {
        return showEventDialog;
    }

    public boolean getShowWriteActivity() {
        return showWriteActivity;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        try {

            JSONObject json = new JSONObject(result);

            if(json.getString("result").equals("success")) {

                account.fromJson(json);
                showWriteActivity = json.optBoolean("isShowTalkWriteActivity", false);
                showEventDialog = json.optBoolean("isShowTalkEventDialog", false);
                // Defaulting to the current value keeps the earlier flag when the reply omits the
                // key.
                AppConfig.isShowTalkTab = json.optBoolean("isShowTalkTab", AppConfig.isShowTalkTab);
                AppConfig.isShowConsultTab = json.optBoolean("isShowConsultTab", AppConfig.isShowConsultTab);
                status = 0;

            }
            else if (json.getString("result").equals("profile")) {

                status = 1;

            }
            else if(json.getString("result").equals("block")) {

                // Blocked and failure replies only show the server's message; status stays 2.
                Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
            }
            else if(json.getString("result").equals("failure") && json.has("msg")) {

                Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
            }
            else {
                // Any other result value, or a failure reply without "msg", gets the "2" error
                // toast.
                Toast.makeText(context, "접속 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT).show();
            }
        }
        catch(Exception e) {

            e.printStackTrace();
            Toast.makeText(context, "접속 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
        }

        // The dialog is dismissed before the callback, so the caller sees the final status with
        // the dialog already closed.
        progressDialog.dismiss();

        // call back.
        if(callback != null) {
            callback.onComplete(this);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Reached after the dialog's cancel button; onPostExecute does not run, status is still 2,
        // and the callback is still notified.
        progressDialog.dismiss();

        // call back.
        if(callback != null) {
            callback.onComplete(this);
        }
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("프로필 정보를 불러오는 중입니다..");
        // Back and outside touches cannot close the dialog; only the negative button, which calls
        // cancel(true), ends it early and routes completion to onCancelled.
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "취소", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancel(true);
            }
        });

        progressDialog.show();
    }
}
