package com.gk.electrician.activities;

import android.app.Application;

import com.flurry.android.FlurryAgent;
import com.gk.electrician.other.Config;

/**
 * Keeps the application instance for the classes that read preferences without a context, and
 * starts Flurry analytics.
 */
public class ElectricianApplication extends Application {
    private static ElectricianApplication instance;

    public static ElectricianApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        new FlurryAgent.Builder().build(this, Config.FLURRY_API_KEY);
    }
}
