/*
 * Hosts the game board. It owns an Electrician model, exposes it to an ElectricianView through an
 * inner adapter, and turns cell taps into model moves, checking for a solved field after each one.
 * On start it restores a saved session or generates a new field at the stored difficulty. It then
 * chains onboarding hints: the game-concept overlay, then the zoom hint if the view asked for it
 * meanwhile, then a one-time ConfirmDialogFragment for difficulty 3 or 4. Play time runs from
 * startLevelTime and is added to the model in flushElapsedTime. onPause also saves the difficulty
 * and the session.
 */
package com.gk.electrician.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gk.electrician.R;
import com.gk.electrician.model.Electrician;
import com.gk.electrician.other.AnalyticsHelper;
import com.gk.electrician.other.HelpManager;
import com.gk.electrician.view.ElectricianView;

import java.util.HashMap;
import java.util.Map;

public class GameFragment extends Fragment implements ElectricianView.ElectricianViewListener,
        ConfirmDialogFragment.ConfirmDialogListener {
    private static final String TAG_LEVEL_COMPLETED_DIALOG = "TAG_LEVEL_COMPLETED_DIALOG";
    /**
     * Request codes passed to the hint dialogs so onDismiss knows which hint to record as shown.
     */
    private static final int REQUEST_CODE_VERY_HARD_DIFFICULTY_HELP = 100;
    private static final int REQUEST_CODE_IMPOSSIBLE_DIFFICULTY_HELP = 101;
    private Electrician electrician = new Electrician();
    private ElectricianView electricianView;
    /**
     * Set when the view asks for zoom help while the concept overlay is still up; the overlay's
     * click handler then shows the zoom hint.
     */
    private boolean needsShowZoomHelp = false;
    private View gameConceptHintView;
    private View zoomHintView;
    /**
     * Cached solved state. The adapter reports it to the view, and the tap handler stops
     * re-checking once it is true.
     */
    private boolean isGameSolved;
    /**
     * System.nanoTime at the start of the current timing interval; it is reset on resume, on a new
     * game, after each flush and when the zoom hint closes.
     */
    private long startLevelTime;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_game, container, false);
        gameConceptHintView = fragmentView.findViewById(R.id.game_concept_hint_view);
        zoomHintView = fragmentView.findViewById(R.id.zoom_hint_view);
        electricianView = fragmentView.findViewById(R.id.electrician_view);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Closing the concept overlay records it as shown. It then shows the deferred zoom hint,
        // or else goes on to the difficulty hint, so that only one hint is on screen at a time.
        gameConceptHintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                HelpManager.setGameConceptHintShown();
                if (needsShowZoomHelp) {
                    showZoomHint();
                    needsShowZoomHelp = false;
                } else {
                    showDifficultyHintsIfNeeded();
                }
            }
        });
        // The listener and adapter must be in place before updateView below, which reads the model
        // through the adapter.
        electricianView.setListener(this);
        electricianView.setAdapter(new ElectricianAdapter());
        // Init new game or restore session
        if (Electrician.hasSavedSession()) {
            electrician.restoreGameSession();
            electricianView.updateView();
            isGameSolved = electrician.isSolved();
        } else {
            initializeNewGame();
        }
        if (!HelpManager.isGameConceptHintShown()) {
            gameConceptHintView.setVisibility(View.VISIBLE);
        } else {
            showDifficultyHintsIfNeeded();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Timing restarts on resume, paired with the flush in onPause, so time spent in the
        // background is not counted.
        startLevelTime = System.nanoTime();
        electricianView.postInvalidate();
    }

    @Override
    public void onPause() {
        super.onPause();
        Electrician.saveDifficultyLevel(electrician.getDifficultyLevel());
        flushElapsedTime();
        electrician.saveGameSession();
    }

    /**
     * Hints exist only for level 3 and level 4, each shown until HelpManager records it.
     */
    private void showDifficultyHintsIfNeeded() {
        if (electrician.getDifficultyLevel() == 3 &&
                !HelpManager.isVeryHardDifficultyHintShown()) {
            showVeryHardDifficultyHint();
        } else if (electrician.getDifficultyLevel() == 4 &&
                !HelpManager.isImpossibleDifficultyHintShown()) {
            showImpossibleDifficultyHint();
        }
    }

    private void showVeryHardDifficultyHint() {
        Bundle args = new Bundle();
        args.putString(ConfirmDialogFragment.KEY_DIALOG_TEXT,
                getString(R.string.dialog_very_hard_difficulty_help));
        args.putString(ConfirmDialogFragment.KEY_DIALOG_POSITIVE_BUTTON_TEXT,
                getString(R.string.ok_button_text));
        args.putInt(ConfirmDialogFragment.KEY_DIALOG_REQUEST_CODE,
                REQUEST_CODE_VERY_HARD_DIFFICULTY_HELP);
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setArguments(args);
        // Showing through the child fragment manager makes this fragment the dialog's parent, so
        // its ConfirmDialogListener calls arrive here.
        dialog.show(getChildFragmentManager(), null);
    }

    private void showImpossibleDifficultyHint() {
        Bundle args = new Bundle();
        args.putString(ConfirmDialogFragment.KEY_DIALOG_TEXT,
                getString(R.string.dialog_impossible_difficulty_help));
        args.putString(ConfirmDialogFragment.KEY_DIALOG_POSITIVE_BUTTON_TEXT,
                getString(R.string.ok_button_text));
        args.putInt(ConfirmDialogFragment.KEY_DIALOG_REQUEST_CODE,
                REQUEST_CODE_IMPOSSIBLE_DIFFICULTY_HELP);
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setArguments(args);
        dialog.show(getChildFragmentManager(), null);
    }

    /**
     * The button callbacks do nothing; the hint is recorded in onDismiss, so it counts however the
     * dialog was closed.
     */
    @Override
    public void onConfirmButtonClicked(int requestCode, Bundle extra) {
    }

    @Override
    public void onCancelButtonClicked(int requestCode, Bundle extra) {
    }

    @Override
    public void onNeutralButtonClicked(int requestCode, Bundle extra) {
    }

    @Override
    public void onDismiss(int requestCode, Bundle extra) {
        // Codes other than the two hint codes are ignored.
        switch (requestCode) {
            case REQUEST_CODE_VERY_HARD_DIFFICULTY_HELP:
                HelpManager.setVeryHardDifficultyHintShown();
                break;
            case REQUEST_CODE_IMPOSSIBLE_DIFFICULTY_HELP:
                HelpManager.setImpossibleDifficultyHintShown();
                break;
        }
    }

    private void flushElapsedTime() {
        // Converts nanoseconds to milliseconds by integer division, dropping the remainder. For
        // example, 2,345,678,901 ns becomes 2345 ms. The start is reset at once, so the next flush
        // counts only from here.
        long millis = (System.nanoTime() - startLevelTime) / 1000000;
        startLevelTime = System.nanoTime();
        electrician.appendElapsedTime(millis);
    }

    /**
     * Logs one statistics event naming the difficulty. For custom levels it also logs the cell
     * count; for example, 12 rows × 8 columns gives "96". It then flushes time so the completion
     * dialog sees the full elapsed total and click count.
     */
    public void levelCompleted() {
        Map<String, String> params = new HashMap<>();
        switch (electrician.getDifficultyLevel()) {
            case 0:
                params.put("level completed", "easy");
                break;
            case 1:
                params.put("level completed", "normal");
                break;
            case 2:
                params.put("level completed", "hard");
                break;
            case 3:
                params.put("level completed", "very hard");
                break;
            case 4:
                params.put("level completed", "impossible");
                break;
            case 5:
                params.put("level completed", "custom");
                Map<String, String> customLevelParams = new HashMap<>();
                customLevelParams.put("custom level size",
                        String.valueOf(electrician.getRowCount() * electrician.getColCount()));
                AnalyticsHelper.logEvent(AnalyticsHelper.EVENT_CUSTOM_LEVEL_COMPLETED,
                        customLevelParams);
                break;
        }
        AnalyticsHelper.logEvent(AnalyticsHelper.EVENT_LEVEL_STATISTICS, params);
        flushElapsedTime();
        // The completion dialog goes to the activity-level fragment manager, not the child manager
        // used for hints.
        FragmentManager fm = getFragmentManager();
        LevelCompletedDialogFragment levelCompletedDialogFragment = LevelCompletedDialogFragment.newInstance();
        levelCompletedDialogFragment.setDialogTextBasedOnGameStats(getResources(),
                electrician.getElapsedTime(), electrician.getClickCount());
        levelCompletedDialogFragment.show(fm, TAG_LEVEL_COMPLETED_DIALOG);
    }

    public void showZoomHint() {
        // Time is flushed when the hint appears and restarted when it is tapped away, so the time
        // the hint is on screen is not counted as play.
        if (!HelpManager.isZoomHintShown()) {
            flushElapsedTime();
            zoomHintView.setVisibility(View.VISIBLE);
            zoomHintView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    zoomHintView.setVisibility(View.GONE);
                    HelpManager.setZoomHintShown();
                    startLevelTime = System.nanoTime();
                    showDifficultyHintsIfNeeded();
                }
            });
        }
    }

    private void initializeNewGame() {
        startNewGame();
    }

    @Override
    public void onZoomHelpNeeded() {
        // The zoom hint is deferred while the concept overlay is visible, so the two never
        // overlap.
        if (gameConceptHintView.getVisibility() == View.VISIBLE) {
            needsShowZoomHelp = true;
        } else {
            showZoomHint();
        }
    }

    @Override
    public void onGameFieldCellTapped(int row, int column) {
        // The move is applied even after the level is solved; only the solved check is skipped.
        electrician.touchAt(row, column);
        if (!isGameSolved) {
            // just prevent checking if game already solved
            isGameSolved = electrician.isSolved();
            if (isGameSolved) {
                // The field is zoomed back to its initial scale before the completion dialog
                // appears.
                electricianView.scaleFieldToInitialZoom();
                levelCompleted();
            }
        }
    }

    public void startNewGame() {
        // Does nothing while the fragment is not attached to an activity.
        if (getActivity() != null) {
            // The level is read back from storage, so a choice saved elsewhere takes effect on the
            // next new game.
            int difficultyLevel = Electrician.loadDifficultyLevel();
            electrician.setDifficultyLevel(difficultyLevel);
            electrician.loadGeneratedField();
            electricianView.updateView();
            isGameSolved = false;
            startLevelTime = System.nanoTime();
        }
    }

    /**
     * Reads the model live on every call, so the view always draws the current state; isSolved
     * returns the cached flag rather than recomputing it.
     */
    private class ElectricianAdapter implements ElectricianView.ElectricianViewAdapter {
        @Override
        public int getColCount() {
            return electrician.getColCount();
        }

        @Override
        public int getRowCount() {
            return electrician.getRowCount();
        }

        @Override
        public int getGameElement(int row, int col) {
            return electrician.getMatrixElement(row, col);
        }

        @Override
        public boolean isSolved() {
            return isGameSolved;
        }

        @Override
        public int getDifficultyLevel() {
            return electrician.getDifficultyLevel();
        }

        @Override
        public boolean isElementMultiConnected(int element) {
            return Electrician.isMultiConnectionWire(element);
        }

        @Override
        public boolean isElementActive(int row, int col) {
            // Indexes the model's active matrix by row, then column.
            return electrician.getActiveMatrix()[row][col];
        }

        @Override
        public boolean isAccumulator(int element) {
            return Electrician.isAccumulator(element);
        }
    }
}
