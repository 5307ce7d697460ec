/*
 * Checks, under Robolectric, how the account screen reacts to the `user_id` value in default
 * shared preferences. With none stored, it shows a dialog that cannot be cancelled, and that
 * dialog's OK button finishes the screen with a log-out result. With one stored, no fragment is
 * attached. Each test first calls `TestSupport.freshApp`.
 */
package com.fennovio.fennovio.Notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;

import com.fennovio.fennovio.R;
import com.fennovio.fennovio.TestSupport;
import com.fennovio.fennovio.UserAccountActivity;
import com.fennovio.fennovio.dialog.NewLoginNeededDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginNeededTest {
    @Before
    public void setUp() {
        TestSupport.freshApp();
    }

    @Test
    public void screenWithoutStoredUserAsksForNewLogin() {
        UserAccountActivity account = Robolectric.buildActivity(UserAccountActivity.class).setup().get();
        NewLoginNeededDialogFragment dialog = TestSupport.fragment(account, NewLoginNeededDialogFragment.class);
        // A dialog that is not cancelable cannot be closed by back or by a tap outside it, so the
        // user has to press OK.
        assertFalse(dialog.isCancelable());
        View view = dialog.getDialog().getWindow().getDecorView();
        assertTrue(TestSupport.texts(view).contains("Please log in again"));

        // OK is the dialog's button; clicking it decides the result checked below.
        view.findViewById(R.id.ok_text_view).performClick();
        // The account screen hands the log-out decision back to the home screen.
        assertTrue(account.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
        // `false` is the default passed to `getBooleanExtra`, so a missing `log_out_decision`
        // extra also fails this check.
        assertTrue(shadowOf(account).getResultIntent().getBooleanExtra("log_out_decision", false));
    }

    @Test
    public void storedUserShowsNoLoginDialog() {
        // `commit` writes at once, so the `user_id` is in place before the activity reads it
        // during setup.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("user_id", "1001").commit();
        UserAccountActivity account = Robolectric.buildActivity(UserAccountActivity.class).setup().get();
        // The condition always holds, so this wait ends at its first check.
        TestSupport.waitUntil("start", () -> true);
        // An empty fragment list means neither the login dialog nor any other fragment was
        // attached.
        assertTrue(account.getSupportFragmentManager().getFragments().isEmpty());
    }
}
