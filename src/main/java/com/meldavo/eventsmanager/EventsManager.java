/*
 * Process-wide holder, reached through getInstance, of the app configuration, the events built
 * from it, the current and default event and the logged attendee. After setContext and the
 * directory and asset-path setters, extractAppConfigurationPackage, loadDynamicAppConfiguration
 * and prepareEvents each read what the previous step stored, so they run in that order.
 * updateEventsContentStatusFlag then marks each event by whether its package directory exists.
 * PackageManager's extraction progress reaches the events list through the receiver, which renames
 * package broadcasts into event-content broadcasts. The flag and networking getters read the
 * loaded config object and fall back to defaults.
 */
package com.meldavo.eventsmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.meldavo.ApplicationManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.packagemanager.PackageManager;
import com.meldavo.utils.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * Holds the app configuration (android_app_config/config.json: {"version", "config"}) and the
 * events it lists, the current event and the logged attendee; extracts the bundled packages and
 * starts the downloads and update checks.
 */
public class EventsManager {

    private static final String APP_CONFIGURATION_FOLDER = "android_app_config";
    private static final String LOGGED_ATTENDEE_PREFERENCE = "LOGGED_ATTENDEE_JSON";

    private static EventsManager instance;

    private Context context;
    private File appConfigurationDirectory;
    private File eventsContentDirectory;
    private String eventsContentBundleFilePathInAssets;
    private String eventsConfigurationPackageFilePathInAssets;

    /**
     * Stays 0 until a configuration loads; appConfiguration starts as an empty object, so every
     * flag getter returns its default before then.
     */
    private int appConfigurationVersion;
    private JSONObject appConfiguration = new JSONObject();

    /**
     * Null until prepareEvents first succeeds; the lookups and list builders return nothing while
     * it is null.
     */
    private ArrayList<Event> events;
    private Event currentEvent;
    private Event defaultEvent;
    /**
     * These lists are stored and returned exactly as given by their setters; nothing in this class
     * fills them.
     */
    private ArrayList<Event> tempUpComingEvents = new ArrayList<Event>();
    private ArrayList<Event> tempPastEvents = new ArrayList<Event>();

    private Attendee loggedAttendee;

    /**
     * PackageManager reports extraction under the archive name, which for an event archive is the
     * event identifier. The events list waits for these as event content broadcasts.
     */
    private final BroadcastReceiver packageExtractionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only archives named like a known event identifier are relayed; any other extraction
            // broadcast is ignored.
            Event event = getEventWithIdentifier(intent.getStringExtra("BROADCAST_PARAM_PACKAGE_IDENTIFIER"));
            if (event == null) {
                return;
            }
            float progress = intent.getFloatExtra("BROADCAST_PARAM_PROGRESS", 0);
            // Example: BROADCAST_EXTRACT_PACKAGE_PROGRESS_INFO becomes
            // BROADCAST_EXTRACT_EVENT_CONTENT_PROGRESS_INFO. The suffix picks the status change:
            // STARTED moves an event to Extracting only if it was Downloading, and PROGRESS_INFO
            // stores the progress.
            String action = intent.getAction().replace("EXTRACT_PACKAGE", "EXTRACT_EVENT_CONTENT");
            if (action.endsWith("STARTED") && event.getContentStatus() == Event.EventContentStatus.Downloading) {
                event.setContentStatus(Event.EventContentStatus.Extracting);
            } else if (action.endsWith("PROGRESS_INFO")) {
                event.setContentExtractionProgress(progress);
            }
            Intent eventIntent = new Intent(action);
            eventIntent.putExtra("BROADCAST_PARAM_EVENT_IDENTIFIER", event.getIdentifier());
            eventIntent.putExtra("BROADCAST_PARAM_PROGRESS", progress);
            // FINISHED is relayed without a status change here, and the progress extra, 0 when
            // absent, is resent with every action.
            context.sendBroadcast(eventIntent);
        }
    };

    /**
     * Created lazily on first use; synchronized so two threads never build two instances.
     */
    public static synchronized EventsManager getInstance() {
        if (instance == null) {
            instance = new EventsManager();
        }
        return instance;
    }

    public static SharedPreferences getEventSharedPreferences(Context context) {
        Event event = getInstance().getCurrentEvent();
        // Each event gets its own preferences file keyed by its identifier, so one event's
        // settings never show in another; the notes file below follows the same scheme.
        return context.getSharedPreferences("event_" + (event != null ? event.getIdentifier() : ""), Context.MODE_PRIVATE);
    }

    public static SharedPreferences getEventNotesSharedPreferences(Context context) {
        Event event = getInstance().getCurrentEvent();
        return context.getSharedPreferences("event_notes_" + (event != null ? event.getIdentifier() : ""), Context.MODE_PRIVATE);
    }

    // ---- setup ----

    public void setContext(Context context) {
        Context appContext = context.getApplicationContext();
        // Repeated calls with the same application context only pass it on to PackageManager
        // again, so the extraction receiver is registered once per application context.
        if (this.context != appContext) {
            // A new application: nothing loaded for an earlier one stays.
            this.context = appContext;
            currentEvent = null;
            loggedAttendee = null;
            IntentFilter filter = new IntentFilter("BROADCAST_EXTRACT_PACKAGE_STARTED");
            filter.addAction("BROADCAST_EXTRACT_PACKAGE_PROGRESS_INFO");
            filter.addAction("BROADCAST_EXTRACT_PACKAGE_FINISHED");
            // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from within this app.
            ContextCompat.registerReceiver(appContext, packageExtractionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        PackageManager.getInstance().setContext(appContext);
    }

    public void setAppConfigurationDirectory(File directory) {
        appConfigurationDirectory = directory;
    }

    public File getAppConfigurationDirectory() {
        return appConfigurationDirectory;
    }

    public void setEventsContentDirectory(File directory) {
        eventsContentDirectory = directory;
        PackageManager.getInstance().setPackagesRootDirectory(directory);
    }

    public void setEventsContentBundleFilePathInAssets(String path) {
        eventsContentBundleFilePathInAssets = path;
    }

    public void setEventsConfigurationPackageFilePathInAssets(String path) {
        eventsConfigurationPackageFilePathInAssets = path;
    }

    // ---- app configuration ----

    /**
     * Extracts the app configuration package, from the assets or from the archive that
     * DownloadAppConfigurationPackageTask saved in the app configuration directory (under the same
     * name as the asset). The current configuration is replaced only by a complete one.
     */
    public boolean extractAppConfigurationPackage(boolean fromAssets) {
        // The downloaded archive and the asset copy share one name, so both sources end up in the
        // same file before extraction.
        File archive = new File(appConfigurationDirectory, new File(eventsConfigurationPackageFilePathInAssets).getName());
        // Extraction goes into a scratch folder first. The live folder is deleted and replaced by
        // a rename only once config.json is found there, and the finally block removes the scratch
        // folder on every path, including success.
        File tmpDirectory = new File(appConfigurationDirectory, APP_CONFIGURATION_FOLDER + "_tmp");
        try {
            appConfigurationDirectory.mkdirs();
            if (fromAssets) {
                copyAsset(eventsConfigurationPackageFilePathInAssets, archive);
            }
            if (!archive.exists()) {
                return false;
            }
            FileUtils.deleteRecursive(tmpDirectory);
            tmpDirectory.mkdirs();
            FileUtils.unTar(archive, tmpDirectory);
            // The archive is deleted as soon as it is unpacked, so a downloaded update is
            // extracted at most once; a failure after this point leaves no archive for another
            // attempt.
            FileUtils.deleteFile(archive);
            File extracted = new File(tmpDirectory, APP_CONFIGURATION_FOLDER);
            if (!new File(extracted, "config.json").exists()) {
                return false;
            }
            File target = new File(appConfigurationDirectory, APP_CONFIGURATION_FOLDER);
            FileUtils.deleteRecursive(target);
            // Example: the archive unpacked to android_app_config_tmp/android_app_config is
            // renamed to android_app_config, the folder that loadDynamicAppConfiguration reads.
            return extracted.renameTo(target);
        } catch (Exception e) {
            LoggingUtils.loge("Error extracting the app configuration package", e);
            return false;
        } finally {
            FileUtils.deleteRecursive(tmpDirectory);
        }
    }

    public boolean loadDynamicAppConfiguration() {
        try {
            JSONObject json = FileUtils.getJSONObjectFromJSONFile(new File(appConfigurationDirectory, APP_CONFIGURATION_FOLDER + "/config.json"));
            // A file without an integer version or a config object throws, which is logged and
            // reported as false.
            appConfigurationVersion = json.getInt("version");
            appConfiguration = json.getJSONObject("config");
            return true;
        } catch (Exception e) {
            LoggingUtils.loge("Error loading the app configuration", e);
            return false;
        }
    }

    /**
     * Builds the events of the loaded configuration. The current event is kept by identifier.
     */
    public boolean prepareEvents() {
        try {
            JSONArray list = appConfiguration.getJSONArray("events");
            ArrayList<Event> newEvents = new ArrayList<Event>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject e = list.getJSONObject(i);
                // identifier, uuid and both millisecond dates are required, and a missing one
                // throws and fails the whole list, so the previous events stay. The other fields
                // default to empty, and the status defaults to visible.
                newEvents.add(new Event(e.getString("identifier"), e.getString("uuid"),
                        e.optString("start_date"), e.getLong("start_date_millis"),
                        e.optString("end_date"), e.getLong("end_date_millis"),
                        e.optString("list_logo_image"), e.optString("list_landscape_image"),
                        e.optString("title"), e.optString("location"), e.optString("timezone"),
                        Event.getAccessibilityStatusFromString(e.optString("status", "visible"))));
            }
            events = newEvents;
            // The default event is the one named by default_event, or else the first listed; it is
            // null only for an empty list.
            defaultEvent = getEventWithIdentifier(appConfiguration.optString("default_event"));
            if (defaultEvent == null && !events.isEmpty()) {
                defaultEvent = events.get(0);
            }
            if (currentEvent != null) {
                // The current event is replaced by the new object with the same identifier, or
                // cleared when the new list drops it, so no stale Event stays current.
                currentEvent = getEventWithIdentifier(currentEvent.getIdentifier());
            }
            // An empty events array counts as failure even though events was already replaced.
            return !events.isEmpty();
        } catch (Exception e) {
            LoggingUtils.loge("Error preparing the events", e);
            return false;
        }
    }

    /**
     * Marks every event that is not being downloaded or extracted by whether its content
     * directory exists.
     */
    public void updateEventsContentStatusFlag() {
        if (events == null) {
            return;
        }
        for (Event event : events) {
            // Events in the middle of a download or extraction keep their status, so the progress
            // shown is not reset.
            if (event.getContentStatus() != Event.EventContentStatus.Downloading && event.getContentStatus() != Event.EventContentStatus.Extracting) {
                boolean onDevice = PackageManager.getInstance().getPackageDirectory(event.getIdentifier()).isDirectory();
                event.setContentStatus(onDevice ? Event.EventContentStatus.ContentOnDevice : Event.EventContentStatus.ContentNotOnDevice);
            }
        }
    }

    /**
     * Copies the bundled events archive out of the assets and extracts it into the events
     * content directory. Runs on a worker thread; the outcome is broadcast.
     */
    public void extractBundledEventsContentPackages() {
        // Broadcast order: STARTED, then either a copy or extraction failure followed by a stop,
        // or one BROADCAST_EVENT_STATUS_UPDATED per event and then FINISHED.
        context.sendBroadcast(new Intent("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_STARTED"));
        File bundle = new File(eventsContentDirectory, new File(eventsContentBundleFilePathInAssets).getName());
        try {
            eventsContentDirectory.mkdirs();
            copyAsset(eventsContentBundleFilePathInAssets, bundle);
        } catch (Exception e) {
            LoggingUtils.loge("Error copying the bundled events", e);
            context.sendBroadcast(new Intent("BROADCAST_COPY_PREBUNDLED_EVENTS_BUNDLE_FAILED"));
            return;
        }
        // PackageManager extracts the copied bundle into the events content directory; a false
        // result broadcasts the failure and stops before any status update.
        if (!PackageManager.getInstance().extractPackagesBundleToDirectory(bundle, eventsContentDirectory)) {
            context.sendBroadcast(new Intent("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FAILED"));
            return;
        }
        updateEventsContentStatusFlag();
        // This loop needs prepareEvents to have built events, and it announces every event, not
        // only those in the bundle.
        for (Event event : events) {
            Intent intent = new Intent("BROADCAST_EVENT_STATUS_UPDATED");
            intent.putExtra("BROADCAST_PARAM_EVENT_IDENTIFIER", event.getIdentifier());
            context.sendBroadcast(intent);
        }
        context.sendBroadcast(new Intent("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FINISHED"));
    }

    private void copyAsset(String assetPath, File target) throws Exception {
        try (InputStream in = context.getAssets().open(assetPath);
             OutputStream out = new FileOutputStream(target)) {
            // Copies in 8 KB chunks; try-with-resources closes both streams even when a read or
            // write throws, and the exception reaches the caller.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    /**
     * True while any event is Downloading or Extracting; false when there are no events.
     */
    public boolean eventContentIsBeingDownloadedOrExtracted() {
        if (events != null) {
            for (Event event : events) {
                if (event.getContentStatus() == Event.EventContentStatus.Downloading || event.getContentStatus() == Event.EventContentStatus.Extracting) {
                    return true;
                }
            }
        }
        return false;
    }

    public void checkAndDownloadAppConfigurationUpdates(boolean userRequested, boolean triggeredByExtractionFail) {
        // Runs the update check as an async task and passes both flags on as its parameters.
        new DownloadAppConfigurationPackageTask(context).execute(userRequested, triggeredByExtractionFail);
    }

    public int getAppConfigurationVersion() {
        return appConfigurationVersion;
    }

    /** The content server, without "/v1". */
    public String getServerUrl() {
        // Returns an empty string when the configuration has no server_url.
        return appConfiguration.optString("server_url");
    }

    // ---- events ----

    public ArrayList<Event> getEvents() {
        return events;
    }

    public Event getCurrentEvent() {
        return currentEvent;
    }

    public void setCurrentEvent(Event event) {
        currentEvent = event;
    }

    public Event getDefaultEvent() {
        return defaultEvent;
    }

    public Event getEventWithIdentifier(String identifier) {
        if (events != null && identifier != null) {
            for (Event event : events) {
                // The first match wins, so a later event with a duplicate identifier is never
                // returned here.
                if (identifier.equals(event.getIdentifier())) {
                    return event;
                }
            }
        }
        return null;
    }

    public Event getEventWithUuid(String uuid) {
        if (events != null && uuid != null) {
            for (Event event : events) {
                if (uuid.equals(event.getUuid())) {
                    return event;
                }
            }
        }
        return null;
    }

    /** The event of a link "meglink://events/<identifier>/...". */
    public Event getEventFromMeglink(String meglink) {
        String prefix = "meglink://events/";
        if (meglink == null || !meglink.startsWith(prefix)) {
            return null;
        }
        return getEventWithIdentifier(meglink.substring(prefix.length()).split("[/?]")[0]);
    }

    public ArrayList<Event> getUpcomingAndPastEvents() {
        // getUpComingEvents returns a fresh list, so appending the past events changes no stored
        // state; upcoming events come first, and each part keeps its own comparator's order.
        ArrayList<Event> list = getUpComingEvents();
        list.addAll(getPastEvents());
        return list;
    }

    public ArrayList<Event> getUpComingEvents() {
        ArrayList<Event> list = new ArrayList<Event>();
        if (events != null) {
            for (Event event : events) {
                if (event.isUpcoming()) {
                    list.add(event);
                }
            }
        }
        // Events are split into upcoming and past by Event.isUpcoming and each part is sorted by
        // its own comparator; every call builds a new list.
        Collections.sort(list, new UpcomingEventsComparator());
        return list;
    }

    public ArrayList<Event> getPastEvents() {
        ArrayList<Event> list = new ArrayList<Event>();
        if (events != null) {
            for (Event event : events) {
                if (!event.isUpcoming()) {
                    list.add(event);
                }
            }
        }
        Collections.sort(list, new PastEventsComparator());
        return list;
    }

    public ArrayList<Event> getNonHiddenEvents(ArrayList<Event> list) {
        ArrayList<Event> result = new ArrayList<Event>();
        if (list != null) {
            for (Event event : list) {
                // Order is kept and only Hidden is dropped, so any other accessibility status
                // stays listed.
                if (event.getAccessibilityStatus() != Event.EventAccessibilityStatus.Hidden) {
                    result.add(event);
                }
            }
        }
        return result;
    }

    public ArrayList<Event> getTempUpComingEvents() {
        return tempUpComingEvents;
    }

    public void setTempUpComingEvents(ArrayList<Event> list) {
        tempUpComingEvents = list;
    }

    public ArrayList<Event> getTempPastEvents() {
        return tempPastEvents;
    }

    public void setTempPastEvents(ArrayList<Event> list) {
        tempPastEvents = list;
    }

    public long getEventStartTimeInMillis() {
        return currentEvent != null ? currentEvent.getStartDateMillis() : 0;
    }

    public float getTotalEventDays() {
        // Example: an event from 09:00 on one day to 09:00 two days later gives 2.0; a shorter
        // span gives a fraction, and no current event gives 0.
        return currentEvent != null ? (currentEvent.getEndDateMillis() - currentEvent.getStartDateMillis()) / (24f * 60 * 60 * 1000) : 0;
    }

    public boolean isCurrentEventRunningNow() {
        long now = System.currentTimeMillis();
        // Both bounds are inclusive; with no current event the result is always false.
        return currentEvent != null && now >= currentEvent.getStartDateMillis() && now <= currentEvent.getEndDateMillis();
    }

    /** Whether the given time falls on today, in the current event's time zone. */
    public boolean isCurrentDay(long dayMillis) {
        Calendar day = currentEvent != null ? Calendar.getInstance(currentEvent.getTimeZone()) : Calendar.getInstance();
        // The clone carries the same time zone, so both times are split into year and day of year
        // in that zone; without a current event the device zone is used.
        Calendar today = (Calendar) day.clone();
        day.setTimeInMillis(dayMillis);
        today.setTimeInMillis(System.currentTimeMillis());
        return day.get(Calendar.YEAR) == today.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
    }

    // ---- app flags ----

    public boolean isEventsListEnabled() {
        // Defaults when a key is unset: events list and home button on, every other flag off,
        // rating after 10 uses, primary colour #0074c8.
        return appConfiguration.optBoolean("events_list_enabled", true);
    }

    public boolean isAppEventsListEnabled() {
        return isEventsListEnabled();
    }

    public boolean isAppLevelLoginEnabled() {
        return appConfiguration.optBoolean("app_level_login_enabled");
    }

    public boolean isNetworkingAttendeeManagementEnabled() {
        return appConfiguration.optBoolean("networking_attendee_management_enabled");
    }

    public boolean isAppRatingEnabled() {
        return appConfiguration.optBoolean("app_rating_enabled");
    }

    public int getAppRatingNoOfUses() {
        return appConfiguration.optInt("app_rating_no_of_uses", 10);
    }

    public int getPrimaryColor() {
        // A colour string that cannot be parsed makes Color.parseColor throw
        // IllegalArgumentException to the caller.
        return Color.parseColor(appConfiguration.optString("primary_color", "#0074c8"));
    }

    public boolean isKMApp() {
        return appConfiguration.optBoolean("km_app");
    }

    public boolean isHomeButtonVisibleInApp() {
        return appConfiguration.optBoolean("home_button_visible", true);
    }

    // ---- networking ----

    private JSONObject networking() {
        JSONObject networking = appConfiguration.optJSONObject("networking");
        // A missing networking block becomes an empty object, so each getter below returns its
        // default instead of failing; the port defaults to 5222.
        return networking != null ? networking : new JSONObject();
    }

    public String getNetworkApiHost() {
        return networking().optString("api_host");
    }

    public String getNetworkApiKey() {
        return networking().optString("api_key");
    }

    public String getNetworkXmppHost() {
        return networking().optString("xmpp_host");
    }

    public int getNetworkXmppPort() {
        return networking().optInt("xmpp_port", 5222);
    }

    public boolean isNetworkingXingEnabled() {
        return networking().optBoolean("xing_enabled");
    }

    public boolean isNetworkingLinkedinEnabled() {
        return networking().optBoolean("linkedin_enabled");
    }

    public boolean isNetworkingFacebookEnabled() {
        return networking().optBoolean("facebook_enabled");
    }

    public boolean isNetworkingAccessCodeRequired() {
        return networking().optBoolean("access_code_required");
    }

    public String getNetworkingXingCallBackUrl() {
        return networking().optString("xing_callback_url");
    }

    public String getNetworkingLinkedinCallBackUrl() {
        return networking().optString("linkedin_callback_url");
    }

    public String getNetworkingFacebookCallBackUrl() {
        return networking().optString("facebook_callback_url");
    }

    public String getXingConsumerKey() {
        return networking().optString("xing_consumer_key");
    }

    public String getXingConsumerSecretKey() {
        return networking().optString("xing_consumer_secret");
    }

    public String getLinkedinConsumerKey() {
        return networking().optString("linkedin_consumer_key");
    }

    public String getLinkedinConsumerSecretKey() {
        return networking().optString("linkedin_consumer_secret");
    }

    public String getFacebookConsumerKey() {
        return networking().optString("facebook_consumer_key");
    }

    public String getFacebookConsumerSecretKey() {
        return networking().optString("facebook_consumer_secret");
    }

    // ---- logged attendee (kept as JSON in the app preferences across restarts) ----

    public Attendee getLoggedAttendee() {
        // Read from preferences once and then cached; a corrupt entry is logged and leaves null,
        // so the next call tries again.
        if (loggedAttendee == null && context != null) {
            String json = ApplicationManager.getAppSharedPreferences(context).getString(LOGGED_ATTENDEE_PREFERENCE, null);
            if (json != null) {
                try {
                    loggedAttendee = Attendee.attendeeFromJSON(context, new JSONObject(json), null);
                } catch (Exception e) {
                    LoggingUtils.loge("Error reading the logged attendee", e);
                }
            }
        }
        return loggedAttendee;
    }

    public String getLoggedAttendeeUuid() {
        Attendee attendee = getLoggedAttendee();
        return attendee != null ? attendee.getUuid() : null;
    }

    public void setLoggedAttendee(Attendee attendee, JSONObject json) {
        loggedAttendee = attendee;
        // putString with null removes the entry, so after a restart no attendee is restored even
        // if a non-null attendee was kept in memory here.
        ApplicationManager.getAppSharedPreferences(context).edit().putString(LOGGED_ATTENDEE_PREFERENCE, json != null ? json.toString() : null).apply();
    }

    public void clearLoggedAttendee() {
        loggedAttendee = null;
        // Clears both the cached object and the stored JSON, so getLoggedAttendee returns null
        // until setLoggedAttendee is called again.
        ApplicationManager.getAppSharedPreferences(context).edit().remove(LOGGED_ATTENDEE_PREFERENCE).apply();
    }

    // ---- package update broadcasts ----

    public void sendEventPackageUpdateInstalledBroadcast(String eventIdentifier, String packageName) {
        sendPackageBroadcast("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED", eventIdentifier, packageName);
    }

    public void sendEventPackageUpdateReadyToInstallBroadcast(String eventIdentifier, String packageName) {
        sendPackageBroadcast("BROADCAST_EVENT_PACKAGE_UPDATE_READY_TO_INSTALL", eventIdentifier, packageName);
    }

    public void sendEventPackagesUpdateInProgressBroadcast() {
        context.sendBroadcast(new Intent("BROADCAST_PACKAGE_UPDATE_IN_PROGRESS"));
    }

    public void sendEventPackagesUpdateFinishedBroadcast() {
        context.sendBroadcast(new Intent("BROADCAST_PACKAGE_UPDATE_FINISHED"));
    }

    public void sendEventPackagesUpdateErrorBroadcast() {
        context.sendBroadcast(new Intent("BROADCAST_PACKAGE_UPDATE_ERROR"));
    }

    public void sendEventPackagesNoUpdatesFoundBroadcast() {
        context.sendBroadcast(new Intent("BROADCAST_PACKAGE_NO_UPDATES_FOUND"));
    }

    public void sendEventUpdateCheckedBroadcast() {
        context.sendBroadcast(new Intent("BROADCAST_PACKAGE_UPDATE_CHECKED"));
    }

    private void sendPackageBroadcast(String action, String eventIdentifier, String packageName) {
        // Every package update broadcast carries the event identifier and the package name as
        // extras.
        Intent intent = new Intent(action);
        intent.putExtra("BROADCAST_PARAM_EVENT_IDENTIFIER", eventIdentifier);
        intent.putExtra("BROADCAST_PARAM_PACKAGE_NAME", packageName);
        context.sendBroadcast(intent);
    }
}
