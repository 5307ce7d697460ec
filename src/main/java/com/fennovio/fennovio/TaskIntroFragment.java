/*
 * Shows the introduction screen for a task before or between attempts: title, setter, topics, due
 * date, progress, an optional message and lists of website and study-guide links. A static factory
 * stores the task and host callbacks in fields. onCreateView binds every view, then fills them in
 * a fixed order in which later steps override earlier ones. The two link lists open their targets
 * in WebViewActivity. Progress comes from the host's correct and incorrect counts, and every
 * button press goes back to the host through TaskActions.
 */
package com.fennovio.fennovio;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fennovio.fennovio.Web.WebViewActivity;
import com.fennovio.fennovio.model.KeyValue;
import com.fennovio.fennovio.model.Note;
import com.fennovio.fennovio.model.Resource;
import com.fennovio.fennovio.model.quiz.QuizBase;
import com.fennovio.fennovio.model.quiz.QuizResult;
import com.fennovio.fennovio.model.quiz.StudentQuiz;
import com.fennovio.fennovio.model.quiz.TeacherQuiz;
import com.fennovio.fennovio.network.ServerClient;
import com.fennovio.fennovio.util.WindowUtils;

import java.util.List;

public class TaskIntroFragment
    extends TaskFragment
{
    private ConstraintLayout innerConstraintLayout;
    private AppCompatButton exitTestButton;
    private AppCompatButton closeButton;
    private TextView headerTextView;
    private RecyclerView websitesRecyclerView;
    private RecyclerView guidesRecyclerView;
    private TextView guidesTitleTextView;
    private TextView dueDaysTextView;
    private TextView questionsTextView;
    private TextView messageBodyTextView;
    private TextView messageTitleTextView;
    private TextView taskTitleTextView;
    private TextView taskTopicTextView;
    private TextView teacherTextView;
    private AppCompatButton takeTestButton;
    private TextView websitesTitleTextView;

    /**
     * Sets the fields directly, not through a Bundle. A copy recreated by the framework with the
     * no-argument constructor therefore has a null task, and onCreateView relies on finishIfNoTask
     * for that case.
     */
    public static TaskIntroFragment newInstance(QuizBase task, TaskActions actions)
    {
        TaskIntroFragment fragment = new TaskIntroFragment();
        fragment.task = task;
        fragment.actions = actions;
        return fragment;
    }

    /**
     * Only a QuizResult carries a due date; any other task type reads as having none. dueDays
     * counts from today, so a negative value is in the past: -3 gives due_ago with 3, -1
     * yesterday, 0 today, 1 tomorrow, and 5 gives due_in with 5.
     */
    private void updateDueDate()
    {
        if (!(task instanceof QuizResult)) {
            dueDaysTextView.setText(getContext().getString(R.string.there_is_no_due_date));
            return;
        }

        Integer dueDays = ((QuizResult) task).getDueDays();

        if (dueDays == null) {
            dueDaysTextView.setText(getContext().getString(R.string.there_is_no_due_date));
        } else if (dueDays < -1) {
            // Flips the sign so the "ago" string receives a positive count.
            int daysAgo = dueDays * -1;
            dueDaysTextView.setText(String.format(
                getContext().getString(R.string.due_ago),
                daysAgo
            ));
        } else if (dueDays == -1) {
            dueDaysTextView.setText(getContext().getString(R.string.due_yesterday));
        } else if (dueDays == 1) {
            dueDaysTextView.setText(getContext().getString(R.string.due_tomorrow));
        } else if (dueDays > 1) {
            dueDaysTextView.setText(String.format(
                getContext().getString(R.string.due_in),
                dueDays
            ));
        } else {
            dueDaysTextView.setText(getContext().getString(R.string.due_today));
        }
    }

    /**
     * The answered count is the sum of the host's correct and incorrect tallies. With 3 correct
     * and 2 incorrect out of 10 questions it shows x_of_y with 5 and 10, and the button reads
     * continue. With 0 answered it shows only the total and the take label.
     */
    private void updateQuestionCount()
    {
        int totalQuestions = task.getQuestions().size();
        int totalAnswered = actions.getCorrectCount() + actions.getIncorrectCount();
        boolean isStarted = (totalAnswered > 0);

        if (isStarted) {
            questionsTextView.setText(String.format(
                getContext().getString(R.string.x_of_y_questions),
                totalAnswered,
                totalQuestions
            ));
            takeTestButton.setText(R.string.continue_this_test);
        } else {
            questionsTextView.setText(String.format(
                getContext().getString(R.string.n_questions),
                totalQuestions
            ));
            takeTestButton.setText(R.string.take_this_test);
        }
    }

    /**
     * Lists the task's links, binding each row by position into a WebsiteViewHolder.
     */
    private class WebsiteAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        @Override
        public int getItemCount()
        {
            return task.getLinks().size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.task_intro_website, parent, false);
            return new WebsiteViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
        {
            ((WebsiteViewHolder) holder).bind(position);
        }
    }

    /**
     * Uses the same row layout as the websites list; a null study-guide list counts as zero rows.
     */
    private class GuideAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        @Override
        public int getItemCount()
        {
            return task.getStudyGuides() == null ? 0 : task.getStudyGuides().size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.task_intro_website, parent, false);
            return new GuideViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
        {
            ((GuideViewHolder) holder).bind(position);
        }
    }

    /**
     * Row holder for one link. The whole text view is the click target, and the Resource bound
     * last is what a tap opens.
     */
    private class WebsiteViewHolder
        extends RecyclerView.ViewHolder
        implements View.OnClickListener
    {
        private TextView textView;
        private Resource website;

        public WebsiteViewHolder(View view)
        {
            super(view);
            textView = view.findViewById(R.id.website_text_view);
            textView.setOnClickListener(this);
        }

        public void bind(int position)
        {
            // The Resource is kept in a field so a tap opens whatever item the recycled row
            // currently shows.
            website = task.getLinks().get(position);
            textView.setText(website.getTitle());
            // Wraps the title in <u> so Html.fromHtml renders it underlined, like a link.
            textView.setText(Html.fromHtml("<u>" + website.getTitle() + "</u>"));
        }

        @Override
        public void onClick(View view)
        {
            Log.i("TaskIntroFragment", "website link clicked");

            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            // WebViewActivity reads its target from the webview_url extra; the study-guide holder
            // uses the same key.
            intent.putExtra("webview_url", website.getUrl());
            startActivity(intent);
        }
    }

    /**
     * Row holder for a study guide stored as a KeyValue: the key is the label shown and the value
     * is the address opened.
     */
    private class GuideViewHolder
        extends RecyclerView.ViewHolder
        implements View.OnClickListener
    {
        private TextView textView;
        private KeyValue guide;

        public GuideViewHolder(View view)
        {
            super(view);
            textView = view.findViewById(R.id.website_text_view);
            textView.setOnClickListener(this);
        }

        public void bind(int position)
        {
            guide = task.getStudyGuides().get(position);
            textView.setText(guide.getKey());
            textView.setText(Html.fromHtml("<u>" + guide.getKey() + "</u>"));
        }

        @Override
        public void onClick(View view)
        {
            Log.i("TaskIntroFragment", "study guide link clicked");

            // Study guides are opened with the user's access token appended
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            // The ?token= parameter and the access token are concatenated to the stored value at
            // tap time, with no check on whether the value already has a query part.
            intent.putExtra(
                "webview_url",
                guide.getValue() + "?token=" + ServerClient.getAccessToken()
            );
            startActivity(intent);
        }
    }

    /**
     * Returns true after finishing the host activity when no task is set, which happens when the
     * fragment was not created through newInstance. Callers must stop binding at that point,
     * because every later step dereferences task.
     */
    protected boolean finishIfNoTask()
    {
        if (task == null) {
            getActivity().finish();
            return true;
        }

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_task_intro, container, false);

        // Returns the inflated but unbound view, so the framework still receives a view while the
        // activity finishes.
        if (finishIfNoTask()) {
            return view;
        }

        // Each RecyclerView gets its own LinearLayoutManager because one manager cannot be
        // attached to two RecyclerViews; this is why a second instance is created below.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());

        websitesRecyclerView = view.findViewById(R.id.websites_recycler_view);
        websitesRecyclerView.setLayoutManager(linearLayoutManager);
        websitesRecyclerView.setAdapter(new WebsiteAdapter());
        websitesRecyclerView.setFocusable(false);

        headerTextView = view.findViewById(R.id.header_text_view);
        exitTestButton = view.findViewById(R.id.exit_test_button);

        linearLayoutManager = new LinearLayoutManager(getActivity());
        guidesRecyclerView = view.findViewById(R.id.study_guides_recycler_view);
        guidesRecyclerView.setLayoutManager(linearLayoutManager);
        guidesRecyclerView.setAdapter(new GuideAdapter());
        guidesRecyclerView.setFocusable(false);

        dueDaysTextView = view.findViewById(R.id.due_days_text_view);
        questionsTextView = view.findViewById(R.id.questions_text_view);
        messageBodyTextView = view.findViewById(R.id.message_body_text_view);
        messageTitleTextView = view.findViewById(R.id.message_title_text_view);
        taskTitleTextView = view.findViewById(R.id.task_title_text_view);
        taskTopicTextView = view.findViewById(R.id.task_topic_text_view);
        teacherTextView = view.findViewById(R.id.teacher_text_view);
        takeTestButton = view.findViewById(R.id.take_test_button);
        websitesTitleTextView = view.findViewById(R.id.websites_title_text_view);
        guidesTitleTextView = view.findViewById(R.id.study_guides_title_text_view);
        closeButton = view.findViewById(R.id.close_button);
        innerConstraintLayout = view.findViewById(R.id.inner_constraint_layout);

        // The websites title is hidden with no links, singular with one link and plural with more.
        if (task.getLinks().size() == 0) {
            websitesTitleTextView.setVisibility(View.GONE);
        } else if (task.getLinks().size() == 1) {
            websitesTitleTextView.setText(R.string.single_website_title);
        } else {
            websitesTitleTextView.setText(R.string.multi_website_title);
        }

        if (task.getStudyGuides() == null || task.getStudyGuides().size() == 0) {
            // Without study guides the websites title moves up under the message body
            ConstraintSet set = new ConstraintSet();
            // Cloning copies the layout's current constraints, so only the websites title's top
            // anchor changes when the set is applied. The 16 dp margin is converted to pixels for
            // the screen density.
            set.clone(innerConstraintLayout);
            set.connect(
                R.id.websites_title_text_view,
                ConstraintSet.TOP,
                R.id.message_body_text_view,
                ConstraintSet.BOTTOM,
                WindowUtils.dpToPx(16, getActivity())
            );
            set.applyTo(innerConstraintLayout);
        } else {
            // The guides title is singular for one guide and plural otherwise.
            if (task.getStudyGuides().size() == 1) {
                guidesTitleTextView.setText(R.string.single_study_guide_title);
            } else {
                guidesTitleTextView.setText(R.string.multi_study_guide_title);
            }
        }

        // The exit button and the close button both report onCloseClicked; which one is visible
        // depends on the restricted check at the end.
        exitTestButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                actions.onCloseClicked();
            }
        });

        headerTextView.setText(task.getRunningHeader());

        // These helpers write into the views bound above, so they must run after the findViewById
        // calls.
        updateQuestionCount();
        updateDueDate();

        takeTestButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                actions.onTakeTest();
            }
        });

        // Builds its_on followed by at most two topic names, plus an ellipsis when more exist.
        // Topics A, B, C give "… A, B, ...." and a single topic A gives "… A.". The first topic is
        // read unconditionally, so the task is expected to have at least one.
        List<Note> notes = task.getTopics();
        String taskTopicDescription = getString(R.string.its_on);
        taskTopicDescription += " " + notes.get(0).getText();

        if (notes.size() > 1) {
            taskTopicDescription += ", " + notes.get(1).getText();
        }

        if (notes.size() > 2) {
            taskTopicDescription += ", ...";
        }

        taskTopicDescription += ".";

        taskTopicTextView.setText(taskTopicDescription);

        // A teacher's message is shown only for a QuizResult with non-empty text. Every other case
        // hides both message views, although the smart-assistant branch below may show them again.
        if (task instanceof QuizResult && task.getMessage() != null && task.getMessage().length() > 0) {
            String setBy = ((QuizResult) task).getSetter();
            messageTitleTextView.setText(
                String.format(getContext().getString(R.string.message_from), setBy)
            );

            // Html.fromHtml treats raw newlines as whitespace, so they are turned into <br /> to
            // keep the message's line breaks.
            String message = task.getMessage().replace("\n", "<br />");
            messageBodyTextView.setText(Html.fromHtml(message), TextView.BufferType.SPANNABLE);
        } else {
            messageTitleTextView.setVisibility(View.GONE);
            messageBodyTextView.setVisibility(View.GONE);
        }

        // Title and setter text depend on the task kind. A QuizResult names the test and its
        // setter. A StudentQuiz or a smart TeacherQuiz shows the plain name and reuses the message
        // views for the assistant description. Any other task is shown as set by the user.
        if (task instanceof QuizResult) {
            String title = String.format(
                getContext().getString(R.string.this_test_is_called),
                task.getName()
            );
            taskTitleTextView.setText(title);

            String setBy = ((QuizResult) task).getSetter();
            String setByFormatted = String.format(
                getContext().getString(R.string.set_by),
                setBy
            );
            teacherTextView.setText(setByFormatted);
        } else if (task instanceof StudentQuiz || ((TeacherQuiz) task).getType().equals("smart")) {
            taskTitleTextView.setText(task.getName());
            teacherTextView.setText(R.string.smart_assistant_set_for_you_title);

            messageTitleTextView.setText(
                getContext().getString(R.string.what_is_fennovio_smart_assistant)
            );
            // Describes the assistant using the name of the task's first module.
            messageBodyTextView.setText(
                String.format(
                    getContext().getString(R.string.smart_assistant_description),
                    task.getModules().get(0).getName()
                )
            );
            // Makes the message views visible again, since the message block above may have hidden
            // them.
            messageTitleTextView.setVisibility(View.VISIBLE);
            messageBodyTextView.setVisibility(View.VISIBLE);
        } else {
            String title = String.format(
                getContext().getString(R.string.this_test_is_called),
                task.getName()
            );
            taskTitleTextView.setText(title);
            teacherTextView.setText(R.string.set_by_you);
        }

        // Recomputed only for the log lines below; the displayed values come from
        // updateQuestionCount.
        int totalQuestions = task.getQuestions().size();
        int totalAnswered = actions.getCorrectCount() + actions.getIncorrectCount();

        Log.i("TaskIntroFragment", "totalQuestions: " + totalQuestions);
        Log.i("TaskIntroFragment", "questionsAnswered: " + totalAnswered);

        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                actions.onCloseClicked();
            }
        });

        // Runs last so a restricted task overrides all text and visibility set above, leaving only
        // the header, exit button, title, teacher line and close button. INVISIBLE keeps the
        // take-test button's space in the layout, unlike GONE.
        if (task.isRestricted()) {
            taskTitleTextView.setText(R.string.restricted_content_title);
            taskTitleTextView.setTextColor(getContext().getColor(R.color.purple_90));
            teacherTextView.setText(R.string.restricted_content_message);

            messageTitleTextView.setVisibility(View.GONE);
            messageBodyTextView.setVisibility(View.GONE);

            websitesRecyclerView.setVisibility(View.GONE);
            guidesRecyclerView.setVisibility(View.GONE);
            guidesTitleTextView.setVisibility(View.GONE);
            takeTestButton.setVisibility(View.INVISIBLE);
            websitesTitleTextView.setVisibility(View.GONE);
            taskTopicTextView.setVisibility(View.GONE);
            dueDaysTextView.setVisibility(View.GONE);
            questionsTextView.setVisibility(View.GONE);
        } else {
            // The close button appears only for restricted tasks; otherwise the exit button
            // handles closing.
            closeButton.setVisibility(View.GONE);
        }

        return view;
    }
}
