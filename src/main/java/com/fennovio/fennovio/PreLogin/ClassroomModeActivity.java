/*
 * Screen where the user turns classroom mode on or off. The switch writes the classroom_mode
 * preference, which AppLifecycleListener reads to log out when the app goes to the background, and
 * which the messaging service reads to suppress system notifications. The description text depends
 * on push_notifications_supported. Leaving the screen for good logs the user out, and stateSaved
 * tells that apart from a destroy that will be restored.
 */
package com.fennovio.fennovio.PreLogin;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.fennovio.fennovio.Notification.NotificationFilterActivity;
import com.fennovio.fennovio.R;
import com.fennovio.fennovio.network.ServerClient;
import com.fennovio.fennovio.util.WindowUtils;

public class ClassroomModeActivity extends NotificationFilterActivity {

    private SwitchCompat activateSwitch;
    private TextView doneTextView;
    private TextView descriptionTextView;
    private SharedPreferences preferences;
    /**
     * True from onSaveInstanceState until the next onResume. A destroy while it is true, such as a
     * rotation, skips the logout; finishing through done or back saves no state and logs out.
     */
    private boolean stateSaved;

    protected void initAnchorView() {
        // The first child of the content frame is the layout root. It serves as the snackbar
        // anchor, so this must run after setContentView.
        anchorView = ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classroom_mode);
        initAnchorView();
        WindowUtils.setStatusBarColor(this, R.color.purple_toolbar);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        doneTextView = (TextView) findViewById(R.id.done_text_view);
        doneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        descriptionTextView = (TextView) findViewById(R.id.description_text_view);
        // Defaults to true, so the description with notifications shows until the preference is
        // stored as false.
        boolean notificationsSupported = preferences.getBoolean("push_notifications_supported", true);
        if(notificationsSupported) {
            descriptionTextView.setText(R.string.classroom_mode_description);
        } else {
            descriptionTextView.setText(R.string.classroom_mode_description_no_notifications);
        }

        activateSwitch = (SwitchCompat) findViewById(R.id.activate_switch);
        boolean classroomModeIsOn = preferences.getBoolean("classroom_mode", false);
        Log.i("ClassroomModeActivity", "Is classroom mode enabled? "+classroomModeIsOn);
        activateSwitch.setChecked(classroomModeIsOn);
        activateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.i("ClassroomModeActivity", "Switch toggled");
                // Each toggle is saved immediately; the done button only closes the screen.
                preferences.edit().putBoolean("classroom_mode", isChecked).apply();

            }
        });
    }

    @Override
    protected void onDestroy() {
        if(!stateSaved) ServerClient.logout(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the flag so a later finish is not mistaken for a destroy after a state save.
        stateSaved = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        stateSaved = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLoginRequired() {
        // Closing here triggers onDestroy, which logs out because no state was saved.
        finish();
    }
}
