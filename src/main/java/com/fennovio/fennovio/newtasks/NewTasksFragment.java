/*
 * Shows the task list screen in three sections: tasks a teacher set, suggested tasks from the
 * smart assistant, and tasks the user set themselves. It opens the task that is tapped. The
 * starting lists come from the fragment arguments. Later, onResume and the heading refresh links
 * reload them: getAttempts refills the teacher and self-set lists, and suggestAssessment refills
 * the suggestions. Each handler parses JSON, replaces a list field, rebuilds listItems and tells
 * TaskAdapter, which picks a row layout from each item's class. A tap runs a chain of server
 * calls, moves a progress bar at each step, and then starts BackgroundImageActivity with the quiz
 * built from the last response. Every response checks the shared isPaused and pendingItem fields
 * first and is dropped if the fragment is paused or the row is no longer the one waiting.
 */
package com.fennovio.fennovio.newtasks;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.TextHttpResponseHandler;

import com.fennovio.fennovio.BackgroundImageActivity;
import com.fennovio.fennovio.Global.FennovioApplication;
import com.fennovio.fennovio.PreLogin.SplashActivity;
import com.fennovio.fennovio.R;
import com.fennovio.fennovio.TaskActivity;
import com.fennovio.fennovio.dialog.ServerDownDialogFragment;
import com.fennovio.fennovio.dialog.FeaturesNotSupportedDialogFragment;
import com.fennovio.fennovio.dialog.NewLoginNeededDialogFragment;
import com.fennovio.fennovio.dialog.SingleButtonDialogFragment;
import com.fennovio.fennovio.network.ServerCallback;
import com.fennovio.fennovio.network.ServerClient;
import com.fennovio.fennovio.mock.LessonFixtures;
import com.fennovio.fennovio.util.DateHelper;
import com.fennovio.fennovio.util.WindowUtils;
import com.fennovio.fennovio.list.item.DividerItem;
import com.fennovio.fennovio.list.item.FooterItem;
import com.fennovio.fennovio.list.item.HeadingItem;
import com.fennovio.fennovio.list.item.ListItem;
import com.fennovio.fennovio.list.item.SectionItem;
import com.fennovio.fennovio.list.item.TaskItem;
import com.fennovio.fennovio.model.CompatibilityStatus;
import com.fennovio.fennovio.model.Achievement;
import com.fennovio.fennovio.model.KeyValue;
import com.fennovio.fennovio.model.Lesson;
import com.fennovio.fennovio.model.Note;
import com.fennovio.fennovio.model.Resource;
import com.fennovio.fennovio.model.Tag;
import com.fennovio.fennovio.model.TopicSummary;
import com.fennovio.fennovio.model.UserRole;
import com.fennovio.fennovio.model.homework.HomeworkBase;
import com.fennovio.fennovio.model.homework.HomeworkTask;
import com.fennovio.fennovio.model.homework.TeacherLesson;
import com.fennovio.fennovio.model.quiz.QuizBase;
import com.fennovio.fennovio.model.quiz.QuizResult;
import com.fennovio.fennovio.model.quiz.StudentQuiz;
import com.fennovio.fennovio.model.quiz.TeacherQuiz;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Create it through newInstance. onCreate reads every list and flag from the arguments bundle, and
 * getArguments returns null for a fragment that was never given arguments.
 */
public class NewTasksFragment extends Fragment {

    /**
     * Used as the log tag and also as the fragment-manager tag of every dialog this screen shows.
     */
    private static final String TAG = "NewTasksFragment";

    /**
     * Bundle keys written by newInstance and read back by onCreate. Both sides must use these same
     * constants, or onCreate reads null lists and false.
     */
    private static final String ARG_TEACHER_LIST = "teacher_task_summary_list_key";
    private static final String ARG_SMART_ASSISTANT_LIST = "smart_assistant_task_summary_list_key";
    private static final String ARG_SELF_SET_LIST = "self_set_task_summary_list_key";
    private static final String ARG_IS_DEMO = "is_demo_key";
    private static final String ARG_DEMO_TASK = "demo_task_key";

    /**
     * Demo flag taken from the arguments. Only smart-assistant row taps consult it; teacher and
     * self-set taps check FennovioApplication.isDemo() instead.
     */
    private boolean isDemo;

    /**
     * Teacher-set summaries. taskResponseHandler replaces the whole list on each successful load.
     * A null value after onCreate is what makes redirectToSplashIfMissing leave the screen.
     */
    private ArrayList<HomeworkBase> teacherTasks;

    /**
     * Set to the full size when the section is expanded, otherwise to visibleCount of the size (at
     * most 3). buildListItems works out its own row counts from the showAll flags and the list
     * sizes.
     */
    private int teacherVisibleCount;

    /**
     * Replaced only by suggestedTaskResponseHandler. An attempts response leaves this list as it
     * was.
     */
    private ArrayList<HomeworkTask> smartAssistantTasks;

    private int smartAssistantVisibleCount;

    /**
     * Holds TeacherLesson entries parsed from attempts of type "student" (role SELF_SET) and
     * "smart" (role SMART_ASSISTANT), so both kinds appear in the self-set section.
     */
    private ArrayList<TeacherLesson> selfSetTasks;

    private int selfSetVisibleCount;

    /**
     * Expansion flags toggled only by ShowAllViewHolder. While false, the teacher and self-set
     * sections show at most three rows. They stay as set when the list is rebuilt because
     * buildListItems reads them each time.
     */
    private boolean showAllTeacher = false;

    private boolean showAllSmartAssistant = false;

    private boolean showAllSelfSet = false;

    /**
     * True from onPause until onResume. Every network callback and refresh callback checks it
     * first and drops its result, so a paused fragment never shows dialogs or starts activities.
     */
    boolean isPaused;

    /**
     * Kept so ShowAllViewHolder can scroll to the end after expanding the self-set section.
     */
    private RecyclerView recyclerView;

    private QuizBase demoTask;

    /**
     * The adapter reads the listItems field on each call. After a new list is assigned,
     * notifyDataSetChanged must follow or the adapter works on stale positions.
     */
    private TaskAdapter adapter;

    /**
     * Created once per onCreateView and reused for every attempts request: the one from onResume,
     * retries after a session refresh, and the heading refresh link.
     */
    private TextHttpResponseHandler taskResponseHandler;

    private TextHttpResponseHandler suggestedTaskResponseHandler;

    /**
     * Flat row model: for each section a heading, its rows, an optional divider and a footer. It
     * is replaced as a whole by buildListItems, never edited in place.
     */
    List<ListItem> listItems;

    /**
     * The row most recently tapped to open. Each step of an open chain compares its holder's
     * listItem to this by reference. Tapping another row, or rebinding the holder to another item,
     * makes the older chain stop at its next response.
     */
    ListItem pendingItem;



    /**
     * The three lists are stored as Serializable, so they must be ArrayLists. demoTask is read
     * back only when a smart-assistant row is tapped while isDemo is true.
     */
    public static NewTasksFragment newInstance(ArrayList<HomeworkBase> teacherTaskSummaries,
                                               ArrayList<HomeworkTask> smartAssistantTaskSummaries,
                                               ArrayList<TeacherLesson> selfSetTaskSummaries,
                                               boolean isDemo,
                                               QuizBase demoTask) {

        Log.i(TAG, "newInstance");
        NewTasksFragment fragment = new NewTasksFragment();
        // The argument is only the initial capacity; the bundle grows as the five entries are put.
        Bundle args = new Bundle(0);
        args.putSerializable(ARG_TEACHER_LIST, teacherTaskSummaries);
        args.putSerializable(ARG_SMART_ASSISTANT_LIST, smartAssistantTaskSummaries);
        args.putSerializable(ARG_SELF_SET_LIST, selfSetTaskSummaries);
        args.putBoolean(ARG_IS_DEMO, isDemo);
        args.putSerializable(ARG_DEMO_TASK, demoTask);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Unchecked casts of what newInstance stored. Each value is null if null was passed for
        // that list.
        teacherTasks = (ArrayList<HomeworkBase>) getArguments().getSerializable(ARG_TEACHER_LIST);
        smartAssistantTasks = (ArrayList<HomeworkTask>) getArguments().getSerializable(ARG_SMART_ASSISTANT_LIST);
        selfSetTasks = (ArrayList<TeacherLesson>) getArguments().getSerializable(ARG_SELF_SET_LIST);
        isDemo = getArguments().getBoolean(ARG_IS_DEMO);
        demoTask = (QuizBase) getArguments().getSerializable(ARG_DEMO_TASK);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_new_tasks, container, false);

        // The status bar colour is set before the redirect check, so it is applied even when the
        // screen is about to close.
        WindowUtils.setStatusBarColor(getActivity(), R.color.purple_toolbar);

        // On redirect, the inflated view is returned without a layout manager, adapter or
        // handlers. Everything below needs teacherTasks, and the other two lists, to be non-null.
        if (redirectToSplashIfMissing()) return view;

        // Needs all three lists non-null and calls getResources, so the fragment must be attached,
        // which holds during onCreateView.
        listItems = buildListItems();

        int teacherSummaryCount = teacherTasks.size();
        visibleCount(teacherSummaryCount);

        int smartAssistantSummaryCount = smartAssistantTasks.size();
        visibleCount(smartAssistantSummaryCount);

        int selfSetCount = selfSetTasks.size();
        visibleCount(selfSetCount);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter must exist before any handler runs, because every success and failure path
        // ends in adapter.notifyDataSetChanged().
        adapter = new TaskAdapter();
        recyclerView.setAdapter(adapter);

        // Both handlers must be built here, before onResume passes taskResponseHandler to
        // getAttempts and before a heading refresh link can be tapped. The fragment lifecycle runs
        // onCreateView before onResume.
        createTaskListHandler();
        createSuggestedTaskHandler();

        return view;
    }

    @Override
    public void onPause() {
        // From here on, responses that arrive are dropped until onResume clears the flag.
        isPaused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        // Cleared before the request below, so that request's own response is not discarded as
        // paused.
        isPaused = false;
        // Outside the demo, the attempts are requested again on this call,
        // so the teacher and self-set sections come back fresh.
        if (!FennovioApplication.isDemo()) {
            ServerClient.getAttempts(taskResponseHandler);
        }
        super.onResume();
    }

    /**
     * Treats a null teacher list as a screen built without its data: it starts SplashActivity,
     * finishes the host activity and returns true so the caller stops. Only teacherTasks is
     * checked.
     */
    protected boolean redirectToSplashIfMissing() {

        if (teacherTasks == null) {
            Intent splashIntent = new Intent(getActivity(), SplashActivity.class);
            startActivity(splashIntent);
            getActivity().finish();
            return true;
        }
        return false;
    }

    /**
     * Builds the handler for the attempts list. A success replaces both teacherTasks and
     * selfSetTasks. A failure either refreshes the session and repeats the request, or shows a
     * dialog.
     */
    private void createTaskListHandler() {
        taskResponseHandler = new TextHttpResponseHandler() {


            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                Log.i(TAG, "getTaskList onFailure statusCode:" + statusCode);
                Log.i(TAG, "getTaskList onFailure responseString:" + responseString);

                // When paused, no dialog is shown, but the list is rebound 800 ms later. Rebinding
                // runs HeadingViewHolder.bind, which hides a refresh spinner that a heading tap
                // left spinning.
                if (isPaused) {
                    Log.i(TAG, "Activity is paused");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    }, 800);
                    return;
                }

                // On 401 the session is refreshed and getAttempts is repeated with this same
                // handler. If the refresh finishes while paused, the retry is skipped and the
                // lists stay as they were until the next onResume.
                if (statusCode == 401) {

                    Log.i(TAG, "Token not authorized");
                    ServerClient.refreshSession(NewTasksFragment.this.getActivity(), new ServerCallback() {

                        @Override
                        public void onSuccess() {

                            // Retry call
                            Log.i(TAG, "NewTaskFragment onRefresh called");
                            if (isPaused) {
                                Log.i(TAG, " onRefresh NewTaskFragment is paused");
                                return;
                            }
                            ServerClient.getAttempts(taskResponseHandler);
                        }

                        @Override
                        public void onFailure() {

                            Log.i(TAG, "NewTaskFragment onFailure called");
                            // The delayed rebind is posted before the pause check, so the heading
                            // spinner is reset in both cases. The login dialog that follows cannot
                            // be cancelled.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            }, 800);

                            if (isPaused) {
                                Log.i(TAG, " onFailure NewTaskFragment is paused");
                                return;
                            }
                            NewLoginNeededDialogFragment dialogFragment = new NewLoginNeededDialogFragment();
                            dialogFragment.show(NewTasksFragment.this.getActivity().getSupportFragmentManager(),
                                    TAG);
                            dialogFragment.setCancelable(false);
                        }
                    });

                } else {

                    // Any status other than 401 shows this dialog. Only 500 and above set the
                    // server-down flag, so for example a 404 shows it unflagged and a 503 flagged.
                    // The immediate rebind resets the heading spinner.
                    ServerDownDialogFragment fragment = new ServerDownDialogFragment();
                    if (statusCode >= 500) {
                        fragment.setServerDown(true);
                    }
                    fragment.show(NewTasksFragment.this.getActivity().getSupportFragmentManager(),
                            TAG);
                    fragment.setCancelable(true);
                    adapter.notifyDataSetChanged();
                }
                if (throwable != null) {

                    Log.i(TAG, "getTaskList Throwable: " + throwable.getLocalizedMessage());
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                Log.i(TAG, "getTaskList onSuccess statusCode:" + statusCode);
                Log.i(TAG, "getTaskList onSuccess responseString:" + responseString);

                // A success while paused is dropped whole and the lists keep their old contents.
                // The next onResume requests them again.
                if (isPaused) {
                    Log.i(TAG, "Activity is paused");
                    return;
                }

                try {
                    // The new lists are filled by the loop and assigned to the fields only after
                    // the whole response parses. A JSONException partway through leaves the old
                    // lists in place.
                    List<HomeworkBase> newTeacherSummaries = new ArrayList<>();
                    List<TeacherLesson> newSelfSetSummaries = new ArrayList<>();

                    JSONObject responseJSON = new JSONObject(responseString);
                    // The array is read as a string and parsed again. getString on an array value
                    // returns its JSON text, so this works for a nested array.
                    JSONArray attemptJSONArray = new JSONArray(responseJSON.getString("attempts"));

                    for (int i = 0; i < attemptJSONArray.length(); i++) {

                        JSONObject attemptJSON = attemptJSONArray.getJSONObject(i);
                        int id = attemptJSON.getInt("id");

                        JSONObject assessmentJSON = attemptJSON.getJSONObject("assessment");
                        String course = assessmentJSON.getString("course");
                        String name = assessmentJSON.getString("name");
                        String description = assessmentJSON.getString("description");
                        int questionCount = assessmentJSON.getInt("questionCount");
                        String setter = null;
                        // setter and dueDays are optional: isNull is true for both a JSON null and
                        // a missing key, which leaves them null. A present setter is read as an
                        // object through its string form.
                        if (!assessmentJSON.isNull("setter")) {
                            JSONObject setterJSON = new JSONObject(assessmentJSON.getString("setter"));
                            setter = setterJSON.getString("name");
                        }

                        Integer dueDays = null;
                        if (!assessmentJSON.isNull("dueDays")){
                            dueDays = assessmentJSON.getInt("dueDays");

                        }
                        List<String> featureList = new ArrayList<>();
                        // features, modules and topics are required here. A missing key throws
                        // JSONException, and the whole response is dropped, not just this attempt.
                        JSONArray featureJSONArray = new JSONArray(assessmentJSON.getString("features"));
                        for (int j = 0; j < featureJSONArray.length(); j++) {

                            String feature = featureJSONArray.getString(j);
                            featureList.add(feature);
                        }

                        String type = assessmentJSON.getString("type");
                        String createdString = assessmentJSON.getString("createdDate");
                        // Only TeacherLesson entries keep the converted created date; HomeworkBase
                        // entries ignore it.
                        String createdDate = DateHelper.toDisplayDate(createdString);

                        List<Tag> modules = new ArrayList<>();
                        JSONArray moduleJSONArray = new JSONArray(assessmentJSON.getString("modules"));
                        for (int j = 0; j < moduleJSONArray.length(); j++) {

                            JSONObject moduleJSON = moduleJSONArray.getJSONObject(j);
                            int moduleId = moduleJSON.getInt("id");
                            String moduleName = moduleJSON.getString("name");
                            modules.add(new Tag(moduleName, moduleId));
                        }

                       List<Note> topics = new ArrayList<>();
                        JSONArray topicJSONArray = new JSONArray(assessmentJSON.getString("topics"));
                        for (int j = 0; j < topicJSONArray.length(); j++) {

                            JSONObject topicJSON = topicJSONArray.getJSONObject(j);
                            int topicId = topicJSON.getInt("id");
                            String topicName = topicJSON.getString("name");
                            Note note = new Note(topicName, topicId);
                            topics.add(note);
                        }

                        Log.i(TAG, "id: " + id);
                        Log.i(TAG, "setter: " + setter);
                        Log.i(TAG, "course: " + course);
                        Log.i(TAG, "description: " + description);
                        Log.i(TAG, "dueDays: " + dueDays);
                        Log.i(TAG, "questionCount: " + questionCount);
                        for (Tag module : modules) {
                            Log.i(TAG, "module: " + module.getName());
                        }
                        for (Note topic : topics) {
                            Log.i(TAG, "topic: " + topic.getText());
                        }

                        // Routing by type: "teacher" goes to the teacher list; "smart" and
                        // "student" go to the self-set list with role SMART_ASSISTANT or SELF_SET.
                        // Any other type is skipped without a log. Server order is kept within
                        // each list.
                        if (type.equals("teacher")) {
                            HomeworkBase newSummary =
                                    new HomeworkBase(id, name, description, course, setter, dueDays, questionCount, featureList, modules, topics);
                            newTeacherSummaries.add(newSummary);

                        } else if (type.equals("smart") || type.equals("student")) {

                            UserRole userRole = UserRole.SELF_SET;
                            if (type.equals("smart")) {
                                userRole = UserRole.SMART_ASSISTANT;
                            }
                            TeacherLesson newLesson =
                                    new TeacherLesson(id, name, description, course, setter, dueDays,
                                            questionCount, featureList, createdDate, userRole, modules, topics);
                            newSelfSetSummaries.add(newLesson);

                        }
                    }

                    // Raw casts back to ArrayList; they hold because both lists were created as
                    // ArrayLists above.
                    teacherTasks = (ArrayList) newTeacherSummaries;
                    selfSetTasks = (ArrayList) newSelfSetSummaries;

                    // The rebuild runs 300 ms later on a Handler. Each count is the full size when
                    // expanded, else visibleCount: for example, 5 teacher tasks collapsed give 3
                    // and expanded give 5. Then listItems is rebuilt and the adapter rebinds.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            teacherVisibleCount = (showAllTeacher) ? teacherTasks.size() : visibleCount(teacherTasks.size());
                            smartAssistantVisibleCount = (showAllSmartAssistant) ? smartAssistantTasks.size() : visibleCount(smartAssistantTasks.size());
                            selfSetVisibleCount = (showAllSelfSet) ? selfSetTasks.size(): visibleCount(selfSetTasks.size());
                            listItems = buildListItems();
                            adapter.notifyDataSetChanged();
                        }
                        }, 300);

                } catch (JSONException e) {

                    Log.e(TAG, "getTaskList problem in handling JSON response: " + e.getLocalizedMessage());
                }

            }
        };
    }

    /**
     * Builds the handler for the smart-assistant suggestions. Failures are handled like the
     * attempts handler. A success replaces only smartAssistantTasks, and the rebuild recomputes
     * all three counts.
     */
    private void createSuggestedTaskHandler() {
        suggestedTaskResponseHandler = new TextHttpResponseHandler() {


            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                Log.i(TAG, "getSuggestedTaskList onFailure statusCode:" + statusCode);
                Log.i(TAG, "getSuggestedTaskList onFailure responseString:" + responseString);

                if (isPaused) {
                    Log.i(TAG, "Activity is paused");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    }, 800);
                    return;
                }

                if (statusCode == 401) {

                    Log.i(TAG, "Token not authorized");
                    ServerClient.refreshSession(NewTasksFragment.this.getActivity(), new ServerCallback() {

                        @Override
                        public void onSuccess() {

                            // Retry call
                            Log.i(TAG, "NewTaskFragment onRefresh called");
                            if (isPaused) {
                                Log.i(TAG, " onRefresh NewTaskFragment is paused");
                                return;
                            }
                            // The retry sends the same FennovioApplication.getSupportedFeatures()
                            // list as the heading refresh and the 404 path of the assessment
                            // handler.
                            ServerClient.suggestAssessment(FennovioApplication.getSupportedFeatures(), suggestedTaskResponseHandler);
                        }

                        @Override
                        public void onFailure() {

                            Log.i(TAG, "NewTaskFragment onFailure called");
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            }, 800);

                            if (isPaused) {
                                Log.i(TAG, " onFailure NewTaskFragment is paused");
                                return;
                            }

                            NewLoginNeededDialogFragment dialogFragment = new NewLoginNeededDialogFragment();
                            dialogFragment.show(NewTasksFragment.this.getActivity().getSupportFragmentManager(),
                                    TAG);
                            dialogFragment.setCancelable(false);
                        }
                    });

                } else {

                    ServerDownDialogFragment fragment = new ServerDownDialogFragment();
                    if (statusCode >= 500) {
                        fragment.setServerDown(true);
                    }
                    fragment.show(NewTasksFragment.this.getActivity().getSupportFragmentManager(),
                            TAG);
                    fragment.setCancelable(true);
                    adapter.notifyDataSetChanged();
                }
                if (throwable != null) {
                    Log.i(TAG, "getTaskList Throwable: " + throwable.getLocalizedMessage());
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                Log.i(TAG, "getSuggestedTaskList onSuccess statusCode:" + statusCode);
                Log.i(TAG, "getSuggestedTaskList onSuccess responseString:" + responseString);

                if (isPaused) {
                    Log.i(TAG, "Activity is paused");
                    return;
                }

                try {
                    List<HomeworkTask> newSmartAssistantSummaries = new ArrayList<>();

                    // This response's top level is a JSON array of units, unlike the attempts
                    // response, which is an object holding an "attempts" array.
                    JSONArray unitJSONArray = new JSONArray(responseString);

                    for (int i = 0; i < unitJSONArray.length(); i++) {

                        JSONObject unitJSON = unitJSONArray.getJSONObject(i);

                        String unit = unitJSON.getString("unit");
                        String unitName = unitJSON.getString("name");
                        String seed = unitJSON.getString("seed");

                        // Find the question count within the lengths
                        JSONObject lengthsJSON = new JSONObject(unitJSON.getString("lengths"));
                        int questionCount = lengthsJSON.getInt("total");

                        Log.i(TAG, "unit: " + unit);
                        Log.i(TAG, "name: " + unitName);
                        Log.i(TAG, "seed: " + seed);
                        Log.i(TAG, "questionCount: " + questionCount);

                        // Only unit, title, question count and seed are later read from these
                        // entries, by buildListItems; the remaining constructor arguments are
                        // null.
                        HomeworkTask newSummary =
                                new HomeworkTask(unit, unitName, null, questionCount, seed, null, null);
                        newSmartAssistantSummaries.add(newSummary);
                    }

                    // As with the attempts handler, the field changes only after every unit has
                    // parsed; a JSONException keeps the previous suggestions.
                    smartAssistantTasks = (ArrayList) newSmartAssistantSummaries;
                    Log.i(TAG, "mSmartAssistantSummaryList size: " + newSmartAssistantSummaries.size());

                    // Same rebuild as the attempts handler, posted after 600 ms, not 300.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            teacherVisibleCount = (showAllTeacher) ? teacherTasks.size() : visibleCount(teacherTasks.size());
                            smartAssistantVisibleCount = (showAllSmartAssistant) ? smartAssistantTasks.size() : visibleCount(smartAssistantTasks.size());
                            selfSetVisibleCount = (showAllSelfSet)? selfSetTasks.size(): visibleCount(selfSetTasks.size());
                            listItems = buildListItems();
                            adapter.notifyDataSetChanged();
                        }
                        }, 600);

                } catch (JSONException e) {

                    Log.e(TAG, "getTaskList problem in handling JSON response: " + e.getLocalizedMessage());
                }
            }
        };
    }

    /**
     * Rebuilds the whole row model from the three lists and the showAll flags. Example with 5
     * teacher tasks collapsed, no suggestions and 2 self-set tasks: Heading, 3 task rows, Divider,
     * Footer; Heading, 1 placeholder, Footer; Heading, 2 rows, Footer. That is 13 items.
     */
    private List<ListItem> buildListItems() {
        List<ListItem> listItems = new ArrayList<>();

        int teacherSize = teacherTasks.size();
        listItems.add(new HeadingItem(UserRole.TEACHER, teacherSize));

        // Rows shown: all when expanded or fewer than three exist, otherwise 3. For example, size
        // 2 gives 2, and size 7 gives 3 collapsed or 7 expanded.
        int teacherCount = (showAllTeacher || (teacherSize < 3)) ? teacherSize : 3;

        // An empty teacher list still gets one placeholder TaskItem with SUPPORTED status and id
        // -1. bind and onClick detect this case from teacherTasks.size(), not from the item.
        if (teacherSize == 0) {
            String title = getResources().getString(R.string.up_to_date);
            String description = getString(R.string.well_done);
            CompatibilityStatus status = CompatibilityStatus.SUPPORTED;
            listItems.add(new TaskItem(UserRole.TEACHER, title, description, "", status, true, false, -1));
        } else {
            for (int i = 0; i < teacherCount; i++) {

                HomeworkBase teacherSummary = teacherTasks.get(i);
                String title = teacherSummary.getTitle();
                String subtitle = buildSubtitle(teacherSummary.getModules(), title);
                boolean isFeedback = false;
                String description;
                // With a due date, the description reads "Due: " plus the date from DateHelper. A
                // negative dueDays such as -2 marks the row as feedback, which bind draws in pink;
                // 0 or more does not.
                if (teacherSummary.getDueDays() != null) {
                    int dueDays = teacherSummary.getDueDays();
                    String dueDate = DateHelper.getDateAfterDays(dueDays);
                    description = "Due: " + dueDate;
                    if (dueDays < 0) {
                       isFeedback = true;
                    }
                } else {
                    description = getResources().getString(R.string.no_due_date);
                }

                String setter = teacherSummary.getSetter();
                int id = teacherSummary.getId();

                // Rows whose features are not SUPPORTED later show the warning icon, and a tap
                // opens FeaturesNotSupportedDialogFragment instead of loading the task.
                CompatibilityStatus compatibilityStatus = FennovioApplication.checkFeatureSupport(teacherSummary.getFeatures());
                TaskItem item = new TaskItem(UserRole.TEACHER, subtitle, description, setter, compatibilityStatus, false, isFeedback, id);
                listItems.add(item);
            }
        }

        // The divider, drawn as the show-all row, is added only above three tasks. Exactly three
        // rows therefore show no toggle, and there is nothing more to reveal.
        if (teacherSize > 3) {
            listItems.add(new DividerItem(UserRole.TEACHER));
        }
        // Footers map to the space layout in getItemViewType.
        listItems.add(new FooterItem(UserRole.TEACHER));

        int smartAssistantSize = smartAssistantTasks.size();
        listItems.add(new HeadingItem(UserRole.SMART_ASSISTANT, smartAssistantSize));

        // The suggestions section has no cap: every suggestion becomes a row. When empty, one
        // placeholder is built with true as its last argument, where real suggestions pass false.
        if (smartAssistantTasks.size() == 0) {
            String headline = getResources().getString(R.string.no_compatible_tests);
            String detail = getResources().getString(R.string.no_compatible_tests_subtitle);
            listItems.add(new SectionItem(UserRole.SMART_ASSISTANT, headline, detail, "", true));
        } else {
            for (int i = 0; i < smartAssistantTasks.size(); i++) {
                HomeworkTask task = smartAssistantTasks.get(i);
                String headline = task.getUnit();
                String seed = task.getSeed();
                int count = task.getQuestionCount();
                String unitName = task.getTitle();
                // The format string receives the question count first and the unit name second, so
                // the resource's placeholders must be in that order.
                String detail = String.format(getResources().getString(R.string.smart_assistant_task_subtitle), count, unitName);

                listItems.add(new SectionItem(UserRole.SMART_ASSISTANT, headline, detail, seed, false));
            }
        }
        listItems.add(new FooterItem(UserRole.SMART_ASSISTANT));

        int selfSetSize = selfSetTasks.size();

        // The self-set heading appears only when there is at least one task. The footer below is
        // always added, so an empty self-set section contributes just that footer.
        if (selfSetSize > 0) {
            listItems.add(new HeadingItem(UserRole.SELF_SET, selfSetSize));
        }
        int selfSetCount = (showAllSelfSet || (selfSetSize < 3)) ? selfSetSize : 3;

        for (int i = 0; i < selfSetCount; i++) {
            TeacherLesson selfSetTask = selfSetTasks.get(i);
            String title = selfSetTask.getTitle();
            String subtitle = buildSubtitle(selfSetTask.getModules(), title);
            String createdDate = selfSetTask.getCreatedDate();
            String startedText = String.format(getResources().getString(R.string.started), createdDate);

            // The footnote is the smart_assistant text for SMART_ASSISTANT lessons and empty
            // otherwise. bind shows that label whenever the item's subtitle is non-empty.
            String footnote = "";
            if (selfSetTask.getRole() == UserRole.SMART_ASSISTANT) {
                footnote = getResources().getString(R.string.smart_assistant);
            }
            CompatibilityStatus status = FennovioApplication.checkFeatureSupport(selfSetTask.getFeatures());


            int id = selfSetTask.getId();

            listItems.add(new TaskItem(UserRole.SELF_SET, subtitle, startedText, footnote, status,
                    false, false, id));
        }

        if (selfSetSize > 3) {
            listItems.add(new DividerItem(UserRole.SELF_SET));
        }

        listItems.add(new FooterItem(UserRole.SELF_SET));

        return listItems;
    }

    /**
     * Joins the first one or two tag names before the title; tags after the second are ignored.
     * Example: tags Algebra, Geometry, Stats and title "Quiz 1" give "Algebra, Geometry: Quiz 1".
     * The list needs at least one tag, since get(0) on an empty list throws
     * IndexOutOfBoundsException.
     */
    private String buildSubtitle(List<Tag> tags, String title) {
        String subtitle = tags.get(0).getName() + ": ";
        if (tags.size() == 1) {
            subtitle += title;
        } else {
            subtitle = tags.get(0).getName() + ", " + tags.get(1).getName() + ": ";
            subtitle += title;
        }
        return subtitle;
    }

    /**
     * Caps a row count at three, which is the smaller of available and 3. Example: 5 gives 3, 2
     * gives 2, 0 gives 0.
     */
    private int visibleCount(int available) {
        int maxRows = 3;
        return (maxRows > available) ? available : maxRows;
    }

    // View types: 111 heading, 222 task, 333 show all, 444 space
    private class TaskAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


        /**
         * Renders listItems directly, so the item count and each position always match the list
         * most recently assigned to the field.
         */
        @Override
        public int getItemCount() {
            return listItems.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Any view type other than 111, 333 and 222 gets the space layout. getItemViewType
            // returns 444 for footers and for any unknown item class.
            LayoutInflater inflater = LayoutInflater.from(NewTasksFragment.this.getActivity());
            if (viewType == 111) {
                View view = inflater.inflate(R.layout.new_tasks_heading,
                        parent, false);
                return new HeadingViewHolder(view);
            }
            if (viewType == 333) {
                View view = inflater.inflate(R.layout.new_tasks_show_all,
                        parent, false);
                return new ShowAllViewHolder(view);
            }
            if (viewType == 222) {
                View view = inflater.inflate(R.layout.new_tasks_task,
                        parent, false);
                return new TaskItemViewHolder(view);
            }
            View view = inflater.inflate(R.layout.new_tasks_space,
                    parent, false);
            return new SpaceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // Every holder built above extends TaskViewHolder, so the cast holds and each row
            // fills itself through one bind call.
            ListItem listItem = listItems.get(position);
            ((TaskViewHolder) holder).bind(listItem);
        }

        @Override
        public int getItemViewType(int position) {
            ListItem listItem = listItems.get(position);
            if (listItem instanceof HeadingItem) {
                return 111;
            }
            // Task and suggestion items share one layout and holder class. TaskItemViewHolder.bind
            // branches on the item's role to draw them differently.
            if ((listItem instanceof TaskItem) || (listItem instanceof SectionItem)) {
                return 222;
            }
            if (listItem instanceof DividerItem) {
                return 333;
            }
            return 444;
        }
    }

    /**
     * Common base so the adapter can bind any row the same way. The itemType field is filled by
     * bind in the subclasses that read it; SpaceViewHolder leaves it null.
     */
    private abstract class TaskViewHolder extends RecyclerView.ViewHolder {

        protected UserRole itemType;

        protected TaskViewHolder(View itemView) {
            super(itemView);
        }

        protected abstract void bind(ListItem listItem);
    }


    /**
     * A task item in the recycler view.
     * Shows a warning drawable instead of the play button if the task's features are not supported.
     */
    class TaskItemViewHolder extends TaskViewHolder implements View.OnClickListener {

        /**
         * View references are looked up once in the constructor and reused across rebinds of this
         * holder.
         */
        private TextView titleTextView;
        private TextView dueDateTextView;
        private TextView teacherTextView;
        private ImageView playImageView;
        private ConstraintLayout contentLayout;
        private ConstraintLayout subtitleLayout;
        /**
         * The four handlers of the open chain. bind builds new ones each time, and each reads the
         * holder's current listItem when its response arrives.
         */
        TextHttpResponseHandler getTaskHandler;
        private TextHttpResponseHandler createAttemptHandler;
        private TextHttpResponseHandler createAssessmentHandler;
        TextHttpResponseHandler getProgressHandler;
        /**
         * progressAnimator is created on each tap to run progress from 0 to 30 over 7 seconds.
         * Later steps set its range to 30–60, 60–90 and then 90–100.
         */
        ProgressBar progressBar;
        ObjectAnimator progressAnimator;
        ListItem listItem;
        /**
         * Filled by the progress handler before it calls getAttempt, and then passed into the quiz
         * that getTaskHandler builds. It belongs to the holder, so a rebind does not clear it.
         */
        List<TopicSummary> answers;



        /**
         * The whole row is the click target, so taps on any part of it reach onClick.
         */
        public TaskItemViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
            titleTextView = (TextView) itemView.findViewById(R.id.task_title_text_view);
            dueDateTextView = (TextView) itemView.findViewById(R.id.due_date_text_view);
            teacherTextView = (TextView) itemView.findViewById(R.id.teacher_text_view);
            playImageView =  (ImageView) itemView.findViewById(R.id.play_image_view);
            contentLayout = (ConstraintLayout) itemView.findViewById(R.id.intermediate_constraint_layout);
            subtitleLayout = (ConstraintLayout) itemView.findViewById(R.id.subtitle_constraint_layout);
            progressBar = (ProgressBar) itemView.findViewById(R.id.submit_answer_progress_bar);
        }

        /**
         * A new instance per bind, so attemptId starts at 0 again for each item bound to this
         * holder.
         */
        private void createGetProgressHandler() {

            getProgressHandler = new ProgressResponseHandler(this);
        }

        // Progress handler
        class ProgressResponseHandler extends TextHttpResponseHandler {

            /**
             * holder is the row whose listItem and handlers this response uses. attemptId stays 0
             * until a response reads it from the row's item.
             */
            final TaskItemViewHolder holder;
            int attemptId;

            ProgressResponseHandler(TaskItemViewHolder holder) {
                super();
                this.holder = holder;
            }

            /**
             * A named listener class, so it can reach the handler's attemptId when retrying after
             * a session refresh.
             */
            class ProgressRefreshListener implements ServerCallback {

                final ProgressResponseHandler handler;

                ProgressRefreshListener(ProgressResponseHandler handler) {
                    this.handler = handler;
                }

                @Override
                public void onSuccess() {

                    // Retry call
                    Log.i(TAG, "NewTaskFragment onRefresh called");
                    // The retry goes ahead only if the fragment is running and this row is still
                    // the pending one. Otherwise the bar is reset and the chain ends.
                    if (isPaused || (handler.holder.listItem != pendingItem)){
                        Log.i(TAG, "mGetProgressResponseHandler ServerClient.refresh onRefresh bail out");
                        progressAnimator.cancel();
                        progressBar.setProgress(0);
                        return;
                    }
                    // Retries with the holder's current progress handler, the field that bind
                    // replaces, and with the attempt id saved before the refresh began.
                    ServerClient.getAttemptProgress(handler.attemptId, holder.getProgressHandler);
                }

                @Override
                public void onFailure() {

                    Log.i(TAG, "NewTaskFragment onFailure called");
                    // The bar is reset before the pause check, so it returns to zero whether or
                    // not the login dialog follows.
                    progressAnimator.cancel();
                    progressBar.setProgress(0);
                    if (isPaused || (handler.holder.listItem != pendingItem)){
                        Log.i(TAG, "mGetProgressResponseHandler ServerClient.refresh onFailure bail out");
                        return;
                    }
                    NewLoginNeededDialogFragment dialogFragment = new NewLoginNeededDialogFragment();
                    dialogFragment.show(NewTasksFragment.this.getActivity().getSupportFragmentManager(),
                            TAG);
                    dialogFragment.setCancelable(false);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {


                Log.i(TAG, "getProgress onFailure statusCode:" + statusCode);
                Log.i(TAG, "getProgress onFailure responseString:" + responseString);

                if (throwable != null) {
                    Log.i(TAG, "getProgress Throwable: " + throwable.getLocalizedMessage());
                }

                // This bail-out also resets the bar, because after this point no later step will
                // do it.
                if (isPaused || (holder.listItem != pendingItem)){
                    Log.i(TAG, "mGetProgressResponseHandler onFailure bail out");
                    progressAnimator.cancel();
                    progressBar.setProgress(0);
                    return;
                }
                // attemptId must be filled before the 401 branch, because
                // ProgressRefreshListener retries getAttemptProgress with this value once the
                // session has been refreshed.
                if (holder.listItem instanceof SectionItem) {
                    attemptId = ((SectionItem) holder.listItem).getAttemptId();
                } else if (holder.listItem instanceof TaskItem) {
                    attemptId = ((TaskItem) holder.listItem).getAttemptId();
                }


                if (statusCode == 401) {

                    Log.i(TAG, "Token not authorized");
                    ServerClient.refreshSession(NewTasksFragment.this.getActivity(), new ProgressRefreshListener(this));

                } else {
                    // Any status other than 401 ends the chain here: the bar is reset, and the
                    // dialog is flagged server-down only for 500 and above.
                    progressAnimator.cancel();
                    progressBar.setProgress(0);
                    ServerDownDialogFragment fragment = new ServerDownDialogFragment();
                    if (statusCode >= 500) {
                        fragment.setServerDown(true);
                    }
                    fragment.show(NewTasksFragment.this.getActivity().getSupportFragmentManager(),
                            TAG);
                    fragment.setCancelable(true);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                Log.i(TAG, "getProgress onSuccess statusCode:" + statusCode);
                Log.i(TAG, "getProgress onSuccess responseString:" + responseString);

                // Unlike the failure path, a dropped success leaves the bar as it is.
                if (isPaused || (holder.listItem != pendingItem)){
                    Log.i(TAG, "mGetProgressResponseHandler onSuccess bail out");
                    return;
                }
                progressAnimator.setIntValues(30, 60);
                // The id comes from the row. SectionItems received it from createAttemptHandler;
                // TaskItems carry their own. Any other item class keeps the previous value.
                if (holder.listItem instanceof SectionItem) {
                    attemptId = ((SectionItem) holder.listItem).getAttemptId();
                } else if (holder.listItem instanceof TaskItem) {
                    attemptId = ((TaskItem) holder.listItem).getAttemptId();
                }
                try {

                    List<TopicSummary> topicSummaryList = new ArrayList<>();
                    JSONObject responseJSON = new JSONObject(responseString);

                    // Just work with the JSON that this application needs - any other information is ignored
                    // The list of answers is stored on the current task item
                    JSONArray answerJSONArray = new JSONArray(responseJSON.getString("answers"));
                    // Every answer requires id, questionId, givenAnswer, result and
                    // correctAnswers. One missing key throws, which skips the getAttempt call
                    // below.
                    for (int i = 0; i < answerJSONArray.length(); i++) {

                        JSONObject answerJSON = answerJSONArray.getJSONObject(i);
                        int id = answerJSON.getInt("id");
                        int questionId = answerJSON.getInt("questionId");
                        String givenAnswer = answerJSON.getString("givenAnswer");
                        boolean result = answerJSON.getBoolean("result");

                        List<String> correctAnswers = new ArrayList<>();
                        JSONArray correctAnswerJSONArray = new JSONArray(answerJSON.getString("correctAnswers"));
                        for (int j = 0; j < correctAnswerJSONArray.length(); j++) {

                            String correctAnswer = correctAnswerJSONArray.getString(j);
                            correctAnswers.add(correctAnswer);
                        }

                        TopicSummary topicSummary = new TopicSummary(id, questionId, correctAnswers, givenAnswer,
                                result);
                        topicSummaryList.add(topicSummary);
                    }
                    // Stored before the zero check, so the holder keeps these answers even when
                    // the chain stops there.
                    holder.answers = topicSummaryList;

                    // An attempt id of 0 means no id was ever stored on the row. The chain stops
                    // with a cancellable error dialog and does not request an attempt with that
                    // id.
                    if (attemptId == 0) {
                        progressAnimator.cancel();
                        progressBar.setProgress(0);
                        SingleButtonDialogFragment errorDialog = new SingleButtonDialogFragment();
                        errorDialog.setTitle(NewTasksFragment.this.getString(R.string.something_went_wrong_title));
                        errorDialog.setMessage(NewTasksFragment.this.getString(R.string.something_went_wrong_message));
                        errorDialog.show(NewTasksFragment.this.getActivity().getSupportFragmentManager(),
                                TAG);
                        errorDialog.setCancelable(true);
                        return;
                    }
                    ServerClient.getAttempt(attemptId, holder.getTaskHandler);

                } catch (JSONException e) {

                    Log.e(TAG, "getProgress problem in handling JSON response: " + e.getLocalizedMessage());
                }
            }
        }

        private void createGetTaskHandler() {
            // Last step: it parses the full attempt, builds a quiz matching the row's role and
            // starts BackgroundImageActivity. Unlike the other handlers, a 401 here does not
            // refresh the session.
            getTaskHandler = new TextHttpResponseHandler() {


                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                    Log.i(TAG, "getTask onFailure statusCode:" + statusCode);
                    Log.i(TAG, "getTask onFailure responseString:" + responseString);
                    if (throwable != null) {

                        Log.i(TAG, "getTask Throwable: " + throwable.getLocalizedMessage());
                    }
                    // The bar is reset before the pause check, so every failure clears it.
                    progressAnimator.cancel();
                    progressBar.setProgress(0);

                    if (isPaused || (listItem != pendingItem)){
                        Log.i(TAG, "mGetTaskResponseHandler onFailure bail out");
                        return;
                    }

                    // A 401 at this step goes straight to the login dialog, with no session
                    // refresh or retry.
                    if (statusCode == 401) {

                        Log.i(TAG, "Token not authorized");
                        NewLoginNeededDialogFragment dialogFragment = new NewLoginNeededDialogFragment();
                        dialogFragment.show(NewTasksFragment.this.getActivity().getSupportFragmentManager(),
                                TAG);
                        dialogFragment.setCancelable(false);

                    } else {

                        ServerDownDialogFragment fragment = new ServerDownDialogFragment();
                        if (statusCode >= 500) {
                            fragment.setServerDown(true);
                        }
                        fragment.show(NewTasksFragment.this.getActivity().getSupportFragmentManager(),
                                TAG);
                        fragment.setCancelable(true);
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {

                    Log.i(TAG, "getTask onSuccess statusCode:" + statusCode);
                    Log.i(TAG, "getTask onSuccess responseString:" + responseString);

                    // A dropped success resets the bar here, because no activity will be started.
                    if (isPaused || (listItem != pendingItem)){
                        progressAnimator.cancel();
                        progressBar.setProgress(0);
                        Log.i(TAG, "mGetTaskResponseHandler onSuccess bail out");
                        return;
                    }

                    progressAnimator.setIntValues(60, 90);
                    try {

                        JSONObject responseJSON = new JSONObject(responseString);
                        // The "attempt" and "presentation" objects and runningHeader are required;
                        // if any is missing, parsing throws and nothing opens.
                        JSONObject attemptJSON = new JSONObject(responseJSON.getString("attempt"));
                        JSONObject presentationJSON = new JSONObject(attemptJSON.getString("presentation"));

                        String runningHeader = presentationJSON.getString("runningHeader");

                        int id = attemptJSON.getInt("id");

                        // Optional fields: when null or missing, message stays null and each
                        // collection below stays empty, never null.
                        String message = null;
                        if (!attemptJSON.isNull("message")) {
                            message = attemptJSON.getString("message");
                        }

                        List<KeyValue> studyGuideList = new ArrayList<>();
                        if (!attemptJSON.isNull("studyGuides")) {

                            JSONArray guideJSONArray = new JSONArray(attemptJSON.getString("studyGuides"));
                            for (int i = 0; i < guideJSONArray.length(); i++) {

                                JSONObject guideJSON = guideJSONArray.getJSONObject(i);

                                String guideName = guideJSON.getString("topicName");
                                String presentationUrl = guideJSON.getString("webviewUrl");
                                KeyValue guide = new KeyValue(guideName, presentationUrl);

                                studyGuideList.add(guide);
                            }
                        }

                        List<Resource> linkList = new ArrayList<>();
                        if (!attemptJSON.isNull("links")) {

                            JSONArray linkJSONArray = new JSONArray(attemptJSON.getString("links"));
                            for (int i = 0; i < linkJSONArray.length(); i++) {

                                JSONObject linkJSON = linkJSONArray.getJSONObject(i);

                                String linkTitle = linkJSON.getString("title");
                                String linkUrl = linkJSON.getString("url");
                                Resource resource = new Resource(linkTitle, linkUrl);
                                linkList.add(resource);
                            }
                        }


                        List<Achievement> achievementList = new ArrayList<>();
                        if (!attemptJSON.isNull("excerpts")) {

                            JSONArray achievementJSONArray = new JSONArray(attemptJSON.getString("excerpts"));
                            for (int i = 0; i < achievementJSONArray.length(); i++) {

                                JSONObject achievementJSON = achievementJSONArray.getJSONObject(i);
                                String title = achievementJSON.getString("title");
                                String content = achievementJSON.getString("content");
                                // Only content and id go into the Achievement; the title is logged
                                // but not kept. Questions refer to these by id through
                                // setExcerptId.
                                Integer excerptId = achievementJSON.getInt("id");
                                Achievement achievement = new Achievement(content, excerptId);
                                achievementList.add(achievement);

                                Log.i(TAG, "Found an extract");
                                Log.i(TAG, "Extract id: " + excerptId);
                                Log.i(TAG, "Extract title: " + title);
                                Log.i(TAG, "Extract content: " + content);
                            }
                        }

                        // Null or missing "questions" leaves lessonList empty, and the quiz is
                        // still built and opened.
                        List<Lesson> lessonList = new ArrayList<>();

                        if (!attemptJSON.isNull("questions")) {

                            JSONArray questionJSONArray = new JSONArray(attemptJSON.getString("questions"));
                            for (int i = 0; i < questionJSONArray.length(); i++) {

                                JSONObject questionJSON = questionJSONArray.getJSONObject(i);
                                int questionId = questionJSON.getInt("id");
                                Integer excerptId = null;
                                if (!questionJSON.isNull("excerpt")) {
                                    excerptId = questionJSON.getInt("excerpt");
                                }
                                String explanation = null;
                                if (!questionJSON.isNull("reasoning")) {
                                    explanation = questionJSON.getString("reasoning");
                                }
                                String questionText = questionJSON.getString("question");
                                String imageUrl = null;
                                if (!questionJSON.isNull("image")) {
                                    imageUrl = questionJSON.getString("image");
                                }

                                String unit = null;
                                if (!questionJSON.isNull("unit")) {
                                    unit = questionJSON.getString("unit");
                                }

                                String questionType = questionJSON.getString("type");

                                List<String> choiceList = new ArrayList<>();
                                if (!questionJSON.isNull("choices")) {

                                    JSONArray choiceJSONArray = new JSONArray(questionJSON.getString("choices"));
                                    for (int j = 0; j < choiceJSONArray.length(); j++) {

                                        String choice = choiceJSONArray.getString(j);
                                        choiceList.add(choice);
                                    }
                                }

                                // A question without an answer gets a null userAnswer. This is
                                // logged but not treated as an error.
                                TopicSummary userAnswer = null;
                                if (!questionJSON.isNull("answer")) {

                                    JSONObject answerJSON = questionJSON.getJSONObject("answer");
                                    int answerId = answerJSON.getInt("id");
                                    String givenAnswer = answerJSON.getString("givenAnswer");
                                    boolean result = answerJSON.getBoolean("result");
                                    List<String> correctAnswers = new ArrayList<>();
                                    JSONArray correctAnswerJSONArray = new JSONArray(answerJSON.getString("correctAnswers"));
                                    for (int j = 0; j < correctAnswerJSONArray.length(); j++) {

                                        String correctAnswer = correctAnswerJSONArray.getString(j);
                                        correctAnswers.add(correctAnswer);
                                    }

                                    userAnswer = new TopicSummary(answerId, questionId, correctAnswers,
                                            givenAnswer, result);

                                } else {
                                    Log.i(TAG, "Null answer for question: " + questionText);
                                }

                                // Lesson receives null both when "choices" is missing and when it
                                // is an empty array.
                                if (choiceList.size() == 0) {
                                    choiceList = null;
                                }

                                Lesson lesson = new Lesson(questionId, questionText,
                                        userAnswer, imageUrl, choiceList);


                                // Only a type of exactly "number" sets the numeric flag. Every
                                // other type keeps the Lesson default.
                                if (questionType.equals("number")) {

                                    lesson.setNumeric(true);
                                }
                                // Units are set only when non-empty, so both null and "" leave the
                                // Lesson default.
                                if (unit != null && unit.length() > 0) {

                                    lesson.setUnit(unit);
                                }

                                if (excerptId != null) {

                                    lesson.setExcerptId(excerptId);
                                }

                                if (explanation != null) {

                                    Log.i(TAG, "Found explanation: " + explanation);
                                    lesson.setExplanation(explanation);
                                } else {

                                    Log.i(TAG, "No explanation: ");

                                }

                                lessonList.add(lesson);
                            }

                        }

                        // "assessment", its modules, topics, createdDate, type, course and name
                        // are required. "restrictions" may be null or missing, which gives an
                        // empty list.
                        JSONObject assessmentJSON = new JSONObject(attemptJSON.getString("assessment"));

                        List<String> restrictionStringList = new ArrayList<>();
                        if (!assessmentJSON.isNull("restrictions")) {
                            Log.i(TAG, "restrictions is non-null");

                            JSONArray restrictionsJSONArray = new JSONArray(assessmentJSON.getString("restrictions"));
                            if (restrictionsJSONArray.length() == 0) {
                                Log.i(TAG, "no restrictions");
                            }
                            for (int i = 0; i < restrictionsJSONArray.length(); i++) {

                                String restriction = restrictionsJSONArray.getString(i);
                                Log.i(TAG, "found a restriction: " + restriction);
                                restrictionStringList.add(restriction);
                            }
                        }

                        List<Tag> modules = new ArrayList<>();
                        JSONArray moduleJSONArray = new JSONArray(assessmentJSON.getString("modules"));
                        for (int i = 0; i < moduleJSONArray.length(); i++) {

                            JSONObject moduleJSON = moduleJSONArray.getJSONObject(i);
                            int moduleId = moduleJSON.getInt("id");
                            String moduleName = moduleJSON.getString("name");
                            modules.add(new Tag(moduleName, moduleId));
                        }

                         List<Note> topics = new ArrayList<>();
                        JSONArray topicJSONArray = new JSONArray(assessmentJSON.getString("topics"));
                        for (int i = 0; i < topicJSONArray.length(); i++) {

                            JSONObject topicJSON = topicJSONArray.getJSONObject(i);
                            int topicId = topicJSON.getInt("id");
                            String topicName = topicJSON.getString("name");
                            Note note = new Note(topicName, topicId);
                            topics.add(note);
                        }
                        // Optional fields
                        String setter = null;
                        if (!assessmentJSON.isNull("setter")) {
                            JSONObject setterJSON = new JSONObject(assessmentJSON.getString("setter"));
                            setter = setterJSON.getString("name");
                        }
                        Integer dueDays = null;
                        if (!assessmentJSON.isNull("dueDays")) {
                            dueDays = assessmentJSON.getInt("dueDays");
                        }

                        String createdDate = DateHelper.toDisplayDate(assessmentJSON.getString("createdDate"));

                        String type = assessmentJSON.getString("type");
                        String course = assessmentJSON.getString("course");
                        String name = assessmentJSON.getString("name");
                        // The last range is set once everything has parsed and just before the
                        // activity starts.
                        progressAnimator.setIntValues(90, 100);
                        // The quiz is restricted only if the list contains the exact string
                        // "google"; List.contains compares case-sensitively.
                        boolean isRestricted = restrictionStringList.contains("google");
                        if (isRestricted) {
                            Log.i(TAG, "restricted = true");
                        }

                        for (Tag module : modules) {
                            Log.i(TAG, "module: " + module.getName());
                        }
                        for (Note topic : topics) {
                            Log.i(TAG, "topic: " + topic.getText());
                        }

                        // Quiz class by role: SMART_ASSISTANT builds StudentQuiz with no setter;
                        // TEACHER builds QuizResult with setter and due days; any other role
                        // (self-set) builds TeacherQuiz with createdDate and type.
                        if (itemType == UserRole.SMART_ASSISTANT) {

                            QuizBase quiz = new StudentQuiz(id, course, name, message,
                                    linkList, studyGuideList, lessonList, answers, null,
                                    modules, topics, runningHeader);
                            quiz.setExcerpts(achievementList);
                            quiz.setRestricted(isRestricted);

                            Intent tempIntent = new Intent(NewTasksFragment.this.getActivity(), BackgroundImageActivity.class);
                            tempIntent.putExtra("task", quiz);

                            // Started from the host activity with request code 555, so the result
                            // reaches the activity's onActivityResult, not this fragment's.
                            NewTasksFragment.this.getActivity().startActivityForResult(tempIntent, 555);

                            // The bar is reset one second after the launch, not at once.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    progressAnimator.cancel();
                                    progressBar.setProgress(0);
                                }
                            }, 1000);

                        } else if (itemType == UserRole.TEACHER) {

                            QuizResult quiz = new QuizResult(id, course, name, message,
                                    linkList, studyGuideList, lessonList, answers, setter,
                                    modules, topics, runningHeader);
                            quiz.setExcerpts(achievementList);
                            quiz.setRestricted(isRestricted);
                            if (dueDays != null) {
                                quiz.setDueDays(dueDays);
                            }

                            Intent tempIntent = new Intent(NewTasksFragment.this.getActivity(), BackgroundImageActivity.class);
                            tempIntent.putExtra("task", quiz);

                            NewTasksFragment.this.getActivity().startActivityForResult(tempIntent, 555);

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    progressAnimator.cancel();
                                    progressBar.setProgress(0);
                                }
                            }, 1000);

                        } else {

                            QuizBase quiz = new TeacherQuiz(id, course, name, message,
                                    linkList, studyGuideList, lessonList, answers, createdDate,
                                    type, modules, topics, runningHeader);
                            quiz.setExcerpts(achievementList);
                            quiz.setRestricted(isRestricted);
                            Intent tempIntent = new Intent(NewTasksFragment.this.getActivity(), BackgroundImageActivity.class);
                            tempIntent.putExtra("task", quiz);

                            NewTasksFragment.this.getActivity().startActivityForResult(tempIntent, 555);

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    progressAnimator.cancel();
                                    progressBar.setProgress(0);
                                }
                            }, 1000);
                        }

                    } catch (JSONException e) {

                        Log.e(TAG, "getTask Problem in handling JSON response: " + e.getLocalizedMessage());
                    }
                }
            };
        }

        /**
         * First step for smart-assistant rows: the server creates an assessment from the row's
         * seed. A success stores its id on the row and moves on to creating an attempt.
         */
        private void createAssessmentHandler() {
            createAssessmentHandler = new TextHttpResponseHandler() {


                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                    Log.i(TAG, "create SA task onFailure statusCode:" + statusCode);
                    Log.i(TAG, "create SA task  onFailure responseString:" + responseString);

                    if (throwable != null) {

                        Log.i(TAG, "create SA task  Throwable: " + throwable.getLocalizedMessage());
                    }

                    // A failure after a pause or after another tap only resets the bar: no dialog
                    // and no retry.
                    if (isPaused || (listItem != pendingItem)){
                        Log.i(TAG, "mCreateSmartAssistantAssessmentResponseHandler onFailure bail out");
                        progressAnimator.cancel();
                        progressBar.setProgress(0);
                        return;
                    }

                    // On 401 the session is refreshed and the create call is repeated with the
                    // same seed. The login dialog appears only if the refresh itself fails.
                    if (statusCode == 401) {

                        Log.i(TAG, "Token not authorized");
                        ServerClient.refreshSession(NewTasksFragment.this.getActivity(), new ServerCallback() {

                            @Override
                            public void onSuccess() {

                                // Retry call
                                Log.i(TAG, "NewTaskFragment onRefresh called");
                                if (isPaused || (listItem != pendingItem)){
                                    Log.i(TAG, "mCreateSmartAssistantAssessmentResponseHandler ServerClient.refresh onRefresh bail out");
                                    progressAnimator.cancel();
                                    progressBar.setProgress(0);
                                    return;
                                }
                                // The cast holds because only smart-assistant taps, whose items
                                // are SectionItems, start this chain.
                                SectionItem sectionItem = (SectionItem) listItem;
                                ServerClient.createAssessment(NewTasksFragment.this.getActivity(), sectionItem.getSeed(), createAssessmentHandler);
                            }

                            @Override
                            public void onFailure() {

                                Log.i(TAG, "NewTaskFragment onFailure called");

                                progressAnimator.cancel();
                                progressBar.setProgress(0);
                                if (isPaused || (listItem != pendingItem)){
                                    Log.i(TAG, "mCreateSmartAssistantAssessmentResponseHandler ServerClient.refresh onFailure bail out");
                                    return;
                                }

                                NewLoginNeededDialogFragment dialogFragment = new NewLoginNeededDialogFragment();
                                dialogFragment.show(NewTasksFragment.this.getActivity().getSupportFragmentManager(),
                                        TAG);
                                dialogFragment.setCancelable(false);
                            }
                        });

                    } else if (statusCode == 404) {

                        // A 404 means the suggestion cannot be opened. The user sees a cancellable
                        // dialog, and the suggestions are reloaded, which rebuilds the list.
                        progressAnimator.cancel();
                        progressBar.setProgress(0);

                        SingleButtonDialogFragment fragment = new SingleButtonDialogFragment();
                        String title = NewTasksFragment.this.getResources().getString(R.string.test_not_accessible_title);
                        String message = NewTasksFragment.this.getResources().getString(R.string.test_not_accessible_message);
                        fragment.setTitle(title);
                        fragment.setMessage(message);
                        fragment.show(NewTasksFragment.this.getActivity().getSupportFragmentManager(), TAG);
                        fragment.setCancelable(true);

                        ServerClient.suggestAssessment(FennovioApplication.getSupportedFeatures(), suggestedTaskResponseHandler);

                    } else {
                        progressAnimator.cancel();
                        progressBar.setProgress(0);

                        ServerDownDialogFragment fragment = new ServerDownDialogFragment();
                        if (statusCode >= 500) {
                            fragment.setServerDown(true);
                        }
                        fragment.show(NewTasksFragment.this.getActivity().getSupportFragmentManager(),
                                TAG);
                        fragment.setCancelable(true);
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {

                    Log.i(TAG, "create SA task onSuccess statusCode:" + statusCode);
                    Log.i(TAG, "create SA task onSuccess responseString:" + responseString);

                    if (isPaused || (listItem != pendingItem)){
                        Log.i(TAG, "mCreateSmartAssistantAssessmentResponseHandler onSuccess bail out");
                        return;
                    }
                    // The first success moves the bar's range to 30–60.
                    progressAnimator.setIntValues(30, 60);
                    try {

                        JSONObject responseJSON = new JSONObject(responseString);
                        JSONObject assessmentJSON = new JSONObject(responseJSON.getString("assessment"));

                        int assessmentId = assessmentJSON.getInt("id");
                        SectionItem sectionItem = (SectionItem) listItem;
                        // Stores the new assessment id on the row. The 401 retry in the attempt
                        // handler reads it back with getAssessmentId, so this must happen before
                        // createAttempt is called.
                        sectionItem.setAssessmentId(assessmentId);
                        ServerClient.createAttempt(NewTasksFragment.this.getActivity(), assessmentId, createAttemptHandler);

                    } catch (JSONException e) {

                        Log.e(TAG, "getProgress problem in handling JSON response: " + e.getLocalizedMessage());
                    }
                }
            };
        }

        /**
         * Second step for smart-assistant rows: it creates an attempt for the stored assessment
         * id, saves the attempt id on the row and then requests progress.
         */
        private void createAttemptHandler() {
            createAttemptHandler = new TextHttpResponseHandler() {


                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                    Log.i(TAG, "create SA task onFailure statusCode:" + statusCode);
                    Log.i(TAG, "create SA task  onFailure responseString:" + responseString);

                    if (throwable != null) {

                        Log.i(TAG, "create SA task  Throwable: " + throwable.getLocalizedMessage());
                    }

                    if (isPaused || (listItem != pendingItem)){
                        Log.i(TAG, "mCreateSmartAssistantAttemptResponseHandler onFailure bail out");
                        progressAnimator.cancel();
                        progressBar.setProgress(0);
                        return;
                    }
                    if (statusCode == 401) {
                        Log.i(TAG, "Token not authorized");
                        ServerClient.refreshSession(NewTasksFragment.this.getActivity(), new ServerCallback() {

                            @Override
                            public void onSuccess() {

                                // Retry call
                                Log.i(TAG, "NewTaskFragment onRefresh called");
                                if (isPaused || (listItem != pendingItem)){
                                    Log.i(TAG, "mCreateSmartAssistantAttemptResponseHandler  ServerClient.refresh onRefresh bail out");
                                    progressAnimator.cancel();
                                    progressBar.setProgress(0);
                                    return;
                                }
                                SectionItem sectionItem = (SectionItem) listItem;
                                // The retry reuses the assessment id saved by
                                // createAssessmentHandler, so it does not create a second
                                // assessment.
                                ServerClient.createAttempt(NewTasksFragment.this.getActivity(), sectionItem.getAssessmentId(), createAttemptHandler);
                            }

                            @Override
                            public void onFailure() {

                                Log.i(TAG, "NewTaskFragment onFailure called");

                                progressAnimator.cancel();
                                progressBar.setProgress(0);
                                if (isPaused || (listItem != pendingItem)){
                                    Log.i(TAG, "mCreateSmartAssistantAttemptResponseHandler ServerClient.refresh onFailure bail out");
                                    return;
                                }
                                NewLoginNeededDialogFragment dialogFragment = new NewLoginNeededDialogFragment();
                                dialogFragment.show(NewTasksFragment.this.getActivity().getSupportFragmentManager(),
                                        TAG);
                                dialogFragment.setCancelable(false);
                            }
                        });

                    } else {
                        progressAnimator.cancel();
                        progressBar.setProgress(0);
                        ServerDownDialogFragment fragment = new ServerDownDialogFragment();
                        if (statusCode >= 500) {
                            fragment.setServerDown(true);
                        }
                        fragment.show(NewTasksFragment.this.getActivity().getSupportFragmentManager(),
                                TAG);
                        fragment.setCancelable(true);
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {

                    Log.i(TAG, "create SA task onSuccess statusCode:" + statusCode);
                    Log.i(TAG, "create SA task onSuccess responseString:" + responseString);

                    if (isPaused || (listItem != pendingItem)){
                        Log.i(TAG, "mCreateSmartAssistantAttemptResponseHandler onSuccess bail out");
                        return;
                    }

                    // Sets the same 30–60 range as the assessment step.
                    progressAnimator.setIntValues(30, 60);

                    try {

                        JSONObject responseJSON = new JSONObject(responseString);
                        JSONArray attemptsJSONArray = new JSONArray(responseJSON.getString("attempts"));
                        // Only the first attempt in the array is used. An empty array makes
                        // getJSONObject(0) throw JSONException, which is logged and ends the
                        // chain.
                        JSONObject attemptJSON = attemptsJSONArray.getJSONObject(0);
                        int attemptId = attemptJSON.getInt("id");

                        SectionItem sectionItem = (SectionItem) listItem;
                        // Stores the attempt id on the row. ProgressResponseHandler reads it back
                        // with getAttemptId to fetch it. If it is never set and reads as 0, the
                        // progress handler shows the "something went wrong" dialog instead of
                        // continuing.
                        sectionItem.setAttemptId(attemptId);

                        // The progress handler then reads this id back from the row, so both
                        // routes meet at the progress step.
                        ServerClient.getAttemptProgress(attemptId, getProgressHandler);

                    } catch (JSONException e) {

                        Log.e(TAG, "getProgress problem in handling JSON response: " + e.getLocalizedMessage());
                    }

                }
            };
        }

        /**
         * Routes a tap by the row's role. Teacher and self-set rows first check compatibility;
         * smart-assistant rows check completion and demo mode. The open chains start only outside
         * demo mode.
         */
        @Override
        public void onClick(View v) {

            // Taps on the empty-teacher placeholder do nothing.
            if ((itemType.equals(UserRole.TEACHER)) && (teacherTasks.size() == 0)) {
                return;
            }

            if (itemType.equals(UserRole.TEACHER) || itemType.equals(UserRole.SELF_SET)) {

                TaskItem item = (TaskItem) listItem;

                CompatibilityStatus status = item.getStatus();
                // Unsupported rows open a dialog. UPGRADE_NEEDED sets update-available to true,
                // and every other non-SUPPORTED status sets it to false.
                if (status != CompatibilityStatus.SUPPORTED) {

                    FeaturesNotSupportedDialogFragment fragment = new FeaturesNotSupportedDialogFragment();
                    fragment.setCancelable(true);
                    if (status == CompatibilityStatus.UPGRADE_NEEDED) {

                        fragment.setUpdateAvailable(true);
                    } else {
                        fragment.setUpdateAvailable(false);
                    }
                    fragment.show(NewTasksFragment.this.getActivity().getSupportFragmentManager(), TAG);
                } else {

                    // In the demo, a fixture test is opened
                    // locally and no request is made.
                    if (FennovioApplication.isDemo()) {

                        // In the demo, fixture test 0 is opened through the same activity and
                        // request code as a real teacher or self-set task.
                        QuizResult quiz = LessonFixtures.buildTest(0);
                        Intent tempIntent = new Intent(NewTasksFragment.this.getActivity(), BackgroundImageActivity.class);
                        tempIntent.putExtra("task", quiz);
                        NewTasksFragment.this.getActivity().startActivityForResult(tempIntent, 555);
                    } else {

                        // pendingItem is set before the first request, so every callback in this
                        // chain matches its own row. A later tap on another row overwrites it and
                        // stops this chain.
                        pendingItem = item;
                        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0, 30);
                        progressAnimator.setDuration(7000).start();
                        // Teacher and self-set rows skip the create steps and go straight to
                        // progress, then the attempt itself, with the attempt id stored on the
                        // TaskItem.
                        ServerClient.getAttemptProgress(item.getAttemptId(), getProgressHandler);
                    }
                }

            } else if (itemType.equals(UserRole.SMART_ASSISTANT)) {

                SectionItem item = (SectionItem) listItem;
                // A completed suggestion launches an external view intent and nothing else.
                if (item.isComplete()) {

                    Uri uri = Uri.parse("https://learning.example");
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
                    NewTasksFragment.this.startActivity(marketIntent);
                    return;
                }

                // The demo suggestion opens TaskActivity with the demoTask and isDemo passed in
                // the arguments, using startActivity, not startActivityForResult.
                if (isDemo) {

                    Intent tempIntent = new Intent(NewTasksFragment.this.getActivity(), TaskActivity.class);
                    tempIntent.putExtra("task", demoTask);
                    tempIntent.putExtra("demo", isDemo);
                    NewTasksFragment.this.startActivity(tempIntent);

                } else {

                    pendingItem = item;
                    progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0, 30);
                    progressAnimator.setDuration(7000).start();
                    // Smart assistant rows run the longest chain: create an assessment from the
                    // seed, create an attempt for it, fetch progress, fetch the attempt, then
                    // open it.
                    ServerClient.createAssessment(NewTasksFragment.this.getActivity(), item.getSeed(), createAssessmentHandler);
                }
            }
        }

        /**
         * Fills the row for its role and readies it for a new chain. Because holders are recycled,
         * every bind rebuilds the handlers and clears any progress shown for a previous item.
         */
        @Override
        public void bind(ListItem listItem) {

            itemType = listItem.getRole();

            this.listItem = listItem;
            // New handler objects on each bind mean the progress handler's attemptId starts over,
            // and each handler reads this item.
            createGetProgressHandler();
            createAssessmentHandler();
            createAttemptHandler();
            createGetTaskHandler();
            // Resets the bar and cancels any running animator, so a recycled row does not show
            // progress from another item.
            progressBar.setProgress(0);
            if (progressAnimator != null) {
                progressAnimator.cancel();
            }

            if (itemType == UserRole.TEACHER) {

                TaskItem item = (TaskItem) listItem;

                contentLayout.setBackgroundColor(NewTasksFragment.this.getResources().getColor(R.color.orange_new_tasks_item));
                subtitleLayout.setBackgroundColor(NewTasksFragment.this.getResources().getColor(R.color.orange_new_tasks_item));

                // The empty case is detected from the list size, matching the placeholder that
                // buildListItems adds when there are no teacher tasks.
                if (teacherTasks.size() == 0) {

                    titleTextView.setText(NewTasksFragment.this.getResources().getString(R.string.up_to_date));
                    dueDateTextView.setText(NewTasksFragment.this.getResources().getString(R.string.well_done));

                    teacherTextView.setVisibility(View.INVISIBLE);
                    playImageView.setVisibility(View.INVISIBLE);
                } else {

                    playImageView.setVisibility(View.VISIBLE);
                    titleTextView.setText(item.getTitle());
                    teacherTextView.setText(item.getSubtitle());
                    teacherTextView.setTextColor(NewTasksFragment.this.getResources().getColor(R.color.black_90));
                    teacherTextView.setVisibility(View.VISIBLE);
                    // Feedback rows show their due text in pink and others in the standard dark
                    // colour.
                    if (item.isFeedback()) {
                        dueDateTextView.setText(item.getDescription());
                        dueDateTextView.setTextColor(NewTasksFragment.this.getResources().getColor(R.color.pink));
                    } else {
                        dueDateTextView.setText(item.getDescription());
                        dueDateTextView.setTextColor(NewTasksFragment.this.getResources().getColor(R.color.black_90));
                    }

                    // Non-SUPPORTED rows show a warning icon in place of the play button, matching
                    // the dialog onClick shows for them.
                    if (item.getStatus() != CompatibilityStatus.SUPPORTED) {
                        playImageView.setImageResource(R.drawable.ic_warning);
                    } else {
                        playImageView.setImageResource(R.drawable.play_button);
                    }
                }
            } else if (itemType == UserRole.SMART_ASSISTANT) {

                SectionItem sectionItem = (SectionItem) listItem;

                contentLayout.setBackgroundColor(NewTasksFragment.this.getResources().getColor(R.color.blue_list_light));
                subtitleLayout.setBackgroundColor(NewTasksFragment.this.getResources().getColor(R.color.blue_list_light));
                titleTextView.setText(sectionItem.getHeadline());
                dueDateTextView.setText(sectionItem.getDetail());
                dueDateTextView.setTextColor(NewTasksFragment.this.getResources().getColor(R.color.black_90));
                // GONE collapses the line for suggestions, while the teacher placeholder uses
                // INVISIBLE and keeps its space.
                teacherTextView.setVisibility(View.GONE);
                playImageView.setImageResource(R.drawable.play_button);
                playImageView.setVisibility(View.VISIBLE);

            } else {

                TaskItem item = (TaskItem) listItem;
                contentLayout.setBackgroundColor(NewTasksFragment.this.getResources().getColor(R.color.orange_new_tasks_item));
                subtitleLayout.setBackgroundColor(NewTasksFragment.this.getResources().getColor(R.color.orange_new_tasks_item));
                titleTextView.setText(item.getTitle());
                // Any non-empty subtitle shows the fixed smart_assistant label; buildListItems
                // sets one only for SMART_ASSISTANT lessons.
                if ((item.getSubtitle() != null) && (item.getSubtitle().length() > 0)) {
                    teacherTextView.setText(NewTasksFragment.this.getResources().getString(R.string.smart_assistant));
                    teacherTextView.setTextColor(NewTasksFragment.this.getResources().getColor(R.color.black_90));
                    teacherTextView.setVisibility(View.VISIBLE);
                } else {
                    teacherTextView.setVisibility(View.INVISIBLE);
                }
                dueDateTextView.setText(item.getDescription());
                dueDateTextView.setTextColor(NewTasksFragment.this.getResources().getColor(R.color.black_90));

                if (item.getStatus() != CompatibilityStatus.SUPPORTED) {
                    playImageView.setImageResource(R.drawable.ic_warning);
                } else {
                    playImageView.setImageResource(R.drawable.play_button);
                }
                playImageView.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Used for footers and any unknown item class. bind does nothing, so itemType stays null for
     * these rows.
     */
    private class SpaceViewHolder extends TaskViewHolder {

        public SpaceViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected void bind(ListItem listItem) {
            // Nothing to do here
        }


    }

    /**
     * The expand and collapse row for the teacher and self-set sections. A tap flips the section's
     * showAll flag and rebuilds the list.
     */
    private class ShowAllViewHolder extends TaskViewHolder implements View.OnClickListener {

        private TextView showAllTextView;
        private ImageView chevronImageView;
        private ConstraintLayout intermediateLayout;

        public ShowAllViewHolder(View itemView) {
            super(itemView);

            showAllTextView = (TextView) itemView.findViewById(R.id.show_all_text_view);
            chevronImageView = (ImageView) itemView.findViewById(R.id.chevron_image_view);
            intermediateLayout = (ConstraintLayout) itemView.findViewById(R.id.intermediate_constraint_layout);
            // Only the inner layout takes clicks, not the whole row.
            intermediateLayout.setOnClickListener(this);
        }

        @Override
        public void bind(ListItem listItem) {

            itemType = listItem.getRole();
            intermediateLayout.setBackgroundColor(NewTasksFragment.this.getResources().getColor(R.color.orange_100));

            // Text comes from the section's flag: a collapsed teacher or self-set section shows
            // its "show all" string, and everything else shows "show less".
            if ((itemType == UserRole.TEACHER) && (!showAllTeacher)) {
                showAllTextView.setText(R.string.show_all_teacher_tasks);
            } else if ((itemType == UserRole.SELF_SET) && (!showAllSelfSet)) {
                showAllTextView.setText(R.string.show_all_self_set_tasks);
            } else {
                showAllTextView.setText(R.string.show_less);
            }
        }

        @Override
        public void onClick(View v) {

            // Any role other than TEACHER takes the self-set branches. buildListItems creates
            // dividers only for TEACHER and SELF_SET.
            if ((itemType == UserRole.TEACHER) && (showAllTeacher)) {
                showAllTeacher = false;
                // The chevron turns to 270 when collapsed and 90 when expanded.
                chevronImageView.setRotation(270);
                teacherVisibleCount = visibleCount(teacherTasks.size());

            } else if (itemType == UserRole.TEACHER) {
                showAllTeacher = true;
                chevronImageView.setRotation(90);
                teacherVisibleCount = teacherTasks.size();

            } else if (showAllSelfSet) {
                showAllSelfSet = false;
                chevronImageView.setRotation(270);
                selfSetVisibleCount = visibleCount(selfSetTasks.size());
            } else  {
                showAllSelfSet = true;
                chevronImageView.setRotation(90);
                selfSetVisibleCount = selfSetTasks.size();
            }
            listItems = buildListItems();
            adapter.notifyDataSetChanged();

            // After expanding the self-set section the list scrolls to its last item, the self-set
            // footer, so the new rows come into view.
            if ((itemType == UserRole.SELF_SET)  && (showAllSelfSet)){

                int position = adapter.getItemCount();
                recyclerView.smoothScrollToPosition(position - 1);
            }
        }
    }

    /**
     * Section heading with a count and a refresh link. Each bind hides the refresh spinner, so any
     * rebind after a response or failure ends the spinner started by a tap.
     */
    private class HeadingViewHolder extends TaskViewHolder {

        private TextView headingTextView;
        private ConstraintLayout intermediateLayout;
        private TextView refreshTextView;
        private ProgressBar refreshProgressBar;

        public HeadingViewHolder(View itemView) {
            super(itemView);

            headingTextView = (TextView) itemView.findViewById(R.id.heading_text_view);
            intermediateLayout = (ConstraintLayout) itemView.findViewById(R.id.intermediate_constraint_layout);
            refreshTextView = (TextView) itemView.findViewById(R.id.refresh_text_view);
            refreshProgressBar = (ProgressBar) itemView.findViewById(R.id.submit_answer_progress_bar);
        }

        @Override
        public void bind(ListItem listItem) {

            refreshProgressBar.setVisibility(View.INVISIBLE);
            refreshTextView.setVisibility(View.VISIBLE);

            itemType = listItem.getRole();

            if (itemType == UserRole.TEACHER) {

                // Teacher heading: a no-tests text for 0, the singular string for 1 and the plural
                // string with the count for more. Example: 4 tasks use the plural string with 4.
                if (teacherTasks.size() == 0) {
                    headingTextView.setText(NewTasksFragment.this.getResources().getString(R.string.no_teacher_tests));
                } else if (teacherTasks.size() == 1) {
                    headingTextView.setText(String.format(NewTasksFragment.this.getResources().getString(R.string.new_teacher_task), 1));
                } else {
                    headingTextView.setText(String.format(NewTasksFragment.this.getResources().getString(R.string.new_teacher_tasks), teacherTasks.size()));
                }
                intermediateLayout.setBackgroundColor(NewTasksFragment.this.getResources().getColor(R.color.orange_100));

            } else if (itemType == UserRole.SMART_ASSISTANT) {

                headingTextView.setText(NewTasksFragment.this.getResources().getString(R.string.new_fennovio_tasks));
                intermediateLayout.setBackgroundColor(NewTasksFragment.this.getResources().getColor(R.color.blue_list_dark));
            } else {

                // There is no zero case here, because buildListItems adds a self-set heading only
                // when that list is non-empty.
                if (selfSetTasks.size() == 1) {
                    headingTextView.setText(String.format(NewTasksFragment.this.getResources().getString(R.string.new_self_set_task), 1));
                } else {
                    headingTextView.setText(String.format(NewTasksFragment.this.getResources().getString(R.string.new_self_set_tasks), selfSetTasks.size()));
                }
                intermediateLayout.setBackgroundColor(NewTasksFragment.this.getResources().getColor(R.color.orange_100));
            }
            // The listener is set again on each bind and reads itemType when tapped, so it always
            // refreshes the section currently bound.
            refreshTextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The suggestions heading reloads suggestions. Teacher and self-set headings
                    // both call getAttempts, whose response refills both of those sections.
                    if (itemType == UserRole.SMART_ASSISTANT) {
                        refreshTextView.setVisibility(View.INVISIBLE);
                        refreshProgressBar.setVisibility(View.VISIBLE);
                        ServerClient.suggestAssessment(FennovioApplication.getSupportedFeatures(),
                                suggestedTaskResponseHandler);
                    } else {
                        refreshTextView.setVisibility(View.INVISIBLE);
                        refreshProgressBar.setVisibility(View.VISIBLE);
                        ServerClient.getAttempts(taskResponseHandler);
                    }

                }
            });

        }
    }
}
