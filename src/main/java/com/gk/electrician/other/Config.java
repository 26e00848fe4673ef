/*
 * Holds app-wide constants: the Flurry API key and the day and event intervals that time the rate
 * prompt.
 */
package com.gk.electrician.other;

public class Config {
    public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

    /**
     * Rate prompt timing settings, read by MainActivity.
     */
    @SuppressWarnings("WeakerAccess")
    public static final int APP_RATE_DAYS_INTERVAL = 2;

    @SuppressWarnings("WeakerAccess")
    public static final int APP_RATE_EVENT_INTERVAL = 5;
}
