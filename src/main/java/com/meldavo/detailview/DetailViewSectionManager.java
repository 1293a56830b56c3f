/*
 * Decides which sections a detail screen shows for an entity type and how each section is drawn.
 * Section title lists come from the current event configuration (or from a fixed array for event
 * news), while a separate map lists the static sections per entity. Each title string is then the
 * key for the per-section choices: icon, card margins, footer and bottom shadow. Titles are
 * matched by exact, case-sensitive string, so a title missing from a switch gets the default
 * result: no icon, no card, no footer and no shadow.
 */
package com.meldavo.detailview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.utils.StylesAndThemesUtils;
import com.meldavo.utils.Utils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

public class DetailViewSectionManager {

    /**
     * Maps the alias to its entity and copies that entity's configured tab titles into a new list,
     * in their configured order. The result is an empty list, never null, when the alias resolves
     * to null, when the entity has no case here, or when the provider returns null, so callers can
     * iterate without checks. Duplicate titles in the configuration are kept.
     */
    private static List<String> getSectionsFromConfigurationProvider(DatabaseEntityHelper.DatabaseEntityAliases alias) {
        Vector<String> sections = new Vector<>();

        String[] titles = null;
        EntityColumns.Entities entities = DatabaseEntityHelper.resolveEntity(alias);
        if (entities != null) {
            switch (entities) {
                case PRODUCT:
                    titles = CurrentEventConfigurationProvider.getDetailScreensProductTabs();
                    break;
                case SESSION:
                    titles = CurrentEventConfigurationProvider.getDetailScreensSessionTabs();
                    break;
                case BOOTH:
                    titles = CurrentEventConfigurationProvider.getDetailScreensExhibitorTabs();
                    break;
                case PERSON:
                    titles = CurrentEventConfigurationProvider.getDetailScreensPersonTabs();
                    break;
                case LOCATION:
                    titles = CurrentEventConfigurationProvider.getDetailScreensLocationTabs();
                    break;
                case MORE_TAB:
                    titles = CurrentEventConfigurationProvider.getDetailScreensMoreTabs();
                    break;
                case ATTENDEES:
                    titles = CurrentEventConfigurationProvider.getDetailScreensAttendeesTabs();
                    break;
                // Event news tabs are not read from the configuration but taken from the fixed
                // kmFeedTabs array, so they can only change in code.
                case EVENT_NEWS:
                    titles = kmFeedTabs;
                    break;
                default:
                    break;
            }
        } else {
            titles = null;
        }
        if (titles != null) {
            Collections.addAll(sections, titles);
        }
        return sections;
    }

    private static String[] kmExhibitorTabs = {"header", "locations", "contact_details", "portrait", "description", "related_documents", "note", "share", "related_products", "related_categories", "brands", "related_people", "related_sessions"};
    private static String[] kmSessionTabs = {"header", "km_art", "session_info", "locations", "km_dozent", "description", "contact_details", "related_documents", "note", "share", "related_people", "related_sessions", "related_companies", "km_themenschwerpunkt"};
    private static String[] kmProductTabs = {"header", "related_companies", "locations", "description", "contact_details", "related_documents", "note", "share"};
    private static String[] kmPersonTabs = {"header", "contact_details", "description", "related_documents", "note", "share", "related_sessions"};
    private static String[] kmLocationTabs = {"header", "related_sessions"};
    private static String[] kmMoreTabs = {"header", "description", "contact_details"};
    /**
     * The feed detail order is header, then enclosures, then share; "feed_enclosures" reuses the
     * related-documents icon and gets card layout and shadow in the methods below.
     */
    private static String[] kmFeedTabs = {"feed_header", "feed_enclosures", "share"};

    /**
     * Public entry for the ordered, configurable section titles; it only delegates, so the
     * empty-list rule of getSectionsFromConfigurationProvider applies here too.
     */
    public static List<String> getDetailViewSectionTitlesList(DatabaseEntityHelper.DatabaseEntityAliases alias) {
        List<String> iosSectionTitleList = getSectionsFromConfigurationProvider(alias);
        return iosSectionTitleList;
    }

    /**
     * Builds the static sections for an entity as title-to-number pairs. A LinkedHashMap keeps
     * insertion order, so iterating a PRODUCT result yields topics, rate_me, static_buttons,
     * image, title in that order, even though image and title share the value 0 with topics. A
     * null entity gives an empty map. Any resolved entity without its own case here, for example
     * BOOTH, takes the default branch.
     */
    public static LinkedHashMap<String, Integer> getDetailViewStaticSectionTitlesList(DatabaseEntityHelper.DatabaseEntityAliases alias) {
        LinkedHashMap<String, Integer> iosSectionTitleList = new LinkedHashMap<>();
        EntityColumns.Entities entities = DatabaseEntityHelper.resolveEntity(alias);
        if (entities != null) {
            switch (entities) {
                case PRODUCT:
                    iosSectionTitleList.put("topics", 0);
                    iosSectionTitleList.put("rate_me", 1);
                    iosSectionTitleList.put("static_buttons", 2);
                    iosSectionTitleList.put("image", 0);
                    iosSectionTitleList.put("title", 0);
                    break;
                case SESSION:
                    iosSectionTitleList.put("topics", 0);
                    iosSectionTitleList.put("rate_me", 1);
                    iosSectionTitleList.put("static_buttons", 2);
                    iosSectionTitleList.put("image", 0);
                    iosSectionTitleList.put("title", 0);
                    break;
                case PERSON:
                    iosSectionTitleList.put("image_title", 0);
                    iosSectionTitleList.put("rate_me", 1);
                    iosSectionTitleList.put("static_buttons", 2);
                    break;
                // LOCATION has no rate_me entry and gives static_buttons the value 1 instead of
                // the 2 used for PRODUCT, SESSION and PERSON.
                case LOCATION:
                    iosSectionTitleList.put("topics", 0);
                    iosSectionTitleList.put("static_buttons", 1);
                    iosSectionTitleList.put("image", 0);
                    iosSectionTitleList.put("title", 0);
                    break;
                default:
                    iosSectionTitleList.put("topics", 0);
                    iosSectionTitleList.put("image", 0);
                    iosSectionTitleList.put("title", 0);
                    iosSectionTitleList.put("static_buttons", 1);
                    break;
            }
        }
        return iosSectionTitleList;
    }

    /**
     * Picks a drawable for a section title. Four groups of titles are resolved through the
     * MEGAppDetail styleable of ctx's theme, while contact_details and note use fixed drawables. A
     * null title, a title with no case, or a case whose lookup yields resource id 0 all return
     * null.
     */
    public static Drawable getIconForDetailViewSection(Context ctx, String title) {
        int resId = 0;
        if (title != null) {
            switch (title) {
                case "related_documents":
                case "feed_enclosures":
                    resId = getResource(ctx, R.styleable.MEGAppDetail_detailViewRelatedDocumentsSectionIcon);
                    break;

                // The km sections and portrait have no icon of their own and share the description
                // icon.
                case "km_art":
                case "km_dozent":
                case "km_themenschwerpunkt":
                case "description":
                case "portrait":
                    resId = getResource(ctx, R.styleable.MEGAppDetail_detailViewDescriptionSectionIcon);
                    break;

                case "session_info":
                    resId = getResource(ctx, R.styleable.MEGAppDetail_detailViewSessionTimeSectionIcon);
                    break;

                case "locations":
                    resId = getResource(ctx, R.styleable.MEGAppDetail_detailViewRelatedLocationsSectionIcon);
                    break;

                case "contact_details":
                    resId = R.drawable.we_contact;
                    break;

                case "note":
                    resId = R.drawable.we_notes;
                    break;

            }
            // The drawable is loaded through the application context rather than ctx. It is
            // recolored with SRC_IN, which keeps the icon's alpha shape but paints every visible
            // pixel white, so whatever the source colors, the icon shows as a white silhouette.
            if (resId != 0) {
                Drawable drawable = ContextCompat.getDrawable(MultiEventsApplication.getAppContext(), resId);
                drawable.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_IN);
                return drawable;
            }
        }
        return null;
    }

    /**
     * Returns RelativeLayout params that fill the parent in both directions. marginTop and
     * marginBottom are given in dp and converted with Utils.dpToPx; for example, a call with 8 and
     * 16 sets top and bottom to the pixel values of 8dp and 16dp. The horizontal inset depends
     * only on isCardViewLayoutEnabled, so adding a title there also changes its margins here.
     */
    public static ViewGroup.LayoutParams getCardViewLayoutParams(String sectionTitle, int marginTop, int marginBottom) {
        Context ctx = MultiEventsApplication.getAppContext();
        RelativeLayout.LayoutParams cardLayoutParams;
        cardLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        // Card sections get a 12dp horizontal inset, others span the full width
        if (isCardViewLayoutEnabled(sectionTitle)) {
            cardLayoutParams.setMargins(Utils.dpToPx(12, ctx), Utils.dpToPx(marginTop, ctx), Utils.dpToPx(12, ctx), Utils.dpToPx(marginBottom, ctx));
        } else {
            cardLayoutParams.setMargins(Utils.dpToPx(0, ctx), Utils.dpToPx(marginTop, ctx), Utils.dpToPx(0, ctx), Utils.dpToPx(marginBottom, ctx));
        }
        return cardLayoutParams;
    }

    /**
     * Only header, session_info, note, locations, contact_details and share get a footer. The long
     * list of false cases behaves exactly like default: it names known titles, but any other
     * string also returns false. sectionTitle must not be null, because a switch on a null String
     * throws NullPointerException; the same holds for the two methods below.
     */
    public static boolean isCardViewFooterEnabled(String sectionTitle) {
        switch (sectionTitle) {
            case "header":
            case "session_info":
            case "note":
            case "locations":
            case "contact_details":
            case "share":
                return true;
            case "image":
            case "topics":
            case "rate_me":
            case "title":
            case "image_title":
            case "description":
            case "km_art":
            case "km_dozent":
            case "km_themenschwerpunkt":
            case "related_companies":
            case "related_products":
            case "related_sessions":
            case "related_people":
            case "contact_person":
            case "related_categories":
            case "brands":
            case "related_documents":
            case "survey":
            case "Tags":
            case "AboutMe":
            case "AboutMyCompany":
            case "AttendeeContactDetails":
            case "NetworkingButtons":
            case "ImageAndTitle":
            default:
                return false;
        }
    }

    /**
     * Returns true for the text-like card sections, including attendee sections such as Tags and
     * AboutMe and the feed_enclosures section. Header, the image and title pieces, and the related
     * lists are drawn without a card. Keep this set in step with
     * isCardViewLayoutBottomShadowEnabled, which uses almost the same titles.
     */
    public static boolean isCardViewLayoutEnabled(String sectionTitle) {
        switch (sectionTitle) {
            case "description":
            case "related_documents":
            case "share":
            case "note":
            case "locations":
            case "contact_details":
            case "session_info":
            case "survey":
            case "Tags":
            case "AboutMe":
            case "AboutMyCompany":
            case "AttendeeContactDetails":
            case "NetworkingButtons":
            case "portrait":
            case "km_art":
            case "km_dozent":
            case "km_themenschwerpunkt":
            case "feed_enclosures":
                return true;
            case "image":
            case "topics":
            case "rate_me":
            case "title":
            case "image_title":
            case "related_companies":
            case "related_products":
            case "related_sessions":
            case "related_people":
            case "contact_person":
            case "related_categories":
            case "brands":
            case "header":
            case "ImageAndTitle":
            default:
                return false;
        }

    }

    /**
     * The shadow set equals the card set plus contact_person and brands. Those two therefore get a
     * bottom shadow although isCardViewLayoutEnabled returns false for them, and they keep full
     * width in getCardViewLayoutParams.
     */
    public static boolean isCardViewLayoutBottomShadowEnabled(String sectionTitle) {

        switch (sectionTitle) {
            case "share":
            case "note":
            case "contact_details":
            case "description":
            case "locations":
            case "survey":
            case "related_documents":
            case "session_info":
            case "contact_person":
            case "brands":
            case "Tags":
            case "AboutMe":
            case "AboutMyCompany":
            case "AttendeeContactDetails":
            case "NetworkingButtons":
            case "portrait":
            case "km_art":
            case "km_dozent":
            case "km_themenschwerpunkt":
            case "feed_enclosures":
                return true;
            case "image":
            case "topics":
            case "rate_me":
            case "title":
            case "image_title":
            case "related_companies":
            case "related_products":
            case "related_sessions":
            case "related_people":
            case "related_categories":
            case "header":
            case "ImageAndTitle":
            default:
                return false;
        }
    }

    /**
     * Resolves the given MEGAppDetail attribute against ctx's theme via StylesAndThemesUtils;
     * getIconForDetailViewSection treats a result of 0 as no icon.
     */
    private static int getResource(Context ctx, int which) {
        return StylesAndThemesUtils.getStyleableResourceId(ctx, R.styleable.MEGAppDetail, which);
    }
}
