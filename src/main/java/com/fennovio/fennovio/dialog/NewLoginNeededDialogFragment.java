/*
 * Tells the user that a new login is needed; OK calls onLoginRequired on the host activity, which
 * must implement NewLoginListener, and then dismisses.
 */
package com.fennovio.fennovio.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fennovio.fennovio.R;

public class NewLoginNeededDialogFragment extends BaseDialogFragment {

    private TextView okTextView;

    private NewLoginListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        listener = (NewLoginListener) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_new_login_needed, null);
        builder.setView(view);

        okTextView = (TextView) view.findViewById(R.id.ok_text_view);

        okTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Runs on every OK tap; closing the dialog by back or an outside touch dismisses
                // it without this call.
                listener.onLoginRequired();

                dismiss();

            }
        });

        return builder.create();
    }

    public interface NewLoginListener {
        void onLoginRequired();
    }
}
