package com.meldavo.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.meldavo.MultiEventsApplication;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.EventsListActivity;
import com.meldavo.main.MainActivity;
import com.meldavo.nativenetworking.messaging.NNMessagingManager;
import com.meldavo.servers.ContentServer;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.ImageService;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.TestLifecycleApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

/**
 * Start of the app for tests of every area: the content server (127.0.0.1:8765, files of
 * src/test/resources/content-server), the first launch, and the bundled event opened.
 */
public final class TestApp {

    public static final String BUNDLED_EVENT = "rcf_summit";
    public static final String DOWNLOADED_EVENT = "rcf_forum";

    // Kept in the system properties: each Robolectric sandbox loads this class anew, and the server runs once per JVM.
    private static final String SERVER_DIRECTORY = "meldavo.contentServer.directory";

    /**
     * The application of every test (robolectric.properties). Robolectric makes a new one per test but keeps
     * the classes, so each test starts as a new process would: the app's static fields as their classes
     * first had them, a new Picasso from its provider, and the image service bound.
     */
    public static class NewProcess extends MultiEventsApplication implements TestLifecycleApplication {

        // The value each static field of the app had when its class was initialized (one sandbox per JVM).
        private static Map<Field, Object> initialStatics;

        @Override
        public void onCreate() {
            try {
                resetStatics();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }

        private static void resetStatics() throws Exception {
            if (initialStatics == null) {
                initialStatics = new HashMap<>();
                Path classes = Paths.get(MultiEventsApplication.class.getResource("MultiEventsApplication.class").toURI()).getParent().getParent().getParent();
                try (Stream<Path> files = Files.walk(classes.resolve("com/meldavo"))) {
                    for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                        String name = classes.relativize(file).toString().replace('/', '.');
                        for (Field field : Class.forName(name.substring(0, name.length() - 6)).getDeclaredFields()) {
                            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                                field.setAccessible(true);
                                initialStatics.put(field, field.get(null));
                            }
                        }
                    }
                }
            }
            for (Map.Entry<Field, Object> field : initialStatics.entrySet()) {
                field.getKey().set(null, field.getValue());
            }
            ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
        }

        @Override
        public void beforeTest(Method method) {
            // What the last test's background work posted after its end belongs to the old process.
            shadowOf(Looper.getMainLooper().getQueue()).reset();
            // Android creates the manifest's providers and binds services on request; Robolectric does neither.
            Robolectric.setupContentProvider(PicassoProvider.class);
            shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, ImageService.class),
                    Robolectric.setupService(ImageService.class).onBind(null));
        }

        @Override
        public void prepareTest(Object test) {
        }

        /**
         * The process ends: its XMPP connection closes (what that posts goes with this test's looper), Picasso
         * stops, and the Volley requests in flight finish, so their answers go with this test's looper too.
         */
        @Override
        public void afterTest(Method method) {
            awaitIdleVolleyWorkers();
            try {
                NNMessagingManager messaging = (NNMessagingManager) field(NNMessagingManager.class, "instance").get(null);
                if (messaging != null) {
                    messaging.disconnect(false);
                }
                Picasso picasso = (Picasso) field(Picasso.class, "singleton").get(null);
                field(Picasso.class, "singleton").set(null, null);
                if (picasso != null) {
                    picasso.shutdown();
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        // An idle worker waits for the next request in its pool's queue.
        private static void awaitIdleVolleyWorkers() {
            long end = System.currentTimeMillis() + 10000;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                while (thread.getName().equals("volley-worker") && thread.isAlive() && System.currentTimeMillis() < end
                        && !Arrays.toString(thread.getStackTrace()).contains("LinkedBlockingQueue.")) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }

        private static Field field(Class<?> type, String name) throws NoSuchFieldException {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        }
    }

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

    /** First launch: the events list is shown, the bundled packages are extracted and the update check that follows is done */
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
        // A first launch has no open event (a test's setup may have opened one by hand).
        EventsManager.getInstance().setCurrentEvent(null);
        // Android keeps the connectivity broadcast and hands it to each receiver as it registers.
        context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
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

    /** Moves the current event's start (the bundled event starts months from now). */
    public static void startCurrentEventAt(long millis) throws Exception {
        Field start = Event.class.getDeclaredField("startDateMillis");
        start.setAccessible(true);
        start.setLong(EventsManager.getInstance().getCurrentEvent(), millis);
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
