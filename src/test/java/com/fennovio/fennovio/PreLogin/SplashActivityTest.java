/*
 * Tests the splash screen's startup chain. With a stored session, it refreshes the session, checks
 * the version, loads attempts and suggestions, and opens home with three task lists. With no
 * session, a down server, an unknown refresh token, or an unreadable answer at any step, it opens
 * login instead. A version answer other than ok shows the upgrade dialog. `storedSession` makes a
 * session through a real login. `versionAnswer` and the unreadable-answer test reach private
 * callbacks by reflection.
 */
package com.fennovio.fennovio.PreLogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.example.quizservice.QuizServer;
import com.fennovio.fennovio.Global.FennovioApplication;
import com.fennovio.fennovio.MainActivity;
import com.fennovio.fennovio.R;
import com.fennovio.fennovio.TestSupport;
import com.fennovio.fennovio.dialog.VersionUpgradeDialogFragment;
import com.fennovio.fennovio.model.CompatibilityStatus;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestSupport.freshApp();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** A stored session as a user leaves it: logged in once, home screen closed. */
    private static void storedSession() {
        // `finish` closes the home screen, so only the stored preferences carry the session into
        // the next splash.
        TestSupport.logIn("amy.lee", "apple123").finish();
    }

    private static void assertLists(MainActivity main, int teacher, int suggested, int selfSet) {
        // Reads the three lists `MainActivity` was launched with, under the keys the splash puts
        // them.
        Bundle lists = main.getIntent().getBundleExtra("task_lists");
        assertEquals(teacher, ((List<?>) lists.getSerializable("teacher_task_list")).size());
        assertEquals(suggested, ((List<?>) lists.getSerializable("fennovio_task_list")).size());
        assertEquals(selfSet, ((List<?>) lists.getSerializable("self_set_task_list")).size());
    }

    @Test
    public void storedSessionRunsChainToHomeWithThreeLists() {
        storedSession();
        // Removed so the test can see the version step write the preference back.
        prefs.edit().remove("push_notifications_supported").commit();
        // Cleared so the feature check at the end reflects only what this run stored.
        FennovioApplication.setAvailableFeatures(new ArrayList<String>());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        MainActivity main = TestSupport.next(MainActivity.class);
        // The splash finishes itself once home is started.
        assertTrue(splash.isFinishing());
        // Amy: attempts 101-104 teacher, 105 smart + 106/107 student; three visible suggestions.
        assertLists(main, 4, 3, 3);
        TestSupport.waitUntil("home list", () -> TestSupport.texts(main.getWindow().getDecorView())
                .contains("4 new teacher tests\nRefresh\nEnglish Literature: Poetry Anthology: Power and Conflict Poetry"));
        // The version answer was stored on the way.
        assertTrue(prefs.getBoolean("push_notifications_supported", false));
        // After this run's version answer, asking for "core" and "video" together still reports
        // `UPGRADE_NEEDED`.
        assertEquals(CompatibilityStatus.UPGRADE_NEEDED, FennovioApplication.checkFeatureSupport(Arrays.asList("core", "video")));
    }

    @Test
    public void anyFailureOpensLogin() {
        // No stored session: no request at all.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestSupport.next(LoginActivity.class);
        assertTrue(splash.isFinishing());

        // Server down (503 on refresh).
        storedSession();
        // The chain stops at the refresh and falls back to login.
        QuizServer.setDown(true);
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestSupport.next(LoginActivity.class);
        assertTrue(splash.isFinishing());

        // Refresh token the server does not know (401).
        QuizServer.setDown(false);
        // A refresh token the server never issued gives the 401 case.
        prefs.edit().putString("refresh_token", "not-a-token").commit();
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestSupport.next(LoginActivity.class);
        assertTrue(splash.isFinishing());
    }

    /**
     * The server answers "ok" for this build, so the version step of a created splash (not yet
     * resumed, so its own chain has not started) is handed another answer.
     */
    private static SplashActivity versionAnswer(String answer) throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().start().get();
        Field field = SplashActivity.class.getDeclaredField("versionCallback");
        field.setAccessible(true);
        ((TextHttpResponseHandler) field.get(splash)).onSuccess(200, new Header[0], answer);
        // After an answer other than ok, the splash stays open behind its dialog.
        assertFalse(splash.isFinishing());
        return splash;
    }

    @Test
    public void unreadableAnswerAtAnyStepOpensLogin() throws Exception {
        // Each callback gets "{}", which lacks the fields it reads, and each must send the user to
        // login.
        for (String step : new String[] {"versionCallback", "suggestedTasksCallback", "taskListCallback"}) {
            // A new splash is built per step, since each one finishes.
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().start().get();
            Field field = SplashActivity.class.getDeclaredField(step);
            field.setAccessible(true);
            ((TextHttpResponseHandler) field.get(splash)).onSuccess(200, new Header[0], "{}");
            TestSupport.next(LoginActivity.class);
            assertTrue(step, splash.isFinishing());
        }
    }

    private static View upgradeDialog(SplashActivity splash) {
        return TestSupport.fragment(splash, VersionUpgradeDialogFragment.class).getDialog().getWindow().getDecorView();
    }

    @Test
    public void versionNotOkShowsUpgradeDialog() throws Exception {
        storedSession();
        // Set true so the test can see the version answer turn it off.
        prefs.edit().putBoolean("push_notifications_supported", true).commit();

        FennovioApplication.setAvailableFeatures(new ArrayList<String>());
        // target may also come as a string holding the object.
        SplashActivity splash = versionAnswer("{\"status\":\"force\",\"target\":\"{\\\"features\\\":[\\\"video\\\"]}\",\"features\":[]}");
        View forced = upgradeDialog(splash);
        String shown = TestSupport.texts(forced);
        // A "force" status gives "Update needed" with a "Close app" button.
        assertTrue(shown, shown.contains("Update needed") && shown.contains("Close app"));
        // In the forced dialog `remind_text_view` is the "Close app" button, so the click finishes
        // the splash.
        forced.findViewById(R.id.remind_text_view).performClick();
        assertTrue(splash.isFinishing());
        // A version answer without "push-notifications" turns the preference off.
        assertFalse(prefs.getBoolean("push_notifications_supported", true));
        // After the forced answer, asking for "video" reports `UPGRADE_NEEDED`.
        assertEquals(CompatibilityStatus.UPGRADE_NEEDED, FennovioApplication.checkFeatureSupport(Arrays.asList("video")));

        View optional = upgradeDialog(versionAnswer(
                "{\"status\":\"update\",\"target\":{\"features\":[\"core\"]},\"features\":[\"push-notifications\"]}"));
        shown = TestSupport.texts(optional);
        assertTrue(shown, shown.contains("Update available") && shown.contains("Remind me later"));
        // Listing "push-notifications" turns the preference back on.
        assertTrue(prefs.getBoolean("push_notifications_supported", false));
        // "Remind me later" lets the chain carry on, so home opens with the usual 4, 3 and 3
        // lists.
        optional.findViewById(R.id.remind_text_view).performClick();
        assertLists(TestSupport.next(MainActivity.class), 4, 3, 3);
    }
}
