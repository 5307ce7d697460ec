/*
 * Shows a fixed notifications-disabled message from its layout, with an OK text view that only
 * dismisses; it has no callback and no saved state.
 */
package com.fennovio.fennovio.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fennovio.fennovio.R;

public class NotificationsDisabledDialogFragment extends BaseDialogFragment {

    private TextView okTextView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_notifications_disabled, null);
        builder.setView(view);

        // No text is set in code, so all wording shown comes from the layout.
        okTextView = (TextView) view.findViewById(R.id.ok_text_view);

        okTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();

            }
        });

        return builder.create();
    }
}
