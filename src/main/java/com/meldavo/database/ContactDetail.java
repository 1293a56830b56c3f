/*
 * Builds one contact record from the first row of a database cursor and hands out its address,
 * web, phone and e-mail values. The static getContactDetailsForEntity is the entry point:
 * getContactDetailDBQueryForEntity picks a query for the entity alias, and
 * getContactDetailsForEntityFromCursor picks one of three setters for the same alias, so the
 * query's columns and the setter's reads must match. Each setter overwrites only the fields it
 * knows, and the rest keep their initial values. getContactDetailsSubQuery is separate: it builds
 * an SQL condition for other queries.
 */
package com.meldavo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.nativenetworking.NetworkingUtils;

import java.util.Vector;

public class ContactDetail {

	private String uuid;
	/**
	 * Address fields start as "" so getFullAddress yields "" when the attendee or more-tab setter
	 * is used, since those never assign them; setContactDetailsValues may still store null from
	 * the row.
	 */
	private String company = "";
	private String title = "";
	private String country = "";
	private String city = "";
	private String zip = "";
	private String address = "";
	/**
	 * The list fields start empty, but the setters can replace them with null when a column is
	 * null or too short, so callers must null-check.
	 */
	private Vector<String> webSites = new Vector<String>();
	private Vector<Phone> phones = new Vector<Phone>();
	private Vector<Email> email = new Vector<Email>();
	/**
	 * These three stay null unless setAttendeeContactDetailValues runs.
	 */
	String twitter;
	String xing;
	String linkedInd;

	public String getUuid() {
		return uuid;
	}

	public String getCountry() {
		return country;
	}

	public String getCity() {
		return city;
	}

	public String getZip() {
		return zip;
	}

	public String getAddress() {
		return address;
	}

	public Vector<String> getWebSites() {
		return webSites;
	}

	public Vector<Phone> getPhones() {
		return phones;
	}

	public Vector<Email> getEmail() {
		return email;
	}

	public String getXing() {
		return xing;
	}

	public String getTwitter() {
		return twitter;
	}

	public String getLinkedin() {
		return linkedInd;
	}

	public String getCompany() {
		return company;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Joins the non-empty parts in address, city, zip, country order, prefixing ", " to every part
	 * after the first; e.g. address "A", city "B", empty zip and country "C" give "A, B, C".
	 * TextUtils.isEmpty treats null as empty.
	 */
	public String getFullAddress() {
		StringBuilder builder = new StringBuilder();

		if (!TextUtils.isEmpty(getAddress()))
			builder.append(TextUtils.isEmpty(builder) ? getAddress() : ", "
					+ getAddress());
		if (!TextUtils.isEmpty(getCity()))
			builder.append(TextUtils.isEmpty(builder) ? getCity() : ", "
					+ getCity());
		if (!TextUtils.isEmpty(getZip()))
			builder.append(TextUtils.isEmpty(builder) ? getZip() : ", "
					+ getZip());
		if (!TextUtils.isEmpty(getCountry()))
			builder.append(TextUtils.isEmpty(builder) ? getCountry() : ", "
					+ getCountry());
		return builder.toString();
	}

	public void setAttendeeContactDetailValues(Cursor cursor) {
		uuid = cursor.getString(cursor.getColumnIndex("UUID"));

		String websites = cursor.getString(cursor.getColumnIndex("WEBSITES"));
		// Values of one character or less after trimming count as empty; the list is split on "|".
		if (websites != null && websites.trim().length() > 1) {
			webSites = new Vector<String>(NetworkingUtils.stringToArrayList(websites, "|"));
		} else
			webSites = null;


		phones = Phone.getPhoneVector(cursor.getString(cursor.getColumnIndex("PHONE")));
		String emailAddress = cursor.getString(cursor.getColumnIndex("EMAIL"));
		// An empty or null e-mail leaves the initial empty vector rather than null.
		if (!TextUtils.isEmpty(emailAddress)) {
			Vector<Email> email = new Vector<Email>();
			Email em = new Email();
			em.setAddress(emailAddress);
			email.add(em);
			this.email = email;
		}
		twitter = cursor.getString(cursor.getColumnIndex("TWITTER"));
		xing = cursor.getString(cursor.getColumnIndex("XING"));
		linkedInd = cursor.getString(cursor.getColumnIndex("LINKEDIN"));
		// For attendees the full name column fills title.
		title = cursor.getString(cursor.getColumnIndex("FULL_NAME"));
	}

	public void setMoreTabValues(Cursor cursor) {
		ContentValues details = new ContentValues();
		// Copying the current row into ContentValues lets columns be read by name through
		// getAsString.
		DatabaseUtils.copyCursorToContentValues(cursor, details);

		title = details.getAsString(EntityColumns.TITLE);
		uuid = details.getAsString(EntityColumns.MORE_TAB.UUID);

		webSites = getWebsitesVector(details.getAsString(EntityColumns.MORE_TAB.WEBSITE));
		phones = getPhonesVector(details.getAsString(EntityColumns.MORE_TAB.PHONE));
		email = getEmailsVector(details.getAsString(EntityColumns.MORE_TAB.EMAIL));
	}

	public void setContactDetailsValues(Cursor cursor, boolean isPerson) {
		ContentValues details = new ContentValues();
		DatabaseUtils.copyCursorToContentValues(cursor, details);

		uuid = details.getAsString(EntityColumns.UUID);

		country = details.getAsString(EntityColumns.COUNTRY);
		city = details.getAsString(EntityColumns.CITY);
		zip = details.getAsString(EntityColumns.ZIP);
		address = details.getAsString(EntityColumns.ADDRESS);
		webSites = getWebsitesVector(details.getAsString(EntityColumns.WEBSITE));
		phones = getPhonesVector(details.getAsString(EntityColumns.PHONE));
		email = getEmailsVector(details.getAsString(EntityColumns.EMAIL));
		// Persons take company and full name; other entities keep company as "" and use the title
		// column.
		if (isPerson) {
			company = details.getAsString(EntityColumns.COMPANY);
			title = details.getAsString(EntityColumns.FULL_NAME);
		} else {
			title = details.getAsString(EntityColumns.TITLE);
		}
	}

	public static ContactDetail getContactDetailsForEntityFromCursor(Cursor details, DatabaseEntityAliases entityToLoad) {
		// Returns null for a null cursor, an empty result or a failed move; only the first row is
		// read and the cursor is not closed here.
		if (details != null && details.getCount() > 0 && details.moveToFirst()) {
			ContactDetail contactDetail = new ContactDetail();

			// SPEAKER uses the person query, so it takes the person branch.
			switch (entityToLoad) {
				case MORE_TAB :
					contactDetail.setMoreTabValues(details);
					break;
				case BOOTH :
				case PRODUCT :
					contactDetail.setContactDetailsValues(details, false);
					break;

				case PERSON :
				case PEOPLE :
				case SPEAKER :
				case SESSION :
					contactDetail.setContactDetailsValues(details, true);
					break;
				case ATTENDEES :
					contactDetail.setAttendeeContactDetailValues(details);
					break;

				// Aliases not listed are parsed as non-person entities, matching the booth query
				// fallback below.
				default :
					contactDetail.setContactDetailsValues(details, false);
					break;
			}
			return contactDetail;

		}
		return null;
	}

	/**
	 * Load contact detail information from a DB query.
	 */
	public static ContactDetail getContactDetailsForEntity(Context context, String entityId, DatabaseEntityAliases entityToLoad) {
		DBQuery query = getContactDetailDBQueryForEntity(context, entityId, entityToLoad);
		// The cursor may be null, and the method below handles that. The cursor is closed once the
		// values are read.
		Cursor details = query.toCursor(context);

		// The finally block closes the cursor even when parsing throws.
		try {
			return getContactDetailsForEntityFromCursor(details, entityToLoad);
		} finally {
			if (details != null)
				details.close();
		}
	}

	public static DBQuery getContactDetailDBQueryForEntity(Context context, String entityId, DatabaseEntityAliases entityToLoad) {
		// SESSION uses the organizer query but is parsed with the person branch, so that query
		// must supply the person columns.
		switch (entityToLoad) {
			case ATTENDEES :
				return DBQueriesProvider.getDBQueryFromListQueryProvider(DBQueriesProvider.getAttendeeContactDetailsQuery(entityId));

			case SESSION :
				return DBQueriesProvider.getSessionOrganizerContactDetailsQuery(entityId);

			case BOOTH :
				return DBQueriesProvider.getBoothContactDetailsQuery(entityId, entityToLoad);

			case PRODUCT :
				return DBQueriesProvider.getProductContactDetailsQuery(entityId);

			case PEOPLE :
			case PERSON :
			case SPEAKER :
				return DBQueriesProvider.getPersonContactDetailsQuery(entityId);
			case MORE_TAB :
				return DBQueriesProvider.getMoreTabContactDetailsQuery(context, entityId);
		}
		// Aliases not handled above fall back to the booth query with their own alias passed
		// through.
		return DBQueriesProvider.getBoothContactDetailsQuery(entityId, entityToLoad);
	}

	/**
	 * Get a condition that matches contact detail rows with at least one
	 * non-empty contact field.
	 */
	public static String getContactDetailsSubQuery() {
		String alias = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.CONTACT_DETAIL);
		// The condition carries a leading space and outer parentheses so it can be appended after
		// AND; length of a NULL column is NULL, so a row with every field null or empty fails.
		return " (length(" + alias + "." + EntityColumns.CONTACT_DETAIL.CITY + ") >0 or " + "length(" + alias + "." + EntityColumns.CONTACT_DETAIL.COUNTRY + ") >0 or " + "length(" + alias + "."
				+ EntityColumns.CONTACT_DETAIL.ZIP + ") >0 or " + "length(" + alias + "." + EntityColumns.CONTACT_DETAIL.ADDRESS + ") >0 or " + "length(" + alias + "." + EntityColumns.CONTACT_DETAIL.WEBSITE + ") >0 or "
				+ "length(" + alias + "." + EntityColumns.CONTACT_DETAIL.PHONE + ") >0 or " + "length(" + alias + "." + EntityColumns.CONTACT_DETAIL.EMAIL + ") >0)";
	}

	private Vector<Phone> getPhonesVector(String phonesString) {
		// Shared rule for the three helpers: null, blank or one-character strings give null; e.g.
		// " 5 " trims to length 1 and gives null.
		if (phonesString != null && phonesString.trim().length() > 1)
			return Phone.getPhoneVector(phonesString);
		return null;
	}

	private Vector<String> getWebsitesVector(String websitesString) {
		if (websitesString != null && websitesString.trim().length() > 1)
			return DatabaseUtils.getVectorFromCommaSeparatedString(websitesString);
		return null;
	}

	private Vector<Email> getEmailsVector(String emailString) {
		if (emailString != null && emailString.trim().length() > 1)
			return Email.getEmailVector(emailString);
		return null;
	}
}
