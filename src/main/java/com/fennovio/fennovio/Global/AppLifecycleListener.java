package com.fennovio.fennovio.Global;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.fennovio.fennovio.network.ServerClient;

/**
 * Observes the whole process, because FennovioApplication registers it with ProcessLifecycleOwner.
 * So ON_STOP means no activity of the app is visible any more, not that one screen stopped.
 */
public class AppLifecycleListener implements LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground(){
        Log.i("AppLifecycleListener", "App moved to background");

        Context context = FennovioApplication.getAppContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean classroomModeIsOn = preferences.getBoolean("classroom_mode", false);
        // In classroom mode, leaving the app ends the session. The preference defaults to off, so
        // nothing happens if it was never set.
        if (classroomModeIsOn) {
            ServerClient.logout(context);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground(){
        Log.i("AppLifecycleListener", "App moved to foreground");
    }
}
