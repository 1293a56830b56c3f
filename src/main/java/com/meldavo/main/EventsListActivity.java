/*
 * Hosts the app's main screen. On creation it either wipes storage and re-extracts content on a
 * first launch or loads the saved configuration, then picks the first fragment from the login and
 * events-list settings. Bundled events are extracted on a background thread, and the result comes
 * back as broadcasts that clear the extracting and first-launch flags, then start an update check
 * or open the default event. Deep links and event-switch requests go through handleIntents, both
 * at start and from onNewIntent. A full-screen loading overlay is added on resume, and
 * loadingScreenView with loadingScreenDisplayed keeps it to one showing per instance.
 */
package com.meldavo.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.meldavo.ApplicationManager;
import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.dialogs.MegDialogManager;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.NetworkStateManager;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.nativenetworking.login.LoginScreenManager;
import com.meldavo.notifications.NotificationLauncher;
import com.meldavo.permissions.PermissionsManager;
import com.meldavo.utils.ActionBarUtils;
import com.meldavo.utils.FileUtils;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.MeglinkUtils;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.File;

public class EventsListActivity extends BaseActivity
{
    /**
     * Set to true once removeLoadingScreenView runs with a view present, so later onResume calls
     * don't show the overlay again.
     */
    private boolean loadingScreenDisplayed;
    /**
     * The inflated overlay, or null before it is shown and after it is detached. It is checked
     * together with loadingScreenDisplayed, so two overlays are never stacked.
     */
    private View loadingScreenView;

    /**
     * Handles the life of the bundled-events extraction. It is registered in onCreate and onRestart
     * and unregistered in onStop, so broadcasts sent while the activity is stopped are not received.
     */
    private BroadcastReceiver extractBunldedEventsBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // An action not listed here is ignored. Each case matches one of the filters added in
            // registerBroadcastReceivers.
            switch (intent.getAction())
            {
                // Both failure actions share one handler, so a failed copy and a failed extraction
                // recover the same way.
                case "BROADCAST_COPY_PREBUNDLED_EVENTS_BUNDLE_FAILED":
                case "BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FAILED":
                {
                    setAppExtractingBundledEvents(false);
                    if (EventsManager.getInstance().isEventsListEnabled())
                    {
                        // The first-launch flag is cleared here only when the events list is
                        // enabled. After a failure with no list, the next start runs the
                        // first-launch wipe and extraction again. It is cleared first, because
                        // performAppConfigurationUpdate does nothing during a first launch.
                        setApplicationLaunchedForFirstTime(false);
                        performAppConfigurationUpdate(false, false);
                    }
                    else
                    {
                        // With the list disabled, a crash dialog is shown instead, and pressing
                        // its button force-finishes the activity.
                        MegDialogManager megDialogManager = new MegDialogManager(context);
                        megDialogManager.showExtractionCrashDialogue(new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                forceFinish();
                            }
                        });
                    }
                    break;
                }
                case "BROADCAST_EXTRACT_PREBUNDLED_EVENTS_STARTED":
                {
                    // Only shows a short localized notice; no flag changes on this action.
                    Toast.makeText(context, LocalizationManager.getString("bundled_events_extraction_wait"), Toast.LENGTH_SHORT).show();
                    break;
                }
                case "BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FINISHED":
                {
                    // The extracting flag set in extractBundledEventsContent is cleared by this
                    // broadcast and by both failure broadcasts.
                    setAppExtractingBundledEvents(false);
                    // Cleared before the update check, which does nothing during a first launch.
                    setApplicationLaunchedForFirstTime(false);
                    // After success, the next step depends on the settings. With a list, an update
                    // check runs. Without a list and without app-level login, the default event
                    // opens directly. With app-level login, nothing is launched here, and the
                    // screen chosen in loadFragment stays.
                    if (EventsManager.getInstance().isEventsListEnabled())
                    {
                        performAppConfigurationUpdate(false, false);
                    }
                    else if (!EventsManager.getInstance().isAppLevelLoginEnabled())
                    {
                        FragmentUtils.launchDefaultEvent(EventsListActivity.this);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Both session problems log the user out: an invalid token calls logoutUser, while an attendee
     * who is not activated calls logoutUserCompletely. With app-level login enabled, the
     * application is then restarted.
     */
    private BroadcastReceiver networkingBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals("BROADCAST_SESSION_TOKEN_INVALID"))
            {
                NetworkingUtils.logoutUser(EventsListActivity.this);

                if (EventsManager.getInstance().isAppLevelLoginEnabled())
                    MultiEventsApplication.getInstance().restartApplication(EventsListActivity.this);
            }
            else if (intent.getAction().equals("BROADCAST_ATTENDEE_NOT_ACTIVATED"))
            {
                NetworkingUtils.logoutUserCompletely(EventsListActivity.this);

                if (EventsManager.getInstance().isAppLevelLoginEnabled())
                    MultiEventsApplication.getInstance().restartApplication(EventsListActivity.this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.events_list_activity);

        // The initializing flag wraps only the synchronous loading below. The bundled-events
        // thread started on a first launch can still be running after the flag is cleared.
        setAppInitializing(true);

        // loadEvents force-finishes the activity when the configuration or events can't be
        // prepared. On a first launch it runs only if the configuration package extracted.
        if (isApplicationLaunchedForFirstTime())
            performFirstTimeLaunchActions();
        else
            loadEvents();

        // Reads permissions from disk only when stored ones exist.
        loadPermissionsFromDisk();

        setAppInitializing(false);

        configureActionBar();

        // The same image also fills the loading overlay in showLoadingScreenView.
        findViewById(R.id.event_list_main_content_view).setBackground(new BitmapDrawable(this.getResources(), ApplicationManager.getLoadingBackgroundImage(this)));

        loadFragment();

        // A link or event switch that starts the app is handled like one arriving in onNewIntent.
        if (savedInstanceState == null && !Intent.ACTION_MAIN.equals(getIntent().getAction()))
            handleIntents();
    }

    @Override
    public void onRestart()
    {
        // onCreate has registered them for the first start; onStop drops them.
        super.onRestart();
        registerBroadcastReceivers();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume, but the overlay is added only while loadingScreenDisplayed is
        // false and no overlay is attached.
        displayLoadingScreen();

        // Notifications are launched only in events-list mode.
        if (EventsManager.getInstance().isEventsListEnabled())
            new NotificationLauncher(this).launch();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // handleIntents reads getIntent(). Without setIntent, it would handle the intent that
        // first started the activity again.
        setIntent(intent);
        handleIntents();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Removing the overlay here also sets loadingScreenDisplayed, so returning to the activity
        // shows no overlay.
        removeLoadingScreenView();
        unregisterBroadcastReceivers();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        loadingScreenDisplayed = false;
    }

    @Override
    public void onBackPressed()
    {
        try
        {
            // With more than one back-stack entry, the top fragment gets the back key first as an
            // ACTION_UP event. The normal pop happens only if its onKey returns false. For
            // example, with [list, event] the event fragment may take the key, while with [list]
            // alone the activity finishes instead of leaving an empty container.
            if (getSupportFragmentManager().getBackStackEntryCount() > 1)
            {
                BaseFragment baseFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (baseFragment != null && !baseFragment.onKey(getWindow().getDecorView(), KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)))
                    super.onBackPressed();
            }
            else
            {
                finish();
            }
        }
        catch (Exception e)
        {
        }
    }

    private void loadEvents()
    {
        // prepareEvents runs only if loadDynamicAppConfiguration succeeded. On either failure the
        // activity is force-finished and the status flag is not updated.
        if (!eventsManager.loadDynamicAppConfiguration() || !eventsManager.prepareEvents())
        {
            forceFinish();
            return;
        }

        EventsManager.getInstance().updateEventsContentStatusFlag();
    }

    private void loadFragment()
    {
        // The first-launch flag is read after the first-launch actions. Only the extraction
        // broadcasts clear it, so on a first launch the list fragment appears even when the list
        // is disabled, and the receiver later opens the default event.
        boolean eventsListEnabled = EventsManager.getInstance().isEventsListEnabled();
        boolean firstLaunch = isApplicationLaunchedForFirstTime();
        if (EventsManager.getInstance().isAppLevelLoginEnabled())
        {
            NetworkStateManager.getInstance().getCurrentNetworkState();
            // With app-level login, stored permissions decide between the list-or-default-event
            // screen and the login screen.
            if (PermissionsManager.getInstance(EventsListActivity.this).permissionsExist())
                FragmentUtils.openEventsListOrDefaultEvent(EventsListActivity.this);
            else
                LoginScreenManager.getInstance(EventsListActivity.this).openLoginScreen(EventsListActivity.this, null);
        }
        else
        {
            if (eventsListEnabled || firstLaunch)
            {
                FragmentUtils.showEventsListFragment(EventsListActivity.this);
            }
            else
            {
                FragmentUtils.launchDefaultEvent(EventsListActivity.this);
            }
        }
    }

    @Override
    public void updateActivity()
    {
        super.updateActivity();

        BaseFragment lastFragment = FragmentUtils.getLastFragmentFromStack(this);
        // Without app-level login, a networking fragment on top restarts the whole application
        // instead of refreshing. Otherwise the top fragment refreshes itself, and an empty stack
        // does nothing.
        if (!EventsManager.getInstance().isAppLevelLoginEnabled() && lastFragment != null && FragmentUtils.isNetworkingFragment(lastFragment))
            MultiEventsApplication.getInstance().restartApplication(this);
        else if (lastFragment != null)
            lastFragment.updateFragment();
    }

    private void performFirstTimeLaunchActions()
    {
        // Removes everything under the external storage path, so extraction starts from an empty
        // directory.
        deleteExistingAppDirectoryStructure();

        // Events are loaded and bundled content extracted only when the configuration package
        // extracted successfully. If it fails, loadFragment still runs with nothing loaded.
        if (extractAppConfigurationPackage())
        {
            loadEvents();
            // A plain thread keeps onCreate from blocking on extraction. The outcome reaches the
            // activity only through the broadcasts handled by
            // extractBunldedEventsBroadcastReceiver.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    extractBundledEventsContent();
                }
            }).start();
        }
    }

    private void deleteExistingAppDirectoryStructure()
    {
        File megEventDir = new File(MultiEventsApplication.getInstance().getExternalStoragePath());
        if (megEventDir.exists())
            FileUtils.deleteRecursive(megEventDir);
    }

    private void extractBundledEventsContent()
    {
        // Set on the extraction thread before the work starts. The receiver clears it on the
        // finished broadcast and on either failure broadcast.
        setAppExtractingBundledEvents(true);
        EventsManager.getInstance().extractBundledEventsContentPackages();
    }

    private void loadPermissionsFromDisk()
    {
        if (PermissionsManager.getInstance(EventsListActivity.this).permissionsExist())
            PermissionsManager.getInstance(EventsListActivity.this).loadPermissionsFromDisk();
    }

    private void configureActionBar()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
            toolbar.setVisibility(View.VISIBLE);
            toolbar.findViewById(R.id.toolbar_logo).setVisibility(View.VISIBLE);
        }

        // On KITKAT and later, the toolbar is padded down by the status-bar height so its contents
        // sit below the bar, and SystemBarTintManager tints the bar white.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            toolbar.setPadding(0, ActionBarUtils.getStatusBarHeight(this), 0, 0);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setTintColor(Color.parseColor("#FFFFFF"));
        }

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        // The bar takes the primary color from eventsManager. The home icon and title are hidden,
        // leaving the toolbar logo made visible above.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(eventsManager.getPrimaryColor()));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    private void displayLoadingScreen()
    {
        // When the list or app-level login is enabled, the overlay is shown and removed after 2000
        // ms. Otherwise it is shown with no timer and stays until onStop removes it.
        if (EventsManager.getInstance().isEventsListEnabled() || EventsManager.getInstance().isAppLevelLoginEnabled())
        {
            if (!loadingScreenDisplayed && loadingScreenView == null)
            {
                showLoadingScreenView();
                // Hide the loading screen again after a short delay
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeLoadingScreenView();
                    }
                }, 2000);
            }
        }
        else
            if (!loadingScreenDisplayed && loadingScreenView == null)
                showLoadingScreenView();
    }

    private void showLoadingScreenView()
    {
        // Inflated without a parent and added over the whole content with addContentView, so it
        // covers the fragment container until removed.
        loadingScreenView = View.inflate(this, R.layout.main_loading_screen, null);
        ImageView mainBackground = (ImageView) loadingScreenView.findViewById(R.id.mainBackground);
        mainBackground.setImageDrawable(new BitmapDrawable(ApplicationManager.getLoadingBackgroundImage(this)));
        addContentView(loadingScreenView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void removeLoadingScreenView()
    {
        if (loadingScreenView != null)
        {
            // The flag is set even when the view has no parent. In that case the reference is
            // kept, which also blocks a second overlay.
            loadingScreenDisplayed = true;
            if (loadingScreenView.getParent() != null)
            {
                ViewGroup viewGroup = (ViewGroup) loadingScreenView.getParent();
                // Rebuilds the options menu, so onCreateOptionsMenu asks the current fragment for
                // its items again now that the overlay is gone.
                supportInvalidateOptionsMenu();

                viewGroup.removeView(loadingScreenView);
                loadingScreenView = null;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Menu creation goes to the fragment in fragment_container, wrapped in an ActionBarMenu.
        // With no fragment, only the base menu is created.
        BaseFragment currentFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (currentFragment != null)
            currentFragment.onCreateOptionsMenu(new ActionBarMenu(menu, getResources(), this), getMenuInflater());

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        BaseFragment currentFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (currentFragment != null){
            // Any selection counts as handled once a fragment exists, whatever the fragment does
            // with it. With no fragment, false lets the system go on.
            currentFragment.onOptionsItemSelected(item);
            return true;
        }

        return false;
    }

    private void handleIntents()
    {
        // Read once; it decides whether the activity finishes before a linked event opens.
        boolean eventsListEnabled = EventsManager.getInstance().isEventsListEnabled();
        // The action doubles as a marker. Branches that open an event set it to "" afterwards, so
        // a repeat call on the same intent matches no case.
        String flag = getIntent().getAction();
        if (flag != null)
        {
            switch (flag)
            {
                case Intent.ACTION_VIEW:
                {
                    Uri data = getIntent().getData();
                    if (data != null)
                    {
                        String sanitizedMeglink = data.toString();

                        // The "service" test matches anywhere in the link text. The
                        // authentication-in-progress preference is set first. The event opens
                        // directly only if it exists, app-level login and the list are both off,
                        // and it is accessible; in any other case the rebuilt query goes to
                        // handleNetworkingFragment.
                        if (sanitizedMeglink.contains("service"))
                        {
                            String query = MeglinkUtils.reconstructMeglinkWithParametersFromUri(data);
                            String meglinkEventId = data.getQueryParameter("eventIdentifier");

                            ApplicationManager.getAppSharedPreferences(this).edit().putBoolean("SHARED_PREFERENCE_AUTHENTICATION_IN_PROGRESS", true).apply();
                            Event event = EventsManager.getInstance().getEventWithIdentifier(meglinkEventId);

                            if (event != null && !EventsManager.getInstance().isAppLevelLoginEnabled() && !eventsListEnabled && PermissionsManager.getInstance(this).isEventAccessible(event))
                            {
                                // finish() only schedules the activity to close, so launchEvent
                                // still runs with this activity as its context.
                                finish();
                                FragmentUtils.launchEvent(event, this, query);
                                getIntent().setAction("");
                            }
                            else
                            {
                                FragmentLauncher.handleNetworkingFragment(EventsListActivity.this, query, null, "", true);
                            }
                        }
                        else
                        {
                            // The link is rebuilt with an event identifier and matched against
                            // loaded events. An unknown event leaves the action unchanged, and
                            // nothing opens. A known but inaccessible event still has its action
                            // cleared, and with the list disabled the activity finishes without
                            // launching it.
                            String query = MeglinkUtils.constructMeglinkWithEventIdentifier(sanitizedMeglink);
                            String eventId = MeglinkUtils.getEventIdentifierFromMeglink(query);
                            Event event = EventsManager.getInstance().getEventWithIdentifier(eventId);
                            if (event != null)
                            {
                                if (!eventsListEnabled)
                                    finish();

                                if (PermissionsManager.getInstance(this).isEventAccessible(event))
                                    FragmentUtils.launchEvent(event, this, query);
                                getIntent().setAction("");
                            }
                        }
                    }
                    break;
                }
                case Intent.ACTION_MAIN:
                {
                    // Reached only from onNewIntent, since onCreate skips ACTION_MAIN. It reopens
                    // the list or default event only when an attendee is logged in.
                    if (EventsManager.getInstance().getLoggedAttendee() != null)
                        FragmentUtils.openEventsListOrDefaultEvent(this);
                    break;
                }
                case "MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT":
                {
                    // The extra holds the target link. A link to the events root, with or without
                    // a trailing slash, is ignored and the current screen stays.
                    String megLink = getIntent().getExtras().getString("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT_MEGLINK");

                    if (megLink.equals("meglink://events") || megLink.equals("meglink://events/"))
                        break;

                    // The event parsed from the link is looked up again by identifier, so only an
                    // event known to EventsManager is launched. If either lookup fails, the case
                    // ends without finishing the activity.
                    Event linkedEvent = EventsManager.getInstance().getEventFromMeglink(megLink);
                    Event event = linkedEvent != null ? EventsManager.getInstance().getEventWithIdentifier(linkedEvent.getIdentifier()) : null;
                    if (event == null)
                        break;
                    finish();
                    FragmentUtils.launchEvent(event, this, megLink);
                    getIntent().setAction("");

                    break;
                }
            }
        }
    }

    @Override
    public void registerBroadcastReceivers()
    {
        super.registerBroadcastReceivers();
        // Each action gets its own IntentFilter and its own registration of the same receiver
        // object.
        registerAppReceiver(extractBunldedEventsBroadcastReceiver, new IntentFilter("BROADCAST_COPY_PREBUNDLED_EVENTS_BUNDLE_FAILED"));
        registerAppReceiver(extractBunldedEventsBroadcastReceiver, new IntentFilter("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_STARTED"));
        registerAppReceiver(extractBunldedEventsBroadcastReceiver, new IntentFilter("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FINISHED"));
        registerAppReceiver(extractBunldedEventsBroadcastReceiver, new IntentFilter("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FAILED"));

        registerAppReceiver(networkingBroadcastReceiver, new IntentFilter("BROADCAST_SESSION_TOKEN_INVALID"));
        registerAppReceiver(networkingBroadcastReceiver, new IntentFilter("BROADCAST_ATTENDEE_NOT_ACTIVATED"));
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // RECEIVER_NOT_EXPORTED stops other apps from delivering these actions to the receiver.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void unregisterBroadcastReceivers()
    {
        super.unregisterBroadcastReceivers();
        try
        {
            // One unregisterReceiver call removes every filter registered for that receiver.
            // Exceptions, such as one for a receiver that isn't registered, are caught and logged
            // so onStop can complete.
            if (extractBunldedEventsBroadcastReceiver != null)
                unregisterReceiver(extractBunldedEventsBroadcastReceiver);

            if (networkingBroadcastReceiver != null)
                unregisterReceiver(networkingBroadcastReceiver);

        }
        catch (Exception e)
        {
            LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
        }
    }
}
