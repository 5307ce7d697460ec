/*
 * Follows a task from a home-list row to the task intro screen. It checks the intro's wording for
 * teacher-set, smart-assistant, self-set and restricted tasks, plus the backdrop chosen per
 * subject. `home` logs in and waits for the lists. `open` taps a row and walks through
 * `BackgroundImageActivity` to `TaskActivity`. `screen` idles briefly and returns the fragment
 * container's text, and `assertShows` checks each expected piece. `quiz` and `start` build a task
 * object and launch `TaskActivity` with it directly, without the network chain, so due-date and
 * question-count wording can be tried case by case. Every test runs on a 3000dp-tall screen
 * configuration.
 */
package com.fennovio.fennovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.fennovio.fennovio.model.Lesson;
import com.fennovio.fennovio.model.Note;
import com.fennovio.fennovio.model.Tag;
import com.fennovio.fennovio.model.TopicSummary;
import com.fennovio.fennovio.model.quiz.QuizBase;
import com.fennovio.fennovio.model.quiz.QuizResult;
import com.fennovio.fennovio.model.quiz.TeacherQuiz;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Opening a test from a home row: request chain, subject backdrop, task intro. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class OpenTaskTest {
    @Before
    public void setUp() {
        TestSupport.freshApp();
    }

    /** Taps the home row and follows the app to the task screen, checking the backdrop on the way. */
    static TaskActivity open(MainActivity main, String row, int backdrop) {
        // Clicks position 0 of the row titled `row` through `HomeTest.click`.
        HomeTest.click(main, row, 0);
        // The backdrop screen starts first, then forwards to `TaskActivity`, so the two `next`
        // calls must come in this order.
        BackgroundImageActivity back = TestSupport.next(BackgroundImageActivity.class);
        ImageView image = back.findViewById(R.id.background_image_view);
        // `getCreatedFromResId` gives the drawable resource the image came from, e.g.
        // `background_english` for an English row.
        assertEquals(backdrop, shadowOf(image.getDrawable()).getCreatedFromResId());
        TaskActivity task = TestSupport.next(TaskActivity.class);
        // Waiting for `TaskIntroFragment` makes sure the intro is attached before the caller reads
        // the screen.
        TestSupport.fragment(task, TaskIntroFragment.class);
        return task;
    }

    static String screen(TaskActivity task) {
        // Running 100 ms of main-looper time lets posts made during startup, including delayed
        // ones up to that long, finish before the text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Only the fragment container is read, so text outside it, such as the close button, is
        // not part of the result.
        return TestSupport.texts(task.findViewById(R.id.fragment_container));
    }

    static void assertShows(String shown, String... texts) {
        for (String s : texts) {
            // The whole screen text goes into the failure message, so a failing check shows what
            // was actually there.
            assertTrue(s + " in " + shown, shown.contains(s));
        }
    }

    static MainActivity home() {
        // This account's home lists hold the teacher, suggested and self-set rows the tests open.
        MainActivity main = TestSupport.logIn("amy.lee", "apple123");
        HomeTest.settle(main);
        return main;
    }

    @Test
    public void teacherRowOpensTaskIntro() {
        TaskActivity task = open(home(), "Power and Conflict", R.drawable.background_english);
        assertShows(screen(task), "GCSE English Literature: Power and Conflict Poetry", "This test is called Power and Conflict Poetry",
                "Set by Mr D Hughes", "It's on Ozymandias, London.", "Due in 5 days", "4 questions", "Take this test",
                "Message from Mr D Hughes", "Read both extracts carefully before you start.", "Study guides\nOzymandias\nLondon",
                "Website\nBBC Bitesize: Power and Conflict");
        // A teacher task hides the close button; the restricted case below expects it visible.
        assertEquals(View.GONE, task.findViewById(R.id.close_button).getVisibility());
    }

    @Test
    public void suggestionRowCreatesAttemptAndOpensTask() {
        // A suggestion row leads to a smart-assistant intro with no due date.
        TaskActivity task = open(home(), "Biology: Organisation", R.drawable.background_biology);
        assertShows(screen(task), "GCSE Biology: Enzymes and Digestion", "Enzymes and Digestion\nSet for you by the smart assistant",
                "It's on Enzymes.", "There is no due date", "3 questions", "What is the Fennovio smart assistant?",
                "picks questions for you from Biology: Organisation");
    }

    @Test
    public void selfSetSmartAndRestrictedIntros() {
        MainActivity main = home();
        // A self-set task says "Set by you" and lists both of its topics.
        assertShows(screen(open(main, "Rivers", R.drawable.background_geography)), "This test is called Rivers", "Set by you",
                "It's on River landforms, River discharge.", "There is no due date", "3 questions", "Take this test");
        // attempt 105 already has one answer
        assertShows(screen(open(main, "Atomic Structure", R.drawable.background_chemistry)), "Atomic Structure\nSet for you by the smart assistant",
                "1 of 3 questions", "Continue this test");
        // A restricted task still goes through the chemistry backdrop, but its intro is replaced.
        TaskActivity task = open(main, "Rates of Reaction", R.drawable.background_chemistry);
        String shown = screen(task);
        assertShows(shown, "Restricted content", "This test can only be taken in the full version of Fennovio.");
        // None of the normal intro wording may appear, so the restricted notice replaces the intro
        // rather than adding to it.
        assertFalse(shown, shown.contains("This test is called") || shown.contains("questions") || shown.contains("Take this test"));
        assertEquals(View.VISIBLE, task.findViewById(R.id.close_button).getVisibility());
    }

    /**
     * A two-question task as NewTasksFragment builds it: a QuizResult for a teacher row, else a TeacherQuiz of a
     * self-set row. With started, the first question carries an answer.
     */
    static QuizBase quiz(int attempt, boolean started, boolean teacher) {
        // With `started`, the first lesson gets a `TopicSummary`, which the intro counts as one
        // answered question: "1 of 2 questions".
        List<Lesson> lessons = Arrays.asList(new Lesson(1, "Q1", started ? new TopicSummary(7, 1, null, "x", false) : null, null, null),
                new Lesson(2, "Q2", null, null, null));
        List<Tag> modules = Collections.singletonList(new Tag("Maths: Number", 1));
        // Three topics: the intro lists the first two and then an ellipsis, giving "It's on
        // Fractions, Decimals, ....".
        List<Note> topics = Arrays.asList(new Note("Fractions", 2), new Note("Decimals", 3), new Note("Ratio", 4));
        // The teacher branch passes a setter's name where the self-set branch passes the role
        // string "student".
        return teacher ? new QuizResult(attempt, "GCSE Maths", "Fractions", null, new ArrayList<>(), new ArrayList<>(), lessons,
                new ArrayList<>(), "Mr D Hughes", modules, topics, "Maths")
                : new TeacherQuiz(attempt, "GCSE Maths", "Fractions", null, new ArrayList<>(), new ArrayList<>(), lessons,
                new ArrayList<>(), "01/01/24", "student", modules, topics, "Maths");
    }

    /** Starts the task screen as BackgroundImageActivity does, for a signed-in user. */
    static TaskActivity start(QuizBase quiz) {
        // A stored `user_id` makes `TaskActivity` treat the user as signed in.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("user_id", "1001").commit();
        // The quiz travels as the serializable "task" extra, the key `BackgroundImageActivity`
        // forwards, as the last test shows.
        return Robolectric.buildActivity(TaskActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TaskActivity.class).putExtra("task", quiz)).setup().get();
    }

    @Test
    public void selfSetIntroWithAMessageAndNoStudyGuideList() {
        QuizBase q = quiz(9, false, false);
        // Reuses `q`'s questions, modules and topics, but adds a message text and passes null in
        // the sixth argument position.
        String shown = screen(start(new TeacherQuiz(9, "GCSE Maths", "Fractions", "Bring a calculator.", new ArrayList<>(), null,
                q.getQuestions(), new ArrayList<>(), "01/01/24", "student", q.getModules(), q.getTopics(), "Maths")));
        assertShows(shown, "This test is called Fractions", "Set by you", "2 questions", "Take this test");
        // Even with a message set, a self-set intro shows no "Message from" section.
        assertFalse(shown, shown.contains("Message from"));
    }

    @Test
    public void dueDateAndQuestionCountWording() {
        // Each days value pairs with the wording at the same index, and null stands for no due
        // date. Entries past index 3 (4 and null) use a started quiz, so they also check "1 of 2
        // questions" and "Continue this test".
        Integer[] days = {-3, -1, 0, 1, 4, null};
        String[] wording = {"Due 3 days ago", "Due yesterday", "Due today", "Due tomorrow", "Due in 4 days", "There is no due date"};
        for (int i = 0; i < days.length; i++) {
            QuizResult quiz = (QuizResult) quiz(9, i > 3, true);
            quiz.setDueDays(days[i]);
            // The leading newline in "\n2 questions" stops that check from matching inside "1 of 2
            // questions".
            assertShows(screen(start(quiz)), wording[i], "It's on Fractions, Decimals, ....", i > 3 ? "1 of 2 questions" : "\n2 questions", i > 3 ? "Continue this test" : "Take this test");
        }
    }

    @Test
    public void otherSubjectGetsGenericBackdrop() {
        // The task's subject has no backdrop of its own, so the generic one is expected.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackgroundImageActivity.class).putExtra("task", quiz(9, false, true));
        BackgroundImageActivity back = Robolectric.buildActivity(BackgroundImageActivity.class, intent).setup().get();
        ImageView image = back.findViewById(R.id.background_image_view);
        assertEquals(R.drawable.background_generic, shadowOf(image.getDrawable()).getCreatedFromResId());
        // The backdrop screen passes the same task on: the next started intent's "task" extra is
        // the quiz named Fractions.
        assertEquals("Fractions", ((QuizBase) shadowOf(back).getNextStartedActivity().getSerializableExtra("task")).getName());
    }
}
