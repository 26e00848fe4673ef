/*
 * Shows the level-completed dialog with the play time and click count, and passes its two button
 * clicks to the hosting activity. A caller creates it with newInstance and then calls
 * setDialogTextBasedOnGameStats, which stores both formatted lines in the arguments bundle.
 * onCreateDialog later reads that bundle into the inflated layout, so the stats must be set before
 * the dialog is built. The host activity must implement LevelCompletedDialogListener, which
 * onAttach checks. onDetach clears the listener, and the instance is retained across configuration
 * changes.
 */
package com.gk.electrician.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.gk.electrician.R;

public class LevelCompletedDialogFragment extends DialogFragment
        implements DialogInterface.OnClickListener {

    private static final String KEY_MESSAGE_TIME = "message_time";
    private static final String KEY_MESSAGE_CLICKS = "message_clicks";

    private LevelCompletedDialogListener listener;

    public static LevelCompletedDialogFragment newInstance() {
        LevelCompletedDialogFragment dialog = new LevelCompletedDialogFragment();
        Bundle args = new Bundle();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance alive across configuration changes, so the stats stored in its
        // arguments and the listener reference survive a rotation.
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        // Removes onDismiss events when the retained fragment's view is being destroyed.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Fails fast with a message naming the host class if the activity cannot receive
            // button callbacks.
            listener = (LevelCompletedDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getName()
                    + " must implement " + LevelCompletedDialogListener.class.getName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Set dialog text based on gained game statistics.
     * @param res Resources used to get string from locale.
     * @param timePlay Time that player spend to solve the puzzle.
     * @param countClicks Number of player's clicks.
     */
    public void setDialogTextBasedOnGameStats(Resources res, long timePlay, int countClicks) {
        StringBuilder timeBuilder = new StringBuilder();
        timeBuilder.append(res.getString(R.string.dialog_level_completed_time));

        // Converts milliseconds to whole minutes and leftover whole seconds, dropping any
        // remaining milliseconds. For example, 125400 ms gives 125 s, so minutes is 2 and secs is
        // 5.
        long minutes = timePlay / 1000 / 60;
        long secs = timePlay / 1000 - minutes * 60;
        // Pads single-digit seconds with a leading zero, so the 2 minutes 5 seconds example prints
        // as "2:05".
        timeBuilder.append("   ").append(minutes).append(":").append(secs < 10 ? "0" : "").append(secs);

        StringBuilder clicksBuilder = new StringBuilder();
        clicksBuilder.append(res.getString(R.string.dialog_level_completed_clicks));
        clicksBuilder.append("   ").append(countClicks);

        // Replaces the whole arguments bundle, so calling this again overwrites both messages.
        Bundle args = new Bundle();
        args.putString(KEY_MESSAGE_TIME, timeBuilder.toString());
        args.putString(KEY_MESSAGE_CLICKS, clicksBuilder.toString());
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // If the stats were never set, both strings are null.
        String messageTime = getArguments().getString(KEY_MESSAGE_TIME);
        String messageClicks = getArguments().getString(KEY_MESSAGE_CLICKS);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View custom = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_level_completed, null);

        TextView textTime = custom.findViewById(R.id.dialog_level_completed_time_text);
        textTime.setText(messageTime);

        TextView textClicks = custom.findViewById(R.id.dialog_level_completed_clicks_text);
        textClicks.setText(messageClicks);

        builder.setView(custom);
        // Both buttons use this fragment as their listener, and onClick tells them apart by the
        // which value.
        builder.setPositiveButton(R.string.dialog_level_completed_load_next, this);
        builder.setNeutralButton(R.string.dialog_level_completed_choose_difficulty, this);

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == Dialog.BUTTON_POSITIVE) {
            if (listener != null)
                listener.onPositiveButtonClick();

            // Dismisses even when no listener is attached, so the dialog always closes on a button
            // press.
            dismiss();
        } else if (which == Dialog.BUTTON_NEUTRAL) {
            if (listener != null)
                listener.onNeutralButtonClick();

            dismiss();
        }
    }

    public interface LevelCompletedDialogListener {
        void onPositiveButtonClick();
        void onNeutralButtonClick();
    }
}
