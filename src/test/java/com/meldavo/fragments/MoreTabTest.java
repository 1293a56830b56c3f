/*
 * Opens four More-tab rows by meglink and checks that each acts by its type. A website row loads
 * its URL in a WebviewFragment, and a venue row opens a detail screen with sections. A hotline row
 * starts a dial intent, and a PDF row is downloaded and passed to a viewer.
 */
package com.meldavo.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.meldavo.R;
import com.meldavo.detailview.DetailViewWithSectionsFragment;
import com.meldavo.main.MainActivity;
import com.meldavo.testing.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {

    @Test
    public void aMoreTabRowOpensByItsType() throws Exception {
        MainActivity main = TestApp.openBundledEvent();

        WebviewFragment link = (WebviewFragment) EventScreens.open(main, "meglink://more_tab_items/more-website");
        // The WebView shadow records the last URL it was asked to load.
        assertEquals("http://127.0.0.1:8765/files/venue.html", shadowOf((WebView) link.getView().findViewById(R.id.webview)).getLastLoadedUrl());

        assertTrue(EventScreens.open(main, "meglink://more_tab_items/more-venue") instanceof DetailViewWithSectionsFragment);

        EventScreens.open(main, "meglink://more_tab_items/more-hotline");
        // The dial intent is started at once, so it is read with no wait.
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number is passed on with its spaces, as configured.
        assertEquals("tel:+49 69 1000", dial.getDataString());

        // A PDF row is downloaded and handed to a viewer.
        EventScreens.open(main, "meglink://more_tab_items/more-programme");
        // The PDF download is asynchronous, so this waits for the viewer activity.
        TestApp.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
    }
}
