/*
 * Places a file named welcome_video.mp4 in the android_welcome_video subpackage, enables that
 * package, and launches the event from the events list. The MainActivity is then built from the
 * intent that was started. The test checks that the WelcomeVideoFragment added under its tag plays
 * that file's path, and that shouldDisplayWelcomeVideo is false afterwards.
 */
package com.meldavo.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.VideoView;

import com.meldavo.R;
import com.meldavo.eventsmanager.Event;
import com.meldavo.main.EventsListActivity;
import com.meldavo.main.MainActivity;
import com.meldavo.packagemanager.PackageManager;
import com.meldavo.testing.TestApp;
import com.meldavo.utils.FragmentUtils;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class WelcomeVideoTest {

    @Test
    public void theConfiguredWelcomeVideoPlaysWhenTheEventOpens() throws Exception {
        EventsListActivity list = TestApp.launch();
        Event summit = TestApp.event(TestApp.BUNDLED_EVENT);
        File video = new File(PackageManager.getInstance().getSubpackageDirectory(TestApp.BUNDLED_EVENT, "android_welcome_video"), "welcome_video.mp4");
        // Only the path handed to the player is checked, so a few bytes are enough for the file.
        FileUtils.writeByteArrayToFile(video, new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // The file is written before configure reloads the package.
        EventScreens.configure(summit, "android_welcome_video", "{\"enabled\":true}");
        FragmentUtils.launchEvent(summit, list, null);

        Intent intent = shadowOf(list).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Idling commits the fragment transaction that adds the welcome video.
        shadowOf(Looper.getMainLooper()).idle();

        WelcomeVideoFragment welcome = (WelcomeVideoFragment) main.getSupportFragmentManager()
                .findFragmentByTag(WelcomeVideoFragment.EVENT_WELCOME_VIDEO_DISPLAYED);
        VideoView player = welcome.getView().findViewById(R.id.videoView);
        // The player's URI string is the plain file path.
        assertEquals(video.getPath(), shadowOf(player).getVideoURIString());
        // Once the video has been shown, shouldDisplayWelcomeVideo returns false for this
        // activity.
        assertFalse(WelcomeVideoFragment.shouldDisplayWelcomeVideo(main));
    }
}
