/*
 * Offers retry or exit after an image download failure and reports the choice to the host
 * activity, which must implement ImageDownloadFailListener. Each button calls its listener method
 * first and then dismisses the dialog.
 */
package com.fennovio.fennovio.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fennovio.fennovio.R;

public class ImageDownloadFailDialogFragment extends BaseDialogFragment {

    private TextView tryAgainTextView;
    private TextView exitTestTextView;

    private ImageDownloadFailListener listener;

    /**
     * Extends ExitTestListener, so one activity implementation can serve both this dialog's exit
     * button and ExitTestDialogFragment.
     */
    public interface ImageDownloadFailListener extends ExitTestDialogFragment.ExitTestListener {
        public void onRetry();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Throws ClassCastException if the activity does not implement this interface.
        listener = (ImageDownloadFailListener) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_image_download_fail, null);
        builder.setView(view);

        tryAgainTextView = (TextView) view.findViewById(R.id.try_again_text_view);
        exitTestTextView = (TextView)view.findViewById(R.id.exit_test_text_view);

        tryAgainTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                listener.onRetry();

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
