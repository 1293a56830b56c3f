/*
 * Tests of opening documents. The first test opens a row of the documents list and sees its PDF
 * handed to another activity. It then opens a remote PDF by URL: the file is downloaded into the
 * event's asset cache and passed to a viewer through a FileProvider URI. A second opening is
 * served from the cache with no download fragment, even after the server's copy is deleted. The
 * second test recreates the host activity while a download of a missing file runs and checks that
 * no documentDownload fragment remains.
 */
package com.meldavo.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.main.MainActivity;
import com.meldavo.testing.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DocumentDownloadTest {

    /**
     * The URL points at the local test content server, and its text also forms the cache file's
     * path below.
     */
    private static final String PDF = "http://127.0.0.1:8765/files/documents/programme.pdf";

    @Test
    public void aDocumentIsDownloadedCachedAndOpened() throws Exception {
        MainActivity main = TestApp.openBundledEvent();

        // The documents list leaves out the programme, which belongs to a session and an exhibitor; a row opens its document.
        ListView rows = EventScreens.open(main, "meglink://documents/collection").getView().findViewById(android.R.id.list);
        TestApp.waitFor(() -> rows.getCount() > 0);
        // The visitor guide is expected as the last row.
        int guide = rows.getCount() - 1;
        View row = rows.getAdapter().getView(guide, null, rows);
        assertEquals("Visitor guide", ((TextView) row.findViewById(R.id.rowTitle)).getText().toString());
        rows.performItemClick(row, guide, 0);
        // Opening runs asynchronously, so this waits for the started activity before reading it.
        TestApp.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        String guidePdf = shadowOf(main).getNextStartedActivity().getDataString();
        assertTrue(guidePdf, guidePdf.contains("documents/visitor_guide.pdf"));

        File cached = new File(MultiEventsApplication.getInstance().getExternalEventAssetsStoragePath(), PDF.replace(":", ""));
        // Nothing is cached yet, so the next opening has to download the file.
        assertFalse(cached.exists());

        EventScreens.open(main, PDF);
        TestApp.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer gets a content URI from the app's FileProvider authority.
        assertEquals("com.meldavo.fileProvider", view.getData().getAuthority());
        assertTrue(cached.length() > 0);

        // The second time the cached file opens at once, although the server no longer has it.
        assertTrue(new File(TestApp.startContentServer(), "documents/programme.pdf").delete());
        EventScreens.open(main, PDF);
        // No download progress fragment is added when the file is already cached.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("documentDownload"));
        // The viewer starts without any wait, showing the cached file is used directly.
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void aRotationWhileDownloadingLeavesNoDialogBehind() throws Exception {
        TestApp.openBundledEvent();
        // A plain FragmentActivity hosts the download, and setup takes it to the resumed state.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        // missing.pdf is not on the server, so the download is still running or failing when the
        // activity is recreated.
        DocumentDownloadProgressFragment.openDocument(host.get(), "Missing", "http://127.0.0.1:8765/files/documents/missing.pdf", "missing.pdf", "application/pdf");
        // The progress fragment must be attached before the recreate below.
        host.get().getSupportFragmentManager().executePendingTransactions();

        // Recreating the activity plays the part of a rotation.
        host.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The recreated activity's fragment manager must lose the documentDownload fragment.
        TestApp.waitFor(() -> host.get().getSupportFragmentManager().findFragmentByTag("documentDownload") == null);
    }
}
