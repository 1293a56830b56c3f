/*
 * Helpers shared by the event-screen tests. open delegates to Screens.open. top idles the main
 * looper so that pending fragment transactions commit, then returns whatever fills
 * R.id.fragment_container. configure rewrites a subpackage's config.json and tells the event to
 * reload that package's configuration.
 */
package com.meldavo.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.meldavo.R;
import com.meldavo.eventsmanager.Event;
import com.meldavo.listview.Screens;
import com.meldavo.packagemanager.PackageManager;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** Opens screens by meglink and changes an event's package configuration (tests of the event screens). */
public final class EventScreens {

    public static Fragment open(FragmentActivity activity, String meglink) {
        return Screens.open(activity, meglink);
    }

    public static Fragment top(FragmentActivity activity) {
        // Without idling, a fragment pushed just before could still be pending, and the previous
        // screen would be returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Replaces a package's configuration on disk and reloads it. */
    public static void configure(Event event, String packageName, String config) throws Exception {
        File file = new File(PackageManager.getInstance().getSubpackageDirectory(event.getIdentifier(), packageName), "config.json");
        // The given JSON is wrapped as {"version":1,"config":{...}}. Malformed JSON throws
        // JSONException before anything is written.
        FileUtils.write(file, new JSONObject().put("version", 1).put("config", new JSONObject(config)).toString(), StandardCharsets.UTF_8);
        // Reloading makes the running event see the new file without being reopened.
        event.getConfiguration(packageName).update();
    }
}
