/*
 * Asks the user whether to leave the current test, or in skip-review mode whether to skip writing
 * a review, and reports an exit to the host activity. The host must implement ExitTestListener,
 * because onCreateDialog casts getActivity() to it. setSkipReview must be called before the dialog
 * is shown; the flag is written in onSaveInstanceState and read back when the dialog is recreated.
 */
package com.fennovio.fennovio.dialog;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fennovio.fennovio.R;

public class ExitTestDialogFragment extends BaseDialogFragment {

    private TextView continueTestTextView;
    private TextView exitTestTextView;
    private TextView exitTestTitleTextView;
    private TextView exitTestMessageTextView;

    private ExitTestListener listener;

    /**
     * When true, all four texts get the review wording; when false, the texts defined in the
     * layout stay.
     */
    private boolean skipReview;

    public interface ExitTestListener {
        /**
         * Called only from the exit button, and before the dialog is dismissed.
         */
        public void onExitTest();
    }

    public void setSkipReview(boolean skipReview) {
        this.skipReview = skipReview;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("skip_review", skipReview);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog recreated by the system gets back what its setters were given.
        if (savedInstanceState != null) {
            skipReview = savedInstanceState.getBoolean("skip_review");
        }
        // Throws ClassCastException if the hosting activity does not implement ExitTestListener.
        listener = (ExitTestListener) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_exit_test, null);
        builder.setView(view);

        continueTestTextView = (TextView) view.findViewById(R.id.continue_test_text_view);
        exitTestTextView = (TextView)view.findViewById(R.id.exit_test_text_view);
        exitTestTitleTextView = (TextView)view.findViewById(R.id.exit_test_title_text_view);
        exitTestMessageTextView = (TextView)view.findViewById(R.id.exit_test_message_text_view);

        Resources resources = getResources();

        // Only the labels change: continue still just dismisses and exit still calls onExitTest in
        // either mode.
        if (skipReview) {
            exitTestTitleTextView.setText(resources.getString(R.string.skip_review_title));
            exitTestMessageTextView.setText(resources.getString(R.string.skip_review_question));
            continueTestTextView.setText(resources.getString(R.string.write_review));
            exitTestTextView.setText(resources.getString(R.string.skip_review));
        }

        continueTestTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();

            }
        });

        exitTestTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                listener.onExitTest();

                dismiss();

            }
        });

        return builder.create();
    }

}
