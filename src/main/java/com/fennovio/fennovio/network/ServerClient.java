package com.fennovio.fennovio.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.Base64;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import com.fennovio.fennovio.model.UserProfile;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state here is static, so one HTTP client, one access token and one user profile are shared
 * by every caller in the process.
 */
public class ServerClient {
    private static AsyncHttpClient client = new AsyncHttpClient();
    private static String accessToken;
    public static UserProfile user;
/**
     * -------------------------------------------------------------------------------------------
     * REQUEST METHODS
     * -------------------------------------------------------------------------------------------
     */

    /**
     * Get route for downloading information from server
     *
     * @param relativeUrl    The resource URL
     * @param requestParams  The parameters for the get request
     * @param responseHandler Where to send the response
     */
    public static void get(String relativeUrl,
                           RequestParams requestParams,
                           AsyncHttpResponseHandler responseHandler) {
        // The API version is requested on every call rather than once, in both get and post.
        client.addHeader("Accept", "application/json;version=2");
        client.get(relativeUrl, requestParams, responseHandler);
    }

    /**
     * Post route for sending information to server
     *
     * @param relativeUrl    The resource URL
     * @param body           The request body, can be null if there are no body parameters
     * @param responseHandler Where to send the response
     */
    public static void post(final Context context,
                            String relativeUrl,
                            final StringEntity body,
                            final AsyncHttpResponseHandler responseHandler) {
        client.addHeader("Accept", "application/json;version=2");
        client.post(context, relativeUrl, body, "application/json", responseHandler);
    }

    /**
     * This clears the three preference keys refreshSession needs, so after logout refreshSession
     * reports failure without sending a request.
     */
    public static void logout(final Context context) {
        client.removeAllHeaders();
        user = null;
        accessToken = null;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().remove("refresh_token").apply();
        preferences.edit().remove("user_id").apply();
        preferences.edit().remove("device_id").apply();
    }

    public static String getAccessToken() {
        return accessToken;
    }

    public static void setAccessToken(final String accessToken) {
        ServerClient.accessToken = accessToken;
    }

    /**
     * -------------------------------------------------------------------------------------------
     * AUTHORIZATION
     * -------------------------------------------------------------------------------------------
     */

    public static void addHeader(final String name,
                                 final String value) {
        client.addHeader(name, value);
    }

    /**
     * Authorization goes through this method before allowing any other calls to the server.
     *
     * @param context        Context of the caller (so that the HTTP client knows what to cancel
     *                       in the event of an app shutdown)
     * @param username       Username given by user
     * @param password       Password given by user
     * @param responseHandler Where to send the response
     */
    public static void login(Context context,
                             String username,
                             String password,
                             String deviceId,
                             AsyncHttpResponseHandler responseHandler) {
        Log.i("ServerClient", "login called");

        // If either preference is set, classroomMode is sent as the string "true" rather than a
        // JSON boolean. If both are unset it is sent as "false".
        final boolean classroomMode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("classroom_mode", false);
        final boolean notificationsDisabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notifications_disabled_by_user", false);

        // Build the JSON with JSONObject so that quotes in the credentials are escaped, then convert to StringEntity
        StringEntity entity = null;
        try {
            final JSONObject json = new JSONObject();
            json.put("username", username);
            json.put("password", password);
            json.put("deviceId", deviceId);
            json.put("classroomMode", String.valueOf(classroomMode || notificationsDisabled));
            // UTF-8, as submitAnswer and the feedback calls, so any character of the credentials
            // arrives as typed.
            entity = new StringEntity(json.toString(), "UTF-8");
        } catch (Exception error) {
            Log.e("ServerClient", error.toString());
        }

        // Send request
        post(context, "https://api.quiz-service.example/authorise", entity, responseHandler);
    }

    /**
     * Sends refreshToken, userId and deviceId to obtain a new access token
     *
     */
    public static void refreshSession(final Context context, final ServerCallback callback) {
        Log.i("ServerClient", "refresh called");

        // if null context, report failure and return
        if (context == null) {
            callback.onFailure();
            return;
        }



        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String storedRefreshToken = prefs.getString("refresh_token", null);
        String storedUserId = prefs.getString("user_id", null);
        String storedDeviceId = prefs.getString("device_id", null);

        // Check values are good before trying to refresh.
        if (storedRefreshToken != null && storedUserId != null && storedDeviceId != null) {
            // refresh returns a new JSON web token
            final String json = "{" + "\"userId\":" + "\"" + storedUserId + "\"," + "\"deviceId\":" + "\"" + storedDeviceId + "\"," + "\"refreshToken\":" + "\"" + storedRefreshToken + "\"" + "}";

            // Convert JSON to StringEntity
            StringEntity entity = null;
            // The stored values are inserted unescaped, so they must not contain double quotes or
            // backslashes if the body is to stay valid JSON.
            try {
                entity = new StringEntity(json);
            } catch (UnsupportedEncodingException error) {
                Log.e("ServerClient", error.toString());
            }

            // Send refresh post request
            post(context, "https://api.quiz-service.example/refresh", entity, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.i("ServerClient", "refresh onFailure statusCode:" + statusCode);
                    Log.i("ServerClient", "refresh onFailure responseString:" + responseString);

                    // Probably tried to refresh with invalid credentials
                    if (statusCode == 401) {
                        Log.i("ServerClient", "Token not authorized");
                    }
                    if (throwable != null) {
                        Log.e("ServerClient", "refresh Throwable: " + throwable.getLocalizedMessage());
                    }

                    callback.onFailure();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    Log.i("ServerClient", "refresh onSuccess statusCode:" + statusCode);

                    // Refresh was successful
                    try {
                        final JSONObject responseJSON = new JSONObject(responseString);
                        final String accessToken = responseJSON.getString("accessToken");
                        setAccessToken(accessToken);
                        client.addHeader("Authorization", "Bearer " + accessToken);
                    } catch (JSONException error) {
                        Log.i("ServerClient", "Problem with access token JSON: " + error.getLocalizedMessage());
                        callback.onFailure();
                        return;
                    }

                    // The payload is decoded before the callback is told of the success, so a
                    // callback that reads user or the stored user_id sees the new values. Any
                    // error inside this try, decoding included, is only logged.
                    String text = null;
                    try {
                        // The token payload is base64 encoded
                        byte[] data = Base64.decode(responseString.split("\\.")[1], Base64.DEFAULT);
                        text = new String(data, "UTF-8");
                        final JSONObject payloadObject = new JSONObject(text);
                        // store user object
                        final String uid = payloadObject.getString("uid");
                        final String userRole = payloadObject.getString("role");
                        final String title = payloadObject.getString("title");
                        final String firstName = payloadObject.getString("first_name");
                        final String lastName = payloadObject.getString("last_name");
                        final String schoolName = payloadObject.getString("school_name");
                        final String schoolAddress = payloadObject.getString("school_address");

                        // The stored user_id is replaced by the uid from the token payload, and
                        // the next refresh sends that value.
                        prefs.edit().putString("user_id", uid).apply();

                        user = new UserProfile(title, firstName, lastName, schoolName, schoolAddress);

                        // log values for debugging
                        Log.i("ServerClient", "decoded access token: " + text);
                        Log.i("ServerClient", "uid: " + uid);
                        Log.i("ServerClient", "userRole: " + userRole);
                        Log.i("ServerClient", "title: " + title);
                        Log.i("ServerClient", "firstName: " + firstName);
                        Log.i("ServerClient", "lastName: " + lastName);
                        Log.i("ServerClient", "schoolName: " + schoolName);
                        Log.i("ServerClient", "schoolAddress: " + schoolAddress);

                    } catch (Exception error) {
                        Log.e("ServerClient", "Problem decoding refresh token: " + error.getLocalizedMessage());
                    }
                    callback.onSuccess();
                }
            });
        } else {
            if (storedRefreshToken == null) {
                Log.i("ServerClient", "null refresh token");
            } else if (storedUserId == null) {
                Log.i("ServerClient", "null user Id");
            } else {  // storedDeviceId == null
                Log.i("ServerClient", "null deviceId");
            }
            // A missing value reports failure without any network request.
            callback.onFailure();
        }
    }

    /**
     * Get an assessment version, authorising with the given token
     *
     * @param bearerToken Access token to authorise with
     * @param assessmentId The assessment version to be returned, if authorized by the token
     * @param responseHandler Where to send the response
     */
    public static void getAssessmentVersionWithToken(String bearerToken, int assessmentId, AsyncHttpResponseHandler responseHandler) {
        // This request authenticates with the given token instead of the one obtained by
        // refreshSession.
        client.addHeader("Authorization", "Bearer " + bearerToken);
        get("https://api.quiz-service.example/api/assessment/version/android/" + assessmentId, null, responseHandler);
    }

    /**
     * -------------------------------------------------------------------------------------------
     * ASSESSMENTS
     * -------------------------------------------------------------------------------------------
     */

    /**
     * Request an assessment version
     *
     * @param assessmentId    The assessment version to be returned
     * @param responseHandler Where to send the response
     */
    public static void getAssessmentVersion(int assessmentId,
                                            AsyncHttpResponseHandler responseHandler) {
        get("https://api.quiz-service.example/api/assessment/version/android/" + assessmentId, null, responseHandler);
    }

    /**
     * Request the progress of an attempt
     *
     * @param assessmentAttemptId The attempt whose progress is requested
     * @param responseHandler     Where to send the response
     */
    public static void getAttemptProgress(int assessmentAttemptId,
                                          AsyncHttpResponseHandler responseHandler) {
        get("https://api.quiz-service.example/api/attempt/" + assessmentAttemptId + "/progress", null, responseHandler);
    }

    /**
     * -------------------------------------------------------------------------------------------
     * ATTEMPTS
     * -------------------------------------------------------------------------------------------
     */

    /**
     * Download information about the user's attempts.
     *
     * @param responseHandler Where to send the response
     */
    public static void getAttempts(AsyncHttpResponseHandler responseHandler) {
        get("https://api.quiz-service.example/api/attempt", null, responseHandler);
    }

    /**
     * Request the information for just one attempt
     *
     * @param attemptId       The attempt to be downloaded
     * @param responseHandler Where to send the response
     */
    public static void getAttempt(int attemptId,
                                  AsyncHttpResponseHandler responseHandler) {
        get("https://api.quiz-service.example/api/attempt/" + attemptId, null, responseHandler);
    }

    public static void createAttempt(Context context, int assessmentId, AsyncHttpResponseHandler responseHandler) {
        // Try building the JSON manually
        final String json = "{" + "\"assessment\":" + "\"" + assessmentId + "\"" + "}";
        // The id is sent as a JSON string, so assessment 42 gives {"assessment":"42"}.
        Log.i("ServerClient", "Json: " + json);

        // Convert to StringEntity
        StringEntity entity = null;
        try {
            entity = new StringEntity(json);
        } catch (UnsupportedEncodingException error) {
            Log.e("ServerClient", error.toString());
        }

        post(context, "https://api.quiz-service.example/api/attempt", entity, responseHandler);
    }


    /**
     * -------------------------------------------------------------------------------------------
     * ANSWERS
     * -------------------------------------------------------------------------------------------
     */

    /**
     * Send an answer to the server for determining correctness.
     *
     * @param context             Context of the caller (so that the HTTP client knows what to cancel
     *                            in the event of an app shutdown)
     * @param assessmentAttemptId The assessment that this attempt is for
     * @param questionId          The question in the assessment that this attempt is for
     * @param responseHandler     Where to send the response
     */
    public static void submitAnswer(final Context context,
                                    final int assessmentAttemptId,
                                    final int questionId,
                                    final String answer,
                                    final AsyncHttpResponseHandler responseHandler) {

        JSONObject json = new JSONObject();
        StringEntity entity = null;

        try {
            // JSONObject escapes the answer. A null answer removes the key, so the body is then
            // {}.
            json.put("givenAnswer", answer);
            entity = new StringEntity(json.toString(), "UTF-8");
        } catch (Exception error) {
            Log.e("ServerClient", error.toString());
        }

        // For attempt 12 and question 3 the path ends in /api/attempt/12/question/3/answer.
        String relativeUrl = "https://api.quiz-service.example/api/attempt/" + assessmentAttemptId
                + "/question/" + questionId + "/answer";
        Log.i("ServerClient", "url: " + relativeUrl);
        post(context, relativeUrl, entity, responseHandler);
    }

    /**
     * Send a review of an answer given in an attempt.
     *
     * @param context             Context of the caller
     * @param assessmentAttemptId The attempt that the answer belongs to
     * @param answerId            The answer being reviewed
     * @param feedback            The review text
     * @param responseHandler     Where to send the response
     */
    public static void submitAnswerReview(final Context context,
                                          final int assessmentAttemptId,
                                          final int answerId,
                                          final String feedback,
                                          final AsyncHttpResponseHandler responseHandler) {
        JSONObject json = new JSONObject();
        StringEntity entity = null;

        try {
            // A null feedback leaves the key out, giving {}.
            json.put("feedback", feedback);
            entity = new StringEntity(json.toString(), "UTF-8");
        } catch (Exception error) {
            Log.e("ServerClient", error.toString());
        }

        post(context, "https://api.quiz-service.example/api/attempt/" + assessmentAttemptId + "/answer/" + answerId + "/review", entity, responseHandler);
    }

    /**
     * Send personlised feedback from 'what went well, what went badly, improvement strategy' section
     *
     * @param context             Context of the caller (so that the HTTP client knows what to cancel
     *                            in the event of an app shutdown)
     * @param assessmentAttemptId The assessment that this attempt is for
     * @param feedbackLikeSum     What went well
     * @param feedbackDislikeSum  What went badly
     * @param feedbackImprovement The improvement action
     * @param responseHandler     Where to send the response
     */
    public static void submitFeedback(final Context context,
                                      final int assessmentAttemptId,
                                      final String feedbackLikeSum,
                                      final String feedbackDislikeSum,
                                      final String feedbackImprovement,
                                      final AsyncHttpResponseHandler responseHandler) {
        JSONObject json = new JSONObject();
        StringEntity entity = null;

        try {
            // Null texts drop their keys from the body. The server's field names differ from the
            // parameter names.
            json.put("whatWentWell", feedbackLikeSum);
            json.put("whatWentBadly", feedbackDislikeSum);
            json.put("improvementAction", feedbackImprovement);
            entity = new StringEntity(json.toString(), "UTF-8");
        } catch (Exception error) {
            Log.e("ServerClient", error.toString());
        }

        String relativeUrl = "https://api.quiz-service.example/api/attempt/" + assessmentAttemptId + "/feedback";
        post(context, relativeUrl, entity, responseHandler);
    }

    /**
     * Values must be in the format of the API
     *
     * @param features Feature names
     * @param responseHandler Where to send the response
     */
    public static void suggestAssessment(final List<String> features, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("features", features);
        get("https://api.quiz-service.example/api/assessment/suggest", params, responseHandler);
    }

    /**
     * Request a new practice assessment generated from a seed.
     *
     * @param context         Context of the caller
     * @param seed            The seed for the assessment
     * @param responseHandler Where to send the response
     */
    public static void createAssessment(Context context, String seed, AsyncHttpResponseHandler responseHandler) {
        // Try building the JSON manually
        final String json = "{" + "\"seed\":" + "\"" + seed + "\"" + "}";
        // The seed is inserted unescaped, so "abc" gives {"seed":"abc"}, and a seed containing a
        // double quote or backslash yields invalid JSON.
        Log.i("ServerClient", "Json: " + json);

        // Convert to StringEntity
        StringEntity entity = null;
        try {
            entity = new StringEntity(json);
        } catch (UnsupportedEncodingException error) {
            Log.e("ServerClient", error.toString());
        }

        // Submit new assessment request
        post(context, "https://api.quiz-service.example/api/assessment", entity, responseHandler);
    }

}
