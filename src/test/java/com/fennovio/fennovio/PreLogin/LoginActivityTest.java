/*
 * Runs the login screen against `QuizServer` and the app's request chain. It covers a student
 * login that reaches home with three task lists and a stored session, and input checks that send
 * nothing. It also covers the dialog chosen for each failure, credentials outside Latin-1, a token
 * payload in URL-safe base64, refusal of a teacher account, and a token rejected just after login.
 * The help links and the classroom button are checked last. `login` fills both fields and taps the
 * button, and `dialogText` reads a dialog's text. One test reaches the private
 * `loginResponseHandler` by reflection to feed it an answer directly.
 */
package com.fennovio.fennovio.PreLogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.example.quizservice.QuizServer;
import com.fennovio.fennovio.MainActivity;
import com.fennovio.fennovio.R;
import com.fennovio.fennovio.TestSupport;
import com.fennovio.fennovio.Web.WebViewActivity;
import com.fennovio.fennovio.dialog.CredentialProblemDialogFragment;
import com.fennovio.fennovio.dialog.ProblemConnectingDialogFragment;
import com.fennovio.fennovio.dialog.ServerDownDialogFragment;
import com.fennovio.fennovio.dialog.SingleButtonDialogFragment;
import com.fennovio.fennovio.network.ServerClient;
import com.google.firebase.iid.FirebaseInstanceId;

import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestSupport.freshApp();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static LoginActivity login(String username, String password) {
        // `setup` runs create, start and resume, so the fields and button exist before text is
        // set.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.email_text_input_edit_text)).setText(username);
        ((TextView) login.findViewById(R.id.password_text_input_edit_text)).setText(password);
        // The click runs the input checks and, if they pass, sends the login request.
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    static String dialogText(DialogFragment dialog) {
        return TestSupport.texts(dialog.getDialog().getWindow().getDecorView());
    }

    @Test
    public void studentLogsInAndSeesHomeLists() {
        MainActivity main = TestSupport.logIn("amy.lee", "apple123");
        // Waits until the teacher list has rendered; the counts below come from the launch intent
        // instead.
        TestSupport.waitUntil("home lists", () -> TestSupport.texts(main.getWindow().getDecorView()).contains("Power and Conflict Poetry"));
        String shown = TestSupport.texts(main.getWindow().getDecorView());
        assertTrue(shown, shown.contains("4 new teacher tests"));
        assertTrue(shown, shown.contains("Mr D Hughes"));
        // the chain got the attempts (4 teacher, 3 self-set) and the 3 suggestions
        Bundle lists = main.getIntent().getBundleExtra("task_lists");
        // Each entry is key:expected-size, split on ':' so one loop checks all three lists.
        for (String key : new String[] {"teacher_task_list:4", "fennovio_task_list:3", "self_set_task_list:3"}) {
            String[] k = key.split(":");
            assertEquals(key, Integer.parseInt(k[1]), ((List<?>) lists.getSerializable(k[0])).size());
        }
        // device id from the instance-id stand-in, session stored
        assertEquals(FirebaseInstanceId.getInstance().getToken(), prefs.getString("device_id", null));
        assertEquals("1001", prefs.getString("user_id", null));
        // Only the presence of a refresh token is checked, since its value comes from the server.
        assertNotNull(prefs.getString("refresh_token", null));
        assertEquals("Amy", ServerClient.user.getFirstName());
        // The version answer on the way marked push notifications as supported.
        assertTrue(prefs.getBoolean("push_notifications_supported", false));
    }

    @Test
    public void badInputShowsSnackbarOrDialogAndSendsNothing() {
        // An empty password gives a snackbar, not a dialog.
        LoginActivity empty = login("amy.lee", "");
        TestSupport.waitUntil("snackbar", () -> TestSupport.texts(empty.getWindow().getDecorView())
                .contains("Please enter both your login and your password."));

        // An e-mail-style login gets a dialog asking for the username instead.
        LoginActivity email = login("amy.lee@fennovio-academy.example", "apple123");
        SingleButtonDialogFragment dialog = TestSupport.fragment(email, SingleButtonDialogFragment.class);
        String text = dialogText(dialog);
        assertTrue(text, text.contains("Use your username"));
        assertTrue(text, text.contains("It looks like you typed an e-mail address."));
        // no device-id lookup and no request
        assertNull(prefs.getString("device_id", null));
        assertNull(prefs.getString("refresh_token", null));
    }

    @Test
    public void failedLoginShowsDialogByStatus() {
        // A wrong password gives the credential dialog, and the button label is back to "Log in"
        // afterwards.
        LoginActivity wrong = login("amy.lee", "pear999");
        String text = dialogText(TestSupport.fragment(wrong, CredentialProblemDialogFragment.class));
        assertTrue(text, text.contains("Incorrect login details"));
        assertEquals("Log in", ((TextView) wrong.findViewById(R.id.login_button)).getText().toString());

        // `setDown` is static on `QuizServer`, so it is switched off again right after this case.
        QuizServer.setDown(true);
        LoginActivity down = login("amy.lee", "apple123");
        text = dialogText(TestSupport.fragment(down, ServerDownDialogFragment.class));
        assertTrue(text, text.contains("Server down"));
        // Without this reset, the next login would also meet a down server.
        QuizServer.setDown(false);

        // a blank stored device id → 400 → the layout's own "problem connecting" wording
        prefs.edit().putString("device_id", " ").commit();
        // The blank device id case also uses `ServerDownDialogFragment`, with different wording.
        LoginActivity other = login("amy.lee", "apple123");
        text = dialogText(TestSupport.fragment(other, ServerDownDialogFragment.class));
        assertTrue(text, text.contains("Problem connecting"));
        // None of the three failed logins started another screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void credentialsOutsideLatin1ArriveAsTyped() {
        // The login only succeeds and stores user 1003 if characters outside Latin-1 reach the
        // server as typed.
        TestSupport.logIn("zofia.nowak", "żuraw2024");
        assertEquals("1003", prefs.getString("user_id", null));
    }

    @Test
    public void tokenPayloadInUrlSafeBase64ShowsProblemConnecting() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The profile has a non-ASCII last name, so its UTF-8 bytes go into the encoding below.
        String profile = "{\"uid\":\"1003\",\"role\":\"student\",\"title\":\"\",\"first_name\":\"Amy\",\"last_name\":\"Dvořák\","
                + "\"school_name\":\"Fennovio Academy\",\"school_address\":\"12 Orchard Lane, Bristol BS1 4DJ\"}";
        // URL-safe alphabet without padding, as used for JSON web token segments; the test expects
        // this payload to end in the problem-connecting dialog rather than a login.
        String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(profile.getBytes(StandardCharsets.UTF_8));
        // Reflection reaches the private handler, so a 200 answer can be given to it without the
        // server.
        Field handler = LoginActivity.class.getDeclaredField("loginResponseHandler");
        handler.setAccessible(true);
        ((TextHttpResponseHandler) handler.get(login)).onSuccess(200, new Header[0],
                "{\"accessToken\":\"h." + payload + ".s\",\"refreshToken\":\"r\",\"tokenExpiry\":3600}");
        String text = dialogText(TestSupport.fragment(login, ServerDownDialogFragment.class));
        assertTrue(text, text.contains("Problem connecting"));
        // The failure leaves the button reading "Log in" again.
        assertEquals("Log in", ((TextView) login.findViewById(R.id.login_button)).getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void teacherAccountIsRefused() {
        // A teacher's credentials are accepted by the server but refused by the app.
        LoginActivity login = login("dhughes", "teach789");
        ProblemConnectingDialogFragment dialog = TestSupport.fragment(login, ProblemConnectingDialogFragment.class);
        assertTrue(dialogText(dialog), dialogText(dialog).contains("Teacher account detected"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(prefs.getString("user_id", null));
        // `ServerClient.user` stays null, so no teacher profile is kept.
        assertNull(ServerClient.user);
        // OK only closes the dialog; the login screen stays
        dialog.getDialog().findViewById(R.id.ok_text_view).performClick();
        // The dialog is gone once the fragment manager holds no fragments.
        TestSupport.waitUntil("dialog gone", () -> login.getSupportFragmentManager().getFragments().isEmpty());
        assertFalse(login.isFinishing());
    }

    @Test
    public void rejectedTokenOnAttemptsShowsCredentialsDialog() {
        // As soon as the login answer is stored, every access token is made unknown, so the
        // version call and then GET /api/attempt get 401.
        SharedPreferences.OnSharedPreferenceChangeListener expire = (p, key) -> {
            // Keyed on `refresh_token` because that write marks the moment the login answer is
            // stored.
            if ("refresh_token".equals(key)) {
                QuizServer.expireAccessTokens();
            }
        };
        // `SharedPreferences` keeps listeners only weakly, so the local variable `expire` keeps
        // this one alive until it is unregistered below.
        prefs.registerOnSharedPreferenceChangeListener(expire);
        LoginActivity login = login("amy.lee", "apple123");
        TestSupport.fragment(login, CredentialProblemDialogFragment.class);
        // The rejected token stops the chain before the home screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(login.isFinishing());
        // Removed so the listener stops reacting to later preference writes.
        prefs.unregisterOnSharedPreferenceChangeListener(expire);
    }

    @Test
    public void linksOpenWebViewAndClassroomButtonOpensTeacherLogin() {
        // With `classroom_mode` on, the classroom button's label should read "on".
        prefs.edit().putBoolean("classroom_mode", true).commit();
        shadowOf(app).checkActivities(true); // no browser on this phone → in-app web view
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Opens the forgotten-password page.
        login.findViewById(R.id.problems_logging_in_text_view).performClick();
        assertEquals("https://www.study-site.example/forgottenpassword",
                TestSupport.next(WebViewActivity.class).getIntent().getStringExtra("webview_url"));
        // Opens the general information page.
        login.findViewById(R.id.find_out_more_text_view).performClick();
        assertEquals("https://www.study-site.example",
                TestSupport.next(WebViewActivity.class).getIntent().getStringExtra("webview_url"));

        TextView classroom = login.findViewById(R.id.classroom_mode_button);
        assertEquals("Classroom mode: on", classroom.getText().toString());
        classroom.performClick();
        // The classroom button leads to `TeacherLoginActivity`.
        TestSupport.next(TeacherLoginActivity.class);

        shadowOf(app).checkActivities(false); // with a browser the page opens there
        login.findViewById(R.id.problems_logging_in_text_view).performClick();
        // With the check off, a view intent is taken as resolvable, so the page is started as a
        // plain `ACTION_VIEW` intent on the same address.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.study-site.example/forgottenpassword", view.getDataString());
    }
}
