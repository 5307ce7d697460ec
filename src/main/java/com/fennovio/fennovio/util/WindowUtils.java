/*
 * Adjusts an activity's status bar appearance and caps a window's width at 600 dp, converting
 * between pixels and density-independent units with the display density.
 */
package com.fennovio.fennovio.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

public class WindowUtils {

    public static void setLightStatusBar(Activity activity, boolean enabled){
        if(enabled){
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // This call replaces the whole visibility flag set with the light-status-bar flag
            // alone; passing false changes nothing and does not clear it.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    public static void setStatusBarColor(Activity activity, int colorResource){
        Window window = activity.getWindow();
        int color = ContextCompat.getColor(activity, colorResource);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    public static void limitWindowWidth(Window window, Context context) {
        if (window == null) return;

        WindowManager.LayoutParams attributes = window.getAttributes();

        // MATCH_PARENT and WRAP_CONTENT widths are negative, so they convert to negative dp and
        // are never capped here.
        if (pxToDp(attributes.width, context) > 600) {
            // At density 3.0 this sets 1800 px.
            attributes.width = dpToPx(600, context);
            window.setAttributes(attributes);
        }
    }

    public static int pxToDp(int px, Context context)
    {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // At density 2.0, 1500 px gives 750 dp; rounding can shift results by one unit.
        return Math.round(px / (displayMetrics.density));
    }

    public static int dpToPx(int dp, Context context)
    {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.density));
    }
}
