/*
 * Maps menu icon names to replacement icon names through a static table filled once at class load.
 * Names without an entry pass through unchanged, so callers always get a usable name back.
 */
package com.meldavo.utils;

import java.util.HashMap;
import java.util.Map;

public class MenuIconUtils {

	/**
	 * Keys and values carry no file extension. Several keys share one value: the exhibitors and
	 * person icons both map to "we_profile", and the info and information icons both map to
	 * "we_info".
	 */
	public static Map<String, String> menuIconsMappingWithoutExtension;

	static {
		menuIconsMappingWithoutExtension = new HashMap<String, String>();

		menuIconsMappingWithoutExtension.put(
				"menu_icons_champagne_normal",
				"we_icebreaker");
		menuIconsMappingWithoutExtension.put("menu_icons_documents_normal",
				"we_whitepaper");
		menuIconsMappingWithoutExtension.put("menu_icons_exhibitors_normal",
				"we_profile");
		menuIconsMappingWithoutExtension.put("menu_icons_person_normal",
				"we_profile");
		menuIconsMappingWithoutExtension.put("menu_icons_facebook_normal",
				"we_social_feedback");
		menuIconsMappingWithoutExtension.put("menu_icons_favorites_normal",
				"we_my_event");
		menuIconsMappingWithoutExtension.put("menu_icons_fax_normal",
				"we_phone");
		menuIconsMappingWithoutExtension.put("menu_icons_feedback_normal",
				"we_feedback");
		menuIconsMappingWithoutExtension.put("menu_icons_food_normal",
				"we_dinner");
		menuIconsMappingWithoutExtension.put("menu_icons_inbox_normal",
				"we_mail");
		menuIconsMappingWithoutExtension.put("menu_icons_info_normal", "we_info");
		menuIconsMappingWithoutExtension.put("menu_icons_information_normal", "we_info");
		menuIconsMappingWithoutExtension.put("menu_icons_linkedin_normal",
				"we_social_linkedin");
		menuIconsMappingWithoutExtension.put("menu_icons_map_list",
				"we_list_view");
		menuIconsMappingWithoutExtension.put("menu_icons_matchmaking_normal",
				"we_app_machfinder");
		menuIconsMappingWithoutExtension.put("menu_icons_meetings_normal",
				"we_meeting");
		menuIconsMappingWithoutExtension.put("menu_icons_products_normal",
				"we_reports");
		menuIconsMappingWithoutExtension.put("menu_icons_cityinfo_normal",
				"we_reports");
		menuIconsMappingWithoutExtension.put("menu_icons_networking_ios_normal",
				"we_networking_zone");
		menuIconsMappingWithoutExtension.put("menu_icons_notes_normal",
				"we_edit");
		menuIconsMappingWithoutExtension.put("menu_icons_pen_normal", "we_edit");
		menuIconsMappingWithoutExtension.put("menu_icons_sessions_normal",
				"we_sessions");
		menuIconsMappingWithoutExtension.put("menu_icons_speaker_normal",
				"we_speaker");
		menuIconsMappingWithoutExtension.put("menu_icons_speakers_normal",
				"we_speaker");
		menuIconsMappingWithoutExtension.put("menu_icons_startups_normal",
				"we_startup_lounge");
		menuIconsMappingWithoutExtension.put("menu_icons_tickets_normal",
				"we_ticket");
		menuIconsMappingWithoutExtension.put("menu_icons_update_normal",
				"we_update");
		menuIconsMappingWithoutExtension.put("menu_icons_wifi_normal",
				"we_wifi");
		menuIconsMappingWithoutExtension.put("menu_icons_xing_normal",
				"we_social_xing");
		menuIconsMappingWithoutExtension.put("menu_icons_home_normal",
				"we_home");
		menuIconsMappingWithoutExtension.put("menu_icons_youtube_normal",
				"we_social_youtube");
	}

	/**
	 * Example: "menu_icons_wifi_normal" returns "we_wifi", while "menu_icons_wifi_pressed" returns
	 * itself. A null argument is not found, so null is returned.
	 */
	public static String getIconFileName(String iconNameWithoutExtension) {
		String result = null;
		if (menuIconsMappingWithoutExtension
				.containsKey(iconNameWithoutExtension)) {
			result = menuIconsMappingWithoutExtension.get(iconNameWithoutExtension);
		}

		// Besides unknown names, this also covers a key mapped to null, which the static block
		// never adds.
		if (result == null) {
			return iconNameWithoutExtension;
		}

		return result;
	}

}
