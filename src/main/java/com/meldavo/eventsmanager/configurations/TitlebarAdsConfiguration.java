/*
 * Reads the titlebar ads package's "config" JSON into an enabled flag, a display order and a list
 * of ad items built in that order. The order string is split into lowercase IDs, and each ID is
 * looked up under "ads". Each item's image is decoded while parsing, so all bitmaps load up front.
 * TitlebarAdsList keeps the items alongside their IDs, and the loop uses those IDs to skip
 * repeats.
 */
package com.meldavo.eventsmanager.configurations;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.meldavo.eventsmanager.EventConfiguration;
import com.meldavo.packagemanager.PackageManager;
import com.meldavo.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configuration of Titlebar Ads package.
 *
 */
public class TitlebarAdsConfiguration extends EventConfiguration {
	
	// configuration values
	private boolean enabled;
	private String[] displayOrder;
	private TitlebarAdsList titlebarAdsList;

	@Override
	protected void populateConfigurationValues() throws JSONException {
		// populates configuration values
		if (configuration != null) {
			
			// gets JSONObjects from configuration
			JSONObject configObject = configuration.getJSONObject("config");
			
			
			// enabled
			this.enabled = configObject.getBoolean("enabled");
			
			// display order
			this.displayOrder = new String[0];
			if (configObject.has("display_order")) {this.displayOrder = toSegmentsArray(configObject.getString("display_order"));}
			
			// items
			this.titlebarAdsList = new TitlebarAdsList();
			if (this.enabled) {
				// An empty or blank display_order splits to [""], which this check catches so that
				// no ads are read. "ads" is needed only when the first ID is non-empty.
				if (this.displayOrder.length > 0 && !this.displayOrder[0].equals("")) {
					JSONObject items = configObject.getJSONObject("ads");
					List<String> displayOrderList = Arrays.asList(this.displayOrder);
					for (String titlebarAdId: displayOrderList) {
						// Repeated IDs are skipped, so "ad1,ad2,ad1" yields two items, ad1 then
						// ad2. Empty segments from doubled commas are dropped by the next check.
						if (!titlebarAdsList.getShortcutIDs().contains(titlebarAdId)) {
							if (! TextUtils.isEmpty(titlebarAdId)) {
									// IDs are lowercased, so keys under "ads" must be lowercase to
									// match. A missing key throws JSONException, and a value that
									// is not an object throws ClassCastException.
									JSONObject item = (JSONObject) items.get(titlebarAdId);
									
									Bitmap filename = null;
									if (item.has("filename")) {filename = this.getTitleBarItemImage(item.getString("filename"));}
									String link = "";
									if (item.has("link")) {link = item.getString("link");}
									int duration = 0;
									// The duration is converted with Integer.parseInt, and
									// non-numeric text throws NumberFormatException.
									if (item.has("duration")) {duration = Integer.parseInt(item.getString("duration"));}
									
									TitlebarAdItem titlebarAdItem = new TitlebarAdItem(titlebarAdId, filename, link, duration);
									
									// The ID is recorded along with its item, which keeps both
									// lists in step and feeds the repeat check above.
									titlebarAdsList.addShortcutID(titlebarAdId);
									titlebarAdsList.addShortcut(titlebarAdItem);
							}
						}
					}
				}
			}
		}
	}
	
	public TitlebarAdsConfiguration(String eventIdentifier) {
		super(eventIdentifier);
		this.packageName = "android_titlebar_ads";
	}
	
	public String[] getDisplayOrder() {
		return displayOrder;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	public TitlebarAdsList getTitlebarAdsList() {
		return titlebarAdsList;
	}
	
	/**
	 * Decodes the file on each call and returns null when the package has no such file.
	 */
	public Bitmap getTitleBarItemImage(String file) {
		File ico = PackageManager.getInstance().getFile(eventIdentifier, this.packageName, file);
		if (ico == null) {return null;}
		Bitmap bitmap = Utils.getDecodedBitmapFromFile(ico.getAbsolutePath());
		return bitmap;
	}

	static String[] toSegmentsArray(String str)
    {
		// "AD1, Ad2,,ad3" becomes "ad1,ad2,,ad3" and splits to ["ad1", "ad2", "", "ad3"].
		// String.split drops trailing empty segments.
		str = str.toLowerCase();
		str = str.replaceAll(" ", ""); 
        return str.split(",");
    }
	
	/**
	 * TitlebarAdItem class represents a Titlebar Ad item.
	 *
	 */
	public class TitlebarAdItem {
		private String id;
		private Bitmap adFile;
		private String link;
		private int duration;
		
		public TitlebarAdItem(String id, Bitmap adFile, String link, int duration) {
			this.id = id;
			this.adFile = adFile;
			this.link = link;
			this.duration = duration;
		}

		/**
		 * Gets ID of the titlebar ad item.
		 * 
		 * @return the id
		 */
		public String getId() {
			return id;
		}


		/**
		 * Gets file of the titlebar ad item.
		 * 
		 * @return the ad image
		 */
		public Bitmap getAdFile() {
			return adFile;
		}


		/**
		 * Gets link for the titlebar ad item.
		 * 
		 * @return the link
		 */
		public String getLink() {
			return link;
		}


		/**
		 * Gets duration of the titlebar ad item.
		 * 
		 * @return the duration
		 */
		public int getDuration() {
			return duration;
		}
	}
	
	/**
	 * TitlebarAdsList class represents data structure of Titlebar Ad items.
	 *
	 */
	public class TitlebarAdsList {
		private ArrayList<TitlebarAdItem> titlebarAdItems;
		private ArrayList<String> titlebadAdItemIds;
		
		public TitlebarAdsList() {
			this.titlebarAdItems = new ArrayList<TitlebarAdItem>();
			this.titlebadAdItemIds = new ArrayList<String>();
		}
		
		/**
		 * These adders are private but still callable from the enclosing class's parse loop, so
		 * outside code cannot add through them.
		 */
		private void addShortcut(TitlebarAdItem titlebarAdItem) {
			this.titlebarAdItems.add(titlebarAdItem);
		}
		
		private void addShortcutID(String shortcutID) {
			this.titlebadAdItemIds.add(shortcutID);
		}
		
		public ArrayList<TitlebarAdItem> getTitleBarAdItems() {
			return this.titlebarAdItems;
		}
		
		public ArrayList<String> getShortcutIDs() {
			return this.titlebadAdItemIds;
		}
	}
}
