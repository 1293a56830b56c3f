/*
 * Holds one feed entry as NewsRSSParser fills it and the download task reads it to build database
 * values. Setters normalise the input: text fields are stripped of surrounding whitespace, the
 * guid goes through Utils.splitAndGetLast with "/", and the date is turned into epoch
 * milliseconds. getTitle also converts HTML to plain text each time it is read.
 */
package com.meldavo.news;

import android.text.Html;

import com.meldavo.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class NewsRSSItem {

    private String title;
    private String description;
    private String guid;
    private String link;
    /**
     * Epoch milliseconds; 0 when setPubDate could not read either supported date format.
     */
    private long pubDate;
    private String enclosing_url;
    private String image_url;
    private String summary;
    /**
     * Starts empty, never null; the getter returns this same list.
     */
    private List<Enclosure> enclosures = new ArrayList<Enclosure>();

    public String getTitle() {
        // The stored title is raw HTML; markup and entities are converted only on read, so "A
        // &amp; B" comes back as "A & B".
        return title == null ? null : Html.fromHtml(title).toString();
    }

    public String getDescription() {
        return description;
    }

    public String getGuid() {
        return guid;
    }

    public String getLink() {
        return link;
    }

    public long getPubDate() {
        return pubDate;
    }

    public String getEnclosing_url() {
        return enclosing_url;
    }

    public String getImage_url() {
        return image_url;
    }

    public String getSummary() { return summary; }

    public List<Enclosure> getEnclosures() {
        return enclosures;
    }

    public void setTitle(String title) {
        // strip trims whitespace at both ends and leaves null as null.
        this.title = StringUtils.strip(title);
    }

    public void setDescription(String description) {
        this.description = StringUtils.strip(description);
    }

    public void setGuid(String guid) {
        this.guid = Utils.splitAndGetLast(guid, "/");
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setPubDate(String pubDate) {
        // Null would fail in pubDateToMillis, which trims its argument; the parser always passes
        // builder text, never null.
        this.pubDate = NewsRSSUtils.pubDateToMillis(pubDate);
    }

    public void setEnclosing_url(String enclosing_url) {
        this.enclosing_url = enclosing_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public void addEnclosure(Enclosure e) { enclosures.add(e);}

    public void setSummary(String summary) { this.summary = StringUtils.strip(summary); }
}
