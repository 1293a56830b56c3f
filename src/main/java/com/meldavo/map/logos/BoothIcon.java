package com.meldavo.map.logos;

/**
 * One booth logo shown in an annotation's logo grid: the booth it belongs to and its image URL.
 */
public class BoothIcon {
    private final String boothUuid;
    private final String imageUrl;

    public BoothIcon(String boothUuid, String imageUrl) {
        this.boothUuid = boothUuid;
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
