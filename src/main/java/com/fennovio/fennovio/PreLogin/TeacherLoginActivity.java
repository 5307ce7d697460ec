/*
 * Handles teacher sign-in. The login button, or Enter, Done or Next in the password field,
 * validates the inputs, obtains a device id from prefs or Firebase and sends the credentials
 * through ServerClient.login with loginCallback. A successful reply's access token is stored in
 * ServerClient and its payload is decoded for role and uid: a student role shows a problem dialog
 * and stays here, and any other role saves uid as user_id and opens ClassroomModeActivity. A 403
 * shows a credential dialog and other failures a server-down dialog. The paused flag, toggled by
 * onPause and onResume, keeps late results from touching the UI while the screen is backgrounded.
 */
package com.fennovio.fennovio.PreLogin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.loopj.android.http.Base64;
import com.loopj.android.http.TextHttpResponseHandler;

import com.fennovio.fennovio.Notification.NotificationFilterActivity;
import com.fennovio.fennovio.R;
import com.fennovio.fennovio.dialog.CredentialProblemDialogFragment;
import com.fennovio.fennovio.dialog.ProblemConnectingDialogFragment;
import com.fennovio.fennovio.dialog.ServerDownDialogFragment;
import com.fennovio.fennovio.network.ServerClient;
import com.fennovio.fennovio.util.WindowUtils;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherLoginActivity extends NotificationFilterActivity {

    private TextInputEditText usernameInput;
    private TextInputEditText passwordInput;
    private TextView loginView;
    private TextView cancelView;
    private ProgressBar progressBar;

    private SharedPreferences prefs;

    /**
     * True between onPause and onResume; loginCallback and the device-id fetch check it before
     * showing dialogs or starting activities.
     */
    private boolean paused;

    /**
     * Created with the activity and reused for every login attempt, including those sent from the
     * Firebase callback in onLoginClicked.
     */
    private TextHttpResponseHandler loginCallback = new TextHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            Log.i("TeacherLoginActivity","teacher login onFailure statusCode:"+statusCode);
            Log.i("TeacherLoginActivity","teacher login onFailure responseString:"+responseString);

            if (paused) {
                Log.i("TeacherLoginActivity","Activity is paused");
            } else {
                // 403 is treated as wrong credentials; every other status, including an unreadable
                // success reply passed in from onSuccess, shows the server-down dialog, flagged as
                // server down only for 500 and above, so 503 sets the flag while 404 and 200 do
                // not.
                if (statusCode == 403) {
                    Log.i("TeacherLoginActivity","Invalid credentials");
                    progressBar.setVisibility(View.INVISIBLE);
                    CredentialProblemDialogFragment credentialProblemDialogFragment = new CredentialProblemDialogFragment();
                    credentialProblemDialogFragment.show(getSupportFragmentManager(), "TeacherLoginActivity");
                    credentialProblemDialogFragment.setCancelable(true);
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                    ServerDownDialogFragment serverDownDialogFragment = new ServerDownDialogFragment();
                    if (statusCode >= 500) serverDownDialogFragment.setServerDown(true);
                    serverDownDialogFragment.show(getSupportFragmentManager(), "TeacherLoginActivity");
                    serverDownDialogFragment.setCancelable(true);

                    if (throwable != null) {
                        Log.i("TeacherLoginActivity", "login Throwable: "+throwable.getLocalizedMessage());
                    }
                }
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {

            Log.i("TeacherLoginActivity","teacher login onSuccess statusCode:"+statusCode);

            if (paused) {
                Log.i("TeacherLoginActivity","Activity is paused");
            } else {
                try {
                    // The reply must carry accessToken, and it is handed to ServerClient before
                    // the role is checked.
                    JSONObject parentObject = new JSONObject(responseString);
                    String accessToken = parentObject.getString("accessToken");
                    ServerClient.setAccessToken(accessToken);
                    // The token is split on dots and its second part is Base64-decoded as UTF-8
                    // JSON holding role and uid, as in a JWT payload; a token with no dot throws
                    // IndexOutOfBoundsException, which the outer catch handles.
                    String[] split = accessToken.split("\\.");
                    byte[] data = Base64.decode(split[1], Base64.DEFAULT);
                    try {
                        String decoded = new String(data, "UTF-8");
                        JSONObject jsonObject = new JSONObject(decoded);
                        String userRole = jsonObject.getString("role");
                        String userID = jsonObject.getString("uid");

                        // A student account may not use this screen: the spinner is hidden, the
                        // student variant of the problem dialog is shown, and the return keeps the
                        // user here.
                        if (userRole.equals("student")) {
                            progressBar.setVisibility(View.INVISIBLE);
                            ProblemConnectingDialogFragment problemDialogFragment = new ProblemConnectingDialogFragment();
                            problemDialogFragment.setStudentAccount(true);
                            problemDialogFragment.setCancelable(true);
                            problemDialogFragment.show(getSupportFragmentManager(), "TeacherLoginActivity");
                            return;
                        } else {
                            prefs.edit().putString("user_id", userID).apply();
                        }
                    } catch (UnsupportedEncodingException e) {
                        Log.e("TeacherLoginActivity", "Problem decoding access token: " + e.getLocalizedMessage());
                    }

                    Intent intent = new Intent(TeacherLoginActivity.this, ClassroomModeActivity.class);
                    startActivity(intent);
                    finish();

                } catch (JSONException | IllegalArgumentException | IndexOutOfBoundsException e) {
                    Log.e("TeacherLoginActivity","login problem in handling JSON response: "+e.getLocalizedMessage());
                    // An answer that cannot be read fails like a failed request.
                    onFailure(statusCode, headers, responseString, e);
                }
            }
        }
    };

    /**
     * Stores the first child of the content frame in anchorView; it must run after setContentView
     * so that child exists.
     */
    protected void initContentView() {
        ViewGroup contentView = ((ViewGroup) findViewById(android.R.id.content));
        anchorView = contentView.getChildAt(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_login);

        WindowUtils.setStatusBarColor(this, R.color.white);
        WindowUtils.setLightStatusBar(this, true);

        initContentView();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        usernameInput = (TextInputEditText) findViewById(R.id.username_text_input_edit_text);
        passwordInput = (TextInputEditText) findViewById(R.id.password_text_input_edit_text);
        loginView = (TextView) findViewById(R.id.login_text_view);
        cancelView = (TextView) findViewById(R.id.cancel_text_view);
        progressBar = (ProgressBar)findViewById(R.id.submit_answer_progress_bar);

        // The spinner starts hidden and is shown only once a login request has been sent.
        progressBar.setVisibility(View.INVISIBLE);

        loginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLoginClicked(view);
            }
        });

        // Enter, Done or Next in the username field moves focus to the password field; returning
        // false lets the default editor handling run as well.
        usernameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.i("TeacherLoginActivity","email onEditorAction called");
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT ) {

                    Log.i("TeacherLoginActivity","email done pressed");
                    // Done was pressed.  Focus in password
                    passwordInput.requestFocus();
                }
                return false;
            }
        });

        // The same keys in the password field submit the form, passing this field as the view used
        // for the Snackbar and for hiding the keyboard.
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.i("TeacherLoginActivity","password onEditorAction called");
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT ) {

                    onLoginClicked(v);
                }
                return false;
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        paused = false;
        // Hides the spinner on return, so a request left running while backgrounded does not leave
        // it visible; a response that arrived while paused was only logged.
        progressBar.setVisibility(View.INVISIBLE);
        super.onResume();
    }

    /**
     * Reads both fields and sends the login only after validateInputs passes; the keyboard is
     * hidden right away, even while the device id may still be fetched.
     */
    private void onLoginClicked(View view) {
        final String username = usernameInput.getText().toString();
        final String password = passwordInput.getText().toString();
        if (validateInputs(view, username, password)) {
            // The device id is cached in prefs. When absent, it is fetched from Firebase, saved,
            // and only then is the login sent. If that fetch fails, no login request is sent at
            // all and the problem-connecting dialog shows.
            String deviceId = prefs.getString("device_id", null);
            if (deviceId != null) {
                ServerClient.login(this, username, password, deviceId, loginCallback);
                progressBar.setVisibility(View.VISIBLE);
            } else {
                Log.w("TeacherLoginActivity", "null deviceId");
                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w("TeacherLoginActivity", "getInstanceId failed: ", task.getException());
                            if (!paused) {
                                // Shows the server-down dialog without the server-down flag, and
                                // only when not paused; the spinner was never shown on this path.
                                new ServerDownDialogFragment().show(getSupportFragmentManager(), "TeacherLoginActivity");
                            }
                            return;
                        }

                        String deviceId = task.getResult().getToken();
                        // Caches the token under device_id so later attempts skip the Firebase
                        // fetch and send at once.
                        prefs.edit().putString("device_id", deviceId).apply();

                        Log.i("TeacherLoginActivity", "newDeviceId: " + deviceId);
                        ServerClient.login(TeacherLoginActivity.this, username, password, deviceId, loginCallback);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                });
            }
            hideKeyboard(view);
        }
    }

    /**
     * Clears focus from both fields, then hides the soft keyboard using the window token of the
     * view that triggered the login.
     */
    private void hideKeyboard(View view) {
        usernameInput.clearFocus();
        passwordInput.clearFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private boolean validateInputs(View view, String username, String password) {
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(username).matches()) {
            Snackbar snackbar = Snackbar.make(view, getResources().getString(R.string.invalid_email), Snackbar.LENGTH_LONG);
            snackbar.show();
            return false;
        }
        if (password.length() == 0 || password == null) {
            Snackbar snackbar = Snackbar.make(view, getResources().getString(R.string.no_password), Snackbar.LENGTH_LONG);
            snackbar.show();
            return false;
        }
        return true;
    }

    @Override
    public void onLoginRequired() {

    }
}
