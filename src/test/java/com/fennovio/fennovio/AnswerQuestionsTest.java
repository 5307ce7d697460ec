/*
 * Drives TaskActivity end to end under Robolectric against QuizServer. Each test opens a task from
 * the home list, taps Take test and answers through the static helpers below, which click views
 * and then wait for a marked answer or a SubmissionFailureDialogFragment. Server state is global,
 * so tests change it with setDown, expireAccessTokens and reset between steps. Two TaskActivity
 * instances on one task let a test answer on one screen while the other still shows an earlier
 * question, which is how the already-answered and already-finished paths are reached.
 */
package com.fennovio.fennovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.quizservice.QuizServer;
import com.fennovio.fennovio.dialog.DisagreeDialogFragment;
import com.fennovio.fennovio.dialog.SubmissionFailureDialogFragment;
import com.fennovio.fennovio.model.Lesson;
import com.fennovio.fennovio.postmortem.SubmitPostMortemFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Answering a task's questions and disagreeing with the marking, and the TaskActivity rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // tall enough for every row of the home list
public class AnswerQuestionsTest {

    @Before
    public void setUp() {
        // Runs before each test; the tests below rely on the task lists it leaves, such as Cell
        // Biology with four questions and Rivers with three.
        TestSupport.freshApp();
    }

    @Test
    public void answersTypedAndMultipleChoiceQuestions() {
        TaskActivity t = openTask(OpenTaskTest.home(), "Cell Biology");
        click(t, R.id.take_test_button);
        assertShows(t, "Question 1 of 4", "0✓ 0%"); // no answers yet: 0/0 is NaN, shown as 0
        assertEquals(View.GONE, t.findViewById(R.id.extract_card_view).getVisibility());
        // The capital C is still marked correct against "chloroplast", so this answer's marking
        // ignores case.
        type(t, "Chloroplast");
        assertShows(t, "Correct! You answered \"Chloroplast\".", "The right answer is \"chloroplast\"",
                "Chloroplasts contain chlorophyll, which absorbs light for photosynthesis.");
        click(t, R.id.next_question_button);
        // One right out of one answered gives 100%.
        assertShows(t, "Question 2 of 4", "1✓ 100%");
        assertEquals("µm", ((TextView) t.findViewById(R.id.unit_text_view)).getText().toString());
        // Only the number is typed; the feedback joins it with the unit shown beside the field,
        // giving 100 µm.
        type(t, "100");
        assertShows(t, "Correct! You answered \"100 µm\".", "The right answer is \"100 µm\"");
        click(t, R.id.next_question_button);
        choose(t, "Nucleus");
        assertShows(t, "Not quite. You answered \"Nucleus\".", "The right answer is \"Cell wall\"");
        click(t, R.id.next_question_button);
        assertShows(t, "Question 4 of 4", "2✓ 67%"); // 2 of 3 right, rounded
        type(t, "osmosis");
        // on the last question "continue" replaces "next" and leads to the review
        assertEquals(View.GONE, t.findViewById(R.id.next_question_button).getVisibility());
        // The osmosis answer is not checked; the review tap is expected to leave
        // SubmitPostMortemFragment for TestSupport.fragment to find.
        click(t, R.id.review_button);
        TestSupport.fragment(t, SubmitPostMortemFragment.class);
    }

    @Test
    public void imageQuestionLoadsItsImageAndOpensTheZoomView() {
        TaskActivity t = openTask(OpenTaskTest.home(), "Cell Biology");
        click(t, R.id.take_test_button);
        ImageView image = t.findViewById(R.id.image_view);
        // The question image loads asynchronously, so the test waits for the drawable before
        // tapping it.
        TestSupport.waitUntil("question image", () -> image.getDrawable() != null);
        image.performClick();
        ImageActivity zoom = TestSupport.next(ImageActivity.class);
        // The zoom screen receives the image's address through the image_url extra.
        assertEquals("https://api.quiz-service.example/images/plant-cell.png", zoom.getIntent().getStringExtra("image_url"));
        ImageView zoomed = zoom.findViewById(R.id.touch_image_view);
        TestSupport.waitUntil("zoomed image", () -> zoomed.getDrawable() != null);
    }

    @Test
    public void numberQuestionTakesOnlyNumberKeysAndShowsSubmissionErrors() {
        TaskActivity t = openTask(OpenTaskTest.home(), "Cell Biology");
        click(t, R.id.take_test_button);
        assertEquals("1a.2.-3x", keys(t, "1a.2.-3x")); // a text question takes any key
        type(t, "chloroplast");
        click(t, R.id.next_question_button);
        EditText input = t.findViewById(R.id.answer_text_input_edit_text);
        assertEquals("Enter your answer as a number", input.getHint().toString());
        assertEquals("1.2.-3", keys(t, "1a.2.-3x")); // digits, '.' and '-' only, in any order
        click(t, R.id.submit_answer_button);
        // 400: the server's own message
        assertTrue(failure(t).contains("Please enter a number, for example 2.5."));
        // After a failed submission the button reads Submit again, so the same answer can be sent
        // once more.
        assertEquals("Submit", ((TextView) t.findViewById(R.id.submit_answer_button)).getText().toString());
        okOnFailure(t);
        // With the server down, the same submit shows the server-down text instead of the server's
        // own message.
        QuizServer.setDown(true);
        click(t, R.id.submit_answer_button);
        String down = failure(t);
        assertTrue(down, down.contains("Server down") && down.contains("not available"));
    }

    @Test
    public void repeatedAnswerShowsProgressAndResumesAfterTheAnsweredQuestions() {
        MainActivity main = OpenTaskTest.home();
        TaskActivity t = openTask(main, "Rivers");
        click(t, R.id.take_test_button);
        assertShows(t, "where it finally meets the sea is called its mouth"); // the question's extract
        // the same test answered meanwhile on a second screen: first right, second wrong
        TaskActivity other = openTask(main, "Rivers");
        click(other, R.id.take_test_button);
        type(other, "mouth");
        click(other, R.id.next_question_button);
        choose(other, "Levee");
        send(t, "the mouth"); // 409 → progress
        String text = failure(t);
        assertTrue(text, text.contains("Already answered"));
        okOnFailure(t);
        // After OK the task reloads its progress and jumps past the two questions answered on the
        // other screen.
        TestSupport.waitUntil("resumed", () -> screen(t).contains("Question 3 of 3"));
        // Of the two answered elsewhere one was right, so the score reads 1 of 2, 50%.
        assertShows(t, "1✓ 50%", "What is its discharge?");
        // answered questions go first, each put before the one before it: 1702, 1701, then 1703
        List<Integer> order = new ArrayList<>();
        // current gives the TaskFragment in the container; its task holds the question list as
        // reordered after resuming.
        for (Lesson lesson : current(t).task.getQuestions()) {
            order.add(lesson.getId());
        }
        assertEquals(Arrays.asList(1702, 1701, 1703), order);
    }

    @Test
    public void repeatedAnswerOnAFinishedTestSaysAlreadyFinishedAndGoesHome() {
        MainActivity main = OpenTaskTest.home();
        TaskActivity t = openTask(main, "Atomic Structure"); // its first question is already answered
        // The intro counts the questions already answered and offers to continue rather than
        // start.
        assertShows(t, "1 of 3 questions", "Continue this test");
        click(t, R.id.take_test_button);
        assertShows(t, "Question 2 of 3", "1✓ 100%");
        TaskActivity other = openTask(main, "Atomic Structure");
        click(other, R.id.take_test_button);
        choose(other, "-1");
        // a self-set test offers no disagreement
        assertEquals(View.INVISIBLE, other.findViewById(R.id.disagree_constraint_layout).getVisibility());
        click(other, R.id.next_question_button);
        type(other, "isotopes");
        // t still shows question 2 while other has answered all three, so this answer reaches a
        // test that is already finished.
        choose(t, "0");
        String text = failure(t);
        assertTrue(text, text.contains("Already finished") && text.contains("This test has already been finished."));
        okOnFailure(t);
        // OK on this dialog starts MainActivity with CLEAR_TOP and SINGLE_TOP, bringing back the
        // existing home screen instead of stacking a new one.
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, home.getFlags());
    }

    @Test
    public void expiredAccessTokenIsRefreshedAndTheAnswerResent() {
        TaskActivity t = openTask(OpenTaskTest.home(), "Cell Biology");
        click(t, R.id.take_test_button);
        QuizServer.expireAccessTokens();
        type(t, "chloroplast");
        assertShows(t, "Correct! You answered \"chloroplast\".");
        click(t, R.id.next_question_button);
        QuizServer.reset(); // the refresh token is gone too: the task closes asking for a new login
        send(t, "100");
        TestSupport.waitUntil("task closed", t::isFinishing);
        // The lost session is reported through the task's result: RESULT_OK with the
        // log_out_decision extra set to true.
        assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
        assertTrue(shadowOf(t).getResultIntent().getBooleanExtra("log_out_decision", false));
    }

    @Test
    public void disagreeingWithTheMarkingSendsAReview() {
        TaskActivity t = openTask(OpenTaskTest.home(), "Cell Biology");
        click(t, R.id.take_test_button);
        // chlorophyll is marked wrong, so the Disagree control is offered for this answer.
        type(t, "chlorophyll");
        disagree(t, "Chlorophyll is what makes it green");
        TestSupport.waitUntil("snackbar", () -> TestSupport.texts(t.getWindow().getDecorView()).contains("Disagreement sent"));
        // Once a disagreement is sent, the Disagree area is hidden, so no second one can be tapped
        // for this answer.
        assertEquals(View.INVISIBLE, t.findViewById(R.id.disagree_constraint_layout).getVisibility());
    }

    @Test
    public void disagreementFailsWhenServerIsDownAndIsResentAfterRefresh() {
        TaskActivity t = openTask(OpenTaskTest.home(), "Cell Biology");
        click(t, R.id.take_test_button);
        type(t, "chlorophyll");
        click(t, R.id.disagree_button);
        DisagreeDialogFragment dialog = TestSupport.fragment(t, DisagreeDialogFragment.class);
        dialog.getDialog().findViewById(R.id.send_text_view).performClick(); // no reason typed: nothing sent
        assertTrue(dialog.getDialog().isShowing());
        dialog.getDialog().findViewById(R.id.cancel_text_view).performClick();
        QuizServer.setDown(true);
        disagree(t, "Chlorophyll is what makes it green");
        assertTrue(failure(t).contains("Server down"));
        // After a failed send the button label returns to Disagree, so the user can try again.
        assertEquals("Disagree", ((TextView) t.findViewById(R.id.disagree_button)).getText().toString());
        okOnFailure(t);
        QuizServer.setDown(false);
        QuizServer.expireAccessTokens(); // 401 → refresh → resent
        disagree(t, "Chlorophyll is what makes it green");
        TestSupport.waitUntil("snackbar", () -> TestSupport.texts(t.getWindow().getDecorView()).contains("Disagreement sent"));
    }

    /** Taps the task's row on the home list and follows the backdrop to the task intro. */
    static TaskActivity openTask(MainActivity main, String title) {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // Rows bind asynchronously, so the test waits until the titled row is attached before
        // clicking it.
        TestSupport.waitUntil("row " + title, () -> child(list, title) != null);
        child(list, title).performClick();
        // The row first opens BackgroundImageActivity, and TestSupport.next is called for it
        // before the TaskActivity it leads to.
        TestSupport.next(BackgroundImageActivity.class);
        return TestSupport.next(TaskActivity.class);
    }

    static View child(RecyclerView list, String text) {
        // Only attached children are searched, and the first whose texts contain the given text is
        // returned; this is why the class asks for a tall screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TestSupport.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static TaskFragment current(TaskActivity t) {
        // The cast fails if a fragment of another type fills the container.
        return (TaskFragment) t.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static String screen(TaskActivity t) {
        // All texts inside the fragment container, as joined by TestSupport.texts, so callers
        // match them by substring.
        return TestSupport.texts(t.findViewById(R.id.fragment_container));
    }

    static void assertShows(TaskActivity t, String... texts) {
        String shown = screen(t);
        for (String text : texts) {
            // Each expected text must occur in the screen text; on failure the message carries the
            // whole screen.
            assertTrue(text + " not in:\n" + shown, shown.contains(text));
        }
    }

    static void click(TaskActivity t, int id) {
        t.findViewById(id).performClick();
        // Idling the main looper runs the work the click posted before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the keys of the text on the answer field and returns what it then holds. */
    static String keys(TaskActivity t, String text) {
        EditText input = t.findViewById(R.id.answer_text_input_edit_text);
        // KeyCharacterMap turns each character into key events, so the field handles them as
        // keystrokes; send instead sets the text directly.
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
            input.dispatchKeyEvent(event);
        }
        return input.getText().toString();
    }

    /** Types the answer and taps Submit. */
    static void send(TaskActivity t, String answer) {
        ((EditText) t.findViewById(R.id.answer_text_input_edit_text)).setText(answer);
        click(t, R.id.submit_answer_button);
    }

    /** Types the answer, taps Submit and waits for the marked result. */
    static void type(TaskActivity t, String answer) {
        // Use send rather than type when a failure dialog is expected, since type waits only for a
        // marked answer.
        send(t, answer);
        waitForResult(t);
    }

    /** Taps the option, then Submit, and waits for the marked result (or a failure dialog). */
    static void choose(TaskActivity t, String option) {
        // The option's row is found by its text in the options list, and its option_button is
        // tapped to select it.
        child(t.findViewById(R.id.recycler_view), option).findViewById(R.id.option_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(t, R.id.submit_answer_button);
        // Either a shown answer card or a failure dialog ends the wait, so choose also serves when
        // the submit fails, as in the finished-test case.
        TestSupport.waitUntil("marked answer", () -> t.findViewById(R.id.answer_card_view).getVisibility() == View.VISIBLE
                || hasFailure(t));
    }

    static void waitForResult(TaskActivity t) {
        // Waits only for the answer card, so it does not suit submissions that end in a failure
        // dialog.
        TestSupport.waitUntil("marked answer", () -> t.findViewById(R.id.answer_card_view).getVisibility() == View.VISIBLE);
    }

    static boolean hasFailure(TaskActivity t) {
        // True once any SubmissionFailureDialogFragment is attached to the activity's fragment
        // manager.
        return t.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof SubmissionFailureDialogFragment);
    }

    /** Texts of the submission failure dialog, once it shows. */
    static String failure(TaskActivity t) {
        SubmissionFailureDialogFragment d = TestSupport.fragment(t, SubmissionFailureDialogFragment.class);
        return TestSupport.texts(d.getDialog().getWindow().getDecorView());
    }

    static void okOnFailure(TaskActivity t) {
        TestSupport.fragment(t, SubmissionFailureDialogFragment.class).getDialog().findViewById(R.id.ok_text_view).performClick();
        // Idling after OK lets whatever the dialog then starts, such as resuming the task or going
        // home, run before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps Disagree, types the reason and taps Send. */
    static void disagree(TaskActivity t, String reason) {
        click(t, R.id.disagree_button);
        DisagreeDialogFragment dialog = TestSupport.fragment(t, DisagreeDialogFragment.class);
        ((EditText) dialog.getDialog().findViewById(R.id.message_text_input_edit_text)).setText(reason);
        // Send is tapped only after the reason is set; with no reason typed the dialog stays open
        // and nothing is sent.
        dialog.getDialog().findViewById(R.id.send_text_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
