/*
 * Holds one attendee's profile and builds it from four sources: a server JSON object, a database
 * cursor row, a ContentValues row, and a ContentValues row from an inbox query whose attendee
 * columns carry the "ATTENDEES." prefix. Two constructors set the shape. The short one leaves
 * detail fields null and marks detailsFetched false, and the long one marks it true. JSON parsing
 * picks the short form when no etag is given and the long form otherwise. The cursor and plain
 * ContentValues paths always use the long form, and the inbox path uses the short one. Rows keep
 * websites as one string split on "|".
 */
package com.meldavo.nativenetworking.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.nativenetworking.tags.TagsManager;
import com.meldavo.utils.SurveyUtils;
import com.meldavo.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable, so any field added must be serializable or transient, or serializing an instance
 * fails.
 */
public class Attendee implements Serializable {
	
	private String uuid;
	private String title;
	private String fullName;
	private String firstName;
	private String lastName;

	private String company;
	private String position;
	
	private String url;
	private String tableImageUrl;
	
	//DetailAttendee
	private String etag;
	/**
	 * From here down, fields are set only by the long constructor and stay null after the short
	 * one.
	 */
	private String imageUrl;
	private String detailImageUrl;
	
	private String aboutMe;
	private String aboutMyCompany;
	
	private String phone;
	private String email;
	private List<String> webSites;
	private String twitter;
	private String xing;
	private String linkedInd;
	private String surveyAnswerJsonPayload;
	
	/**
	 * From JSON, tags pass through TagsManager.getSeparatedTags; the row-based factories keep the
	 * stored string as is.
	 */
	private String tags;
	/**
	 * True only when the long constructor built the object, including the cursor and ContentValues
	 * factories.
	 */
	private boolean detailsFetched;
	
	/**
	 * Null when no attendee is logged in, when the JSON carried no survey payload, or when the row
	 * column is null.
	 */
	private Integer matchingScore;
	/**
	 * Null from JSON when SurveyUtils throws; 10 from a cursor that lacks the JOB_TITLE column.
	 */
	private Integer jobTitleIndex;

	/**
	 * No constructor or factory sets this, so it starts at 0 and changes only through
	 * setIgnoreCount.
	 */
	private int ignoreCount;

	
	

	/**
	 * Summary form: the title is stored unchanged, and etag, image and detail URLs, contact data,
	 * websites and survey payload remain null.
	 */
	public Attendee(String uuid, String title, String fullName, String firstName, String lastName, String company, String position, String url, String tableImageUrl, String tags, Integer matchingScore, Integer jobTitleIndex) {
		this.uuid = uuid;
		this.title = title;
		this.fullName = fullName;
		this.firstName = firstName;
		this.lastName = lastName;
		this.company = company;
		this.position = position;
		
		this.url = url;
		this.tableImageUrl = tableImageUrl;
		
		this.tags = tags;
		this.matchingScore = matchingScore;

		this.detailsFetched = false;
		
		this.jobTitleIndex = jobTitleIndex;
	}
	
	/**
	 * Detail form: unlike the short constructor, this one passes the title through
	 * Utils.getNonNullString.
	 */
	public Attendee(String uuid, String title, String fullName, String firstName, String lastName, String company,
			String position, String url, String tableImageUrl, String etag, String imageUrl, String detailImageUrl, String aboutMe,
			String aboutMyCompany, String phone, String email, List<String> webSites, String twitter, String xing, String linkedInd, String tags, Integer matchingScore, String surveyAnswerJsonPayload, Integer jobTitleIndex) {
		super();
		this.uuid = uuid;
		this.title = Utils.getNonNullString(title);
		this.fullName = fullName;
		this.firstName = firstName;
		this.lastName = lastName;
		
		this.tags = tags;
		
		this.company = company;
		this.position = position;
		
		this.url = url;
		this.tableImageUrl = tableImageUrl;
		
		this.detailsFetched = true;
		
		this.etag = etag;
		this.imageUrl = imageUrl;
		this.detailImageUrl = detailImageUrl;
		
		this.aboutMe = aboutMe;
		this.aboutMyCompany = aboutMyCompany;
		
		this.phone = phone;
		this.email = email;
		this.webSites = webSites;
		this.twitter = twitter;
		this.xing = xing;
		this.linkedInd = linkedInd;
		
		this.matchingScore = matchingScore;
		this.surveyAnswerJsonPayload = surveyAnswerJsonPayload;
		
		this.jobTitleIndex = jobTitleIndex;
	}
	
	/**
	 * A null json gives null. The attendee may be wrapped under an "attendee" key or be the object
	 * itself, and a null etag selects the summary form.
	 */
	public static Attendee attendeeFromJSON(Context context, JSONObject json, String etag) throws JSONException {
		if (json == null) {
			return null;
		}
		
		JSONObject attendeeJSON = json.has( "attendee" )
				? json.getJSONObject("attendee")
				: json;
				
		String uuid = Utils.getStringFromJSON( attendeeJSON, "uuid" );
		String url = Utils.getStringFromJSON( attendeeJSON, "url" );
		

		String title = Utils.getStringFromJSON( attendeeJSON, "title" );
		String firstName = Utils.getStringFromJSON( attendeeJSON, "first_name" );
		String lastName = Utils.getStringFromJSON( attendeeJSON, "last_name" );
		
		// Uses the truncated title, then trims. With an empty title, "Anna" and "Berg", the format
		// gives " Anna Berg" and trimming gives "Anna Berg"; with the title "Professor" it gives
		// "Professo... Anna Berg".
		String fullName = getFullName(title, firstName, lastName).trim();
		
		String company = Utils.getStringFromJSON( attendeeJSON, "company" );
		String position = Utils.getStringFromJSON( attendeeJSON, "position" );
		
		String tags = Utils.getStringFromJSON(attendeeJSON, "tags");
		tags = TagsManager.getSeparatedTags(tags);

		String tableImageUrl = Utils.getStringFromJSON( attendeeJSON, "meg_table_image_full_url" );
		
		String surveyAnswerJsonPayload = Utils.getStringFromJSON( attendeeJSON, "survey_answer_json_payload" );
		Integer matchingScore = null;
		
		// The score compares the logged attendee's survey answers with this one's, so it needs
		// both payloads.
		if ((EventsManager.getInstance().getLoggedAttendee() != null) && (surveyAnswerJsonPayload != null)) {
			matchingScore = SurveyUtils.calculateMatchingSurveyScore(EventsManager.getInstance().getLoggedAttendee().getSurveyAnswerJsonPayload(),
				surveyAnswerJsonPayload);
		}
		
		Integer jobTitleIndex = null;
		
		// Any exception from SurveyUtils is swallowed and jobTitleIndex stays null.
		try {
			jobTitleIndex = SurveyUtils.getJobTitleIndex(context, surveyAnswerJsonPayload);
		} catch (Exception e) {}


		if (etag == null) {
			return new Attendee(uuid, title, fullName, firstName, lastName, company, position, url, tableImageUrl, tags, matchingScore, jobTitleIndex);
		} else {
			
			String imageUrl = Utils.getStringFromJSON( attendeeJSON, "image_full_url" );
			String detailImageUrl = Utils.getStringFromJSON( attendeeJSON, "meg_basic_detail_image_full_url" );
			
			String aboutMe = Utils.getStringFromJSON( attendeeJSON, "about_me" );
			
			String aboutMyCompany = Utils.getStringFromJSON( attendeeJSON, "about_my_company" );
			
			String phone = Utils.getStringFromJSON( attendeeJSON, "phone" );
			String email = Utils.getStringFromJSON( attendeeJSON, "email" );
			
			List<String> websites;
			// A missing or non-array "websites" key makes getJSONArray throw, which falls back to
			// an empty list.
			try {
				JSONArray webSitesJSONArray = attendeeJSON.getJSONArray("websites");
				websites = NetworkingUtils.jsonArrayToArrayListOfStrings(webSitesJSONArray);
			} catch (Exception e) {
				e.printStackTrace();
				websites = new ArrayList<String>();
			}
			
			
			String twitter = Utils.getStringFromJSON( attendeeJSON, "twitter" );
			String xing = Utils.getStringFromJSON( attendeeJSON, "xing" );
			String linkedInd = Utils.getStringFromJSON( attendeeJSON, "linkedin" );
			
			return new Attendee(uuid, title, fullName, firstName, lastName, company, position,
					url, tableImageUrl, etag, imageUrl, detailImageUrl, aboutMe, aboutMyCompany,
					phone, email, websites, twitter, xing, linkedInd, tags, matchingScore, surveyAnswerJsonPayload, jobTitleIndex);
			
		}
	}
	
	/**
	 * The cursor must be on a row. The survey payload and JOB_TITLE columns are optional; the
	 * others are read by name without a check.
	 */
	public static Attendee attendeeFromCursor(Cursor cursor) {
		String uuid = cursor.getString(cursor.getColumnIndex( "UUID" ));
		String title = cursor.getString(cursor.getColumnIndex( "TITLE" ));
		String fullName = cursor.getString(cursor.getColumnIndex( "FULL_NAME" ));
		String firstName = cursor.getString(cursor.getColumnIndex( "FIRST_NAME" ));
		String lastName = cursor.getString(cursor.getColumnIndex( "LAST_NAME" ));
		
		String company = cursor.getString(cursor.getColumnIndex( "COMPANY" ));
		String position = cursor.getString(cursor.getColumnIndex( "POSITION" ));
		
		String url = cursor.getString(cursor.getColumnIndex( "URL" ));
		String tableImageUrl = cursor.getString(cursor.getColumnIndex( "TABLE_IMAGE_URL" ));
		
		String imageUrl = cursor.getString(cursor.getColumnIndex( "IMAGE_URL" ));
		String detailImageUrl = cursor.getString(cursor.getColumnIndex( "DETAIL_IMAGE_URL" ));
		
		String aboutMe = cursor.getString(cursor.getColumnIndex( "ABOUT_ME" ));
		
		String tags = cursor.getString(cursor.getColumnIndex( "TAGS" ));
		
		String aboutMyCompany = cursor.getString(cursor.getColumnIndex( "ABOUT_MY_COMPANY" ));
		
		String phone = cursor.getString(cursor.getColumnIndex( "PHONE" ));
		String email = cursor.getString(cursor.getColumnIndex( "EMAIL" ));
		
		String websitesJSON = cursor.getString(cursor.getColumnIndex( "WEBSITES" ));
		// A stored string "a|b" becomes the list [a, b], and a null or empty column gives an empty
		// list.
		List<String> websites = !TextUtils.isEmpty(websitesJSON) ? NetworkingUtils.stringToArrayList(websitesJSON, "|") : new ArrayList<String>(0);
		
		String twitter = cursor.getString(cursor.getColumnIndex( "TWITTER" ));
		String xing = cursor.getString(cursor.getColumnIndex( "XING" ));
		String linkedInd = cursor.getString(cursor.getColumnIndex( "LINKEDIN" ));
		
		String eTag = cursor.getString(cursor.getColumnIndex( "ETAG" ));
		
		int matchingScoreIndex = cursor.getColumnIndex( "MATCHING_SCORE" );
		// Checks isNull first so a null score stays null instead of being read as a number.
		Integer matchingScore = cursor.isNull(matchingScoreIndex) ? null : Integer.valueOf(cursor.getInt(matchingScoreIndex));
		
		int surveyAnswersJSONPayloadIndex = cursor.getColumnIndex( "SURVEY_ANSWERS_JSON_PAYLOAD" );
		String surveyAnswersJSONPayload = surveyAnswersJSONPayloadIndex > -1 ? cursor.getString(surveyAnswersJSONPayloadIndex) : null;
		
		int jobTitleIndexRawValue = cursor.getColumnIndex( "JOB_TITLE" );
		// When the JOB_TITLE column is absent, the value falls back to 10, which then boxes to
		// Integer.
		int jobTitleIndex = jobTitleIndexRawValue > -1 ? cursor.getInt(jobTitleIndexRawValue) : 10;

		return new Attendee(uuid, title, fullName, firstName, lastName, company, position,
				url, tableImageUrl, eTag, imageUrl, detailImageUrl, aboutMe, aboutMyCompany,
				phone, email, websites, twitter, xing, linkedInd, tags, matchingScore, surveyAnswersJSONPayload, jobTitleIndex);
	}
	
	/**
	 * Same mapping as the cursor factory. ContentValues.getAsInteger returns null for an absent
	 * key, so there is no default of 10 here.
	 */
	public static Attendee attendeeFromContentValues(ContentValues contentValues) {
		String uuid = contentValues.getAsString( "UUID" );
		String title = contentValues.getAsString( "TITLE" );
		String fullName = contentValues.getAsString( "FULL_NAME" );
		String firstName = contentValues.getAsString("FIRST_NAME");
		String lastName = contentValues.getAsString("LAST_NAME");
		
		String company = contentValues.getAsString( "COMPANY" );
		String position = contentValues.getAsString( "POSITION" );
		
		String url = contentValues.getAsString( "URL" );
		String tableImageUrl = contentValues.getAsString( "TABLE_IMAGE_URL" );
		Integer matchingScore = contentValues.getAsInteger( "MATCHING_SCORE");
		
		String imageUrl = contentValues.getAsString( "IMAGE_URL" );
		String detailImageUrl = contentValues.getAsString( "DETAIL_IMAGE_URL" );
		
		String aboutMe = contentValues.getAsString( "ABOUT_ME" );
		
		String tags = contentValues.getAsString( "TAGS" );
		
		String aboutMyCompany = contentValues.getAsString( "ABOUT_MY_COMPANY" );
		
		String phone = contentValues.getAsString( "PHONE" );
		String email = contentValues.getAsString( "EMAIL" );
		
		
		String websitesJSON = contentValues.getAsString( "WEBSITES" );
		List<String> websites = !TextUtils.isEmpty(websitesJSON) ? NetworkingUtils.stringToArrayList(websitesJSON, "|") : new ArrayList<String>(0);
		
		String twitter = contentValues.getAsString( "TWITTER" );
		String xing = contentValues.getAsString( "XING" );
		String linkedInd = contentValues.getAsString( "LINKEDIN" );
		
		String eTag = contentValues.getAsString( "ETAG" );
		
		String surveyAnswersJSONPayload = contentValues.getAsString( "SURVEY_ANSWERS_JSON_PAYLOAD" );
		
		Integer jobTitleIndex = contentValues.getAsInteger("JOB_TITLE");

		return new Attendee(uuid, title, fullName, firstName, lastName, company, position,
				url, tableImageUrl, eTag, imageUrl, detailImageUrl, aboutMe, aboutMyCompany,
				phone, email, websites, twitter, xing, linkedInd, tags, matchingScore,
				surveyAnswersJSONPayload, jobTitleIndex);
	}
	
	/**
	 * The uuid comes from REMOTE_PARTICIPANT_UUID and the attendee fields from
	 * "ATTENDEES."-prefixed keys, while JOB_TITLE is unprefixed. url is null, and the short
	 * constructor leaves detailsFetched false.
	 */
	public static Attendee initForInbox(ContentValues contentValues) {
		String uuid = contentValues.getAsString("REMOTE_PARTICIPANT_UUID");

		String company = contentValues.getAsString( "ATTENDEES" + "." + "COMPANY" );
		String position = contentValues.getAsString( "ATTENDEES" + "." + "POSITION" );
		
		String tableImageUrl = contentValues.getAsString("ATTENDEES" + "." + "TABLE_IMAGE_URL" );
		
		String fullName = contentValues.getAsString( "ATTENDEES" + "." + "FULL_NAME" );
		String title = contentValues.getAsString( "ATTENDEES" + "." + "TITLE" );
		String firstName = contentValues.getAsString( "ATTENDEES" + "." +"FIRST_NAME");
		String lastName = contentValues.getAsString( "ATTENDEES" + "." + "LAST_NAME" );
		
		String tags = contentValues.getAsString( "ATTENDEES" + "." + "TAGS" );
		
		Integer matchingScore = contentValues.getAsInteger( "ATTENDEES" + "." +"MATCHING_SCORE");
		
		Integer jobTitleIndex = contentValues.getAsInteger("JOB_TITLE");
		
		return new Attendee(uuid, title, fullName, firstName, lastName,
				company, position, null, tableImageUrl, tags, matchingScore, jobTitleIndex);
		
	}
	
	/**
	 * Both this and getJabberPassword return the uuid.
	 */
	public String getJabberId() {
		return this.uuid;
	}
	
	public String getJabberPassword() {
		return this.uuid;
	}

	public String getUuid() {
		return uuid;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Titles longer than 8 characters are cut to 8, trimmed and given "..."; "Professor" becomes
	 * "Professo...", and an 8-character title is returned whole.
	 */
	public String getTitle() {
		
		if(title != null && title.length() > 8)
			return title.substring( 0, 8 ).trim() + "...";
		return title;
	}
	
	public String getFullName() {
		return fullName;
	}
	
	/**
	 * Applies the same 8-character cut. A null or empty title becomes "", which leaves a leading
	 * space that attendeeFromJSON trims.
	 */
	public static String getFullName( String title, String firstName, String lastName ) {
        if(title != null && title.length() > 8) {
            title = title.substring(0, 8).trim() + "...";
        }
		return String.format("%s %s %s", TextUtils.isEmpty(title) ? "" : title, firstName, lastName);
	}
	
	public String getFirstName() {
		return firstName;
	}
	

	public String getLastName() {
		return lastName;
	}

	public String getCompany() {
		return company;
	}

	public String getPosition() {
		return position;
	}

	public String getTableImageUrl() {
		return tableImageUrl;
	}

	public String getEtag() {
		return etag;
	}

	public boolean isDetailsFetched() {
		return detailsFetched;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getDetailImageUrl() {
		return detailImageUrl;
	}
	
	public String getAboutMe() {
		return aboutMe;
	}
	
	public String getSurveyAnswerJsonPayload() {
		return surveyAnswerJsonPayload;
	}
	
	public String getTags() {
		return tags;
	}
	
	public String getAboutMyCompany() {
		return aboutMyCompany;
	}

	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return email;
	}

	public List<String> getWebSites() {
		return webSites;
	}

	public String getTwitter() {
		return twitter;
	}

	public String getXing() {
		return xing;
	}

	public String getLinkedInd() {
		return linkedInd;
	}
	
	/**
	 * Takes the first character of each name, so "Anna" and "Berg" give "AB"; a null or empty name
	 * throws and the result is "NO".
	 */
	public String getInitials() {
		try {
			return getFirstName().substring(0, 1).concat(getLastName().substring(0, 1));
		} catch (Exception e) {
			e.printStackTrace();
			return "NO";
		}
		
	}
	
	/**
	 * Skips empty parts and prefixes each name with a space. The title "Dr." gives "Dr. Anna
	 * Berg", but with no title the result is " Anna Berg" with a leading space.
	 */
	public String getAttendeeFullName()
	{
		String concedSpeaker = "";
		if(!TextUtils.isEmpty(getTitle()))
		{
			concedSpeaker = concedSpeaker.concat(getTitle());
		}
		if(!TextUtils.isEmpty(getFirstName()))
		{
			concedSpeaker = concedSpeaker.concat(" " + getFirstName());
		}
		if(!TextUtils.isEmpty(getLastName()))
		{
			concedSpeaker = concedSpeaker.concat(" " + getLastName());
		}
		return concedSpeaker;
	}
	
	
	public Integer getMatchingScore() {
		return matchingScore;
	}
	
	public Integer getJobTitleIndex () {
		return jobTitleIndex;
	}
	
	/**
	 * Tries the detail image, then the plain image, then the table image, then url, and returns
	 * null only when all four are null.
	 */
	public String getBestQualityImagePath() {
		String imagePath = getDetailImageUrl();
		if (imagePath == null) {
			imagePath = getImageUrl();
		}
		
		if (imagePath == null) {
			imagePath = getTableImageUrl();
		}
		
		if (imagePath == null) {
			imagePath = getUrl();
		}
		return imagePath;
	}

	public int getIgnoreCount() {
		return ignoreCount;
	}

	public void setIgnoreCount(int ignoreCount) {
		this.ignoreCount = ignoreCount;
	}

	/**
	 * Replaces the score computed at construction; passing null clears it.
	 */
	public void setMatchingScore(Integer matchingScore) {
		this.matchingScore = matchingScore;
	}

	public void setSurveyAnswerJsonPayload(String surveyAnswerJsonPayload) { this.surveyAnswerJsonPayload = surveyAnswerJsonPayload; }
}
