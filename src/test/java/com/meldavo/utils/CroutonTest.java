/*
 * Checks that a Crouton adds one view to the activity's content view when shown, and that the view
 * is gone once its configured duration has passed on the main looper's clock.
 */
package com.meldavo.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;

import com.meldavo.notifications.Configuration;
import com.meldavo.notifications.Crouton;
import com.meldavo.notifications.Style;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CroutonTest {

    @Test
    public void bannerShowsOverTheContentUntilItsDurationEnds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        int before = content.getChildCount();

        Crouton crouton = Crouton.makeText(activity, "New message", new Style.Builder().build());
        // The 3000 ms duration is matched by the 3 s the looper is advanced further down.
        crouton.setConfiguration(new Configuration.Builder().setDuration(3000).build());
        crouton.show();
        assertEquals(before + 1, content.getChildCount());

        // Runs the main-looper work that falls due within those 3 s, after which the content has
        // its original child count again.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(before, content.getChildCount());
    }
}
