/*
 * Downloads a favorites XML file from a URL into a temporary cache file, collects booth and
 * session external ids from it, checks its event attributes against the app's event record, and
 * maps the ids to local UUIDs, all in the background. Back on the main thread, a null result shows
 * a failure toast; otherwise a confirmation dialog shows the total count. Confirming adds each
 * UUID to favorites and sends the favorites broadcast. Any exception in the background step,
 * including an event mismatch, yields null.
 */
package com.meldavo.favorites;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Xml;
import android.widget.Toast;

import com.meldavo.LocalizationManager;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.dialogs.MegDialogManager;
import com.meldavo.service.HttpsNetworkManager;
import com.meldavo.utils.FragmentUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ImportFavoritesXmlScannerTask extends AsyncTask<String, Void, HashMap<String, List<String>>> {
    /**
     * Keys used both for the parsed id map and for the UUID map handed to onPostExecute.
     */
    private final String SESSION_KEY = "sessions";
    private final String BOOTH_KEY = "booths";

    private Context context;

    public ImportFavoritesXmlScannerTask(Context context) {
        this.context = context;
    }

    @Override
    protected HashMap<String, List<String>> doInBackground(String[] params) {
        File tempFavoritesXml = null;
        try {
            String urlStr = params[0];
            tempFavoritesXml = File.createTempFile("favorites_import", ".xml", context.getCacheDir());
            HttpsNetworkManager.copyUrlToFile(context, urlStr, tempFavoritesXml);
            tempFavoritesXml.deleteOnExit();
            HashMap<String, List<String>> xmlEventInfo = parseXmlForExternalIds(tempFavoritesXml);
            List<String> boothsExternalIds = xmlEventInfo.get(BOOTH_KEY);
            List<String> sessionExternalIds = xmlEventInfo.get(SESSION_KEY);
            HashMap<String, List<String>> uuidList = new HashMap<>();
            uuidList.put(BOOTH_KEY, getUuids(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH, boothsExternalIds));
            uuidList.put(SESSION_KEY, getUuids(DatabaseEntityHelper.DatabaseEntityAliases.SESSION, sessionExternalIds));
            return uuidList;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (tempFavoritesXml != null) {
                tempFavoritesXml.delete();
            }
        }

    }

    @Override
    protected void onPostExecute(HashMap<String, List<String>> uuids) {
        super.onPostExecute(uuids);
        if (uuids != null) {
            displayConfirmationDialogue(uuids);
        } else {
            Toast.makeText(this.context, LocalizationManager.getString("import_favorites_xml_message_fail"), Toast.LENGTH_SHORT).show();
        }
    }

    // "kundennummer" elements hold booth external ids, "Veranstaltung" elements session external ids
    private HashMap<String, List<String>> parseXmlForExternalIds(File file) throws IOException, XmlPullParserException {
        // With namespaces off, attributes are looked up with an empty namespace. nextTag moves to
        // the root, and the loop checks the current event before advancing, so the root element
        // itself is handled. For a matched element, next() moves to its text;
        // `<kundennummer>A1</kundennummer>` adds "A1" to the booth list. Empty, blank or
        // child-element content gives null or blank text and is skipped.
        XmlPullParser parser = Xml.newPullParser();
        String year = null, eventNo = null;
        InputStream uri = new FileInputStream(file);
        try {
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(uri, null);
        parser.nextTag();
        List<String> sessionExternalIds = new ArrayList<String>();
        List<String> boothExternalIds = new ArrayList<String>();
        do {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("merkliste")) {
                    year = parser.getAttributeValue(StringUtils.EMPTY, "jahr");
                    eventNo = parser.getAttributeValue(StringUtils.EMPTY, "messe");
                } else if (parser.getName().equalsIgnoreCase("kundennummer")) {
                    parser.next();
                    if (StringUtils.isNotBlank(parser.getText())) {
                        boothExternalIds.add(parser.getText());
                    }
                } else if (parser.getName().equalsIgnoreCase("Veranstaltung")) {
                    parser.next();
                    if (StringUtils.isNotBlank(parser.getText())) {
                        sessionExternalIds.add(parser.getText());
                    }
                }
            }
        } while (parser.next() != XmlPullParser.END_DOCUMENT);
        // The check runs after the whole document is read, so a mismatch throws and every id is
        // discarded.
        ascertainEventsCorrectness(year, eventNo);
        HashMap<String, List<String>> xmlEventInfo = new HashMap<>();
        xmlEventInfo.put(SESSION_KEY, sessionExternalIds);
        xmlEventInfo.put(BOOTH_KEY, boothExternalIds);
        return xmlEventInfo;
        } finally {
            // The stream is closed on parse errors as well as on success.
            uri.close();
        }
    }

    /**
     * Throws if either attribute is missing or differs from the app event's KM_JAHR or
     * KM_VERANSTALTUNGSNUMMER; using XmlPullParserException lets doInBackground's catch turn it
     * into a null result.
     */
    private void ascertainEventsCorrectness(String importedYear, String importedEventNo) throws XmlPullParserException {
        ContentValues values = DBQueriesProvider.getDBEventQuery().toContentValues(context);
        if (!((importedEventNo != null && importedYear != null) && (values.getAsString(EntityColumns.KM_JAHR).equals(importedYear) && values.getAsString(EntityColumns.KM_VERANSTALTUNGSNUMMER).equals(importedEventNo)))) {
            throw new XmlPullParserException("Event attributes `jahr', `messe' in XML does not match the app.");
        }
    }

    /**
     * An empty id list returns an empty list without querying, so no empty "IN ()" clause is
     * built.
     */
    private List<String> getUuids(DatabaseEntityHelper.DatabaseEntityAliases entity, List<String> externalIds) {
        if (externalIds.isEmpty()) {
            return new ArrayList<>();
        } else {
            String selectionClause = makeWhereQuery(externalIds);
            String[] projection = {EntityColumns.UUID};
            Cursor cursor = DBQueriesProvider.getQueryForEntity(context, entity,
                    projection,
                    selectionClause,
                    null).toCursor(context);
            return collectUuids(cursor);
        }
    }

    /**
     * Each element of the passed list is replaced in place by its quoted form, with single quotes
     * doubled. ["A1","B'2"] becomes EXTERNAL_ID IN ('A1','B''2').
     */
    private String makeWhereQuery(List<String> externalIds) {
        for (int i = 0; i < externalIds.size(); i++) {
            externalIds.set(i, "'" + externalIds.get(i).replace("'", "''") + "'");
        }
        String idString = StringUtils.join(externalIds, ",");
        return EntityColumns.EXTERNAL_ID + " IN (" + idString + ")";
    }

    /**
     * A null or empty cursor gives an empty list, closing the cursor when it is non-null.
     * Otherwise one UUID is read per row, in cursor order, and the cursor is closed.
     */
    private List<String> collectUuids(Cursor cursor) {
        if (cursor == null || cursor.getCount() < 1) {
            if (cursor != null) {
                cursor.close();
            }
            return new ArrayList<>();
        }
        cursor.moveToFirst();
        List<String> uuids = new ArrayList<>();
        do {
            uuids.add(cursor.getString(cursor.getColumnIndex(EntityColumns.UUID)));
        } while (cursor.moveToNext());
        cursor.close();
        return uuids;
    }

    private void addItemsToFavorite(FavoritesManager manager, DatabaseEntityHelper.DatabaseEntityAliases entity, List<String> uuids) {
        for (String uuid : uuids) {
            manager.addItemToFavorites(entity, uuid);
        }
    }

    /**
     * The listener captures both lists; nothing is added to favorites unless that button is
     * clicked. The dialog receives 0 and the total of booth plus session UUIDs.
     */
    private void displayConfirmationDialogue(HashMap<String, List<String>> uuids) {
        List<String> boothUuids = uuids.get(BOOTH_KEY);
        List<String> sessionUuids = uuids.get(SESSION_KEY);
        new MegDialogManager(context)
                .showXmlImportDialog(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        importFavorites(boothUuids, sessionUuids);
                    }
                },
                        0,
                        boothUuids.size() + sessionUuids.size());
    }

    /**
     * Booths are added before sessions, one addItemToFavorites call per UUID. The broadcast that
     * follows is the one the favorites screen listens for to rebuild its tabs.
     */
    private void importFavorites(List<String> boothUuids, List<String> sessionUuids) {
        FavoritesManager manager = FavoritesManager.getInstance(context);
        addItemsToFavorite(manager, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH, boothUuids);
        addItemsToFavorite(manager, DatabaseEntityHelper.DatabaseEntityAliases.SESSION, sessionUuids);
        Toast.makeText(this.context, LocalizationManager.getString("import_favorites_xml_message_success"), Toast.LENGTH_SHORT).show();
        FragmentUtils.sendFavoritesBroadcast(context);
    }
}
