/*
 * Tests the terms screen: until acceptance is stored under "accepted_terms" it stays open and
 * shows the welcome text, accepting it stores the flag and hands over to the splash screen, and
 * its links open the in-app web view. Every test starts with that key removed, so the terms show
 * unless a test stores acceptance first.
 */
package com.fennovio.fennovio.PreLogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fennovio.fennovio.R;
import com.fennovio.fennovio.TestSupport;
import com.fennovio.fennovio.Web.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TermsActivityTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestSupport.freshApp();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the activity built next in each test sees the key gone.
        prefs.edit().remove("accepted_terms").commit();
    }

    /**
     * Each call takes the next started intent off Robolectric's queue; null means nothing more was
     * started.
     */
    private Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void firstLaunchShowsTermsAndAcceptOpensSplash() {
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        String shown = TestSupport.texts(terms.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Welcome to Fennovio") && shown.contains("Privacy policy"));
        assertFalse(terms.isFinishing());
        // On a first launch the screen waits for the user and starts nothing.
        assertNull(started());

        terms.findViewById(R.id.accept_button).performClick();
        assertTrue(prefs.getBoolean("accepted_terms", false));
        assertTrue(terms.isFinishing());
        // TestSupport.next fails unless the intent the app started is for the splash screen.
        TestSupport.next(SplashActivity.class);
    }

    @Test
    public void laterLaunchSkipsToSplash() {
        // With acceptance already stored, the screen finishes during setup and goes straight to
        // the splash screen.
        prefs.edit().putBoolean("accepted_terms", true).commit();
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        assertTrue(terms.isFinishing());
        assertEquals(SplashActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void linksOpenWebViewWithTheirPage() {
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        int[] links = {R.id.privacy_text_view, R.id.terms_text_view, R.id.find_out_more_text_view};
        String[] urls = {"https://www.study-portal.example/aboutus/privacypolicy",
                "https://www.study-portal.example/aboutus/terms", "https://www.study-portal.example"};
        // links[i] pairs with urls[i]; each click's intent is taken off the queue before the next
        // click, so they are checked in order.
        for (int i = 0; i < links.length; i++) {
            terms.findViewById(links[i]).performClick();
            Intent intent = started();
            assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
            // The page address travels in the "webview_url" extra.
            assertEquals(urls[i], intent.getStringExtra("webview_url"));
        }
        // Opening a link leaves the terms screen open behind the web view.
        assertFalse(terms.isFinishing());
    }
}
