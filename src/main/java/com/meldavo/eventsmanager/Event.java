/*
 * Holds one event's list data (dates, images, title, location, timezone, accessibility) together
 * with its per-package configuration objects and the state of content download and package
 * updates. Configurations are created lazily by reflection from package names and cached in
 * eventConfigurations, so getConfiguration returns the same object on later calls.
 * checkForContentUpdates decides from the network type and the onlyWifi preference whether
 * high-traffic updates are allowed. checkForAndDownloadUpdates then starts at most one
 * CheckForContentUpdatesTask at a time and shares packageUpdatesInProgress with it. Downloaded
 * package updates are applied, backed up, restored and cleaned up through the apply, delete and
 * rename methods.
 */
package com.meldavo.eventsmanager;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.packagemanager.PackageManager;
import com.meldavo.utils.DateTimeUtils;
import com.meldavo.utils.FileUtils;
import com.meldavo.utils.NetworkUtils;
import com.meldavo.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class Event {
    // enumeration of the possible states of an Event data wrt. it being fully or partially fetched from the network, and/or associated files unzipped
    public static enum EventContentStatus {
        Undefined, // the event content state is not yet known
        ContentNotOnDevice, // the event content has not been stored on the device
        Downloading, // the device is downloading the archive 
        Extracting, // the device is extracting the archive
        ContentOnDevice // all archive files related to the event are locally stored on the device
    }
    
    public static enum EventAccessibilityStatus {
        Undefined,
        Accessible, // the user is allowed to download the event
        ComingSoon, // the user is not allowed to download the event
        Hidden // the event should not be displayed to the Android user at all
    }
    
    private ArrayList<EventConfiguration> eventConfigurations = new ArrayList<EventConfiguration>();
    /**
     * Shared with each CheckForContentUpdatesTask; a new check is started only while this table is
     * empty.
     */
    private Hashtable<String, PackageUpdateInfo> packageUpdatesInProgress = new Hashtable<String, PackageUpdateInfo>();
    
    private String identifier;
    private String uuid;

    private String startDate;
    private long startDateMillis;
    private String endDate;
    private long endDateMillis;
    
    private String listLogoImageFilename;
    private String listLandscapeImageFilename;

    private String listItemTitleText;
    private String listItemLocationText;
    
    private String timezone;
    private EventAccessibilityStatus accessibilityStatus;
    
    private EventContentStatus contentStatus;
    private float contentDownloadProgress;  // percentage of content downloading - between 0.00 and 1.00
    private float contentExtractionProgress; // percentage of content extractions - between 0.00 and 1.00
    /**
     * 0 means not yet chosen; getSelectedDay then fills it from the database.
     */
    private long selectedDay;
    
    public Event(String identifier, String uuid, String startDate, long startDateMillis,
                 String endDate, long endDateMillis, String listLogoImageFilename, 
                 String listLandscapeImageFilename, String listItemTitleText, 
                 String listItemLocationText, String timezone, EventAccessibilityStatus status) {
        this.identifier = identifier;
        this.uuid = uuid;
        this.startDate = startDate;
        this.startDateMillis = startDateMillis;
        this.endDate = endDate;
        this.endDateMillis = endDateMillis;
        this.listLogoImageFilename = listLogoImageFilename;
        this.listLandscapeImageFilename = listLandscapeImageFilename;
        this.listItemTitleText = listItemTitleText;
        this.listItemLocationText = listItemLocationText;
        eventConfigurations = new ArrayList<EventConfiguration>();
        this.timezone = timezone;
        accessibilityStatus = status;
        // New events start as Undefined with both progress values at 0, so getTotalProgress
        // returns 0 until the status changes.
        setContentStatus(EventContentStatus.Undefined);
        setContentDownloadProgress(0);
        setContentExtractionProgress(0);
    }
    
    /**
     * Chooses acceptHighTrafficUpdates from the network. Wi-Fi always passes true. On 3G, an
     * automatic check passes false, or is only logged when onlyWifi is set; a user request passes
     * false with onlyWifi and true without it. With neither Wi-Fi nor 3G connected nothing
     * happens, and onlyWifi counts as false when the preference is missing.
     */
    public void checkForContentUpdates(Context context, boolean updateByUserRequest) {
        SharedPreferences sharedPref = EventsManager.getEventSharedPreferences(context);
        boolean onlyWifi = sharedPref.getBoolean("onlyWifi", false);
        
        
        if (!updateByUserRequest) {
            
            if (onlyWifi) {
                if (NetworkUtils.isWifiConnected(context)) {
                    checkForAndDownloadUpdates(context, true, updateByUserRequest);
                } else if ( NetworkUtils.is3GConnected(context)) {
                    LoggingUtils.logMessage("UPDATES LOG: The user requested update, but preferences are in only wifi and he is on 3g.", null);
                }
            } else {
                if (NetworkUtils.isWifiConnected(context)) {
                    checkForAndDownloadUpdates(context, true, updateByUserRequest);
                } else  if (NetworkUtils.is3GConnected(context)) {
                    checkForAndDownloadUpdates(context, false, updateByUserRequest);
                } 
            }
            
        } else {
            if (onlyWifi) {
                if (NetworkUtils.isWifiConnected(context)) {
                    checkForAndDownloadUpdates(context, true, updateByUserRequest);
                } else if ( NetworkUtils.is3GConnected(context)) {
                    checkForAndDownloadUpdates(context, false, updateByUserRequest);
                }
               
            } else {
                if (NetworkUtils.isWifiConnected(context)) {
                    checkForAndDownloadUpdates(context, true, updateByUserRequest);
                } else  if (NetworkUtils.is3GConnected(context)) {
                    checkForAndDownloadUpdates(context, true, updateByUserRequest);
                }
            }
        }
       
    }

    public void downloadContent(Context context) {
        DownloadAndExtractEventContentTask task = new DownloadAndExtractEventContentTask(context, this);
        // Runs on the thread-pool executor, so the download can run alongside other AsyncTasks
        // instead of queuing on the serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * The last check task started; it is non-null once any check has run, and is replaced only
     * after it has FINISHED.
     */
    CheckForContentUpdatesTask checkForContentUpdatesTask;
    
    /**
     * Synchronized so two callers cannot both see no task and start two checks. It first loads
     * every configuration, so each known package has a cached configuration before the task
     * starts. A new task starts only if none was started before, or if the previous one has
     * FINISHED and no package update is still in progress; otherwise the call does nothing.
     */
    public synchronized void checkForAndDownloadUpdates(Context context, boolean acceptHighTrafficUpdates, boolean updateByUserRequest) {
        loadAllConfigurations();

        if (checkForContentUpdatesTask != null) {
            if (checkForContentUpdatesTask.getStatus() == AsyncTask.Status.FINISHED) {
                Log.e("************", "Number of package updates in progress: " + packageUpdatesInProgress.size());
                if (packageUpdatesInProgress.size() == 0) {
                    checkForContentUpdatesTask = new CheckForContentUpdatesTask(context, acceptHighTrafficUpdates, packageUpdatesInProgress, this, updateByUserRequest);
                    checkForContentUpdatesTask.execute(new Void[0]);
                }
            }
        } else {
            checkForContentUpdatesTask = new CheckForContentUpdatesTask(context, acceptHighTrafficUpdates, packageUpdatesInProgress, this, updateByUserRequest);
            checkForContentUpdatesTask.execute(new Void[0]);
        }
    }
    
    /**
     * Applies only when there is a current event; otherwise it returns false without touching
     * files. It backs up this event's subpackage folder to a sibling folder with _tmp appended,
     * then copies the update folder into this event's package directory. It then reloads the
     * package's configuration and broadcasts the install. It returns false as soon as either copy
     * fails, without reloading or broadcasting.
     */
    public boolean applyDownloadedUpdateForPackage(String packageName) {
        File path = PackageManager.getInstance().getSubpackageDirectory(identifier, packageName);
        File updatePath = PackageManager.getInstance().getSubpackageUpdateDirectory(identifier, packageName);
        File pathForPackage = PackageManager.getInstance().getPackageDirectory(identifier);
        
        boolean doUpdate = false;

        Event curr = EventsManager.getInstance().getCurrentEvent();
        boolean b = curr != null;

        if (b) {
            doUpdate = true;
            
            // Makes sure the current event's subpackage folder exists; mkdir creates only the last
            // level of the path.
            File currentPath = PackageManager.getInstance().getSubpackageDirectory(curr.getIdentifier(), packageName);
             if (currentPath != null && !currentPath.exists()) {
                 currentPath.mkdir();
             }

            // keep a backup of the current package before the update is copied over it
            File tmpPath = new File(path + "_tmp");
            boolean b1 = FileUtils.copyFolder(path, tmpPath);
            
            if (!b1) {
                LoggingUtils.logi(String.format("APPLY LOG: Failed to copy current package to tmp for package '%s'.", packageName));
                return false;
            }
            
            boolean b2 = FileUtils.copyFolder(updatePath, pathForPackage);    
            if (!b2) {
                LoggingUtils.logi(String.format("APPLY LOG: Failed to copy update to current for package '%s'.", packageName));
                return false;
            }
            
            // Reloads the cached configuration from the newly copied files, so its version and
            // values match the update.
            getConfiguration(packageName).update();
            EventsManager.getInstance().sendEventPackageUpdateInstalledBroadcast(identifier, packageName);
        }

        return doUpdate;
    }
    
 
    /**
     * Works on the current event's identifier, not on this event's, and does nothing when no event
     * is current. Removes the _tmp backup and the downloaded update folder when they exist.
     */
    public void deleteTmpAndUpdatePackageFiles(String packageName) {  
        Event curr = EventsManager.getInstance().getCurrentEvent();
        if (curr != null) {
            String eventIdentifier = curr.getIdentifier();
            
            File path = PackageManager.getInstance().getSubpackageDirectory(eventIdentifier, packageName);
            File updatePath = PackageManager.getInstance().getSubpackageUpdateDirectory(eventIdentifier, packageName);
                  
            File tmpPath = new File(path + "_tmp");
           
            if (tmpPath.exists()) {
                FileUtils.deleteRecursive(tmpPath);
            }
            
            if (updatePath.exists()) {
                FileUtils.deleteRecursive(updatePath);
            }
        }
    }
 
    /**
     * Like deleteTmpAndUpdatePackageFiles, but removes the live subpackage folder instead of the
     * backup. It leaves any _tmp backup, which renameTmpToCurrentPackageFile can move back.
     */
    public void deleteCurrentAndUpdatePackageFiles(String packageName) {  
        Event curr = EventsManager.getInstance().getCurrentEvent();
        if (curr != null) {
            String eventIdentifier = curr.getIdentifier();
            
            File path = PackageManager.getInstance().getSubpackageDirectory(eventIdentifier, packageName);
            File updatePath = PackageManager.getInstance().getSubpackageUpdateDirectory(eventIdentifier, packageName);
                  
           
            if (path.exists()) {
                FileUtils.deleteRecursive(path);
            }
            
            if (updatePath.exists()) {
                FileUtils.deleteRecursive(updatePath);
            }
        }
    }

    /**
     * Moves the _tmp backup made by applyDownloadedUpdateForPackage back under the live subpackage
     * name of the current event. Nothing happens without a current event or a backup.
     */
    public void renameTmpToCurrentPackageFile(String packageName) {  
        Event curr = EventsManager.getInstance().getCurrentEvent();
        if (curr != null) {
            String eventIdentifier = curr.getIdentifier();

            File path = PackageManager.getInstance().getSubpackageDirectory(eventIdentifier, packageName);
            File tmpPath = new File(path + "_tmp");

            if (tmpPath.exists()) {
                tmpPath.renameTo(path);
            }
        }
    }
    
    /**
     * Maps the package name to a class name and returns the cached instance of exactly that class
     * if one exists. Otherwise it builds one through the class's public (String) constructor with
     * this event's identifier, calls update() to load its file, and caches it. Returns null, after
     * logging, when the class is missing or cannot be built; null results are not cached, so later
     * calls try again.
     */
    public EventConfiguration getConfiguration(String packageName) {
        String className = getConfigurationClassNameByPackageName(packageName);
        
        Class<?> theClass = null;
        try {
            theClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            LoggingUtils.logMessage(String.format("Cannot find appropriate configuration class for package with name '%s' ", packageName) , e);
            return null;
        }
        
        for (EventConfiguration configuration : eventConfigurations) {
            Class<?> foundClass = configuration.getClass();
            // Exact class match, so an instance of a subclass does not count as the same
            // configuration.
            if (foundClass == theClass) {
                return configuration;
            }
        }
        
        EventConfiguration configuration = null;
        try {
            Object instance = theClass.getConstructor(new Class[] {String.class}).newInstance(identifier);
            if (instance != null) {
                configuration = (EventConfiguration)instance;
            }
        } catch (Exception e) {
            LoggingUtils.logMessage(String.format("Cannot find appropriate constructor or cannot instantiate configuration class for package with name '%s' ", theClass.getSimpleName()), e);
            return null;
        }
        
        if (configuration != null) {
            configuration.update();
            eventConfigurations.add(configuration);
        }
        
        return configuration;
    }
    
    public ArrayList<EventConfiguration> getEventConfigurations() {
        return eventConfigurations;
    }
    
    public boolean isPastEvent() {
        return System.currentTimeMillis() >= endDateMillis;
    }
    
    /**
     * Download fills the first 75% of the bar and extraction the last 25%: e.g. download progress
     * 0.5 gives 0.375, and extraction 0.4 gives 0.4*0.25+0.75 = 0.85. If extraction runs with
     * download progress 0, extraction alone spans 0 to 1. Any other status gives 0.
     */
    public float getTotalProgress() {
        if (contentStatus == EventContentStatus.Downloading) {
            return contentDownloadProgress * 0.75f;
        } else if (contentStatus == EventContentStatus.Extracting) {
            if (contentDownloadProgress != 0) {
                return contentExtractionProgress * 0.25f + 0.75f;
            } else {
                return contentExtractionProgress;
            }
        }
        
        return 0;
    }
    
    public boolean isPackageUpdatesInProgress() {
        return !(packageUpdatesInProgress == null || packageUpdatesInProgress.size() == 0); 
    }
    
    /**
     * Both this method and isPastEvent compare now with the end date, so at exactly the end time
     * an event counts as both upcoming and past.
     */
    public boolean isUpcoming() {
        long now = System.currentTimeMillis();
        
        return now <= getEndDateMillis();
    }
    
    /**
     * Creates and caches a configuration for every name in packageNames; configurations already
     * cached are only looked up, not reloaded.
     */
    private void loadAllConfigurations() {        
        for (String packageName : packageNames) {
            getConfiguration(packageName);
        } 
    }
    
    /**
     * Each name must map, through getConfigurationClassNameByPackageName, to an existing
     * configuration class; otherwise getConfiguration logs and returns null for it.
     */
    static String[] packageNames = new String[] {
        "android_analytics", "android_bottom_banner_ads", "android_data", "android_detail_screens", "android_eula_screen", "android_general", "android_home_screen", "android_i18n", "android_loading_screen", "android_maps", "android_menu", "android_passwords", "android_sessions_screen", "android_sessions_timetable_screen", "android_splash_screen", "android_table_banner_ads", "android_titlebar_ads", "android_welcome_video"
    };

    // e.g. "android_sessions_screen" -> "com.meldavo.eventsmanager.configurations.SessionsScreenConfiguration"
    private String getConfigurationClassNameByPackageName(String packageName) {
        String className = "com.meldavo.eventsmanager.configurations.";
        
        // replace removes every occurrence of "android_", not only the leading one.
        packageName = packageName.replace("android_", "");

        // StringTokenizer skips empty tokens, so charAt(0) always has a character even with
        // doubled underscores. Each token is capitalised and appended with no separator, e.g.
        // sessions and screen become SessionsScreen.
        StringTokenizer stok = new StringTokenizer(packageName, "_");
        while (stok.hasMoreElements()) {
            String token = stok.nextToken();
            StringBuilder sb = new StringBuilder(token);
            char firstLetter = sb.charAt(0);
            firstLetter = Character.toUpperCase(firstLetter);
            sb.setCharAt(0, firstLetter);
            className += sb.toString();
        }
        
        return className + "Configuration";
    }

    public String getIdentifier() {
        return identifier;
    }
    
    public String getUuid() {
        return uuid;
    }

    
    public long getEndDateMillis() {
        return endDateMillis;
    }
    
    public long getStartDateMillis() {
        return startDateMillis;
    }
    
    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }
    
    public Bitmap getListItemImage() {
        // prepare the file that stores the list logo image
        File imageFile = new File(EventsManager.getInstance().getAppConfigurationDirectory(), "android_app_config/" + listLogoImageFilename);
        
        // if the logo image file is not present in the file system, don't try to do anything else (since it will throw an exception);
        if(!imageFile.exists()) {
            return null;
        }
        
        // decode and create the bitmap
        Bitmap bitmap = Utils.getDecodedBitmapFromFile(imageFile.getAbsolutePath());

        return bitmap;
    }
    
    public Bitmap getListLandscapeImage() {
        // prepare the file that stores the list landscape image
        File imageFile = new File(EventsManager.getInstance().getAppConfigurationDirectory(), "android_app_config/" + listLandscapeImageFilename);
        
        // if the landscape image file is not present in the file system, don't try to do anything else (since it will throw an exception);
        if(!imageFile.exists()) {
            return null;
        }
        
        // decode and create the bitmap
        Bitmap bitmap = Utils.getDecodedBitmapFromFile(imageFile.getAbsolutePath());

        return bitmap;
    }

    public String getListItemTitleText() {
        return listItemTitleText;
    }
    
    public String getListItemLocationText() {
        return listItemLocationText;
    }
    
    public EventAccessibilityStatus getAccessibilityStatus() {
        return accessibilityStatus;
    }
    
    public EventContentStatus getContentStatus() {
        return contentStatus;
    }

    public void setContentExtractionProgress(float contentExtractionProgress) {
        this.contentExtractionProgress = contentExtractionProgress;
    }
    
    public void setContentStatus(EventContentStatus contentStatus) {
        this.contentStatus = contentStatus;
    }
    
    public void setContentDownloadProgress(float contentDownloadProgress) {
        this.contentDownloadProgress = contentDownloadProgress;
    }
    
    public float getContentDownloadProgress() {
        return contentDownloadProgress;
    }

    /**
     * Does not use this event's own fields; the values come from the database event query for the
     * given context.
     */
    public ContentValues getSelectedEvent(Context context) {
        return DBQueriesProvider.getDBEventQuery().toContentValues(context);
    }
    
    /**
     * Returns null when the version query returns no values.
     */
    public static String getVersion(Context context) {
        ContentValues versionCv = DBQueriesProvider.getDBVersionQuery().toContentValues(context);
        String version = null;
        if (versionCv != null) {
            version = versionCv.getAsString(EntityColumns.VERSION);
        }
       return version;
    }
    
    public TimeZone getTimeZone() {
        // Falls back to Europe/Berlin when no timezone was given (null or empty);
        // TimeZone.getTimeZone returns GMT for an ID it does not recognise.
        String tz = TextUtils.isEmpty(timezone) ? "Europe/Berlin" : timezone; 
        TimeZone timezone = TimeZone.getTimeZone(tz);
        
        return timezone; 
    }
    
    /**
     * Filled lazily: while selectedDay is 0 and an event is current, it is set from the start time
     * of the database event row. The row is read through the current event, which may differ from
     * this one. Once set, the value stays until setSelectedDay changes it.
     */
    public long getSelectedDay(Context context) {
        Event currEvent = EventsManager.getInstance().getCurrentEvent();
        if (selectedDay == 0 && currEvent != null) {
            ContentValues values = currEvent.getSelectedEvent(context);
            
            if (values != null) {
                String startTimeEpoch = values.getAsString(EntityColumns.START_TIME_EPOCH);
                Calendar time = DateTimeUtils.parseDatabaseTimeToCalendar(startTimeEpoch);

                selectedDay = time.getTimeInMillis();
            }
        }
        
        return selectedDay;
    }

    public void setSelectedDay(long selectedDay) {
        this.selectedDay = selectedDay;
    }
    
    public boolean isMEAEvent() {
        return false;
    }
    
    public static EventAccessibilityStatus getAccessibilityStatusFromString(String value) {
        // Matching ignores case: visible maps to Accessible, hidden to Hidden, disabled to
        // ComingSoon, and anything else to Undefined. A null value throws NullPointerException.
        if (value.equalsIgnoreCase("visible")) {
            return EventAccessibilityStatus.Accessible;
        } else if (value.equalsIgnoreCase("hidden")) {
            return EventAccessibilityStatus.Hidden;
        } else if (value.equalsIgnoreCase("disabled")) {
            return EventAccessibilityStatus.ComingSoon;
        }
        
        return EventAccessibilityStatus.Undefined;
    }
}
