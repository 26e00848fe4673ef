package com.gk.electrician.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatDialogFragment;

import com.gk.electrician.R;
import com.gk.electrician.other.AnalyticsHelper;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Rating prompt whose display rules are kept in a private preferences file. After the user rates
 * or declines, it is never shown again.
 */
public class RateAppDialogFragment extends AppCompatDialogFragment {

    private static final String RATE_APP_PREFERENCES_FILE = "RATE_APP_PREFERENCES_FILE";
    private static final String KEY_OPT_OUT = "KEY_OPT_OUT";
    private static final String KEY_EVENTS_OCCURRED = "KEY_EVENTS_OCCURRED";
    private static final String KEY_LAST_DISPLAY_DATE = "KEY_LAST_DISPLAY_DATE";

    /**
     * Show rate app dialog fragment if needed.
     * Call this method when event occurs.
     * This method will create an instance of {@link RateAppDialogFragment} and show it, if user
     * hasn't opt-out of rating the app and the specified number of days has passed since last
     * display.
     *
     * @param ctx Context used to show the dialog.
     * @param minEventsUntilPrompt Number of events that must occur for the pop up to show.
     * @param daysUntilPrompt Number of days to wait until showing dialog.
     * @param fm Fragment manager used to show the dialog.
     */
    public static void showRateDialogIfNeeded(@NonNull Context ctx, int minEventsUntilPrompt,
                                              int daysUntilPrompt, @NonNull FragmentManager fm) {
        // The check runs before the counter is incremented, so the count in use is the number of
        // earlier calls.
        if (shouldShowRateDialog(ctx, minEventsUntilPrompt, daysUntilPrompt)) {
            RateAppDialogFragment dialog = new RateAppDialogFragment();
            dialog.show(fm, RateAppDialogFragment.class.getSimpleName());
            storeLastDisplayDate(ctx);
            AnalyticsHelper.logEvent(AnalyticsHelper.EVENT_RATE_DIALOG_DISPLAYED);
        }
        // Every call is counted, whether or not the dialog was shown.
        incrementEventCounter(ctx);
    }

    private static SharedPreferences getSharedPreferences(@NonNull Context ctx) {
        return ctx.getSharedPreferences(RATE_APP_PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Check if rate app dialog fragment should be shown.
     *
     * @param ctx Context used to access {@link SharedPreferences}.
     * @param minEventsUntilPrompt Number of events that must occur for the pop up to show.
     * @param daysUntilPrompt Number of days to wait until showing dialog.
     * @return {@code true} if rate app dialog should be shown.
     */
    private static boolean shouldShowRateDialog(@NonNull Context ctx, int minEventsUntilPrompt,
                                                int daysUntilPrompt) {
        SharedPreferences prefs = getSharedPreferences(ctx);

        if (prefs.getBoolean(KEY_OPT_OUT, false))
            return false;

        // If nothing has been stored, the last display defaults to the epoch, so the time
        // condition passes on the first check.
        Date dateLastDisplayed = new Date(prefs.getLong(KEY_LAST_DISPLAY_DATE, 0));
        Date currentDate = new Date();

        // For example, daysUntilPrompt = 3 requires at least 259200000 ms since the last display.
        // A value of zero or less never blocks.
        long millisecondsUntilPromptMin = TimeUnit.DAYS.toMillis(daysUntilPrompt);
        long millisecondsSinceLastPrompt = currentDate.getTime() - dateLastDisplayed.getTime();
        if (millisecondsSinceLastPrompt < millisecondsUntilPromptMin)
            return false;

        int eventCount = prefs.getInt(KEY_EVENTS_OCCURRED, 0);
        // The dialog shows only when the count is an exact multiple of minEventsUntilPrompt. With
        // 5, it can appear at counts 5, 10, 15 and so on, if the time condition is also met.
        // Values of zero or less disable the prompt.
        if (eventCount <= 0 || minEventsUntilPrompt <= 0 ||
                eventCount % minEventsUntilPrompt != 0)
            return false;

        return true;
    }

    /**
     * Increment event counter. This counts all events occurred throughout the lifecycle of the app.
     *
     * @param ctx Context used to access {@link SharedPreferences}.
     */
    private static void incrementEventCounter(@NonNull Context ctx) {
        SharedPreferences prefs = getSharedPreferences(ctx);
        int eventCount = prefs.getInt(KEY_EVENTS_OCCURRED, 0);
        // This is a read followed by a write with no locking. The apply call commits
        // asynchronously.
        getSharedPreferences(ctx).edit().putInt(KEY_EVENTS_OCCURRED, eventCount + 1).apply();
    }

    /**
     * Store info about when rate app dialog was last displayed.
     *
     * @param ctx Context used to access {@link SharedPreferences}.
     */
    private static void storeLastDisplayDate(@NonNull Context ctx) {
        getSharedPreferences(ctx).edit().putLong(KEY_LAST_DISPLAY_DATE, new Date().getTime()).apply();
    }

    /**
     * Store info about user's action on dialog prompt. This is called if user rates or declines
     * to rate, and there will be no future prompts for them.
     *
     * @param ctx Context used to access {@link SharedPreferences}.
     * @param optOut Whether user opt out of displaying prompt in the future.
     */
    private static void setOptOut(Context ctx, boolean optOut) {
        SharedPreferences prefs = getSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_OPT_OUT, optOut);
        editor.apply();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The context is captured once so the button handlers can use it later to write
        // preferences and launch the store.
        final Context ctx = getContext();

        builder.setTitle(R.string.rate_app_dialog_title);
        builder.setMessage(R.string.rate_app_dialog_text);

        builder.setPositiveButton(R.string.rate_app_dialog_positive_button_text,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        openGooglePlayAppPage(ctx);
                        // Opting out happens whether or not opening the store page succeeded.
                        setOptOut(ctx, true);
                        AnalyticsHelper.logEvent(AnalyticsHelper.EVENT_RATE_DIALOG_RATE_BUTTON_CLICKED);
                    }
                });

        builder.setNegativeButton(R.string.rate_app_dialog_negative_button_text,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        setOptOut(ctx, true);
                        AnalyticsHelper.logEvent(AnalyticsHelper.EVENT_RATE_DIALOG_DECLINE_BUTTON_CLICKED);
                    }
                });

        // Choosing "later" leaves the opt-out unset. The dialog can return once the time and event
        // conditions are met again.
        builder.setNeutralButton(R.string.rate_app_dialog_neutral_button_text,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        AnalyticsHelper.logEvent(AnalyticsHelper.EVENT_RATE_DIALOG_LATER_BUTTON_CLICKED);
                    }
                });

        return builder.create();
    }

    /**
     * Open app page on Google Play.
     * @param ctx Context used to send intent.
     */
    private void openGooglePlayAppPage(@NonNull Context ctx) {
        String appPackage = ctx.getPackageName();

        // The market scheme opens the store app directly. The catch below falls back to the web
        // page when no activity can handle that scheme.
        String url = "market://details?id=" + appPackage;

        try {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException exception) {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "http://play.google.com/store/apps/details?id=" + ctx.getPackageName())));
        }
    }
}
