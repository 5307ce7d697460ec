package com.fennovio.fennovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.example.quizservice.QuizServer;
import com.fennovio.fennovio.PreLogin.LoginActivity;
import com.fennovio.fennovio.network.ServerClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Shared steps of the tests: a fresh server and app, waiting for answers, following screens. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Fresh seed data on the stand-in server, no session left from an earlier test, lifecycle provider set up. */
    public static void freshApp() {
        QuizServer.start();
        QuizServer.reset();
        ServerClient.logout(RuntimeEnvironment.getApplication());
        // A snackbar left on screen by an earlier test would hold the queue, as the test clock does not run it out.
        try {
            Field manager = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
            manager.setAccessible(true);
            manager.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.fennovio.fennovio.lifecycle-process");
    }

    /** Runs the main looper until the condition holds (server answers arrive on other threads). */
    public static void waitUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app to start an activity of the given type, and starts it as the system would. */
    public static <T extends Activity> T next(Class<T> type) {
        final Intent[] started = new Intent[1];
        waitUntil("start of " + type.getSimpleName(), () -> {
            started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return started[0] != null;
        });
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /** Waits for a fragment of the given type (a dialog or a screen) in the activity. */
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        final List<T> found = new ArrayList<>();
        waitUntil(type.getSimpleName(), () -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f)) {
                    found.add(type.cast(f));
                }
            }
            return !found.isEmpty();
        });
        return found.get(0);
    }

    /** Every text shown under the view, joined by new lines. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Logs in on the student login screen and returns the home screen that the app opens. */
    public static MainActivity logIn(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.email_text_input_edit_text)).setText(username);
        ((TextView) login.findViewById(R.id.password_text_input_edit_text)).setText(password);
        View button = login.findViewById(R.id.login_button);
        assertNotNull(button);
        button.performClick();
        return next(MainActivity.class);
    }
}
