/*
 * Starts the answer screen with a boolean "correct" extra, then checks which pair of images is
 * visible, when the screen finishes on the paused main looper clock, and the result it hands back.
 * The helpers start, assertShown and assertResult are static and package-visible, so other tests
 * in the package can reuse them.
 */
package com.fennovio.fennovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The answer flash, a tick or a cross that closes after a second, returning the result. */
@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    @Before
    public void setUp() {
        TestSupport.freshApp();
    }

    @Test
    public void tickOrCrossStaysForASecondThenClosesWithTheResult() {
        // Both outcomes are run in one test, each with a freshly built activity.
        for (boolean correct : new boolean[] {true, false}) {
            ResultActivity flash = start(correct);
            // Correct shows the tick and green circle and hides the cross and pink circle; a wrong
            // answer swaps them; the hidden pair is INVISIBLE, not GONE.
            assertShown(flash, correct ? View.VISIBLE : View.INVISIBLE, correct ? View.INVISIBLE : View.VISIBLE);
            // idleFor advances the main looper clock: 900 ms does not close the screen, and the
            // further 100 ms that reaches 1000 ms does.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
            assertFalse(flash.isFinishing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertTrue(flash.isFinishing());
            assertResult(flash, correct);
        }
    }

    static ResultActivity start(boolean correct) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class).putExtra("correct", correct);
        return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
    }

    static void assertShown(ResultActivity flash, int tick, int cross) {
        assertEquals(tick, flash.findViewById(R.id.tick_image_view).getVisibility());
        assertEquals(tick, flash.findViewById(R.id.green_circle_image_view).getVisibility());
        assertEquals(cross, flash.findViewById(R.id.cross_image_view).getVisibility());
        assertEquals(cross, flash.findViewById(R.id.pink_circle_image_view).getVisibility());
    }

    static void assertResult(ResultActivity flash, boolean correct) {
        assertEquals(Activity.RESULT_OK, shadowOf(flash).getResultCode());
        // The default is the opposite of the expected value, so a missing extra fails the check
        // instead of matching by chance.
        assertEquals(correct, shadowOf(flash).getResultIntent().getBooleanExtra("correct", !correct));
    }
}
