/*
 * Checks the model and helpers directly, mostly without going through the menu. Fields are written
 * with TestSupport.saveSession and read back through restoreGameSession, whose active matrix shows
 * which cells are powered. Generation is checked over every size of levels 0 to 4, and turning
 * over all 31 element ids. The stored session, the dialog time text, the rate prompt's timing and
 * the difficulty dialog's rows are checked through the app's own classes.
 */
package com.gk.electrician;

import static com.gk.electrician.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.gk.electrician.activities.ElectricianApplication;
import com.gk.electrician.activities.MainActivity;
import com.gk.electrician.billing.PremiumBilling;
import com.gk.electrician.fragments.LevelCompletedDialogFragment;
import com.gk.electrician.fragments.RateAppDialogFragment;
import com.gk.electrician.model.Electrician;
import com.gk.electrician.model.Field;
import com.gk.electrician.model.LevelGenerator;
import com.gk.electrician.other.DifficultyDialogHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the jobs rest on: field generation and power, solving, the stored session, the
 * level-completed text, the rate prompt and the difficulty dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @After
    public void unpay() {
        PremiumBilling.setPremiumPurchased(false);
    }

    @Test
    public void generatedFieldsAreTreesWhoseOpenSidesMeetAndPowerEveryCell() throws Exception {
        // Row and column steps for the sides in Field's order: 0 up, 1 right, 2 down, 3 left.
        int[][] steps = {{-1, 0}, {0, 1}, {1, 0}, {0, -1}};
        for (int level = 0; level < Field.fieldSizes.length; level++) {
            for (int[] size : Field.fieldSizes[level]) {
                int rows = size[0];
                int cols = size[1];
                int[][] field = new LevelGenerator().generateField(rows, cols, level);
                int links = 0;
                int accumulators = 0;
                for (int i = 0; i < rows; i++) {
                    for (int j = 0; j < cols; j++) {
                        if (Electrician.isAccumulator(field[i][j])) accumulators++;
                        for (int side = 0; side < 4; side++) {
                            if (!Field.elementsConnections[field[i][j]][side]) continue;
                            int ni = i + steps[side][0];
                            int nj = j + steps[side][1];
                            // Level 3 wraps both edges, so a step off one edge lands on the
                            // opposite one; other levels must stay inside.
                            if (level == 3) {
                                ni = (ni + rows) % rows;
                                nj = (nj + cols) % cols;
                            }
                            assertTrue("open to the edge", ni >= 0 && ni < rows && nj >= 0 && nj < cols);
                            // Every open side must face a cell open on the opposite side, (side +
                            // 2) % 4, such as right (1) against left (3).
                            assertTrue("sides meet", Field.elementsConnections[field[ni][nj]][(side + 2) % 4]);
                            links++;
                        }
                    }
                }
                // Each link is counted from both its ends, hence links / 2. A forest with one tree
                // per accumulator has cells minus accumulators links; a 6×6 field with 2
                // accumulators has 34.
                assertEquals("one tree per accumulator", rows * cols - accumulators, links / 2);

                // Before any turn, a generated field must power every cell and count as solved.
                saveSession(level, 0, 0, field);
                Electrician unturned = savedSession();
                for (boolean[] row : unturned.getActiveMatrix()) {
                    for (boolean active : row) assertTrue(active);
                }
                assertTrue(unturned.isSolved());
            }
        }
    }

    @Test
    public void quarterTurnsTurnOpenSidesClockwiseAndFourGiveBackTheTile() throws Exception {
        // One row of 31 cells holding every id from 0 to 30.
        int[] all = new int[31];
        for (int id = 0; id < all.length; id++) all[id] = id;
        saveSession(0, 0, 0, all);
        Electrician electrician = savedSession();
        for (int id = 0; id < all.length; id++) {
            // One turn must move each open side one step clockwise. The horizontal wire 0 (right,
            // left) becomes down and up, the vertical wire 1.
            electrician.touchAt(0, id);
            int turned = electrician.getMatrixElement(0, id);
            for (int side = 0; side < 4; side++) {
                assertEquals("id " + id, Field.elementsConnections[id][side],
                        Field.elementsConnections[turned][(side + 1) % 4]);
            }
            // Three more turns make four, which must give back the starting id.
            for (int k = 0; k < 3; k++) electrician.touchAt(0, id);
            assertEquals(id, electrician.getMatrixElement(0, id));
        }
    }

    @Test
    public void powerPassesOnlyMatchingSidesAndCrossesEdgesOnlyOnLevel3() throws Exception {
        // West accumulator, vertical wire, east lamp. On level 2 the accumulator opens off the
        // left edge and the wire's up and down meet nothing, so only the accumulator is on. On
        // level 3 that left side wraps to the lamp, whose right side wraps back, so the lamp
        // lights.
        saveSession(2, 0, 0, new int[]{18, 1, 12});
        assertArrayEquals(new boolean[]{true, false, false}, savedSession().getActiveMatrix()[0]);
        saveSession(3, 0, 0, new int[]{18, 1, 12});
        assertArrayEquals(new boolean[]{true, false, true}, savedSession().getActiveMatrix()[0]);
    }

    @Test
    public void solvedOnlyWhenEveryLampIsLit() throws Exception {
        // Both middle wires are vertical and meet each other, but neither touches an accumulator.
        // Turning one lights only its own row's lamp; the field counts as solved only after both
        // turns.
        saveSession(0, 0, 0, new int[]{16, 1, 14}, new int[]{12, 1, 18});
        Electrician electrician = savedSession();
        assertFalse(electrician.isSolved());
        electrician.touchAt(0, 1);
        assertFalse(electrician.isSolved());
        electrician.touchAt(1, 1);
        assertTrue(electrician.isSolved());
    }

    @Test
    public void restoredSolvedSessionIsNotReportedAgain() throws Exception {
        // The stored field is already solved. The first tap turns the middle wire vertical and
        // cuts off the lamp; the second turns it back. Even so, no level-completed dialog appears.
        saveSession(0, 0, 0, new int[]{16, 0, 14});
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity, R.id.btn_resume_game);
        tapCenter(activity.findViewById(R.id.electrician_view));
        tapCenter(activity.findViewById(R.id.electrician_view));
        assertNull(latestDialog());
    }

    @Test
    public void sessionKeepsFieldClicksTimeAndLevelAndNonJsonIsNoSession() {
        // Goes through the real save path: level 2, a generated field, two taps and 4321 ms of
        // time.
        Electrician electrician = new Electrician();
        electrician.setDifficultyLevel(2);
        electrician.loadGeneratedField();
        electrician.touchAt(0, 0);
        electrician.touchAt(1, 1);
        electrician.appendElapsedTime(4321);
        electrician.saveGameSession();

        Electrician restored = savedSession();
        assertArrayEquals(cells(electrician), cells(restored));
        assertEquals(2, restored.getClickCount());
        assertEquals(4321, restored.getElapsedTime());
        assertEquals(2, restored.getDifficultyLevel());

        // A stored value that is not JSON counts as no saved session.
        ElectricianApplication.getInstance().getSharedPreferences("electrician_settings", 0).edit()
                .putString("electrician_data", "not json").commit();
        assertFalse(Electrician.hasSavedSession());
    }

    @Test
    public void levelCompletedTimeShowsMinutesAndTwoDigitSeconds() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LevelCompletedDialogFragment dialog = LevelCompletedDialogFragment.newInstance();
        // 754999 ms is 754 whole seconds, which is 12 minutes and 34 seconds; the last 999 ms are
        // dropped.
        dialog.setDialogTextBasedOnGameStats(activity.getResources(), 754999, 3);
        dialog.show(activity.getSupportFragmentManager(), null);
        idle();
        TextView time = (TextView) dialog.getDialog().findViewById(R.id.dialog_level_completed_time_text);
        assertEquals("Time:   12:34", time.getText().toString());
    }

    @Test
    public void ratePromptWaitsForEventMultiplesAndDaysAndStopsAfterNoThanks() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentManager fm = activity.getSupportFragmentManager();
        // Nine events, with a prompt due every 2 events and at least 1 day apart.
        boolean[] shown = new boolean[9];
        for (int event = 0; event < shown.length; event++) {
            // Before the sixth and ninth calls, the last display is pushed two days back so the
            // day rule no longer holds them back.
            if (event == 5 || event == 8) backdateRatePrompt(activity, 2);
            RateAppDialogFragment.showRateDialogIfNeeded(activity, 2, 1, fm);
            idle();
            RateAppDialogFragment prompt = (RateAppDialogFragment) fm.findFragmentByTag("RateAppDialogFragment");
            shown[event] = prompt != null;
            if (prompt != null) {
                // Later at the first prompt, No thanks at the second
                press((AlertDialog) prompt.getDialog(), event < 4
                        ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_NEGATIVE);
            }
        }
        // Counts 2 and 6 show; 4 is within a day of the first display; 8 follows No thanks.
        assertArrayEquals(new boolean[]{false, false, true, false, false, false, true, false, false}, shown);
    }

    @Test
    public void difficultyDialogFallsBackFromPremiumLevelsAndShortensWithoutBilling() {
        Electrician.saveDifficultyLevel(4);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity, R.id.btn_difficulty);
        // A stored premium level for an unpaid user falls back to row 1 being checked.
        assertEquals(1, latestDialog().getListView().getCheckedItemPosition());
        latestDialog().dismiss();

        // With neither premium nor billing, only four rows are offered.
        DifficultyDialogHelper.showDifficultyDialog(activity, false, false, "no billing");
        idle();
        assertEquals(4, latestDialog().getListView().getAdapter().getCount());
        latestDialog().dismiss();

        // For a premium user on the custom level, row 5 is checked and the pickers open on the
        // stored 20 columns as width and 9 rows as height.
        PremiumBilling.setPremiumPurchased(true);
        Electrician.saveDifficultyLevel(5);
        Electrician.setCustomDifficultyLevelRowCount(9);
        Electrician.setCustomDifficultyLevelColCount(20);
        click(activity, R.id.btn_difficulty);
        AlertDialog custom = latestDialog();
        assertEquals(5, custom.getListView().getCheckedItemPosition());
        assertEquals(View.VISIBLE, custom.findViewById(R.id.pickers_sublayout).getVisibility());
        assertEquals(20, ((NumberPicker) custom.findViewById(R.id.picker_width)).getValue());
        assertEquals(9, ((NumberPicker) custom.findViewById(R.id.picker_height)).getValue());
    }

    @Test
    public void premiumImpossibleLevelStartsWithItsHint() {
        PremiumBilling.setPremiumPurchased(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity, R.id.btn_difficulty);
        AlertDialog dialog = latestDialog();
        // Starting the impossible level and dismissing the concept hint brings up the
        // impossible-level help.
        choose(dialog, 4);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        click(activity, R.id.game_concept_hint_view);
        assertEquals(activity.getString(R.string.dialog_impossible_difficulty_help),
                shadowOf(latestDialog()).getMessage().toString());
    }
}
