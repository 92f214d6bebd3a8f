/*
 * Shows a non-cancelable alert whose title and message come from fragment arguments, and sends the
 * host activity a back press when the user taps OK or the dialog is cancelled. A flag stored in
 * the arguments is read into needCheckError when the dialog is built, so callers can query it
 * afterwards.
 */
package com.galtelix.roar.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class MessageDialogFragment extends DialogFragment {
    public static final String TAG = "a";
    /**
     * Stays false until onCreateDialog runs, so getNeedCheckError reports false before then even
     * if true was passed.
     */
    private boolean needCheckError;

    /**
     * Values go into the arguments bundle, which the framework restores when it re-creates the
     * fragment.
     */
    public static MessageDialogFragment newInstance(String dialogTitle, String message, boolean isNeedCheckError) {
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_TITLE", dialogTitle);
        bundle.putString("PARAM_MESSAGE", message);
        bundle.putBoolean("PARAM_IS_NEED_CHECK_ERROR", isNeedCheckError);
        messageDialogFragment.setArguments(bundle);
        return messageDialogFragment;
    }

    public boolean getNeedCheckError() {
        return this.needCheckError;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancel is handled the same way as OK, by a back press on the activity.
        this.getActivity().onBackPressed();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = this.getArguments();
        this.needCheckError = arguments.getBoolean("PARAM_IS_NEED_CHECK_ERROR", false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder
                .setMessage(arguments.getString("PARAM_MESSAGE"))
                .setTitle(arguments.getString("PARAM_TITLE"))
                .setCancelable(false)
                .setIcon(0)
                .setPositiveButton(this.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog dismisses itself after the click; the back press then acts on
                        // the host activity.
                        MessageDialogFragment.this.getActivity().onBackPressed();
                    }
                });
        return builder.create();
    }

}
