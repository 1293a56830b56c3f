/*
 * Writes the favorite booths and sessions as an XML document into a temp file in the external
 * cache directory and emails it as an attachment. The constructor opens one favorites cursor per
 * type, and generateAndSendXml serializes both, writes the file, sends it and schedules its
 * deletion. It closes both cursors in its finally block, so each instance serves a single export.
 * shouldDisplayExportButton is a static check that runs the same queries and closes them at once.
 */
package com.meldavo.favorites;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Xml;

import com.meldavo.LocalizationManager;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class ExportFavoritesXml {
	private Context context;
	private Cursor boothCursor;
	private Cursor sessionCursor;
	private File xmlFile;

	/**
	 * True only when there is at least one favorite booth or session and the event row has both a
	 * non-empty KM_JAHR and KM_VERANSTALTUNGSNUMMER, the two root attributes; for example 2
	 * booths, 0 sessions and both values set gives true.
	 */
	public static boolean shouldDisplayExportButton(Context context) {
		Cursor boothCursor = getFavoriteCursor(context,
				DatabaseEntityAliases.BOOTH);
		Cursor sessionCursor = getFavoriteCursor(context,
				DatabaseEntityAliases.SESSION);
		int boothCount = boothCursor != null ? boothCursor.getCount() : 0;
		int sessionCount = sessionCursor != null ? sessionCursor.getCount() : 0;
		if (boothCursor != null) {
			boothCursor.close();
		}
		if (sessionCursor != null) {
			sessionCursor.close();
		}

		ContentValues eventKMValues = getEventKMValues(context);
		String year = null;
		String messeNR = null;
		if (eventKMValues != null) {
			year = eventKMValues.getAsString(EntityColumns.KM_JAHR);
			messeNR = eventKMValues
					.getAsString(EntityColumns.KM_VERANSTALTUNGSNUMMER);
		}

		return (boothCount + sessionCount) > 0
				&& !TextUtils.isEmpty(year)
				&& !TextUtils
						.isEmpty(messeNR);
	}

	public ExportFavoritesXml(Context context) {
		this.context = context;
		boothCursor = getFavoriteCursor(context, DatabaseEntityAliases.BOOTH);
		sessionCursor = getFavoriteCursor(context,
				DatabaseEntityAliases.SESSION);
	}

	/**
	 * An IOException anywhere before sendMail is printed and no mail is sent; the finally block
	 * closes both cursors in every case.
	 */
	public void generateAndSendXml() {
		try {
			ContentValues eventKMValues = getEventKMValues(context);

			StringWriter writer = new StringWriter();
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);

			serializer.startTag("", "merkliste");
			serializer.attribute("", "jahr",
					eventKMValues.getAsString(EntityColumns.KM_JAHR));
			serializer.attribute("", "messe", eventKMValues
					.getAsString(EntityColumns.KM_VERANSTALTUNGSNUMMER));

			// Booths are written first, then sessions; each child element holds that row's
			// EXTERNAL_ID.
			generateTags(serializer, boothCursor, "aussteller", "kundennummer");
			generateTags(serializer, sessionCursor, "rahmenprogramm",
					"Veranstaltung");

			serializer.endTag("", "merkliste");
			serializer.endDocument();

			File file = context.getExternalCacheDir();
			// createTempFile adds a unique part between the localized prefix and ".xml", so
			// repeated exports do not overwrite one another.
			xmlFile = File.createTempFile(
					LocalizationManager
							.getString("menu_section_your_event_favorites"),
					".xml", file);
			FileOutputStream fos = new FileOutputStream(xmlFile);
			try {
				fos.write(writer.toString().getBytes());
			} finally {
				fos.close();
			}
			// Send email
			sendMail();
			// Deletion happens only when the process exits, so the mail app can still read the
			// attachment after sendMail returns.
			cleanUpExportXml();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (boothCursor != null) {
				boothCursor.close();
			}
			if (sessionCursor != null) {
				sessionCursor.close();
			}
		}
	}

	private void sendMail() {
		String title = CurrentEventConfigurationProvider.getEventDisplayName()
				+ " "
				+ LocalizationManager.getString("menu_section_your_event_favorites");
		Utils.sendEmail(context, null, title, null, Uri.fromFile(xmlFile),
				1235);
	}

	/*
	 * Schedule the XML created in the external cache dir for deletion on exit
	 */
	public void cleanUpExportXml() {
		// xmlFile is assigned inside generateAndSendXml, so this must run only after the file has
		// been created.
		if (xmlFile.exists()) {
			xmlFile.deleteOnExit();
		}
	}

	/**
	 * The parent element is always written, even with no rows; a null or empty EXTERNAL_ID yields
	 * an empty child, so the child count still equals the cursor's row count.
	 */
	private void generateTags(XmlSerializer serializer, Cursor cursor,
			String parentTag, String tag) throws IOException {
		serializer.startTag("", parentTag);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				serializer.startTag("", tag);
				String boothNumber = cursor.getString(cursor
						.getColumnIndex(EntityColumns.EXTERNAL_ID));
				serializer.text(!TextUtils.isEmpty(boothNumber) ? boothNumber
						: new String());
				serializer.endTag("", tag);
			} while (cursor.moveToNext());
		}
		serializer.endTag("", parentTag);
	}

	/**
	 * Reads the event row as ContentValues; shouldDisplayExportButton treats a null result as
	 * missing year and event number.
	 */
	private static ContentValues getEventKMValues(Context context) {
		return DBQueriesProvider.getDBEventQuery().toContentValues(context);
	}

	private static Cursor getFavoriteCursor(Context context,
			DatabaseEntityAliases alias) {
		return DBQueriesProvider
				.getFavoritesQueryForEntity(context, alias)
				.toCursor(context);
	}
}
