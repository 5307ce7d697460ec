/*
 * Explains a connection problem according to which kind of account was detected, set by
 * setStudentAccount before the dialog shows. The flag is saved and restored across recreation,
 * then selects both the title and the message. For a student account OK also finishes the host
 * activity; otherwise it only closes the dialog.
 */
package com.fennovio.fennovio.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fennovio.fennovio.R;

public class ProblemConnectingDialogFragment extends BaseDialogFragment {

    private TextView okTextView;
    private TextView titleTextView;
    private TextView messageTextView;
    /**
     * Defaults to false, so without the setter the teacher-account texts appear.
     */
    private boolean studentAccount;

    public void setStudentAccount(boolean studentAccount) {
        this.studentAccount = studentAccount;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("student_account", studentAccount);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog recreated by the system gets back what its setters were given.
        if (savedInstanceState != null) {
            studentAccount = savedInstanceState.getBoolean("student_account");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_problem_connecting, null);
        builder.setView(view);

        okTextView = (TextView) view.findViewById(R.id.ok_text_view);
        titleTextView = (TextView) view.findViewById(R.id.title_text_view);
        messageTextView = (TextView) view.findViewById(R.id.message_text_view);

        if (studentAccount) {
            titleTextView.setText(R.string.student_account_detected_title);
            messageTextView.setText(R.string.student_account_detected_message);
        } else {
            titleTextView.setText(R.string.teacher_account_detected_title);
            messageTextView.setText(R.string.teacher_account_detected_message);
        }

        okTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Dismiss runs first in both branches; for a student account the activity that
                // showed the dialog is then finished as well.
                if (studentAccount) {
                    dismiss();

                    getActivity().finish();
                } else {
                    dismiss();
                }

            }
        });

        return builder.create();
    }
}
