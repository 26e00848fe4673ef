/*
 * Records which one-time hints the player has already seen, as boolean flags in a private
 * SharedPreferences file reached through the application instance. Each hint has a getter that
 * reads false until its setter has run and a setter that stores true. Nothing here clears a flag,
 * so once set a hint stays marked as shown across launches. Every call fetches the preferences
 * again rather than caching them.
 */
package com.gk.electrician.other;

import android.content.Context;
import android.content.SharedPreferences;

import com.gk.electrician.activities.ElectricianApplication;

@SuppressWarnings("ConstantConditions")
public class HelpManager {

    private final static String PREFERENCES_FILE = "HELP_MANAGER_PREFERENCES_FILE";
    private final static String KEY_GAME_CONCEPT_HINT_SHOWN = "KEY_GAME_CONCEPT_HINT_SHOWN";
    private final static String KEY_ZOOM_HINT_SHOWN = "KEY_ZOOM_HINT_SHOWN";
    private final static String KEY_VERY_HARD_DIFFICULTY_HINT_SHOWN =
            "KEY_VERY_HARD_DIFFICULTY_HINT_SHOWN";
    private final static String KEY_IMPOSSIBLE_DIFFICULTY_HINT_SHOWN =
            "KEY_IMPOSSIBLE_DIFFICULTY_HINT_SHOWN";

    /**
     * Looked up on each call; the dedicated file name keeps these flags apart from the app's other
     * preference files.
     */
    private static SharedPreferences getSharedPreferences() {
        return ElectricianApplication.getInstance().getSharedPreferences(PREFERENCES_FILE,
                Context.MODE_PRIVATE);
    }

    public static boolean isGameConceptHintShown() {
        // The false default means a fresh install, or a cleared file, shows every hint.
        return getSharedPreferences().getBoolean(KEY_GAME_CONCEPT_HINT_SHOWN, false);
    }

    public static void setGameConceptHintShown() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(KEY_GAME_CONCEPT_HINT_SHOWN, true);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getter called right after already sees true.
        editor.apply();
    }

    public static boolean isZoomHintShown() {
        return getSharedPreferences().getBoolean(KEY_ZOOM_HINT_SHOWN, false);
    }

    public static void setZoomHintShown() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(KEY_ZOOM_HINT_SHOWN, true);
        editor.apply();
    }

    public static boolean isVeryHardDifficultyHintShown() {
        return getSharedPreferences().getBoolean(KEY_VERY_HARD_DIFFICULTY_HINT_SHOWN, false);
    }

    public static void setVeryHardDifficultyHintShown() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(KEY_VERY_HARD_DIFFICULTY_HINT_SHOWN, true);
        editor.apply();
    }

    public static boolean isImpossibleDifficultyHintShown() {
        return getSharedPreferences().getBoolean(KEY_IMPOSSIBLE_DIFFICULTY_HINT_SHOWN, false);
    }

    public static void setImpossibleDifficultyHintShown() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(KEY_IMPOSSIBLE_DIFFICULTY_HINT_SHOWN, true);
        editor.apply();
    }
}
