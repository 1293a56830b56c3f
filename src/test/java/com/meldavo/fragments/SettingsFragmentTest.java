/*
 * Two settings tests. The first publishes a newer android_i18n package on the content server and
 * counts BROADCAST_PACKAGE_UPDATE_CHECKED broadcasts. With the only-Wi-Fi switch on, an update
 * check sends none within a second, and with it off, exactly one arrives. The second checks the
 * language label and version lines, then chooses Deutsch, confirms, and relaunches the event to
 * see the German label.
 */
package com.meldavo.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.meldavo.R;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.MainActivity;
import com.meldavo.testing.TestApp;
import com.meldavo.utils.FragmentUtils;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Test
    public void theOnlyOnWifiSettingHoldsBackTheUpdateCheckOnAMobileNetwork() throws Exception {
        MainActivity main = TestApp.openBundledEvent();
        Event summit = TestApp.event(TestApp.BUNDLED_EVENT);
        // The server offers a newer i18n package; the device is on a mobile network only.
        File archive = new File(TestApp.startContentServer(), "events/" + summit.getUuid() + "/packages/android_i18n.tar");
        archive.getParentFile().mkdirs();
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(new FileOutputStream(archive))) {
            byte[] config = "{\"version\":2,\"files\":[],\"config\":{}}".getBytes(StandardCharsets.UTF_8);
            TarArchiveEntry entry = new TarArchiveEntry("android_i18n/config.json");
            // Commons Compress needs the entry size before putArchiveEntry, and the bytes written
            // must match it.
            entry.setSize(config.length);
            out.putArchiveEntry(entry);
            out.write(config);
            out.closeArchiveEntry();
        }
        // A one-element array lets the anonymous receiver change a value captured from this
        // method.
        final int[] checks = {0};
        ContextCompat.registerReceiver(main, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checks[0]++;
            }
        }, new IntentFilter("BROADCAST_PACKAGE_UPDATE_CHECKED"), ContextCompat.RECEIVER_NOT_EXPORTED);

        CompoundButton onlyWifi = EventScreens.open(main, "meglink://general/settings").getView().findViewById(R.id.updateOnWifiButton);
        // The switch starts off.
        assertFalse(onlyWifi.isChecked());
        onlyWifi.performClick();
        // The switch is stored as "onlyWifi" in the event's preferences.
        assertTrue(EventsManager.getEventSharedPreferences(main).getBoolean("onlyWifi", false));
        summit.checkForContentUpdates(main, false);
        // An absent broadcast cannot be waited for, so this sleeps a fixed second and then runs
        // any queued main-thread work.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(checks[0] == 0);

        onlyWifi.performClick();
        // The default given is true, so reading false proves the value was written.
        assertFalse(EventsManager.getEventSharedPreferences(main).getBoolean("onlyWifi", true));
        summit.checkForContentUpdates(main, false);
        // With the switch off the check goes ahead and broadcasts exactly once.
        TestApp.waitFor(() -> checks[0] == 1);
    }

    @Test
    public void settingsShowTheAppVersionAndDeutschChosenThereShowsWhenTheEventIsOpenedAgain() throws Exception {
        MainActivity main = TestApp.openBundledEvent();
        View settings = EventScreens.open(main, "meglink://general/settings").getView();
        assertEquals("Language", text(settings, R.id.txtVwSettingsLanguage));
        assertEquals("Version name: 1.0", text(settings, R.id.versionName));
        assertEquals("Version code: 1", text(settings, R.id.versionCode));

        Spinner languages = settings.findViewById(R.id.language_spinner);
        // The second entry of the spinner is Deutsch.
        assertEquals("Deutsch", languages.getItemAtPosition(1));
        languages.setSelection(1);
        // Idling lets the selection handler show its confirmation dialog.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // launchEvent starts MainActivity with an intent. The next line builds that activity from
        // the recorded intent, which plays the part of reopening the event.
        FragmentUtils.launchEvent(TestApp.event(TestApp.BUNDLED_EVENT), main, null);
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The German label in the new activity shows that the choice outlived the old activity.
        assertEquals("Sprache", text(EventScreens.open(reopened, "meglink://general/settings").getView(), R.id.txtVwSettingsLanguage));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
