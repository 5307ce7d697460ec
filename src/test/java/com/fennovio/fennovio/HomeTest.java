package com.fennovio.fennovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.example.quizservice.QuizServer;
import com.fennovio.fennovio.PreLogin.LoginActivity;
import com.fennovio.fennovio.dialog.FeaturesNotSupportedDialogFragment;
import com.fennovio.fennovio.dialog.NewLoginNeededDialogFragment;
import com.fennovio.fennovio.dialog.ServerDownDialogFragment;
import com.fennovio.fennovio.dialog.SingleButtonDialogFragment;
import com.fennovio.fennovio.model.homework.HomeworkTask;
import com.fennovio.fennovio.model.quiz.QuizBase;
import com.fennovio.fennovio.network.ServerClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** The home list (NewTasksFragment in MainActivity) and the status-code branches of its requests. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class HomeTest {
    MainActivity main;

    @Before
    public void setUp() {
        TestSupport.freshApp();
        main = TestSupport.logIn("amy.lee", "apple123");
        settle(main);
    }

    /** Waits for the list reload that the fragment starts on resume, which would retire a row's request chain. */
    static void settle(Activity a) {
        boolean[] changed = {false};
        ((RecyclerView) a.findViewById(R.id.recycler_view)).getAdapter().registerAdapterDataObserver(
                new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        changed[0] = true;
                    }
                });
        until("reload on resume", () -> changed[0]);
    }

    /** Waits like TestSupport.waitUntil, letting the clock run so the fragment's delayed list rebuilds happen. */
    static void until(String what, Callable<Boolean> condition) {
        TestSupport.waitUntil(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.call();
        });
    }

    /** The row showing the text (the screen is tall enough for every row), or null. */
    static View row(Activity a, String text) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView rv = a.findViewById(R.id.recycler_view);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (TestSupport.texts(rv.getChildAt(i)).contains(text)) {
                return rv.getChildAt(i);
            }
        }
        return null;
    }

    static String list(Activity a) {
        row(a, "\u0000");
        return TestSupport.texts(a.findViewById(R.id.recycler_view));
    }

    static void click(Activity a, String rowText, int id) {
        View row = row(a, rowText);
        (id == 0 ? row : row.findViewById(id)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String dialogText(FragmentActivity a, Class<? extends DialogFragment> type) {
        return TestSupport.texts(TestSupport.fragment(a, type).getDialog().getWindow().getDecorView());
    }

    static String due(int days) {
        return LocalDate.now().plusDays(days).format(DateTimeFormatter.ofPattern("dd/MM/yy"));
    }

    @Test
    public void homeListsShowAllFeaturesAndAccount() {
        String shown = list(main);
        for (String s : new String[] {"4 new teacher tests", "English Literature: Poetry Anthology: Power and Conflict Poetry",
                "Mr D Hughes", "Due: " + due(5), "No due date", "Started " + due(-1), "Biology: Cell Biology: Cell Biology", "Chemistry: Rates of Reaction: Rates of Reaction",
                "Show all teacher tests", "New Fennovio tests", "Biology: Organisation", "3 questions on Enzymes and Digestion",
                "2 questions on Macbeth: Act 1", "Maths: Number", "3 self-set tests", "Smart assistant",
                "Chemistry: Atomic Structure: Atomic Structure", "History: The Cold War: The Cold War in 3D", "Geography: Rivers: Rivers"}) {
            assertTrue(s + " in " + shown, shown.contains(s));
        }
        assertFalse(shown.contains("Forces and Motion"));
        assertFalse(shown.contains("Waves"));

        click(main, "Show all teacher tests", R.id.intermediate_constraint_layout);
        shown = list(main);
        assertTrue(shown.contains("Physics: Forces: Forces and Motion (video)"));
        assertTrue(shown.contains("Show less"));
        click(main, "Forces and Motion", 0);
        assertTrue(dialogText(main, FeaturesNotSupportedDialogFragment.class)
                .contains(main.getString(R.string.features_not_supported_update_available)));
        TestSupport.fragment(main, FeaturesNotSupportedDialogFragment.class).dismiss();

        click(main, "Show less", R.id.intermediate_constraint_layout);
        assertFalse(list(main).contains("Forces and Motion"));
        assertTrue(list(main).contains("Show all teacher tests"));

        click(main, "Cold War", 0);
        assertTrue(dialogText(main, FeaturesNotSupportedDialogFragment.class)
                .contains(main.getString(R.string.features_not_supported_go_to_website)));
        assertEquals(null, shadowOf(main.getApplication()).getNextStartedActivity());
        TestSupport.fragment(main, FeaturesNotSupportedDialogFragment.class).dismiss();

        click(main, "Maths: Number", 0);
        until("suggestion opened", () -> shadowOf(main.getApplication()).getNextStartedActivity() != null);
        click(main, "3 self-set tests", R.id.refresh_text_view);
        until("reloaded list", () -> list(main).contains("4 self-set tests"));
        assertFalse(list(main).contains("Maths: Number: Fractions"));
        click(main, "Show all self-set tests", R.id.intermediate_constraint_layout);
        assertTrue(list(main).contains("Maths: Number: Fractions"));
        click(main, "Show less", R.id.intermediate_constraint_layout);
        assertFalse(list(main).contains("Maths: Number: Fractions"));

        main.findViewById(R.id.my_account_text_view).performClick();
        UserAccountActivity account = TestSupport.next(UserAccountActivity.class);
        assertTrue(TestSupport.texts(account.getWindow().getDecorView()).contains("Amy Lee"));
    }

    /** The task that the app sends to the subject backdrop once a row's request chain has finished. */
    static String opened(Activity a) {
        Intent[] started = new Intent[1];
        until("task opened", () -> (started[0] = shadowOf(a.getApplication()).getNextStartedActivity()) != null);
        assertEquals(BackgroundImageActivity.class.getName(), started[0].getComponent().getClassName());
        return ((QuizBase) started[0].getSerializableExtra("task")).getName();
    }

    @Test
    public void expiredAccessTokenIsRefreshedAndRequestResent() {
        QuizServer.expireAccessTokens();
        click(main, "Rivers", 0);
        assertEquals("Rivers", opened(main));
        QuizServer.expireAccessTokens();
        click(main, "Macbeth", 0);
        assertEquals("Macbeth: Act 1", opened(main));
        String token = ServerClient.getAccessToken();
        QuizServer.expireAccessTokens();
        click(main, "4 new teacher tests", R.id.refresh_text_view);
        until("reloaded list", () -> list(main).contains("4 self-set tests"));
        assertFalse(token.equals(ServerClient.getAccessToken()));
        assertEquals(1, main.getSupportFragmentManager().getFragments().size()); // no dialog
    }

    @Test
    public void serverDownAndLostSessionShowDialogs() {
        QuizServer.setDown(true);
        click(main, "4 new teacher tests", R.id.refresh_text_view);
        assertTrue(dialogText(main, ServerDownDialogFragment.class).contains("Server down"));
        TestSupport.fragment(main, ServerDownDialogFragment.class).dismiss();
        click(main, "Rivers", 0);
        assertTrue(dialogText(main, ServerDownDialogFragment.class).contains("Server down"));
        TestSupport.fragment(main, ServerDownDialogFragment.class).dismiss();

        QuizServer.reset(); // server forgets every token: the refresh fails too
        click(main, "New Fennovio tests", R.id.refresh_text_view);
        DialogFragment login = TestSupport.fragment(main, NewLoginNeededDialogFragment.class);
        login.getDialog().findViewById(R.id.ok_text_view).performClick();
        TestSupport.next(LoginActivity.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void unknownSuggestionShowsNotAccessibleAndReloadsSuggestions() {
        // a suggestion the server no longer knows: the login's home intent with its seed swapped
        Intent intent = new Intent(main.getIntent());
        Bundle lists = new Bundle(intent.getBundleExtra("task_lists"));
        ArrayList<HomeworkTask> gone = new ArrayList<>();
        gone.add(new HomeworkTask("Chemistry: Bonding", "Ionic bonds", null, 2, "chem-bonding-0000", null, null));
        lists.putSerializable("fennovio_task_list", gone);
        intent.putExtra("task_lists", lists);
        MainActivity home = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle(home);
        click(home, "Chemistry: Bonding", 0);
        String text = dialogText(home, SingleButtonDialogFragment.class);
        assertTrue(text, text.contains("Test not accessible") && text.contains("no longer available"));
        until("suggestions reloaded", () -> list(home).contains("Biology: Organisation"));
        assertFalse(list(home).contains("Chemistry: Bonding"));
        assertEquals(null, shadowOf(home.getApplication()).getNextStartedActivity());
    }

    @Test
    public void noCompatibleTestsRowOnlyOpensTheSite() {
        Intent intent = new Intent(main.getIntent());
        Bundle lists = new Bundle(intent.getBundleExtra("task_lists"));
        lists.putSerializable("fennovio_task_list", new ArrayList<HomeworkTask>());
        intent.putExtra("task_lists", lists);
        MainActivity home = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle(home);
        click(home, "No compatible tests", 0);
        Intent site = shadowOf(home.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        long end = System.currentTimeMillis() + 2000; // the server answers far sooner
        until("time for a request", () -> System.currentTimeMillis() > end);
        assertEquals(1, home.getSupportFragmentManager().getFragments().size()); // no dialog
        assertEquals(null, shadowOf(home.getApplication()).getNextStartedActivity());
    }

    @Test
    public void singleTestsGetSingularHeadings() {
        MainActivity ben = TestSupport.logIn("ben.okafor", "banana456");
        settle(ben);
        String shown = list(ben);
        assertTrue(shown, shown.contains("1 new teacher test\n") && shown.contains("1 self-set test\n"));
        assertFalse(shown.contains("Show all") || shown.contains("Power and Conflict"));
    }
}
