/*
 * Logs in on the teacher login screen under Robolectric, against the quiz server that
 * TestSupport.freshApp resets before each test, and follows the started activities to the
 * classroom-mode screen. The helpers login and next keep Robolectric activity controllers, so the
 * tests can push the lifecycle themselves; openClassroomMode chains them and tears the login
 * screen down. The tests read the session keys in the default SharedPreferences and the access
 * token held by ServerClient to tell whether a logout happened. That includes the delayed logout
 * that follows the app going to the background while classroom mode is on.
 */
package com.fennovio.fennovio.PreLogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.example.quizservice.QuizServer;
import com.fennovio.fennovio.R;
import com.fennovio.fennovio.TestSupport;
import com.fennovio.fennovio.dialog.CredentialProblemDialogFragment;
import com.fennovio.fennovio.dialog.ProblemConnectingDialogFragment;
import com.fennovio.fennovio.dialog.ServerDownDialogFragment;
import com.fennovio.fennovio.network.ServerClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TeacherLoginActivityTest {
    /**
     * Default preferences of the test application, which each test reads to see which session keys
     * the app wrote or cleared.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Resets server data and logs out first, so every test starts with no session and the same
        // seed accounts.
        TestSupport.freshApp();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds the screen through create, start and resume, fills both fields and clicks login; it
     * does not wait, so the server's answer arrives later and callers must wait through
     * TestSupport.
     */
    private static ActivityController<TeacherLoginActivity> login(String username, String password) {
        ActivityController<TeacherLoginActivity> c = Robolectric.buildActivity(TeacherLoginActivity.class).setup();
        ((TextView) c.get().findViewById(R.id.username_text_input_edit_text)).setText(username);
        ((TextView) c.get().findViewById(R.id.password_text_input_edit_text)).setText(password);
        // performClick runs the click handler at once on the test thread, but any network answer
        // is only handled when the main looper is idled.
        c.get().findViewById(R.id.login_text_view).performClick();
        return c;
    }

    /** Like TestSupport.next, but keeps the controller so the test can drive the lifecycle. */
    private static <T extends Activity> ActivityController<T> next(Class<T> type) {
        // A one-element array, because the lambda may only capture effectively final locals, yet
        // it must hand the polled intent back out.
        final Intent[] started = new Intent[1];
        TestSupport.waitUntil("start of " + type.getSimpleName(), () -> {
            // getNextStartedActivity takes the intent off Robolectric's queue, so the lambda keeps
            // it; polling again would return the next start or null.
            started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return started[0] != null;
        });
        // Fails when the app started some screen other than the one asked for.
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        // Building from the app's own intent gives the new screen the same extras the app put on
        // it.
        return Robolectric.buildActivity(type, started[0]).setup();
    }

    /** Teacher login, then the login screen closes as the system would close it. */
    private static ActivityController<ClassroomModeActivity> openClassroomMode() {
        // Credentials of a seeded teacher account; the first test expects user id 2001 to be
        // stored for it.
        ActivityController<TeacherLoginActivity> login = login("d.hughes@fennovio-academy.example", "teach789");
        ActivityController<ClassroomModeActivity> classroom = next(ClassroomModeActivity.class);
        // The login screen finishes itself once it has started classroom mode.
        assertTrue(login.get().isFinishing());
        // Without this the login screen would stay started and still count for
        // ProcessLifecycleOwner, so stopping the classroom screen alone would never bring the app
        // to the background.
        login.pause().stop().destroy();
        return classroom;
    }

    @Test
    public void teacherTurnsOnClassroomModeAndLeavingLogsOut() {
        ActivityController<ClassroomModeActivity> c = openClassroomMode();
        ClassroomModeActivity classroom = c.get();
        // A stored user id shows that a session exists before the logout is checked.
        assertEquals("2001", prefs.getString("user_id", null));
        String shown = TestSupport.texts(classroom.getWindow().getDecorView());
        assertTrue(shown, shown.contains("students are logged out whenever the app is closed, and no notifications"));
        CompoundButton toggle = classroom.findViewById(R.id.activate_switch);
        assertFalse(toggle.isChecked());
        // The click flips the switch, and the app stores the flag immediately, with no server
        // round trip.
        toggle.performClick();
        assertTrue(prefs.getBoolean("classroom_mode", false));

        classroom.findViewById(R.id.done_text_view).performClick();
        assertTrue(classroom.isFinishing());
        // The assertions below run only after the finished screen has been driven to destroy.
        c.pause().stop().destroy();
        // logout clears the session keys and the token, but not the classroom-mode setting
        assertNull(prefs.getString("user_id", null));
        assertNull(prefs.getString("device_id", null));
        assertNull(ServerClient.getAccessToken());
        assertTrue(prefs.getBoolean("classroom_mode", false));
    }

    @Test
    public void badInputAndServerErrorsShowMessages() {
        // An address without an @ is refused on the device, with a message on the screen and no
        // dialog.
        TeacherLoginActivity notEmail = login("dhughes", "teach789").get();
        TestSupport.waitUntil("invalid e-mail", () -> TestSupport.texts(notEmail.getWindow().getDecorView()).contains("Invalid e-mail address"));
        TeacherLoginActivity noPassword = login("d.hughes@fennovio-academy.example", "").get();
        TestSupport.waitUntil("no password", () -> TestSupport.texts(noPassword.getWindow().getDecorView())
                .contains("Please enter both your login and your password."));
        assertNull(prefs.getString("device_id", null)); // nothing sent so far

        // The right account with the wrong password gets the credentials dialog from the server's
        // answer.
        TeacherLoginActivity wrong = login("d.hughes@fennovio-academy.example", "teach000").get();
        String text = LoginActivityTest.dialogText(TestSupport.fragment(wrong, CredentialProblemDialogFragment.class));
        assertTrue(text, text.contains("Incorrect login details"));

        // From here on the server refuses requests, so even the right password ends in the
        // server-down dialog, with no session and no next screen.
        QuizServer.setDown(true);
        TeacherLoginActivity down = login("d.hughes@fennovio-academy.example", "teach789").get();
        text = LoginActivityTest.dialogText(TestSupport.fragment(down, ServerDownDialogFragment.class));
        assertTrue(text, text.contains("Server down"));
        assertNull(prefs.getString("user_id", null));
        // Null means no activity was started by any of the attempts in this test, since nothing
        // earlier took an intent off the queue.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void studentAccountIsRefusedAndOkClosesTheScreen() {
        // Valid student credentials entered on the teacher screen are refused after the server
        // answers.
        TeacherLoginActivity login = login("amy.lee@fennovio-academy.example", "apple123").get();
        ProblemConnectingDialogFragment dialog = TestSupport.fragment(login, ProblemConnectingDialogFragment.class);
        String text = LoginActivityTest.dialogText(dialog);
        assertTrue(text, text.contains("Student account detected"));
        assertNull(prefs.getString("user_id", null));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // OK on the dialog closes the login screen itself, not just the dialog.
        dialog.getDialog().findViewById(R.id.ok_text_view).performClick();
        assertTrue(login.isFinishing());
    }

    @Test
    public void classroomModeLogsOutWhenTheAppGoesToTheBackground() throws Exception {
        // ProcessLifecycleOwner outlives tests: forget activities that earlier tests left started.
        for (String counter : new String[] {"mStartedCounter", "mResumedCounter"}) {
            // getDeclaredField throws NoSuchFieldException if the library's private field names
            // differ, which fails the test instead of leaving stale counts.
            Field f = ProcessLifecycleOwner.class.getDeclaredField(counter);
            f.setAccessible(true);
            f.setInt(ProcessLifecycleOwner.get(), 0);
        }
        ActivityController<ClassroomModeActivity> c = openClassroomMode();

        // a configuration change saves state first, so the session is kept
        c.recreate();
        assertEquals("2001", prefs.getString("user_id", null));

        // classroom mode off: going to the background keeps the session
        c.pause().stop();
        // Idling the main looper for 700 ms lets the delayed ON_STOP run, so the user id still
        // stored shows that the app ignores it with classroom mode off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals("2001", prefs.getString("user_id", null));

        // Brings the screen back to resumed, so the switch can be clicked and classroom mode
        // stored before the next stop.
        c.restart().resume();
        c.get().findViewById(R.id.activate_switch).performClick();
        c.pause().stop();
        assertEquals("2001", prefs.getString("user_id", null)); // ON_STOP comes 700 ms later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // The ON_STOP that runs after the delay, now with classroom mode on, cleared the session
        // keys and the token.
        assertNull(prefs.getString("user_id", null));
        assertNull(prefs.getString("device_id", null));
        assertNull(ServerClient.getAccessToken());
    }
}
