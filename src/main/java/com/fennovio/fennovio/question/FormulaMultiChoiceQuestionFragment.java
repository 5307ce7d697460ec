/*
 * Shows a multiple-choice question whose stem and options are drawn as math in CustomMathView
 * pages, reusing the parent's selection state. onCreateView wires the views and a RecyclerView
 * whose FormulaOptionAdapter creates one FormulaOptionViewHolder per choice. Each bind picks a
 * style from answerSubmitted, selectedOption and userAnswer. Tapping an option records userAnswer,
 * reveals nextButton and rebinds the old and new rows. The button then submits through
 * ServerClient, and once answerSubmitted is set, the following tap moves to the next question.
 */
package com.fennovio.fennovio.question;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.fennovio.fennovio.R;
import com.fennovio.fennovio.TaskFragment;
import com.fennovio.fennovio.Web.CustomMathView;
import com.fennovio.fennovio.model.quiz.QuizBase;
import com.fennovio.fennovio.network.ServerClient;

/**
 * Multiple-choice question whose stem and options are rendered as math in CustomMathView pages
 * instead of plain buttons. It reuses the parent's selection and submission state: selectedOption,
 * userAnswer and answerSubmitted.
 */
public class FormulaMultiChoiceQuestionFragment extends MultiChoiceQuestionFragment {

    /**
     * Created in onCreateView; holder clicks use it to rebind rows, so it must exist before any
     * option can be tapped.
     */
    protected FormulaOptionAdapter optionAdapter;
    protected HandlerThread handlerThread;

    protected CustomMathView questionMathView;

    /**
     * Quits the background looper, if one exists, with quitSafely so messages already due still
     * run, then continues the normal pause handling.
     */
    @Override
    public void onPause() {
        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
        super.onPause();
    }

    /**
     * One option row: a math page for the formula inside a ConstraintLayout whose background
     * carries the state color. bind caches position and text for onClick, and rendered records
     * whether the page has been loaded at least once.
     */
    protected class FormulaOptionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private CustomMathView mathView;
        private ConstraintLayout constraintLayout;
        private String text;
        private int position;
        private boolean rendered;

        public FormulaOptionViewHolder(View itemView) {
            super(itemView);
            mathView = itemView.findViewById(R.id.math_view);
            constraintLayout = itemView.findViewById(R.id.option_constraint_layout);
            itemView.setOnClickListener(this);
        }

        /**
         * Each style pairs a body text color, set by running JavaScript in the loaded page, with a
         * background color on the row; correct, wrong and selected use white text, and default
         * uses dark grey.
         */
        public void showCorrectStyle() {
            mathView.loadUrl("javascript:document.body.style" +
                    ".setProperty(\"color\", \"#FFFFFF\");");
            constraintLayout.setBackgroundColor(getResources().getColor(R.color.green_100));
        }

        public void showDefaultStyle() {
            mathView.loadUrl("javascript:document.body.style" +
                    ".setProperty(\"color\", \"#393C3E\");");
            constraintLayout.setBackgroundColor(getResources().getColor(R.color.grey_option));
        }

        public void showWrongStyle() {
            mathView.loadUrl("javascript:document.body.style" +
                    ".setProperty(\"color\", \"#FFFFFF\");");
            constraintLayout.setBackgroundColor(getResources().getColor(R.color.pink));
        }

        public void showSelectedStyle() {
            mathView.loadUrl("javascript:document.body.style" +
                    ".setProperty(\"color\", \"#FFFFFF\");");
            constraintLayout.setBackgroundColor(getResources().getColor(R.color.purple_90));
        }

        public void bind(int position) {
            // position starts at 0, so a first bind to position 0 gives otherOption false; the
            // rendered flag is what forces that first render.
            boolean otherOption = this.position != position;
            this.position = position;
            text = question.getChoices().get(position);
            // The formula is rendered on this holder's first bind and when it is reused for
            // another option. Other binds just restyle the row, so changing the highlight does
            // not reload the page.
            if (!rendered || otherOption) {
                Log.i("FormulaMultiChoiceQuestionFrag", "null text");
                mathView.setHtml(text, "#393C3E", true, false);
                rendered = true;
            }
            // After submission an accepted option turns green even if it was not picked, and the
            // picked option turns pink only when it is not accepted. The match against userAnswer
            // ignores case, so option "B" with userAnswer "b" counts as picked.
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
                    showSelectedStyle();
                } else {
                    showDefaultStyle();
                }
            }
        }

        @Override
        public void onClick(View view) {
            // Taps are ignored once answerSubmitted is set, so the choice is frozen while the
            // request runs and afterwards.
            if (!answerSubmitted) {
                // Change userAnswer and selectedOption
                userAnswer = text;
                nextButton.setVisibility(View.VISIBLE);

                // Change button style
                optionAdapter.notifyItemChanged(selectedOption);
                // Both rebinds run on a later layout pass, after selectedOption is updated below,
                // so the old row goes back to default and the tapped row shows the selected style.
                optionAdapter.notifyItemChanged(position);
                selectedOption = position;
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

    protected class FormulaOptionAdapter extends RecyclerView.Adapter<FormulaOptionViewHolder> {
        @Override
        public void onBindViewHolder(FormulaOptionViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return question.getChoices().size();
        }

        @Override
        public long getItemId(int position) {
            // Ids equal positions; together with setHasStableIds in onCreateView, this lets the
            // RecyclerView match each row to its holder across rebinds.
            return position;
        }

        @Override
        public FormulaOptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.formula_multi_choice_option, parent, false);
            return new FormulaOptionViewHolder(view);
        }
    }

    @Override
    protected void initViews() {
        // Replaces the parent's initViews entirely: the stem is rendered in grey, and the button,
        // labelled as submit, stays hidden until an option is tapped.
        questionMathView.setHtml(question.getText(), "#707070", false, false);
        nextButton.setVisibility(View.GONE);
        loadingProgressBar.setVisibility(View.GONE);
        nextButton.setText(resources.getString(R.string.submit_answer));
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button both submits and advances. answerSubmitted is set before the request
                // goes out, so a second tap moves to the next question instead of sending the
                // answer again.
                if (answerSubmitted) {
                    actions.moveToNext();
                }
                else {
                    // The label is cleared so only the progress bar shows while the request is in
                    // flight; submitAnswerCallback handles the reply.
                    loadingProgressBar.setVisibility(View.VISIBLE);
                    nextButton.setText("");
                    answerSubmitted = true;
                    ServerClient.submitAnswer(
                            getActivity(),
                            task.getId(),
                            question.getId(),
                            userAnswer,
                            submitAnswerCallback);
                }
            }
        });
    }

    public static FormulaMultiChoiceQuestionFragment newInstance(QuizBase quizBase,
                                                                 TaskFragment.TaskActions taskActions,
                                                                 int questionNumber) {
        FormulaMultiChoiceQuestionFragment fragment = new FormulaMultiChoiceQuestionFragment();

        fragment.task = quizBase;
        fragment.actions = taskActions;
        // questionNumber is 1-based: 1 selects the quiz's first question.
        fragment.question = quizBase.getQuestions().get(questionNumber-1);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_formula_multi_choice,
                container,
                false);

        // When no question is available, the bare layout is returned and none of the views below
        // are wired.
        if (finishIfQuestionMissing()) {
            return view;
        }

        // resources and the views below must be set before initViews, which uses questionMathView,
        // nextButton and loadingProgressBar.
        resources = getResources();

        // Find the views inside the layout
        questionMathView = view.findViewById(R.id.question_math_view);
        questionMathView.getSettings().setDefaultFontSize(20);
        nextButton = view.findViewById(R.id.next_question_button);
        CustomMathView correctAnswerMathView =
                view.findViewById(R.id.answer_reveal_bold_math_view);
        CustomMathView wrongAnswerMathView =
                view.findViewById(R.id.answer_reveal_light_math_view);
        loadingProgressBar = view.findViewById(R.id.submit_answer_progress_bar);
        scrollView = view.findViewById(R.id.scroll_view);

        // Initialize recycler view
        recyclerView = view.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        optionAdapter = new FormulaOptionAdapter();
        // Stable ids plus disabled change animations let notifyItemChanged rebind the existing
        // holder in place instead of animating a replacement, so bind's rendered check can skip
        // reloading the formula page.
        optionAdapter.setHasStableIds(true);
        recyclerView.setAdapter(optionAdapter);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        initViews();
        return view;
    }
}
