/*
 * Stand-in for com.flurry.android.FlurryAgent (the old Flurry Analytics API, not served with
 * onStartSession(Context,String)/onEvent(String)). Nothing is sent anywhere: sessions and events are
 * only written to the log, so the app's calls run as they would without a Flurry account.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "session started for " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "session ended for " + context.getClass().getSimpleName());
    }

    public static void onEvent(String eventId) {
        Log.d(TAG, "event " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.d(TAG, "event " + eventId + " " + parameters);
    }

    public static void setUserId(String userId) {
        Log.d(TAG, "user id set");
    }
}
