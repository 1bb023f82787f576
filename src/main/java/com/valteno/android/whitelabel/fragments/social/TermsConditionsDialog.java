/*
 * Shows the terms text in a themed dialog with a title and a dismiss button. onCreate sets the
 * theme before the dialog exists, and onCreateView inflates the layout, fills it through setupView
 * and then sets the dialog's title.
 */
package com.valteno.android.whitelabel.fragments.social;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.go.abclocal.kfsn.android.weather.R;

import unnamed.AssetTextLoader;
import unnamed.ResourceUtil;
import unnamed.UiUtils;

public class TermsConditionsDialog extends DialogFragment {
    public static TermsConditionsDialog newInstance() {
        return new TermsConditionsDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final int dialogStyle = UiUtils.getDialogTheme();
        // setStyle has to run here, before the dialog is created, or the theme does not take
        // effect.
        setStyle(DialogFragment.STYLE_NORMAL, dialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final int LAYOUT_ID = R.layout.dialog_termsconditions;
        final View view = inflater.inflate(LAYOUT_ID, container);

        setupView(view);

        final String dialogTitle = ResourceUtil.getString(R.string.termsLabel);
        getDialog().setTitle(dialogTitle);

        return view;
    }

    private void setupView(final View v) {
        final TextView termsTV = (TextView) v.findViewById(R.id.textView);
        AssetTextLoader.loadInto("text/terms.txt", termsTV);
        // ScrollingMovementMethod lets the TextView scroll its own text when the terms are taller
        // than the view.
        termsTV.setMovementMethod(new ScrollingMovementMethod());

        final View okButton = v.findViewById(R.id.buttonDismiss);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() closes the dialog and also removes this fragment from the fragment
                // manager it was shown with.
                dismiss();
            }
        });
    }
}
