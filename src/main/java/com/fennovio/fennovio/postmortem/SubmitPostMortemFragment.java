/*
 * Shows the end-of-quiz screen: a header from the task, a score built from the host's correct and
 * incorrect counts, and an exit button. When the task is a QuizResult it also offers three
 * feedback fields, whose text is captured on submit and sent with ServerClient.submitFeedback; for
 * any other task the feedback views are hidden. The shared submitCallback handles the reply: it
 * restores the button on errors, refreshes the session and resends on 401, and passes the final
 * text to actions.showReviewSubmitted. The wentWell, wentBadly and improvement fields carry the
 * captured text from the click to the callback, retries included.
 */
package com.fennovio.fennovio.postmortem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.loopj.android.http.TextHttpResponseHandler;

import com.fennovio.fennovio.R;
import com.fennovio.fennovio.TaskFragment;
import com.fennovio.fennovio.network.ServerCallback;
import com.fennovio.fennovio.network.ServerClient;
import com.fennovio.fennovio.model.quiz.QuizBase;
import com.fennovio.fennovio.model.quiz.QuizResult;
import com.google.android.material.snackbar.Snackbar;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmitPostMortemFragment extends TaskFragment {

  private ConstraintLayout wentWellLayout;
  private ConstraintLayout wentBadlyLayout;
  private ConstraintLayout improveLayout;
  private ConstraintLayout submitLayout;

  private TextView wentWellText;
  private TextView wentBadlyText;
  private TextView improveText;
  private AppCompatEditText wentWellEditText;
  private AppCompatEditText wentBadlyEditText;
  private AppCompatEditText improveEditText;

  /**
   * Filled on each submit click from the three edit texts. The failure callback reads them again
   * for the demo display and for the resend after a 401.
   */
  private String wentWell;
  private String wentBadly;
  private String improvement;

  private AppCompatButton submitButton;
  private ProgressBar submitProgressBar;

  private TextView headerText;

  private AppCompatButton exitTestButton;

  private TextView scoreTotalText;
  private TextView scorePercentText;

  public static SubmitPostMortemFragment newInstance(
          QuizBase task,
          TaskActions actions) {
    // Both fields are assigned on the instance before it is attached: onCreateView reads task, and
    // populateScore and every listener read actions.
    SubmitPostMortemFragment fragment = new SubmitPostMortemFragment();
    fragment.task = task; //QuizResult if teacher and QuizBase if student
    fragment.actions = actions;
    return fragment;
  }

  //Finishes the activity if no task was provided to the fragment
  protected boolean finishIfMissingTask() {
    // Returning true makes onCreateView hand back the bare inflated view before any findViewById
    // or listener setup, so none of the view fields are bound.
    if (task == null) {
      getActivity().finish();
      return true;
    }
    return false;
  }

  /**
   * Clears focus from all three fields, then hides the soft keyboard using the window token of the
   * clicked view; flag 0 requests no special hide behaviour.
   */
  protected void hideKeyboard(View v) {
    wentWellEditText.clearFocus();
    wentBadlyEditText.clearFocus();
    improveEditText.clearFocus();
    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
            Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(v.getWindowToken(),0);
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

      View view = inflater.inflate(R.layout.fragment_submit_review, container, false);

    //Stops if task missing
    if (finishIfMissingTask()) {
      return view;
    }

    //Loads fragment given that task is available
    headerText = (TextView) view.findViewById(R.id.header_text_view);
    exitTestButton = (AppCompatButton) view.findViewById(R.id.exit_test_button);
    wentWellText = (TextView) view.findViewById(R.id.went_well_text_view);
    wentBadlyText = (TextView) view.findViewById(R.id.went_badly_text_view);
    improveText = (TextView) view.findViewById(R.id.improve_text_view);
    wentWellEditText = (AppCompatEditText) view.findViewById(R.id.went_well_edit_text);
    wentBadlyEditText = (AppCompatEditText) view.findViewById(R.id.went_badly_edit_text);
    improveEditText = (AppCompatEditText) view.findViewById(R.id.improve_edit_text);
    submitButton = (AppCompatButton) view.findViewById(R.id.submit_button);
    submitProgressBar = (ProgressBar) view.findViewById(R.id.submit_progress_bar);
    submitLayout = (ConstraintLayout) view.findViewById(R.id.submit_constraint_layout);
    scoreTotalText = (TextView) view.findViewById(R.id.score_total_text_view);
    scorePercentText = (TextView) view.findViewById(R.id.score_percent_text_view);
    wentWellLayout = (ConstraintLayout) view.findViewById(R.id.went_well_constraint_layout);
    wentBadlyLayout = (ConstraintLayout) view.findViewById(R.id.went_badly_constraint_layout);
    improveLayout = (ConstraintLayout) view.findViewById(R.id.improve_constraint_layout);

    // Wired before the QuizResult branch, so the close action is available whether or not the
    // feedback form is shown.
    exitTestButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        actions.onCloseClicked();
      }
    });

    //Sets header text and score
    headerText.setText(this.task.getRunningHeader());
    // Runs for both branches, so every task shows its score.
    populateScore();

    //Displays submit component; otherwise hides components
    if(task instanceof QuizResult){
      Log.i("SubmitPostMortemFrag","TeacherTask");
      // The spinner stays invisible until a submission is in flight.
      submitProgressBar.setVisibility(View.INVISIBLE);
      submitButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          //Retrieves data from the postmortem fragment
          hideKeyboard(v);
          wentWell = wentWellEditText.getText().toString();
          wentBadly = wentBadlyEditText.getText().toString();
          improvement = improveEditText.getText().toString();
          // The button text is cleared and the spinner shown before validation. The empty-fields
          // branch below puts both back.
          submitButton.setText("");
          submitProgressBar.setVisibility(View.VISIBLE);
          //Submits only if at least one field has feedback
          if(hasFeedback(wentWell, wentBadly, improvement)){
            // The same three strings and submitCallback are reused if a 401 leads to a resend.
            ServerClient.submitFeedback(getActivity(), task.getId(), wentWell, wentBadly, improvement, submitCallback);
          }
          else{
            Snackbar.make(v, getResources().getString(R.string.please_submit_feedback), Snackbar.LENGTH_LONG).show();
            submitButton.setText(getResources().getString(R.string.submit));
            submitProgressBar.setVisibility(View.INVISIBLE);
            Log.i("SubmitPostMortemFrag", "Fields empty");
          }
        }
      });

      //For scrolling the edit text fields
      wentWellEditText.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          // Once a field holds more than 130 characters, the parent is asked not to intercept
          // touches so the field itself can scroll. On ACTION_UP that request is released so the
          // outer container scrolls again. ACTION_MASK strips the pointer-index bits before the
          // compare, and returning false leaves normal EditText handling in place.
          if (v.getId() == R.id.went_well_edit_text) {
            if(wentWellEditText.getText() != null && wentWellEditText.getText().length() > 130) {
              v.getParent().requestDisallowInterceptTouchEvent(true);
              if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                v.getParent().requestDisallowInterceptTouchEvent(false);
              }
            }
          }
          return false;
        }
      });
      // Same 130-character rule as the first field.
      wentBadlyEditText.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          if (v.getId() == R.id.went_badly_edit_text) {
            if(wentBadlyEditText.getText() != null && wentBadlyEditText.getText().length() > 130) {
              v.getParent().requestDisallowInterceptTouchEvent(true);
              if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                v.getParent().requestDisallowInterceptTouchEvent(false);
              }
            }
          }
          return false;
        }
      });
      // Same 130-character rule as the first field.
      improveEditText.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          if (v.getId() == R.id.improve_edit_text) {
            if(improveEditText.getText() != null && improveEditText.getText().length() > 130) {
              v.getParent().requestDisallowInterceptTouchEvent(true);
              if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                v.getParent().requestDisallowInterceptTouchEvent(false);
              }
            }
          }
          return false;
        }
      });
    }
    else{
      hideViews();
    }
    return view;
  }

  /**
   * GONE removes the labels, field layouts, button and spinner from the layout so they take no
   * space; the header, score and exit button stay visible.
   */
  private void hideViews() {
    wentBadlyText.setVisibility(View.GONE);
    improveText.setVisibility(View.GONE);
    wentWellText.setVisibility(View.GONE);
    submitButton.setVisibility(View.GONE);
    submitProgressBar.setVisibility(View.GONE);
    wentWellLayout.setVisibility(View.GONE);
    wentBadlyLayout.setVisibility(View.GONE);
    improveLayout.setVisibility(View.GONE);
  }

  private boolean hasFeedback(String wentWell, String wentBadly, String improvement) {
    // Checks length, not content, so ("", "", " ") counts as feedback because a single space has
    // length 1. The strings come from toString and are never null here.
    return wentWell.length() != 0 || wentBadly.length() != 0 || improvement.length() != 0;
  }

  private void populateScore() {
    int correctTotal = actions.getCorrectCount();
    // Total is correct plus incorrect. For example, 7 correct and 2 incorrect give 9 questions,
    // and 700.0 / 9 = 77.78, which rounds to 78. With both counts at 0 the division yields NaN,
    // and Math.round(NaN) gives 0, so the screen shows 0%.
    int questionTotal = actions.getIncorrectCount() + correctTotal;
    int percentage = (int)Math.round( ((double)correctTotal * 100) / questionTotal );

    // The percent sign is appended after formatting the localized string.
    scorePercentText.setText(String.format(getResources().getString(R.string.result_percent), percentage) + "%");
    scoreTotalText.setText(String.format(getResources().getString(R.string.result_correct_incorrect),
            correctTotal, questionTotal));
  }

  /**
   * A single handler instance serves the first submit and every resend. Each 401 triggers another
   * session refresh, and that chain ends only on success, a non-401 error, a refresh failure or a
   * pause.
   */
  private TextHttpResponseHandler submitCallback = new TextHttpResponseHandler() {
    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
      Log.i("SubmitPostMortemFrag", "submitPostMortem onFailure statusCode:" + statusCode);
      Log.i("SubmitPostMortemFrag", "submitPostMortem onFailure responseString:" + responseString);
      if (throwable != null) {
        Log.i("SubmitPostMortemFrag", "submitPostMortem Throwable: " + throwable.getLocalizedMessage());
      }
      // While the host reports paused, the reply is only logged, and the blank button with its
      // spinner is left as it was.
      if (actions.isPaused()) {
        Log.i("SubmitPostMortemFrag", "Activity is paused");
      } else if (actions.isDemo()) {
        submitLayout.setVisibility(View.INVISIBLE);
        actions.showReviewSubmitted(wentWell,wentBadly,improvement);
      } else if( statusCode == 401 ) {
        // On a successful refresh the feedback is resent unless the host paused meanwhile. A
        // failed refresh goes to onRefreshTokenExpired.
        ServerClient.refreshSession(getActivity(), new ServerCallback() {
          @Override
          public void onSuccess() {
            Log.i("SubmitPostMortemFrag", "SubmitPostMortemFragment onRefresh called");
            if (actions.isPaused()) {
              Log.i("SubmitPostMortemFrag", "onRefresh SubmitPostMortemFragment is paused");
            } else { //retry:
              ServerClient.submitFeedback(getActivity(), task.getId(), wentWell, wentBadly, improvement, submitCallback);
            }
          }
          @Override
          public void onFailure() {
            Log.i("SubmitPostMortemFrag", "SubmitPostMortemFragment onFailure called");
            if (actions.isPaused()) {
              Log.i("SubmitPostMortemFrag", "onFailure SubmitPostMortemFragment is paused");
            } else {
              actions.onRefreshTokenExpired();
            }
          }
        });
      } else if(statusCode >= 500) {
        //ERROR CODE
        submitProgressBar.setVisibility(View.INVISIBLE);
        submitButton.setText(R.string.submit);
        // Server-side errors (500 and up) restore the button and open info dialog 888; every other
        // non-401 status opens dialog 777 instead.
        actions.showInfoDialog(888);
      } else {
        //ERROR CODE
        submitProgressBar.setVisibility(View.INVISIBLE);
        submitButton.setText(R.string.submit);
        actions.showInfoDialog(777);
      }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
      Log.i("SubmitPostMortemFrag", "submitPostMortem onSuccess statusCode:" + statusCode);
      Log.i("SubmitPostMortemFrag", "submitPostMortem onSuccess responseString:" + responseString);
      // As in onFailure, a paused host gets no UI change.
      if (actions.isPaused()) {
        Log.i("SubmitPostMortemFrag", "Activity is paused");
      } else { //success
        try {
          // The reply is read as a JSON object, and the three server-returned strings are
          // displayed rather than the local ones. getString throws if any key is missing; that
          // error is only logged, leaving the spinner and submit area as they were.
          JSONObject resultObj = new JSONObject(responseString);
          String wentWellStr = resultObj.getString("whatWentWell");
          String wentBadlyStr = resultObj.getString("whatWentBadly");
          String improveStr = resultObj.getString("improvementAction");
          Log.i("SubmitPostMortemFrag", "whatWentWell: "+wentWellStr);
          Log.i("SubmitPostMortemFrag", "whatWentBadly: "+wentBadlyStr);
          Log.i("SubmitPostMortemFrag", "improvementAction: "+improveStr);
          // INVISIBLE hides the submit area but keeps its space in the layout.
          submitLayout.setVisibility(View.INVISIBLE);
          actions.showReviewSubmitted(wentWellStr, wentBadlyStr, improveStr);
        } catch (JSONException exc) {
          Log.e("SubmitPostMortemFrag", "submitPostMortem problem in handling JSON response: " + exc.getLocalizedMessage());
        }
      }
    }
  };

}
