/*
 * Hosts the menu and the game screen in one container, swapping the menu for the game with a
 * back-stacked transaction so that Back returns to the menu. The menu buttons, the difficulty
 * dialog and the level-completed dialog all call back into it. Choices are stored through
 * Electrician's static preferences, and the running game is reached through its fragment tag.
 * Premium state comes from PremiumBilling, and user actions are logged through AnalyticsHelper.
 */
package com.gk.electrician.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.gk.electrician.R;
import com.gk.electrician.billing.PremiumBilling;
import com.gk.electrician.fragments.ChooseDifficultyDialogFragment;
import com.gk.electrician.fragments.GameFragment;
import com.gk.electrician.fragments.LevelCompletedDialogFragment;
import com.gk.electrician.fragments.MainFragment;
import com.gk.electrician.fragments.RateAppDialogFragment;
import com.gk.electrician.model.Electrician;
import com.gk.electrician.other.AnalyticsHelper;
import com.gk.electrician.other.Config;
import com.gk.electrician.other.DifficultyDialogHelper;

/**
 * Launcher: shows the main menu and the game screen in one container and answers the menu and
 * dialog callbacks.
 */
public class MainActivity extends AppCompatActivity implements MainFragment.MainFragmentCallbacks,
        ChooseDifficultyDialogFragment.ChooseDifficultyDialogListener,
        LevelCompletedDialogFragment.LevelCompletedDialogListener {
    private static final String TAG_GAME_FRAGMENT = "TAG_GAME_FRAGMENT";
    private static final String TAG_DIFFICULTY_DIALOG = "TAG_DIFFICULTY_DIALOG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs only on first creation. After a recreate, the fragment manager restores the
        // container itself, and adding here too would stack a second menu.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new MainFragment())
                    .commit();
        }
    }

    @Override
    public void onNewGameButtonClicked() {
        // Dropping the stored session first makes the game screen start a fresh field, while
        // Resume keeps the stored one.
        Electrician.clearSavedSession();
        showGameFragment();
    }

    @Override
    public void onResumeGameButtonClicked() {
        showGameFragment();
    }

    @Override
    public void onDifficultyButtonClicked() {
        showDifficultyDialog();
    }

    @Override
    public void onHelpButtonClicked() {
        AnalyticsHelper.logEvent(AnalyticsHelper.EVENT_HELP_VIEW);
        new AlertDialog.Builder(this)
                .setMessage(R.string.help_text)
                .setPositiveButton(R.string.ok_button_text, null)
                .show();
    }

    @Override
    public void onDifficultyChosen(int which) {
        Electrician.saveDifficultyLevel(which);
        // If a game is already showing, as when the dialog comes from the level-completed screen,
        // it restarts in place. From the menu, it goes the New game way, which also clears the
        // stored session.
        GameFragment gameFragment = getGameFragment();
        if (gameFragment != null) {
            gameFragment.startNewGame();
        } else {
            onNewGameButtonClicked();
        }
    }

    @Override
    public void onPremiumDifficultyClicked() {
        // Only the boolean result of the purchase decides which event is logged; nothing else
        // changes here.
        if (PremiumBilling.purchasePremium()) {
            AnalyticsHelper.logEvent(AnalyticsHelper.EVENT_PREMIUM_PURCHASED);
        } else {
            AnalyticsHelper.logEvent(AnalyticsHelper.EVENT_PURCHASE_CANCELLED);
        }
    }

    @Override
    public void onCustomDifficultyChosen(int width, int height) {
        Electrician.setCustomDifficultyLevelColCount(width);
        Electrician.setCustomDifficultyLevelRowCount(height);
        // Level 5 is the custom level, which reads the stored size instead of fieldSizes. The size
        // is stored before the level because onDifficultyChosen may start a game at once.
        onDifficultyChosen(5);
    }

    @Override
    public void onPositiveButtonClick() {
        AnalyticsHelper.logEvent(AnalyticsHelper.EVENT_LEVEL_COMPLETED_SCREEN_NEW_GAME_BUTTON_CLICKED);
        // Starts the next field on the game screen that is showing, then lets the rate prompt
        // count this event.
        getGameFragment().startNewGame();
        showRateDialogIfNeeded();
    }

    @Override
    public void onNeutralButtonClick() {
        AnalyticsHelper.logEvent(AnalyticsHelper.EVENT_LEVEL_COMPLETED_SCREEN_DIFFICULTY_BUTTON_CLICKED);
        showDifficultyDialog();
        showRateDialogIfNeeded();
    }

    private void showGameFragment() {
        // The tag is what getGameFragment looks up. The back-stack entry makes Back pop the game
        // and show the menu again.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new GameFragment(), TAG_GAME_FRAGMENT)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Returns the game screen while it is showing, or null on the menu.
     */
    private GameFragment getGameFragment() {
        return (GameFragment) getSupportFragmentManager().findFragmentByTag(TAG_GAME_FRAGMENT);
    }

    private void showDifficultyDialog() {
        // The premium and billing flags decide the rows offered; without billing the list is four
        // rows long.
        DifficultyDialogHelper.showDifficultyDialog(this, PremiumBilling.isPremium(),
                PremiumBilling.isBillingAvailable(), TAG_DIFFICULTY_DIALOG);
    }

    private void showRateDialogIfNeeded() {
        // The prompt waits for a number of counted events and a number of days, both set in
        // Config.
        RateAppDialogFragment.showRateDialogIfNeeded(this, Config.APP_RATE_EVENT_INTERVAL,
                Config.APP_RATE_DAYS_INTERVAL, getSupportFragmentManager());
    }
}
