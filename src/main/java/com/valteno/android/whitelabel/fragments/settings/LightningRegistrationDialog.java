package com.valteno.android.whitelabel.fragments.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.go.abclocal.kfsn.android.weather.R;

import unnamed.ThemeUtils;
import unnamed.EmailValidator;

/**
 * Dialog that lets the user enter an email address before registering for
 * lightning alerts. It reports back to the {@link WHTSettingsFragment} set
 * as its target fragment.
 */
public class LightningRegistrationDialog extends DialogFragment {
    private EditText emailInput;

    public static LightningRegistrationDialog newInstance() {
        return new LightningRegistrationDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, ThemeUtils.getDialogTheme());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_lightning_registration, container);
        bindButtons(view);
        return view;
    }

    /**
     * show() must come after this receives a WHTSettingsFragment, because bindButtons reads the
     * target fragment while the view is created. Only a WHTSettingsFragment is taken; the fragment
     * manager keeps it, so a dialog recreated by the system finds it again.
     */
    @Override
    public void setTargetFragment(Fragment fragment, int requestCode) {
        if (fragment instanceof WHTSettingsFragment) {
            super.setTargetFragment(fragment, requestCode);
        }
    }

    private void bindButtons(View view) {
        // The fragment is captured once, so both buttons act on whichever fragment was set when
        // the view was built.
        final WHTSettingsFragment fragment = (WHTSettingsFragment) getTargetFragment();
        emailInput = (EditText) view.findViewById(R.id.email);
        Button cancelButton = (Button) view.findViewById(R.id.buttonCancel);
        Button registerButton = (Button) view.findViewById(R.id.buttonRegister);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the toggle so it does not stay indeterminate after a cancel.
                fragment.resetLightningToggle();
                dismiss();
            }
        });
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a valid address subscribes. An invalid one shows a message and resets the
                // toggle, and the dialog closes either way.
                if (EmailValidator.isValid(emailInput.getText())) {
                    fragment.onEmailAccepted();
                } else {
                    CharSequence text = "Invalid email address";
                    Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
                    toast.show();
                    fragment.resetLightningToggle();
                }
                dismiss();
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
