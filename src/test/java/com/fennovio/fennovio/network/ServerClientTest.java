/*
 * Robolectric test of ServerClient.refreshSession against QuizServer. The test logs in, clears the
 * user and expires the tokens. It then expects a refresh to set the user and stored user_id,
 * replace the access token and report success, and later requests to work with the new token.
 * Every callback result is appended to outcomes, so the assertions check both the number of calls
 * and their order. After success, the test expects an unknown refresh token to fail
 * asynchronously, and a missing stored value or a null context to fail before refreshSession
 * returns.
 */
package com.fennovio.fennovio.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.example.quizservice.QuizServer;
import com.fennovio.fennovio.TestSupport;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerClientTest {
    /**
     * Callback results are appended in call order; the assertions compare whole lists and sizes
     * against this order.
     */
    private final List<String> outcomes = new ArrayList<>();
    /**
     * One callback is shared by every refresh call. It records whether the user was already set
     * when onSuccess ran.
     */
    private final ServerCallback callback = new ServerCallback() {
        @Override
        public void onSuccess() {
            // the payload is decoded before this callback, so the new user is already set
            outcomes.add("success, user " + (ServerClient.user == null ? "not yet set" : "set"));
        }

        @Override
        public void onFailure() {
            outcomes.add("failure");
        }
    };

    @Before
    public void setUp() {
        TestSupport.freshApp();
    }

    @Test
    public void refreshDecodesTheTokenFromTheBodyAndNeedsEveryStoredValue() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        TestSupport.logIn("amy.lee", "apple123");
        // The token from the log-in is kept so the test can check that the refresh replaced it.
        String loginToken = ServerClient.getAccessToken();
        // Clearing the user makes the wait below meaningful; otherwise the user set by the log-in
        // would satisfy it at once.
        ServerClient.user = null;
        QuizServer.expireAccessTokens();

        ServerClient.refreshSession(app, callback);
        TestSupport.waitUntil("refreshed user", () -> ServerClient.user != null);
        assertEquals(Arrays.asList("success, user set"), outcomes);
        assertEquals("Amy Lee / Fennovio Academy / 12 Orchard Lane, Bristol BS1 4DJ", ServerClient.user.getFirstName() + " "
                + ServerClient.user.getLastName() + " / " + ServerClient.user.getSchoolName() + " / " + ServerClient.user.getSchoolAddress());
        // "1001" is the uid of amy.lee in the seeded accounts.
        assertEquals("1001", prefs.getString("user_id", null));
        assertNotEquals(loginToken, ServerClient.getAccessToken());

        // later requests carry the new token
        final int[] status = new int[1];
        // The status is kept in a one-element array so the anonymous handler can write it. A value
        // of 0 means no callback has come yet.
        ServerClient.getAttempts(new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int code, Header[] headers, String body) {
                status[0] = code;
            }

            @Override
            public void onFailure(int code, Header[] headers, String body, Throwable error) {
                status[0] = code;
            }
        });
        TestSupport.waitUntil("attempts", () -> status[0] != 0);
        assertEquals(200, status[0]);

        // a refresh token the server does not know → 401 → failure
        prefs.edit().putString("refresh_token", "abc123").commit();
        // A refresh token the server does not know must end in onFailure; the wait is for the
        // second entry.
        ServerClient.refreshSession(app, callback);
        TestSupport.waitUntil("refused refresh", () -> outcomes.size() == 2);
        assertEquals("failure", outcomes.get(1));

        // a missing stored value fails at once, before any request
        prefs.edit().remove("device_id").commit();
        // There is no wait here: the failure must already be recorded when refreshSession returns.
        ServerClient.refreshSession(app, callback);
        assertEquals(Arrays.asList("success, user set", "failure", "failure"), outcomes);
        // A null context also fails at once, which makes the fourth outcome.
        ServerClient.refreshSession(null, callback);
        assertEquals(4, outcomes.size());
    }
}
