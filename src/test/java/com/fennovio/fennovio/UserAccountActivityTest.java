/*
 * Tests the account screen: the details shown for the user, the notification switch and its lock
 * in classroom mode, the outside links, and the two ways out, logout and Done. The state each test
 * needs is written into the default preferences, or into the static ServerClient.user, before the
 * activity is built. Logout is followed through the result that the account screen hands back to
 * MainActivity, which then opens the login screen.
 */
package com.fennovio.fennovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;

import com.fennovio.fennovio.PreLogin.LoginActivity;
import com.fennovio.fennovio.dialog.NotificationsDisabledDialogFragment;
import com.fennovio.fennovio.model.UserProfile;
import com.fennovio.fennovio.network.ServerClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class UserAccountActivityTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestSupport.freshApp();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void accountShowsDetailsAndLogOutReturnsToLogin() {
        // Logs in through the student login screen; TestSupport.logIn returns the home screen the
        // app opened.
        MainActivity main = TestSupport.logIn("amy.lee", "apple123");
        main.findViewById(R.id.my_account_text_view).performClick();
        UserAccountActivity account = TestSupport.next(UserAccountActivity.class);
        String shown = TestSupport.texts(account.getWindow().getDecorView());
        // Texts are joined by new lines, so this checks that name, school and address show as
        // consecutive views in that order.
        assertTrue(shown, shown.contains("Amy Lee\nFennovio Academy\n12 Orchard Lane, Bristol BS1 4DJ\n"));
        assertTrue(shown, shown.contains("Version 1.2.5"));
        assertTrue(shown, shown.contains("Log out"));
        // notifications are supported by the server and on by default
        CompoundButton notifications = account.findViewById(R.id.notifications_switch);
        assertEquals(View.VISIBLE, notifications.getVisibility());
        assertTrue(notifications.isChecked());

        account.findViewById(R.id.log_out_text_view).performClick();
        assertTrue(account.isFinishing());
        ShadowActivity result = shadowOf(account);
        // Robolectric does not pass results between separately built activities, so the account
        // screen's result code and intent are handed to the home screen by hand.
        shadowOf(main).receiveResult(account.getIntent(), result.getResultCode(), result.getResultIntent());
        TestSupport.next(LoginActivity.class);
        // After the logout result the home screen finishes itself as well as opening the login
        // screen.
        assertTrue(main.isFinishing());
        assertNull(ServerClient.user);
        assertNull(ServerClient.getAccessToken());
        // Each key is used as the failure message, so a failure names the key that was left
        // behind.
        for (String key : new String[] {"user_id", "refresh_token", "device_id"}) {
            assertNull(key, prefs.getString(key, null));
        }
    }

    /**
     * Writes a user id, push support and the classroom flag with commit, which is synchronous, so
     * the screen is built in that state.
     */
    private UserAccountActivity open(boolean classroomMode) {
        prefs.edit().putString("user_id", "1001").putBoolean("push_notifications_supported", true)
                .putBoolean("classroom_mode", classroomMode).commit();
        return Robolectric.buildActivity(UserAccountActivity.class).setup().get();
    }

    @Test
    public void notificationSwitchIsStoredButBlockedInClassroomMode() {
        UserAccountActivity account = open(false);
        CompoundButton toggle = account.findViewById(R.id.notifications_switch);
        // The switch starts checked, so the first click turns it off and stores the opt-out, and
        // the second click clears it.
        toggle.performClick();
        assertFalse(toggle.isChecked());
        assertTrue(prefs.getBoolean("notifications_disabled_by_user", false));
        toggle.performClick();
        // Here the default is true, so the check passes only if false was actually written, not
        // merely if the key is absent.
        assertFalse(prefs.getBoolean("notifications_disabled_by_user", true));

        UserAccountActivity classroom = open(true);
        CompoundButton blocked = classroom.findViewById(R.id.notifications_switch);
        // In classroom mode the switch starts off, a click is undone, and a dialog explains why.
        assertFalse(blocked.isChecked());
        blocked.performClick();
        assertFalse(blocked.isChecked());
        String text = TestSupport.texts(TestSupport.fragment(classroom, NotificationsDisabledDialogFragment.class)
                .getDialog().getWindow().getDecorView());
        assertTrue(text, text.contains("Notifications can't be turned on while classroom mode is on."));
        // Absent or false both pass here: the refused click recorded no opt-out.
        assertFalse(prefs.getBoolean("notifications_disabled_by_user", false));

        // no push support: the switch is not offered
        prefs.edit().putBoolean("push_notifications_supported", false).commit();
        // Built directly rather than through open, so the push flag just written stays false.
        UserAccountActivity unsupported = Robolectric.buildActivity(UserAccountActivity.class).setup().get();
        assertEquals(View.GONE, unsupported.findViewById(R.id.notifications_switch).getVisibility());
    }

    @Test
    public void detailsWordingLinksAndDone() {
        // Set before the screen is built, so the details come from this profile, with title and
        // names joined by spaces on one line.
        ServerClient.user = new UserProfile("Mr", "David", "Hughes", "Fennovio Academy", "Bristol");
        UserAccountActivity account = open(false);
        String shown = TestSupport.texts(account.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Mr David Hughes\nFennovio Academy\nBristol\n"));

        int[] links = {R.id.visit_fennovio_text_view, R.id.go_to_website_button, R.id.visit_help_text_view};
        String[] urls = {"https://www.quizwise.example", "https://www.quizwise.example", "https://help.quizwise.example"};
        // These are ACTION_VIEW intents carrying the page as data, not starts of the in-app web
        // view.
        for (int i = 0; i < links.length; i++) {
            account.findViewById(links[i]).performClick();
            Intent view = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(urls[i], view.getDataString());
        }
        account.findViewById(R.id.done_text_view).performClick();
        assertTrue(account.isFinishing());
        // Done finishes with RESULT_CANCELED, which is also an activity's result when none has
        // been set.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(account).getResultCode());
    }
}
