/*
 * A SAX handler that turns an RSS or Atom document into NewsRSSItem objects appended to the
 * caller's list. A root element named "feed" switches handling to Atom for the rest of the
 * document; otherwise elements are treated as RSS. An item or entry start creates a new item and
 * appends it at once. A recognised field start records its position in the tag array and opens a
 * fresh builder, characters fills that builder, and the matching end passes the text to a setter.
 * isParsing is true only between an item's start and end, so channel-level fields such as the
 * feed's own title are collected nowhere.
 */
package com.meldavo.news;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NewsRSSParser extends DefaultHandler {

    private static final String TAG_ITEM = "item";
    private static final String ATOM_ROOT_ELEMENT = "feed";
    private static final String ATOM_TAG_ITEM = "entry";

    /**
     * Positions match the switch in rssEndElement: 0 title, 1 description, 2 guid, 3 link, 4
     * pubDate.
     */
    private static final String[] xmlTags = {
            "title", "description", "guid", "link", "pubDate"
    };

    /**
     * Positions match the switch in atomEndElement: id becomes the guid, content the description
     * and updated the pubDate. Position 4 has no case, and link elements are caught earlier in
     * atomStartElement, so this lookup never reaches them.
     */
    private static final String[] atomTags = {
            "id", "title", "summary", "content", "link", "updated"
    };

    private NewsRSSItem currentItem = null;

    private ArrayList<NewsRSSItem> itemArray = null;

    /**
     * -1 means the handler is not inside a field that is being captured.
     */
    private int currentIndex = -1;

    private boolean isParsing = false;

    /**
     * Set to null after an unrecognised element; characters checks for this.
     */
    private StringBuilder builder = new StringBuilder();

    private boolean isAtomFeed = false;

    public NewsRSSParser(ArrayList<NewsRSSItem> itemArray) {
        this.itemArray = itemArray;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        // SAX may deliver one element's text in several calls, so each chunk is appended rather
        // than assigned.
        if(this.isParsing && -1 != this.currentIndex) {
            if ( this.builder != null) {
                this.builder.append(ch, start, length);
            }
        }
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
            throws SAXException {
        super.startElement(namespaceURI, localName, qName, atts);

        // Compares qName, so a prefixed root such as "atom:feed" does not switch to Atom mode.
        // Returning here keeps the root from reaching either dispatcher.
        if (qName.equals(ATOM_ROOT_ELEMENT)) {
            isAtomFeed = true;
            return;
        }

        if (isAtomFeed) {
            atomStartElement(localName, atts);
        } else {
            rssStartElement(localName, atts);
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        super.endElement(namespaceURI, localName, qName);

        if (isAtomFeed) {
            atomEndElement(localName);
        } else {
            rssEndElement(localName);
        }
    }

    private void rssStartElement(String localName, Attributes attrs) {
        // RSS element names are matched without regard to case; the Atom path uses exact matches.
        if(localName.equalsIgnoreCase(TAG_ITEM)) {
            this.currentItem = new NewsRSSItem();
            this.currentIndex = -1;
            this.isParsing = true;
            this.itemArray.add(this.currentItem);
        } else if(localName.equalsIgnoreCase("enclosure")) {
            // The type decides the field: a type containing "image" sets image_url, one containing
            // "pdf" sets enclosing_url, and any other type is ignored. A later enclosure of the
            // same kind overwrites the earlier one.
            String enclosure_url = attrs.getValue("url");
            String enclosure_type = attrs.getValue("type");
            if(enclosure_type.contains("image")){
                this.currentItem.setImage_url(enclosure_url);
            }
            if(enclosure_type.contains("pdf")){
                this.currentItem.setEnclosing_url(enclosure_url);
            }
        }
        else if(localName.equalsIgnoreCase("thumbnail")) {
            String thumbnail_url = attrs.getValue("url");
            // Thumbnails also write image_url, so whichever of a thumbnail or image enclosure
            // comes last wins.
            this.currentItem.setImage_url(thumbnail_url);
        } else {
            this.currentIndex = itemIndexFromString(localName, xmlTags);
            // Clearing the builder means text inside unrecognised elements is dropped.
            this.builder = null;
            if (-1 != this.currentIndex) {
                this.builder = new StringBuilder();
            }
        }
    }

    private void rssEndElement(String localName) {
        if(localName.equalsIgnoreCase(TAG_ITEM)) {
            // currentItem is kept, but with isParsing false later field text is ignored until the
            // next item starts.
            this.isParsing = false;
        } else if(this.currentIndex != -1 && this.isParsing) {
            switch(this.currentIndex) {
                case 0:
                    this.currentItem.setTitle(this.builder.toString());
                    break;
                case 1:
                    this.currentItem.setDescription(this.builder.toString());
                    break;
                case 2:
                    this.currentItem.setGuid(this.builder.toString());
                    break;
                case 3:
                    this.currentItem.setLink(this.builder.toString());
                    break;
                case 4:
                    this.currentItem.setPubDate(this.builder.toString());
                    break;
                default:
                    break;
            }
            // Reset so text after this element is not added to the field just stored.
            this.currentIndex = -1;
        }
    }

    private void atomStartElement(String localName, Attributes attrs) {
        // Atom element names must match exactly, including case.
        switch(localName) {
            case ATOM_TAG_ITEM: {
                this.currentItem = new NewsRSSItem();
                this.currentIndex = -1;
                this.isParsing = true;
                this.itemArray.add(this.currentItem);
                break;
            }
            case "link": {
                // Only links with rel="enclosure" become Enclosure entries; others are skipped,
                // and nothing on the Atom path calls setLink.
                String relation = attrs.getValue("rel");
                if (relation != null) {
                    if (relation.equals("enclosure")) {
                        String link = attrs.getValue("href");
                        String type = attrs.getValue("type");
                        // The optional length attribute is read as an int byte size, 0 when absent.
                        String length = attrs.getValue("length");
                        int size = length != null ? Integer.valueOf(length) : 0;
                        currentItem.addEnclosure(new Enclosure(link, type, size));
                    }
                }
                break;
            }
            default: {
                this.currentIndex = itemIndexFromString(localName, atomTags);
                this.builder = null;
                if (-1 != this.currentIndex) {
                    this.builder = new StringBuilder();
                }
                break;
            }
        }
    }

    private void atomEndElement(String localName) {

        // Ending an entry stops collection, just as the end of item does for RSS.
        if(localName.equals(ATOM_TAG_ITEM)) {
            this.isParsing = false;
        } else if(this.currentIndex != -1 && this.isParsing) {
            switch(this.currentIndex) {
                case 0:
                    this.currentItem.setGuid(this.builder.toString());
                    break;
                case 1:
                    this.currentItem.setTitle(this.builder.toString());
                    break;
                case 2:
                    this.currentItem.setSummary(this.builder.toString());
                    break;
                case 3:
                    this.currentItem.setDescription(this.builder.toString());
                    break;
                case 5:
                    this.currentItem.setPubDate(this.builder.toString());
                    break;

                default:
                    break;
            }
            this.currentIndex = -1;
        }
    }

    /**
     * Case-insensitive linear search that returns the first matching position, or -1 when the name
     * is not in the array.
     */
    private int itemIndexFromString(String localName, String[] tags) {
        for(int i = 0; i < tags.length; i++) {
            if(localName.equalsIgnoreCase(tags[i])) {
                return i;
            }
        }
        return -1;
    }
}
