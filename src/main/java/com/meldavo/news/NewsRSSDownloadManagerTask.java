/*
 * Runs in the background to look up a feed URL stored in a database row, download that feed, parse
 * it with NewsRSSParser into NewsRSSItem objects and write them through the ContentResolver.
 * doInBackground runs the steps in a fixed order: read the URL, record it in the event shared
 * preferences, download and parse into itemlist, then insert or update each item and its
 * enclosures. When the URL differs from the one stored before, all existing news rows are deleted
 * before the new items are written. Exceptions are printed and swallowed, so a failed download or
 * parse still lets the save step run on whatever items were parsed before the failure.
 */
package com.meldavo.news;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.EventsManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.math.BigInteger;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.FileUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class NewsRSSDownloadManagerTask extends AsyncTask<Void, Void, Void> {

    /**
     * Used twice: as the TITLE value that finds the database row holding the URL, and as the
     * shared-preferences key for the last URL used.
     */
    public static final String RRS_FEED = "news_feed";
    Context context;
    /**
     * Public and filled by the parser during doInBackground; it stays null until the task runs.
     */
    public ArrayList<NewsRSSItem> itemlist = null;

    public NewsRSSDownloadManagerTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        try {
            itemlist = new ArrayList<NewsRSSItem>();
            String newsUrl = getRSSNewsUrl();
            // With no row or an empty URL, nothing further happens: preferences, news rows and
            // enclosures are left as they were.
            if (!TextUtils.isEmpty(newsUrl)) {
                // Must run before saving, because a changed URL clears the old news rows, and
                // saving first would lose the new items too.
                saveRSSNewsUrlToPreferences(newsUrl);
                retrieveRSSFeed(newsUrl, itemlist);
                saveRSSFeedInDatabase(itemlist);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    private String getRSSNewsUrl() {
        String newsUrl = null;
        // Selects the row whose TITLE is RRS_FEED; its VALUE column holds the URL, and the cursor
        // may be null.
        Cursor more = DBQueriesProvider.getMoreTabQuery(context, EntityColumns.TITLE, RRS_FEED, null, true, true).toCursor(context);
        if (more != null && more.getCount() > 0 && more.moveToFirst()) {
            ContentValues moreTabInfo = new ContentValues();
            more.moveToFirst();
            DatabaseUtils.copyCursorToContentValues(more, moreTabInfo);
            newsUrl = moreTabInfo.getAsString(EntityColumns.MORE_TAB.VALUE);
            more.close();
        } else if (more != null) {
            more.close();
        }
        return newsUrl;
    }

    private void saveRSSNewsUrlToPreferences(String newsUrl) {
        String rssFeedUrl = EventsManager.getEventSharedPreferences(context).getString(RRS_FEED, null);
        // On the first run nothing is stored yet, so the stored value is null and any URL counts
        // as changed. Example: stored "A" and read "A" deletes nothing, while read "B" deletes
        // every EVENT_NEWS row. Enclosure rows are not deleted here.
        if (newsUrl != null && !newsUrl.equals(rssFeedUrl)) {
            context.getContentResolver().delete(DatabaseUtils.getContentUri(DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS), null, null);
        }
        // Written on every run, even when the URL is unchanged.
        EventsManager.getEventSharedPreferences(context).edit().putString(RRS_FEED, newsUrl).apply();
    }

    private void retrieveRSSFeed(String newsUrl, ArrayList<NewsRSSItem> itemlist) {
        if (newsUrl != null) {
            try {
                // The handler appends straight into the caller's list, so items parsed before a
                // failure stay in it.
                NewsRSSParser saxparser = new NewsRSSParser(itemlist);
                URL url = new URL(newsUrl);
                SAXParserFactory spf = SAXParserFactory.newInstance();
                // Namespace awareness makes SAX fill localName, which the handler matches on;
                // "media:thumbnail", for example, arrives as "thumbnail".
                spf.setNamespaceAware(true);
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                try {
                    // Stops the downloaded document from loading external entities while it is
                    // parsed.
                    xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException ignored) {
                    // not every parser supports these features
                }
                xr.setContentHandler(saxparser);
                File cacheDir = context.getDir("temp", Context.MODE_PRIVATE);
                File tmpFile = File.createTempFile("rss", "xml", cacheDir);
                try {
                    // The whole body is saved to a file first so it can be read twice: once to
                    // find the declared encoding, once to parse.
                    FileUtils.copyInputStreamToFile(url.openStream(), tmpFile);

                    String encoding = getXmlEncodingFromFile(tmpFile);
                    InputSource inSrc = new InputSource(new FileInputStream(tmpFile));

                    // The check ignores case: a declared "iso-8859-1" is passed as "ISO-8859-1".
                    // Any other value is passed unchanged, including null when no encoding was
                    // found.
                    if (encoding != null && encoding.toLowerCase().startsWith("iso-8859-1")) {
                        inSrc.setEncoding("ISO-8859-1");
                    } else {
                        inSrc.setEncoding(encoding);
                    }

                    xr.parse(inSrc);
                } finally {
                    // The temporary file is deleted whether parsing succeeds or throws.
                    if (tmpFile != null) {
                        com.meldavo.utils.FileUtils.deleteFile(tmpFile);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads lines up to the first one containing "encoding", wherever that appears, and returns
     * the text between the next two double quotes. For <?xml version="1.0" encoding="UTF-8"?>, i
     * lands just past the quote after encoding= and j on the closing quote, giving "UTF-8".
     * Returns null when no line matches or reading fails.
     */
    private String getXmlEncodingFromFile(File file) {
        String encoding = null;
        try {
            BufferedReader barReader = new BufferedReader(new FileReader(file));
            try {
                String line;
                while ((line = barReader.readLine()) != null) {
                    if (line.contains("encoding")) {
                        int i = line.indexOf("encoding");
                        i = line.indexOf("\"", i) + 1;
                        int j = line.indexOf("\"", i + 1);
                        encoding = line.substring(i, j);
                        break;
                    }
                }
            } finally {
                barReader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encoding;
    }

    /**
     * For each item, the guid decides between insert and update; then the item's enclosures
     * replace any stored ones. Each item has its own try, so one failing item does not stop the
     * rest. An item whose lookup cursor is null is skipped entirely.
     */
    private void saveRSSFeedInDatabase(ArrayList<NewsRSSItem> rssNews) {
        try {
            for (int i = 0; i < rssNews.size(); i++) {
                NewsRSSItem rssItem = rssNews.get(i);
                String newsGuid = rssItem.getGuid();
                ContentValues rssItemInfo = getContentValuesForRssItem(rssItem);
                Cursor eventNews = DBQueriesProvider.getEventNewsFirstRowQuery(newsGuid).toCursor(context);
                if (eventNews != null) {
                    try {
                        // No row with this guid means the item is new.
                        if (eventNews.getCount() == 0) {
                            insertRssNewsInDatabase(rssItemInfo);
                        } else {
                            updateRssNewsInDatabase(rssItemInfo, newsGuid);
                        }

                        List<Enclosure> enclosures = rssItem.getEnclosures();
                        // Deleting before inserting keeps a re-downloaded item from collecting
                        // duplicate enclosures. RSS items never get enclosures added by the
                        // parser, so for them this step only deletes.
                        DBQueriesProvider.deleteEventNewsEnclosures(context, newsGuid);
                        for(Enclosure enclosure : enclosures) {
                            insertRssNewsEnclosure(newsGuid, enclosure);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        eventNews.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ContentValues getContentValuesForRssItem(NewsRSSItem rssItem) {
        ContentValues rssItemInfo = new ContentValues();
        // The UUID column holds the processed guid, the same value used to look up and update the
        // row.
        rssItemInfo.put(EntityColumns.EVENT_NEWS.UUID, rssItem.getGuid());
        rssItemInfo.put(EntityColumns.EVENT_NEWS.TITLE, rssItem.getTitle());
        rssItemInfo.put(EntityColumns.EVENT_NEWS.DESCRIPTION, rssItem.getDescription());
        rssItemInfo.put(EntityColumns.EVENT_NEWS.LINK, rssItem.getLink());
        rssItemInfo.put(EntityColumns.EVENT_NEWS.PUB_DATE, rssItem.getPubDate());
        rssItemInfo.put(EntityColumns.EVENT_NEWS.ENCLOSURE_URL, rssItem.getEnclosing_url());
        rssItemInfo.put(EntityColumns.EVENT_NEWS.IMAGE_URL, rssItem.getImage_url());
        rssItemInfo.put(EntityColumns.EVENT_NEWS.SUMMARY, rssItem.getSummary());
        return rssItemInfo;
    }

    private void updateRssNewsInDatabase(ContentValues values, String uuid) {
        // Matches rows on UUID. READ is not in these values, so an update keeps the item's read
        // state.
        db().update(DatabaseUtils.getContentUri(DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS), values, EntityColumns.UUID + "=?", new String[]{uuid});
    }

    private void insertRssNewsInDatabase(ContentValues values) {
        // Only new rows are marked unread; this writes into the values object built by the caller.
        values.put(EntityColumns.EVENT_NEWS.READ, false);
        db().insert(DatabaseUtils.getContentUri(DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS), values);
    }

    private void insertRssNewsEnclosure(String eventNewsUuid, Enclosure enclosure) {
        ContentValues values = new ContentValues();
        // Each enclosure row gets a random 130-bit number written in base 32, at most 26
        // characters, as its id.
        values.put(EntityColumns.EVENT_NEWS_ENCLOSURES.UUID, new BigInteger(130, new SecureRandom()).toString(32));
        values.put(EntityColumns.EVENT_NEWS_ENCLOSURES.EVENT_NEWS_UUID, eventNewsUuid);
        values.put(EntityColumns.EVENT_NEWS_ENCLOSURES.FILE_URL, enclosure.getUrl());
        values.put(EntityColumns.EVENT_NEWS_ENCLOSURES.FILE_TYPE, enclosure.getType());
        values.put(EntityColumns.EVENT_NEWS_ENCLOSURES.FILE_SIZE, enclosure.getSize());
        db().insert(DatabaseUtils.getContentUri(DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS_ENCLOSURES), values);
    }


    private ContentResolver db() {
        return context.getContentResolver();
    }
}
