/*
 * Holds the task passed in the intent and one index that picks which fragment fills the container:
 * 0 for the intro, 1 to n for the n questions, and anything above n for the post-mortem. Fragments
 * drive it through the TaskFragment.TaskActions callbacks: they move the index, record answers
 * into the shared correct and incorrect counters, and read back scores and state. On creation it
 * preloads lesson images, counts answers already stored in the lessons, moves answered lessons to
 * the front and shows the intro. Exits go back to MainActivity, and a required login is returned
 * to the caller as a result.
 */
package com.fennovio.fennovio;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.fennovio.fennovio.Global.FennovioApplication;
import com.fennovio.fennovio.Notification.NotificationFilterActivity;
import com.fennovio.fennovio.dialog.ExitTestDialogFragment;
import com.fennovio.fennovio.dialog.ImageDownloadFailDialogFragment;
import com.fennovio.fennovio.dialog.SingleButtonDialogFragment;
import com.fennovio.fennovio.dialog.SubmissionFailureDialogFragment;
import com.fennovio.fennovio.model.Lesson;
import com.fennovio.fennovio.model.TopicSummary;
import com.fennovio.fennovio.model.quiz.QuizBase;
import com.fennovio.fennovio.model.quiz.QuizResult;
import com.fennovio.fennovio.postmortem.SubmitPostMortemFragment;
import com.fennovio.fennovio.question.FormulaMultiChoiceQuestionFragment;
import com.fennovio.fennovio.question.MultiChoiceQuestionFragment;
import com.fennovio.fennovio.question.TextFieldQuestionFragment;

import java.util.ArrayList;
import java.util.List;

/*
 *   Steps the user through a task: intro, questions, then the post-mortem.
 */

public class TaskActivity extends NotificationFilterActivity implements TaskFragment.TaskActions,
        ExitTestDialogFragment.ExitTestListener, ImageDownloadFailDialogFragment.ImageDownloadFailListener,
        SubmissionFailureDialogFragment.SubmissionFailureListener, SingleButtonDialogFragment.SingleButtonListener {

    /**
     * Static, so the value from the most recent onCreate is shared by all code in the process. It
     * holds the display's scaling factor from DisplayMetrics.
     */
    public static float density;

    /**
     * Set in onPause and cleared in onResume, so users of TaskActions can check through isPaused
     * whether the screen is in the background.
     */
    private boolean paused = false;
    private FragmentManager fragmentManager;
    private QuizBase task;
    private List<Lesson> answeredQuestions;
    /**
     * 0 shows the intro, 1 to n show the question at list position index - 1, and any other value
     * shows the post-mortem; see getFragment.
     */
    private int currentIndex = 0;
    /**
     * Only stored and returned here, so the question fragments can share it through TaskActions.
     */
    private int currentAnswerId;
    /**
     * correctCount plus incorrectCount is the number of answered questions, which onTakeTest uses
     * to skip past them.
     */
    private int correctCount;
    private int incorrectCount;

    /**
     * Collects the non-null lesson image URLs and issues a Glide request for each.
     * Failures are only logged.
     */
    private void loadImages() {
        List<String> urls = new ArrayList<>();
        for (Lesson lesson : task.getQuestions()) {
            if (lesson.getImageUrl() != null) {
                urls.add(lesson.getImageUrl());
            }
        }
        for (final String url : urls) {
            Log.i("TaskActivity", "url: " + url);
            RequestBuilder<Drawable> requestBuilder = Glide.with(TaskActivity.this).load(url);
            RequestListener<Drawable> listener = new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    Log.i("TaskActivity", "onLoadFailed: " + url);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }
            };
            requestBuilder.listener(listener);
            // preload fetches each image at its original size into Glide's cache without a view,
            // so later requests for the same URL can be served from cache.
            requestBuilder.preload(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
        }
    }

    /**
     * Rebuilds the answered list from the summaries; a lesson counts when its id equals a
     * summary's question id. The counters are reset first. A lesson matching two summaries is
     * added and counted twice.
     */
    private void countAnsweredQuestions() {
        // In the demo, answered tracking is skipped and answeredQuestions
        // stays null.
        if (FennovioApplication.isDemo()) {
            return;
        }
        correctCount = 0;
        incorrectCount = 0;
        answeredQuestions = new ArrayList<>();
        for (TopicSummary summary : task.getAnswers()) {
            int questionId = summary.getQuestionId();
            for (Lesson lesson : task.getQuestions()) {
                if (lesson.getId() == questionId) {
                    answeredQuestions.add(lesson);
                    if (summary.getResult()) {
                        ++correctCount;
                    } else {
                        ++incorrectCount;
                    }
                }
            }
        }
        Log.i("TaskActivity", "mAnsweredQuestions size: " + answeredQuestions.size());
        Log.i("TaskActivity", "Questions correct: " + correctCount);
        Log.i("TaskActivity", "Questions incorrect: " + incorrectCount);
    }

    /**
     * Counts the answers already attached to each lesson in the task that was passed in. Unlike
     * countAnsweredQuestions it does not reset the counters, so it relies on them starting at 0;
     * it is only called from onCreate.
     */
    private void countAnsweredFromTask() {
        if (FennovioApplication.isDemo()) {
            return;
        }
        answeredQuestions = new ArrayList<>();
        for (Lesson lesson : task.getQuestions()) {
            TopicSummary summary = lesson.getAnswer();
            if (summary != null) {
                answeredQuestions.add(lesson);
                if (summary.getResult()) {
                    ++correctCount;
                } else {
                    ++incorrectCount;
                }
            }
        }
        Log.i("TaskActivity", "mAnsweredQuestions size: " + answeredQuestions.size());
        Log.i("TaskActivity", "Questions correct: " + correctCount);
        Log.i("TaskActivity", "Questions incorrect: " + incorrectCount);
    }

    /**
     * Moves answered lessons to the front, inserting each one at position 0, so they end up in
     * reverse of their original order: questions A, B, C with B and C answered become C, B, A.
     * onTakeTest's index, correctCount + incorrectCount + 1, then lands on the first unanswered
     * one, here 3 for A. A counting method must run first to build answeredQuestions.
     */
    private void reorderQuestions() {
        if (FennovioApplication.isDemo()) {
            return;
        }
        List<Lesson> reorderedQuestions = new ArrayList<>();
        for (Lesson lesson : task.getQuestions()) {
            if (!answeredQuestions.contains(lesson)) {
                reorderedQuestions.add(lesson);
            } else {
                Log.i("TaskActivity", "Question already answered: " + lesson.getText());
                reorderedQuestions.add(0, lesson);
            }
        }
        task.setQuestions(reorderedQuestions);
    }

    protected void initRootView() {
        anchorView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
    }

    @Override
    public void resubmitAnswers(List<TopicSummary> summaries) {
        task.setAnswers(summaries);
        countAnsweredQuestions();
        reorderQuestions();
        onTakeTest();
    }

    @Override
    public void setCurrentAnswerId(int id) {
        Log.i("TaskActivity", "setCurrentAnswerId: " + id);
        currentAnswerId = id;
    }

    @Override
    public void onRefreshTokenExpired() {
        // An expired refresh token is handled exactly like any other required login.
        Log.i("TaskActivity", "onRefreshTokenExpired");
        onLoginRequired();
    }

    @Override
    public int getCurrentAnswerId() {
        return currentAnswerId;
    }

    @Override
    public boolean isLastQuestion() {
        // True while the last question is on screen. With 5 questions, index 5 is the last, and
        // moveToNext then goes to 6, the post-mortem.
        return currentIndex == task.getQuestions().size();
    }

    @Override
    public int getCorrectCount() {
        return correctCount;
    }

    @Override
    public boolean isDemo() {
        return FennovioApplication.isDemo();
    }

    @Override
    public void moveToNext() {
        ++currentIndex;
        updateFragment(currentIndex);
    }

    @Override
    public int getScorePercentage() {
        // The float division keeps the fraction before rounding: 2 correct and 1 incorrect give
        // 200 / 3 = 66.67, rounded to 67. With no answers, 0f / 0f is NaN, which Math.round turns
        // into 0.
        return Math.round(correctCount * 100.f / (correctCount + incorrectCount));
    }

    @Override
    public int getIncorrectCount() {
        return incorrectCount;
    }

    @Override
    public void onTakeTest() {
        // Skips the intro and every answered question: after 2 answers the index becomes 3, which
        // is the first unanswered question once reorderQuestions has moved the answered ones to
        // the front.
        currentIndex = correctCount + incorrectCount + 1;
        updateFragment(currentIndex);
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public int getCurrentIndex() {
        return currentIndex;
    }

    @Override
    public void onCloseClicked() {
        // Past the last question, a task that is not a QuizResult exits at once. Otherwise a
        // confirmation dialog is shown, and it is told to skip the review only when the question
        // stage is over.
        if (currentIndex > task.getQuestions().size() && !(task instanceof QuizResult)) {
            Log.i("TaskActivity", "onCloseClicked finishing");
            onExitTest();
        } else {
            ExitTestDialogFragment exitTestDialogFragment = new ExitTestDialogFragment();
            if (currentIndex > task.getQuestions().size()) {
                // Review
                exitTestDialogFragment.setSkipReview(true);
            } else {
                exitTestDialogFragment.setSkipReview(false);
            }
            exitTestDialogFragment.show(getSupportFragmentManager(), "TaskActivity");
            exitTestDialogFragment.setCancelable(true);
        }
    }

    @Override
    public void onBackPressed() {
        onCloseClicked();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task);
        task = (QuizBase) getIntent().getSerializableExtra("task");
        initRootView();
        fragmentManager = getSupportFragmentManager();
        getResources();
        getIntent().getBooleanExtra("demo", false);
        loadImages();
        // Answers must be counted before reorderQuestions reads answeredQuestions. Since
        // currentIndex still holds 0, the last line shows the intro.
        countAnsweredFromTask();
        reorderQuestions();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        density = displayMetrics.density;
        updateFragment(currentIndex);
    }

    @Override
    protected void onPause() {
        Log.i("TaskActivity", "TaskActivity onPause called");
        paused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.i("TaskActivity", "TaskActivity onResume called");
        paused = false;
        super.onResume();
    }

    @Override
    public void onExitTest() {
        Log.i("TaskActivity", "onClose called");
        Intent intent = new Intent(TaskActivity.this, MainActivity.class);
        // If MainActivity is already in the task, CLEAR_TOP finishes every activity above it, this
        // one included, and SINGLE_TOP hands the intent to the existing instance instead of
        // creating a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    public void onRetry() {
        // Rebuilds the current fragment rather than moving on, so the same screen starts over.
        updateFragment(currentIndex);
    }

    @Override
    public void onAlreadyFinished() {
        Log.i("TaskActivity", "onTestAlreadyFinished");
        onExitTest();
    }

    @Override
    public void onLoginRequired() {
        Log.i("TaskActivity", "TaskActivity onNewLoginRequired");
        // Only outside the demo is log_out_decision returned. BackgroundImageActivity starts
        // this activity with code 555 and passes the decision further up.
        if (!FennovioApplication.isDemo()) {
            Intent intent = new Intent();
            intent.putExtra("log_out_decision", true);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onButtonClick() {
        // Exits to MainActivity rather than only finishing, so the stack above MainActivity is
        // cleared as in onExitTest.
        onExitTest();
    }

    /**
     * Maps an index onto a screen. With 3 questions, 0 gives the intro; 1 to 3 give the questions
     * at list positions 0 to 2; 4 or more, or any negative value, gives the post-mortem.
     */
    private TaskFragment getFragment(int index) {
        Log.i("TaskActivity", "getFragment called for index: " + index);
        List<Lesson> questions = task.getQuestions();
        int numQuestions = questions.size();
        // Lesson type decides the fragment: formula lessons get the formula multi-choice view,
        // lessons with choices the multi-choice view, and all others the text field.
        if (index == 0) {
            Log.i("TaskActivity", "TaskIntroFragment required for index: " + index);
            return TaskIntroFragment.newInstance(task, this);
        } else if ((index > 0) && (index <= numQuestions)) {
            Lesson question = questions.get(index - 1);
            if (question.isFormula()) {
                return FormulaMultiChoiceQuestionFragment.newInstance(task, this, index);
            } else if (question.getChoices() != null) {
                return MultiChoiceQuestionFragment.newInstance(task, this, index);
            } else {
                return TextFieldQuestionFragment.newInstance(task, this, index);
            }
        } else {
            Log.i("TaskActivity", "SubmitPostMortemFragment required for index: " + index);
            return SubmitPostMortemFragment.newInstance(task, this);
        }
    }

    private void updateFragment(int index) {
        Log.i("TaskActivity", "updateFragment calling getFragment for index: " + index);
        TaskFragment fragment = getFragment(index);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace removes the fragment already in the container, so it holds one task screen at a
        // time; commit applies the change asynchronously on the main thread.
        fragmentTransaction.replace(R.id.fragment_container, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void showReviewSubmitted(String wentWell, String wentBadly, String improvement) {
        SingleButtonDialogFragment singleButtonDialogFragment = new SingleButtonDialogFragment();
        singleButtonDialogFragment.setTitle(getString(R.string.review_submitted_title));
        singleButtonDialogFragment.setMessage(getString(R.string.review_submitted_message));
        singleButtonDialogFragment.show(getSupportFragmentManager(), "TaskActivity");
        // setCancelable(false) blocks dismissal by Back or an outside tap. onButtonClick, from
        // SingleButtonListener, exits to MainActivity.
        singleButtonDialogFragment.setCancelable(false);
    }

    @Override
    public void recordAnswer(Lesson lesson, boolean correct) {
        // answeredQuestions is null in the demo, so in that case only the
        // counters change.
        if (!FennovioApplication.isDemo()) {
            answeredQuestions.add(lesson);
        }
        if (correct) {
            ++correctCount;
        } else {
            ++incorrectCount;
        }
    }

    @Override
    public void showInfoDialog(int errorCode) {
        SubmissionFailureDialogFragment submissionFailureDialogFragment = new SubmissionFailureDialogFragment();
        submissionFailureDialogFragment.setErrorCode(errorCode);
        // Cancelable, unlike the review dialog, so Back or an outside tap dismisses it.
        submissionFailureDialogFragment.setCancelable(true);
        submissionFailureDialogFragment.show(getSupportFragmentManager(), "TaskActivity");
    }
}
