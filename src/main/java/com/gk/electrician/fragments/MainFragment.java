/*
 * Shows the main menu with four buttons and routes every click through one shared listener to the
 * hosting activity's callbacks. onCreateView looks up the buttons, and onActivityCreated attaches
 * the listener once the views exist. The resume button is shown only while Electrician reports a
 * saved session. That check runs when the activity is created and again on every resume, so the
 * menu reflects sessions saved or cleared while it was hidden.
 */
package com.gk.electrician.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gk.electrician.R;
import com.gk.electrician.model.Electrician;

public class MainFragment extends Fragment {

    private View btnNewGame;
    private View btnResumeGame;
    private View btnDifficulty;
    private View btnHelp;

    private MainFragmentCallbacks listener;

    /**
     * Finds the pressed button by comparing object identity. Clicks are ignored while the fragment
     * is detached and the listener is null.
     */
    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                if (v == btnNewGame) {
                    listener.onNewGameButtonClicked();
                } else if (v == btnResumeGame) {
                    listener.onResumeGameButtonClicked();
                } else if (v == btnDifficulty) {
                    listener.onDifficultyButtonClicked();
                } else if (v == btnHelp) {
                    listener.onHelpButtonClicked();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main, container, false);
        btnNewGame = v.findViewById(R.id.btn_new_game);
        btnResumeGame = v.findViewById(R.id.btn_resume_game);
        btnDifficulty = v.findViewById(R.id.btn_difficulty);
        btnHelp = v.findViewById(R.id.btn_help);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        btnNewGame.setOnClickListener(btnClickListener);
        btnResumeGame.setOnClickListener(btnClickListener);
        btnDifficulty.setOnClickListener(btnClickListener);
        btnHelp.setOnClickListener(btnClickListener);

        updateMenuButtonsVisibility();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecks the saved session each time the menu returns to the foreground, for example
        // after leaving a game.
        updateMenuButtonsVisibility();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (MainFragmentCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getName()
                    + " must implement " + MainFragmentCallbacks.class.getName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Relies on btnResumeGame, so it works only after onCreateView has run.
     */
    public void updateMenuButtonsVisibility() {
        // GONE also removes the button from the layout, so the remaining buttons close the gap.
        btnResumeGame.setVisibility(Electrician.hasSavedSession() ? View.VISIBLE : View.GONE);
    }

    public interface MainFragmentCallbacks {
        void onNewGameButtonClicked();
        void onResumeGameButtonClicked();
        void onDifficultyButtonClicked();
        void onHelpButtonClicked();
    }
}
