/*
 * Runs the startup sequence that decides where the app goes after launch. On each resume it either
 * blocks Android 5.x devices with an update dialog or refreshes the session, then chains three
 * requests through the handlers built in onCreate. A successful refresh starts the version check,
 * an "ok" version status requests suggested tasks, and those in turn request the attempt list,
 * whose success opens MainActivity with all task lists in one bundle. A failed request or
 * unreadable response sends the user to LoginActivity, while a non-ok version status shows an
 * upgrade dialog whose remind-later choice resumes the chain at the suggested-tasks step. The
 * paused flag, set in onPause and cleared in onResume, is read by every handler so no screen
 * change happens while the activity is in the background.
 */
package com.fennovio.fennovio.PreLogin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.loopj.android.http.TextHttpResponseHandler;

import com.fennovio.fennovio.Global.FennovioApplication;
import com.fennovio.fennovio.MainActivity;
import com.fennovio.fennovio.Notification.NotificationFilterActivity;
import com.fennovio.fennovio.R;
import com.fennovio.fennovio.mock.CourseCatalog;
import com.fennovio.fennovio.dialog.SingleButtonDialogFragment;
import com.fennovio.fennovio.dialog.VersionUpgradeDialogFragment;
import com.fennovio.fennovio.model.Note;
import com.fennovio.fennovio.model.Tag;
import com.fennovio.fennovio.model.UserRole;
import com.fennovio.fennovio.model.homework.HomeworkBase;
import com.fennovio.fennovio.model.homework.HomeworkTask;
import com.fennovio.fennovio.model.homework.TeacherLesson;
import com.fennovio.fennovio.network.ServerCallback;
import com.fennovio.fennovio.network.ServerClient;
import com.fennovio.fennovio.util.DateHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both dialog listener interfaces so the upgrade dialog and the update-needed dialog
 * report their button choices back to the methods at the end of this class.
 */
public class SplashActivity extends NotificationFilterActivity implements VersionUpgradeDialogFragment.VersionUpgradeListener, SingleButtonDialogFragment.SingleButtonListener {

    /**
     * Filled by the suggested-tasks handler before it sends the attempt request, because the
     * task-list handler reads it when building the bundle for MainActivity.
     */
    private ArrayList<HomeworkTask> suggestedTasks;

    /**
     * Default shared preferences, assigned in onCreate and written by the version handler with the
     * push_notifications_supported flag.
     */
    private SharedPreferences prefs;

    /**
     * Handlers for the three chained requests; each is created once in onCreate and reused, so a
     * request started from onResume or onRemindLater always reports to the same instance.
     */
    private TextHttpResponseHandler versionCallback;
    private TextHttpResponseHandler taskListCallback;
    private TextHttpResponseHandler suggestedTasksCallback;

    /**
     * True between onPause and the next onResume; every handler checks it and skips navigation and
     * dialogs while set, so a late response cannot start an activity or show a fragment for a
     * backgrounded screen.
     */
    private boolean paused;

    /**
     * Builds the handler for the version check that follows a successful session refresh; success
     * reads the feature lists and the status field, and failure leads to the login screen.
     */
    private void initVersionCallback() {
        versionCallback = new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.i("SplashActivity","getVersionData onFailure statusCode:"+statusCode);
                Log.i("SplashActivity","getVersionData onFailure responseString:"+responseString);
                if (throwable != null) {
                    Log.i("SplashActivity", "getVersionData Throwable: "+throwable.getLocalizedMessage());
                }
                if (paused) {
                    Log.i("SplashActivity","Activity is paused");
                } else {
                    Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.i("SplashActivity","getVersionData onSuccess statusCode:"+statusCode);
                Log.i("SplashActivity","getVersionData onSuccess responseString:"+responseString);

                // Look for a correlation id header
                for (Header header: headers) {
                    Log.i("SplashActivity","Found a header: "+header.getName());
                    // The first header whose name matches case-insensitively is kept: it is added
                    // to later ServerClient requests and recorded as a Crashlytics key, and the
                    // break ignores any further match. This runs even while paused.
                    if (header.getName().equalsIgnoreCase("X-Correlation-Id")) {
                        Log.i("SplashActivity","Setting X_CORRELATION_ID: "+header.getValue());
                        ServerClient.addHeader("X-Correlation-Id", header.getValue());
                        FirebaseCrashlytics.getInstance().setCustomKey("X-Correlation-Id", header.getValue());
                        break;
                    }
                }

                if (paused) {
                    Log.i("SplashActivity","Activity is paused");
                } else {
                    try {
                        // The response must hold a status string, a target object with a features
                        // array, and a top-level features array; any missing field throws
                        // JSONException and takes the catch path.
                        JSONObject parentObject = new JSONObject(responseString);
                        String status = parentObject.getString("status");

                        // getString turns a nested object or array into its JSON text, so these
                        // fields parse whether the server sends them as nested JSON or as encoded
                        // strings.
                        JSONObject target = new JSONObject(parentObject.getString("target"));
                        JSONArray features = new JSONArray(target.getString("features"));
                        List<String> supportedFeatures = new ArrayList<>();
                        for (int i = 0; i < features.length(); i++) {
                            supportedFeatures.add(features.getString(i));
                        }
                        // Target features become the app-wide available feature list; they are
                        // stored before the status is checked, so they are set even when an
                        // upgrade dialog follows.
                        FennovioApplication.setAvailableFeatures(supportedFeatures);

                        // The top-level features decide the push_notifications_supported
                        // preference: ["push-notifications","x"] makes it true, while [] or any
                        // list lacking that exact string writes false, so a true value from an
                        // earlier launch is overwritten.
                        JSONArray responseFeatures = new JSONArray(parentObject.getString("features"));
                        boolean supportsPushNotifications = false;
                        for (int i = 0; i < responseFeatures.length(); i++) {
                            Log.i("SplashActivity", "feature: " + responseFeatures.getString(i));
                            if (responseFeatures.getString(i).equals("push-notifications")) {
                                prefs.edit().putBoolean("push_notifications_supported", true).apply();
                                supportsPushNotifications = true;
                            }
                        }
                        if (!supportsPushNotifications) {
                            prefs.edit().putBoolean("push_notifications_supported", false).apply();
                        }



                        // Only the exact status "ok" continues the startup chain; any other value,
                        // including "force", shows the upgrade dialog.
                        if (status.equals("ok")) {
                                Log.i("SplashActivity", "App version is ok");
                                // The reply goes to suggestedTasksCallback, which continues with
                                // the attempt request.
                                ServerClient.suggestAssessment(
                                        FennovioApplication.getSupportedFeatures(),
                                        suggestedTasksCallback
                                );
                        } else {
                            // The dialog cannot be dismissed by back or an outside tap; "force"
                            // flags it as a forced upgrade, and its choices come back through
                            // onRemindLater or onCloseApp.
                            VersionUpgradeDialogFragment versionUpgradeDialogFragment = new VersionUpgradeDialogFragment();
                            versionUpgradeDialogFragment.setCancelable(false);
                            if (status.equals("force")) {
                                versionUpgradeDialogFragment.setForceUpgrade(true);
                            }
                            versionUpgradeDialogFragment.show(getSupportFragmentManager(), "SplashActivity");
                        }
                    } catch (JSONException e) {
                        Log.e("SplashActivity", "getVersionData problem in handling JSON response: " + e.getLocalizedMessage());
                        // An answer that cannot be read fails like a failed request.
                        onFailure(statusCode, headers, responseString, e);
                    }
                }
            }
        };
    }

    /**
     * Builds the handler for the suggested-tasks request; a successful parse stores the tasks in
     * suggestedTasks and only then requests the attempt list, so the task-list handler finds them
     * ready.
     */
    private void initSuggestedTasksCallback() {
        suggestedTasksCallback = new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.i("SplashActivity","getSuggestedTaskList onFailure statusCode:"+statusCode);
                Log.i("SplashActivity","getSuggestedTaskList onFailure responseString:"+responseString);
                if (throwable != null) {
                    Log.i("SplashActivity", "getSuggestedTaskList Throwable: "+throwable.getLocalizedMessage());
                }
                if (paused) {
                    Log.i("SplashActivity","Activity is paused");
                } else {
                    Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.i("SplashActivity","getSuggestedTaskList onSuccess statusCode:"+statusCode);
                Log.i("SplashActivity","getSuggestedTaskList onSuccess responseString:"+responseString);
                if (paused) {
                    Log.i("SplashActivity","Activity is paused");
                } else {
                    try {
                        // A new list is made on each response, so a repeat of this request after
                        // the chain restarts replaces the tasks instead of appending to them.
                        suggestedTasks = new ArrayList<>();

                        // Expects a top-level JSON array whose elements each have unit, name, seed
                        // and a lengths object with an integer total; a missing field throws
                        // JSONException, and an empty array yields an empty list that still
                        // continues.
                        JSONArray jsonArray = new JSONArray(responseString);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String unit = jsonObject.getString("unit");
                            String name = jsonObject.getString("name");
                            String seed = jsonObject.getString("seed");
                            JSONObject lengths = new JSONObject(jsonObject.getString("lengths"));
                            int questionCount = lengths.getInt("total");
                            Log.i("SplashActivity", "unit: " + unit);
                            Log.i("SplashActivity", "name: " + name);
                            Log.i("SplashActivity", "seed: " + seed);
                            Log.i("SplashActivity", "questionCount: " + questionCount);

                            // For example
                            // {"unit":"u1","name":"n","seed":"s","lengths":{"total":10}} becomes a
                            // task with 10 questions and seed "s"; the three null arguments are
                            // left unset for suggested tasks.
                            HomeworkTask homeworkTask = new HomeworkTask(unit, name, null,
                                    questionCount, seed, null, null);
                            suggestedTasks.add(homeworkTask);
                        }
                        Log.i("SplashActivity","mSmartAssistantSummaryList size: "+suggestedTasks.size());

                        // Now get the assignments from the server
                        ServerClient.getAttempts(taskListCallback);
                    } catch (JSONException e) {
                        Log.e("SplashActivity", "getTaskList problem in handling JSON response: " + e.getLocalizedMessage());
                        // An answer that cannot be read fails like a failed request.
                        onFailure(statusCode, headers, responseString, e);
                    }
                }
            }
        };
    }

    /**
     * Builds the handler for the attempt list, the last request of the chain; success parses each
     * attempt and opens MainActivity.
     */
    private void initTaskListCallback() {
        taskListCallback = new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.i("SplashActivity","getTaskList onFailure statusCode:"+statusCode);
                Log.i("SplashActivity","getTaskList onFailure responseString:"+responseString);
                // A 401 is only logged; it takes the same route to LoginActivity as any other
                // failure.
                if (statusCode == 401) {
                    Log.i("SplashActivity","Token not authorized");
                }
                if (throwable != null) {
                    Log.i("SplashActivity", "getTaskList Throwable: "+throwable.getLocalizedMessage());
                }
                if (paused) {
                    Log.i("SplashActivity","Activity is paused");
                } else {
                    Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.i("SplashActivity","getTaskList onSuccess statusCode:"+statusCode);
                Log.i("SplashActivity","getTaskList onSuccess responseString:"+responseString);
                if (paused) {
                    Log.i("SplashActivity","Activity is paused");
                } else {
                    try {
                        // Attempts are split by type into these two lists; the suggested tasks
                        // from the previous step form the third list.
                        ArrayList<HomeworkBase> teacherLessons = new ArrayList<>();
                        ArrayList<TeacherLesson> selfSetLessons = new ArrayList<>();
                        JSONObject parentObject = new JSONObject(responseString);
                        // attempts must be present or JSONException is thrown; an empty array
                        // still opens MainActivity, with empty lists.
                        JSONArray attempts = new JSONArray(parentObject.getString("attempts"));

                        for (int i = 0; i < attempts.length(); i++) {
                            JSONObject attempt = attempts.getJSONObject(i);
                            int id = attempt.getInt("id");
                            JSONObject assessment = attempt.getJSONObject("assessment");
                            String course = assessment.getString("course");
                            String assignmentName = assessment.getString("name");
                            String description = assessment.getString("description");
                            int questionCount = assessment.getInt("questionCount");
                            // setter and dueDays stay null when the key is missing or holds JSON
                            // null, because isNull is true in both cases; a present setter object
                            // contributes only its name.
                            String setter = null;
                            if (!assessment.isNull("setter")) {
                                JSONObject setterObject = new JSONObject(assessment.getString("setter"));
                                setter = setterObject.getString("name");
                            }
                            Integer dueDays = null;
                            if (!assessment.isNull("dueDays")) dueDays = assessment.getInt("dueDays");

                            // features, modules and topics are read through getString like the
                            // version fields; each module becomes a Tag and each topic a Note,
                            // built from its name and numeric id.
                            List<String> features = new ArrayList<>();
                            JSONArray featuresJsonArray = new JSONArray(assessment.getString("features"));
                            for (int j = 0; j < featuresJsonArray.length(); j++) {
                                features.add(featuresJsonArray.getString(j));
                            }

                            String type = assessment.getString("type");

                            // The created date passes through DateHelper.toDisplayDate, and only
                            // the lessons built for "smart" and "student" types receive it.
                            String createdDate = DateHelper.toDisplayDate(assessment.getString("createdDate"));

                            List<Tag> modules = new ArrayList<>();
                            JSONArray modulesJsonArray = new JSONArray(assessment.getString("modules"));
                            for (int j = 0; j < modulesJsonArray.length(); j++) {
                                JSONObject module = modulesJsonArray.getJSONObject(j);
                                int moduleID = module.getInt("id");
                                String moduleName = module.getString("name");
                                modules.add(new Tag(moduleName, moduleID));
                            }

                            List<Note> topics = new ArrayList<>();
                            JSONArray topicsJsonArray = new JSONArray(assessment.getString("topics"));
                            for (int j = 0; j < topicsJsonArray.length(); j++) {
                                JSONObject topic = topicsJsonArray.getJSONObject(j);
                                int topicID = topic.getInt("id");
                                String topicName = topic.getString("name");
                                topics.add(new Note(topicName, topicID));
                            }

                            Log.i("SplashActivity", "id: " + id);
                            Log.i("SplashActivity", "setter: " + setter);
                            Log.i("SplashActivity", "course: " + course);
                            Log.i("SplashActivity", "description: " + description);
                            Log.i("SplashActivity", "dueDays: " + dueDays);
                            Log.i("SplashActivity", "questionCount: " + questionCount);
                            Log.i("SplashActivity", "type: " + type);
                            Log.i("SplashActivity", "createdDate: " + createdDate);
                            for (Tag module : modules) {
                                Log.i("SplashActivity", "module: " + module.getName());
                            }
                            for (Note topic : topics) {
                                Log.i("SplashActivity", "topic: " + topic.getText());
                            }

                            // "teacher" becomes a HomeworkBase, "smart" a TeacherLesson with
                            // SMART_ASSISTANT, and "student" a TeacherLesson with SELF_SET; any
                            // other type is parsed but added to neither list.
                            if (type.equals("teacher")) {
                                HomeworkBase teacherLesson = new HomeworkBase(id, assignmentName, description,
                                        course, setter, dueDays, questionCount, features, modules, topics);

                                teacherLessons.add(teacherLesson);
                            } else if (type.equals("smart") || type.equals("student")) {
                                UserRole userRole = UserRole.SELF_SET;
                                if (type.equals("smart")) {
                                    userRole = UserRole.SMART_ASSISTANT;
                                }

                                TeacherLesson selfSetLesson = new TeacherLesson(id, assignmentName, description,
                                        course, setter, dueDays, questionCount, features, createdDate,
                                        userRole, modules, topics);
                                selfSetLessons.add(selfSetLesson);
                            }
                        }

                        // The three lists travel as Serializable values inside one bundle under
                        // the task_lists extra, and finish closes this screen once MainActivity is
                        // started.
                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                        Bundle bundle = new Bundle();
                        // In the demo, CourseCatalog supplies
                        // all three lists and the parsed ones are not sent.
                        if (FennovioApplication.isDemo()) {
                            bundle.putSerializable("teacher_task_list", CourseCatalog.listCourses(0));
                            bundle.putSerializable("fennovio_task_list", CourseCatalog.listSummaries(0));
                            bundle.putSerializable("self_set_task_list", CourseCatalog.listAssignments(4));
                        } else {
                            bundle.putSerializable("teacher_task_list", teacherLessons);
                            bundle.putSerializable("fennovio_task_list", suggestedTasks);
                            bundle.putSerializable("self_set_task_list", selfSetLessons);
                        }
                        intent.putExtra("task_lists", bundle);
                        startActivity(intent);
                        finish();

                    } catch (JSONException e) {
                        Log.e("SplashActivity","getTaskList problem in handling JSON response: "+e.getLocalizedMessage());
                        // An answer that cannot be read fails like a failed request.
                        onFailure(statusCode, headers, responseString, e);
                    }
                }
            }
        };
    }

    /**
     * Asks Firebase asynchronously for the instance id and logs its token, or logs the failure
     * with its exception; nothing else reads the result.
     */
    private void logRegistrationToken() {
        FirebaseInstanceId.getInstance().getInstanceId()
            .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(Task<InstanceIdResult> task) {
                    if (!task.isSuccessful()) {
                        Log.w("SplashActivity", "getInstanceId failed", task.getException());
                        return;
                    }

                    String token = task.getResult().getToken();
                    Log.i("SplashActivity", "reg token: " + token);
                }
            });
    }

    /**
     * Maps the display density factor to a bucket name for logging only: 1.0 gives mdpi, 1.25
     * hdpi, 2.625 xxhdpi and 3.5 xxxhdpi, and any factor at or below 1.0, such as 0.75, is also
     * logged as mdpi.
     */
    private void logScreenDensity() {
        // Determine what the dp dimensions of the device are
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        String density;
        double densityScale = metrics.density;
        if (densityScale <= 1.0d) {
            density = "mdpi";
        } else if (densityScale <= 1.5d) {
            density = "hdpi";
        } else if (densityScale <= 2.0d) {
            density = "xhdpi";
        } else if (densityScale <= 3.0d) {
            density = "xxhdpi";
        } else {
            density = "xxxhdpi";
        }
        // Both dp sizes come from the current configuration, so they reflect the orientation the
        // screen has when onCreate runs.
        int screenWidthDp = getResources().getConfiguration().screenWidthDp;
        int screenHeightDp = getResources().getConfiguration().screenHeightDp;
        Log.i("SplashActivity", "Screen width dp: " + screenWidthDp);
        Log.i("SplashActivity", "Screen height dp: " + screenHeightDp);
        Log.i("SplashActivity", "Screen density: " + density);
    }

    /**
     * Stores the first child of the system content frame, the root of the inflated layout, in
     * anchorView; it must run after setContentView or there is no child and null is stored.
     */
    protected void initContentView() {
        ViewGroup contentView = ((ViewGroup) findViewById(android.R.id.content));
        anchorView = contentView.getChildAt(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        logRegistrationToken();
        logScreenDensity();

        initContentView();

        // Each handler reads the others' fields only when a response arrives, so their creation
        // order does not matter as long as all three exist before onResume sends the first
        // request.
        initSuggestedTasksCallback();
        initTaskListCallback();
        initVersionCallback();

        Log.i("SplashActivity", "Density: "+getResources().getDisplayMetrics().density);

        Log.i("SplashActivity", "device registration token: " + FirebaseInstanceId.getInstance().getToken());

        ConstraintLayout v = (ConstraintLayout)findViewById(R.id.constraint_layout);

        // prefs is assigned last but is first used by the version handler, which can only run
        // after onResume.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    protected void onPause() {
        // Marks the screen as backgrounded so pending responses stop navigating; nothing here
        // cancels the requests themselves.
        Log.i("SplashActivity", "onPause");
        paused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Runs on every return to the foreground, so the startup chain starts again from the
        // session refresh each time the screen resumes.
        Log.i("SplashActivity","onResume");
        paused = false;
        super.onResume();

        // Devices on Android 5.x and older are asked to update instead of continuing
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Log.i("SplashActivity", "Android 5 device detected");
            // LOLLIPOP_MR1 is API 22, so API 22 and below get this non-cancelable dialog while API
            // 23 goes on to the session refresh; its single button reaches onButtonClick, which
            // closes the activity.
            SingleButtonDialogFragment updateNeededDialog = new SingleButtonDialogFragment();
            updateNeededDialog.setCancelable(false);
            updateNeededDialog.setTitle(getResources().getString(R.string.update_needed_title));
            updateNeededDialog.setMessage(getResources().getString(R.string.update_to_android_6_message));
            updateNeededDialog.show(getSupportFragmentManager(), "SplashActivity");
        } else {
            // Success starts the version check with the app's version code, and failure goes to
            // LoginActivity; both are skipped while paused.
            ServerClient.refreshSession(this, new ServerCallback() {
                @Override
                public void onSuccess() {
                    Log.i("SplashActivity", "SplashActivity onRefresh called");
                    if (paused) {
                        Log.i("SplashActivity"," onRefresh SplashActivity is paused");
                    } else {
                        ServerClient.getAssessmentVersion(FennovioApplication.getVersionCode(), versionCallback);
                    }
                }

                @Override
                public void onFailure() {
                    Log.i("SplashActivity", "SplashActivity onFailure called");
                    if (paused) {
                        Log.i("SplashActivity"," onFailure SplashActivity is paused");
                    } else {
                        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }

                }
            });
        }
    }

    @Override
    public void onRemindLater() {
        ServerClient.suggestAssessment(FennovioApplication.getSupportedFeatures(), suggestedTasksCallback);
    }

    @Override
    public void onCloseApp() {
        finish();
    }

    @Override
    public void onLoginRequired() {

    }

    @Override
    public void onButtonClick() {
        finish();
    }
}
