/*
 * Prompts for an app update in one of two modes set by setForceUpgrade: an optional update that
 * offers a remind-later choice, or a required one whose second button closes the app. The flag is
 * saved and restored across recreation. The host activity must implement VersionUpgradeListener,
 * which receives the remind or close choice. The advice link opens a web page in WebViewActivity
 * and leaves the dialog open.
 */
package com.fennovio.fennovio.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fennovio.fennovio.R;
import com.fennovio.fennovio.Web.WebViewActivity;

public class VersionUpgradeDialogFragment extends BaseDialogFragment {

    /**
     * Assigned from the host activity in onCreateDialog, replacing any value set on it beforehand.
     */
    public VersionUpgradeListener listener;

    private TextView titleTextView;
    private TextView messageTextView;
    private TextView remindTextView;
    private TextView adviceTextView;

    private boolean forceUpgrade;

    public void setForceUpgrade(boolean forceUpgrade) {
        this.forceUpgrade = forceUpgrade;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("force_upgrade", forceUpgrade);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog recreated by the system gets back what its setters were given.
        if (savedInstanceState != null) {
            forceUpgrade = savedInstanceState.getBoolean("force_upgrade");
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        listener = (VersionUpgradeListener) getActivity();
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_version_upgrade, null);
        builder.setView(view);

        adviceTextView = (TextView) view.findViewById(R.id.advice_text_view);
        remindTextView = (TextView) view.findViewById(R.id.remind_text_view);
        titleTextView = (TextView) view.findViewById(R.id.title_text_view);
        messageTextView = (TextView) view.findViewById(R.id.message_text_view);

        // Forced mode relabels the remind button as close; in optional mode that button keeps its
        // layout label.
        if (forceUpgrade) {
            remindTextView.setText(R.string.close_app);
            titleTextView.setText(R.string.update_needed_title);
            messageTextView.setText(R.string.update_needed_message);
        } else {
            titleTextView.setText(R.string.update_available_title);
            messageTextView.setText(R.string.update_available_message);
        }

        remindTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode decides the callback: forced calls onCloseApp, optional calls
                // onRemindLater, and both then dismiss.
                if (forceUpgrade) {
                    listener.onCloseApp();
                } else {
                    listener.onRemindLater();
                }

                dismiss();
            }
        });

        adviceTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page address goes in the webview_url extra; there is no dismiss, so the
                // dialog is still open when the user comes back.
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("webview_url", "https://support.google.com/googleplay/answer/113412");
                startActivity(intent);
            }
        });

        return builder.create();
    }

    /**
     * Exactly one of these methods is called per tap on the remind button.
     */
    public interface VersionUpgradeListener {
        void onRemindLater();
        void onCloseApp();
    }
}
