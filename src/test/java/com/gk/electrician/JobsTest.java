/*
 * Drives the app through Robolectric from the launcher, one test per thing a player can do.
 * Sessions are staged in preferences with TestSupport.saveSession before the activity starts, so
 * Resume opens a known field. Results are read back by pausing the lifecycle, which makes the game
 * save its session. The premium flag outlives a test, so it is reset after each one.
 */
package com.gk.electrician;

import static com.gk.electrician.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.gk.electrician.activities.MainActivity;
import com.gk.electrician.billing.PremiumBilling;
import com.gk.electrician.model.Electrician;
import com.gk.electrician.other.AnalyticsHelper;
import com.gk.electrician.other.AppUtils;
import com.gk.electrician.other.Config;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

/**
 * One test for each job of the app, run from the launcher activity.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Kept so tests can pause and resume the lifecycle, not just read the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Leaves the game screen's lifecycle at pause, which saves the session, and reads it back. */
    private Electrician pauseAndReadSession() {
        controller.pause();
        return savedSession();
    }

    /** Resumes a saved level-0 field that a tap in its middle solves, taps it and returns the dialog. */
    private AlertDialog solveSavedField(int clicks, long elapsedTime) throws Exception {
        // One row of three cells: an east accumulator, a vertical wire and a west lamp. A quarter
        // turn makes the middle wire horizontal, joining accumulator to lamp and solving the
        // field.
        saveSession(0, clicks, elapsedTime, new int[]{16, 1, 14});
        start();
        click(activity, R.id.btn_resume_game);
        // tapCenter draws first, so the field is fitted to the view before the tap lands on the
        // middle cell.
        tapCenter(view(R.id.electrician_view));
        return latestDialog();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    @After
    public void unpay() {
        // Premium state survives a test, so each test starts unpaid.
        PremiumBilling.setPremiumPurchased(false);
    }

    @Test
    public void startShowsMenu() {
        start();
        assertEquals(View.VISIBLE, view(R.id.btn_new_game).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btn_difficulty).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btn_help).getVisibility());
        // With nothing stored, Resume stays hidden.
        assertEquals(View.GONE, view(R.id.btn_resume_game).getVisibility());
    }

    @Test
    public void newGameShowsFieldOfSavedLevel() {
        // Stored before start so New game builds a field of this level.
        Electrician.saveDifficultyLevel(2);
        start();
        click(activity, R.id.btn_new_game);
        assertNotNull(view(R.id.electrician_view));
        Electrician game = pauseAndReadSession();
        assertEquals(2, game.getDifficultyLevel());
        // The size must be one of the three {rows, cols} pairs of level 2.
        assertSizeOfLevel(2, game);
    }

    @Test
    public void tapTurnsTileSpreadsPowerAndCountsClick() throws Exception {
        // The south-east wire (open right and down) turns clockwise into south-west (open down and
        // left). Its left side meets the accumulator's right, so it powers up, but it no longer
        // opens right, so the lamp stays dark.
        saveSession(0, 0, 0, new int[]{16, 3, 14});
        start();
        click(activity, R.id.btn_resume_game);
        tapCenter(view(R.id.electrician_view));
        Electrician game = pauseAndReadSession();
        assertArrayEquals(new int[]{16, 4, 14}, cells(game)[0]);
        assertArrayEquals(new boolean[]{true, true, false}, game.getActiveMatrix()[0]);
        assertEquals(1, game.getClickCount());
        assertNull(latestDialog());
    }

    @Test
    public void lastLampLitShowsLevelCompletedAndLoadNextGivesFreshField() throws Exception {
        // Four stored clicks plus the solving tap show 5; 65000 ms is 65 s, which shows as 1:05.
        AlertDialog dialog = solveSavedField(4, 65000);
        assertTrue(dialog.isShowing());
        assertEquals("Time:   1:05", ((TextView) dialog.findViewById(R.id.dialog_level_completed_time_text)).getText().toString());
        assertEquals("Clicks:   5", ((TextView) dialog.findViewById(R.id.dialog_level_completed_clicks_text)).getText().toString());

        // Lets 300 ms of real time pass while the dialog is up, so a next level that counted that
        // time would fail the check below.
        Thread.sleep(300);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        // The next field starts with no clicks, and its size is one of level 0's pairs.
        Electrician next = pauseAndReadSession();
        assertEquals(0, next.getClickCount());
        assertTrue("time on the dialog is not the next level's", next.getElapsedTime() < 300);
        assertSizeOfLevel(0, next);
    }

    @Test
    public void backSavesSessionAndResumeRestoresIt() {
        start();
        click(activity, R.id.btn_new_game);
        tapCenter(view(R.id.electrician_view));
        // Back pops the game and saves the session; with a session stored, the menu shows Resume.
        activity.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, view(R.id.btn_resume_game).getVisibility());
        Electrician saved = savedSession();

        click(activity, R.id.btn_resume_game);
        Electrician resumed = pauseAndReadSession();
        // The resumed field matches the saved one cell for cell, and keeps its single click.
        assertArrayEquals(cells(saved), cells(resumed));
        assertEquals(1, resumed.getClickCount());

        // The earlier pause left the lifecycle paused. Resuming first makes the next Back and
        // pause act as in use; New game then clears the session, so the count is 0.
        controller.resume();
        activity.onBackPressed();
        click(activity, R.id.btn_new_game);
        assertEquals(0, pauseAndReadSession().getClickCount());
    }

    @Test
    public void difficultyChosenFromLevelCompletedStartsGameAtIt() throws Exception {
        // The neutral button of the level-completed dialog opens the difficulty dialog. Row 3 is
        // then chosen and confirmed.
        press(solveSavedField(0, 0), DialogInterface.BUTTON_NEUTRAL);
        AlertDialog dialog = latestDialog();
        choose(dialog, 3);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, Electrician.loadDifficultyLevel());
        Electrician game = pauseAndReadSession();
        assertEquals(3, game.getDifficultyLevel());
        assertSizeOfLevel(3, game);
    }

    @Test
    public void premiumRowForNonPremiumUserShowsPriceTagAndEndsUnpaid() {
        start();
        click(activity, R.id.btn_difficulty);
        AlertDialog dialog = latestDialog();
        // Rows 3 and 4 are very hard and impossible. Index 2 of getCompoundDrawables is the
        // right-hand drawable, the price tag, which only the premium row carries.
        CheckedTextView veryHard = (CheckedTextView) dialog.getListView().getAdapter().getView(3, null, dialog.getListView());
        CheckedTextView impossible = (CheckedTextView) dialog.getListView().getAdapter().getView(4, null, dialog.getListView());
        assertNull(veryHard.getCompoundDrawables()[2]);
        assertNotNull(impossible.getCompoundDrawables()[2]);

        // For an unpaid user, choosing the premium row closes the dialog without a purchase. The
        // stored level stays at 0, and no game screen opens.
        choose(dialog, 4);
        assertFalse(dialog.isShowing());
        assertFalse(PremiumBilling.isPremium());
        assertEquals(0, Electrician.loadDifficultyLevel());
        assertNull(view(R.id.electrician_view));
    }

    @Test
    public void premiumCustomSizeGivesFieldOfThoseRowsAndColumns() {
        // Set before start so the dialog offers the premium rows as bought.
        PremiumBilling.setPremiumPurchased(true);
        start();
        click(activity, R.id.btn_difficulty);
        AlertDialog dialog = latestDialog();
        // Row 5 is the custom level and reveals the pickers. Width becomes the column count and
        // height the row count, so 12 × 7 gives 7 rows of 12.
        choose(dialog, 5);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.pickers_sublayout).getVisibility());
        ((NumberPicker) dialog.findViewById(R.id.picker_width)).setValue(12);
        ((NumberPicker) dialog.findViewById(R.id.picker_height)).setValue(7);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Electrician game = pauseAndReadSession();
        assertEquals(5, game.getDifficultyLevel());
        assertEquals(7, game.getRowCount());
        assertEquals(12, game.getColCount());
    }

    @Test
    public void hintsShowOnceEach() {
        // At level 3, a third hint, the very-hard help dialog, follows the two overlay hints.
        Electrician.saveDifficultyLevel(3);
        start();
        click(activity, R.id.btn_new_game);
        View conceptHint = view(R.id.game_concept_hint_view);
        View zoomHint = view(R.id.zoom_hint_view);
        assertEquals(View.VISIBLE, conceptHint.getVisibility());
        // Even after a draw, the zoom hint waits until the concept hint is dismissed.
        draw(view(R.id.electrician_view));
        assertEquals(View.GONE, zoomHint.getVisibility());
        click(activity, R.id.game_concept_hint_view);
        assertEquals(View.GONE, conceptHint.getVisibility());
        assertEquals(View.VISIBLE, zoomHint.getVisibility());
        click(activity, R.id.zoom_hint_view);
        AlertDialog veryHardHint = latestDialog();
        assertEquals(activity.getString(R.string.dialog_very_hard_difficulty_help),
                shadowOf(veryHardHint).getMessage().toString());
        press(veryHardHint, DialogInterface.BUTTON_POSITIVE);

        // In a second game, both overlays stay hidden. assertSame shows that no new dialog
        // appeared, so each hint shows only once.
        activity.onBackPressed();
        click(activity, R.id.btn_new_game);
        draw(view(R.id.electrician_view));
        assertEquals(View.GONE, view(R.id.game_concept_hint_view).getVisibility());
        assertEquals(View.GONE, view(R.id.zoom_hint_view).getVisibility());
        assertSame(veryHardHint, latestDialog());
    }

    @Test
    public void helpShowsRules() {
        start();
        click(activity, R.id.btn_help);
        assertTrue(latestDialog().isShowing());
        assertEquals(activity.getString(R.string.help_text), shadowOf(latestDialog()).getMessage().toString());
    }

    @Test
    public void ratePromptAfterSetEventsAndRateOpensStoreAndStopsPrompts() {
        start();
        click(activity, R.id.btn_new_game);
        // The first APP_RATE_EVENT_INTERVAL level-completed events bring no prompt; the next one
        // does.
        for (int i = 0; i < Config.APP_RATE_EVENT_INTERVAL; i++) {
            activity.onPositiveButtonClick();
            idle();
            assertNull(rateDialog());
        }
        activity.onPositiveButtonClick();
        idle();
        // Rate opens the store page for the app by a market URI.
        press((AlertDialog) rateDialog().getDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.gk.electrician", store.getDataString());

        // Even with the days rule met and twice the event interval passed, no prompt comes back
        // after Rate.
        backdateRatePrompt(activity, Config.APP_RATE_DAYS_INTERVAL);
        for (int i = 0; i < Config.APP_RATE_EVENT_INTERVAL * 2; i++) {
            activity.onPositiveButtonClick();
            idle();
            assertNull(rateDialog());
        }
    }

    private DialogFragment rateDialog() {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("RateAppDialogFragment");
    }

    /**
     * Checks only that a Flurry session is active and that logging with and without parameters
     * runs without throwing.
     */
    @Test
    public void analyticsEventsReachFlurry() {
        start();
        assertTrue(FlurryAgent.isSessionActive());
        AnalyticsHelper.logEvent(AnalyticsHelper.EVENT_HELP_VIEW);
        AnalyticsHelper.logEvent(AnalyticsHelper.EVENT_LEVEL_STATISTICS, Collections.singletonMap("level completed", "easy"));
    }

    @Test
    public void tabletAnswersFromScreenWidth() {
        // By default the screen is not tablet-wide; the sw600dp qualifier makes it a tablet.
        assertFalse(AppUtils.isTablet(RuntimeEnvironment.getApplication()));
        RuntimeEnvironment.setQualifiers("sw600dp");
        assertTrue(AppUtils.isTablet(RuntimeEnvironment.getApplication()));
    }
}
