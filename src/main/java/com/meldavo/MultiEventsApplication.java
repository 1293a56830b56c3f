package com.meldavo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.main.EventsListActivity;
import com.meldavo.provider.MultiEventContentProvider;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application: storage paths, content provider authority, activity visibility and the values
 * parked by the notification receivers until an activity shows them.
 */
public class MultiEventsApplication extends Application {

    // Authority of the provider declared in the manifest (de.meldavo.rethinkcorporatefinance.provider.ContentProvider).
    private static final String CONTENT_PROVIDER_AUTHORITY = "de.meldavo.rethinkcorporatefinance.provider";

    private static MultiEventsApplication instance;

    private boolean activityVisible;
    private boolean hardwareAccelerated;
    private ExecutorService mapNavigationExecutorService;
    private Tracker tracker;
    private String trackerKey;

    // Set by PushNotificationReceiver, shown by NotificationLauncher.
    public String pushNotificationMessage;
    public String pushNotificationMeglink;

    // Set by SessionNotificationReceiver when a reminder notification is opened.
    public String sessionReminder;
    public String sessionReminderUuid;
    public String sessionReminderEventName;
    public String sessionReminderEventIdentifier;
    public String sessionReminderEventIcon;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        MultiEventContentProvider.addContentProviderURI();
    }

    public static MultiEventsApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public boolean isActivityVisible() {
        return activityVisible;
    }

    public void setActivityVisible(boolean visible) {
        activityVisible = visible;
    }

    public void setHardwareAccelerated(Activity activity, boolean accelerated) {
        hardwareAccelerated = accelerated;
    }

    public boolean isHardwareAccelerated(Context context) {
        return hardwareAccelerated;
    }

    public int currentVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Restarts the whole app: the launcher opens in a new, cleared task and the caller finishes.
     */
    public void restartApplication(Activity activity) {
        Intent intent = new Intent(activity, EventsListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    public String getApplicationPackage() {
        return getPackageName();
    }

    public String getContentProvider() {
        return CONTENT_PROVIDER_AUTHORITY;
    }

    public Uri getContentURI() {
        return Uri.parse("content://" + CONTENT_PROVIDER_AUTHORITY);
    }

    /**
     * The Google Analytics tracker for the current event's key, or null when none is configured.
     */
    public synchronized Tracker getDefaultTracker() {
        String key = CurrentEventConfigurationProvider.getGoogleAnalyticsKey();
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        if (tracker == null || !key.equals(trackerKey)) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(key);
            trackerKey = key;
        }
        return tracker;
    }

    public synchronized ExecutorService getMapNavigationExecutorService() {
        if (mapNavigationExecutorService == null) {
            mapNavigationExecutorService = Executors.newSingleThreadExecutor();
        }
        return mapNavigationExecutorService;
    }

    private String getBaseStoragePath() {
        File dir = getExternalFilesDir(null);
        return (dir != null ? dir : getFilesDir()).getAbsolutePath();
    }

    /** Root of the downloaded and extracted content; wiped on a first launch or a version change. */
    public String getExternalStoragePath() {
        return getBaseStoragePath() + File.separator + "meg";
    }

    public String getExternalAppConfigStoragePath() {
        return getExternalStoragePath() + File.separator + "app_config";
    }

    public String getExternalEventContentStoragePath() {
        return getExternalStoragePath() + File.separator + "events";
    }

    public String getExternalEventAssetsStoragePath() {
        return getExternalStoragePath() + File.separator + "assets";
    }

    public String getExternalEventLogFilePath() {
        return getExternalStoragePath() + File.separator + "logs";
    }

    /** Favourites and notes; outside the wiped tree. Callers append the event id, so it ends in a separator. */
    public String getExternalUserDataStoragePath() {
        return getBaseStoragePath() + File.separator + "user_data" + File.separator;
    }

    public String getPermissionsStoragePath() {
        return getBaseStoragePath() + File.separator + "permissions";
    }

    public boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Legacy copy of the app files in the public Documents folder. */
    public File applicationFileInDocumentsFolder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), getApplicationPackage());
    }

    /** Legacy copy of the user data in the public Documents folder. */
    public File applicationUserFileInDocumentsFolder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), getApplicationPackage() + "_user_data");
    }

    public boolean isApplicationFilesExistsInDocumentsFolder() {
        return applicationFileInDocumentsFolder().exists() || applicationUserFileInDocumentsFolder().exists();
    }
}
