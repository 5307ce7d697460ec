/*
 * Builds the views every question screen shares, sends the user's answer to the server and shows
 * the verdict the server returns. A subclass assigns the view fields, resources, question and
 * userAnswer, then calls initViews, which fills the header, hides the result views and wires the
 * buttons. A submit tap sends userAnswer with submitAnswerCallback, whose success path turns the
 * JSON reply into a TopicSummary for onAnswerResult, while failures are sorted by status code into
 * dialogs, a session refresh and retry, or a progress fetch through duplicateProgressCallback. On
 * a QuizResult task the disagree button opens a dialog that calls back into submitDisagreement,
 * which posts a review through disagreementCallback. Every network callback stops early when
 * actions reports the activity as paused.
 */
package com.fennovio.fennovio.question;

import android.content.res.Resources;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;

import com.loopj.android.http.TextHttpResponseHandler;

import com.fennovio.fennovio.R;
import com.fennovio.fennovio.TaskFragment;
import com.fennovio.fennovio.dialog.DisagreeDialogFragment;
import com.fennovio.fennovio.dialog.ServerDownDialogFragment;
import com.fennovio.fennovio.dialog.SubmissionFailureDialogFragment;
import com.fennovio.fennovio.model.Achievement;
import com.fennovio.fennovio.model.Lesson;
import com.fennovio.fennovio.model.TopicSummary;
import com.fennovio.fennovio.model.quiz.QuizResult;
import com.fennovio.fennovio.network.ServerCallback;
import com.fennovio.fennovio.network.ServerClient;
import com.fennovio.fennovio.util.TextFormatHelper;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All these views appear on question fragments,
 * and each question type then adds in elements this section doesn't need,
 * or doesn't make sense display at a particular point.
 */
public class QuestionFragment extends TaskFragment implements DisagreeDialogFragment.DisagreeSubmitListener {

    // Resources

    protected Resources resources;

    // Layouts

    protected NestedScrollView scrollView;
    protected ConstraintLayout contentLayout;
    /**
     * Hidden with INVISIBLE by initViews for TextFieldQuestionFragment, so it keeps its space in
     * the layout.
     */
    protected ConstraintLayout navigationLayout;
    /**
     * Starts GONE and is shown only after a result on a QuizResult task with a non-empty answer.
     */
    protected ConstraintLayout disagreementLayout;

    // State

    protected String userAnswer;
    /**
     * Set to true at the moment a submit request is sent, before any reply arrives.
     */
    protected boolean answerSubmitted = false;

    // Data

    protected Lesson question;

    // Views

    protected TextView progressText;
    protected TextView questionNumberText;
    protected TextView questionTitle;
    /**
     * Its visibility also marks a submit request as in flight: the submit listener refuses a
     * second tap while it is VISIBLE.
     */
    protected ProgressBar loadingProgressBar;
    protected TextView questionText;
    protected AppCompatButton exitTestButton;
    protected TextView extractLabel;
    protected TextView extractText;
    protected MaterialCardView extractCard;
    protected TextView explanationLabel;
    protected TextView explanationTextView;
    protected MaterialCardView explanationCard;
    protected TextView answerResultText;
    protected TextView answerRevealText;
    protected MaterialCardView answerCard;
    protected AppCompatButton nextButton;
    protected AppCompatButton submitButton;
    protected AppCompatButton continueButton;
    protected AppCompatButton disagreeButton;
    /**
     * Shown while a disagreement review is being sent, in place of the disagree button text.
     */
    protected ProgressBar disagreementProgressBar;

    /**
     * Kept in a field so that the retry after a session refresh resends the same reason the user
     * typed.
     */
    private String disagreementReason;

    /**
     * Requires question, task, actions, resources and every view field to be assigned first,
     * because each of them is dereferenced here.
     */
    protected void initViews() {
        // Exit button
        Log.i("QuestionFragment", "Explanantion: " + question.getExplanation());
        exitTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.onCloseClicked();
            }
        });
        // The header comes from the task, while the body text below comes from the question.
        questionTitle.setText(task.getRunningHeader());

        setHtmlText(questionText, question.getText());
        updateQuestionNumber();
        updateProgress();

        // Show or hide elements
        answerCard.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);

        // A text field question keeps its submit button and hides the navigation bar instead,
        // whereas every other question type starts with the submit button GONE.
        if (this instanceof TextFieldQuestionFragment) {
            navigationLayout.setVisibility(View.INVISIBLE);
        } else {
            submitButton.setVisibility(View.GONE);
        }

        continueButton.setVisibility(View.GONE);
        loadingProgressBar.setVisibility(View.GONE);
        disagreementLayout.setVisibility(View.GONE);

        // Set listeners
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.moveToNext();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button text is cleared while the request runs. showSubmissionError restores
                // it to submit on failure. A tap while the answer is on its way sends nothing more.
                if (loadingProgressBar.getVisibility() == View.VISIBLE) {
                    return;
                }
                // Showing the bar before the request goes out is what makes the check above reject
                // taps until the reply is handled.
                loadingProgressBar.setVisibility(View.VISIBLE);
                submitButton.setText("");
                answerSubmitted = true;
                // The reply goes to submitAnswerCallback, and userAnswer is sent exactly as the
                // subclass left it.
                ServerClient.submitAnswer(getActivity(), task.getId(), question.getId(), userAnswer, submitAnswerCallback);
            }
        });
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.moveToNext();
            }
        });

        // Extract TextView
        if (question.getExcerptId() != null) {
            // This local string shadows the extractText TextView field inside this block;
            // showExtractText still uses the field.
            String extractText = null;

            // When more than one achievement matches the excerpt id, the last one in the list wins.
            for (Achievement achievement : task.getExcerpts()) {
                if (achievement.getId() == question.getExcerptId()) {
                    extractText = achievement.getContent();
                }
            }

            if (extractText != null) {
                showExtractText(true, extractText);
            } else {
                // With an excerpt id but no matching achievement, showExtractText is not called, so
                // the extract views keep whatever visibility they already had.
                Log.e("QuestionFragment", "extractText is still null");
            }
        } else {
            // With no excerpt id, the extract label and card are hidden outright.
            showExtractText(false, null);
        }

        // Explanation TextView
        showExplanation(false, null);
    }

    /**
     * Returns true after asking the activity to finish, so the caller knows to stop its own setup;
     * finish does not halt the code that follows it.
     */
    protected boolean finishIfQuestionMissing() {
        if (question == null) {
            // Nothing to show without a question
            getActivity().finish();
            return true;
        } else {
            return false;
        }
    }

    protected void updateProgress() {
        // For example, a correct count of 3 and a score of 75 gives "3✓ 75%".
        progressText.setText(actions.getCorrectCount() + "\u2713 " + actions.getScorePercentage() + "%");
    }

    protected void updateQuestionNumber() {
        // The format string receives the current index from actions and then the number of
        // questions in the task, in that order.
        questionNumberText.setText(String.format(resources.getString(R.string.question_number), actions.getCurrentIndex(), task.getQuestions().size()));
    }

    /**
     * Puts the submit button back into a state where it can be tapped again, then shows the
     * failure dialog with the given code.
     */
    protected void showSubmissionError(int errorCode, String errorMessage, List<TopicSummary> answers) {
        try {
            loadingProgressBar.setVisibility(View.GONE);
            submitButton.setVisibility(View.VISIBLE);
            submitButton.setText(R.string.submit);
            nextButton.setVisibility(View.GONE);

            SubmissionFailureDialogFragment submissionFailureDialogFragment = new SubmissionFailureDialogFragment();
            submissionFailureDialogFragment.setErrorCode(errorCode);
            // The custom message and the list of recorded answers are set only when non-null, so
            // the dialog gets just the code in the other cases.
            if (errorMessage != null) {submissionFailureDialogFragment.setCustomMessage(errorMessage);}
            if (answers != null) {submissionFailureDialogFragment.setAnswers(answers);}
            submissionFailureDialogFragment.setCancelable(true);
            submissionFailureDialogFragment.show(getActivity().getSupportFragmentManager(), "QuestionFragment");
        } catch (Exception e) {
            // Any exception, such as one from getActivity returning null after the fragment is
            // detached, is only logged; the view resets that already ran stay in effect.
            Log.e("QuestionFragment", "onAnswerSubmissionFailure exception: " + e.getLocalizedMessage());
        }
    }

    /**
     * Hiding uses GONE, so the label and card take no space; the text view itself is only refilled
     * when the extract is shown.
     */
    protected void showExtractText(boolean visible, String text) {
        if (visible) {
            setHtmlText(extractText, text);
            extractLabel.setVisibility(View.VISIBLE);
            extractCard.setVisibility(View.VISIBLE);
        } else {
            extractLabel.setVisibility(View.GONE);
            extractCard.setVisibility(View.GONE);
        }
    }

    /**
     * Compares against each accepted answer ignoring case and does not stop at the first match.
     * For example, "paris" matches "Paris", and an empty list gives false.
     */
    protected boolean isAcceptedAnswer(String userAnswer) {
        boolean match = false;
        for (String answer : question.getAnswer().getCorrectAnswers()) {
            if (answer.equalsIgnoreCase(userAnswer)) {
                match = true;
            }
        }
        return match;
    }

    protected void onAnswerResult(TopicSummary summary) {
        // The summary must be stored before buildCorrectAnswerText runs, because that method and
        // isAcceptedAnswer read the answers from question.getAnswer().
        question.setAnswer(summary);
        // Stores the server's answer id so that a later disagreement review can refer to this
        // answer.
        actions.setCurrentAnswerId(summary.getAnswerId());

        boolean result = summary.getResult();
        // After this call the entries in question.getAnswer() carry the unit, because
        // buildCorrectAnswerText writes them back into that list.
        String correctAnswer = buildCorrectAnswerText();

        // The result is recorded with actions before any view is updated.
        actions.recordAnswer(question, result);

        // With an empty answer this whole block is skipped, so the result texts stay unset and the
        // disagreement layout keeps its GONE state from initViews.
        if (userAnswer.length() > 0) {
            // For example, answer "12" with unit "kg" becomes "12 kg" wrapped in double quotes.
            String userAnswerFeedback = "\"" + userAnswer;

            if (question.getUnit() != null) {
                userAnswerFeedback += " " + question.getUnit();
            }

            userAnswerFeedback += "\"";

            if (task instanceof QuizResult) {
                disagreementLayout.setVisibility(View.VISIBLE);
                disagreementProgressBar.setVisibility(View.GONE);
                disagreeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DisagreeDialogFragment dialogFragment = new DisagreeDialogFragment();
                        dialogFragment.setListener(QuestionFragment.this);
                        dialogFragment.show(getActivity().getSupportFragmentManager(), "QuestionFragment");
                        // The cancelable flag is applied after show, on the dialog instance that
                        // was just shown.
                        dialogFragment.setCancelable(true);
                    }
                });
            } else {
                // Other task types reserve the space with INVISIBLE rather than GONE.
                disagreementLayout.setVisibility(View.INVISIBLE);
            }

            if (result) {
                setHtmlText(answerResultText, String.format(resources.getString(R.string.answer_reveal_bold_right), userAnswerFeedback));
                answerResultText.setTextColor(resources.getColor(R.color.green_100));
                // A correct answer with choices hides the correct-answer text; without choices the
                // accepted answers are listed.
                if (question.getChoices() != null) {
                    answerRevealText.setVisibility(View.GONE);
                } else {
                    setHtmlText(answerRevealText, correctAnswer);
                }
            } else {
                setHtmlText(answerResultText, String.format(resources.getString(R.string.answer_reveal_bold_incorrect), userAnswerFeedback));
                answerResultText.setTextColor(resources.getColor(R.color.pink));
                setHtmlText(answerRevealText, correctAnswer);
            }
        }

        // Hiding the bar also lets the submit listener accept taps again, although the submit
        // button is hidden a few lines below.
        loadingProgressBar.setVisibility(View.GONE);
        answerCard.setVisibility(View.VISIBLE);

        // Without an explanation, the explanation card stays hidden as initViews left it.
        if (question.getExplanation() != null) {
            showExplanation(true, question.getExplanation());
        }

        // On the last question only continue is shown, and on any other question only next; both
        // buttons call moveToNext.
        if (actions.isLastQuestion()) {
            nextButton.setVisibility(View.GONE);
            submitButton.setVisibility(View.GONE);
            continueButton.setVisibility(View.VISIBLE);
        } else {
            submitButton.setVisibility(View.GONE);
            continueButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);
        }

        // The no-argument Handler posts to the current thread's looper. The 100 ms delay lets the
        // newly shown cards lay out before fullScroll, so the scroll reaches the new bottom.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Scroll to the bottom to show the result
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        }, 100);
    }

    /**
     * Newlines become <br /> because Html.fromHtml collapses plain line breaks; in the plain
     * branch a null text throws on replace.
     */
    protected void setHtmlText(TextView textView, String text) {
        // Text with markup is converted before being rendered as HTML
        if (TextFormatHelper.hasSuperOrSub(text)) {
            textView.setText(Html.fromHtml(TextFormatHelper.replaceSupSubWithSmall(text).replace("\n", "<br />")), TextView.BufferType.SPANNABLE);
        } else {
            textView.setText(Html.fromHtml(text.replace("\n", "<br />")), TextView.BufferType.SPANNABLE);
        }
    }

    /**
     * This uses explanationTextView; answerRevealText is the separate view inside the answer card.
     */
    protected void showExplanation(boolean visible, String text) {
        // Hiding uses GONE for the label and card and leaves the old text in the view.
        if (visible) {
            setHtmlText(explanationTextView, text);
            explanationLabel.setVisibility(View.VISIBLE);
            explanationCard.setVisibility(View.VISIBLE);
        } else {
            explanationLabel.setVisibility(View.GONE);
            explanationCard.setVisibility(View.GONE);
        }
    }

    /**
     * Invoked by DisagreeDialogFragment through the listener set in onAnswerResult.
     */
    @Override
    public void submitDisagreement(String reason) {
        disagreementReason = reason;
        // Clearing the button text while the bar shows signals the request in flight; failure
        // paths restore the text.
        disagreeButton.setText("");
        disagreementProgressBar.setVisibility(View.VISIBLE);
        // Uses the answer id stored in onAnswerResult, so it must run after a result has been
        // shown.
        ServerClient.submitAnswerReview(getActivity(), task.getId(), actions.getCurrentAnswerId(), disagreementReason, disagreementCallback);
    }

    /**
     * Handles the reply to an answer review request and retries once per refresh on an expired
     * session.
     */
    private TextHttpResponseHandler disagreementCallback = new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            Log.i("QuestionFragment", "submitDisagreement onSuccess statusCode:" + statusCode);
            Log.i("QuestionFragment", "submitDisagreement onSuccess responseString:" + responseString);

            // While paused, the reply is dropped and no view is touched.
            if (actions.isPaused()) {
                Log.i("QuestionFragment", "Activity is paused");
                return;
            }

            // INVISIBLE removes the disagree button from use after a successful review, while
            // keeping the layout space.
            disagreementLayout.setVisibility(View.INVISIBLE);
            Snackbar.make(getActivity().findViewById(android.R.id.content), getResources().getString(R.string.disagreement_sent), Snackbar.LENGTH_LONG).show();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            Log.i("QuestionFragment", "submitDisagreement onFailure statusCode:" + statusCode);
            Log.i("QuestionFragment", "submitDisagreement onFailure responseString:" + responseString);
            if (throwable != null) {
                Log.i("QuestionFragment", "submitDisagreement Throwable: " + throwable.getLocalizedMessage());
            }

            if (actions.isPaused()) {
                Log.i("QuestionFragment", "Activity is paused");
                return;
            }

            // On 401 the session is refreshed and the same review is resent with the stored
            // reason. Because the retry reuses this callback, another 401 starts another refresh.
            if (statusCode == 401) {
                ServerClient.refreshSession(getActivity(), new ServerCallback() {
                    @Override
                    public void onSuccess() {
                        Log.i("QuestionFragment", "TaskActivity onRefresh called");
                        if (actions.isPaused()) {
                            Log.i("QuestionFragment", "onRefresh TaskActivity is paused");
                            return;
                        }
                        ServerClient.submitAnswerReview(getActivity(), task.getId(), actions.getCurrentAnswerId(), disagreementReason, disagreementCallback);
                    }

                    @Override
                    public void onFailure() {
                        Log.i("QuestionFragment", "TaskActivity onFailure called");
                        if (actions.isPaused()) {
                            Log.i("QuestionFragment", "onFailure TaskActivity is paused");
                            return;
                        }
                        // A failed refresh hands control to actions, and the review is not
                        // retried.
                        actions.onRefreshTokenExpired();
                    }
                });
            } else if (statusCode >= 500) {
                // Server errors of 500 and above pass code 888; every other failure passes 666.
                // Both branches restore the disagree button so the user can try again.
                actions.showInfoDialog(888);
                disagreementProgressBar.setVisibility(View.INVISIBLE);
                disagreeButton.setText(R.string.disagree);
            } else {
                actions.showInfoDialog(666);
                disagreementProgressBar.setVisibility(View.INVISIBLE);
                disagreeButton.setText(R.string.disagree);
            }
        }
    };

    /**
     * Used after a 409 submit reply: it reads the answers already recorded for this attempt and
     * chooses the failure dialog from their count.
     */
    protected TextHttpResponseHandler duplicateProgressCallback = new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            Log.i("QuestionFragment", "getProgress onSuccess statusCode:" + statusCode);
            Log.i("QuestionFragment", "getProgress onSuccess responseString:" + responseString);

            if (actions.isPaused()) {
                Log.i("QuestionFragment", "Activity is paused");
                return;
            }

            try {
                List<TopicSummary> recordedAnswers = new ArrayList<TopicSummary>();

                JSONObject jsonObj = new JSONObject(responseString);
                // The answers value is read as text and parsed again into an array; a missing key
                // throws JSONException and lands in the catch below.
                JSONArray jsonArray = new JSONArray(jsonObj.getString("answers"));

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject answer = jsonArray.getJSONObject(i);

                    int answerId = answer.getInt("id");
                    int questionId = answer.getInt("questionId");
                    String userAnswer = answer.getString("givenAnswer");
                    boolean result = answer.getBoolean("result");
                    List<String> correctAnswers = new ArrayList<String>();

                    JSONArray correctAnswersArray = new JSONArray(answer.getString("correctAnswers"));

                    for (int j = 0; j < correctAnswersArray.length(); j++) {
                        correctAnswers.add(correctAnswersArray.getString(j));
                    }

                    // Each recorded answer becomes a TopicSummary, built with the same fields that
                    // submitAnswerCallback reads.
                    recordedAnswers.add(new TopicSummary(answerId, questionId, correctAnswers, userAnswer, result));
                }

                // For example, with 10 questions, 10 recorded answers give code 333 with no list,
                // while 7 recorded answers give code 444 with those 7 summaries.
                if (recordedAnswers.size() == task.getQuestions().size()) {
                    showSubmissionError(333, null, null);
                } else {
                    showSubmissionError(444, null, recordedAnswers);
                }

            } catch (JSONException e) {
                // A malformed reply is only logged, and no dialog is shown.
                Log.e("QuestionFragment", "getProgress problem in handling JSON response: " + e.getLocalizedMessage());
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            Log.i("QuestionFragment", "getProgress (duplicate answer scenario) onFailure statusCode:" + statusCode);
            Log.i("QuestionFragment", "getProgress (duplicate answer scenario) onFailure responseString:" + responseString);

            if (throwable != null) {
                Log.i("QuestionFragment", "getProgress (duplicate answer scenario) Throwable: " + throwable.getLocalizedMessage());
            }

            if (actions.isPaused()) {
                Log.i("QuestionFragment", "Activity is paused");
                return;
            }

            // On 401 the session is refreshed and the progress fetch repeats with this same
            // callback.
            if (statusCode == 401) {
                ServerClient.refreshSession(getActivity(), new ServerCallback() {
                    @Override
                    public void onSuccess() {
                        Log.i("QuestionFragment", "getProgress (duplicate answer scenario) onRefresh called");
                        if (actions.isPaused()) {
                            Log.i("QuestionFragment", " onRefresh getProgress (duplicate answer scenario) is paused");
                            return;
                        }
                        Log.i("QuestionFragment", "Getting progress (duplicate answer scenario)");
                        Log.i("QuestionFragment", "taskId: " + task.getId());
                        ServerClient.getAttemptProgress(task.getId(), duplicateProgressCallback);
                    }

                    @Override
                    public void onFailure() {
                        Log.i("QuestionFragment", "getProgress (duplicate answer scenario) onFailure called");
                        if (actions.isPaused()) {
                            Log.i("QuestionFragment", "getProgress (duplicate answer scenario) onFailure is paused");
                            return;
                        }
                        actions.onRefreshTokenExpired();
                    }
                });
            } else {
                // The answer can be sent again, as after any other failed submission.
                loadingProgressBar.setVisibility(View.GONE);
                submitButton.setText(R.string.submit);

                ServerDownDialogFragment serverDownDialogFragment = new ServerDownDialogFragment();
                // The server-down flag is set only for status 500 and above; other failures show
                // the same dialog without it.
                if (statusCode >= 500) {
                    serverDownDialogFragment.setServerDown(true);
                }
                serverDownDialogFragment.show(getActivity().getSupportFragmentManager(), "QuestionFragment");
                serverDownDialogFragment.setCancelable(true);
            }
        }
    };

    /**
     * Handles the reply to a submitted answer; parsing success leads to onAnswerResult, and each
     * failure code leads to its own recovery path.
     */
    protected TextHttpResponseHandler submitAnswerCallback = new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            Log.i("QuestionFragment", "submitAnswer onSuccess statusCode:" + statusCode);
            Log.i("QuestionFragment", "submitAnswer onSuccess responseString:" + responseString);

            if (actions.isPaused()) {
                Log.i("QuestionFragment", "Activity is paused");
                return;
            }

            try {
                // Create a JSON object hierarchy from the results
                JSONObject jsonObj = new JSONObject(responseString);
                // The nested answer object is read as text and parsed again, then its fields are
                // pulled out by key.
                JSONObject answer = new JSONObject(jsonObj.getString("answer"));
                int answerId = answer.getInt("id");
                int questionId = answer.getInt("questionId");
                String userAnswer = answer.getString("givenAnswer");
                boolean result = answer.getBoolean("result");
                JSONArray correctAnswersArray;
                List<String> correctAnswers = new ArrayList<String>();

                correctAnswersArray = new JSONArray(answer.getString("correctAnswers"));
                for (int j = 0; j < correctAnswersArray.length(); j++) {
                    correctAnswers.add(correctAnswersArray.getString(j));
                }

                // The givenAnswer from the server goes only into the summary and the log; the
                // feedback text in onAnswerResult uses the userAnswer field.
                TopicSummary summary = new TopicSummary(answerId, questionId, correctAnswers, userAnswer, result);
                Log.i("QuestionFragment", "answerId: " + answerId);
                Log.i("QuestionFragment", "questionId: " + questionId);
                Log.i("QuestionFragment", "userAnswer: " + userAnswer);
                Log.i("QuestionFragment", "result: " + result);
                onAnswerResult(summary);
            } catch (JSONException e) {
                // On bad JSON the loading bar stays visible, so the submit listener keeps ignoring
                // taps.
                Log.e("QuestionFragment", "submitAnswer problem in handling JSON response: " + e.getLocalizedMessage());
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            Log.i("QuestionFragment", "submitAnswer onFailure statusCode:" + statusCode);
            Log.i("QuestionFragment", "submitAnswer onFailure responseString:" + responseString);

            if (throwable != null) {
                Log.i("QuestionFragment", "submitAnswer Throwable: " + throwable.getLocalizedMessage());
            }

            if (actions.isPaused()) {
                Log.i("QuestionFragment", "Activity is paused");
                return;
            }

            // In demo mode every failure is shown as a result built from the question's own stored
            // answer, so that answer must already be set on the question.
            if (actions.isDemo()) {
                onAnswerResult(question.getAnswer());
            } else if (statusCode == 400) {
                try {
                    JSONObject errorObj = new JSONObject(responseString);
                    JSONArray jsonArray = new JSONArray(errorObj.getString("errors"));

                    String error = null;

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject localError = new JSONObject(jsonArray.getString(i));
                        if (!localError.isNull("message")) {
                            error = localError.getString("message");
                            break;
                        }
                    }

                    Log.i("QuestionFragment", "Error string: " + error);

                    showSubmissionError(999, error, null);
                } catch (Exception e) {
                    // Any parsing problem here is only logged, and no dialog is shown.
                    Log.e("QuestionFragment", "submitAnswer problem handling JSON 400 failure response string");
                }
            } else if (statusCode == 401) {
                // After a refresh, the same userAnswer is resent for the same question with this
                // callback.
                ServerClient.refreshSession(getActivity(), new ServerCallback() {
                    @Override
                    public void onSuccess() {
                        Log.i("QuestionFragment", "QuestionFragment onRefresh called");
                        if (actions.isPaused()) {
                            Log.i("QuestionFragment", " onRefresh QuestionFragment is paused");
                            return;
                        }
                        Log.i("QuestionFragment", "Submitting answer");
                        ServerClient.submitAnswer(getActivity(), task.getId(), question.getId(), userAnswer, submitAnswerCallback);
                    }

                    @Override
                    public void onFailure() {
                        Log.i("QuestionFragment", "QuestionFragment onFailure called");
                        if (actions.isPaused()) {
                            Log.i("QuestionFragment", " onFailure QuestionFragment is paused");
                            return;
                        }
                        // A failed refresh hands control to actions, and the answer is not resent.
                        actions.onRefreshTokenExpired();
                    }
                });
            } else if (statusCode == 409) {
                // Duplicate answer scenario: fetch the answers already submitted

                ServerClient.getAttemptProgress(task.getId(), duplicateProgressCallback);

            } else if (statusCode >= 500) {
                // Any status of 500 or above passes code 888; the remaining codes, for example
                // 404, pass code 555.
                showSubmissionError(888, null, null);
            } else {
                showSubmissionError(555, null, null);
            }

        }
    };

    /**
     * Each accepted answer is quoted and joined with " or ", with the unit appended when
     * present. For example, ["4", "four"] with unit "cm" gives: The right answer is "4 cm"
     * or "four cm". An empty list leaves just "The right answer is ".
     */
    protected String buildCorrectAnswerText() {
        final String separator = " or ";
        // The list is taken by reference from the question's stored answer, so the unit loop below
        // changes that list.
        List<String> topics = question.getAnswer().getCorrectAnswers();
        String correctAnswerText = "The right answer is ";

        // The entries are replaced through set on the list returned by getCorrectAnswers, not on a
        // separate copy made here.
        if (question.getUnit() != null) {
            // For example, with unit "cm" the entries "4" and "four" become "4 cm" and "four cm".
            for (int i = 0; i < topics.size(); i++) {
                topics.set(i, topics.get(i) + " " + question.getUnit());
            }
        }
        for (int i = 0; i < topics.size(); i++) {
            // Only the first entry is written without the separator, so one accepted answer gives
            // a single quoted value.
            if (i == 0) {
                correctAnswerText += "\"" + topics.get(i) + "\"";
            } else {
                correctAnswerText += separator + "\"" + topics.get(i) + "\"";
            }
        }

        return correctAnswerText;
    }
}
