/*
 * Shows a multiple-choice question as one button per entry of question.getChoices(), with an
 * optional image, while QuestionFragment presents the result. onCreateView finds the views and
 * sets up OptionAdapter. initViews then loads the image when a URL exists, places its card below
 * the question card and defers to the base. Tapping an option stores its text as userAnswer, marks
 * selectedOption, shows submitButton and rebinds every row, and bind styles each button from those
 * fields and answerSubmitted. onAnswerResult hides the inputs before the base shows the outcome,
 * and showSubmissionError can clear answerSubmitted after a failed submit.
 */
package com.fennovio.fennovio.question;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.fennovio.fennovio.ImageActivity;
import com.fennovio.fennovio.R;
import com.fennovio.fennovio.TaskFragment;
import com.fennovio.fennovio.dialog.ImageDownloadFailDialogFragment;
import com.fennovio.fennovio.model.TopicSummary;
import com.fennovio.fennovio.model.quiz.QuizBase;
import com.fennovio.fennovio.util.TextFormatHelper;

import java.util.List;

/**
 * Base multiple-choice question. Options are buttons in a RecyclerView, one per entry of
 * question.getChoices(), and the chosen entry's text is what gets submitted as userAnswer.
 */
public class MultiChoiceQuestionFragment extends QuestionFragment {
    protected RecyclerView recyclerView;
    protected OptionAdapter buttonAdapter;
    private ImageView imageView;
    /**
     * -1 marks no selection; no adapter position equals it, so every button starts in the default
     * style.
     */
    protected int selectedOption = -1;

    /**
     * Holds one option button; bind caches position and text so onClick knows which choice was
     * tapped.
     */
    protected class OptionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private String text;
        private int position;
        private AppCompatButton optionButton;

        public OptionViewHolder(View itemView) {
            super(itemView);
            optionButton = itemView.findViewById(R.id.option_button);
            optionButton.setOnClickListener(this);
        }

        /**
         * The four states differ only in the background drawable; the text stays white in all of
         * them.
         */
        protected void showCorrectStyle() {
            optionButton.setBackgroundResource(R.drawable.green_button_background);
            optionButton.setTextColor(resources.getColor(R.color.white));
        }

        protected void showDefaultStyle() {
            optionButton.setBackgroundResource(R.drawable.blue_80_button_background);
            optionButton.setTextColor(resources.getColor(R.color.white));
        }

        protected void showWrongStyle() {
            optionButton.setBackgroundResource(R.drawable.pink_button_background);
            optionButton.setTextColor(resources.getColor(R.color.white));
        }

        protected void showSelectedStyle() {
            optionButton.setBackgroundResource(R.drawable.purple_button_background);
            optionButton.setTextColor(resources.getColor(R.color.white));
        }

        /**
         * Options that the helper flags as having super- or subscripts are first rewritten by
         * replaceSupSubWithSmall. Both paths turn newlines into <br /> because Html.fromHtml would
         * otherwise fold them into spaces, and the result is set as spannable text.
         */
        protected void setOptionText(AppCompatButton optionButton, String optionText) {
            if (TextFormatHelper.hasSuperOrSub(optionText)) {
                optionButton.setText(
                        Html.fromHtml(TextFormatHelper
                                        .replaceSupSubWithSmall(optionText)
                                        .replace("\n", "<br />")),
                        TextView.BufferType.SPANNABLE);
            }
            else {
                optionButton.setText(
                        Html.fromHtml(optionText.replace("\n", "<br />")),
                        TextView.BufferType.SPANNABLE);
            }
        }

        public void bind(int position) {
            this.position = position;
            text = question.getChoices().get(position);
            setOptionText(optionButton, text);
            // Accepted options are checked first, so a correct pick turns green rather than pink,
            // and a non-accepted option turns pink only when it matches userAnswer, ignoring case.
            // Before submission, only the option at selectedOption gets the selected style.
            if (answerSubmitted) {
                if (isAcceptedAnswer(text)) {
                    showCorrectStyle();
                }
                else if (text.equalsIgnoreCase(userAnswer)) {
                    showWrongStyle();
                }
                else {
                    showDefaultStyle();
                }
            } else {
                if (selectedOption == position) {
                    Log.i("MultiChoiceQuestionFrag", "Setting button selected to: " + position);
                    showSelectedStyle();
                } else {
                    showDefaultStyle();
                }
            }
        }

        @Override
        public void onClick(View view) {
            // Once answerSubmitted is set, taps do nothing, so the choice cannot change while the
            // request runs or after the result.
            if (!answerSubmitted) {
                // Change userAnswer and selectedOption
                selectedOption = position;
                Log.i("MultiChoiceQuestionFrag", "Changing mOptionSelected to: " + selectedOption);
                userAnswer = text;
                submitButton.setVisibility(View.VISIBLE);
                // Rebinding every row resets the previously selected button to default and marks
                // the new one, since bind reads selectedOption.
                buttonAdapter.notifyDataSetChanged();
                // Scroll down after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }
                }, 100);
            }
        }
    }

    protected class OptionAdapter extends RecyclerView.Adapter<OptionViewHolder> {
        @Override
        public void onBindViewHolder(OptionViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            // With no choices list the adapter reports zero rows, so bind is never called and
            // getChoices().get is not reached.
            if (question.getChoices() == null) {
                return 0;
            }
            return question.getChoices().size();
        }

        @Override
        public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.multiple_choice_option, parent, false);
            return new OptionViewHolder(view);
        }
    }

    /**
     * questionNumber counts from 1, so 1 maps to index 0 of the quiz's question list; the fields
     * are set directly on the new fragment.
     */
    public static MultiChoiceQuestionFragment newInstance(QuizBase quiz,
                                                     TaskFragment.TaskActions taskActions,
                                                     int questionNumber) {
        MultiChoiceQuestionFragment fragment = new MultiChoiceQuestionFragment();

        fragment.task = quiz;
        fragment.actions = taskActions;
        fragment.question = quiz.getQuestions().get(questionNumber-1);

        return fragment;
    }

    private void loadImage() {
        // Here the question's image URL is loaded. initViews calls this only when that value
        // is non-null.
        String imageUrl = question.getImageUrl();
        // Glide.with(this) ties the request to this fragment's lifecycle.
        RequestBuilder<Drawable> requestBuilder = Glide.with(this).load(imageUrl);
        requestBuilder.listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(
                    GlideException exception,
                    Object model,
                    Target<Drawable> target,
                    boolean isFirstResource) {
                // A failed download shows ImageDownloadFailDialogFragment, and
                // setCancelable(false) keeps it from being dismissed by back presses or outside
                // taps.
                Log.i("MultiChoiceQuestionFrag", "onLoadFailed: " + imageUrl);
                androidx.fragment.app.DialogFragment dialog = new ImageDownloadFailDialogFragment();
                dialog.show(getActivity().getSupportFragmentManager(),
                        "MultiChoiceQuestionFrag");
                dialog.setCancelable(false);
                // Returning false lets Glide carry on with its usual handling of the target.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource,
                             Object model,
                             Target<Drawable> target,
                             DataSource dataSource,
                             boolean isFirstResource) {
                Log.i("MultiChoiceQuestionFrag", "onResourceReady: " + imageUrl);
                return false;
            }
        });
        requestBuilder.into(imageView);
    }

    @Override
    protected void initViews() {
        // Only questions with an image URL load it and move the image card. The current
        // constraints of contentLayout are cloned first, so connecting the card's top to the
        // question card's bottom with the default task margin leaves every other constraint
        // unchanged.
        if (question.getImageUrl() != null) {
            loadImage();
            // Place the image card below the question card
            androidx.constraintlayout.widget.ConstraintSet constraintSet =
                    new androidx.constraintlayout.widget.ConstraintSet();
            constraintSet.clone(contentLayout);
            constraintSet.connect(R.id.image_card_view,
                    androidx.constraintlayout.widget.ConstraintSet.TOP,
                    R.id.question_card_view,
                    androidx.constraintlayout.widget.ConstraintSet.BOTTOM,
                    (int) getResources().getDimension(R.dimen.task_default_margin));
            constraintSet.applyTo(contentLayout);
        }
        // The base setup runs after the image work, whether or not there is an image.
        super.initViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_multi_choice_question,
                container,
                false);

        // Without a question only the inflated layout is returned; no views are looked up and
        // initViews is not run.
        if (finishIfQuestionMissing()) {
            return view;
        }

        // resources is set before the rows can bind, because the option styles read colors through
        // it.
        resources = getResources();

        // Find the views inside the layout
        questionTitle = view.findViewById(R.id.header_text_view);
        exitTestButton = view.findViewById(R.id.exit_test_button);
        progressText = view.findViewById(R.id.progress_percent_text_view);
        contentLayout = view.findViewById(R.id.outer_constraint_layout);
        disagreementLayout = view.findViewById(R.id.disagree_constraint_layout);
        disagreementProgressBar = view.findViewById(R.id.disagree_progress_bar);
        disagreeButton = view.findViewById(R.id.disagree_button);
        continueButton = view.findViewById(R.id.review_button);
        scrollView = view.findViewById(R.id.scroll_view);
        nextButton = view.findViewById(R.id.next_question_button);
        imageView = view.findViewById(R.id.image_view);
        answerCard = view.findViewById(R.id.answer_card_view);
        answerResultText = view.findViewById(R.id.answer_result_text_view);
        answerRevealText = view.findViewById(R.id.answer_reveal_text_view);
        questionText = view.findViewById(R.id.question_text_view);
        loadingProgressBar = view.findViewById(R.id.submit_answer_progress_bar);
        extractCard = view.findViewById(R.id.extract_card_view);
        extractLabel = view.findViewById(R.id.extract_intro_text_view);
        extractText = view.findViewById(R.id.extract_text_view);
        ConstraintLayout extractConstraintLayout = view.findViewById(R.id.extract_constraint_layout);
        explanationLabel = view.findViewById(R.id.explanation_intro_text_view);
        explanationCard = view.findViewById(R.id.explanation_card_view);
        explanationTextView = view.findViewById(R.id.explanation_text_view);
        questionNumberText = view.findViewById(R.id.question_counter_text_view);
        navigationLayout = view.findViewById(R.id.submit_answer_constraint_layout);
        submitButton = view.findViewById(R.id.submit_answer_button);

        // Tapping the image opens ImageActivity with the same URL under the "image_url" extra.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ImageActivity.class);
                intent.putExtra("image_url", question.getImageUrl());
                startActivity(intent);
            }
        });

        // Initialize recycler view
        recyclerView = view.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        buttonAdapter = new OptionAdapter();
        recyclerView.setAdapter(buttonAdapter);
        // Nested scrolling is off so the list moves with the outer scroll view rather than
        // scrolling on its own.
        recyclerView.setNestedScrollingEnabled(false);

        initViews();
        return view;
    }

    @Override
    protected void onAnswerResult(TopicSummary topicSummary) {
        // Once a result arrives, the options and submit button are removed so no further answer
        // can be picked, and then the base shows the outcome.
        loadingProgressBar.setVisibility(View.GONE);
        submitButton.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        super.onAnswerResult(topicSummary);
    }

    @Override
    protected void showSubmissionError(int errorCode,
                                          String errorMessage,
                                          List<TopicSummary> answers) {
        // While the activity runs, answerSubmitted is cleared so the options and the submit button
        // accept input again.
        if (!actions.isPaused()) {
            answerSubmitted = false;
        }
        Log.i("MultiChoiceQuestionFrag", "onAnswerSubmissionFailure called");
        // The flag reset above still happens when the fragment has no activity; only the error
        // display is skipped. The base error display also runs only while the fragment is added.
        if (getActivity() == null) {
            return;
        }
        if (isAdded()) {
            super.showSubmissionError(errorCode, errorMessage, answers);
        }
    }
}
