package com.meldavo.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.dialogs.AuthenticationDialog;
import com.meldavo.dialogs.MegDialogManager;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.eventsmanager.configurations.TitlebarAdsConfiguration;
import com.meldavo.favorites.SessionReminderManager;
import com.meldavo.fragments.WelcomeVideoFragment;
import com.meldavo.interfaces.OnAdsTitleBarListener;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.menu.MenuFragment;
import com.meldavo.message.MessageManager;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.nativenetworking.detail_view.PageChanger;
import com.meldavo.nativenetworking.editprofile.EditProfileFragment;
import com.meldavo.notifications.NotificationLauncher;
import com.meldavo.permissions.PermissionsManager;
import com.meldavo.provider.MultiEventContentProvider;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.KMShortcutsManager;

import java.util.Arrays;

/**
 * Host of an event's screens: the toolbar, the drawer with the event menu, the fragment container,
 * the title-bar ads, the KM shortcuts bar and the bottom action bar. On start it runs the event's
 * start screens (splash, EULA, loading screen, password, welcome video) as configured, then opens
 * the home screen or the link it was started with.
 */
public class MainActivity extends BaseActivity implements OnAdsTitleBarListener {

    private static final int STEP_SPLASH = 0, STEP_EULA = 1, STEP_LOADING = 2, STEP_PASSWORD = 3, STEP_WELCOME_VIDEO = 4, STEP_DONE = 5;

    // Used when a splash or loading screen is enabled without a duration.
    private static final int DEFAULT_START_SCREEN_SECONDS = 3;

    private static final String EULA_ACCEPTED = "EULA_ACCEPTED";

    private static final String STATE_START_FLOW_DONE = "STATE_START_FLOW_DONE";
    private static final String STATE_PENDING_MEGLINK = "STATE_PENDING_MEGLINK";

    private final Handler handler = new Handler(Looper.getMainLooper());

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private Toolbar toolbar;
    private View bottomActionBar;
    private ViewFlipper adsTitleBar;
    private View startScreen;

    private boolean startFlowDone;
    // A link to open over the home screen once the start screens are done.
    private String pendingMeglink;
    // The survey whose question pages take over the Up button (setTopButtons).
    private BaseFragment surveyWithTopButtons;

    private final BroadcastReceiver networkingBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same handling as EventsListActivity: log out (completely when the attendee is not
            // activated) and restart the app when login is required at app level.
            if ("BROADCAST_SESSION_TOKEN_INVALID".equals(intent.getAction())) {
                NetworkingUtils.logoutUser(MainActivity.this);
            } else {
                NetworkingUtils.logoutUserCompletely(MainActivity.this);
            }
            if (EventsManager.getInstance().isAppLevelLoginEnabled()) {
                MultiEventsApplication.getInstance().restartApplication(MainActivity.this);
            }
        }
    };

    private final BroadcastReceiver packageUpdateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checked for the waiting package too, as another open event screen may have
            // installed it already.
            Event currentEvent = EventsManager.getInstance().getCurrentEvent();
            if (currentEvent != null && currentEvent.getIdentifier().equals(intent.getStringExtra("BROADCAST_PARAM_EVENT_IDENTIFIER"))
                    && "android_data".equals(intent.getStringExtra("BROADCAST_PARAM_PACKAGE_NAME"))
                    && DatabaseUtils.downloadedDataPackageIsWaitingToBeInstalled()) {
                installDownloadedDataPackage();
                updateActivity();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Started from a session reminder while no event is open (the process was gone): the app
        // starts as usual and the parked reminder is shown once the event opens.
        if (EventsManager.getInstance().getCurrentEvent() == null) {
            MultiEventsApplication.getInstance().restartApplication(this);
            return;
        }

        setContentView(R.layout.main_activity);
        configureActionBar();
        configureDrawer(savedInstanceState == null);
        configureBottomBar();
        configureShortcutsBar();
        configureAdsTitleBar();

        // A data package downloaded in an earlier run is installed before any screen reads the
        // database (not one that is still being downloaded).
        if (DatabaseUtils.downloadedDataPackageIsWaitingToBeInstalled() && !EventsManager.getInstance().getCurrentEvent().isPackageUpdatesInProgress()) {
            installDownloadedDataPackage();
        }

        if (savedInstanceState == null) {
            pendingMeglink = getIntent().getStringExtra("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT_MEGLINK");
            runStartFlow(STEP_SPLASH);
            EventsManager.getInstance().getCurrentEvent().checkForContentUpdates(this, false);
        } else {
            startFlowDone = savedInstanceState.getBoolean(STATE_START_FLOW_DONE, false);
            pendingMeglink = savedInstanceState.getString(STATE_PENDING_MEGLINK);
            if (!startFlowDone) {
                runStartFlow(STEP_EULA);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String meglink = intent.getStringExtra("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT_MEGLINK");
        if (!TextUtils.isEmpty(meglink)) {
            if (startFlowDone) {
                FragmentLauncher.handleMeglink(this, "", meglink, 0, null);
            } else {
                pendingMeglink = meglink;
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // BaseActivity registers its receivers in onCreate and drops them in onStop; they are
        // registered again when the activity comes back from the background.
        registerBroadcastReceivers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (startFlowDone) {
            consumeParkedNotifications();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_START_FLOW_DONE, startFlowDone);
        outState.putString(STATE_PENDING_MEGLINK, pendingMeglink);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // ---------------------------------------------------------------------------------------------
    // Start screens

    /**
     * Runs the start screens from the given step on. Each screen that is shown calls this again
     * with the next step when it is done; the home screen opens after the last one.
     */
    private void runStartFlow(int step) {
        if (isFinishing()) {
            return;
        }
        if (step <= STEP_SPLASH && showSplashScreen()) {
            return;
        }
        if (step <= STEP_EULA && showEula()) {
            return;
        }
        if (step <= STEP_LOADING && showLoadingScreen()) {
            return;
        }
        if (step <= STEP_PASSWORD && showAuthenticationDialog()) {
            return;
        }
        if (step <= STEP_WELCOME_VIDEO && showWelcomeVideo()) {
            return;
        }
        startScreen.setVisibility(View.GONE);
        openFirstScreens();
    }

    private boolean showSplashScreen() {
        Bitmap image = CurrentEventConfigurationProvider.isSplashScreenEnabled() ? CurrentEventConfigurationProvider.getSplashScreenImage() : null;
        if (image == null) {
            return false;
        }
        final String link = CurrentEventConfigurationProvider.getSplashScreenLink();
        View.OnClickListener onClick = TextUtils.isEmpty(link) ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The splash link opens over the home screen; the splash ends at once.
                pendingMeglink = link;
                handler.removeCallbacksAndMessages(null);
                runStartFlow(STEP_EULA);
            }
        };
        showStartImage(image, onClick, CurrentEventConfigurationProvider.getSplashScreenDuration(), STEP_EULA);
        return true;
    }

    private boolean showLoadingScreen() {
        Bitmap image = CurrentEventConfigurationProvider.isLoadingScreenEnabled() ? CurrentEventConfigurationProvider.getLoadingScreenImage() : null;
        if (image == null) {
            return false;
        }
        showStartImage(image, null, CurrentEventConfigurationProvider.getLoadingScreenDuration(), STEP_PASSWORD);
        return true;
    }

    private void showStartImage(Bitmap image, View.OnClickListener onClick, int seconds, final int nextStep) {
        startScreen.setVisibility(View.VISIBLE);
        findViewById(R.id.eulaLayout).setVisibility(View.GONE);
        ImageView startImage = (ImageView) findViewById(R.id.startImage);
        startImage.setVisibility(View.VISIBLE);
        startImage.setImageBitmap(image);
        startImage.setOnClickListener(onClick);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runStartFlow(nextStep);
            }
        }, (seconds > 0 ? seconds : DEFAULT_START_SCREEN_SECONDS) * 1000L);
    }

    /**
     * Shows the event's EULA until it is accepted once; declining closes the event.
     */
    private boolean showEula() {
        if (!CurrentEventConfigurationProvider.isEulaEnabled() || EventsManager.getEventSharedPreferences(this).getBoolean(EULA_ACCEPTED, false)) {
            return false;
        }
        startScreen.setVisibility(View.VISIBLE);
        findViewById(R.id.startImage).setVisibility(View.GONE);
        findViewById(R.id.eulaLayout).setVisibility(View.VISIBLE);

        String eulaFilePath = CurrentEventConfigurationProvider.getEulaFilePath();
        if (eulaFilePath != null) {
            ((WebView) findViewById(R.id.eulaWebView)).loadUrl("file://" + eulaFilePath);
        }

        Button accept = (Button) findViewById(R.id.eulaAccept);
        accept.setText(LocalizationManager.getString("accept"));
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventsManager.getEventSharedPreferences(MainActivity.this).edit().putBoolean(EULA_ACCEPTED, true).apply();
                runStartFlow(STEP_LOADING);
            }
        });
        Button decline = (Button) findViewById(R.id.eulaDecline);
        decline.setText(LocalizationManager.getString("decline"));
        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        return true;
    }

    private boolean showAuthenticationDialog() {
        if (!AuthenticationDialog.authenticationRequired(this)) {
            return false;
        }
        startScreen.setVisibility(View.GONE);
        AuthenticationDialog dialog = new AuthenticationDialog(this);
        // Only the dialog's own buttons close it: OK with the right password, or Cancel, which
        // finishes this activity.
        dialog.setCancelable(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                runStartFlow(STEP_WELCOME_VIDEO);
            }
        });
        dialog.show();
        return true;
    }

    private boolean showWelcomeVideo() {
        if (!WelcomeVideoFragment.shouldDisplayWelcomeVideo(this)) {
            return false;
        }
        startScreen.setVisibility(View.GONE);
        WelcomeVideoFragment.newInstance(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                runStartFlow(STEP_DONE);
            }
        }).show(getSupportFragmentManager(), WelcomeVideoFragment.EVENT_WELCOME_VIDEO_DISPLAYED);
        return true;
    }

    /**
     * The home screen, then the link the activity was started with, then parked notifications.
     */
    private void openFirstScreens() {
        startFlowDone = true;
        FragmentUtils.openHomeScreeenFragment(this);
        if (!TextUtils.isEmpty(pendingMeglink)) {
            String meglink = pendingMeglink;
            pendingMeglink = null;
            FragmentLauncher.handleMeglink(this, "", meglink, 0, null);
        }
        consumeParkedNotifications();
    }

    /**
     * Shows the push message parked by PushNotificationReceiver and opens the session of a
     * reminder parked by SessionNotificationReceiver.
     */
    private void consumeParkedNotifications() {
        new NotificationLauncher(this).launch();

        MultiEventsApplication application = MultiEventsApplication.getInstance();
        String sessionUuid = application.sessionReminderUuid;
        if (!TextUtils.isEmpty(sessionUuid)) {
            String meglink = SessionReminderManager.getMeglinkFromUuid(application.sessionReminderEventIdentifier, sessionUuid);
            application.sessionReminder = null;
            application.sessionReminderUuid = null;
            application.sessionReminderEventName = null;
            application.sessionReminderEventIdentifier = null;
            application.sessionReminderEventIcon = null;

            MessageManager.getInstance(this).markMessageAsRead(sessionUuid);
            new MegDialogManager(this).redirectToMeglink(meglink);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Event content updates

    /**
     * Installs a downloaded android_data package: the user data (news) of the current database is
     * copied into the new databases, the package replaces the current one and the database is
     * reopened. When the new database cannot be read, the previous package is restored.
     */
    private void installDownloadedDataPackage() {
        Event event = EventsManager.getInstance().getCurrentEvent();
        boolean installed = DatabaseUtils.copyUserDataOnAllAvailableLanguageUpdateDatabases(this)
                && event.applyDownloadedUpdateForPackage("android_data");
        MultiEventContentProvider.closeDatabase(this);
        MultiEventContentProvider.openDatabase(this);

        if (installed && DatabaseUtils.isDatabaseReadable(this)) {
            DatabaseUtils.copyUserValuesFromPreviousToCurrentDatabase(this);
            PermissionsManager.getInstance(this).applyContentPermissionsToCurrentEvent();
            event.deleteTmpAndUpdatePackageFiles("android_data");
        } else {
            LoggingUtils.logMessage("UPDATES LOG: android_data update could not be installed, restoring the previous package.", null);
            DatabaseUtils.restoreDataPackageAfterUnsuccessfulUpdate(this);
            // Without a readable database the package is downloaded again on the next check.
            if (!DatabaseUtils.isDatabaseReadable(this)) {
                DatabaseUtils.resetDataPackageVersion();
            }
        }
    }

    @Override
    public void updateActivity() {
        super.updateActivity();
        BaseFragment lastFragment = FragmentUtils.getLastFragmentFromStack(this);
        if (lastFragment != null) {
            lastFragment.updateFragment();
        }
    }

    @Override
    public void registerBroadcastReceivers() {
        super.registerBroadcastReceivers();
        registerAppReceiver(networkingBroadcastReceiver, "BROADCAST_SESSION_TOKEN_INVALID");
        registerAppReceiver(networkingBroadcastReceiver, "BROADCAST_ATTENDEE_NOT_ACTIVATED");
        registerAppReceiver(packageUpdateBroadcastReceiver, "BROADCAST_EVENT_PACKAGE_UPDATE_READY_TO_INSTALL");
    }

    private void registerAppReceiver(BroadcastReceiver receiver, String action) {
        ContextCompat.registerReceiver(this, receiver, new IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void unregisterBroadcastReceivers() {
        super.unregisterBroadcastReceivers();
        try {
            unregisterReceiver(networkingBroadcastReceiver);
            unregisterReceiver(packageUpdateBroadcastReceiver);
        } catch (Exception e) {
            LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Toolbar, drawer and options menu

    private void configureActionBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundDrawable(new ColorDrawable(CurrentEventConfigurationProvider.getEventPrimaryColor()));
        toolbar.setTitleTextColor(CurrentEventConfigurationProvider.getEventFontColor());
        setTitle(CurrentEventConfigurationProvider.getEventDisplayName());
        startScreen = findViewById(R.id.startScreen);
    }

    private void configureDrawer(boolean addMenu) {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                BaseFragment topFragment = FragmentUtils.getLastFragmentFromStack(MainActivity.this);
                if (topFragment != null) {
                    topFragment.onDrawerOpened(drawerView);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                BaseFragment topFragment = FragmentUtils.getLastFragmentFromStack(MainActivity.this);
                if (topFragment != null) {
                    topFragment.onDrawerClosed(drawerView);
                }
            }
        };
        drawerToggle.getDrawerArrowDrawable().setColor(CurrentEventConfigurationProvider.getEventFontColor());
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawerToggle.syncState();

        if (addMenu) {
            getSupportFragmentManager().beginTransaction().replace(R.id.menuDrawer, new MenuFragment()).commit();
        }
    }

    /**
     * The toolbar shows the drawer button on the first screen and an Up arrow on the screens
     * above it; the bottom bar belongs to the screen on top. Refreshed whenever a screen rebuilds
     * the options menu.
     */
    private void updateNavigationForTopFragment(BaseFragment topFragment) {
        boolean firstScreen = getSupportFragmentManager().getBackStackEntryCount() <= 1;
        boolean surveyQuestion = topFragment != null && topFragment == surveyWithTopButtons;
        drawerToggle.setDrawerIndicatorEnabled(firstScreen && !surveyQuestion);

        if (topFragment != null && !topFragment.shouldDisplayActionBar()) {
            getSupportActionBar().hide();
        } else {
            getSupportActionBar().show();
        }

        boolean bottomBarUsed = topFragment instanceof OnCreateBottomBarListener && ((OnCreateBottomBarListener) topFragment).onCreateBottomBar(bottomActionBar);
        bottomActionBar.setVisibility(bottomBarUsed ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // As in EventsListActivity, the menu belongs to the screen in the container.
        BaseFragment currentFragment = FragmentUtils.getLastFragmentFromStack(this);
        if (currentFragment != null) {
            currentFragment.onCreateOptionsMenu(new ActionBarMenu(menu, getResources(), this), getMenuInflater());
        }
        if (currentFragment instanceof EditProfileFragment) {
            // Edit mode: the toolbar offers Cancel/Done, like the availability screen's action mode.
            getMenuInflater().inflate(R.menu.attendee_available_meeting_times_menu, menu);
        }
        if (drawerToggle != null) {
            updateNavigationForTopFragment(currentFragment);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        BaseFragment currentFragment = FragmentUtils.getLastFragmentFromStack(this);
        if (item.getItemId() == android.R.id.home) {
            if (currentFragment != null && currentFragment == surveyWithTopButtons) {
                ((PageChanger) currentFragment).goToPreviousPage();
                return true;
            }
            if (drawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
        }
        if (currentFragment instanceof EditProfileFragment && (item.getItemId() == R.id.done || item.getItemId() == R.id.cancel)) {
            if (item.getItemId() == R.id.done) {
                ((EditProfileFragment) currentFragment).saveAction();
            } else {
                ((EditProfileFragment) currentFragment).cancelAction();
            }
            return true;
        }
        if (currentFragment != null) {
            currentFragment.onOptionsItemSelected(item);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        // As in EventsListActivity: the screen on top may consume the key; the first screen
        // closes the event.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            BaseFragment baseFragment = FragmentUtils.getLastFragmentFromStack(this);
            if (baseFragment == null || !baseFragment.onKey(getWindow().getDecorView(), KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))) {
                getSupportFragmentManager().popBackStackImmediate();
            }
        } else {
            finish();
        }
    }

    /**
     * Brings the system bars, the toolbar and the drawer back after a screen hid them.
     */
    public void showNavigationUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
            getSupportActionBar().show();
        }
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * A survey shows the drawer button on its intro page; on its question pages the Up button
     * goes back one page.
     */
    public void setTopButtons(BaseFragment survey, boolean firstPage) {
        surveyWithTopButtons = firstPage || !(survey instanceof PageChanger) ? null : survey;
        drawerToggle.setDrawerIndicatorEnabled(surveyWithTopButtons == null && getSupportFragmentManager().getBackStackEntryCount() <= 1);
    }

    // ---------------------------------------------------------------------------------------------
    // Bottom bar, shortcuts bar, title-bar ads

    private void configureBottomBar() {
        bottomActionBar = findViewById(R.id.bottomActionBar);
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseFragment topFragment = FragmentUtils.getLastFragmentFromStack(MainActivity.this);
                if (topFragment instanceof OnCreateBottomBarListener) {
                    ((OnCreateBottomBarListener) topFragment).onBottomBarItemClick(v.getId());
                }
            }
        };
        findViewById(R.id.bottomActionLeftIcon).setOnClickListener(onClick);
        findViewById(R.id.bottomActionRightIcon).setOnClickListener(onClick);
        ((Spinner) findViewById(R.id.bottomActionBarSpinner)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                BaseFragment topFragment = FragmentUtils.getLastFragmentFromStack(MainActivity.this);
                if (topFragment instanceof OnCreateBottomBarListener) {
                    ((OnCreateBottomBarListener) topFragment).onBottomBarSpinnerItemSelected(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * KM apps show up to five shortcuts from the home screen configuration under the screens.
     */
    private void configureShortcutsBar() {
        KMShortcutsManager shortcutsManager = KMShortcutsManager.getInstance(this);
        if (EventsManager.getInstance().isKMApp() && !shortcutsManager.getShortcuts().isEmpty()) {
            View shortcutsBar = findViewById(R.id.shortcutsBar);
            shortcutsBar.setBackgroundColor(CurrentEventConfigurationProvider.getHomeScreenShortcutsBackgroundColor());
            shortcutsManager.clearShortcutViews();
            shortcutsManager.setShortcutsLayoutView(shortcutsBar);
            shortcutsManager.customizeKMShortcutViews();
            shortcutsManager.showShortcutsBar();
        } else {
            shortcutsManager.hideShortcutsBar();
        }
    }

    /**
     * The event's title-bar ads, in their configured order, rotate in a bar under the toolbar;
     * a tap opens the ad's link.
     */
    private void configureAdsTitleBar() {
        adsTitleBar = (ViewFlipper) findViewById(R.id.adsTitleBar);
        if (!CurrentEventConfigurationProvider.isTitleBarAdsEnabled()) {
            return;
        }
        for (String adId : Arrays.asList(CurrentEventConfigurationProvider.getTitleBarAdsDisplayOrder())) {
            for (final TitlebarAdsConfiguration.TitlebarAdItem ad : CurrentEventConfigurationProvider.getTitleBarAdsList()) {
                if (ad.getId().equals(adId) && ad.getAdFile() != null) {
                    ImageView imageView = new ImageView(this);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView.setImageBitmap(ad.getAdFile());
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!TextUtils.isEmpty(ad.getLink())) {
                                FragmentLauncher.handleMeglink(MainActivity.this, "", ad.getLink(), 0, null);
                            }
                        }
                    });
                    adsTitleBar.addView(imageView);
                    if (ad.getDuration() > 0) {
                        adsTitleBar.setFlipInterval(ad.getDuration() * 1000);
                    }
                }
            }
        }
        if (adsTitleBar.getChildCount() > 1) {
            adsTitleBar.startFlipping();
        }
        showAdsTitleBar();
    }

    public void showAdsTitleBar() {
        if (adsTitleBar != null && adsTitleBar.getChildCount() > 0) {
            adsTitleBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideAdsTitleBar() {
        if (adsTitleBar != null) {
            adsTitleBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onUpScrolling() {
        showAdsTitleBar();
    }

    @Override
    public void onDownScrolling() {
        hideAdsTitleBar();
    }
}
