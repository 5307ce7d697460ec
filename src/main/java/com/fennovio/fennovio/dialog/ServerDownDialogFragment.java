/*
 * Reuses the problem-connecting layout and, when setServerDown(true) was called, replaces its
 * title and message with the server-down texts. The flag survives recreation through the saved
 * state; OK only dismisses.
 */
package com.fennovio.fennovio.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fennovio.fennovio.R;

public class ServerDownDialogFragment extends BaseDialogFragment {

    private TextView okTextView;
    private TextView titleTextView;
    private TextView messageTextView;
    private boolean serverDown;

    public void setServerDown(boolean serverDown) {
        this.serverDown = serverDown;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("server_down", serverDown);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog recreated by the system gets back what its setters were given.
        if (savedInstanceState != null) {
            serverDown = savedInstanceState.getBoolean("server_down");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Uses the same layout as ProblemConnectingDialogFragment, so with serverDown false the
        // title and message are whatever that layout defines.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_problem_connecting, null);
        builder.setView(view);

        okTextView = (TextView) view.findViewById(R.id.ok_text_view);
        titleTextView = (TextView) view.findViewById(R.id.title_text_view);
        messageTextView = (TextView) view.findViewById(R.id.message_text_view);

        // There is no else branch: false leaves the layout texts unchanged.
        if(serverDown) {
            titleTextView.setText(R.string.server_down_title);
            messageTextView.setText(R.string.server_down_message);
        }

        okTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();

            }
        });

        return builder.create();
    }
}
