/*
 * Shows the difficulty levels as a single-choice list in an AlertDialog and reports the user's
 * pick to the hosting activity through ChooseDifficultyDialogListener. newInstance stores the
 * starting level, the premium and billing flags and an optional grid size in the arguments.
 * onCreateDialog reads them back, builds the list and two NumberPickers for width and height, and
 * shows the pickers only while entry 5 is checked. Entries from index 4 on carry a price tag. A
 * non-premium user tapping one of them with billing enabled triggers onPremiumDifficultyClicked
 * instead of a choice. OK reports either a plain level or a custom width and height.
 */
package com.gk.electrician.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.NumberPicker;

import com.gk.electrician.R;
import com.gk.electrician.model.LevelGenerator;

public class ChooseDifficultyDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    private static final String KEY_CURRENT_DIFFICULTY = "key_current_difficulty";
    private static final String KEY_IS_PREMIUM = "key_is_premium";
    private static final String KEY_IS_BILLING_ENABLED = "key_is_billing_enabled";
    /**
     * Host activity, cast in onAttach and cleared in onDetach; every handler that calls it first
     * checks for null.
     */
    private ChooseDifficultyDialogListener listener;
    private DifficultyAdapter adapter;
    /**
     * Copied from the arguments in onCreateDialog so the click handlers, which run later, can read
     * them.
     */
    private boolean isPremium;
    private boolean isBillingEnabled;
    /**
     * Holds both pickers; it is visible only while the custom-size entry (index 5) is the checked
     * one.
     */
    private ViewGroup pickersLayout;
    /**
     * Optional grid-size keys; when they are absent onCreateDialog starts both pickers at 10.
     */
    private static final String KEY_COL_COUNT = "key_col_count";
    private static final String KEY_ROW_COUNT = "key_row_count";
    private NumberPicker pickerWidth;
    private NumberPicker pickerHeight;

    /**
     * Values go into the arguments bundle rather than constructor fields, so they are still there
     * when the fragment is recreated.
     */
    public static ChooseDifficultyDialogFragment newInstance(int currentDifficultyLevel,
                                                             boolean isPremium,
                                                             boolean isBillingEnabled) {
        ChooseDifficultyDialogFragment dialog = new ChooseDifficultyDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_CURRENT_DIFFICULTY, currentDifficultyLevel);
        args.putBoolean(KEY_IS_PREMIUM, isPremium);
        args.putBoolean(KEY_IS_BILLING_ENABLED, isBillingEnabled);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Adds the starting grid size to the bundle built by the three-argument overload; the width
     * picker starts at colCount and the height picker at rowCount.
     */
    public static ChooseDifficultyDialogFragment newInstance(int currentDifficultyLevel,
                                                             boolean isPremium,
                                                             boolean isBillingEnabled,
                                                             int rowCount,
                                                             int colCount) {
        ChooseDifficultyDialogFragment dialog = newInstance(currentDifficultyLevel, isPremium, isBillingEnabled);
        dialog.getArguments().putInt(KEY_ROW_COUNT, rowCount);
        dialog.getArguments().putInt(KEY_COL_COUNT, colCount);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, fields included, across configuration changes such as rotation.
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        // With a retained instance, clearing the dismiss message keeps the dialog from being
        // dismissed when its view is torn down during a configuration change.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast makes a host that lacks the interface fail at attach time, with a message
        // naming the interface, rather than at the first click.
        try {
            listener = (ChooseDifficultyDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getName() + " must implement "
                    + ChooseDifficultyDialogFragment.ChooseDifficultyDialogListener.class.getName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Defaults to 0 when the key is missing.
        int currentDifficulty = getArguments().getInt(KEY_CURRENT_DIFFICULTY);
        isPremium = getArguments().getBoolean(KEY_IS_PREMIUM, false);
        isBillingEnabled = getArguments().getBoolean(KEY_IS_BILLING_ENABLED, false);
        builder.setTitle(R.string.dialog_choose_difficulty_text);
        String[] items;
        // The full name array is used when either flag is set; only when neither is set does the
        // shorter array apply.
        if (isPremium)
            items = getResources().getStringArray(R.array.difficulty_level_names_full);
        else if (isBillingEnabled)
            items = getResources().getStringArray(R.array.difficulty_level_names_full);
        else
            items = getResources().getStringArray(R.array.difficulty_level_names);
        // Index of the first entry tagged as premium. The entry after it (index 5) is the
        // custom-size entry that uses the pickers.
        final int FIRST_PREMIUM_ITEM = 4;
        adapter = new DifficultyAdapter(
                getActivity(),
                android.R.layout.simple_list_item_checked,
                android.R.id.text1,
                items,
                FIRST_PREMIUM_ITEM);
        // A non-premium user whose saved level is premium starts with entry 1 checked instead. For
        // example, a saved 4 or 5 becomes 1, so the pickers stay hidden.
        if (currentDifficulty >= FIRST_PREMIUM_ITEM && !isPremium) {
            currentDifficulty = 1;
        }
        // Passing a listener here means a tap only changes the checked item; the choice is
        // reported by the OK button.
        builder.setSingleChoiceItems(
                adapter,
                currentDifficulty,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Checking any entry below 5 hides the pickers again.
                        if (which < 5 && listener != null)
                            pickersLayout.setVisibility(View.GONE);
                        // Premium entries split three ways. A non-premium user with billing gets
                        // the purchase callback and the dialog closes. A premium user checking
                        // entry 5 sees the pickers. A premium user checking entry 4 only checks
                        // it.
                        if (which >= FIRST_PREMIUM_ITEM) {
                            if (!isPremium && isBillingEnabled && listener != null) {
                                listener.onPremiumDifficultyClicked();
                                dismiss();
                            } else if (which == 5 && isPremium) {
                                pickersLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });

        View view = LayoutInflater.from(getActivity())
                .inflate(R.layout.fragment_difficulty_dialog, null);
        // Falls back to 10×10 when the short newInstance overload was used.
        int rowCount = getArguments().getInt(KEY_ROW_COUNT, 10);
        int colCount = getArguments().getInt(KEY_COL_COUNT, 10);
        pickersLayout = view.findViewById(R.id.pickers_sublayout);
        pickerWidth = view.findViewById(R.id.picker_width);
        // Both pickers range from 6 up to the generator's column or row maximum.
        pickerWidth.setMaxValue(LevelGenerator.MAX_COL_COUNT);
        pickerWidth.setMinValue(6);
        pickerWidth.setValue(colCount);
        pickerWidth.setFocusable(true);
        pickerWidth.setFocusableInTouchMode(true);
        pickerHeight = view.findViewById(R.id.picker_height);
        pickerHeight.setMaxValue(LevelGenerator.MAX_ROW_COUNT);
        pickerHeight.setMinValue(6);
        pickerHeight.setValue(rowCount);
        pickerHeight.setFocusable(true);
        pickerHeight.setFocusableInTouchMode(true);
        builder.setView(view);
        // The list listener runs only on a tap, so a dialog opened with the custom entry already
        // checked must show the pickers here.
        if (currentDifficulty == 5)
            pickersLayout.setVisibility(View.VISIBLE);

        builder.setPositiveButton(
                R.string.ok_button_text,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            pickersLayout.setVisibility(View.GONE);
                            // Reads the checked position from the dialog's own list, so it
                            // reflects the last tap rather than the starting level.
                            int selectedDifficulty = ((AlertDialog) dialog)
                                    .getListView().getCheckedItemPosition();
                            // Levels 0–3 are reported for everyone. Level 4 is reported and level
                            // 5 is reported as a width and height only for premium users. A
                            // non-premium selection at 4 or above produces no callback.
                            if (selectedDifficulty < FIRST_PREMIUM_ITEM) {
                                listener.onDifficultyChosen(selectedDifficulty);
                                dismiss();
                            } else if (isPremium) {
                                if (selectedDifficulty == FIRST_PREMIUM_ITEM) {
                                    listener.onDifficultyChosen(selectedDifficulty);
                                } else if (selectedDifficulty == FIRST_PREMIUM_ITEM + 1) {
                                    // Width is the column count and height the row count, matching
                                    // the KEY_COL_COUNT and KEY_ROW_COUNT starting values.
                                    int fieldWidth = pickerWidth.getValue();
                                    int fieldHeight = pickerHeight.getValue();
                                    listener.onCustomDifficultyChosen(fieldWidth, fieldHeight);
                                }
                                dismiss();
                            }
                        }
                    }
                });
        builder.setNegativeButton(
                R.string.cancel_button_text,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });
        return builder.create();
    }

    /**
     * Reports the given index as a chosen level, when a listener is attached, and closes the
     * dialog.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (listener != null)
            listener.onDifficultyChosen(which);
        dismiss();
    }

    /**
     * ArrayAdapter that puts a price-tag drawable to the right of every row at or after
     * firstPremiumItemIndex.
     */
    private class DifficultyAdapter extends ArrayAdapter<String> {
        private int firstPremiumItemIndex;

        public DifficultyAdapter(Context context, int resource,
                                 int textViewResourceId, String[] objects,
                                 int firstPremiumItemIndex) {
            super(context, resource, textViewResourceId, objects);
            this.firstPremiumItemIndex = firstPremiumItemIndex;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Because super.getView may hand back a recycled row, the drawable is set or cleared
            // on every call so that a reused row cannot keep a stale tag.
            View view = super.getView(position, convertView, parent);
            CheckedTextView textView = view.findViewById(android.R.id.text1);
            textView.setMaxHeight(
                    textView.getResources().getDimensionPixelSize(R.dimen.difficulty_dialog_item_max_height));
            if (position >= firstPremiumItemIndex) {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.pricetag, 0);
            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            return view;
        }
    }

    /**
     * Callbacks receive a list index as the level, a purchase prompt for locked entries, or a
     * custom size as columns and rows.
     */
    public interface ChooseDifficultyDialogListener {
        void onDifficultyChosen(int which);

        void onPremiumDifficultyClicked();

        void onCustomDifficultyChosen(int width, int height);
    }
}
