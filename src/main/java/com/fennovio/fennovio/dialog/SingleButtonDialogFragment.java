/*
 * Generic one-button dialog: setTitle and setMessage supply its text before it is shown, both are
 * saved and restored on recreation, and the message is parsed as HTML. If the host activity
 * implements SingleButtonListener it is told of the tap; otherwise the button only dismisses.
 */
package com.fennovio.fennovio.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fennovio.fennovio.R;

public class SingleButtonDialogFragment extends BaseDialogFragment {

    private TextView titleTextView;
    private TextView messageTextView;
    private TextView okTextView;
    private SingleButtonListener listener;

    /**
     * Rendered through Html.fromHtml, so tags such as <b> appear as formatting rather than as
     * literal text.
     */
    private String message;
    private String title;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putString("message", message);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog recreated by the system gets back what its setters were given.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            message = savedInstanceState.getString("message");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_single_button, null);
        builder.setView(view);

        // Optional callback: the instanceof check lets any activity host this dialog without
        // implementing the interface.
        if (getActivity() instanceof SingleButtonListener) {
            listener = (SingleButtonListener) getActivity();
        }
        okTextView = (TextView) view.findViewById(R.id.ok_text_view);
        titleTextView = (TextView) view.findViewById(R.id.title_text_view);
        messageTextView = (TextView) view.findViewById(R.id.message_text_view);

        titleTextView.setText(title);
        messageTextView.setText(Html.fromHtml(message));

        okTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null when the activity is not a SingleButtonListener, in which case the tap only
                // closes the dialog.
                if (listener != null) {
                    listener.onButtonClick();
                }

                dismiss();
            }
        });

        return builder.create();
    }

    public interface SingleButtonListener {
        void onButtonClick();
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
