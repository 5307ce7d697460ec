// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID). There is no Google
// backend here: the token is made on this device (a random UUID, plain ASCII with no '"' or '\'),
// generated once and kept in the app's SharedPreferences, and handed to listeners through a real
// play-services Task completed on the main looper.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.fennovio.fennovio.Global.FennovioApplication;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREFS_NAME = "firebase_instance_id_stand_in";
    private static final String KEY_TOKEN = "token";

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    /** Used only while no application context exists. */
    private static String fallbackToken;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final TaskCompletionSource<InstanceIdResult> source = new TaskCompletionSource<>();
        final InstanceIdResult result = new InstanceIdResult(getToken());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                source.setResult(result);
            }
        });
        return source.getTask();
    }

    public synchronized String getToken() {
        Context context = FennovioApplication.getAppContext();
        if (context == null) {
            if (fallbackToken == null) {
                fallbackToken = newToken();
            }
            return fallbackToken;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = newToken();
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }

    private static String newToken() {
        return UUID.randomUUID().toString();
    }
}
