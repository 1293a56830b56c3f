package com.meldavo.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.EventsListActivity;
import com.meldavo.main.MainActivity;
import com.meldavo.servers.ContentServer;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.ImageService;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * Start of the app for tests of every area: the content server (127.0.0.1:8765, files of
 * src/test/resources/content-server), the first launch, and the bundled event opened.
 */
public final class TestApp {

    public static final String BUNDLED_EVENT = "rcf_summit";
    public static final String DOWNLOADED_EVENT = "rcf_forum";

    // Kept in the system properties: each Robolectric sandbox loads this class anew, and the server runs once per JVM.
    private static final String SERVER_DIRECTORY = "meldavo.contentServer.directory";

    /** Starts the content server once and refills its directory; tests may add package files there. */
    public static synchronized File startContentServer() throws Exception {
        File serverDirectory = (File) System.getProperties().get(SERVER_DIRECTORY);
        if (serverDirectory == null) {
            serverDirectory = Files.createTempDirectory("content-server").toFile();
            // The port is fixed by the bundled app configuration; another test run may hold it for a while.
            for (long end = System.currentTimeMillis() + 300000; ; Thread.sleep(1000)) {
                try {
                    new ContentServer(serverDirectory, ContentServer.PORT);
                    break;
                } catch (java.net.BindException e) {
                    assertTrue("port " + ContentServer.PORT + " stays in use", System.currentTimeMillis() < end);
                }
            }
            System.getProperties().put(SERVER_DIRECTORY, serverDirectory);
        }
        FileUtils.cleanDirectory(serverDirectory);
        FileUtils.copyDirectory(new File(TestApp.class.getResource("/content-server").toURI()), serverDirectory);
        return serverDirectory;
    }

    /** First launch: the events list is shown, the bundled packages are extracted and the update check that follows is done. */
    public static EventsListActivity launch() throws Exception {
        startContentServer();
        final boolean[] checked = {false};
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FINISHED");
        filter.addAction("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FAILED");
        ContextCompat.registerReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                checked[0] = true;
            }
        }, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // Robolectric connects bound services only to a binder it is given.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, ImageService.class), Robolectric.setupService(ImageService.class).onBind(null));
        EventsListActivity activity = Robolectric.buildActivity(EventsListActivity.class).setup().get();
        waitFor(() -> checked[0]);
        return activity;
    }

    /** Opens the bundled event from the events list, as a tap on its row does. */
    public static MainActivity openBundledEvent() throws Exception {
        EventsListActivity list = launch();
        FragmentUtils.launchEvent(event(BUNDLED_EVENT), list, null);
        Intent intent = shadowOf(list).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    public static Event event(String identifier) {
        return EventsManager.getInstance().getEventWithIdentifier(identifier);
    }

    /** Runs the main looper, where background tasks report, until the condition holds (at most 20 s). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
