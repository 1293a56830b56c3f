/*
 * Every test first gets fresh servers, the app configuration copied into the files directory, the
 * event with identifier "rcf_summit" as the current event with its texts installed, and a resumed
 * HostActivity. The helpers then act through the app's own classes. loginAs runs the real login
 * task, and waitFor polls while pumping the main looper. top, view and pref read the screen and
 * preferences. rotate swaps in the recreated activity, so later calls to top and view see the new
 * instance.
 */
package com.meldavo.nativenetworking;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.meldavo.ApplicationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.communication.EmailAndPasswordSignUpOrLoginTask;
import com.meldavo.packagemanager.PackageManager;
import com.meldavo.servers.NetworkingServer;
import com.meldavo.servers.SocialLoginStandIn;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Starts the networking server and the sign-in stand-in, loads the bundled app configuration (which
 * points at them), and hosts the networking screens in a plain activity with a fragment container.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class NetworkingTestBase {

    /**
     * The theme is set before super.onCreate so the AppCompat views get it. The container gets the
     * id R.id.fragment_container, which top() queries and the tests replace fragments into.
     */
    public static class HostActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(R.id.fragment_container);
            setContentView(container);
        }
    }

    protected NetworkingServer server;
    protected Context app;
    protected HostActivity activity;
    protected ActivityController<HostActivity> host;

    @Before
    public void startNetworking() throws Exception {
        server = NetworkingServer.start();
        SocialLoginStandIn.start();
        app = RuntimeEnvironment.getApplication();
        // The configuration goes to app_config/android_app_config/config.json under the files
        // directory; REPLACE_EXISTING lets the copy overwrite a file left by an earlier test.
        File dir = new File(app.getFilesDir(), "app_config");
        new File(dir, "android_app_config").mkdirs();
        Files.copy(Paths.get("build/assets-src/app_config/config.json"), new File(dir, "android_app_config/config.json").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // The order matters: the context and directory come before loading, loading comes before
        // preparing the events, and an event can be looked up by identifier only after
        // prepareEvents.
        EventsManager em = EventsManager.getInstance();
        em.setContext(app);
        em.setAppConfigurationDirectory(dir);
        em.loadDynamicAppConfiguration();
        em.prepareEvents();
        em.setCurrentEvent(em.getEventWithIdentifier("rcf_summit"));
        // The event's texts, as its bundled android_i18n package gives them.
        em.setEventsContentDirectory(new File(app.getFilesDir(), "events_content"));
        FileUtils.copyDirectory(new File("build/assets-src/event/android_i18n"), PackageManager.getInstance().getSubpackageDirectory("rcf_summit", "android_i18n"));
        // Updating the configuration after the copy makes the event read the texts just placed in
        // its subpackage directory.
        em.getCurrentEvent().getConfiguration("android_i18n").update();
        // setup() takes the activity through create, start and resume, so fragments can be
        // committed into it at once.
        host = Robolectric.buildActivity(HostActivity.class).setup();
        activity = host.get();
    }

    /** The system recreates the host with its fragments, as on a rotation. */
    protected void rotate() {
        host.recreate();
        // recreate() yields a new activity instance. Without reassigning the field, top() and
        // view() would still query the destroyed activity.
        activity = host.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in through the app's e-mail login task and fetches the logged attendee. */
    protected void loginAs(String email, String password) throws Exception {
        // Waits in two stages: first for the session to exist, then for the attendee fetch to be
        // stored. Tests that check the logged attendee need both.
        new EmailAndPasswordSignUpOrLoginTask(app, email, password, NativeNetworkingManager.NetworkingAuthenticationType.LOGIN).execute();
        waitFor(() -> NativeNetworkingManager.getInstance(app).userIsLogged());
        NativeNetworkingManager.getInstance(app).fetchLoggedAttendeeDetailsFromServer(false);
        waitFor(() -> EventsManager.getInstance().getLoggedAttendee() != null);
    }

    /** Runs the main looper until the condition holds (the app's tasks answer on it), at most 20 s. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round runs the condition, then advances the main looper's clock by 50 ms so posted
        // results are delivered, and sleeps 20 ms of real time for background threads. After 1000
        // failed rounds it throws an AssertionError, so a test fails instead of hanging.
        for (int i = 0; i < 1000; i++) {
            if (condition.call()) return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in time");
    }

    protected String pref(String key) {
        // String.valueOf turns a missing key into the text "null" rather than throwing.
        return String.valueOf(ApplicationManager.getAppSharedPreferences(app).getAll().get(key));
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T top() {
        shadowOf(Looper.getMainLooper()).idle();
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    protected <T extends View> T view(int id) {
        // Looks the id up in the current top fragment's view and returns null when that view has
        // no such id.
        return top().getView().findViewById(id);
    }
}
