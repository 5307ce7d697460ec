/*
 * Builds a FormulaMultiChoiceQuestionFragment by hand from the task held by the intro screen,
 * swaps it into the task's container and checks what each math view was last asked to load through
 * Robolectric's WebView shadow. The steps run in order: render, pick a row, then rebind a row,
 * each relying on the state the one before left.
 */
package com.fennovio.fennovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fennovio.fennovio.question.FormulaMultiChoiceQuestionFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The formula multiple-choice screen, which no data reaches yet, opens in a task and renders. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class FormulaMultiChoiceQuestionTest {

    @Before
    public void setUp() {
        TestSupport.freshApp();
    }

    @Test
    public void rendersQuestionAndOptionsAndShowsSubmitOnceAnOptionIsPicked() {
        TaskActivity t = AnswerQuestionsTest.openTask(OpenTaskTest.home(), "Atomic Structure");
        // question 2 of the task: "What is the relative charge of an electron?" with +1, 0, -1
        FormulaMultiChoiceQuestionFragment f = FormulaMultiChoiceQuestionFragment.newInstance(
                TestSupport.fragment(t, TaskIntroFragment.class).task, t, 2);
        // commitNow attaches the fragment at once, and idling the main looper runs any posted
        // work, so the views and option rows exist before they are read.
        t.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, f).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        // The question is checked in the HTML string passed to loadDataWithBaseURL, not in any
        // rendered view.
        String page = page(f.getView().findViewById(R.id.question_math_view));
        assertTrue(page, page.contains("<body style=\"color:#707070;") && page.contains(">What is the relative charge of an electron?</body>"));
        RecyclerView options = f.getView().findViewById(R.id.recycler_view);
        String[] expected = {"+1", "0", "-1"};
        assertEquals(3, options.getChildCount());
        // Rows follow option order, so child i holds expected[i]; the tall screen keeps all three
        // attached.
        for (int i = 0; i < 3; i++) {
            assertTrue(page(options.getChildAt(i).findViewById(R.id.math_view)).contains(">" + expected[i] + "</body>"));
        }
        TextView submit = f.getView().findViewById(R.id.next_question_button);
        assertEquals(View.GONE, submit.getVisibility());
        View picked = options.getChildAt(2);
        // Picking the third row, -1, reveals the submit button and restyles that row.
        picked.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, submit.getVisibility());
        assertEquals("Submit answer", submit.getText().toString());
        // the picked row turns purple with white text; the others stay grey
        assertEquals(t.getResources().getColor(R.color.purple_90),
                ((ColorDrawable) picked.findViewById(R.id.option_constraint_layout).getBackground()).getColor());
        // The picked row's text colour changes through a javascript: URL that sets the body colour
        // instead of a new page, so it is read from the last loaded URL.
        assertEquals("javascript:document.body.style.setProperty(\"color\", \"#FFFFFF\");",
                shadowOf((WebView) picked.findViewById(R.id.math_view)).getLastLoadedUrl());
        assertEquals(t.getResources().getColor(R.color.grey_option),
                ((ColorDrawable) options.getChildAt(0).findViewById(R.id.option_constraint_layout).getBackground()).getColor());
        // a row reused for another option shows that option's formula
        options.getAdapter().bindViewHolder(options.getChildViewHolder(options.getChildAt(0)), 2);
        assertTrue(page(options.getChildAt(0).findViewById(R.id.math_view)).contains(">-1</body>"));
    }

    /**
     * The data string of the view's last loadDataWithBaseURL call.
     */
    static String page(WebView view) {
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }
}
