/*
 * Opens the difficulty chooser dialog, preset to the difficulty level saved by Electrician and
 * carrying the caller's premium and billing flags. When the saved level is 5, the stored custom
 * row and column counts are passed as well. The dialog is then added through the activity's
 * support fragment manager under the caller's tag.
 */
package com.gk.electrician.other;

import android.support.v7.app.AppCompatActivity;

import com.gk.electrician.fragments.ChooseDifficultyDialogFragment;
import com.gk.electrician.model.Electrician;

public class DifficultyDialogHelper {
    public static void showDifficultyDialog(AppCompatActivity activity, boolean isPremium,
                                            boolean isBillingAvailable, String dialogTag) {
        ChooseDifficultyDialogFragment fragment;
        if (Electrician.loadDifficultyLevel() == 5) {
            fragment = ChooseDifficultyDialogFragment.newInstance(5, isPremium, isBillingAvailable,
                    Electrician.getCustomDifficultyLevelRowCount(),
                    Electrician.getCustomDifficultyLevelColCount());
        } else {
            fragment = ChooseDifficultyDialogFragment.newInstance(Electrician.loadDifficultyLevel(),
                    isPremium, isBillingAvailable);
        }

        fragment.show(activity.getSupportFragmentManager(), dialogTag);
    }
}
