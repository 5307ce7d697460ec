/*
 * Caps the dialog window's width through WindowUtils.limitWindowWidth each time the dialog resumes
 * and after every configuration change, so every subclass gets the same width limit.
 */
package com.fennovio.fennovio.dialog;

import android.content.res.Configuration;

import androidx.fragment.app.DialogFragment;

import com.fennovio.fennovio.util.WindowUtils;

public class BaseDialogFragment extends DialogFragment {

    @Override
    public void onResume() {
        super.onResume();

        WindowUtils.limitWindowWidth(getDialog().getWindow(), getActivity());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Runs again here because a rotation or resize can change the width that is available.
        WindowUtils.limitWindowWidth(getDialog().getWindow(), getActivity());
    }
}
