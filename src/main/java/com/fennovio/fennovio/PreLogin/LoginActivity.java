/*
 * Runs the student sign-in screen: it checks the entered name and password, logs in with a stored
 * or newly fetched Firebase instance-ID token as the device id, and then chains server calls until
 * it can open MainActivity. Each response handler starts the next request: login, then the
 * app-version check, then suggested assessments, then the attempt list, which is parsed into three
 * task lists and bundled for MainActivity before this activity finishes. The handlers share the
 * isPaused flag, the preferences and smartAssistantSummaryList, and a callback that arrives while
 * the activity is paused logs and ends the chain. Failed or unreadable login and attempt-list
 * responses restore the button and show a credential or server dialog. A failed version or
 * suggestion call instead skips ahead to the attempt list, and a version status other than ok
 * stops the chain behind an upgrade dialog.
 */
package com.fennovio.fennovio.PreLogin;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import com.fennovio.fennovio.Global.FennovioApplication;
import com.fennovio.fennovio.MainActivity;
import com.fennovio.fennovio.Notification.NotificationFilterActivity;
import com.fennovio.fennovio.R;
import com.fennovio.fennovio.Web.WebViewActivity;
import com.fennovio.fennovio.mock.CourseCatalog;
import com.fennovio.fennovio.dialog.CredentialProblemDialogFragment;
import com.fennovio.fennovio.dialog.ProblemConnectingDialogFragment;
import com.fennovio.fennovio.dialog.ServerDownDialogFragment;
import com.fennovio.fennovio.dialog.SingleButtonDialogFragment;
import com.fennovio.fennovio.dialog.VersionUpgradeDialogFragment;
import com.fennovio.fennovio.dialog.VersionUpgradeDialogFragment.VersionUpgradeListener;
import com.fennovio.fennovio.model.Note;
import com.fennovio.fennovio.model.Tag;
import com.fennovio.fennovio.model.UserProfile;
import com.fennovio.fennovio.model.UserRole;
import com.fennovio.fennovio.model.homework.HomeworkBase;
import com.fennovio.fennovio.model.homework.HomeworkTask;
import com.fennovio.fennovio.model.homework.TeacherLesson;
import com.fennovio.fennovio.network.ServerClient;
import com.fennovio.fennovio.util.DateHelper;
import com.fennovio.fennovio.util.TextFormatHelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.loopj.android.http.Base64;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Once an upgrade dialog is showing, the login chain goes on only through onRemindLater from
 * VersionUpgradeListener; onCloseApp ends the screen and onLoginRequired does nothing.
 */
public class LoginActivity extends NotificationFilterActivity implements VersionUpgradeListener {

    private TextInputEditText usernameEditText;
    private TextInputEditText passwordEditText;
    private TextView problemsLoggingInTextView;
    private TextView findOutMoreTextView;
    private AppCompatButton loginButton;
    private AppCompatButton classroomModeButton;
    private ProgressBar progressBar;

    /**
     * Created once in onCreate and reused for every login attempt. Each handler reaches the next
     * one through these fields when its callback runs, so all four must exist before the first
     * request is sent.
     */
    private TextHttpResponseHandler loginResponseHandler;
    private TextHttpResponseHandler taskListResponseHandler;
    private TextHttpResponseHandler suggestedTaskListResponseHandler;
    private TextHttpResponseHandler versionResponseHandler;

    /**
     * Set true in onPause and false in onResume. Every handler callback checks it and stops while
     * it is true, so a response that lands in the background ends the chain and the user must tap
     * log in again.
     */
    private boolean isPaused;

    /**
     * Filled by the suggested-task response and handed to MainActivity as "fennovio_task_list".
     */
    private ArrayList<HomeworkTask> smartAssistantSummaryList;

    /**
     * Default shared preferences, holding the keys device_id, refresh_token, user_id,
     * push_notifications_supported and classroom_mode as read and written in this class.
     */
    private SharedPreferences preferences;

    /**
     * Set from the login response and passed explicitly to the version request as well as to
     * ServerClient.setAccessToken.
     */
    private String accessToken;

    /**
     * Undoes showLoading. It runs on pause, on each failure path and before the attempt list is
     * parsed, so the button never stays blank once a request has ended. INVISIBLE keeps the
     * progress bar's layout space.
     */
    private void resetLoginState() {
        progressBar.setVisibility(View.INVISIBLE);
        loginButton.setText(R.string.log_in);
    }

    /**
     * Handles the app-version response, which reports the features the server offers, whether push
     * notifications are on and whether this build must upgrade.
     */
    private void initVersionHandler() {
        versionResponseHandler = new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.i("LoginActivity", "getVersionData onFailure statusCode:" + statusCode);
                Log.i("LoginActivity", "getVersionData onFailure responseString:" + responseString);
                if (throwable != null) {
                    Log.i("LoginActivity", "getVersionData Throwable: " + throwable.getLocalizedMessage());
                }
                // A failed version check does not block login. The suggestion request is skipped
                // and the attempt list is fetched at once, so smartAssistantSummaryList keeps its
                // earlier value, which is null if no suggestion response has been parsed.
                if (isPaused) {
                    Log.i("LoginActivity", "Activity is paused");
                } else {
                    ServerClient.getAttempts(taskListResponseHandler);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.i("LoginActivity", "getVersionData onSuccess statusCode:" + statusCode);
                Log.i("LoginActivity", "getVersionData onSuccess responseString:" + responseString);
                // Only the first header whose name matches case-insensitively is used. With
                // X-Correlation-Id: abc it is passed to ServerClient.addHeader and set as a
                // Crashlytics custom key, and the loop stops.
                for (Header header : headers) {
                    Log.i("LoginActivity", "Header name: " + header.getName());
                    Log.i("LoginActivity", "Header value: " + header.getValue());
                    if (header.getName().equalsIgnoreCase("X-Correlation-Id")) {
                        Log.i("LoginActivity", "Setting x correlation id");
                        ServerClient.addHeader("X-Correlation-Id", header.getValue());
                        FirebaseCrashlytics.getInstance().setCustomKey("X-Correlation-Id", header.getValue());
                        break;
                    }
                }
                if (isPaused) {
                    Log.i("LoginActivity", "Activity is paused");
                } else {
                    try {
                        JSONObject appEndpointData = new JSONObject(responseString);

                        // getString followed by a fresh parse accepts target as a nested object or
                        // as JSON-encoded text, because Android's JSONObject.getString turns any
                        // non-null value into text. A missing key throws and goes to onFailure.
                        JSONObject target = new JSONObject(appEndpointData.getString("target"));
                        JSONArray featuresArray = new JSONArray(target.getString("features"));

                        List<String> featuresAvailable = new ArrayList<>();

                        // Copies each entry of target.features in order into the list stored as
                        // the application's available features. It is replaced on every successful
                        // version response.
                        for (int i = 0; i < featuresArray.length(); i++) {
                            featuresAvailable.add(featuresArray.getString(i));
                        }
                        FennovioApplication.setAvailableFeatures(featuresAvailable);
                        JSONArray featuresActive = new JSONArray(appEndpointData.getString("features"));
                        // The flag is written on every response, so an older true value is
                        // overwritten. With features ["x","push-notifications"] it stores true,
                        // and with [] it stores false.
                        boolean gotPushNotifications = false;
                        for (int i = 0; i < featuresActive.length(); i++) {
                            Log.i("LoginActivity", "feature: " + featuresActive.getString(i));
                            if (featuresActive.getString(i).equals("push-notifications")) {
                                gotPushNotifications = true;
                                preferences.edit().putBoolean("push_notifications_supported", true).apply();
                            }
                        }
                        if (!gotPushNotifications) {
                            preferences.edit().putBoolean("push_notifications_supported", false).apply();
                        }

                        // Only the exact text "ok" continues to the suggestion request. Any other
                        // status shows the upgrade dialog, and only "force" also sets the force
                        // flag.
                        String status = appEndpointData.getString("status");
                        if (status.equals("ok")) {
                            Log.i("LoginActivity", "App version is ok");
                            ServerClient.suggestAssessment(FennovioApplication.getSupportedFeatures(), suggestedTaskListResponseHandler);
                        } else {
                            // Not cancelable, so the user has to go through the dialog's own
                            // buttons. Nothing further is requested here; the chain resumes only
                            // if onRemindLater is called.
                            VersionUpgradeDialogFragment upgradeDialog = new VersionUpgradeDialogFragment();
                            upgradeDialog.setCancelable(false);
                            if (status.equals("force")) {
                                upgradeDialog.setForceUpgrade(true);
                            }
                            upgradeDialog.show(getSupportFragmentManager(), "LoginActivity");
                        }

                    } catch (JSONException e) {
                        Log.e("LoginActivity", "getVersionData problem in handling JSON response: " + e.getLocalizedMessage());
                        // An answer that cannot be read fails like a failed request.
                        onFailure(statusCode, headers, responseString, e);
                    }
                }
            }
        };
    }

    /**
     * Handles the suggested-assessment response and then always moves on to the attempt list,
     * whether it succeeds or fails.
     */
    private void initSuggestedTaskListHandler() {
        suggestedTaskListResponseHandler = new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.i("LoginActivity", "getSuggestedTaskList onFailure statusCode:" + statusCode);
                Log.i("LoginActivity", "getSuggestedTaskList onFailure responseString:" + responseString);
                if (throwable != null) {
                    Log.i("LoginActivity", "getSuggestedTaskList Throwable: " + throwable.getLocalizedMessage());
                }
                if (isPaused) {
                    Log.i("LoginActivity", "Activity is paused");
                } else {
                    // Without suggestions the attempt list is still fetched, so
                    // smartAssistantSummaryList stays as it was, possibly null, when it is put in
                    // the bundle for MainActivity.
                    ServerClient.getAttempts(taskListResponseHandler);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.i("LoginActivity", "getSuggestedTaskList onSuccess statusCode:" + statusCode);
                Log.i("LoginActivity", "getSuggestedTaskList onSuccess responseString:" + responseString);
                if (isPaused) {
                    Log.i("LoginActivity", "Activity is paused");
                } else {
                    try {
                        // A new list is made on each success, so suggestions from an earlier
                        // attempt are not carried over. If parsing fails part way, entries added
                        // before the error stay in it.
                        smartAssistantSummaryList = new ArrayList<>();
                        JSONArray suggestedAssessmentList = new JSONArray(responseString);
                        for (int i = 0; i < suggestedAssessmentList.length(); i++) {
                            JSONObject suggestedAssessment = suggestedAssessmentList.getJSONObject(i);
                            String unit = suggestedAssessment.getString("unit");
                            String seed = suggestedAssessment.getString("seed");
                            String name = suggestedAssessment.getString("name");
                            // lengths may arrive as an object or as encoded text. Only its total
                            // is used, so lengths {"total": 12} gives a question count of 12.
                            JSONObject lengths = new JSONObject(suggestedAssessment.getString("lengths"));
                            int questionCount = lengths.getInt("total");
                            Log.i("LoginActivity", "unit: " + unit);
                            Log.i("LoginActivity", "name: " + name);
                            Log.i("LoginActivity", "seed: " + seed);
                            Log.i("LoginActivity", "questionCount: " + questionCount);
                            // Each suggestion becomes a HomeworkTask from unit, name, question
                            // count and seed, with the other constructor arguments null. The list
                            // keeps the server's order.
                            HomeworkTask smartAssistantSummary = new HomeworkTask(unit, name, null, questionCount, seed, null, null);
                            smartAssistantSummaryList.add(smartAssistantSummary);
                        }
                        Log.i("LoginActivity", "mSmartAssistantSummaryList size: " + smartAssistantSummaryList.size());
                        // Sent only after the whole array has parsed. A JSON error goes through
                        // onFailure instead, which makes the same request.
                        ServerClient.getAttempts(taskListResponseHandler);
                    } catch (JSONException e) {
                        Log.e("LoginActivity", "getTaskList problem in handling JSON response: " + e.getLocalizedMessage());
                        // An answer that cannot be read fails like a failed request.
                        onFailure(statusCode, headers, responseString, e);
                    }
                }
            }
        };
    }

    /**
     * Handles the last request in the chain: its failure shows a dialog and its success opens
     * MainActivity.
     */
    private void initTaskListHandler() {
        taskListResponseHandler = new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.i("LoginActivity", "getTaskList onFailure statusCode:" + statusCode);
                Log.i("LoginActivity", "getTaskList onFailure responseString:" + responseString);
                if (isPaused) {
                    Log.i("LoginActivity", "Activity is paused");
                } else {
                    resetLoginState();
                    // 401 means the stored access token was refused, so the credential dialog is
                    // shown. Any other code gets the server dialog.
                    if (statusCode == 401) {
                        Log.i("LoginActivity", "Token not authorized");
                        DialogFragment problemDialogFragment = new CredentialProblemDialogFragment();
                        problemDialogFragment.show(getSupportFragmentManager(), "LoginActivity");
                        problemDialogFragment.setCancelable(true);
                    } else {
                        ServerDownDialogFragment problemDialogFragment = new ServerDownDialogFragment();
                        // With 503 the dialog is marked server-down, while 404 or a 200 whose body
                        // failed to parse shows the same dialog without that flag.
                        if (statusCode >= 500) {
                            problemDialogFragment.setServerDown(true);
                        }
                        problemDialogFragment.show(getSupportFragmentManager(), "LoginActivity");
                        problemDialogFragment.setCancelable(true);
                    }
                    if (throwable != null) {
                        Log.i("LoginActivity", "getTaskList Throwable: " + throwable.getLocalizedMessage());
                    }
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.i("LoginActivity", "getTaskList onSuccess statusCode:" + statusCode);
                Log.i("LoginActivity", "getTaskList onSuccess responseString:" + responseString);
                if (isPaused) {
                    Log.i("LoginActivity", "Activity is paused");
                } else {
                    // Runs before parsing. If parsing then throws, onFailure resets again with
                    // status 200 and shows the plain server dialog.
                    resetLoginState();
                    try {
                        ArrayList<HomeworkBase> teacherTaskList = new ArrayList<>();
                        ArrayList<TeacherLesson> studentAssessmentList = new ArrayList<>();

                        JSONObject responseJson = new JSONObject(responseString);
                        // attempts may be a nested array or encoded text. An attempt missing any
                        // required field throws and fails the whole list, not just that entry.
                        JSONArray attemptsList = new JSONArray(responseJson.getString("attempts"));

                        for (int i = 0; i < attemptsList.length(); i++) {
                            JSONObject attempt = attemptsList.getJSONObject(i);
                            int id = attempt.getInt("id");
                            JSONObject assessment = attempt.getJSONObject("assessment");
                            String course = assessment.getString("course");
                            String title = assessment.getString("name");
                            String description = assessment.getString("description");
                            int questionCount = assessment.getInt("questionCount");
                            String setter = null;
                            // isNull is true both for a missing key and for JSON null, so either
                            // leaves setter null. dueDays below follows the same rule.
                            if (!assessment.isNull("setter")) {
                                JSONObject setterJson = new JSONObject(assessment.getString("setter"));
                                setter = setterJson.getString("name");
                            }
                            Integer dueDays = null;
                            if (!assessment.isNull("dueDays")) {
                                dueDays = assessment.getInt("dueDays");
                            }
                            List<String> features = new ArrayList<>();
                            JSONArray featuresArray = new JSONArray(assessment.getString("features"));
                            for (int j = 0; j < featuresArray.length(); j++) {
                                features.add(featuresArray.getString(j));
                            }
                            String docType = assessment.getString("type");
                            // Converted to display form here and used only by TeacherLesson.
                            // Teacher entries discard it.
                            String createdDate = DateHelper.toDisplayDate(assessment.getString("createdDate"));
                            List<Tag> modules = new ArrayList<>();
                            JSONArray modulesArray = new JSONArray(assessment.getString("modules"));
                            for (int j = 0; j < modulesArray.length(); j++) {
                                JSONObject module = modulesArray.getJSONObject(j);
                                int moduleId = module.getInt("id");
                                String moduleName = module.getString("name");
                                modules.add(new Tag(moduleName, moduleId));
                            }
                            List<Note> topics = new ArrayList<>();
                            JSONArray topicsArray = new JSONArray(assessment.getString("topics"));
                            for (int j = 0; j < topicsArray.length(); j++) {
                                JSONObject topic = topicsArray.getJSONObject(j);
                                int topicId = topic.getInt("id");
                                String topicTitle = topic.getString("name");
                                topics.add(new Note(topicTitle, topicId));
                            }
                            for (Tag module : modules) {
                                Log.i("LoginActivity", "module: " + module.getName());
                            }
                            for (Note topic : topics) {
                                Log.i("LoginActivity", "topic: " + topic.getText());
                            }
                            Log.i("LoginActivity", "id: " + id);
                            Log.i("LoginActivity", "setter: " + setter);
                            Log.i("LoginActivity", "course: " + course);
                            Log.i("LoginActivity", "description: " + description);
                            Log.i("LoginActivity", "dueDays: " + dueDays);
                            Log.i("LoginActivity", "questionCount: " + questionCount);
                            // The type decides the list. teacher goes to teacherTaskList, smart
                            // becomes a TeacherLesson with SMART_ASSISTANT, student becomes one
                            // with SELF_SET, and any other type is dropped without a log.
                            if (docType.equals("teacher")) {
                                HomeworkBase homework = new HomeworkBase(id, title, description, course, setter, dueDays, questionCount, features, modules, topics);
                                teacherTaskList.add(homework);
                            } else if (docType.equals("smart") || docType.equals("student")) {
                                UserRole userRole = UserRole.SELF_SET;
                                if (docType.equals("smart")) {
                                    userRole = UserRole.SMART_ASSISTANT;
                                }
                                TeacherLesson teacherLesson = new TeacherLesson(id, title, description, course, setter, dueDays, questionCount, features, createdDate, userRole, modules, topics);
                                studentAssessmentList.add(teacherLesson);
                            }
                        }
                        Intent dashboard = new Intent(LoginActivity.this, MainActivity.class);
                        Bundle taskLists = new Bundle();
                        // In demo mode the parsed lists are ignored and CourseCatalog data is sent
                        // instead. The server response must still parse, or the failure dialog is
                        // shown.
                        if (FennovioApplication.isDemo()) {
                            taskLists.putSerializable("teacher_task_list", CourseCatalog.listCourses(0));
                            taskLists.putSerializable("fennovio_task_list", CourseCatalog.listSummaries(1));
                            taskLists.putSerializable("self_set_task_list", CourseCatalog.listAssignments(4));
                        } else {
                            taskLists.putSerializable("teacher_task_list", teacherTaskList);
                            taskLists.putSerializable("fennovio_task_list", smartAssistantSummaryList);
                            taskLists.putSerializable("self_set_task_list", studentAssessmentList);
                        }
                        // MainActivity receives one extra, task_lists, holding a Bundle with the
                        // three lists under the keys teacher_task_list, fennovio_task_list and
                        // self_set_task_list.
                        dashboard.putExtra("task_lists", taskLists);
                        startActivity(dashboard);
                        // finish removes the login screen from the back stack, so pressing back in
                        // MainActivity does not return here.
                        finish();
                    } catch (JSONException e) {
                        Log.e("LoginActivity", "getTaskList problem in handling JSON response: " + e.getLocalizedMessage());
                        // An answer that cannot be read fails like a failed request.
                        onFailure(statusCode, headers, responseString, e);
                    }
                }
            }
        };
    }

    /**
     * Handles the credential check. On success it stores the tokens, reads the user from the
     * access token's payload and starts the version check.
     */
    private void initLoginHandler() {
        loginResponseHandler = new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.i("LoginActivity", "login onFailure statusCode:" + statusCode);
                Log.i("LoginActivity", "login onFailure responseString:" + responseString);
                if (isPaused) {
                    Log.i("LoginActivity", "Activity is paused");
                } else {
                    // 403 is treated as wrong credentials. Every other code, including 5xx, shows
                    // the server dialog, marked server-down from 500 upward.
                    if (statusCode == 403) {
                        Log.i("LoginActivity", "Invalid credentials");
                        resetLoginState();
                        DialogFragment problemDialogFragment = new CredentialProblemDialogFragment();
                        problemDialogFragment.show(getSupportFragmentManager(), "LoginActivity");
                        problemDialogFragment.setCancelable(true);
                    } else {
                        resetLoginState();
                        ServerDownDialogFragment problemDialogFragment = new ServerDownDialogFragment();
                        if (statusCode >= 500) {
                            problemDialogFragment.setServerDown(true);
                        }
                        problemDialogFragment.show(getSupportFragmentManager(), "LoginActivity");
                        problemDialogFragment.setCancelable(true);
                        if (throwable != null) {
                            Log.i("LoginActivity", "login Throwable: " + throwable.getLocalizedMessage());
                        }
                    }
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.i("LoginActivity", "login onSuccess statusCode:" + statusCode);
                if (isPaused) {
                    Log.i("LoginActivity", "Activity is paused");
                } else {
                    try {
                        JSONObject loginJson = new JSONObject(responseString);
                        // The value is thrown away; the call only makes a response without
                        // tokenExpiry throw JSONException and fail the login.
                        loginJson.getString("tokenExpiry");
                        accessToken = loginJson.getString("accessToken");
                        // Given to ServerClient before the role is checked, so a non-student login
                        // still leaves the token set there.
                        ServerClient.setAccessToken(accessToken);
                        String refreshToken = loginJson.getString("refreshToken");
                        // The refresh token is saved to preferences before the role check, for
                        // every account that gets this far.
                        preferences.edit().putString("refresh_token", refreshToken).apply();
                        // the JWT payload is the second dot-separated part of the access token
                        String jwt = accessToken.split("\\.")[1];
                        Log.i("LoginActivity", "accessToken JSON: " + jwt);
                        // An access token with no dot makes the split above throw
                        // ArrayIndexOutOfBoundsException, a subclass of IndexOutOfBoundsException.
                        // Bad Base64 text throws IllegalArgumentException, and both are caught
                        // below and end in onFailure.
                        byte[] jwtDecodedBytes = Base64.decode(jwt, Base64.DEFAULT);
                        try {
                            // UTF-8 is a charset every Java platform must support. If the catch
                            // below ever ran, it would skip the role check and go straight to the
                            // version request.
                            String jwtAccessTokenDecoded = new String(jwtDecodedBytes, "UTF-8");
                            JSONObject accessTokenDecoded = new JSONObject(jwtAccessTokenDecoded);
                            String uid = accessTokenDecoded.getString("uid");
                            String role = accessTokenDecoded.getString("role");
                            String title = accessTokenDecoded.getString("title");
                            String firstName = accessTokenDecoded.getString("first_name");
                            String lastName = accessTokenDecoded.getString("last_name");
                            String schoolName = accessTokenDecoded.getString("school_name");
                            String schoolAddress = accessTokenDecoded.getString("school_address");
                            // Only the role "student" continues. Any other role restores the
                            // button, shows the connection-problem dialog marked as not a student
                            // account, and returns before the version request.
                            if (role.equals("student")) {
                                preferences.edit().putString("user_id", uid).apply();
                                ServerClient.user = new UserProfile(title, firstName, lastName, schoolName, schoolAddress);
                                Log.i("LoginActivity", "decoded access token: " + jwtAccessTokenDecoded);
                                Log.i("LoginActivity", "decoded refresh token: " + jwtAccessTokenDecoded);
                                Log.i("LoginActivity", "uid: " + uid);
                                Log.i("LoginActivity", "userRole: " + role);
                                Log.i("LoginActivity", "title: " + title);
                                Log.i("LoginActivity", "firstName: " + firstName);
                                Log.i("LoginActivity", "lastName: " + lastName);
                                Log.i("LoginActivity", "schoolName: " + schoolName);
                                Log.i("LoginActivity", "schoolAddress: " + schoolAddress);
                            } else {
                                // User is not student
                                resetLoginState();
                                ProblemConnectingDialogFragment problemConnectingDialogFragment = new ProblemConnectingDialogFragment();
                                problemConnectingDialogFragment.setStudentAccount(false);
                                problemConnectingDialogFragment.setCancelable(true);
                                problemConnectingDialogFragment.show(getSupportFragmentManager(), "LoginActivity");
                                return;
                            }
                        } catch (UnsupportedEncodingException e) {
                            Log.e("LoginActivity", "Problem decoding access token: " + e.getLocalizedMessage());
                        }
                        // The version request takes the token directly along with the app's
                        // version code, and its handler carries the chain on from here.
                        ServerClient.getAssessmentVersionWithToken(accessToken, FennovioApplication.getVersionCode(), versionResponseHandler);

                    } catch (JSONException | IllegalArgumentException | IndexOutOfBoundsException e) {
                        Log.e("LoginActivity", "login problem in handling JSON response: " + e.getLocalizedMessage());
                        // An answer that cannot be read fails like a failed request.
                        onFailure(statusCode, headers, responseString, e);
                    }
                }
            }
        };
    }

    /**
     * Clears the button label while the progress bar shows. resetLoginState puts both back.
     */
    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        loginButton.setText("");
    }

    /**
     * The first child of the content frame is the layout from setContentView, so this must run
     * after that call. It fills the inherited anchorView.
     */
    protected void initRootView() {
        anchorView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Builds the screen, creates the four response handlers and wires the links, buttons and
     * keyboard actions. No request is sent until the user starts a login.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Must run after setContentView so the first content child is the inflated login layout.
        initRootView();

        Log.i("LoginActivity", "onCreate called");

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        usernameEditText = findViewById(R.id.email_text_input_edit_text);
        passwordEditText = findViewById(R.id.password_text_input_edit_text);
        loginButton = findViewById(R.id.login_button);
        classroomModeButton = findViewById(R.id.classroom_mode_button);
        progressBar = findViewById(R.id.submit_answer_progress_bar);
        problemsLoggingInTextView = findViewById(R.id.problems_logging_in_text_view);
        findOutMoreTextView = findViewById(R.id.find_out_more_text_view);
        ScrollView loginScrollView = findViewById(R.id.scroll_view);

        // These only construct handler objects. Their order does not matter, because each reads
        // the others through fields when a callback runs.
        initSuggestedTaskListHandler();
        initTaskListHandler();
        initLoginHandler();
        initVersionHandler();

        resetLoginState();

        // Tries an external app for the forgotten-password page. If no app can handle ACTION_VIEW,
        // the same page opens in WebViewActivity through its webview_url extra.
        problemsLoggingInTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Uri uri = Uri.parse("https://www.study-site.example/forgottenpassword");
                    Intent forgotPassword = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(forgotPassword);
                } catch (ActivityNotFoundException anfe) {
                    Intent forgotPassword = new Intent(LoginActivity.this, WebViewActivity.class);
                    forgotPassword.putExtra("webview_url", "https://www.study-site.example/forgottenpassword");
                    startActivity(forgotPassword);
                }
            }
        });

        // Same fallback as the forgotten-password link: an external viewer first, then the in-app
        // WebViewActivity.
        findOutMoreTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Uri uri = Uri.parse("https://www.study-site.example");
                    Intent fennovioIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(fennovioIntent);
                } catch (ActivityNotFoundException anfe) {
                    Intent studentActivationWebView = new Intent(LoginActivity.this, WebViewActivity.class);
                    studentActivationWebView.putExtra("webview_url", "https://www.study-site.example");
                    startActivity(studentActivationWebView);
                }
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin(v);
            }
        });

        // Opens TeacherLoginActivity without finishing this screen. onResume later refreshes this
        // button's label from the classroom_mode preference.
        classroomModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, TeacherLoginActivity.class);
                startActivity(intent);
            }
        });

        usernameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent key) {
                Log.i("LoginActivity", "email onEditorAction called");
                // && binds tighter than ||, so this is (non-null key and ENTER) or DONE or NEXT.
                // An IME action with a null key event still moves focus to the password field.
                if ((key != null) && (key.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
                    // enter key or IME action pressed
                    Log.i("LoginActivity", "email done pressed");
                    passwordEditText.requestFocus();
                }
                // Returning false lets the system's own editor-action handling run as well.
                return false;
            }
        });

        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent key) {
                Log.i("LoginActivity", "password onEditorAction called");
                // The same condition as on the username field starts a login straight from the
                // keyboard, and validateCredentials still applies.
                if ((key != null) && (key.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
                    // enter key or IME action pressed
                    attemptLogin(view);
                }
                return false;
            }
        });
    }

    @Override
    protected void onPause() {
        // The flag is set before anything else, so a response delivered after this point stops
        // instead of opening dialogs or MainActivity on a paused screen.
        isPaused = true;
        resetLoginState();
        super.onPause();
    }

    @Override
    protected void onResume() {
        isPaused = false;
        // Re-read on every resume, so the label matches the preference as it stands when the
        // screen comes back.
        if (preferences.getBoolean("classroom_mode", false)) {
            classroomModeButton.setText(getString(R.string.classroom_mode_on));
        } else {
            classroomModeButton.setText(getString(R.string.classroom_mode_off));
        }
        super.onResume();
    }

    @Override
    public void onLoginRequired() {

    }

    @Override
    public void onRemindLater() {
        // Resumes the chain where the status check stopped it, with the suggestion request that an
        // ok status would have sent.
        ServerClient.suggestAssessment(FennovioApplication.getSupportedFeatures(), suggestedTaskListResponseHandler);
    }

    @Override
    public void onCloseApp() {
        // Closes only this activity, which ends the login chain.
        finish();
    }

    /**
     * Validates the fields, then sends the login with the stored device id, or first fetches and
     * stores one. The keyboard is hidden once validation passes, on both paths.
     */
    private void attemptLogin(View view) {
        String username = usernameEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        if (validateCredentials(view, username, password)) {
            // A device id saved by an earlier fetch is reused, so the Firebase lookup below runs
            // only while none is stored.
            String deviceId = preferences.getString("device_id", null);
            if (deviceId != null) {
                ServerClient.login(LoginActivity.this, username, password, deviceId, loginResponseHandler);
                showLoading();
            } else {
                Log.w("LoginActivity", "null deviceId");
                // The login waits for the token to arrive, so the progress bar shows only after it
                // does. The keyboard is already hidden by then.
                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w("LoginActivity", "getInstanceId failed: ", task.getException());
                            // Any exception from showing the dialog is logged rather than thrown
                            // out of the Firebase callback, and no login is sent.
                            try {
                                DialogFragment serverDownDialog = new ServerDownDialogFragment();
                                serverDownDialog.show(getSupportFragmentManager(), "LoginActivity");
                                serverDownDialog.setCancelable(true);

                            } catch (Exception ex) {
                                Log.e("LoginActivity", "Problem showing error dialog: " + ex.getLocalizedMessage());
                            }
                            return;
                        }

                        // Get new Instance ID token
                        String newDeviceId = task.getResult().getToken();
                        // Stored before logging in, so later attempts take the faster branch above
                        // even if this login fails.
                        preferences.edit().putString("device_id", newDeviceId).apply();

                        Log.i("LoginActivity", "newDeviceId: " + newDeviceId);
                        ServerClient.login(LoginActivity.this, username, password, newDeviceId, loginResponseHandler);
                        showLoading();
                    }

                });
            }
            hideKeyboard(view);
        }
    }

    /**
     * Clears focus from both fields and hides the soft keyboard using the window token of the view
     * that started the login.
     */
    private void hideKeyboard(View view) {
        usernameEditText.clearFocus();
        passwordEditText.clearFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Returns true only when both fields are non-empty and the username is not an e-mail address
     * by TextFormatHelper.isEmail. Each rejection shows its own message and sends no request.
     */
    private boolean validateCredentials(View view, String username, String password) {
        boolean validLogin = true;
        // An empty field in either box is checked first. Username "" with any password gives the
        // snackbar, not the format dialog.
        if ((password.length() == 0) || (username.length() == 0)) {
            Snackbar snackbar = Snackbar.make(view, getResources().getString(R.string.no_password), Snackbar.LENGTH_LONG);
            snackbar.show();
            validLogin = false;
        } else if (TextFormatHelper.isEmail(username)) {
            // an e-mail address is not an accepted login format
            SingleButtonDialogFragment singleButtonDialogFragment = new SingleButtonDialogFragment();
            singleButtonDialogFragment.setTitle(getResources().getString(R.string.invalid_login_format));
            singleButtonDialogFragment.setMessage(getResources().getString(R.string.invalid_login_message));
            singleButtonDialogFragment.show(getSupportFragmentManager(), "LoginActivity");
            validLogin = false;
        }
        return validLogin;
    }

}
