/*
 * Shows the account screen: the signed-in user's details, external links to the website and help
 * pages, a push-notification toggle and the app version. onCreate binds the views, wires the click
 * handlers and reads notification state from the default SharedPreferences. The user profile comes
 * from the static ServerClient.user. Logging out clears nothing here: it returns a result flag to
 * the calling activity and finishes. The screen closes itself whenever it is paused.
 */
package com.fennovio.fennovio;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;

import com.fennovio.fennovio.Global.FennovioApplication;
import com.fennovio.fennovio.Notification.NotificationFilterActivity;
import com.fennovio.fennovio.Web.WebViewActivity;
import com.fennovio.fennovio.dialog.NotificationsDisabledDialogFragment;
import com.fennovio.fennovio.model.UserProfile;
import com.fennovio.fennovio.network.ServerClient;
import com.fennovio.fennovio.util.WindowUtils;

public class UserAccountActivity extends NotificationFilterActivity
{
    private TextView doneTextView;
    private TextView logOutTextView;
    private TextView myDetailsBodyTextView;
    private SwitchCompat notificationsSwitch;
    private AppCompatButton goToWebsiteButton;
    private TextView visitHelpTextView;
    private TextView enableNotificationsTextView;
    private View secondLineView;
    private TextView visitFennovioTextView;
    private TextView bulletsTextView;
    private TextView versionTextView;

    private SharedPreferences preferences;
    private UserProfile userProfile;

    /**
     * Joins the profile fields into three lines: optional title and names, then school name, then
     * school address. The title and its trailing space are added only when the title is non-empty;
     * the other fields are concatenated as they are.
     */
    public void updateMyDetails()
    {
        String title = userProfile.getTitle();
        String firstName = userProfile.getFirstName();
        String lastName = userProfile.getLastName();
        String schoolName = userProfile.getSchoolName();
        String schoolAddress = userProfile.getSchoolAddress();

        String displayName = "";

        if (title != null && title.length() > 0) {
            displayName += title + " ";
        }

        displayName += firstName + " " + lastName + "\n" + schoolName + "\n" + schoolAddress;
        myDetailsBodyTextView.setText(displayName);
    }

    /**
     * Must run after setContentView, because before that the content root has no child to read.
     */
    protected void initContentView()
    {
        // Keeps the first child of the content root in the inherited anchor view
        ViewGroup rootView = findViewById(android.R.id.content);
        anchorView = rootView.getChildAt(0);
    }

    /**
     * Overridden only to log the call; the behaviour comes from the base class.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        Log.i("UserAccountActivity", "onConfigurationChanged");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_account);
        WindowUtils.setStatusBarColor(this, R.color.blue_100);
        initContentView();

        // Holds the notification flags read below and written by the switch listener.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Static profile that may be null; in that case the details text is left as laid out.
        userProfile = ServerClient.user;

        doneTextView = findViewById(R.id.done_text_view);
        logOutTextView = findViewById(R.id.log_out_text_view);
        myDetailsBodyTextView = findViewById(R.id.my_details_body_text_view);
        notificationsSwitch = findViewById(R.id.notifications_switch);
        goToWebsiteButton = findViewById(R.id.go_to_website_button);
        visitHelpTextView = findViewById(R.id.visit_help_text_view);
        enableNotificationsTextView = findViewById(R.id.enable_notifications_text_view);
        findViewById(R.id.first_line_view);
        secondLineView = findViewById(R.id.second_line_view);

        visitFennovioTextView = findViewById(R.id.visit_fennovio_text_view);
        bulletsTextView = findViewById(R.id.bullets_text_view);
        // Html.fromHtml colours and underlines the address inside the sentence, and the whole text
        // view acts as the click target.
        visitFennovioTextView.setText(
                Html.fromHtml(
                        "Visit " +
                        "<font color='#208AC8'><u>" +
                        "www.quizwise.example" +
                        "</u></font>" +
                        " for the full version of Quizwise, including:"
                )
        );
        // Tries an external viewer through ACTION_VIEW first; startActivity throws
        // ActivityNotFoundException when no installed app can handle it.
        visitFennovioTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Falls back to the in-app web view when no browser can open the link
                try {
                    String url = "https://www.quizwise.example";
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent intent = new Intent(UserAccountActivity.this, WebViewActivity.class);
                    intent.putExtra("webview_url", "https://www.quizwise.example");
                    startActivity(intent);
                }
            }
        });

        bulletsTextView.setText(Html.fromHtml(
                "•   Setting yourself tests<br>" +
                "•   Retaking tests<br>" +
                "•   Seeing feedback from your teachers<br>" +
                "•   Tracking your progress"
        ));

        // Uses the same external-then-in-app fallback as the text link above, for the same
        // address.
        goToWebsiteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try {
                    String url = "https://www.quizwise.example";
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent intent = new Intent(UserAccountActivity.this, WebViewActivity.class);
                    intent.putExtra("webview_url", "https://www.quizwise.example");
                    startActivity(intent);
                }
            }
        });

        // Log out goes through onLoginRequired, which hands the decision back to the caller.
        logOutTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onLoginRequired();
            }
        });

        doneTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        // Underlined through Html.fromHtml so it looks like a link; it opens the help pages with
        // the same fallback.
        visitHelpTextView.setText(Html.fromHtml("<u>Visit the Quizwise Help Centre</u>"));
        visitHelpTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try {
                    String url = "https://help.quizwise.example";
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent intent = new Intent(UserAccountActivity.this, WebViewActivity.class);
                    intent.putExtra("webview_url", "https://help.quizwise.example");
                    startActivity(intent);
                }
            }
        });

        // Defaults to false, so without the stored flag the notification label, switch and divider
        // are hidden.
        boolean pushNotificationsSupported = preferences.getBoolean(
            "push_notifications_supported",
            false
        );

        if (pushNotificationsSupported) {
            setNotificationsVisible(true);
            boolean classroomMode = preferences.getBoolean("classroom_mode", false);
            boolean disabledByUser = preferences.getBoolean("notifications_disabled_by_user", false);

            // The switch starts on only when neither classroom mode nor the user's own opt-out is
            // set. For example, classroom mode with no opt-out still starts off.
            if (!classroomMode && !disabledByUser) {
                notificationsSwitch.setChecked(true);
            } else {
                notificationsSwitch.setChecked(false);
            }

            notificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                {
                    // classroomMode is captured once when the listener is created, so a change to
                    // that preference while this screen is open is not seen here.
                    if (classroomMode) {
                        // Only turning it on is refused; the reset calls back with isChecked false.
                        if (isChecked) {
                            notificationsSwitch.setChecked(false);
                            NotificationsDisabledDialogFragment dialog = new NotificationsDisabledDialogFragment();
                            dialog.show(getSupportFragmentManager(), "UserAccountActivity");
                        }
                    } else if (preferences.getBoolean("notifications_disabled_by_user", false)) {
                        Log.i("UserAccountActivity", "notifications enabled");
                        preferences.edit().putBoolean("notifications_disabled_by_user", false).apply();
                    } else {
                        Log.i("UserAccountActivity", "notifications disabled");
                        preferences.edit().putBoolean("notifications_disabled_by_user", true).apply();
                    }
                }
            });
        } else {
            setNotificationsVisible(false);
        }

        // Details are filled in only when a profile has been loaded.
        if (userProfile != null) {
            updateMyDetails();
        }

        versionTextView = findViewById(R.id.version_text_view);
        // Formats the app_version string with the application's version name.
        versionTextView.setText(String.format(
                getResources().getString(R.string.app_version),
                FennovioApplication.getVersionName()
        ));
    }

    /**
     * Finishing on every pause keeps this screen out of the back stack. Leaving it for another
     * activity, such as the browser or the web view, closes it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        finish();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Returns RESULT_OK with log_out_decision set to true and finishes, leaving the log out itself
     * to the activity that receives the result.
     */
    @Override
    public void onLoginRequired()
    {
        Intent intent = new Intent();
        intent.putExtra("log_out_decision", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Shows or removes the label, switch and divider together; GONE also frees their layout space.
     */
    public void setNotificationsVisible(boolean visible)
    {
        if (visible) {
            enableNotificationsTextView.setVisibility(View.VISIBLE);
            notificationsSwitch.setVisibility(View.VISIBLE);
            secondLineView.setVisibility(View.VISIBLE);
        } else {
            enableNotificationsTextView.setVisibility(View.GONE);
            notificationsSwitch.setVisibility(View.GONE);
            secondLineView.setVisibility(View.GONE);
        }
    }
}
