/*
 * Reports a failed submission and chooses its title and message from an integer error code set
 * with setErrorCode. The code, custom message and answer list are set before the dialog shows,
 * written in onSaveInstanceState and restored on recreation. The host activity must implement
 * SubmissionFailureListener, because the OK button may call back into it before dismissing.
 */
package com.fennovio.fennovio.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fennovio.fennovio.R;
import com.fennovio.fennovio.model.TopicSummary;

import java.io.Serializable;
import java.util.List;

public class SubmissionFailureDialogFragment extends BaseDialogFragment {

    private TextView titleTextView;
    private TextView messageTextView;
    private TextView okTextView;

    /**
     * Defaults to 0, which falls into the final else and shows the post-mortem failure message.
     */
    private int errorCode;
    private String customMessage;
    /**
     * Saved with putSerializable, so the list given to setAnswers must itself be Serializable, for
     * example an ArrayList, or the cast in onSaveInstanceState throws.
     */
    private List<TopicSummary> answers;
    private SubmissionFailureListener listener;

    public interface SubmissionFailureListener {
        void resubmitAnswers(List<TopicSummary> answers);
        void onAlreadyFinished();
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setCustomMessage(String customMessage) {
        this.customMessage = customMessage;
    }

    public void setAnswers(List<TopicSummary> answers) {
        this.answers = answers;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("error_code", errorCode);
        outState.putString("custom_message", customMessage);
        outState.putSerializable("answers", (Serializable) answers);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog recreated by the system gets back what its setters were given.
        if (savedInstanceState != null) {
            errorCode = savedInstanceState.getInt("error_code");
            customMessage = savedInstanceState.getString("custom_message");
            answers = (List<TopicSummary>) savedInstanceState.getSerializable("answers");
        }
        // Throws ClassCastException if the hosting activity does not implement
        // SubmissionFailureListener.
        listener = (SubmissionFailureListener)getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_submission_failure, null);
        builder.setView(view);

        okTextView = (TextView) view.findViewById(R.id.ok_text_view);
        messageTextView = (TextView) view.findViewById(R.id.message_text_view);
        titleTextView = (TextView) view.findViewById(R.id.title_text_view);

        // Codes 888, 444 and 333 set both title and message; 555, 666 and 999 change only the
        // message and keep the layout title. For example, 999 shows customMessage exactly as
        // given.
        if (errorCode == 888) {
            titleTextView.setText(R.string.server_down_title);
            messageTextView.setText(R.string.server_down_message);
        } else if (errorCode == 555) {
            messageTextView.setText(R.string.answer_submission_failure_message);
        } else if (errorCode == 666) {
            messageTextView.setText(R.string.disagreement_submission_failure_message);
        } else if (errorCode == 999) {
            messageTextView.setText(customMessage);
        } else if (errorCode == 444) {
            titleTextView.setText(R.string.already_answered);
            messageTextView.setText(R.string.duplicate_answer_message);
        } else if (errorCode == 333) {
            titleTextView.setText(R.string.already_finished);
            messageTextView.setText(R.string.already_finished_message);
        } else {
            messageTextView.setText(R.string.post_mortem_submission_failure_message);
        }

        okTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only 444 resends the stored answers and only 333 calls onAlreadyFinished; every
                // other code just dismisses.
                if (errorCode == 444) {
                    listener.resubmitAnswers(answers);
                } else if (errorCode == 333) {
                    listener.onAlreadyFinished();
                }
                dismiss();
            }
        });

        return builder.create();
    }
}
