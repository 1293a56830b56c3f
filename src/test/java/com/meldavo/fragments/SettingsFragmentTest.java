package com.meldavo.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.CompoundButton;

import androidx.core.content.ContextCompat;

import com.meldavo.R;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.MainActivity;
import com.meldavo.testing.TestApp;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
            entry.setSize(config.length);
            out.putArchiveEntry(entry);
            out.write(config);
            out.closeArchiveEntry();
        }
        final int[] checks = {0};
        ContextCompat.registerReceiver(main, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checks[0]++;
            }
        }, new IntentFilter("BROADCAST_PACKAGE_UPDATE_CHECKED"), ContextCompat.RECEIVER_NOT_EXPORTED);

        CompoundButton onlyWifi = EventScreens.open(main, "meglink://general/settings").getView().findViewById(R.id.updateOnWifiButton);
        assertFalse(onlyWifi.isChecked());
        onlyWifi.performClick();
        assertTrue(EventsManager.getEventSharedPreferences(main).getBoolean("onlyWifi", false));
        summit.checkForContentUpdates(main, false);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(checks[0] == 0);

        onlyWifi.performClick();
        assertFalse(EventsManager.getEventSharedPreferences(main).getBoolean("onlyWifi", true));
        summit.checkForContentUpdates(main, false);
        TestApp.waitFor(() -> checks[0] == 1);
    }
}
