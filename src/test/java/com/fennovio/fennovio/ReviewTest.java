/*
 * Covers the end of a task in TaskActivity: after the last question the results fragment shows the
 * score and a feedback form, whose submission goes to the quiz server and ends with a confirmation
 * dialog and a return to MainActivity. It also covers the dialogs for leaving a test early or
 * leaving without writing feedback. The helpers click, dialog and review idle the main looper
 * after clicking so posted work runs before the assertions, while server-bound steps wait through
 * TestSupport.fragment. Tasks are opened through the OpenTaskTest helpers.
 */
package com.fennovio.fennovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.example.quizservice.QuizServer;
import com.fennovio.fennovio.dialog.ExitTestDialogFragment;
import com.fennovio.fennovio.dialog.SingleButtonDialogFragment;
import com.fennovio.fennovio.dialog.SubmissionFailureDialogFragment;
import com.fennovio.fennovio.model.Lesson;
import com.fennovio.fennovio.model.quiz.QuizBase;
import com.fennovio.fennovio.postmortem.SubmitPostMortemFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Results and review (SubmitPostMortemFragment in TaskActivity), exit-test and skip-review dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class ReviewTest {
    @Before
    public void setUp() {
        TestSupport.freshApp();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Runs work the click posted to the main looper, such as fragment transactions, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog's texts; its view with the given id is clicked afterwards when id is not 0. */
    static String dialog(TaskActivity task, Class<? extends DialogFragment> type, int id) {
        // Waits until a dialog of that type is attached, since some appear only after the server
        // answers.
        DialogFragment dialog = TestSupport.fragment(task, type);
        // The texts are read before any click, because the click may dismiss the dialog.
        String texts = TestSupport.texts(dialog.getDialog().getWindow().getDecorView());
        if (id != 0) {
            dialog.getDialog().findViewById(id).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return texts;
    }

    /** The app's way back home from a task: MainActivity brought forward with everything above it cleared. */
    static void assertBackHome(Activity a) {
        Intent home = shadowOf(a.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Exact equality, so any extra flag on the intent also fails the check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, home.getFlags());
    }

    /**
     * Puts the same text in all three boxes, then submits.
     */
    static void review(TaskActivity task, String text) {
        for (int id : new int[] {R.id.went_well_edit_text, R.id.went_badly_edit_text, R.id.improve_edit_text}) {
            ((TextView) task.findViewById(id)).setText(text);
        }
        click(task, R.id.submit_button);
    }

    @Test
    public void finishingTeacherTestShowsScoreAndSendsReview() {
        TaskActivity task = OpenTaskTest.open(OpenTaskTest.home(), "Power and Conflict", R.drawable.background_english);
        click(task, R.id.take_test_button);
        assertEquals(1, task.getCurrentIndex());
        int i = 0;
        // The questions come from the quiz in the "task" extra; i++ != 1 marks every answer
        // correct except the second, so four questions give 3 out of 4, shown as 75%.
        for (Lesson lesson : ((QuizBase) task.getIntent().getSerializableExtra("task")).getQuestions()) {
            task.recordAnswer(lesson, i++ != 1);
            task.moveToNext();
        }
        // The results fragment appears only after moving past the last question.
        TestSupport.fragment(task, SubmitPostMortemFragment.class);
        OpenTaskTest.assertShows(OpenTaskTest.screen(task), "75%", "3 out of 4 correct", "Submit");
        review(task, "I knew the poets");
        assertTrue(dialog(task, SingleButtonDialogFragment.class, R.id.ok_text_view).contains("Review submitted"));
        // After a successful submission the submit area is hidden but keeps its space, being
        // INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, task.findViewById(R.id.submit_constraint_layout).getVisibility());
        assertBackHome(task);
    }

    @Test
    public void exitTestAndSkipReviewDialogs() {
        TaskActivity task = OpenTaskTest.start(OpenTaskTest.quiz(9, false, true));
        click(task, R.id.exit_test_button);
        OpenTaskTest.assertShows(dialog(task, ExitTestDialogFragment.class, R.id.continue_test_text_view), "Exit test?",
                "Your answers so far are saved", "Continue test", "Exit test");
        // Continue keeps the task open: no activity started, and the dialog is removed.
        assertNull(shadowOf(task.getApplication()).getNextStartedActivity());
        assertFalse(task.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ExitTestDialogFragment));
        // Three moveToNext calls reach the results with nothing answered, hence 0 out of 0.
        for (int i = 0; i < 3; i++) {
            task.moveToNext();
        }
        TestSupport.fragment(task, SubmitPostMortemFragment.class);
        OpenTaskTest.assertShows(OpenTaskTest.screen(task), "0%", "0 out of 0 correct");
        // Back on the results screen, with the form still open, asks before leaving; choosing to
        // skip goes home.
        task.onBackPressed();
        OpenTaskTest.assertShows(dialog(task, ExitTestDialogFragment.class, R.id.exit_test_text_view), "Skip review?",
                "Are you sure you want to skip it?", "Write review", "Skip review");
        assertBackHome(task);

        // a self-set test has no review: no boxes, and leaving after the last question needs no dialog
        task = OpenTaskTest.start(OpenTaskTest.quiz(9, false, false));
        for (int i = 0; i < 3; i++) {
            task.moveToNext();
        }
        TestSupport.fragment(task, SubmitPostMortemFragment.class);
        // The submit button and the boxes are GONE, so they take no space.
        assertEquals(View.GONE, task.findViewById(R.id.submit_button).getVisibility());
        assertEquals(View.GONE, task.findViewById(R.id.went_well_constraint_layout).getVisibility());
        click(task, R.id.exit_test_button);
        assertBackHome(task);
    }

    @Test
    public void feedbackFailuresShowDialogs() {
        OpenTaskTest.home();
        TaskActivity task = OpenTaskTest.start(OpenTaskTest.quiz(101, false, true));
        for (int i = 0; i < 3; i++) {
            task.moveToNext();
        }
        TestSupport.fragment(task, SubmitPostMortemFragment.class);
        // Empty text in every box is refused on the device with a message; the test then goes on
        // from the same screen.
        review(task, "");
        assertTrue(TestSupport.texts(task.getWindow().getDecorView()).contains("Please write something in at least one box"));

        // With the server down the failure dialog shows, and the submit button keeps its label so
        // the user can try again.
        QuizServer.setDown(true);
        review(task, "Good");
        OpenTaskTest.assertShows(dialog(task, SubmissionFailureDialogFragment.class, R.id.ok_text_view), "Server down",
                "The Fennovio server is not available");
        assertEquals("Submit", ((TextView) task.findViewById(R.id.submit_button)).getText().toString());
        QuizServer.setDown(false);
        review(task, "  "); // sent (blanks count as feedback here), refused by the server with 400
        OpenTaskTest.assertShows(dialog(task, SubmissionFailureDialogFragment.class, R.id.ok_text_view), "Not sent",
                "Your review could not be sent. Please try again.");

        // The submission still reaches the confirmation after access tokens expire, so the app
        // gets past an expired token without the user doing anything.
        QuizServer.expireAccessTokens();
        review(task, "Good");
        // Passing id 0 only reads the confirmation's texts and leaves the dialog open.
        assertTrue(dialog(task, SingleButtonDialogFragment.class, 0).contains("Review submitted"));
    }
}
