/*
 * Reads from a boolean resource whether the current device configuration counts as a tablet.
 */
package com.gk.electrician.other;

import android.content.Context;

import com.gk.electrician.R;

public class AppUtils {

    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.isTablet);
    }
}
