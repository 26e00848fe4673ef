/*
 * Defines the analytics event names the app reports and sends them to Flurry. Callers pick one of
 * the string constants and pass it to logEvent, with or without a map of string parameters. The
 * one-argument overload forwards a null map, and both paths end in a single FlurryAgent.logEvent
 * call with no checks or buffering of their own.
 */
package com.gk.electrician.other;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.flurry.android.FlurryAgent;

import java.util.Map;

@SuppressWarnings("unused")
public class AnalyticsHelper {
    public final static String EVENT_LEVEL_STATISTICS = "Levels statistics";

    public final static String EVENT_RATE_DIALOG_DISPLAYED = "Rate dialog displayed";
    public final static String EVENT_RATE_DIALOG_DECLINE_BUTTON_CLICKED = "Rate dialog decline button clicked";
    public final static String EVENT_RATE_DIALOG_RATE_BUTTON_CLICKED = "Rate dialog rate button clicked";
    public final static String EVENT_RATE_DIALOG_LATER_BUTTON_CLICKED = "Rate dialog later button clicked";

    public final static String EVENT_PREMIUM_PURCHASED = "premium purchased";
    public final static String EVENT_PURCHASE_BUTTON_CLICKED = "purchase button clicked";
    public final static String EVENT_PURCHASE_CANCELLED = "purchase canceled";
    public final static String EVENT_PURCHASE_FRAGMENT_DISPLAYED = "Purchase fragment displayed";
    public final static String EVENT_CUSTOM_LEVEL_COMPLETED = "Custom level completed";
    public final static String EVENT_LEVEL_COMPLETED_SCREEN_NEW_GAME_BUTTON_CLICKED =
            "Level completed screen new game button clicked";
    public final static String EVENT_LEVEL_COMPLETED_SCREEN_DIFFICULTY_BUTTON_CLICKED =
            "Level completed screen difficulty button clicked";
    public final static String EVENT_HELP_VIEW = "Help view";

    /**
     * Form for events with no parameters; the null map goes straight through to Flurry.
     */
    public static void logEvent(@NonNull String eventName) {
        logEvent(eventName, null);
    }

    /**
     * The params map is passed on as given, and the constants above are the exact names Flurry
     * receives, so changing one starts a new event name there.
     */
    public static void logEvent(@NonNull String eventName, @Nullable Map<String, String> params) {
        FlurryAgent.logEvent(eventName, params);
    }
}
