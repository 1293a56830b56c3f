package com.meldavo.licenses;

/**
 * One entry of the licences list (res/raw/licenses.json).
 */
public class LicenseItem {

    private String title;
    private String copyright;
    private String text;

    /**
     * Stores each argument as given, null included, with no checks or trimming.
     */
    public LicenseItem(String title, String copyright, String text) {
        this.title = title;
        this.copyright = copyright;
        this.text = text;
    }

    public String getTitle() {
        return title;
    }

    public String getCopyright() {
        return copyright;
    }

    public String getText() {
        return text;
    }
}
