/*
 * Builds an HTML summary of the user's favorite and noted items on a background thread, then hands
 * it to an email composer on the UI thread. doInBackground merges note UUIDs with favorite UUIDs
 * and turns them into one filter string through DBQueriesProvider. It then renders either every
 * supported entity type or only the one given alias. Each section comes from
 * getExportDataForEntity, or from getAttendeeExportData for attendees, which call one per-row
 * formatter and append the row's note after it. The shared counter field is reset at the start of
 * each section, so numbering restarts at 1 under every heading.
 */
package com.meldavo.favorites;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.meldavo.LocalizationManager;
import com.meldavo.database.ContactDetail;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.Email;
import com.meldavo.database.Phone;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.utils.DateTimeUtils;
import com.meldavo.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Produces the export body as a String from doInBackground; it takes no input parameters and
 * publishes no progress.
 */
public class ExportFavoritesTask extends AsyncTask<Void, Void, String> {

	private Context context;
	/**
	 * When null, every supported entity type is exported in a fixed order; otherwise only this
	 * type is rendered.
	 */
	private DatabaseEntityAliases alias;

	/**
	 * Running item number inside the section being rendered; set back to 0 before each section's
	 * rows and incremented once per cursor row.
	 */
	private int counter = 0;

	public ExportFavoritesTask(Context context,
			DatabaseEntityAliases alias) {
		super();
		this.context = context;
		this.alias = alias;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Runs on the UI thread with doInBackground's result; a null result (after an exception) or an
	 * empty one (nothing to export) skips the email entirely.
	 */
	@Override
	protected void onPostExecute(String InfoString) {

		if (!TextUtils.isEmpty(InfoString)) {
			// Send email with data
			String title = CurrentEventConfigurationProvider.getEventDisplayName() + " - "+ LocalizationManager.getString("menu_section_your_event_favorites") ;
			// The HTML string becomes the mail body; the subject joins the event display name and
			// the localized favorites label with " - ".
			Utils.sendEmail(context, null, title, InfoString, null,
					1234);
		}

	}

	/**
	 * Any exception while collecting data is printed and turns the result into null, so
	 * onPostExecute sends nothing.
	 */
	@Override
	protected String doInBackground(Void... params) {

		try {
			StringBuilder builder = new StringBuilder();

			ArrayList<String> spotsUUID = FavoritesManager.getInstance(context)
					.getFavoriteUuids();

			ArrayList<String> notesUUIDS = NotesManager.getInstance(context)
					.getNotesUUIDs();

			// Note UUIDs and favorite UUIDs are combined into one list so a single filter string
			// matches items that are only noted, only favorited, or both.
			notesUUIDS.addAll(spotsUUID);

			// Stays null when both lists are empty; then every section is skipped, the builder
			// stays empty and the returned empty string suppresses the email.
			String uuidString = null;

			// Nothing to export without notes or favorites
			if (notesUUIDS.size() > 0) {
				builder.append("<h2>");
				builder.append(LocalizationManager.getString("menu_section_your_event_favorites"));
				builder.append("</h2>");
				builder.append("\n");
				builder.append("\n");
				uuidString = DBQueriesProvider.getExportFavoritesQuery(notesUUIDS);

			}

			// Checked for emptiness rather than null, so an empty filter from the provider also
			// skips all sections and only the h2 heading is returned.
			if (!TextUtils.isEmpty(uuidString)) {
				// Sections appear in the order exhibitors, sessions, products, persons, brands,
				// attendees; attendees go through AttendeeQueries instead of the generic entity
				// query.
				if (alias == null) {
					// Exhibitors
					builder.append(getExportDataForEntity(
							DatabaseEntityAliases.BOOTH, uuidString,
							getSectionNameForEntity(DatabaseEntityAliases.BOOTH)));
					// Sessions
					builder.append(getExportDataForEntity(
							DatabaseEntityAliases.SESSION, uuidString,
							getSectionNameForEntity(DatabaseEntityAliases.SESSION)));
					// Products
					builder.append(getExportDataForEntity(
							DatabaseEntityAliases.PRODUCT, uuidString,
							getSectionNameForEntity(DatabaseEntityAliases.PRODUCT)));
					// People
					builder.append(getExportDataForEntity(
							DatabaseEntityAliases.PERSON, uuidString,
							getSectionNameForEntity(DatabaseEntityAliases.PERSON)));
					// Brands
					builder.append(getExportDataForEntity(
							DatabaseEntityAliases.BRAND, uuidString,
							getSectionNameForEntity(DatabaseEntityAliases.BRAND)));
					// Attendees
					builder.append(getAttendeeExportData(DatabaseEntityAliases.ATTENDEES, uuidString, getSectionNameForEntity(DatabaseEntityAliases.ATTENDEES)));
				} else {
					// Export data for entity
					builder.append(getExportDataForEntity(alias, uuidString,
							getSectionNameForEntity(alias)));

				}
			}

			return builder.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Maps an entity alias to the localization key of its section heading; any alias not listed
	 * leaves the result null.
	 */
	private String getSectionNameForEntity(DatabaseEntityAliases alias) {
		String sectionName = null;
		switch (alias) {
		case BOOTH:
			sectionName = "menu_section_your_event_exhibitors";
			break;
		case SESSION:
			sectionName = "menu_section_your_event_sessions";
			break;
		case PRODUCT:
			sectionName = "menu_section_your_event_products";
			break;
		case PERSON:
			sectionName = "menu_section_meg_persons";
			break;
		case BRAND:
			sectionName = "menu_section_your_event_brands";
			break;
		case ATTENDEES:
			sectionName = "menu_section_networking_attendees";
			break;
		default:
			break;
		
		}

		return sectionName;
	}

	/**
	 * Queries the rows of this entity type whose UUIDs match the filter, in the entity's default
	 * sort order, and renders one numbered paragraph per row followed by its note. A null or empty
	 * cursor yields an empty string, so types with no matches get no heading.
	 */
	private String getExportDataForEntity(DatabaseEntityAliases alias,
			String uuidString, String sectionName) {

		StringBuilder builder = new StringBuilder();

		String noteString = LocalizationManager.getString("export_note");

		Cursor cursor = DBQueriesProvider.getQueryForEntity(
				getContext(), alias, null, uuidString,
				DatabaseEntityHelper.getSortOrder(alias)).toCursor(getContext());
		// The heading is written only when at least one row matched; for example three matching
		// sessions give one h3 and items numbered 1, 2 and 3.
		if (cursor != null && cursor.getCount() > 0) {
			builder.append("<br>");
			builder.append("<h3>");
			builder.append(LocalizationManager.getString(sectionName));
			builder.append("</h3>");
			builder.append("\n");
			// Reset here so numbering in this section does not continue from the previous
			// section's count.
			counter = 0;
			// A fresh cursor sits before the first row, so moveToNext visits every row exactly
			// once.
			while (cursor.moveToNext()) {
				counter++;

				switch (alias) {
				case BOOTH:
					// Get export data for exhibitors
					builder.append(getBoothExportData(cursor, counter));
					break;
				case SESSION:
					// Get export data for sessions
					builder.append(getSessionExportData(cursor, counter));
					break;
				case PRODUCT:
					// Get export data for products
					builder.append(getProductExportData(cursor, counter));
					break;
				case PERSON:
					// Get export data for persons
					builder.append(getPersonExportData(cursor, counter));
					break;
				case BRAND:
					// Get export data for brands
					builder.append(getBrandsExportData(cursor, counter));
					break;
				// Aliases without a formatter here add no item line for the row, but the note
				// lookup below still runs for them.
				default:
					break;
				}

				// get note
				String uuid = cursor.getString(cursor
						.getColumnIndex(EntityColumns.UUID));
				String noteBody = NotesManager.getInstance(context)
						.getNoteBodyForItem(alias, uuid);
				if (!TextUtils.isEmpty(noteBody)) {
					builder.append("<P> &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; -<i>");
					builder.append(noteString);
					builder.append("</i> ");
					builder.append(noteBody);
				}

			}
		}
		// Closed whether or not rows were found, since an empty cursor is still open.
		if (cursor != null)
			cursor.close();

		return builder.toString();

	}

	/**
	 * Renders the bold number and full name, then ", position" only when a position is present;
	 * for example count 2 with position Speaker gives "2. <name>, Speaker".
	 */
	private String getPersonExportData(Cursor cursor, int count) {
		StringBuilder builder = new StringBuilder();
		builder.append("<P> &nbsp;&nbsp;&nbsp;<b>");
		builder.append(count);
		builder.append(".</b> ");
		builder.append("<b>");
		builder.append(cursor.getString(cursor
				.getColumnIndex(EntityColumns.FULL_NAME)));
		builder.append("</b>");

		// Write position if exists
		if (!TextUtils.isEmpty(cursor.getString(cursor
				.getColumnIndex(EntityColumns.POSITION)))) {
			builder.append(", ");
			builder.append(cursor
					.getString(cursor.getColumnIndex(EntityColumns.POSITION)));
		}
		return builder.toString();
	}

	/**
	 * Renders the bold number and title, then ", <booth title>" when the product row references a
	 * booth and that booth's title can be loaded.
	 */
	private String getProductExportData(Cursor cursor, int count) {
		StringBuilder builder = new StringBuilder();
		builder.append("<P> &nbsp;&nbsp;&nbsp;<b>");
		builder.append(count);
		builder.append(".</b> ");
		builder.append("<b>");
		builder.append(cursor.getString(cursor
				.getColumnIndex(EntityColumns.TITLE)));
		builder.append("</b>");

		// Write booth title if exists
		if (!TextUtils.isEmpty(cursor.getString(cursor
				.getColumnIndex(EntityColumns.PRODUCT.BOOTH)))) {
			// Query for retrieving booth data
			String uiidForBooth = cursor.getString(cursor
					.getColumnIndex(EntityColumns.PRODUCT.BOOTH));
			// The product row stores the booth's UUID, so a second query by UUID fetches the booth
			// row; this cursor is closed below once the title has been read.
			Cursor boothCursor = DBQueriesProvider
					.getBoothQuery(context, uiidForBooth, EntityColumns.UUID)
					.toCursor(context);
			// Booth exists
			if (boothCursor != null && boothCursor.moveToFirst()
					&& boothCursor.getCount() > 0) {
				// Copies the booth's first row into ContentValues so the title can be read by
				// column name.
				ContentValues values = new ContentValues();
				DatabaseUtils.copyCursorToContentValues(boothCursor, values);

				String boothTitle = values.getAsString(EntityColumns.TITLE);
				if (!TextUtils.isEmpty(boothTitle)) {
					// Write booth title
					builder.append(", ");
					builder.append(boothTitle);
				}
			}
			if (boothCursor != null)
				boothCursor.close();

		}
		return builder.toString();
	}

	/**
	 * Renders the bold number and title, then the date and a start-end time range only when both
	 * epoch columns are set, then the room when a location is referenced.
	 */
	private String getSessionExportData(Cursor cursor, int count) {
		StringBuilder builder = new StringBuilder();
		builder.append("<P> &nbsp;&nbsp;&nbsp;<b>");
		builder.append(count);
		builder.append(".</b> ");
		builder.append("<b>");
		builder.append(cursor.getString(cursor
				.getColumnIndex(EntityColumns.TITLE)));
		builder.append("</b>");
		// Write time for session
		if (!TextUtils.isEmpty(cursor.getString(cursor
				.getColumnIndex(EntityColumns.SESSION.START_TIME_EPOCH)))
				&& !TextUtils.isEmpty(cursor.getString(cursor
						.getColumnIndex(EntityColumns.SESSION.END_TIME_EPOCH)))) {
			// kk is the 24-hour clock and "hh:mm a" the 12-hour clock with AM/PM, chosen by the
			// device setting; a 14:05 start prints as 14:05 or 02:05 PM.
			String timeFormat = "kk:mm";
			if (DateTimeUtils.is12HoursFormat(context)) {
				timeFormat = "hh:mm a";
			}
			Calendar startCalendar = DateTimeUtils
					.parseDatabaseTimeToCalendar(cursor.getString(cursor
							.getColumnIndex(EntityColumns.SESSION.START_TIME_EPOCH)));
			Calendar endCalendar = DateTimeUtils
					.parseDatabaseTimeToCalendar(cursor.getString(cursor
							.getColumnIndex(EntityColumns.SESSION.END_TIME_EPOCH)));
			// Write session date here
			builder.append(", ");
			// The date is taken from the start time only, so a session ending after midnight still
			// shows a single date.
			builder.append(DateTimeUtils.getFormattedDate(context,
					startCalendar.getTimeInMillis()));

			builder.append(", ");
			// Write start time
			builder.append(DateFormat.format(timeFormat, startCalendar));
			builder.append(" - ");
			// Write end time
			builder.append(DateFormat.format(timeFormat, endCalendar));

		}

		// Write room for session if exist
		if (!TextUtils.isEmpty(cursor.getString(cursor
				.getColumnIndex(EntityColumns.LOCATION)))) {
			// Query for retrieving location data
			String uiidForBooth = cursor.getString(cursor
					.getColumnIndex(EntityColumns.LOCATION));
			// The session's LOCATION column holds a location UUID; ROW_TOP of that location's
			// first row supplies the room text.
			Cursor locationCursor = DBQueriesProvider
					.getLocationFirstRowQuery(context, uiidForBooth,
							EntityColumns.UUID, true).toCursor(context);
			// Location exists
			if (locationCursor != null && locationCursor.moveToFirst()
					&& locationCursor.getCount() > 0) {
				ContentValues values = new ContentValues();
				DatabaseUtils.copyCursorToContentValues(locationCursor, values);

				String room = values.getAsString(EntityColumns.ROW_TOP);
				if (!TextUtils.isEmpty(room)) {
					// Write room
					builder.append(", ");
					builder.append(room);
				}
			}
			if (locationCursor != null)
				locationCursor.close();
		}
		return builder.toString();
	}

	/**
	 * Renders the bold number and title, then comma-separated booth number, row, address, city,
	 * zip, country, phones, emails and websites, each only when non-empty.
	 */
	private String getBoothExportData(Cursor cursor, int count) {
		StringBuilder builderTitle = new StringBuilder();
		builderTitle.append("<P> &nbsp;&nbsp;&nbsp;<b>");
		builderTitle.append(count);
		builderTitle.append(".</b> ");
		builderTitle.append("<b>");
		builderTitle.append(cursor.getString(cursor
				.getColumnIndex(EntityColumns.TITLE)));
		builderTitle.append("</b>");
		// get booth uuid
		String uuid = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));

		// Without a UUID none of the location or contact lookups can run, so only the title is
		// returned.
		if (!TextUtils.isEmpty(uuid)) {
			// Query for retrieving booth number and row for booth if exists
			Cursor boothLocationsCursor = DBQueriesProvider
					.getBoothLocationQuery(context, uuid, EntityColumns.BOOTH,
							null).toCursor(context);
			if (boothLocationsCursor != null && boothLocationsCursor.moveToFirst()
					&& boothLocationsCursor.getCount() > 0) {
				ContentValues values = new ContentValues();
				DatabaseUtils.copyCursorToContentValues(boothLocationsCursor,
						values);
				// Append booth number
				String boothNumber = values
						.getAsString(EntityColumns.BOOTH_NUMBER);
				// The row lookup is nested under a non-empty booth number, so a row is never
				// printed without a booth number before it.
				if (!TextUtils.isEmpty(boothNumber)) {
					// Write booth number
					builderTitle.append(", ");

					builderTitle.append(boothNumber);

					// Get row if exists
					if (!TextUtils.isEmpty(values
							.getAsString(EntityColumns.LOCATION))) {
						String locationUUID = values
								.getAsString(EntityColumns.LOCATION);
						// Same location first-row lookup as for sessions; here ROW_TOP is written
						// as the booth row.
						Cursor locationCursor = DBQueriesProvider
								.getLocationFirstRowQuery(context, locationUUID,
										EntityColumns.UUID, true).toCursor(
										context);
						if (locationCursor != null
								&& locationCursor.moveToFirst()
								&& locationCursor.getCount() > 0) {
							ContentValues locationValues = new ContentValues();
							DatabaseUtils.copyCursorToContentValues(
									locationCursor, locationValues);

							String boothRow = locationValues
									.getAsString(EntityColumns.ROW_TOP);
							if (!TextUtils.isEmpty(boothRow)) {
								// Write booth row
								builderTitle.append(", ");
								builderTitle.append(boothRow);
							}

						}
						// Close cursor
						if (locationCursor != null)
							locationCursor.close();
					}
				}

			}
			// Close cursor
			if (boothLocationsCursor != null)
				boothLocationsCursor.close();

			// Get company info
			// get contact details entity for booth entity
			ContactDetail contactDetail = ContactDetail
					.getContactDetailsForEntity(context, uuid,
							DatabaseEntityAliases.BOOTH);
			// Get address related data if exists
			if (contactDetail != null) {
				// Address
				if (contactDetail.getAddress() != null
						&& !TextUtils.isEmpty(contactDetail.getAddress())) {
					// Contact fields are appended in a fixed order (address, city, zip, country,
					// then all phones, emails and websites), each preceded by ", ".
					builderTitle.append(", ");
					builderTitle.append(contactDetail.getAddress());
				}
				// City
				if (contactDetail.getCity() != null
						&& !TextUtils.isEmpty(contactDetail.getCity())) {
					builderTitle.append(", ");
					builderTitle.append(contactDetail.getCity());
				}
				// Zip code
				if (contactDetail.getZip() != null
						&& !TextUtils.isEmpty(contactDetail.getZip())) {
					builderTitle.append(", ");
					builderTitle.append(contactDetail.getZip());
				}
				// Country
				if (contactDetail.getCountry() != null
						&& !TextUtils.isEmpty(contactDetail.getCountry())) {
					builderTitle.append(", ");
					builderTitle.append(contactDetail.getCountry());
				}
				// Phone
				if (contactDetail.getPhones() != null
						&& contactDetail.getPhones().size() > 0) {
					// Every non-empty number is appended in list order; empty entries are skipped
					// without adding a separator.
					for (Phone phone : contactDetail.getPhones()) {
						if (!TextUtils.isEmpty(phone.getNumber())) {
							builderTitle.append(", ");
							builderTitle.append(phone.getNumber());
						}
					}
				}
				// Email
				if (contactDetail.getEmail() != null
						&& contactDetail.getEmail().size() > 0) {
					for (Email email : contactDetail.getEmail()) {
						if (!TextUtils.isEmpty(email.getAddress())) {
							builderTitle.append(", ");
							builderTitle.append(email.getAddress());
						}
					}
				}
				// Websites
				if (contactDetail.getWebSites() != null
						&& contactDetail.getWebSites().size() > 0) {
					for (String url : contactDetail.getWebSites()) {
						if (!TextUtils.isEmpty(url)) {
							builderTitle.append(", ");
							builderTitle.append(url);
						}
					}
				}

			}
		}

		return builderTitle.toString();
	}

	/**
	 * Renders the bold number and title, then the title of each booth of this brand, each followed
	 * by a paragraph tag so booths appear one per line under the brand.
	 */
	private String getBrandsExportData(Cursor cursor, int count) {
		StringBuilder builder = new StringBuilder();
		builder.append("<P> &nbsp;&nbsp;&nbsp;<b>");
		builder.append(count);
		builder.append(".</b> ");
		builder.append("<b>");
		builder.append(cursor.getString(cursor
				.getColumnIndex(EntityColumns.TITLE)));
		builder.append("</b> <P>");

		// Get the booths of the brand
		String brandUUID = cursor.getString(cursor
				.getColumnIndex(EntityColumns.UUID));
		// Create booth cursor
		Cursor boothsCursor = DBQueriesProvider.getBoothsForBrandQuery(context,
				brandUUID).toCursor(context);
		// moveToFirst only confirms there is at least one row; moveToPosition(-1) then rewinds so
		// the loop's moveToNext starts at the first row rather than skipping it.
		if (boothsCursor != null && boothsCursor.moveToFirst()) {
			try {
				boothsCursor.moveToPosition(-1);
				while (boothsCursor.moveToNext()) {
					ContentValues values = new ContentValues();
					DatabaseUtils.copyCursorToContentValues(boothsCursor,
							values);
					builder.append(values.getAsString(EntityColumns.TITLE));
					builder.append(" <P> ");
				}
			} finally {
				// The finally block closes the cursor even if copying a row throws; the else
				// branch below closes a cursor that had no rows.
				if (boothsCursor != null)
					boothsCursor.close();
			}
		} else if (boothsCursor != null) {
			boothsCursor.close();
		}
		return builder.toString();
	}
	
	/**
	 * Loads the matching attendee UUIDs, fetches each full attendee record, and writes name,
	 * position, company, email, phone, websites, XING and LinkedIn when present, then the note.
	 */
	private String getAttendeeExportData(DatabaseEntityAliases alias,
			String uuidString, String sectionName) {

		StringBuilder builder = new StringBuilder();

		// Retrieve note export label from localization table
		String noteString = LocalizationManager.getString("export_note");
		
		AttendeeQueries queries = AttendeeQueries.getInstance(context);
		
		final Cursor cursor = queries.retrieveAttendeesForQuery(uuidString);
		if (cursor != null && cursor.getCount() > 0) {
			builder.append("<br>");
			builder.append("<h3>");
			builder.append(LocalizationManager.getString(sectionName));
			builder.append("</h3>");
			builder.append("\n");
			counter = 0;
			// The do-while is entered only after getCount() > 0 was checked, so the first row
			// exists; each pass handles the current row before advancing.
			cursor.moveToFirst();
			do {
				counter++;
				// The UUID column is read by its literal name rather than through EntityColumns.
				String attendeeUUID = cursor.getString(cursor.getColumnIndex("UUID"));
				
				if (!TextUtils.isEmpty(attendeeUUID)) {
					Attendee attendee = queries.retrieveAttendeeWithDetails(attendeeUUID);
					// When no record is found the item line is dropped, but counter was already
					// advanced and the note is still written, so the printed numbers show a gap.
					if (attendee != null) {
						// Attendee fullname including first name and last name
						builder.append("<P> &nbsp;&nbsp;&nbsp;<b>");
						builder.append(counter);
						builder.append(".</b> ");
						builder.append("<b>");
						builder.append(attendee.getFullName());
						builder.append("</b>");
						
						// Attendee position
						if (!TextUtils.isEmpty(attendee.getPosition())) {
							builder.append(", ");
							builder.append(attendee.getPosition());
						}
						
						// Attendee company name
						if (!TextUtils.isEmpty(attendee.getCompany())) {
							builder.append(", ");
							builder.append(attendee.getCompany());
						}
						
						// Attendee email
						if (!TextUtils.isEmpty(attendee.getEmail())) {
							builder.append(", ");
							builder.append(attendee.getEmail());
						}
						
						// Attendee phone
						if (!TextUtils.isEmpty(attendee.getPhone())) {
							builder.append(", ");
							builder.append(attendee.getPhone());
						}
						
						// Attendee's websites
						for(String website : attendee.getWebSites()) {
							if (!TextUtils.isEmpty(website)) {
								builder.append(", ");
								builder.append(website);
							}
						}
						
						// Attendee's XING
						if (!TextUtils.isEmpty(attendee.getXing())) {
							builder.append(", ");
							builder.append(attendee.getXing());
						}
						
						// Attendee's LinkedIn
						if (!TextUtils.isEmpty(attendee.getLinkedInd())) {
							builder.append(", ");
							builder.append(attendee.getLinkedInd());
						}
						
					}
					
					// Write note for attendee
					String noteBody = NotesManager.getInstance(context)
							.getNoteBodyForItem(alias, attendeeUUID);
					// The note is looked up with the alias passed in, ATTENDEES when called from
					// doInBackground.
					if (!TextUtils.isEmpty(noteBody)) {
						builder.append("<P> &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; -<i>");
						builder.append(noteString);
						builder.append("</i> ");
						builder.append(noteBody);
					}
					
				}
			} while (cursor.moveToNext());			
		}
		if (cursor != null) {
			cursor.close();
		}

		return builder.toString();

	}

}
