/*
 * Base activity that catches notification broadcasts while its screen is visible, locks narrow
 * screens to portrait, and asks for login when no user_id is stored. From onStart to onStop it
 * registers a receiver for the show-notification action. When a notification arrives, the receiver
 * shows a snackbar on anchorView and cancels the ordered broadcast, so no system notification is
 * posted. Subclasses set anchorView and implement onLoginRequired for the login dialog.
 */
package com.fennovio.fennovio.Notification;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.fennovio.fennovio.ImageActivity;
import com.fennovio.fennovio.MainActivity;
import com.fennovio.fennovio.PreLogin.LoginActivity;
import com.fennovio.fennovio.PreLogin.SplashActivity;
import com.fennovio.fennovio.PreLogin.TeacherLoginActivity;
import com.fennovio.fennovio.PreLogin.TermsActivity;
import com.fennovio.fennovio.R;
import com.fennovio.fennovio.ResultActivity;
import com.fennovio.fennovio.TaskActivity;
import com.fennovio.fennovio.dialog.NewLoginNeededDialogFragment;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.RemoteMessage;

public abstract class NotificationFilterActivity extends AppCompatActivity implements NewLoginNeededDialogFragment.NewLoginListener {

    private SharedPreferences preferences;
    /**
     * Subclasses must set this before a broadcast can arrive; Snackbar.make fails when it is null.
     */
    protected View anchorView;

    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("NotificationFilterAct","NotificationFilterActivity receiver onReceive called");
            RemoteMessage remoteMessage = intent.getParcelableExtra("remote_message");

            Snackbar.make(anchorView, getResources().getString(R.string.new_test), Snackbar.LENGTH_LONG).show();

            // Setting RESULT_CANCELED on the ordered broadcast tells NotificationShowReceiver to
            // skip posting.
            this.setResultCode(Activity.RESULT_CANCELED);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        DisplayMetrics metrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // screenWidthDp is in dp. A 411 dp phone is forced to portrait, while an 800 dp tablet
        // keeps free rotation. ImageActivity, ResultActivity and TaskActivity are never locked.
        int screenWidth = getResources().getConfiguration().screenWidthDp;
        if (!(this instanceof ImageActivity) && !(this instanceof ResultActivity) && !(this instanceof TaskActivity)) {
            if (screenWidth < 720) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter("com.fennovio.fennovio.action_show_notification");
        // The PRIVATE permission limits senders to holders of it. The registration lasts only from
        // onStart to onStop, which keeps the snackbar to visible screens and pairs each register
        // with one unregister.
        registerReceiver(notificationReceiver, intentFilter, "com.fennovio.fennovio.PRIVATE",
                null);

        // Show login dialog outside the login flow screens
        // when the user id is not set.
        if (!(this instanceof TermsActivity) && !(this instanceof SplashActivity) &&
                !(this instanceof LoginActivity) && !(this instanceof TeacherLoginActivity) &&
                !(this instanceof MainActivity) && !(this instanceof ImageActivity) && !(this instanceof ResultActivity)) {

            // MainActivity, ImageActivity and ResultActivity skip this check as well. Elsewhere a
            // missing user_id opens the dialog, and this activity implements its NewLoginListener.
            String userId = preferences.getString("user_id",null);
            if(userId == null) {
                Log.i("NotificationFilterAct", "Showing dialog");
                DialogFragment newLoginNeededDialogFrag = new NewLoginNeededDialogFragment();
                newLoginNeededDialogFrag.show(getSupportFragmentManager(),
                        "NotificationFilterAct");
                // Called after show; once set, back presses and outside taps do not close the
                // dialog.
                newLoginNeededDialogFrag.setCancelable(false);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Must pair with the registration in onStart; unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(notificationReceiver);
    }
}
