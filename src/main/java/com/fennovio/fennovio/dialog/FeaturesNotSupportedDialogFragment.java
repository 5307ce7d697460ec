/*
 * Tells the user that some features are unavailable, with a message that depends on whether an
 * update is available. The flag comes from setUpdateAvailable, is written to the saved state and
 * read back on recreation, and selects the message while the dialog is built; OK only dismisses.
 */
package com.fennovio.fennovio.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fennovio.fennovio.R;

public class FeaturesNotSupportedDialogFragment extends BaseDialogFragment {

    private TextView okTextView;
    private TextView messageTextView;
    /**
     * Defaults to false, so a dialog shown without calling the setter uses the go-to-website
     * message.
     */
    private boolean updateAvailable;

    public void setUpdateAvailable(boolean updateAvailable) {
        this.updateAvailable = updateAvailable;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("update_available", updateAvailable);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog recreated by the system gets back what its setters were given.
        if (savedInstanceState != null) {
            updateAvailable = savedInstanceState.getBoolean("update_available");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_features_not_supported, null);
        builder.setView(view);

        TextView titleTextView = (TextView) view.findViewById(R.id.title_text_view);
        messageTextView = (TextView) view.findViewById(R.id.message_text_view);
        okTextView = (TextView) view.findViewById(R.id.ok_text_view);

        // True selects the update-available text and false the go-to-website text; the title stays
        // as the layout defines it.
        if (updateAvailable) {
            messageTextView.setText(R.string.features_not_supported_update_available);
        } else {
            messageTextView.setText(R.string.features_not_supported_go_to_website);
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
