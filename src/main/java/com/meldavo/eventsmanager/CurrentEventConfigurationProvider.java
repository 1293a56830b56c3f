package com.meldavo.eventsmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.leanback.graphics.FitWidthBitmapDrawable;

import com.meldavo.R;
import com.meldavo.eventsmanager.configurations.AnalyticsConfiguration;
import com.meldavo.eventsmanager.configurations.BottomBannerAdsConfiguration;
import com.meldavo.eventsmanager.configurations.DataConfiguration;
import com.meldavo.eventsmanager.configurations.DetailScreensConfiguration;
import com.meldavo.eventsmanager.configurations.EulaScreenConfiguration;
import com.meldavo.eventsmanager.configurations.GeneralConfiguration;
import com.meldavo.eventsmanager.configurations.HomeScreenConfiguration;
import com.meldavo.eventsmanager.configurations.LoadingScreenConfiguration;
import com.meldavo.eventsmanager.configurations.MapsConfiguration;
import com.meldavo.eventsmanager.configurations.MenuConfiguration;
import com.meldavo.eventsmanager.configurations.PasswordsConfiguration;
import com.meldavo.eventsmanager.configurations.SessionsScreenConfiguration;
import com.meldavo.eventsmanager.configurations.SessionsTimetableScreenConfiguration;
import com.meldavo.eventsmanager.configurations.SplashScreenConfiguration;
import com.meldavo.eventsmanager.configurations.TableBannerAdsConfiguration;
import com.meldavo.eventsmanager.configurations.TitlebarAdsConfiguration;
import com.meldavo.eventsmanager.configurations.WelcomeVideoConfiguration;
import com.meldavo.menu.MenuSection;
import com.meldavo.menu.MenuShortcutItem;
import com.meldavo.utils.Utils;

import java.io.File;
import java.util.ArrayList;

import jp.wasabeef.blurry.internal.Blur;
import jp.wasabeef.blurry.internal.BlurFactor;

/**
 * This provides a set of public methods for convenient access to
 * EventConfigurations for the currently loaded Event in the EventsManager.
 * 
 */
public class CurrentEventConfigurationProvider {

	/**
	 * Cache for the blurred loading screen drawable. It is static, so every caller in the process
	 * shares it, and only getLoadingScreenImage(Context) rebuilds it.
	 */
	private static FitWidthBitmapDrawable flurriedBitmap;
	/**
	 * The event the cached drawable was built for. It is compared with equals against the
	 * manager's current event, so an equal event instance reuses the cache.
	 */
	private static Event currentEvent;

	/**
	 * @return A string representing the default language's ID (ie: 'en', 'de',
	 *         etc)
	 */
	public static String getDefaultLanguageId() {
		// Null when no event is current. Callers choosing a language must supply their own
		// fallback.
		String defaultLanguageId = null;
		// Every getter here follows this pattern. With no current event it returns the literal
		// default set just above; otherwise it returns the value from the configuration stored
		// under the given key. The cast assumes the key holds that configuration type: a missing
		// entry makes the chained call throw NullPointerException, and a different type throws
		// ClassCastException. The current event is fetched again after the null check, so the
		// check only covers it if it is not cleared in between.
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			defaultLanguageId = ((DataConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_data"))
					.getDefaultLanguage();
		}
		return defaultLanguageId;
	}

	/**
	 * @return A string representing the Google Analytics key.
	 */
	public static String getGoogleAnalyticsKey() {
		// Null when no event is current.
		String googleAnalyticsKey = null;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			googleAnalyticsKey = ((AnalyticsConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_analytics"))
					.getGoogleAnalyticsKey();
		}
		return googleAnalyticsKey;
	}

	/**
	 * @return A bitmap representing the bottom banner ads image.
	 */
	public static Bitmap getBottomBannerAdsImage() {
		// Null when no event is current. isBottomBannerAdsEnabled reports false in the same case.
		Bitmap bottomBannerAdsImage = null;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			bottomBannerAdsImage = ((BottomBannerAdsConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_bottom_banner_ads"))
					.getImage();
		}
		return bottomBannerAdsImage;
	}

	/**
	 * @return A string representing the bottom banner ads link.
	 */
	public static String getBottomBannerAdsLink() {
		String bottomBannerAdsLink = null;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			bottomBannerAdsLink = ((BottomBannerAdsConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_bottom_banner_ads"))
					.getLink();
		}
		return bottomBannerAdsLink;
	}

	/**
	 * @return True if bottom banner ads are enabled, false otherwise.
	 */
	public static boolean isBottomBannerAdsEnabled() {
		boolean isBottomBannerAdsEnabled = false;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			isBottomBannerAdsEnabled = ((BottomBannerAdsConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_bottom_banner_ads"))
					.isEnabled();
		}
		return isBottomBannerAdsEnabled;
	}

	/**
	 * @return True if section header shading is enabled, false otherwise.
	 */
	public static boolean isSectionHeaderShadingEnabled() {

		// Defaults to true with no current event, unlike most flags here, which default to false.
		boolean isSectionHeaderShadingEnabled = true;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			isSectionHeaderShadingEnabled = ((DetailScreensConfiguration) EventsManager
					.getInstance()
					.getCurrentEvent()
					.getConfiguration("android_detail_screens"))
					.isSectionHeaderShadingEnabled();

		}
		return isSectionHeaderShadingEnabled;
	}

	/**
	 * @return True if showing the description in webview screens is enabled,
	 *         false otherwise.
	 */
	public static boolean isShowDescriptionInWebviewEnabled() {
		// Also defaults to true with no current event.
		boolean isShowDescriptionInWebviewEnabled = true;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			isShowDescriptionInWebviewEnabled = ((DetailScreensConfiguration) EventsManager
					.getInstance()
					.getCurrentEvent()
					.getConfiguration("android_detail_screens"))
					.isShowDescriptionInWebviewEnabled();
		}
		return isShowDescriptionInWebviewEnabled;
	}

	/**
	 * @return The default menu pieces for the detail screen.
	 */
	public static String[] getDetailScreensMoreTabs() {
		String[] results;

		// A fixed list that does not depend on the current event. No configuration is read, so
		// every event gets the same tabs.
		String menuPieces = "description, contact_details";
		results = Utils.toSegmentsArray(menuPieces);

		return results;
	}

	/**
	 * @return An array of detail screen's location tabs configurations.
	 */
	public static String[] getDetailScreensLocationTabs() {
		// An empty array, not null, when no event is current, so callers can iterate without a
		// check. The other tab getters below share this default.
		String[] locationTabs = new String[] {};
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			locationTabs = ((DetailScreensConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_detail_screens"))
					.getLocationTabs();
		}
		return locationTabs;
	}

	/**
	 * @return An array of detail screen's attendees tabs configurations.
	 */
	public static String[] getDetailScreensAttendeesTabs() {
		String[] attendeesTabs = new String[] {};
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			attendeesTabs = ((DetailScreensConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_detail_screens"))
					.getAttendeesTabs();
		}
		return attendeesTabs;
	}

	/**
	 * @return An array of detail screen's session tabs configurations.
	 */
	public static String[] getDetailScreensSessionTabs() {
		String[] sessionTabs = new String[] {};
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			sessionTabs = ((DetailScreensConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_detail_screens"))
					.getSessionTabs();
		}
		return sessionTabs;
	}

	/**
	 * @return An array of detail screen's product tabs configurations.
	 */
	public static String[] getDetailScreensProductTabs() {
		String[] productTabs = new String[] {};
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			productTabs = ((DetailScreensConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_detail_screens"))
					.getProductTabs();
		}
		return productTabs;
	}

	/**
	 * @return An array of detail screen's person tabs configurations.
	 */
	public static String[] getDetailScreensPersonTabs() {
		String[] personTabs = new String[] {};
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			personTabs = ((DetailScreensConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_detail_screens"))
					.getPersonTabs();
		}
		return personTabs;
	}

	/**
	 * @return An array of detail screen's exhibitor tabs configurations.
	 */
	public static String[] getDetailScreensExhibitorTabs() {
		String[] exhibitorTabs = new String[] {};
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			exhibitorTabs = ((DetailScreensConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_detail_screens"))
					.getExhibitorTabs();
		}
		return exhibitorTabs;
	}

	/**
	 * @return A string representing the EULA file path.
	 */
	public static String getEulaFilePath() {
		String eulaFilePath = null;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			// Null with no event or when the package holds no eula.html.
			File eulaFile = ((EulaScreenConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_eula_screen")).getFile();
			eulaFilePath = eulaFile != null ? eulaFile.getPath() : null;
		}
		return eulaFilePath;
	}

	/**
	 * @return True if EULA is enabled.
	 */
	public static boolean isEulaEnabled() {
		boolean eulaEnabled = false;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			eulaEnabled = ((EulaScreenConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_eula_screen"))
					.isEnabled();
		}
		return eulaEnabled;
	}

	/**
	 * @return A string representing this event's display name.
	 */
	public static String getEventDisplayName() {
		String eventDisplayName = "";
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			eventDisplayName = ((GeneralConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_general"))
					.getDisplayName();
			// A null or empty configured display name falls back to the event's list item title.
			// With no current event the result is the empty string rather than null.
			if (TextUtils.isEmpty(eventDisplayName)) {
				eventDisplayName = EventsManager.getInstance()
						.getCurrentEvent().getListItemTitleText();
			}
		}
		return eventDisplayName;
	}

	/**
	 * @return A bitmap representing this event's icon.
	 */
	public static Bitmap getEventIcon() {
		Bitmap eventIcon = null;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			eventIcon = ((GeneralConfiguration) EventsManager.getInstance()
					.getCurrentEvent()
					.getConfiguration("android_general"))
					.getEventIcon();
		}
		return eventIcon;
	}

	/**
	 * @return A string representing this event's icon path.
	 */
	public static String getEventIconFilePath() {
		// Null when no event is current. getEventIcon returns the decoded image from the same
		// configuration.
		String eventIcon = null;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			eventIcon = ((GeneralConfiguration) EventsManager.getInstance()
					.getCurrentEvent()
					.getConfiguration("android_general"))
					.getEventIconFilePath();
		}
		return eventIcon;
	}

	/**
	 * @return An integer representing this event's font color.
	 */
	public static int getEventFontColor() {
		// parseColor with six hex digits assumes full alpha, so "#ffffff" becomes 0xFFFFFFFF,
		// opaque white.
		int eventFontColor = Color.parseColor("#ffffff");
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			eventFontColor = ((GeneralConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_general"))
					.getFontColor();
		}
		return eventFontColor;
	}

	/**
	 * @return An integer representing this event's background color.
	 */
	public static int getEventBackgroundColor() {
		int eventBackgroundColor = Color.parseColor("#ffffff");
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			eventBackgroundColor = ((GeneralConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_general"))
					.getBackgroundColor();
		}
		return eventBackgroundColor;
	}

	/**
	 * @return An integer representing this event's secondary color.
	 */
	public static int getEventSecondaryColor() {
		int eventSecondaryColor = Color.parseColor("#f6ce3c");
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			eventSecondaryColor = ((GeneralConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_general"))
					.getSecondaryColor();
		}
		return eventSecondaryColor;
	}

	/**
	 * @return An integer representing this event's primary color.
	 */
	public static int getEventPrimaryColor() {
		int eventPrimaryColor;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			eventPrimaryColor = ((GeneralConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_general"))
					.getPrimaryColor();
		} else {
			// With no current event, the manager's own primary color is used rather than a fixed
			// literal. getEventPrimaryColorString falls back to "#f6ce3c" instead, so the int and
			// string forms can disagree when no event is loaded.
			eventPrimaryColor = EventsManager.getInstance().getPrimaryColor();
		}
		return eventPrimaryColor;
	}

	/**
	 * @return A string representing this event's primary color.
	 */
	public static String getEventPrimaryColorString() {
		// Fixed text default used only when no event is current. It matches the secondary color's
		// int default, not necessarily the manager's primary color.
		String eventPrimaryColor = "#f6ce3c";
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			eventPrimaryColor = ((GeneralConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_general"))
					.getPrimaryColorString();
		}
		return eventPrimaryColor;
	}

	/**
	 * @return A string representing this event's Seroki link.
	 */
	public static String getSerokiLink() {
		String serokiLink = null;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			serokiLink = ((GeneralConfiguration) EventsManager.getInstance()
					.getCurrentEvent()
					.getConfiguration("android_general"))
					.getSerokiUrl();
		}
		return serokiLink;
	}

	/**
	 * @return True if NGN MyPlan sync is enabled, false otherwise.
	 */
	public static boolean isNGNSyncEnabled() {
		boolean isNGNMyPlanSyncEnabled = false;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			isNGNMyPlanSyncEnabled = ((GeneralConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_general"))
					.isNgnMyplanSyncEnabled();
		}
		return isNGNMyPlanSyncEnabled;
	}

	/**
	 * @return True if news list icons are enabled, false otherwise.
	 */
	public static boolean isNewsListIconsEnabled() {
		boolean isNewsListIconsEnabled = false;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			// Backed by the general configuration's RSS images flag.
			isNewsListIconsEnabled = ((GeneralConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_general"))
					.isRssImagesEnabled();
		}
		return isNewsListIconsEnabled;
	}

	/**
	 * @return True if searching in description is enabled, false otherwise.
	 */
	public static boolean isSearchInDescriptionsEnabled() {
		// Defaults to true with no current event. The same holds for the document icons, favorites
		// filter, exhibitor location filter and networking flags below.
		boolean isSearchInDescriptionsEnabled = true;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			isSearchInDescriptionsEnabled = ((GeneralConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_general"))
					.isSearchInDescriptionsEnabled();
		}
		return isSearchInDescriptionsEnabled;
	}

	/**
	 * @return True if document list icons are enabled, false otherwise.
	 */
	public static boolean isDocumentListIconsEnabled() {
		boolean isDocumentListIconsEnabled = true;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			isDocumentListIconsEnabled = ((GeneralConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_general"))
					.isDocumentsListIconsEnabled();
		}
		return isDocumentListIconsEnabled;
	}

	/**
	 * @return True if delete favorites is enabled, false otherwise.
	 */
	public static boolean isDeleteFavoritesEnabled() {
		boolean isDeleteFavoritesEnabled = false;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			isDeleteFavoritesEnabled = ((GeneralConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_general"))
					.isDeleteMyFavoritesEnabled();
		}
		return isDeleteFavoritesEnabled;
	}

	/**
	 * @return A bitmap representing this event's logo for the main menu.
	 */
	public static Bitmap getMainMenuEventImage() {
		Bitmap mainMenuEventImage = null;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			mainMenuEventImage = ((GeneralConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_general"))
					.getMainMenuLogoImage();
		}
		return mainMenuEventImage;
	}

	/**
	 * @return True if favorites list filters are enabled, false otherwise.
	 */
	public static boolean isFavoritesFilterEnabled() {
		boolean isFavoritesFilterEnabled = true;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			isFavoritesFilterEnabled = ((GeneralConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_general"))
					.isFavoritesFilterEnabled();
		}
		return isFavoritesFilterEnabled;
	}

	/**
	 * @return An array of strings representing the favorites list tabs order.
	 */
	public static String[] getFavoritesListTabsOrderArray() {
		// An empty array when no event is current.
		String[] favoritesListTabsOrderArray = new String[] {};
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			favoritesListTabsOrderArray = ((GeneralConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_general"))
					.getFavoritesListTabsOrderArray();
		}
		return favoritesListTabsOrderArray;
	}

	/**
	 * @return True if exhibitor location filtering is enabled, false
	 *         otherwise.
	 */
	public static boolean isExhibitorLocationFilterEnabled() {
		boolean isExhibitorLocationFilterEnabled = true;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			isExhibitorLocationFilterEnabled = ((GeneralConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_general"))
					.isExhibitorLocationFilterEnabled();
		}
		return isExhibitorLocationFilterEnabled;
	}

	/**
	 * @return True if networking meetings are enabled, false otherwise.
	 */
	public static boolean isNetworkingMeetingsEnabled() {
		boolean isNetworkingMeetingsEnabled = true;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			isNetworkingMeetingsEnabled = ((GeneralConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_general"))
					.isNetworkingMeetingsEnabled();
		}
		return isNetworkingMeetingsEnabled;
	}

	/**
	 * @return True if networking messages are enabled, false otherwise.
	 */
	public static boolean isNetworkingMessagesEnabled() {
		boolean isNetworkingMessagesEnabled = true;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			isNetworkingMessagesEnabled = ((GeneralConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_general"))
					.isNetworkingMessagesEnabled();
		}
		return isNetworkingMessagesEnabled;
	}

	/**
	 * @return An arraylist of MenuShortcutItems for the home screen shortcuts.
	 */
	public static ArrayList<MenuShortcutItem> getHomeJson() throws Exception {
		// An empty list when no event is current. The declared Exception can come only from the
		// configuration's getShortcuts call.
		ArrayList<MenuShortcutItem> shortcuts = new ArrayList<MenuShortcutItem>();
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			shortcuts = ((HomeScreenConfiguration) EventsManager.getInstance()
					.getCurrentEvent()
					.getConfiguration("android_home_screen"))
					.getShortcuts();
		}
		return shortcuts;
	}

	/**
	 * @return An integer representing the background color for the home screen
	 *         shortcuts.
	 */
	public static int getHomeScreenShortcutsBackgroundColor() {
		// "#000000" parses to 0xFF000000, opaque black. The string getter below keeps the same
		// default in text form.
		int shortcutsBackgroundColor = Color.parseColor("#000000");
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			shortcutsBackgroundColor = ((HomeScreenConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_home_screen"))
					.getShortcutsBackgroundColor();
		}
		return shortcutsBackgroundColor;
	}

	/**
	 * @return A string representing the background color for the home screen
	 *         shortcuts.
	 */
	public static String getHomeScreenShortcutsBackgroundColorString() {
		// Matches the int default above, so both forms agree when no event is current.
		String shortcutsBackgroundColor = "#000000";
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			shortcutsBackgroundColor = ((HomeScreenConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_home_screen"))
					.getShortcutsBackgroundColorString();
		}
		return shortcutsBackgroundColor;

	}

	/**
	 * @return An integer representing the foreground color for the home screen
	 *         shortcuts.
	 */
	public static int getHomeScreenShortcutsForegroundColor() {
		// Case does not matter to parseColor: "#FFFFFF" gives the same 0xFFFFFFFF as "#ffffff".
		int shortcutsForegroundColor = Color.parseColor("#FFFFFF");
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			shortcutsForegroundColor = ((HomeScreenConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_home_screen"))
					.getShortcutsForegroundColor();
		}
		return shortcutsForegroundColor;
	}

	/**
	 * @return A string representing the foreground color for the home screen
	 *         shortcuts.
	 */
	public static String getHomeScreenShortcutsForegroundColorString() {
		// Text form of the int default above; it is returned as is, without normalizing case.
		String shortcutsForegroundColor = "#FFFFFF";
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			shortcutsForegroundColor = ((HomeScreenConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_home_screen"))
					.getShortcutsForegroundColorString();
		}
		return shortcutsForegroundColor;
	}

	/**
	 * @return An integer representing the background color for the Home screen.
	 */

	public static int getHomeScreenBackgroundColor() {
		int screenBackgroundColor = Color.parseColor("#ffffff");
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			screenBackgroundColor = ((HomeScreenConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_home_screen"))
					.getBackgroundColor();
		}
		return screenBackgroundColor;
	}

	/**
	 * @return A string representing the background color for the Home screen.
	 */
	public static String getHomeScreenBackgroundColorString() {
		String screenBackgroundColor = "#ffffff";
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			screenBackgroundColor = ((HomeScreenConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_home_screen"))
					.getBackgroundColorString();
		}
		return screenBackgroundColor;
	}

	/**
	 * @return A bitmap representing the Home event's logo image.
	 */
	public static Bitmap getHomeScreenEventImage() {
		Bitmap eventImage = null;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			eventImage = ((HomeScreenConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_home_screen"))
					.getEventLogoImage();
		}
		return eventImage;
	}

	/**
	 * @return An integer representing the exhibitor info bottom text color for
	 *         maps.
	 */
	public static int getMapExhibitorInfoBottomTextColor() {
		int exhibitorInfoBottomTextColor = Color.parseColor("#ffffff");
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			// The bottom text uses the configuration's location color, and the top text getter
			// below uses the title color. Both default to opaque white.
			exhibitorInfoBottomTextColor = ((MapsConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_maps"))
					.getExhibitorInfoLocationColor();
		}
		return exhibitorInfoBottomTextColor;
	}

	/**
	 * @return An integer representing the exhibitor info top text color for
	 *         maps.
	 */
	public static int getMapExhibitorInfoTopTextColor() {
		int exhibitorInfoTopTextColor = Color.parseColor("#ffffff");
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			// Backed by the configuration's title color.
			exhibitorInfoTopTextColor = ((MapsConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_maps"))
					.getExhibitorInfoTitleColor();
		}
		return exhibitorInfoTopTextColor;
	}

	/**
	 * @return True if exhibitor info is enabled, false otherwise.
	 */
	public static boolean isMapExhibitorInfoEnabled() {
		boolean isExhibitorInfoEnabled = false;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			isExhibitorInfoEnabled = ((MapsConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_maps"))
					.isExhibitorInfoEnabled();
		}
		return isExhibitorInfoEnabled;
	}

	/**
	 * @return True if exhibitor logos are enabled, false otherwise.
	 */
	public static boolean isMapExhibitorLogosEnabled() {
		boolean isExhibitorLogosEnabled = false;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			isExhibitorLogosEnabled = ((MapsConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_maps"))
					.isExhibitorLogoEnabled();
		}
		return isExhibitorLogosEnabled;
	}

	/**
	 * @return An integer representing the zoom level for exhibitor logos that
	 *         are shown.
	 */
	public static int getMapExhibitorLogoZoomLevel() {
		// Zoom level used only when no event is current.
		int exhibitorLogoZoomLevel = 10;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			exhibitorLogoZoomLevel = ((MapsConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_maps"))
					.getExhibitorLogoZoomLevel();
		}
		return exhibitorLogoZoomLevel;
	}

	/**
	 * @return True if this event favorites are enabled on maps.
	 */
	public static boolean isMapFavoritesEnabled() {
		boolean isFavoritesEnabled = false;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			isFavoritesEnabled = ((MapsConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_maps"))
					.isFavoritesEnabled();
		}
		return isFavoritesEnabled;
	}

	/**
	 * @return True if showing the Favorite Map Navigation is enabled.
	 */
	public static boolean isFavoritesNavigationEnabled() {
		boolean isFavoritesNavigationEnabled = false;
		if (EventsManager.getInstance().getCurrentEvent() == null) {
			return isFavoritesNavigationEnabled;
		}
		EventConfiguration curConf = EventsManager.getInstance()
				.getCurrentEvent()
				.getConfiguration("android_maps");
		// This is the only getter that tolerates a missing "android_maps" entry; in that case it
		// returns false instead of throwing.
		if (curConf != null) {
			isFavoritesNavigationEnabled = ((MapsConfiguration) curConf)
					.isFavoritesNavigationEnabled();
		}
		return isFavoritesNavigationEnabled;
	}

	/**
	 * @return Whether the current event's "android_maps" configuration enables map navigation.
	 */
	public static boolean isMapNavigationEnabled() {
		if (EventsManager.getInstance().getCurrentEvent() == null) {
			return false;
		}
		EventConfiguration curConf = EventsManager.getInstance()
				.getCurrentEvent()
				.getConfiguration("android_maps");
		return curConf != null && ((MapsConfiguration) curConf).isNavigationEnabled();
	}

	/**
	 * @return An array of MenuSection representing the menu sections.
	 */
	public static ArrayList<MenuSection> getMenuJson() throws Exception {
		// Returns null, not an empty list, when no event is current, so callers must null-check.
		// getHomeJson returns an empty list in the same case.
		ArrayList<MenuSection> menuSections = null;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			menuSections = ((MenuConfiguration) EventsManager.getInstance()
					.getCurrentEvent()
					.getConfiguration("android_menu"))
					.getMenuSections();

		}
		return menuSections;
	}

	/**
	 * @return An integer representing the version of the given menu.
	 */
	public static int getMenuVersion() {
		// 0 when no event is current.
		int version = 0;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			version = ((MenuConfiguration) EventsManager.getInstance()
					.getCurrentEvent()
					.getConfiguration("android_menu")).getVersion();
		}
		return version;
	}

	/**
	 * @return True if documents password is case sensitive.
	 */
	public static boolean isDocumentsPasswordCaseSensitiveEnabled() {
		// With no current event, case-insensitive is assumed.
		boolean isDocumentsPasswordCaseSensitive = false;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			isDocumentsPasswordCaseSensitive = ((PasswordsConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_passwords"))
					.isDocumentsPasswordCaseSensitive();
		}
		return isDocumentsPasswordCaseSensitive;
	}

	/**
	 * @return A strings representing the documents password.
	 */
	public static String getDocumentsPasswordValue() {
		// Null when no event is current. Callers comparing an entered password must handle null.
		String documentsPassword = null;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			documentsPassword = ((PasswordsConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_passwords"))
					.getDocumentsPasswordValue();
		}
		return documentsPassword;
	}

	/**
	 * @return True if documents password is enabled.
	 */
	public static boolean isDocumentsPasswordEnabled() {
		boolean isDocumentsPasswordEnabled = false;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			isDocumentsPasswordEnabled = ((PasswordsConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_passwords"))
					.isDocumentsPasswordEnabled();
		}
		return isDocumentsPasswordEnabled;
	}

	/**
	 * @return A strings representing the event password.
	 */
	public static String getEventPasswordValue() {
		// Null when no event is current, while isEventPasswordEnabled reports false in that case.
		String eventPassword = null;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			eventPassword = ((PasswordsConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_passwords"))
					.getEventPasswordValue();
		}
		return eventPassword;
	}

	/**
	 * @return True if event password is case sensitive.
	 */
	public static boolean isEventPasswordCaseSensitiveEnabled() {
		boolean isEventPasswordCaseSensitive = false;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			isEventPasswordCaseSensitive = ((PasswordsConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_passwords"))
					.isEventPasswordCaseSensitive();
		}
		return isEventPasswordCaseSensitive;
	}

	/**
	 * @return True if event password is enabled.
	 */
	public static boolean isEventPasswordEnabled() {
		boolean isEventPasswordEnabled = false;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			isEventPasswordEnabled = ((PasswordsConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_passwords"))
					.isEventPasswordEnabled();
		}
		return isEventPasswordEnabled;
	}

	/**
	 * @return True if ordering sessions by title is enabled.
	 */
	public static boolean isSessionOrderByTitleEnabled() {
		boolean isSessionOrderByTitleEnabled = false;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			isSessionOrderByTitleEnabled = ((SessionsScreenConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_sessions_screen"))
					.isOrderByTitleEnabled();
		}
		return isSessionOrderByTitleEnabled;
	}

	/**
	 * @return An integer representing the session reminder interval.
	 */
	public static int getSessionReminderInterval() {
		// 0 when no event is current. Units follow the configuration's reminder duration.
		int sessionReminderInterval = 0;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			sessionReminderInterval = ((SessionsScreenConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_sessions_screen"))
					.getReminderDuration();
		}
		return sessionReminderInterval;
	}

	/**
	 * @return True if session reminders are enabled.
	 */
	public static boolean isSessionRemindersEnabled() {
		boolean isSessionRemindersEnabled = false;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			isSessionRemindersEnabled = ((SessionsScreenConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_sessions_screen"))
					.isReminderEnabled();
		}
		return isSessionRemindersEnabled;
	}

	/**
	 * @return True if showing subsessions by location is enabled.
	 */
	public static boolean isShowSubsessionsInLocationEnabled() {
		boolean isShowSubsessionsInLocationEnabled = false;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			isShowSubsessionsInLocationEnabled = ((SessionsScreenConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_sessions_screen"))
					.isShowSubsessionsInLocationEnabled();
		}
		return isShowSubsessionsInLocationEnabled;

	}

	/**
	 * @return True if showing star in sessions list is enabled.
	 */
	public static boolean isShowStarInListEnabled() {
		boolean isShowStarInListEnabled = false;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			isShowStarInListEnabled = ((SessionsScreenConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_sessions_screen"))
					.isShowStarInListEnabled();
		}
		return isShowStarInListEnabled;

	}

	/**
	 * @return True if showing speakers in sessions list is enabled.
	 */
	public static boolean isShowSpeakersInListEnabled() {
		boolean isShowSpeakersInListEnabled = false;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			isShowSpeakersInListEnabled = ((SessionsScreenConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_sessions_screen"))
					.isShowSpeakersInListEnabled();
		}
		return isShowSpeakersInListEnabled;

	}

	/**
	 * @return True if showing date selector in the sessions screen is enabled.
	 */
	public static boolean isShowDateSelectorEnabled() {
		// The date selector defaults to shown when no event is current; the other session list
		// flags default to false.
		boolean isShowDateSelectorEnabled = true;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			isShowDateSelectorEnabled = ((SessionsScreenConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_sessions_screen"))
					.isShowDateSelectorEnabled();
		}
		return isShowDateSelectorEnabled;

	}

	/**
	 * @return True if the sessions timetable location is displayed on the
	 *         vertical axis.
	 */
	public static boolean isSessionsTimetableLocationDisplayedHorizontallyEnabled() {
		// The value is the timetable configuration's isLocationYAxisEnabled flag, or false when no
		// event is current.
		boolean isSessionsTimetableLocationDisplayedHorizontallyEnabled = false;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			isSessionsTimetableLocationDisplayedHorizontallyEnabled = ((SessionsTimetableScreenConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_sessions_timetable_screen"))
					.isLocationYAxisEnabled();
		}
		return isSessionsTimetableLocationDisplayedHorizontallyEnabled;

	}

	/**
	 * @return True if sessions timetable screen is enabled.
	 */
	public static boolean isSessionsTimetableScreenEnabled() {
		boolean isSessionsTimetableEnabled = false;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			isSessionsTimetableEnabled = ((SessionsTimetableScreenConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_sessions_timetable_screen"))
					.isEnabled();
		}
		return isSessionsTimetableEnabled;

	}

	/**
	 * This method is used to check if the loading screen is enabled.
	 * 
	 * @return True if the loading screen is enabled, false otherwise.
	 */
	public static boolean isLoadingScreenEnabled() {
		boolean isLoadingScreenEnabled = false;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			isLoadingScreenEnabled = ((LoadingScreenConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_loading_screen"))
					.isEnabled();
		}
		return isLoadingScreenEnabled;
	}

	/**
	 * This method is used to retrieve the loading screen duration.
	 * 
	 * @return An integer representing the loading screen duration.
	 */
	public static int getLoadingScreenDuration() {
		// 0 when no event is current, which matches the disabled default of
		// isLoadingScreenEnabled.
		int loadingScreenDuration = 0;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			loadingScreenDuration = ((LoadingScreenConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_loading_screen"))
					.getDuration();
		}
		return loadingScreenDuration;
	}

	/**
	 * This method is used to retrieve the blurred loading screen image. The
	 * result is cached until the current Event changes.
	 * 
	 * @param context
	 *            A Context instance.
	 * @return The cached FitWidthBitmapDrawable holding the blurred loading
	 *         screen image, or null if none was created yet.
	 */
	public static FitWidthBitmapDrawable getLoadingScreenImage(Context context) {

		// A new drawable is made on every call, but it is kept and returned only when a fresh blur
		// succeeds. Otherwise the call returns the cached flurriedBitmap, which is null until the
		// first successful blur.
		FitWidthBitmapDrawable loadingScreenImage = new FitWidthBitmapDrawable();
		// With a null context nothing is rebuilt, and the previously cached drawable, or null, is
		// returned. ContextCompat.getColor and Blur.of both need a context.
		if (context != null) {
			// Rebuild when nothing is cached yet or the current event differs from the one the
			// cache was made for. If getCurrentEvent() returns null while currentEvent is set,
			// equals(null) is false, so a rebuild is attempted.
			if (currentEvent == null || flurriedBitmap == null
					|| !currentEvent.equals(EventsManager.getInstance()
							.getCurrentEvent())) {
				// Uses the no-argument overload, so with no current event the default event's
				// image is the one blurred.
				Bitmap bitmap = getLoadingScreenImage();
				// When no image is found, the cache and the remembered event stay as they were, so
				// the next call checks again.
				if (bitmap != null) {
					BlurFactor blurFactor = new BlurFactor();
					// The blur keeps the source size. With sampling 1 there is no downscaling, so
					// a 1080x1920 image is blurred at 1080x1920.
					blurFactor.width = bitmap.getWidth();
					blurFactor.height = bitmap.getHeight();
					// With sampling 1, the radius applies to full-resolution pixels of the source
					// image.
					blurFactor.radius = 10;
					blurFactor.sampling = 1;
					// Overlay color applied over the blurred image, taken from the app's color
					// resources.
					blurFactor.color = ContextCompat.getColor(context, R.color.transparent_black);
					Bitmap blurredBitmap = Blur.of(context, bitmap, blurFactor);
					loadingScreenImage.setBitmap(blurredBitmap);
					// The drawable and the event are set only together. The check above relies on
					// both describing the same event.
					flurriedBitmap = loadingScreenImage;
					currentEvent = EventsManager.getInstance().getCurrentEvent();
				}
			}
		}
		return flurriedBitmap;
	}

	/**
	 * This method is used to retrieve the loading screen image.
	 * 
	 * @return A bitmap representing the current Event's loading screen image,
	 *         falling back to the default Event's.
	 */
	public static Bitmap getLoadingScreenImage() {
		// Unlike the other getters, this falls back to the default event's configuration when no
		// event is current. It returns null only when neither exists or the configuration has no
		// image.
		Bitmap loadingScreenImage = null;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			loadingScreenImage = ((LoadingScreenConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_loading_screen"))
					.getImage();
		} else if (EventsManager.getInstance().getDefaultEvent() != null) {
			// The default event is consulted only when there is no current event, not when the
			// current event's image is null.
			loadingScreenImage = ((LoadingScreenConfiguration) EventsManager
					.getInstance().getDefaultEvent()
					.getConfiguration("android_loading_screen"))
					.getImage();
		}
		return loadingScreenImage;
	}

	/**
	 * This method is used to retrieve the splash screen duration.
	 * 
	 * @return An integer representing the splash screen duration.
	 */
	public static int getSplashScreenDuration() {
		// 0 when no event is current, which matches the disabled default of isSplashScreenEnabled.
		int splashScreenDuration = 0;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			splashScreenDuration = ((SplashScreenConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_splash_screen"))
					.getDuration();
		}
		return splashScreenDuration;
	}

	/**
	 * This is used to retrieve the splash screen link.
	 * 
	 * @return A string that represents the splash screen link.
	 */
	public static String getSplashScreenLink() {
		// Null when no event is current.
		String splashScreenLink = null;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			splashScreenLink = ((SplashScreenConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_splash_screen"))
					.getLink();
		}
		return splashScreenLink;
	}

	/**
	 * This method is used to retrieve the splash screen image.
	 * 
	 * @return A bitmap that represents the splash screen image.
	 */
	public static Bitmap getSplashScreenImage() {
		Bitmap splashScreenImage = null;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			splashScreenImage = ((SplashScreenConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_splash_screen"))
					.getImage();
		}
		return splashScreenImage;
	}

	/**
	 * This method is used to check if the splash screen is enabled.
	 * 
	 * @return True if the splash screen is enabled, false otherwise.
	 */
	public static boolean isSplashScreenEnabled() {
		boolean isSplashScreenEnabled = false;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			isSplashScreenEnabled = ((SplashScreenConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_splash_screen"))
					.isEnabled();
		}
		return isSplashScreenEnabled;
	}

	/**
	 * This method is used to retrieve the table banner ads image.
	 * 
	 * @return A bitmap that represents the current Event's table banner ads
	 *         image.
	 */
	public static Bitmap getTableBannerAdsImage() {
		Bitmap tableBannerAdsImage = null;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			tableBannerAdsImage = ((TableBannerAdsConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_table_banner_ads"))
					.getImage();
		}
		return tableBannerAdsImage;
	}

	/**
	 * This method is used to retrieve the table banner ads link information.
	 * 
	 * @return A string that represents the table banner ads link.
	 */
	public static String getTableBannerAdsLink() {
		String tableBannerAdsLink = null;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			tableBannerAdsLink = ((TableBannerAdsConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_table_banner_ads"))
					.getLink();
		}
		return tableBannerAdsLink;
	}

	/**
	 * This method is used to check if table banner ads are enabled.
	 * 
	 * @return True if table banner ads are enabled, false otherwise.
	 */
	public static boolean isTableBannerAdsEnabled() {
		boolean isTableBannerAdsEnabled = false;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			isTableBannerAdsEnabled = ((TableBannerAdsConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_table_banner_ads"))
					.isEnabled();
		}
		return isTableBannerAdsEnabled;
	}

	/**
	 * This method is used to retrieve the welcome video file path.
	 * 
	 * @return A string representing the welcome video file path.
	 */
	public static String getWelcomeVideoFilePath() {
		// Null when no event is current. isWelcomeVideoEnabled reports false in the same case.
		String welcomeVideoFilePath = null;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			welcomeVideoFilePath = ((WelcomeVideoConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_welcome_video"))
					.getFilePath();
		}
		return welcomeVideoFilePath;
	}

	/**
	 * This method is used to check if the welcome video is enabled.
	 * 
	 * @return True if the welcome video is enabled, false otherwise.
	 */
	public static boolean isWelcomeVideoEnabled() {
		boolean isWelcomeVideoEnabled = false;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			isWelcomeVideoEnabled = ((WelcomeVideoConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_welcome_video"))
					.isEnabled();
		}
		return isWelcomeVideoEnabled;

	}

	/**
	 * This method is used to retrieve the title bar ads list.
	 * 
	 * @return An ArrayList of TitlebarAdsConfiguration.TitlebarAdItem which
	 *         represents the current Event's title bar ads list.
	 */
	public static ArrayList<TitlebarAdsConfiguration.TitlebarAdItem> getTitleBarAdsList() {
		ArrayList<TitlebarAdsConfiguration.TitlebarAdItem> titlebarAdsList = new ArrayList<TitlebarAdsConfiguration.TitlebarAdItem>();
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			// The list is read through the nested ads list object, so that object must be present
			// whenever an event is current. With no event, an empty list is returned.
			titlebarAdsList = ((TitlebarAdsConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_titlebar_ads"))
					.getTitlebarAdsList().getTitleBarAdItems();
		}
		return titlebarAdsList;

	}

	/**
	 * This method is used to retrieve the title bar ads display order.
	 * 
	 * @return A String array which represents the title bar ads display order.
	 */
	public static String[] getTitleBarAdsDisplayOrder() {
		// An empty array when no event is current, so no ads are ordered.
		String[] titlebarAdsDisplayOrder = new String[] {};
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			titlebarAdsDisplayOrder = ((TitlebarAdsConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_titlebar_ads"))
					.getDisplayOrder();
		}
		return titlebarAdsDisplayOrder;
	}

	/**
	 * This method is used to check if title bar ads are enabled.
	 * 
	 * @return True if title bar ads are enabled, false otherwise.
	 */
	public static boolean isTitleBarAdsEnabled() {
		boolean isTitleBarAdsEnabled = false;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			isTitleBarAdsEnabled = ((TitlebarAdsConfiguration) EventsManager
					.getInstance().getCurrentEvent()
					.getConfiguration("android_titlebar_ads"))
					.isEnabled();
		}
		return isTitleBarAdsEnabled;
	}

	/**
	 * This method is used to check if the action bar icon is enabled.
	 * 
	 * @return Always false.
	 */
	public static boolean isActionBarIconEnabled() {
		// Constant regardless of the current event.
		return false;
	}


}
