package com.meldavo.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.meldavo.LocalizationManager;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class MeglinkUtils {

	/**
	 * Returns null for null input or when there is no '?'. It splits on '&' and then on '=', so
	 * "x?a=1&b" gives {a=1, b=""}, a duplicate key keeps its last value, and a link ending in '?'
	 * yields one entry with an empty key. Values are not URL-decoded.
	 */
	public static Hashtable<String, String> getMegLinkParameters(String meglink) {
		Hashtable<String, String> result = new Hashtable<String, String>();
		if (meglink == null) {
			return null;
		}

		int index = meglink.indexOf('?');
		if (index == -1) {
			return null;
		}

		String parameters = meglink.substring(index + 1);
		String[] pairs = parameters.split("&");
		for (String pair : pairs) {
			String[] p = pair.split("=");
			result.put(p[0], p.length > 1 ? p[1] : "");
		}

		return result;
	}

	public static String getEventIdentifierFromMeglink(String meglink) {

		String result = "";

		if (meglink != null) {

			String cmeglink = constructMeglinkWithEventIdentifier(meglink);

			// substring(0, indexOf("/") + 2) spans the scheme through "//". Because replace
			// removes every occurrence of that text, the removal is not limited to the front.
			if (cmeglink.startsWith("meg-")) {
				// remove prefix
				cmeglink = cmeglink.replace(
						cmeglink.substring(0, cmeglink.indexOf("/") + 2), "");
			}

			if (cmeglink.startsWith("meglink")) {
				// remove prefix
				cmeglink = cmeglink.replace(
						cmeglink.substring(0, cmeglink.indexOf("/") + 2), "");
			}

			if (cmeglink.contains("events")) {
				// remove events key
				cmeglink = cmeglink.replace("events/", "");
			}

			StringTokenizer tkn = new StringTokenizer(cmeglink, "/");
			result = tkn
					.nextToken(); // first token is the event identifier
		}

		return result;

	}

	public static String constructMeglinkWithEventIdentifier(String meglink) {
		if (meglink != null) {

			if (!meglink.startsWith("meglink")
					&& !meglink.startsWith("meg-")) {
				meglink = "meglink://" + meglink;
			}

			// replace meg to meglink
			if (meglink.startsWith("meg-")
					&& !meglink.contains("meglink")) {
				meglink = meglink.replace(
						meglink.substring(0, meglink.indexOf("/") + 2),
						"meglink://");
			}

			// meg prefix in front of a meglink
			if (meglink.startsWith("meg-")
					&& meglink.contains("meglink")) {
				// remove prefix
				meglink = meglink.replace(
						meglink.substring(0, meglink.indexOf("/") + 2), "");
			}

			if ((meglink.startsWith("meglink://") && !meglink
					.contains("meglink://events"))
					|| (meglink.startsWith("meg-") && !meglink
							.contains("meglink://events"))) {
				// get current event identifier
				Event currentEvent = EventsManager.getInstance()
						.getCurrentEvent();
				// When no event is current, the first entry of getEvents() supplies the
				// identifier.
				String eventIdentifier = currentEvent != null ? currentEvent
						.getIdentifier() : EventsManager.getInstance()
						.getEvents().get(0).getIdentifier();

				// construct meglink
				String newMeglinkPath = "meglink://events/" + eventIdentifier + "/";
				meglink = meglink.replace("meglink://",
						newMeglinkPath);
			}

		}

		return meglink;
	}

	public static DatabaseEntityAliases getDatabaseEntityAliasFromMeglink(
			String meglink) {
		DatabaseEntityAliases result = DatabaseEntityAliases.NONE;
		try {

			// remove if last "/"
			String cleanedUpMeglink = removeLastSlashFromMeglink(meglink);

			if (cleanedUpMeglink != null) {
				// drop the last path segment
				String tempMeglink = cleanedUpMeglink.replace(cleanedUpMeglink
						.substring(cleanedUpMeglink.lastIndexOf("/"),
								cleanedUpMeglink.length()), "");

				String ext = tempMeglink.substring(
						tempMeglink.lastIndexOf("/") + 1, tempMeglink.length());

				result = DatabaseEntityHelper.resolveToDatabaseEntity(ext);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Removes at most one slash, so "a//" becomes "a/". Null and empty input come back unchanged.
	 */
	public static String removeLastSlashFromMeglink(String meglink) {
		if (meglink != null && meglink.length() > 0) {
			if (meglink
					.substring(meglink.length() - 1, meglink.length())
					.equals("/")) {
				meglink = meglink.substring(0, meglink.length() - 1);
			}
		}

		return meglink;
	}

	public static String getActionFromMeglink(String meglink) {
		String result = "";
		try {
			// remove if last "/"
			String cleanedUpMeglink = removeLastSlashFromMeglink(meglink);

			if (cleanedUpMeglink != null) {
				result = cleanedUpMeglink.substring(
						cleanedUpMeglink.lastIndexOf("/") + 1,
						cleanedUpMeglink.length());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static String getUuidFromDetailViewMeglink(String meglink) {
		String result = "";

		// remove if last "/"
		String cleanedUpMeglink = removeLastSlashFromMeglink(meglink);

		if (cleanedUpMeglink != null) {
			try {
				result = cleanedUpMeglink.substring(
						cleanedUpMeglink.lastIndexOf("/") + 1,
						cleanedUpMeglink.length());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	public static String getSurveyFromDetailViewMeglink(String meglink) {

		String result = "";

		// remove if last "/"
		String cleanedUpMeglink = removeLastSlashFromMeglink(meglink);

		if (cleanedUpMeglink != null) {
			try {
				result = cleanedUpMeglink.substring(0,
						cleanedUpMeglink.lastIndexOf("/"));
				result = cleanedUpMeglink.substring(0,
						result.lastIndexOf("/"));
				result = cleanedUpMeglink.substring(
						result.lastIndexOf("/") + 1, result.length());

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;

	}

	public static String reconstructMeglinkWithParametersFromUri(Uri data) {

		String eventIdentifier = data
				.getQueryParameter("eventIdentifier");
		String service = data
				.getQueryParameter("service");
		String redirectScreen = data
				.getQueryParameter("redirectScreen");
		String oauthToken = data
				.getQueryParameter("oauth_token");
		String oauthVerifier = data
				.getQueryParameter("oauth_verifier");
		String code = data
				.getQueryParameter("code");
		String redirectMeglink = data
				.getQueryParameter("redirectMeglink");

		String meglinkPrefix = null;

		if (EventsManager.getInstance().getCurrentEvent() != null) {
			meglinkPrefix = "meglink://events/" + "%s/networking/%s";
			meglinkPrefix = String.format(meglinkPrefix, eventIdentifier,
					redirectScreen);
		} else {
			meglinkPrefix = "meglink://networking/" + redirectScreen;
		}

		String meglink = "%s?eventIdentifier=%s&redirectScreen=%s&service=%s&oauth_token=%s&oauth_verifier=%s&redirectMeglink=%s&authorizationCode=%s";

		// substitute parameters
		meglink = String.format(meglink, meglinkPrefix, eventIdentifier,
				redirectScreen, service, oauthToken, oauthVerifier,
				redirectMeglink, code);

		return meglink;

	}

	/**
	 * A non-empty transitionTitle always wins. Only a null or empty title with a non-null alias is
	 * replaced. For example, (BOOTH, "") gives the exhibitors string, while (BOOTH, "Stands")
	 * stays "Stands". Unlisted aliases keep the original value.
	 */
	public static String getTitleForEntity(DatabaseEntityAliases entityAlias,
			String transitionTitle) {

		String result = transitionTitle;
		if (entityAlias != null && TextUtils.isEmpty(result)) {

			switch (entityAlias) {

			// landing screen - menu sections
			case SESSION: {
				// sessions
				result = LocalizationManager
						.getString("menu_section_your_event_sessions");
				break;
			}
			case PERSON:
			case PEOPLE: {
				// speakers
				result = LocalizationManager
						.getString("menu_section_your_event_speakers");
				break;
			}
			case TOP_SPONSOR:
			case BOOTH: {
				// exhibitors
				result = LocalizationManager
						.getString("menu_section_your_event_exhibitors");
				break;
			}
			case LOCATION:
			case SESSION_LOCATION:
			case MAP: {
				// maps
				result = LocalizationManager
						.getString("menu_section_your_event_maps");
				break;
			}
			case MY_FAVORITES:
			case MY_FAVORITES_ONLY:
			case MY_NOTES_FAVORITES: {
				// favorites
				result = LocalizationManager
						.getString("menu_section_your_event_favorites");
				break;
			}
			case MY_NOTES_ONLY: {
				// notes
				result = LocalizationManager
						.getString("menu_section_your_event_notes");
				break;
			}
			case PRODUCT_CATEGORY: {
				// product categories
				result = LocalizationManager
						.getString("menu_section_your_event_categories");
				break;
			}
			case PRODUCT_SPECIAL:
			case PRODUCT: {
				// products
				result = LocalizationManager
						.getString("menu_section_your_event_products");
				break;
			}
			case BRAND: {
				// brands
				result = LocalizationManager
						.getString("menu_section_your_event_brands");
				break;
			}
			case DOCUMENT: {
				// documents
				result = LocalizationManager
						.getString("menu_section_your_event_documents");
				break;
			}
			default:
				break;
			}

		}

		return result;
	}

}
