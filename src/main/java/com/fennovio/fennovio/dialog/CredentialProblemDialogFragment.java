/*
 * Shows a custom-layout alert whose OK text view only dismisses it; it sends nothing back to the
 * host activity and keeps no state across recreation.
 */
package com.fennovio.fennovio.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fennovio.fennovio.R;

public class CredentialProblemDialogFragment extends BaseDialogFragment {

	private TextView okTextView;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_credential_problem, null);
		builder.setView(view);

		// The layout must contain ok_text_view, otherwise the lookup returns null and attaching
		// the click listener throws.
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
