/*
 * Holds static state for the whole process: the application context captured in onCreate, a fixed
 * list of features this build supports, and a second list that setAvailableFeatures replaces.
 * checkFeatureSupport checks a list of needed features against both lists and returns SUPPORTED,
 * UPGRADE_NEEDED or UNSUPPORTED. onCreate also attaches AppLifecycleListener to
 * ProcessLifecycleOwner, so its ON_STOP handler fires when the whole app leaves the foreground.
 */
package com.fennovio.fennovio.Global;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.fennovio.fennovio.model.CompatibilityStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FennovioApplication extends Application {

    /**
     * Null until onCreate runs, so getAppContext returns null before the Application is created.
     */
    private static Context appContext;
    private static boolean demo;
    private static String versionName = "1.2.5";
    private static int versionCode = 1;

    private static List<String> supportedFeatures = new ArrayList<>(Arrays.asList(
            "core","excerpts","reasonings"));
    /**
     * Empty until setAvailableFeatures is called; that setter keeps the caller's list by
     * reference.
     */
    private static List<String> availableFeatures = new ArrayList<>();


    public static boolean isDemo() {
        return demo;
    }

    public static int getVersionCode() {
        return versionCode;
    }

    public static String getVersionName() {
        return versionName;
    }

    public static void setAvailableFeatures(List<String> features) {
        availableFeatures = features;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static List<String> getSupportedFeatures() {
        return supportedFeatures;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("FennovioApplication", "FennovioApplication onCreate called");

        FennovioApplication.appContext = getApplicationContext();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleListener());
    }


    public static boolean isSupportedFeature(String feature) {
        return supportedFeatures.contains(feature);
    }


    /**
     * Example: needed [core, quiz] returns UPGRADE_NEEDED when availableFeatures holds quiz, and
     * UNSUPPORTED when it does not; [core, excerpts] returns SUPPORTED, and so does an empty list.
     */
    public static CompatibilityStatus checkFeatureSupport(List<String> neededFeatures) {
        boolean isSupported = true;
        List<String> unsupportedFeatures = new ArrayList<>();
        for (String neededFeature : neededFeatures) {
            if(!FennovioApplication.isSupportedFeature(neededFeature)) {
                isSupported = false;
                unsupportedFeatures.add(neededFeature);
            }
        }

        if (isSupported) {
            return CompatibilityStatus.SUPPORTED;
        } else {
            for (String unsupportedFeature : unsupportedFeatures) {
                // A single missing feature that is also absent from availableFeatures makes the
                // whole result UNSUPPORTED.
                if (!availableFeatures.contains(unsupportedFeature)) {
                    return CompatibilityStatus.UNSUPPORTED;
                }
            }
            return CompatibilityStatus.UPGRADE_NEEDED;
        }
    }
}
