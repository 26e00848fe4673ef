/*
 * Builds a generic AlertDialog from string arguments and forwards button clicks and dismissal to
 * the parent fragment as ConfirmDialogListener calls. Each call is tagged with a request code and
 * an extra bundle taken from the same arguments. Title, message and each of the three buttons
 * appear only when their key holds a string, so the caller decides which buttons exist. The parent
 * must be a fragment implementing the listener, so the dialog has to be shown through that
 * fragment's child fragment manager. Otherwise the callback throws and the exception is only
 * printed.
 */
package com.gk.electrician.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

public class ConfirmDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    public static final String KEY_DIALOG_TITLE = "key_dialog_title";
    public static final String KEY_DIALOG_TEXT = "key_dialog_text";
    public static final String KEY_DIALOG_POSITIVE_BUTTON_TEXT = "key_positive_button_text";
    public static final String KEY_DIALOG_NEGATIVE_BUTTON_TEXT = "key_negative_button_text";
    public static final String KEY_DIALOG_NEUTRAL_BUTTON_TEXT = "key_neutral_button_text";
    /**
     * Integer the parent uses to tell apart several dialogs it may show; defaults to
     * REQUEST_CODE_UNSPECIFIED.
     */
    public static final String KEY_DIALOG_REQUEST_CODE = "key_dialog_request_code";
    /**
     * Optional Bundle handed back with every callback, so the caller can attach its own context.
     */
    public static final String KEY_DIALOG_REQUEST_EXTRA = "key_dialog_request_extra";
    /**
     * Reported when no request code was given.
     */
    public static final int REQUEST_CODE_UNSPECIFIED = -1;
    /**
     * Cached in onCreate so the click handler and onDismiss read the same bundle; it is null when
     * no arguments were set, and every reader checks for that.
     */
    private Bundle arguments;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arguments = getArguments();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // With no arguments the dialog has no title, message or buttons.
        if (arguments != null) {
            String title = arguments.getString(KEY_DIALOG_TITLE);
            if (title != null)
                builder.setTitle(title);
            String dialogText = arguments.getString(KEY_DIALOG_TEXT);
            if (dialogText != null)
                builder.setMessage(dialogText);
            String posButtonText = arguments.getString(KEY_DIALOG_POSITIVE_BUTTON_TEXT);
            if (posButtonText != null)
                builder.setPositiveButton(posButtonText, this);
            String negButtonText = arguments.getString(KEY_DIALOG_NEGATIVE_BUTTON_TEXT);
            if (negButtonText != null)
                builder.setNegativeButton(negButtonText, this);
            String neutralButtonText = arguments.getString(KEY_DIALOG_NEUTRAL_BUTTON_TEXT);
            if (neutralButtonText != null)
                builder.setNeutralButton(neutralButtonText, this);
        }
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Without arguments the callbacks receive code -1 and a null extra.
        int requestCode = REQUEST_CODE_UNSPECIFIED;
        Bundle extra = null;
        if (arguments != null) {
            requestCode = arguments.getInt(KEY_DIALOG_REQUEST_CODE, REQUEST_CODE_UNSPECIFIED);
            extra = arguments.getBundle(KEY_DIALOG_REQUEST_EXTRA);
        }
        // The value identifies which button was pressed; any other value is ignored.
        switch (i) {
            case DialogInterface.BUTTON_POSITIVE:
                // dismiss is reached only if the cast and the callback complete without throwing.
                try {
                    ((ConfirmDialogListener) getParentFragment())
                            .onConfirmButtonClicked(requestCode, extra);
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                try {
                    ((ConfirmDialogListener) getParentFragment())
                            .onCancelButtonClicked(requestCode, extra);
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                try {
                    ((ConfirmDialogListener) getParentFragment())
                            .onNeutralButtonClicked(requestCode, extra);
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every close, by a button, back press or touch outside, and passes the same code
        // and extra so the parent can tell which dialog closed.
        super.onDismiss(dialog);
        int requestCode = REQUEST_CODE_UNSPECIFIED;
        Bundle extra = null;
        if (arguments != null) {
            requestCode = arguments.getInt(KEY_DIALOG_REQUEST_CODE, REQUEST_CODE_UNSPECIFIED);
            extra = arguments.getBundle(KEY_DIALOG_REQUEST_EXTRA);
        }
        try {
            ((ConfirmDialogListener) getParentFragment())
                    .onDismiss(requestCode, extra);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The parent fragment implements this; onDismiss follows whichever button callback fired.
     */
    public interface ConfirmDialogListener {
        void onConfirmButtonClicked(int requestCode, Bundle extra);
        void onCancelButtonClicked(int requestCode, Bundle extra);
        void onNeutralButtonClicked(int requestCode, Bundle extra);
        void onDismiss(int requestCode, Bundle extra);
    }
}
