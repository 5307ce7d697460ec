/*
 * Collects a free-text disagreement from the user and passes it to a DisagreeSubmitListener that
 * the caller supplies through setListener, not through the host activity. The send text view turns
 * purple while the input holds text and grey while it is empty. A tap on send submits only
 * non-empty text and then closes the dialog. The keyboard is asked to appear as soon as the dialog
 * shows.
 */
package com.fennovio.fennovio.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.fennovio.fennovio.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class DisagreeDialogFragment extends BaseDialogFragment {

    private TextView cancelTextView;
    private TextView sendTextView;
    private TextInputEditText messageInput;

    /**
     * Set only through setListener and used only when send is tapped with non-empty text.
     */
    private DisagreeSubmitListener listener;

    /**
     * Receives the text exactly as typed, including any leading or trailing spaces.
     */
    public interface DisagreeSubmitListener {
        void submitDisagreement(String disagreement);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_disagree, null);
        builder.setView(view);

        cancelTextView = (TextView) view.findViewById(R.id.cancel_text_view);
        sendTextView = (TextView) view.findViewById(R.id.send_text_view);
        messageInput = (TextInputEditText) view.findViewById(R.id.message_text_input_edit_text);
        ConstraintLayout dialogLayout = (ConstraintLayout) view.findViewById(R.id.constraint_layout);
        TextInputLayout messageInputLayout = (TextInputLayout) view.findViewById(R.id.message_text_input_layout);

        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();

            }
        });

        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Logs the edit position and sizes for each change; these values do not affect the
                // colour chosen below.
                Log.i("DisagreeDialogFrag", "start: " + start);
                Log.i("DisagreeDialogFrag", "before: " + before);
                Log.i("DisagreeDialogFrag", "count: " + count);

                // Only length is checked, so a single space counts as text: typing "a" gives
                // length 1 and purple, and deleting it gives 0 and grey.
                if (s.length() > 0) {
                    sendTextView.setTextColor(getResources().getColor(R.color.purple_pop_up));
                } else {
                    sendTextView.setTextColor(getResources().getColor(R.color.grey));
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        sendTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String disagreement = messageInput.getText().toString();

                // Empty input does nothing and leaves the dialog open; whitespace-only input still
                // passes because only length is tested.
                if (disagreement.length() != 0) {
                    // The listener is called before dismiss, so the caller receives the text
                    // before the dialog closes.
                    listener.submitDisagreement(disagreement);

                    dismiss();
                }

            }
        });

        final Dialog dialog = builder.create();
        // Focus on the message field plus SOFT_INPUT_STATE_VISIBLE on the dialog window make the
        // keyboard open with that field ready when the dialog first shows.
        messageInput.requestFocus();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return dialog;
    }

    public void setListener(DisagreeSubmitListener listener) {
        this.listener = listener;
    }
}
