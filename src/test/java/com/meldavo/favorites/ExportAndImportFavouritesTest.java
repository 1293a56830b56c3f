/*
 * Tests on the bundled event export favourites by mail and import them from a scanned link. The
 * export test adds favourites and a note, then checks that the notes screen's share item starts
 * one send intent with an HTML body, and that the favourites overview's export item attaches an
 * XML list. The import test serves the XML list from the content server, starts the scanner from
 * the overview, passes a decoded QR result back through onActivityResult, and accepts the
 * confirmation dialog that adds the listed favourites.
 */
package com.meldavo.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.meldavo.R;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.listview.Screens;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.MainActivity;
import com.meldavo.main.ScannerActivity;
import com.meldavo.testing.TestApp;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ExportAndImportFavouritesTest {

    /**
     * The imported list: one exhibitor number and one event number, which the import test expects
     * to become two favourites, one booth and one session.
     */
    private static final String XML = "<?xml version='1.0' encoding='UTF-8' ?><merkliste jahr=\"2027\" messe=\"4711\">"
            + "<aussteller><kundennummer>100002</kundennummer></aussteller>"
            + "<rahmenprogramm><Veranstaltung>9003</Veranstaltung></rahmenprogramm></merkliste>";

    @Test
    public void exportsFavouritesAsHtmlMailAndAsXml() throws Exception {
        MainActivity main = TestApp.openBundledEvent();
        FavoritesManager.getInstance(main).addItemToFavorites(DatabaseEntityAliases.SESSION, "session-opening");
        FavoritesManager.getInstance(main).addItemToFavorites(DatabaseEntityAliases.BOOTH, "booth-acme");

        // The note is on a session that is not a favourite, so the mail must include notes
        // separately from favourites.
        NotesManager.getInstance(main).addNoteForItem(DatabaseEntityAliases.SESSION, "session-markets", null, "Ask about rates");

        // "Export by e-mail" of the notes screen sends the favourites and the notes
        FavoritesTabViewFragment notes = (FavoritesTabViewFragment) Screens.open(main, "meglink://notes_only/collection");
        notes.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // The mail intent is started asynchronously, so the test waits until one is recorded.
        TestApp.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent html = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, html.getAction());
        // getNextStartedActivity consumed the first intent; a second one would mean the mail was
        // started twice.
        assertNull("the mail is started once", shadowOf(main).getNextStartedActivity());
        String body = html.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The body must name the favourite session and booth as well as the noted session and its
        // note text.
        assertTrue(body, body.contains("Opening keynote") && body.contains("Acme AG")
                && body.contains("Capital markets outlook") && body.contains("Ask about rates"));

        // XML export of the favourites overview
        FavoritesListViewFragment overview = new FavoritesListViewFragment();
        FragmentLauncher.replaceFragmentToBackStack(main, overview, "meglink://favorites/collection");
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing earlier started activities makes the next one the XML mail.
        shadowOf(main).clearNextStartedActivities();
        overview.onOptionsItemSelected(new RoboMenuItem(R.id.favorites_export_email));
        Intent xml = shadowOf(main).getNextStartedActivity();
        // The attachment travels as a stream Uri whose path is read back as a file.
        String attachment = FileUtils.readFileToString(new File(((Uri) xml.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()), StandardCharsets.UTF_8);
        // The exported numbers are those of the favourited booth and session, different from the
        // numbers in the XML constant.
        assertTrue(attachment, attachment.contains("<merkliste jahr=\"2027\" messe=\"4711\">")
                && attachment.contains("<kundennummer>100001</kundennummer>") && attachment.contains("<Veranstaltung>9001</Veranstaltung>"));
    }

    @Test
    public void importsFavouritesFromAScannedUrl() throws Exception {
        MainActivity main = TestApp.openBundledEvent();
        File served = TestApp.startContentServer();
        // The file written to the served directory is the one the scanned link points to.
        FileUtils.writeStringToFile(new File(served, "merkliste.xml"), XML, StandardCharsets.UTF_8);

        FavoritesListViewFragment overview = new FavoritesListViewFragment();
        FragmentLauncher.replaceFragmentToBackStack(main, overview, "meglink://favorites/collection");
        shadowOf(Looper.getMainLooper()).idle();
        overview.onOptionsItemSelected(new RoboMenuItem(R.id.km_favorites_import));
        // The import item starts the scanner for a result, so the intent is taken from the
        // for-result queue.
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ScannerActivity.class.getName(), scan.getComponent().getClassName());

        // The camera decodes the QR code: its result reaches the scanner's handler
        ActivityController<ScannerActivity> scanner = Robolectric.buildActivity(ScannerActivity.class, scan).create();
        scanner.get().handleResult(new Result("http://127.0.0.1:8765/files/merkliste.xml", null, null, BarcodeFormat.QR_CODE));
        assertEquals(Activity.RESULT_OK, shadowOf(scanner.get()).getResultCode());
        // The scanner's result intent is forwarded to the overview as the camera flow would return
        // it.
        overview.onActivityResult(1, Activity.RESULT_OK, shadowOf(scanner.get()).getResultIntent());

        // The scanned list is fetched asynchronously, so the dialog appears later.
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog confirmation = (AlertDialog) ShadowDialog.getLatestDialog();
        // No favourites exist yet, so nothing is removed and both listed items are added.
        assertEquals("Remove 0 and add 2 favourites?", shadowOf(confirmation).getMessage().toString());
        confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FavoritesManager favorites = FavoritesManager.getInstance(main);
        assertTrue(favorites.itemIsInFavorites(DatabaseEntityAliases.BOOTH, "booth-globex")
                && favorites.itemIsInFavorites(DatabaseEntityAliases.SESSION, "session-markets"));
        // The sum proves that only the two imported items became favourites.
        assertEquals(2, favorites.getFavoritesCountForEntity(DatabaseEntityAliases.BOOTH) + favorites.getFavoritesCountForEntity(DatabaseEntityAliases.SESSION));
    }
}
