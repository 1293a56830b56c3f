/*
 * Holds the bottom banner ad settings for one event: an enabled flag and an optional link, both
 * read from the "config" object under the package name "android_bottom_banner_ads". The banner
 * image comes from that event's package files rather than from the JSON, and it is decoded on each
 * call to getImage.
 */
package com.meldavo.eventsmanager.configurations;

import android.graphics.Bitmap;

import com.meldavo.eventsmanager.EventConfiguration;
import com.meldavo.packagemanager.PackageManager;
import com.meldavo.utils.Utils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class BottomBannerAdsConfiguration extends EventConfiguration {

    private boolean enabled;
    private String link;

    public BottomBannerAdsConfiguration(String identifier) {
        super(identifier);
        this.packageName = "android_bottom_banner_ads";
    }

    @Override
    protected void populateConfigurationValues() throws JSONException {
        if (configuration != null) {
            JSONObject config = configuration.getJSONObject("config");
            // getBoolean throws JSONException when "enabled" is absent or not a boolean, so this
            // key is required, while "link" falls back to "".
            enabled = config.getBoolean("enabled");
            link = "";
            if (config.has("link")) {
                link = config.getString("link");
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getLink() {
        return link;
    }

    /**
     * Looks up "bottom_banner_ad.png" in this event's package and returns null when PackageManager
     * returns no file, so callers must handle a missing banner.
     */
    public Bitmap getImage() {
        File eventImageFile = PackageManager.getInstance().getFile(eventIdentifier, packageName, "bottom_banner_ad.png");
        if (eventImageFile == null) {
            return null;
        }
        return Utils.getDecodedBitmapFromFile(eventImageFile.getAbsolutePath());
    }
}
