/*
 * Shared base for the app's activities. onCreate sets up the theme and window flag, first-launch
 * and version bookkeeping, the singleton managers, push and security setup, and registers
 * receivers. onResume re-checks permissions, the rating prompt, networking registration and
 * configuration updates. The broadcast receivers react to connectivity, permission results,
 * configuration-update progress and incoming notifications, turning them into dialogs, toasts,
 * logout, restart or finish. Three boolean flags, plus the events manager's own download state and
 * the first-launch preference (which forceFinish sets), block automatic configuration-update
 * checks while any of them is set.
 */
package com.meldavo.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;
import com.meldavo.ApplicationManager;
import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.dialogs.MegDialogManager;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkStateManager;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.messaging.NNMessagingManager;
import com.meldavo.nativenetworking.messaging.conversation.ConversationFragment;
import com.meldavo.notifications.Crouton;
import com.meldavo.permissions.PermissionsManager;
import com.meldavo.push.AmazonPushNotificationService;
import com.meldavo.utils.FileUtils;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.StylesAndThemesUtils;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Base activity which is extended by the other activities of the application.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Set only if still null in setupApplicationManager, so running setup again on this object
     * keeps the first instance.
     */
    ApplicationManager applicationManager;

    /**
     * Assigned and configured in setupEventsManager during onCreate;
     * extractAppConfigurationPackage and installAppConfigurationUpdate use this field, so they
     * require onCreate to have run first.
     */
    EventsManager eventsManager;

    /**
     * Dialog identifier compared in displayDialog; only this value builds the rate prompt, and any
     * other id leaves the dialog unshown.
     */
    private int RATE_APP = 1;

    /**
     * Created on the first displayDialog call and then reused, so later calls show the same dialog
     * instead of stacking new ones; dismissed in onDestroy.
     */
    private AlertDialog rateAppAlert;

    /**
     * Guards read by appConfigurationUpdateCanBePerformed. The first two are set from outside
     * through their setters. appPerformingConfigurationUpdate is set by the configuration-update
     * receiver between its started broadcast and its finished or failed one.
     */
    private boolean appInitializing = false, appExtractingBundledEvents = false, appPerformingConfigurationUpdate = false;

    /**
     * Called when the {@link Activity} is being created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Marks the app visible as soon as an activity is created; onStop and onDestroy clear it.
        MultiEventsApplication.getInstance().setActivityVisible(true);

        // Applied before any subclass inflates its views, since setTheme only affects views
        // created after it.
        setApplicationTheme();

        setHardwareAccelerated();

        // The flag is read before setApplicationCodeVersion runs below. On an upgrade, the version
        // change therefore marks the next creation for the Documents cleanup, not this one. On a
        // fresh install the flag defaults to true and the cleanup check runs now.
        if (isApplicationLaunchedForFirstTime()) {
            checkAndDeleteFilesInDocumentsFolder();
        }

        LoggingUtils.setupAirbrake(this);

        // Example: stored code 0 on a fresh install and current code 7 differ, so 7 is stored and
        // first-launch becomes true, which makes performAppConfigurationUpdate skip its check in
        // onResume.
        setApplicationCodeVersion();

        setupApplicationManager();

        // Must come before onResume and before the receivers are registered, because both reach
        // the events manager that this step gives a context and storage paths.
        setupEventsManager();

        startAmazonSnsService();

        // Only the two Play Services exceptions are caught inside, so those failures do not
        // interrupt creation.
        updateAndroidSecurityProvider(this);

        // Registered once per creation here, removed in onStop and again in onDestroy.
        registerBroadcastReceivers();

    }

    /**
     * Called after {@link #onRestoreInstanceState}, {@link #onRestart}, or {@link #onPause}.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Restores visibility after onStop cleared it.
        MultiEventsApplication.getInstance().setActivityVisible(true);

        // Permission updates are requested only when permissions are already stored.
        if (PermissionsManager.getInstance(this).permissionsExist()) {
            PermissionsManager.getInstance(this).checkForPermissionsUpdates();
        }

        // Each resume counts as a use toward the rating threshold, not only each launch.
        displayRateThisAppDialog();

        if (EventsManager.getInstance().isNetworkingAttendeeManagementEnabled()) {
            NativeNetworkingManager.getInstance(this).fetchLoggedAttendeeDetailsFromServer(false);
        }

        NativeNetworkingManager.getInstance(this).registerDeviceToNetworking();

        // Automatic check, neither user-requested nor extraction-triggered; it is skipped on first
        // launch or while another update or extraction is running.
        performAppConfigurationUpdate(false, false);
    }

    /**
     * Called when the {@link Activity} becomes visible; starts the Flurry session.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The Flurry session starts on every start and ends in onStop, pairing one session with
        // each visible period.
        startFlurry();
    }

    /**
     * Called when the {@link Activity} is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();

        MultiEventsApplication.getInstance().setActivityVisible(false);

        // Ends the session even when startFlurry skipped it for an empty key.
        FlurryAgent.onEndSession(this);

        unregisterBroadcastReceivers();
    }

    /**
     * Called upon the {@link Activity} death.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // onStop has normally already unregistered the receivers; the IllegalArgumentException
        // from unregistering again is caught inside unregisterBroadcastReceivers and only logged.
        unregisterBroadcastReceivers();

        // Dismissing avoids a leaked dialog window when the activity is destroyed while the rate
        // prompt is showing.
        if (rateAppAlert != null) {
            rateAppAlert.dismiss();
        }

        MultiEventsApplication.getInstance().setActivityVisible(false);

        Crouton.cancelAllCroutons();
    }

    /**
     * Reacts to finished permission updates by checking whether the current event, and networking
     * within it, are still allowed, and routes the user away when they are not.
     */
    private BroadcastReceiver networkingBroadcastReceiver = new BroadcastReceiver() {
        /**
         * Receives networking broadcasts.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("BROADCAST_UPDATE_PERMISSIONS_FINISHED")) {

                Event currentEvent = EventsManager.getInstance().getCurrentEvent();
                // Without a current event the user is sent to the events list or the default
                // event.
                if (currentEvent == null) {
                    FragmentUtils.openEventsListOrDefaultEvent(BaseActivity.this);
                }
                else {
                    // Event access is enforced only when app-level login and attendee management
                    // are both enabled. With no events list to return to, the user is logged out
                    // and the app restarted; otherwise this activity finishes.
                    if (EventsManager.getInstance().isAppLevelLoginEnabled() && EventsManager.getInstance().isNetworkingAttendeeManagementEnabled()
                            && !PermissionsManager.getInstance(BaseActivity.this).isEventAccessible(currentEvent)) {
                        Toast.makeText(BaseActivity.this, LocalizationManager.getString("event_not_accessible"), Toast.LENGTH_LONG).show();
                        if (!EventsManager.getInstance().isEventsListEnabled()) {
                            NetworkingUtils.logoutUser(BaseActivity.this);
                            MultiEventsApplication.getInstance().restartApplication(BaseActivity.this);
                        }
                        else {
                            BaseActivity.this.finish();
                        }
                    }
                    else if (!PermissionsManager.getInstance(BaseActivity.this).isNetworkingAccessibleForEvent(currentEvent)) {
                        // Reached when the event is accessible or access is not enforced: losing
                        // networking access only logs the user out and leaves the current screen
                        // open.
                        Toast.makeText(BaseActivity.this, LocalizationManager.getString("networking_not_accessible"), Toast.LENGTH_SHORT).show();
                        NetworkingUtils.logoutUser(BaseActivity.this);
                    }
                }
            }
        }
    };

    private BroadcastReceiver androidConnectivityManagerBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Forwards each system connectivity change to NetworkStateManager, which supplies the
            // current and previous states read by networkStateBroadcastReceiver.
            NetworkStateManager.getInstance().updateNetworkState(intent, context.getApplicationContext());
        }
    };

    private BroadcastReceiver networkStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            NetworkStateManager.NetworkState currentNetworkState = NetworkStateManager.getInstance().getCurrentNetworkState();
            NetworkStateManager.NetworkState prevNetworkState = NetworkStateManager.getInstance().getPreviousNetworkState();

            // Only an Offline to Online transition reconnects messaging, and only with attendee
            // management enabled. Online to Online or any move to Offline is ignored.
            if (prevNetworkState == NetworkStateManager.NetworkState.Offline && currentNetworkState == NetworkStateManager.NetworkState.Online) {

                boolean networkingEnabled = EventsManager.getInstance().isNetworkingAttendeeManagementEnabled();
                if (networkingEnabled) {

                    NNMessagingManager.getInstance(getApplicationContext()).connectToMessagingServerImmediate();
                }
            }
        }
    };

    private BroadcastReceiver appConfigurationUpdateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {

            String action = intent.getAction();
            // Started sets the busy flag. Finished installs an available update. Failed reports
            // the error or quits. Both end states clear the flag so later checks can run.
            switch (action) {
                case "BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_STARTED":
                    appPerformingConfigurationUpdate = true;
                    break;
                case "BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FINISHED":
                    boolean appUpdateExists = intent.getBooleanExtra("BROADCAST_PARAM_ACTION_UPDATE_EXISTS", false);
                    // The extraction-fail flag travels with the request so that a successful
                    // install can clear the first-launch mark afterwards.
                    boolean extractionFailActionCheck = intent.getExtras().getBoolean("BROADCAST_PARAM_ACTION_TRIGGERED_BY_EXTRACTION_FAIL", false);

                    if (appUpdateExists) {
                        installAppConfigurationUpdate(extractionFailActionCheck);
                    }

                    // Cleared only after the synchronous install, so
                    // appConfigurationUpdateCanBePerformed still reports busy while installation
                    // runs.
                    appPerformingConfigurationUpdate = false;
                    break;
                case "BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FAILED":
                    boolean userActionCheck = intent.getExtras().getBoolean("BROADCAST_PARAM_ACTION_TRIGGERED_BY_USER", false);
                    extractionFailActionCheck = intent.getExtras().getBoolean("BROADCAST_PARAM_ACTION_TRIGGERED_BY_EXTRACTION_FAIL", false);

                    if (userActionCheck) {
                        // Posted to the main looper so the toast is shown on the UI thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, LocalizationManager.getString("app_update_error"), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    // When the update was meant to replace a failed extraction, failing to get it
                    // closes the app through forceFinish, which marks the next start as a first
                    // launch.
                    if (extractionFailActionCheck) {
                        forceFinish();
                    }

                    appPerformingConfigurationUpdate = false;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Turns app broadcasts into in-app dialogs or banners: event-list links, push messages,
     * networking messages and meetings, and session reminders.
     */
    private BroadcastReceiver notificationsBroadcastReceiver = new BroadcastReceiver() {
        /**
         * Receives notification broadcasts.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // Banners and dialogs need the activity, not the receiver's context.
            MegDialogManager megDialogManager = new MegDialogManager(BaseActivity.this);
            boolean shouldHandleNotification;
            if (intent.getAction().equals("MULTI_EVENT_LAUNCH_EVENTS_LIST")) {

                // The link extra is forwarded to the change-event dialog as is, possibly null.
                String megLink = intent.getStringExtra("MULTI_EVENT_LAUNCH_EVENTS_LIST_MEGLINK");
                megDialogManager.showChangeEventDialog(megLink);
            }
            else if (intent.getAction().equals("SINGLE_EVENT_PUSH_NOTIFICATION_INTENT_ACTION") || intent.getAction().equals("MULTI_EVENT_PUSH_NOTIFICATION_INTENT_ACTION")) {

                String message = intent.getStringExtra("PUSH_NOTIFICATION_MESSAGE_EXTRA");
                String notificationLink = intent.getStringExtra("PUSH_NOTIFICATION_MEGLINK_EXTRA");
                // Push broadcasts with an empty or missing message are dropped; the link may still
                // be null when a message is shown.
                if (!TextUtils.isEmpty(message)) {
                    megDialogManager.showPushNotificationDialog(message, notificationLink);
                }
            }
            else if (intent.getAction().equals("BROADCAST_MESSAGE_RECEIVED")) {

                String senderUUID = intent.getStringExtra("BROADCAST_PARAM_RESULT");
                String message = intent.getStringExtra("BROADCAST_THIRD_PARAM_RESULT");

                // Example: with a ConversationFragment open for attendee uuid "ab-1", a message
                // from sender "AB-1" matches case-insensitively and shows no banner. Any other
                // sender, or any other fragment, shows it.
                BaseFragment activeFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                shouldHandleNotification = true;
                if (activeFragment instanceof ConversationFragment) {

                    Attendee currentlyActiveConversationAttendee = ((ConversationFragment) activeFragment).getRemoteParticipant();
                    if (currentlyActiveConversationAttendee != null) {

                        if (senderUUID.equalsIgnoreCase(currentlyActiveConversationAttendee.getUuid())) {
                            shouldHandleNotification = false;
                        }
                    }
                }

                if (shouldHandleNotification) {
                    megDialogManager.showNetworkingMessageNotification(senderUUID, message);
                }
            }
            else if (intent.getAction().equals("BROADCAST_NETWORKING_MEETING_RECEIVED")) {

                String meetingUuid = intent.getStringExtra("BROADCAST_PARAM_RESULT");
                // A missing status extra defaults to 0.
                int senderStatus = intent.getIntExtra("BROADCAST_SECOND_PARAM_RESULT", 0);
                String senderStatusMessage = intent.getStringExtra("BROADCAST_THIRD_PARAM_RESULT");

                megDialogManager.showNetworkingMeetingMessageNotification(meetingUuid, senderStatus, senderStatusMessage);
            }
            else if (intent.getAction().equals("sessionReminderMessageReceived")) {

                // Session reminders carry their text in the standard EXTRA_TEXT extra, alongside
                // the session and event identifiers.
                String message = intent.getStringExtra(Intent.EXTRA_TEXT);
                String sessionUUID = intent.getStringExtra("NOTIFICATION_SESSION_UUID");
                String sessionEventIdentifier = intent.getStringExtra("NOTIFICATION_SESSION_EVENT_IDENTIFIER");

                megDialogManager.showSessionReminderNotificationDialog(message, sessionUUID, sessionEventIdentifier);

            }
        }
    };

    /**
     * Sets whether this is the first launch of application.
     *
     * @param firstLaunch Boolean value whether this is the first application launch.
     */
    public void setApplicationLaunchedForFirstTime(boolean firstLaunch) {

        SharedPreferences editPrefs = ApplicationManager.getAppSharedPreferences(this);
        // Written with apply, so disk storage happens asynchronously while later reads in this
        // process see the new value at once.
        editPrefs.edit().putBoolean("APPLICATION_LAUNCHED_FIRST_TIME", firstLaunch).apply();
    }

    /**
     * Checks if this is application first launch.
     *
     * @return If {@code true} - this is first launch, false otherwise.
     */
    public boolean isApplicationLaunchedForFirstTime() {

        SharedPreferences sharedPreferences = ApplicationManager.getAppSharedPreferences(this);
        // Defaults to true, so a missing preference, as on a fresh install, counts as a first
        // launch.
        boolean isFirstUse = sharedPreferences.getBoolean("APPLICATION_LAUNCHED_FIRST_TIME", true);

        return isFirstUse;
    }

    public void displayDialog(int RATE_APP) {

        // The dialog uses the Holo dialog theme regardless of the activity theme.
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog_NoActionBar);
        AlertDialog.Builder alert = new AlertDialog.Builder(contextThemeWrapper);
        // Only the rate id fills the builder; any other id leaves it unused and nothing is shown.
        if (RATE_APP == this.RATE_APP) {
            // The title is the localized format string filled with the app_name resource.
            alert.setTitle(String.format(LocalizationManager.getString("rate_app_prompt_title"), getResources().getString(R.string.app_name)))
                    .setMessage(LocalizationManager.getString("rate_app_prompt_message"))
                    .setCancelable(false)
                    .setNegativeButton(LocalizationManager.getString("rate_app_prompt_rate"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        // Rating opts out permanently before opening the store
                                        // listing; if the market intent cannot start, the
                                        // exception is printed and the opt-out stays.
                                        ApplicationManager.getAppSharedPreferences(BaseActivity.this).edit().putBoolean("SHOW_RATE_DIALOG", false).apply();
                                        BaseActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + BaseActivity.this.getPackageName())));
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    dialog.dismiss();
                                }
                            })
                    .setNeutralButton(LocalizationManager.getString("rate_app_prompt_later"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Later resets the counter to 0, so the prompt returns after
                                    // the configured number of further resumes. Example: with a
                                    // threshold of 3, it reappears on the third resume after this.
                                    ApplicationManager.getAppSharedPreferences(BaseActivity.this).edit().putInt("APPLICATION_RATE_APP_LAUNCH_COUNTER", 0).apply();
                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton(LocalizationManager.getString("rate_app_prompt_cancel"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Declining opts out permanently, the same as rating.
                                    ApplicationManager.getAppSharedPreferences(BaseActivity.this).edit().putBoolean("SHOW_RATE_DIALOG", false).apply();
                                    dialog.dismiss();
                                }
                            });

            // The builder above is rebuilt on every call, but only the first one is turned into a
            // dialog.
            if (rateAppAlert == null) {
                rateAppAlert = alert.create();
            }

            // Showing is skipped when the dialog is already visible or the activity is finishing,
            // since this can run 20 seconds after being posted.
            if (!rateAppAlert.isShowing() && !isFinishing()) {
                rateAppAlert.show();
            }
        }
    }

    /**
     * Extracts the bundled app configuration package; if extraction fails, requests a configuration update.
     */
    public boolean extractAppConfigurationPackage() {

        // On failure, a user-requested, extraction-triggered update is requested, but only if it
        // is not a first launch and nothing is flagged busy. Its finished or failed broadcast then
        // leads to installing or to forceFinish. The false return lets the caller stop its own
        // flow.
        boolean successExtract = eventsManager.extractAppConfigurationPackage(true);

        if (!successExtract) {

            performAppConfigurationUpdate(true, true);
            return false;
        }

        return true;
    }

    /**
     * Conditionally performs app configuration content update checks.
     *
     * @param userRequested              Whether this action was triggered by user.
     * @param triggeredByExtractionFail  Whether this action was triggered by a failed configuration extraction.
     */
    public void performAppConfigurationUpdate(boolean userRequested, boolean triggeredByExtractionFail) {

        // Both the first-launch mark and any busy flag suppress the check silently, with no
        // broadcast and no toast even when userRequested is true.
        if (!isApplicationLaunchedForFirstTime() && appConfigurationUpdateCanBePerformed()) {
            EventsManager.getInstance().checkAndDownloadAppConfigurationUpdates(userRequested, triggeredByExtractionFail);
        }
    }

    public void setAppInitializing(boolean appInitializing) {
        this.appInitializing = appInitializing;
    }

    public void setAppExtractingBundledEvents(boolean appExtractingEvents) {
        this.appExtractingBundledEvents = appExtractingEvents;
    }

    public boolean appConfigurationUpdateCanBePerformed() {
        // True only when none of the three local flags is set and the events manager reports no
        // event content being downloaded or extracted.
        return !isAppPerformingConfigurationUpdate() && !isAppInitializing() && !isAppExtractingBundledEvents() && !EventsManager.getInstance().eventContentIsBeingDownloadedOrExtracted();
    }

    public boolean isAppPerformingConfigurationUpdate() {
        return appPerformingConfigurationUpdate;
    }

    /**
     * Forces the application to finish (to appear closed to the user) with attempt to restart the content on next app launch.
     */
    public void forceFinish() {
        // Marking first launch makes the next onCreate run the Documents cleanup check and keeps
        // performAppConfigurationUpdate idle until the mark is cleared.
        setApplicationLaunchedForFirstTime(true);

        finish();
    }

    private boolean isAppInitializing() {
        return appInitializing;
    }

    private boolean isAppExtractingBundledEvents() {
        return appExtractingBundledEvents;
    }

    /**
     * Asks {@link com.meldavo.utils.StylesAndThemesUtils environment} for application style and applies it (if exists).
     */
    private void setApplicationTheme() {
        // A value of -1 means no configured style, in which case the activity keeps its current
        // theme.
        int themeResId = StylesAndThemesUtils.getApplicationStyle();
        if (themeResId != -1) {
            setTheme(themeResId);
        }
    }

    /**
     * Sets the hardware accelerations flag for this activity window.
     */
    private void setHardwareAccelerated() {
        try {
            // The flag is a static constant read by reflection, so getInt takes null. If it cannot
            // be found or read, the exception is printed, the window keeps its flags and the
            // application is not marked as accelerated.
            Field hardwareAccelerated = WindowManager.LayoutParams.class.getField("FLAG_HARDWARE_ACCELERATED");
            int flag = hardwareAccelerated.getInt(null);
            getWindow().setFlags(flag, flag);
            MultiEventsApplication.getInstance().setHardwareAccelerated(this, true);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the application files from the Documents folder, if present and writable, and marks the next launch as a first launch.
     */
    private void checkAndDeleteFilesInDocumentsFolder() {
        // Files must exist and external storage must be writable; otherwise nothing is deleted and
        // the first-launch flag is left as it was.
        if (MultiEventsApplication.getInstance().isApplicationFilesExistsInDocumentsFolder() && MultiEventsApplication.getInstance().isExternalStorageWritable()) {
            FileUtils.deleteRecursive(MultiEventsApplication.getInstance().applicationFileInDocumentsFolder());
            FileUtils.deleteRecursive(MultiEventsApplication.getInstance().applicationUserFileInDocumentsFolder());

            setApplicationLaunchedForFirstTime(true);
        }
    }

    /**
     * Sets up the application manager.
     * <p/>
     * Application Manager is a singleton class that can be used anywhere in the application code to obtain all the required configuration and initialized components.
     */
    private void setupApplicationManager() {
        if (applicationManager == null) {
            applicationManager = ApplicationManager.getInstance(getApplicationContext());
        }
    }

    /**
     * Sets up the events manager.
     * <p/>
     * Events Manager is a singleton class that encapsulates all the application configuration.
     */
    private void setupEventsManager() {
        eventsManager = EventsManager.getInstance();
        // The application context is passed so that the long-lived singleton holds a context that
        // outlives this activity.
        eventsManager.setContext(getApplicationContext());
        eventsManager.setAppConfigurationDirectory(new File(MultiEventsApplication.getInstance().getExternalAppConfigStoragePath()));
        eventsManager.setEventsContentDirectory(new File(MultiEventsApplication.getInstance().getExternalEventContentStoragePath()));
        // Asset names of the bundled tar archives the events manager extracts from.
        eventsManager.setEventsContentBundleFilePathInAssets("android_events_content.tar");
        eventsManager.setEventsConfigurationPackageFilePathInAssets("android_app_config.tar");
    }

    /**
     * Stores the application version code; a changed version code marks the launch as a first launch.
     */
    private void setApplicationCodeVersion() {

        // A missing version defaults to 0, so on a fresh install any non-zero version code counts
        // as a change.
        int oldCodeVersion = ApplicationManager.getAppSharedPreferences(this).getInt("APPLICATION_CODE_VERSION", 0);
        int newCodeVersion = MultiEventsApplication.getInstance().currentVersionCode(this);

        if (oldCodeVersion != newCodeVersion) {
            ApplicationManager.getAppSharedPreferences(this).edit().putInt("APPLICATION_CODE_VERSION", newCodeVersion).apply();
            setApplicationLaunchedForFirstTime(true);
        }
    }

    /**
     * Displays the rate this app dialog.
     */
    private void displayRateThisAppDialog() {

        boolean appRatingEnabled = EventsManager.getInstance().isAppRatingEnabled();
        // The opt-out is set by the rate and cancel buttons in displayDialog.
        boolean showRateDialog = ApplicationManager.getAppSharedPreferences(this).getBoolean("SHOW_RATE_DIALOG", true);

        if (appRatingEnabled && showRateDialog) {
            int appLaunchCounter = ApplicationManager.getAppSharedPreferences(this).getInt("APPLICATION_RATE_APP_LAUNCH_COUNTER", 0);

            appLaunchCounter++;

            ApplicationManager.getAppSharedPreferences(this).edit().putInt("APPLICATION_RATE_APP_LAUNCH_COUNTER", appLaunchCounter).apply();

            // Example: with a threshold of 5, resumes 1 to 4 only count. The fifth and every later
            // resume schedules the prompt until the user rates, declines or picks later.
            if (appLaunchCounter >= EventsManager.getInstance().getAppRatingNoOfUses()) {
                // The Handler is created on the main thread in onResume, so the prompt runs on the
                // UI thread 20 seconds later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        displayDialog(RATE_APP);
                    }
                }, 20 * 1000);
            }
        }
    }

    /**
     * Checks whether the application is configured to start Amazon SNS service. If it is, the SNS Service will be started.
     *
     * @see AmazonPushNotificationService
     */
    private void startAmazonSnsService() {

        String amazonSnsArn = ApplicationManager.getInstance(this).getAmazonSnsArn();
        String amazonSnsTopicArn = ApplicationManager.getInstance(this).getAmazonSnsTopicArn();

        // The SNS service starts only when both the platform ARN and the topic ARN are configured.
        if (!TextUtils.isEmpty(amazonSnsArn) && !TextUtils.isEmpty(amazonSnsTopicArn)) {
            startService(new Intent(this, AmazonPushNotificationService.class));
        }
    }

    /**
     * Starts the Flurry Analytics service.
     */
    private void startFlurry() {
        String flurryKey = ApplicationManager.getInstance(this).getFlurryKey();
        // An empty or missing key disables analytics for this start.
        if (!TextUtils.isEmpty(flurryKey)) {
            FlurryAgent.onStartSession(this, flurryKey);
            FlurryAgent.onEvent("Activity Started " + this.getClass().getSimpleName());
            // The user id falls back to an empty string when no FLURRY_ID is stored.
            FlurryAgent.setUserId(ApplicationManager.getAppSharedPreferences(this).getString("FLURRY_ID", ""));
        }
    }

    /**
     * Installs the application content update package.
     *
     * @param triggeredByExtractionFail Whether the update was triggered by a failed configuration extraction.
     */
    private void installAppConfigurationUpdate(boolean triggeredByExtractionFail) {
        // Each step runs only after the previous one succeeded; any failure ends in forceFinish,
        // so the next start is treated as a first launch.
        boolean successExtract = EventsManager.getInstance().extractAppConfigurationPackage(false);
        if (!successExtract) {
            forceFinish();
            return;
        }

        boolean success = eventsManager.loadDynamicAppConfiguration();
        if (!success) {
            forceFinish();
            return;
        }

        success = eventsManager.prepareEvents();
        if (!success) {
            forceFinish();
            return;
        }

        // Reached only when extraction, dynamic configuration and event preparation all succeeded.
        EventsManager.getInstance().updateEventsContentStatusFlag();

        if (triggeredByExtractionFail) {
            // Clearing first-launch re-enables automatic update checks in
            // performAppConfigurationUpdate.
            setApplicationLaunchedForFirstTime(false);
        }

        updateActivity();
    }

    /**
     * Empty hook called last by installAppConfigurationUpdate; a subclass can override it to
     * refresh with the newly prepared events.
     */
    public void updateActivity() {

    }

    /**
     * Registers broadcast receivers.
     */
    public void registerBroadcastReceivers() {

        // The system connectivity broadcast uses plain registerReceiver, while the app's own
        // actions go through registerAppReceiver.
        registerReceiver(androidConnectivityManagerBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerAppReceiver(networkStateBroadcastReceiver, "BROADCAST_NETWORK_STATE_CHANGED");

        // One receiver is registered several times, one filter per action; a single
        // unregisterReceiver call later removes all of its filters.
        registerAppReceiver(appConfigurationUpdateBroadcastReceiver, "BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_STARTED");
        registerAppReceiver(appConfigurationUpdateBroadcastReceiver, "BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FINISHED");
        registerAppReceiver(appConfigurationUpdateBroadcastReceiver, "BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FAILED");

        registerAppReceiver(networkingBroadcastReceiver, "BROADCAST_UPDATE_PERMISSIONS_FINISHED");
        registerAppReceiver(networkingBroadcastReceiver, "BROADCAST_SESSION_TOKEN_INVALID");
        registerAppReceiver(networkingBroadcastReceiver, "BROADCAST_ATTENDEE_NOT_ACTIVATED");

        registerAppReceiver(notificationsBroadcastReceiver, "MULTI_EVENT_LAUNCH_EVENTS_LIST");
        registerAppReceiver(notificationsBroadcastReceiver, "MULTI_EVENT_PUSH_NOTIFICATION_INTENT_ACTION");
        registerAppReceiver(notificationsBroadcastReceiver, "SINGLE_EVENT_PUSH_NOTIFICATION_INTENT_ACTION");
        registerAppReceiver(notificationsBroadcastReceiver, "sessionReminderMessageReceived");
        registerAppReceiver(notificationsBroadcastReceiver, "BROADCAST_MESSAGE_RECEIVED");
        registerAppReceiver(notificationsBroadcastReceiver, "BROADCAST_NETWORKING_MEETING_RECEIVED");
    }

    /**
     * Registers a receiver for a broadcast sent from within this application.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, String action) {
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this application.
        ContextCompat.registerReceiver(this, receiver, new IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Unregisters broadcast receivers.
     */
    public void unregisterBroadcastReceivers() {
        // The catch turns unregistering a receiver that is no longer registered, such as the
        // second call from onDestroy, into a log message.
        try {
            if (androidConnectivityManagerBroadcastReceiver != null) {
                unregisterReceiver(androidConnectivityManagerBroadcastReceiver);
            }

            if (networkStateBroadcastReceiver != null) {
                unregisterReceiver(networkStateBroadcastReceiver);
            }

            if (appConfigurationUpdateBroadcastReceiver != null) {
                unregisterReceiver(appConfigurationUpdateBroadcastReceiver);
            }

            if (networkingBroadcastReceiver != null) {
                unregisterReceiver(networkingBroadcastReceiver);
            }

            if (notificationsBroadcastReceiver != null) {
                unregisterReceiver(notificationsBroadcastReceiver);
            }
        }
        catch (Exception e) {
            LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
        }
    }

    /**
     * Gets latest Android security provider.
     *
     * @param activity The Activity used to install the provider.
     */
    public void updateAndroidSecurityProvider(final Activity activity) {

        try {
            // Updates the security provider through Google Play services when needed.
            ProviderInstaller.installIfNeeded(activity);
        }
        catch (GooglePlayServicesRepairableException e) {
            // The status code of a repairable failure is passed to Play Services to build an error
            // dialog with request code 0.
            final int errorCode = e.getConnectionStatusCode();
            GooglePlayServicesUtil.getErrorDialog(errorCode, activity, 0);
        }
        catch (GooglePlayServicesNotAvailableException e) {
            // Without Play services the failure is only logged, and creation continues.
            LoggingUtils.loge("SecurityException Google Play Services not available. " + e.getMessage(), e);
        }
    }
}
