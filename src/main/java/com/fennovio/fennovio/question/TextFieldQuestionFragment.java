/*
 * A quiz question answered by typing into a text field, with an optional image and a unit label.
 * newInstance picks the question from the task and stores task and actions on the fragment.
 * onCreateView inflates the layout, binds the views into the fields inherited from
 * QuestionFragment and calls initViews, which wires up image loading, input filtering and the
 * submit, keyboard and next actions. Answers go to ServerClient.submitAnswer with the inherited
 * submitAnswerCallback, and the progress bar's visibility is the in-flight flag both submit paths
 * check. onAnswerResult then hides the input, moves the button area over the disagreement area and
 * hands over to the parent.
 */
package com.fennovio.fennovio.question;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.load.engine.GlideException;
import com.fennovio.fennovio.ImageActivity;
import com.fennovio.fennovio.R;
import com.fennovio.fennovio.TaskActivity;
import com.fennovio.fennovio.dialog.ImageDownloadFailDialogFragment;
import com.fennovio.fennovio.TaskFragment.TaskActions;
import com.fennovio.fennovio.model.Lesson;
import com.fennovio.fennovio.model.TopicSummary;
import com.fennovio.fennovio.model.quiz.QuizBase;
import com.fennovio.fennovio.network.ServerClient;
import com.google.android.material.card.MaterialCardView;

public class TextFieldQuestionFragment extends QuestionFragment {
    /**
     * -------------------------------------------------------------------------------------------
     * CLASS FIELDS
     * -------------------------------------------------------------------------------------------
     */
    private static final String TAG = "TextFieldQuestionFrag";

    /**
     * Hidden in onAnswerResult once the server has judged the answer.
     */
    private ConstraintLayout textInputLayout;
    /**
     * Bound in onCreateView, so it is null until then; the layout listener there checks for that
     * before calling countHintLines.
     */
    private AppCompatEditText answerInput;
    private TextView unitText;
    private ImageView questionImage;

    /**
     * -------------------------------------------------------------------------------------------
     * HELPER FUNCTIONS
     * -------------------------------------------------------------------------------------------
     */
    private int countHintLines() {
        // Pixel width of the whole hint drawn in one line with the field's own paint, so font size
        // and typeface count.
        double totalWidth = answerInput.getPaint().measureText(answerInput.getHint().toString());
        // Usable width of one line: the measured width less both paddings.
        int pixelsPerLine = answerInput.getMeasuredWidth() - answerInput.getPaddingLeft() - answerInput.getPaddingRight();
        // Rounds up, so any part of a line counts. Example: a 500px hint in a 300px field with
        // 16px padding each side gives 500 / 268 = 1.87, so 2 lines. If the usable width is 0, the
        // division gives infinity and the int cast yields Integer.MAX_VALUE, which counts as more
        // than one line.
        return (int) Math.ceil(totalWidth / pixelsPerLine);
    }

    /**
     * The question's image URL is loaded here, and initViews calls this only when that URL is
     * non-null. A failed load logs the URL and shows a download-failure dialog over the task's
     * activity. A successful load is only logged.
     */
    private void loadQuestionImage() {
        // Held in a final local so both listener methods can log the same URL.
        final String imageUrl = question.getImageUrl();
        final RequestBuilder<Drawable> builder = com.bumptech.glide.Glide.with(this).load(imageUrl);
        builder.listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(final GlideException exception, final Object model, final Target<Drawable> target,
                             final boolean isFirstResource) {
                Log.i(TAG, "onLoadFailed: " + imageUrl);
                final DialogFragment dialog = new ImageDownloadFailDialogFragment();
                // Shown from the listener on the fragment's activity.
                dialog.show(getActivity().getSupportFragmentManager(), TAG);
                // Set after show, so the dialog cannot be dismissed by back or by tapping outside
                // it.
                dialog.setCancelable(false);
                // False lets Glide go on with its default failure handling for the target.
                return false;
            }

            @Override
            public boolean onResourceReady(final Drawable resource, final Object model,
                             final Target<Drawable> target, final com.bumptech.glide.load.DataSource dataSource,
                             final boolean isFirstResource) {
                Log.i(TAG, "onResourceReady: " + imageUrl);
                // False lets Glide put the drawable into questionImage as usual.
                return false;
            }
        });
        // Starts the load; the listener above fires once it finishes or fails.
        builder.into(questionImage);
    }

    private void restrictToNumericInput() {
        // Only single characters are filtered, not their order, so text such as 1.2.3 or --5 can
        // still be typed.
        final String acceptedCharacters = "1234567890.-";
        final DigitsKeyListener keyListener = DigitsKeyListener.getInstance(acceptedCharacters);
        answerInput.setKeyListener(keyListener);
    }

    /**
     * -------------------------------------------------------------------------------------------
     * QuestionFragment INHERITED METHODS
     * -------------------------------------------------------------------------------------------
     */


    @Override
    protected void initViews() {
        // Only a question with an image URL has one, so the image card's constraints change only
        // then. The change is applied to contentLayout before super.initViews runs.
        if (question.getImageUrl() != null) {
            loadQuestionImage();

            // Clones contentLayout's current constraints, so only the image card's top link
            // changes when applied. contentLayout must already be bound, which onCreateView does
            // before calling initViews.
            final ConstraintSet set = new ConstraintSet();
            set.clone(contentLayout);
            set.connect(R.id.image_card_view, ConstraintSet.TOP, R.id.question_card_view, ConstraintSet.BOTTOM, (int) getResources().getDimension
              (R.dimen.task_default_margin));
            set.applyTo(contentLayout);
        }


        // Runs after the image constraint change and before the listeners below are attached.
        super.initViews();
        answerInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button area shows only while the field has text; INVISIBLE keeps its space
                // in the layout, so nothing below it moves.
                if (s.length() > 0) {
                    navigationLayout.setVisibility(View.VISIBLE);
                } else {
                    navigationLayout.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // visible-password style text input: no suggestions or auto-correct
        answerInput.setRawInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
                InputType.TYPE_TEXT_FLAG_MULTI_LINE |
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // Enter, Done and Next all submit a typed answer, unless one is already on its way. The
        // listener returns false even after submitting, so the editor's default handling of the
        // action still follows.
        answerInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // An empty field, or an answer already on its way, lets the editor handle the
                // action as usual.
                if (answerInput.length() == 0 || loadingProgressBar.getVisibility() == View.VISIBLE) {
                    return false;
                }
                // Because && binds tighter than ||, this reads as (Enter key event) or Done or
                // Next. A null event with another action id sends nothing.
                if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT) {
                    Log.i(TAG, "Answer submitted via keyboard");
                    // The same steps as the submit button: the text is read first, then the
                    // progress bar is shown so a later key or tap is ignored. task.getId() is
                    // passed as the attempt id.
                    userAnswer = answerInput.getText().toString();
                    hideKeyboard(v);
                    loadingProgressBar.setVisibility(View.VISIBLE);   // Show loading indicator
                    submitButton.setText("");          // Remove button text to show progress bar
                    ServerClient.submitAnswer(getActivity(), task.getId(), question.getId(), userAnswer, submitAnswerCallback);
                }
                return false;
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while the answer is on its way sends nothing more.
                if (loadingProgressBar.getVisibility() == View.VISIBLE) {
                    return;
                }
                // Unlike the keyboard path, a tap does not check the field length, so an empty
                // string can be sent this way.
                userAnswer = answerInput.getText().toString();
                hideKeyboard(v);
                loadingProgressBar.setVisibility(View.VISIBLE);   // Show loading indicator
                submitButton.setText("");          // Remove button text to show progress bar
                ServerClient.submitAnswer(getActivity(), task.getId(), question.getId(), userAnswer, submitAnswerCallback);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving on is left to the TaskActions the activity passed to newInstance.
                actions.moveToNext();
            }
        });

        if (question.isNumeric()) {
            // Set before layout, so this numeric hint is the one countHintLines measures in
            // onCreateView's layout listener.
            answerInput.setHint(getString(R.string.enter_answer_as_number));
            restrictToNumericInput();
        }

        if (question.getUnit() != null) {
            // A unit is written in the unit label only when the question has one.
            setHtmlText(unitText, question.getUnit());
        }

        // If the keyboard appears after we get focus on the edittext field, the subsequent keyboard animation jumbles up the screen.
        // So we need to wait for the keyboard to be shown before requesting focus on the EditText field.
        // Unfortunately there doesn't seem to be an OnKeyboardVisible listener so we have to look at layout adjustments.
        // Note we also use this listener to scroll to show the answer.
        scrollView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        Log.i(TAG, "mScrollView onGlobalLayout");

                        // Height of the root view minus the scroll view's height. It grows when
                        // the window is resized for the keyboard.
                        int heightDiff = scrollView.getRootView()
                                .getHeight() - scrollView.getHeight();

                        // density turns 128dp into pixels: at density 2.0 the gap must exceed
                        // 256px. The listener is never removed, so each layout pass with a large
                        // gap scrolls to the bottom and refocuses the field again.
                        if (heightDiff > (128 * TaskActivity.density)) { // if more than 128dp, its probably a keyboard...
                            Log.i(TAG, "making adjustment");
                            scrollView.fullScroll(View.FOCUS_DOWN);
                            answerInput.requestFocus();
                        }
                    }
                });
    }

    private void hideKeyboard(View view) {
        // Focus is cleared before the keyboard is hidden, so the field does not bring the keyboard
        // straight back.
        answerInput.clearFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The token of the view passed in is used; both callers pass a view from this fragment's
        // window.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * -------------------------------------------------------------------------------------------
     * PUBLIC INSTANCE CREATION METHOD
     * -------------------------------------------------------------------------------------------
     */
    public static TextFieldQuestionFragment newInstance(QuizBase task,
                                                        TaskActions actions,
                                                        int questionNum) {
        TextFieldQuestionFragment instance;
        instance = new TextFieldQuestionFragment();
        // The fields are set directly on the new instance, so the fragment has task, actions and
        // question only when it was built through this method.
        instance.task = task;
        instance.actions = actions;
        // questionNum is 1-based, so question 1 maps to lessons index 0. A value of 0, or one past
        // the list size, throws.
        instance.question = task.getQuestions().get(questionNum - 1);
        return instance;
    }

    /**
     * -------------------------------------------------------------------------------------------
     * FRAGMENT OVERRIDES
     * -------------------------------------------------------------------------------------------
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View rootView;
        // Not attached to container here; the fragment manager adds the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_text_field_question, container, false);


        // Once the layout is measured, adjust the constraints of the submit/next button area.
        // A hint that wraps onto more than one line lets that area grow to wrap its content.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Log.i(TAG, "onGlobalLayout");

                // A hint of more than one line lets the button area grow with its content and
                // drops its top constraint. The null checks cover layout passes before the views
                // are bound.
                if (answerInput != null && navigationLayout != null && countHintLines() > 1) {
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) navigationLayout.getLayoutParams();
                    params.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                    params.topToTop = ConstraintLayout.LayoutParams.UNSET;
                } else if (submitButton != null && navigationLayout != null) {
                    // When the hint fits one line, only the top constraint is dropped, and only
                    // once the submit button has a height.
                    if (submitButton.getHeight() > 0) { // get is 0 until its drawn on screen
                        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) navigationLayout.getLayoutParams();
                        params.topToTop = ConstraintLayout.LayoutParams.UNSET;
                    }
                }
            }
        });

        // From QuestionFragment
        if (!finishIfQuestionMissing()) {


            // Every view initViews touches is bound here, before initViews is called; if
            // finishIfQuestionMissing returns true, none of this runs and the fields stay null.
            resources = getResources();
            progressText = (TextView) rootView.findViewById(R.id.progress_percent_text_view);
            questionTitle = (TextView) rootView.findViewById(R.id.header_text_view);
            exitTestButton = (AppCompatButton) rootView.findViewById(R.id.exit_test_button);
            textInputLayout = (ConstraintLayout) rootView.findViewById(R.id.text_input_constraint_layout);
            contentLayout = (ConstraintLayout) rootView.findViewById(R.id.outer_constraint_layout);
            disagreementLayout =
              (ConstraintLayout) rootView.findViewById(R.id.disagree_constraint_layout);
            disagreementProgressBar =
              (ProgressBar) rootView.findViewById(R.id.disagree_progress_bar);
            disagreeButton = (AppCompatButton) rootView.findViewById(R.id.disagree_button);
            continueButton = (AppCompatButton) rootView.findViewById(R.id.review_button);
            navigationLayout =
              (ConstraintLayout) rootView.findViewById(R.id.submit_answer_constraint_layout);
            questionText = (TextView) rootView.findViewById(R.id.question_text_view);
            nextButton = (AppCompatButton) rootView.findViewById(R.id.next_question_button);
            answerCard = (MaterialCardView) rootView.findViewById(R.id.answer_card_view);
            answerResultText = (TextView) rootView.findViewById(R.id.answer_result_text_view);
            answerRevealText = (TextView) rootView.findViewById(R.id.answer_reveal_text_view);
            loadingProgressBar = (ProgressBar) rootView.findViewById(R.id.submit_answer_progress_bar);
            submitButton = (AppCompatButton) rootView.findViewById(R.id.submit_answer_button);
            scrollView = (NestedScrollView) rootView.findViewById(R.id.scroll_view);

            extractCard = (MaterialCardView) rootView.findViewById(R.id.extract_card_view);
            extractText = (TextView) rootView.findViewById(R.id.extract_text_view);
            extractLabel = (TextView) rootView.findViewById(R.id.extract_intro_text_view);
            ConstraintLayout extractLayout = (ConstraintLayout) rootView.findViewById(R.id.extract_constraint_layout);
            explanationLabel = (TextView) rootView.findViewById(R.id.explanation_intro_text_view);
            explanationTextView = (TextView) rootView.findViewById(R.id.explanation_text_view);
            explanationCard = (MaterialCardView) rootView.findViewById(R.id.explanation_card_view);

            questionNumberText = (TextView) rootView.findViewById(R.id.question_counter_text_view);

            unitText = (TextView) rootView.findViewById(R.id.unit_text_view);

            answerInput =
              (AppCompatEditText) rootView.findViewById(R.id.answer_text_input_edit_text);
            questionImage = (ImageView) rootView.findViewById(R.id.image_view);
            // A tap opens ImageActivity with the question's URL under "image_url"; for a question
            // without an image that extra is null.
            questionImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    final Intent intent = new Intent(getActivity(), ImageActivity.class);
                    intent.putExtra("image_url", question.getImageUrl());
                    startActivity(intent);
                }
            });


            // Initialise all the views based on the question and task we have been given by the TaskActivity
            initViews();

        }

        // Returned whether or not the views were bound.
        return rootView;
    }

    @Override
    protected void onAnswerResult(final TopicSummary topicSummary) {
        // Pins the button area to the top and bottom of the disagreement area, so once the answer
        // is judged both take the same place.
        final ConstraintSet set = new ConstraintSet();
        set.clone(contentLayout);
        set.connect(R.id.submit_answer_constraint_layout, ConstraintSet.TOP, R.id.disagree_constraint_layout, ConstraintSet.TOP);
        set.connect(R.id.submit_answer_constraint_layout, ConstraintSet.BOTTOM, R.id.disagree_constraint_layout, ConstraintSet.BOTTOM);
        set.applyTo(contentLayout);
        // GONE, not INVISIBLE, so the submit button and the input no longer take space in the
        // layout.
        submitButton.setVisibility(View.GONE);
        textInputLayout.setVisibility(View.GONE);

        // Runs after the layout change, so the parent's handling of the result sees the rearranged
        // views.
        super.onAnswerResult(topicSummary);
    }
}
