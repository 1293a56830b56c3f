/*
 * Stand-in for com.loopj.android.airbrake.AirbrakeNotifier (airbrake-android, not served by the
 * registry). No report is sent to Airbrake; register() only logs uncaught exceptions, with the
 * extra data, before handing them to the previous handler.
 */
package com.loopj.android.airbrake;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class AirbrakeNotifier {

    private static final String TAG = "AirbrakeNotifier";
    private static Map<String, String> extraData = new HashMap<>();
    private static boolean registered;

    private AirbrakeNotifier() {
    }

    public static synchronized void register(Context context, String apiKey, String environment, boolean notifyOnlyProduction) {
        if (registered) {
            return;
        }
        registered = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        final String env = environment;
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            Log.e(TAG, "uncaught exception (" + env + ") " + extraData, throwable);
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });
    }

    public static synchronized void setExtraData(Map<String, String> data) {
        extraData = new HashMap<>(data);
    }
}
