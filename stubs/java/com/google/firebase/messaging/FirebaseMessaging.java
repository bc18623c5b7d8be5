// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: getToken() gives this install's registration
// token, made once and kept in preferences. As the real one, it fails while the device has no network.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

import tasks.Task;
import tasks.TaskSource;

public class FirebaseMessaging {
    private static final String PREFS = "com.google.firebase.messaging";
    private static final String KEY_TOKEN = "token";
    private static FirebaseMessaging instance;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** getInstance() takes no context: the process's application is asked for through ActivityThread. */
    private static Context application() {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app != null) {
                return app;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application to run Firebase in", e);
        }
        throw new IllegalStateException("No application to run Firebase in");
    }

    public Task<String> getToken() {
        TaskSource<String> source = new TaskSource<>();
        Context appContext = application();
        if (!isOnline(appContext)) {
            source.setException(new IOException("SERVICE_NOT_AVAILABLE"));
            return source.getTask();
        }
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        synchronized (FirebaseMessaging.class) {
            String token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                // Firebase Cloud Messaging gets the registration token from its servers; this stub
                // makes a random 48-byte token on the device, so no server has registered it.
                byte[] bytes = new byte[48];
                new SecureRandom().nextBytes(bytes);
                token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                prefs.edit().putString(KEY_TOKEN, token).commit();
            }
            source.setResult(token);
        }
        return source.getTask();
    }

    private static boolean isOnline(Context appContext) {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
