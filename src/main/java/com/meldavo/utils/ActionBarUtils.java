package com.meldavo.utils;

import android.content.Context;

/**
 * Measures of the system bars.
 */
public class ActionBarUtils {

    /**
     * Height of the status bar in pixels (the platform's status_bar_height), 0 when unknown.
     */
    public static int getStatusBarHeight(Context context) {
        if (context == null) {
            return 0;
        }
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
