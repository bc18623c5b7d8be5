/*
 * Fetches the app's startup configuration from the server and copies it into AppConfig and
 * preferences. onPreExecute shows a progress dialog, doInBackground posts a plain "setup" request,
 * and onPostExecute stores the returned token, image URLs, list sizes, theme list, clock offset
 * and feature flags, then may show a toast, a notice dialog or an update dialog. The loaded flag
 * tells the callback whether parsing completed. Both completion paths dismiss the dialog and then
 * call the callback.
 */
package app.server;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import kr.co.dratavik.app.R;

import org.json.JSONObject;

import config.AppConfig;
import callback.TaskCallback;
import text.StringUtils;
import network.HttpRequest;

public class SetupTask extends AsyncTask<Void, Void, String> {

    private final Context context;
    private final TaskCallback<SetupTask> callback;
    private ProgressDialog progressDialog;

    /**
     * True only when every step of onPostExecute ran without an exception; stays false on cancel
     * or on a bad reply.
     */
    private boolean loaded = false;

    public SetupTask(Context context, TaskCallback<SetupTask> callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Updates the in-memory token used by the encrypted tasks and persists it under "TOKEN";
     * commit writes synchronously before returning.
     */
    private void saveToken(String token) {
        AppConfig.token = token;
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putString("TOKEN", token);
        prefs.commit();
    }

    @Override
    protected String doInBackground(Void... params) {

        HttpRequest request = new HttpRequest(context);
        request.setUrl("https://app.exampleapp.example/");
        request.setCookieDomain(".exampleapp.example");
        request.setSecure(true);
        // Sent as plain parameters without PayloadCipher, since the token that keys the cipher
        // arrives in this very reply.
        request.addParam("action", "setup");
        request.addParam("app", "exampleapp");
        request.execute();

        return request.getResponse();

    }

    public boolean isLoaded() {
        return loaded;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        try {

            JSONObject json = new JSONObject(result);

            // A missing token is stored as an empty string, replacing any earlier value.
            String token = json.optString("token", "");
            saveToken(token);

            AppConfig.profileImgUrl = json.optString("profileImgUrl", "");
            AppConfig.profileSubImgUrl = json.optString("profileSubImgUrl", "");
            AppConfig.talkImgUrl = json.optString("talkImgUrl", "");
            AppConfig.marketImgUrl = json.optString("marketImgUrl", "");
            AppConfig.consultImgUrl = json.optString("consultImgUrl", "");
            AppConfig.themeImgUrl = json.optString("themeImgUrl", "");
            AppConfig.chatImgUrl = json.optString("chatImgUrl", "");
            // List sizes default to 100 when the server omits them.
            AppConfig.talkListCnt = json.optInt("talkListCnt", 100);
            AppConfig.marketListCnt = json.optInt("marketListCnt", 100);
            AppConfig.consultListCnt = json.optInt("consultListCnt", 100);
            AppConfig.themeListCnt = json.optInt("themeListCnt", 100);
            AppConfig.peopleListCnt = json.optInt("peopleListCnt", 100);

            // The list is reused and cleared rather than replaced, so holders of the old reference
            // see the new themes.
            if(AppConfig.themes == null) {
                AppConfig.themes = new ArrayList<>();
            }
            else {
                AppConfig.themes.clear();
            }

            // Themes come as one string joined by "///"; "a///b" yields two entries, and a missing
            // key gives "" which splits into one empty entry.
            AppConfig.themes.addAll(Arrays.asList(json.optString("themes").split("///")));
            AppConfig.themeWriteNotice = json.optString("themeWriteNotice", "");
            // Server time minus local time: a server clock 1500 ms ahead gives 1500, to be added
            // to local time for server time.
            AppConfig.timeOffset = json.optLong("timeInMillis", 0) - new Date().getTime();
            AppConfig.messageChoco = json.optInt("messageChoco", 3);
            AppConfig.messageThemeChoco = json.optInt("messageThemeChoco", 9);
            AppConfig.talkEventChoco = json.optInt("talkEventChoco", 3);
            AppConfig.talkColorChoco = json.optInt("talkColorChoco", 300);
            AppConfig.themeReplyChoco = json.optInt("themeReplyChoco", 3);
            // These flags keep their current values when the reply omits them.
            AppConfig.isShowTalkTab = json.optBoolean("isShowTalkTab", AppConfig.isShowTalkTab);
            AppConfig.isShowConsultTab = json.optBoolean("isShowConsultTab", AppConfig.isShowConsultTab);
            AppConfig.isShowTalkColor = json.optBoolean("isShowTalkColor", AppConfig.isShowTalkColor);

            if(json.has("toast")) {

                Toast.makeText(context, json.getString("toast"), Toast.LENGTH_SHORT).show();
            }

            if(json.has("notice")) {

                // getBoolean throws if "isFinish" is absent, which jumps to the catch block, shows
                // the error toast and leaves loaded false.
                final boolean isFinish = json.getBoolean("isFinish");
                final String noticeUrl = json.optString("noticeUrl", "");
                AlertDialog dialog = new AlertDialog.Builder(context).setCancelable(false).setTitle(R.string.app_name).setMessage(json.getString("notice")).setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if(!StringUtils.isBlank(noticeUrl)) {

                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(noticeUrl)));
                        }
                        // Closing the app casts the context, so this path needs an Activity
                        // context.
                        if(isFinish) {
                            ((Activity) context).finish();
                        }
                    }
                }).create();
                dialog.show();
            }
            else if(json.has("version") || json.has("packageName")) {

                // The installed version is compared with the server's, so 22 against 21 triggers
                // the dialog. A packageName different from this app's also triggers it.
                int appVersion = app.utils.CommonUtils.getAppVersionCode(context);
                int version = json.optInt("version", appVersion);
                // Defaulting to this app's package name means a missing key never causes a
                // mismatch.
                String packageName = json.optString("packageName", context.getPackageName());
                final String updateUrl = json.optString("updateUrl", null);

                // An empty packageName skips the mismatch test, leaving only the version
                // comparison.
                if(appVersion < version || (!packageName.isEmpty() && !packageName.equals(context.getPackageName()))) {
                    AlertDialog dialog = new AlertDialog.Builder(context).setCancelable(false).setTitle("업데이트 알림").setMessage("업데이트 버전이 있습니다.").setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((updateUrl != null && updateUrl.length() > 0) ? updateUrl : "market://details?id=" + packageName)));
                        }
                    }).setNegativeButton("취소", null).create();
                    dialog.show();
                }
            }

            loaded = true;

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "접속 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
        }

        // Runs after both success and error, so the dialog always closes before the callback.
        progressDialog.dismiss();

        // call back.
        if(callback != null) {
            callback.onComplete(this);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // After cancel(true) onPostExecute is skipped, so nothing is stored, loaded stays false,
        // and the callback still runs.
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
        progressDialog.setMessage("서버에 접속 중입니다...");
        // Back presses are ignored; this button is the only way to abort setup.
        progressDialog.setCancelable(false);
        progressDialog.setButton(Dialog.BUTTON_NEGATIVE, "취소", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancel(true);
            }
        });

        progressDialog.show();
    }
}
