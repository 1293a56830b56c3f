/*
 * Static logging helpers. Debug output goes to logcat and the in-memory buffer, error reporting
 * goes through Airbrake, screen views and events go to Google Analytics, and tracked actions go to
 * Flurry. The Google Analytics and Flurry paths depend on the current event's configuration and
 * identifier from EventsManager.
 */
package com.meldavo.logging;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.airbrake.AirbrakeNotifier;
import com.meldavo.ApplicationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.utils.MeglinkUtils;

import java.util.HashMap;
import java.util.StringTokenizer;

public class LoggingUtils {

    public static boolean isGoogleAnalyticsEnabled() {
        // Analytics count as enabled exactly when the current event configures a non-empty Google
        // Analytics key.
        return !TextUtils.isEmpty(CurrentEventConfigurationProvider.getGoogleAnalyticsKey());
    }

        /**
         * Prints the message and appends it to the shared buffer. When an exception is given, its
         * stack trace is printed and the buffer is drained along the way.
         */
        public static void logMessage(String message, Exception e) {
        
            System.out.println(message);
            LogToBuffer.getInstance().log(message);

            if (e != null) {
                HashMap<String, String> extraData = new HashMap<>();
                extraData.put("Message", message);
                extraData.put("Log", LogToBuffer.getInstance().getStringFromLogBuffer());

                e.printStackTrace();
            }
        }

    public static void logi(String message) {
        Log.i("MEGDebug", message);
    }

    public static void logd(String message) {
        Log.d("MEGDebug", message);
    }

    public static void loge(String message, Exception e) {
        Log.e("MEGDebug", message, e);
    }

    public static void setupAirbrake(Context context) {
        // The current environment is taken from ApplicationManager. The extra data below adds the
        // package and, when an event is selected, its identifier to reports.
        AirbrakeNotifier.register(context, "YOUR_AIRBRAKE_API_KEY",
                ApplicationManager.getInstance(context).getEnvironment(), true);

        HashMap<String, String> extraData = new HashMap<>();
        extraData.put("Application Package", context.getApplicationContext().getPackageName());
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent != null) {
            extraData.put("Event Identifier", currentEvent.getIdentifier());
        }

        AirbrakeNotifier.setExtraData(extraData);
    }

    /**
     * Unlike logViewInGA, this method does not check isGoogleAnalyticsEnabled; it relies only on
     * the tracker being non-null.
     */
    public static void logEventInGA(String category, String action, String label) {
        try {
            Tracker tracker = MultiEventsApplication.getInstance().getDefaultTracker();
            if (tracker != null) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .build());
            }
        } catch (Exception e) {
            // prevent us from crashing if something went wrong with the tracker
            e.printStackTrace();
        }
    }

    public static void logViewInGA(String screenName) {
        if (isGoogleAnalyticsEnabled()) {
            try {
                Tracker tracker = MultiEventsApplication.getInstance().getDefaultTracker();

                if (tracker != null) {
                    tracker.setScreenName(screenName);
                    // Send a screen view.
                    tracker.send(new HitBuilders.ScreenViewBuilder().build());
                }
            } catch (Exception e) {
                // prevent us from crashing if something went wrong with the tracker
                e.printStackTrace();
            }
        }
    }

    /**
     * This overload alone checks the analytics key and catches failures; callers of the
     * two-argument form get neither guard.
     */
    public static void logInAnalytics(String meglink) {
        if (isGoogleAnalyticsEnabled()){
            try {
                logInAnalytics(meglink, null);
            } catch (Exception e) {
                // prevent us from crashing if something went wrong with the analytics
                e.printStackTrace();
            }
        }
    }

    /**
     * The link is split on the pipe character. The first token becomes the Flurry event name and
     * the optional second token becomes the target parameter.
     */
    public static void logInAnalytics(String meglink, String eventName) {
        meglink = MeglinkUtils.constructMeglinkWithEventIdentifier(meglink);
        Log.e("ANALYTICS LOGGING", meglink);

        StringTokenizer token = new StringTokenizer(meglink, "|");
        // StringTokenizer skips empty tokens. A link such as a|b gives event a and target b, while
        // viewed_sessions_timeplan| yields no target. A link with no tokens at all makes nextToken
        // throw.
        String eventIcd = token.nextToken();
        String targetId = null;
        if (token.hasMoreTokens()) {
            targetId = token.nextToken();
        }

        System.out.println(String.format("ANALYTICS LOGGING - Event: %s, Parameters:%s", eventIcd, targetId));

        HashMap<String, String> eventParams = new HashMap<>();
        if (targetId != null && targetId.length() > 0) {
            eventParams.put("target", targetId);
        }
        eventParams.put("version", "1.0");

        // An explicit event name takes precedence over the current event's identifier. With
        // neither, the event parameter is left out.
        if (eventName != null) {
            eventParams.put("event", eventName);
        } else {
            Event e = EventsManager.getInstance().getCurrentEvent();
            if (e != null) {
                eventParams.put("event", e.getIdentifier());
            }
        }

        FlurryAgent.logEvent(eventIcd, eventParams);


    }

}
