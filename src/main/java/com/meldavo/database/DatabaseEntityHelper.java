/*
 * Maps loose entity names and navigation menu ids onto a fixed set of aliases, then turns those
 * aliases into generated entity constants, table-name strings and SQL ORDER BY fragments. Callers
 * first resolve a text name or an R.id value to a DatabaseEntityAliases value. That value then
 * goes to resolveEntity or getTableName to reach a table, or to getSortOrder,
 * getRecommendedSortOrder or getFavoritesFilterSortOrder to build the ordering clause for a list
 * query. The sort builders call getTableName and defaultSortOrder to qualify columns and apply
 * locale-aware collation, and the session order also reads an event configuration flag. Every
 * method is static and the class keeps no mutable state.
 */
package com.meldavo.database;

import com.meldavo.R;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.database.generated.EntityColumns.Entities;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.favorites.FavoritesFilterItem;

/**
 * This class is used to helps resolving db entity
 */
public class DatabaseEntityHelper {

    /**
     * Aliases that the rest of the class maps to tables and sort orders; NONE is what the string
     * resolver returns for an unknown name. Several aliases share one table: SPEAKER, PEOPLE and
     * RELATED_MODERATORS all resolve to Entities.PERSON. Others, such as the four favorites and
     * notes aliases, have no table at all, so resolveEntity returns null for them.
     */
    public enum DatabaseEntityAliases {
        NONE,
        ATTENDEES,
        SESSION,
        DOCUMENT,
        PRODUCT,
        PRODUCT_SPECIAL,
        BOOTH,
        SPEAKER,
        PERSON,
        PEOPLE,
        MODERATOR,
        RELATED_MODERATORS,
        TRACK,
        BOOTH_LOCATION,
        SESSION_LOCATION,
        EVENT_NEWS,
        EVENT_NEWS_ENCLOSURES,
        EVENT,
        MAP,
        MORE_TAB,
        VERSION,
        LOCATION,
        PRODUCT_CATEGORY,
        CONTACT_DETAIL,
        ANNOTATION,
        SOCIAL_MEDIA,
        NODE,
        EDGE,
        TOP_SPONSOR,
        MY_FAVORITES_ONLY,
        MY_NOTES_ONLY,
        MY_NOTES_FAVORITES,
        MY_FAVORITES,
        MAP_ANNOTATION,
        BRAND,
        LISTS,
        SHORTEST_PATH,
        SURVEY
    };

    /**
     * Accepted spellings for the notes-only filter, matched ignoring case, so "NotesOnly" and
     * "notesonly" give the same alias.
     */
    private static final String
            MY_NOTES_ONLY = "my_notes_only",
            MY_NOTES_ONLY_ALT1 = "mynotesonly",
            MY_NOTES_ONLY_ALT2 = "notes_only",
            MY_NOTES_ONLY_ALT3 = "notesonly";

    private static final String
            MY_FAVORITES_ONLY = "my_favorites_only",
            MY_FAVORITES_ONLY_ALT1 = "myfavoritesonly",
            MY_FAVORITES_ONLY_ALT2 = "favorites_only",
            MY_FAVORITES_ONLY_ALT3 = "favoritesonly";

    /**
     * Although the first value reads "my_notes_favorites", every spelling in this group resolves
     * to MY_FAVORITES, never to MY_NOTES_FAVORITES.
     */
    private static final String
            MY_FAVORITES = "my_notes_favorites",
            MY_FAVORITES_ALT1 = "mynotesfavorites",
            MY_FAVORITES_ALT2 = "my_favorites",
            MY_FAVORITES_ALT3 = "myfavorites",
            MY_FAVORITES_ALT4 = "notes_favorites",
            MY_FAVORITES_ALT5 = "notesfavorites",
            MY_FAVORITES_ALT6 = "favorites";

    private static final String
            PRODUCT_CATEGORY = "category",
            PRODUCT_CATEGORY_ALT1 = "product_category",
            PRODUCT_CATEGORY_ALT2 = "product_categories",
            PRODUCT_CATEGORY_ALT3 = "productcategories",
            PRODUCT_CATEGORY_ALT4 = "categories";

    private static final String
            MOCK_SURVEY = "survey",
            MOCK_SURVEY_ALT2 = "surveys";

    /**
     * Exhibitor spellings are folded into the booth alias, so "Exhibitors" resolves to BOOTH.
     */
    private static final String
            BOOTH = "booth",
            BOOTH_ALT1 = "booths",
            BOOTH_ALT2 = "exhibitor",
            BOOTH_ALT3 = "exhibitors";

    private static final String
            MAP = "map",
            MAP_ALT = "maps";

    private static final String
            PRODUCT = "product",
            PRODUCT_ALT = "products";

    private static final String
            DOCUMENT = "document",
            DOCUMENT_ALT = "documents";

    private static final String
            NEWS = "news",
            NEWS_ALT = "event_news";

    private static final String
            NEWS_ENCLOSURES = "event_news_enclosures";

    private static final String
            SESSION = "session",
            SESSION_ALT = "sessions";

    private static final String
            TOP_SPONSOR = "top_sponsor",
            TOP_SPONSOR_ALT = "top_sponsors";

    private static final String
            BRAND = "brand",
            BRAND_ALT = "brands";

    private static final String
            LISTS = "list",
            LISTS_ALT = "lists";

    /**
     * "people" and "related_moderators" both resolve to PERSON, while the speaker and moderator
     * spellings resolve to their own SPEAKER and MODERATOR aliases.
     */
    private static final String
            PERSON = "person",
            PERSON_ALT_1 = "people",
            PERSON_ALT_2 = "related_moderators",
            SPEAKERS = "speaker",
            SPEAKERS_ALT = "speakers",
            MODERATOR = "moderator",
            MODERATOR_ALT = "moderators";

    private static final String
            TRACK = "track",
            TRACK_ALT = "tracks";

    /**
     * The mixed-case "MoreTabItem" is still compared with equalsIgnoreCase, so it matches
     * "moretabitem" as well.
     */
    private static final String
            MORE_TAB = "more_tab",
            MORE_TAB_ALT1 = "more_tab_item",
            MORE_TAB_ALT2 = "more_tab_items",
            MORE_TAB_ALT3 = "moretabitems",
            MORE_TAB_ALT4 = "MoreTabItem";

    /**
     * "session_location" and "booth_location" both resolve to the single LOCATION alias, not to
     * SESSION_LOCATION or BOOTH_LOCATION.
     */
    private static final String
            LOCATION = "location",
            LOCATION_ALT = "locations",
            SESSION_LOCATION_ALT = "session_location",
            BOOTH_LOCATION = "booth_location";

    private static final String
            ATTENDEES = "attendee",
            ATTENDEES_ALT = "attendees";

    /**
     * Resolve alias of data entity
     *
     * @param referenceItem The alias data entity name.
     * @return An enum containing list of possible values.
     */
    public static DatabaseEntityAliases resolveToDatabaseEntity(String referenceItem) {
        // Stays NONE when no spelling below matches, so an unknown name yields NONE rather than
        // null. A null argument throws NullPointerException on the first equalsIgnoreCase call,
        // because the method is invoked on it.
        DatabaseEntityAliases output = DatabaseEntityAliases.NONE;

        // My Favorite Items
        if (referenceItem.equalsIgnoreCase(MY_NOTES_ONLY)
                || referenceItem.equalsIgnoreCase(MY_NOTES_ONLY_ALT1)
                || referenceItem.equalsIgnoreCase(MY_NOTES_ONLY_ALT2)
                || referenceItem.equalsIgnoreCase(MY_NOTES_ONLY_ALT3)) {
            output = DatabaseEntityAliases.MY_NOTES_ONLY;
        } else if (referenceItem.equalsIgnoreCase(MY_FAVORITES_ONLY)
                || referenceItem.equalsIgnoreCase(MY_FAVORITES_ONLY_ALT1)
                || referenceItem.equalsIgnoreCase(MY_FAVORITES_ONLY_ALT2)
                || referenceItem.equalsIgnoreCase(MY_FAVORITES_ONLY_ALT3)) {
            output = DatabaseEntityAliases.MY_FAVORITES_ONLY;
        } else if (referenceItem.equalsIgnoreCase(MY_FAVORITES)
                || referenceItem.equalsIgnoreCase(MY_FAVORITES_ALT1)
                || referenceItem.equalsIgnoreCase(MY_FAVORITES_ALT2)
                || referenceItem.equalsIgnoreCase(MY_FAVORITES_ALT3)
                || referenceItem.equalsIgnoreCase(MY_FAVORITES_ALT4)
                || referenceItem.equalsIgnoreCase(MY_FAVORITES_ALT5)
                || referenceItem.equalsIgnoreCase(MY_FAVORITES_ALT6)) {
            output = DatabaseEntityAliases.MY_FAVORITES;
        }
        // News
        else if (referenceItem.equalsIgnoreCase(NEWS) || referenceItem.equalsIgnoreCase(NEWS_ALT)) {
            output = DatabaseEntityAliases.EVENT_NEWS;
            // News enclosures
        } else if (referenceItem.equalsIgnoreCase(NEWS_ENCLOSURES)) {
            output = DatabaseEntityAliases.EVENT_NEWS_ENCLOSURES;
        }
        // Booth/Exhibitor.
        else if (referenceItem.equalsIgnoreCase(BOOTH)
                || referenceItem.equalsIgnoreCase(BOOTH_ALT1)
                || referenceItem.equalsIgnoreCase(BOOTH_ALT2)
                || referenceItem.equalsIgnoreCase(BOOTH_ALT3)) {
            output = DatabaseEntityAliases.BOOTH;
        }
        // Map.
        else if (referenceItem.equalsIgnoreCase(MAP) || referenceItem.equalsIgnoreCase(MAP_ALT)) {
            output = DatabaseEntityAliases.MAP;
        }
        // Product.
        else if (referenceItem.equalsIgnoreCase(PRODUCT) || referenceItem.equalsIgnoreCase(PRODUCT_ALT)) {
            output = DatabaseEntityAliases.PRODUCT;
        }
        // Document.
        else if (referenceItem.equalsIgnoreCase(DOCUMENT) || referenceItem.equalsIgnoreCase(DOCUMENT_ALT)) {
            output = DatabaseEntityAliases.DOCUMENT;
        }
        // Session.
        else if (referenceItem.equalsIgnoreCase(SESSION) || referenceItem.equalsIgnoreCase(SESSION_ALT)) {
            output = DatabaseEntityAliases.SESSION;
        }
        // People.
        else if (referenceItem.equalsIgnoreCase(PERSON)
                || referenceItem.equalsIgnoreCase(PERSON_ALT_1)
                || referenceItem.equalsIgnoreCase(PERSON_ALT_2)) {
            output = DatabaseEntityAliases.PERSON;
        }
        // Speaker.
        else if (referenceItem.equalsIgnoreCase(SPEAKERS)
                || referenceItem.equalsIgnoreCase(SPEAKERS_ALT)) {
            output = DatabaseEntityAliases.SPEAKER;
        }
        // Moderator.
        else if (referenceItem.equalsIgnoreCase(MODERATOR)
                || referenceItem.equalsIgnoreCase(MODERATOR_ALT)) {
            output = DatabaseEntityAliases.MODERATOR;
        }
        // Track.
        else if (referenceItem.equalsIgnoreCase(TRACK) || referenceItem.equalsIgnoreCase(TRACK_ALT)) {
            output = DatabaseEntityAliases.TRACK;
        }
        // More Tab.
        else if (referenceItem.equalsIgnoreCase(MORE_TAB)
                || referenceItem.equalsIgnoreCase(MORE_TAB_ALT1)
                || referenceItem.equalsIgnoreCase(MORE_TAB_ALT2)
                || referenceItem.equalsIgnoreCase(MORE_TAB_ALT3)
                || referenceItem.equalsIgnoreCase(MORE_TAB_ALT4)) {
            output = DatabaseEntityAliases.MORE_TAB;
        }
        // Top Sponsor.
        else if (referenceItem.equalsIgnoreCase(TOP_SPONSOR)
                || referenceItem.equalsIgnoreCase(TOP_SPONSOR_ALT)) {
            output = DatabaseEntityAliases.TOP_SPONSOR;
        }
        // Location
        else if (referenceItem.equalsIgnoreCase(LOCATION)
                || referenceItem.equalsIgnoreCase(LOCATION_ALT)
                || referenceItem.equalsIgnoreCase(SESSION_LOCATION_ALT)
                || referenceItem.equalsIgnoreCase(BOOTH_LOCATION)) {
            output = DatabaseEntityAliases.LOCATION;
        }
        // Lists
        else if (referenceItem.equalsIgnoreCase(LISTS) || referenceItem.equalsIgnoreCase(LISTS_ALT)) {
            output = DatabaseEntityAliases.LISTS;
        }
        // Brand
        else if (referenceItem.equalsIgnoreCase(BRAND) || referenceItem.equalsIgnoreCase(BRAND_ALT)) {
            output = DatabaseEntityAliases.BRAND;
        }
        // Product Category
        else if (referenceItem.equalsIgnoreCase(PRODUCT_CATEGORY)
                || referenceItem.equalsIgnoreCase(PRODUCT_CATEGORY_ALT1)
                || referenceItem.equalsIgnoreCase(PRODUCT_CATEGORY_ALT2)
                || referenceItem.equalsIgnoreCase(PRODUCT_CATEGORY_ALT3)
                || referenceItem.equalsIgnoreCase(PRODUCT_CATEGORY_ALT4)) {
            output = DatabaseEntityAliases.PRODUCT_CATEGORY;
        }
        // Attendee
        else if (referenceItem.equalsIgnoreCase(ATTENDEES)
                || referenceItem.equalsIgnoreCase(ATTENDEES_ALT)) {
            output = DatabaseEntityAliases.ATTENDEES;
        }
        // SURVEY
        else if (referenceItem.equalsIgnoreCase(MOCK_SURVEY)
                || referenceItem.equalsIgnoreCase(MOCK_SURVEY_ALT2)) {
            output = DatabaseEntityAliases.SURVEY;
        }
        // Only one branch can assign, since the spellings in different groups are all distinct.
        // Aliases such as EVENT, NODE or SHORTEST_PATH have no spelling here and are never
        // produced by this overload.
        return output;
    }

    /**
     * Resolve the database entity from navigation id to a predefine data entity.
     *
     * @param navDrawerItemId The navigation menu item id such as My Sessions.
     * @return The predefine data entity.
     */
    public static DatabaseEntityAliases resolveToDatabaseEntity(int navDrawerItemId) {
        // Stays null until a menu id matches; this overload never returns NONE or null.
        DatabaseEntityAliases output = null;
        // Sessions
        if (navDrawerItemId == R.id.menu_section_your_event_sessions) {
            output = DatabaseEntityAliases.SESSION;
        }
        // Speakers or People
        else if (navDrawerItemId == R.id.menu_section_your_event_speakers
                || navDrawerItemId == R.id.menu_section_meg_persons) {
            output = DatabaseEntityAliases.PERSON;
        }
        // Exhibitors
        else if (navDrawerItemId == R.id.menu_section_your_event_exhibitors
                || navDrawerItemId == R.id.menu_section_your_event_top_sponsors) {
            output = DatabaseEntityAliases.BOOTH;
        }
        // Products
        else if (navDrawerItemId == R.id.menu_section_your_event_products) {
            output = DatabaseEntityAliases.PRODUCT;
        }
        // Documents
        else if (navDrawerItemId == R.id.menu_section_your_event_documents) {
            output = DatabaseEntityAliases.DOCUMENT;
        }
        // Product category
        else if (navDrawerItemId == R.id.menu_section_your_event_categories) {
            output = DatabaseEntityAliases.PRODUCT_CATEGORY;
        }
        // Unknown Database Entity
        else if (output == null || output == DatabaseEntityAliases.NONE) {
            // Any id not matched above reaches this branch while output is still null, so the
            // condition always holds and every unknown menu id throws, with the id in the message.
            throw new NullPointerException("ResolveToDatabaseEntity: "
                    + "error entity not found for input " + navDrawerItemId);
        }
        return output;
    }

    /**
     * Get the data entity associate to the enum. This is not the sqlite table name
     *
     * @param entityConstant The predefine enum data entity
     */
    public static Entities resolveEntity(DatabaseEntityAliases entityConstant) {
        Entities entity = null;
        // Switching on a null enum throws NullPointerException. Aliases with no case (NONE and the
        // four favorites and notes aliases) leave entity null and return null. Note the
        // many-to-one cases: MAP and SESSION_LOCATION resolve to Entities.LOCATION,
        // PRODUCT_SPECIAL to PRODUCT, and TOP_SPONSOR to BOOTH.
        switch (entityConstant) {
            case EVENT:
                entity = Entities.EVENT;
                break;
            case VERSION:
                entity = Entities.VERSION;
                break;
            case NODE:
                entity = Entities.NODE;
                break;
            case SOCIAL_MEDIA:
                entity = Entities.SOCIAL_MEDIA;
                break;
            case MODERATOR:
                entity = Entities.MODERATOR;
                break;
            case PERSON:
            case SPEAKER:
            case RELATED_MODERATORS:
            case PEOPLE:
                entity = Entities.PERSON;
                break;
            case LOCATION:
            case SESSION_LOCATION:
            case MAP:
                entity = Entities.LOCATION;
                break;
            case BOOTH_LOCATION:
                entity = Entities.BOOTH_LOCATION;
                break;
            case SESSION:
                entity = Entities.SESSION;
                break;
            case MORE_TAB:
                entity = Entities.MORE_TAB;
                break;
            case TRACK:
                entity = Entities.TRACK;
                break;
            case PRODUCT:
            case PRODUCT_SPECIAL:
                entity = Entities.PRODUCT;
                break;
            case DOCUMENT:
                entity = Entities.DOCUMENT;
                break;
            case PRODUCT_CATEGORY:
                entity = Entities.PRODUCT_CATEGORY;
                break;
            case CONTACT_DETAIL:
                entity = Entities.CONTACT_DETAIL;
                break;
            case EDGE:
                entity = Entities.EDGE;
                break;
            case TOP_SPONSOR:
            case BOOTH:
                entity = Entities.BOOTH;
                break;
            case MAP_ANNOTATION:
                entity = Entities.MAP_ANNOTATION;
                break;
            case ANNOTATION:
                entity = Entities.ANNOTATION;
                break;
            case EVENT_NEWS:
                entity = Entities.EVENT_NEWS;
                break;
            case EVENT_NEWS_ENCLOSURES:
                entity = Entities.EVENT_NEWS_ENCLOSURES;
                break;
            case BRAND:
                entity = Entities.BRAND;
                break;
            case LISTS:
                entity = Entities.LISTS;
                break;
            case SHORTEST_PATH:
                entity = Entities.SHORTEST_PATH;
                break;
            case ATTENDEES:
                entity = Entities.ATTENDEES;
                break;
            case SURVEY:
                entity = Entities.SURVEY;
                break;
        }
        return entity;
    }

    /**
     * Resolve data entity to actual sqlite database table
     *
     * @param entityConstant The predefine enum data entity
     * @return The actual sqlite database table name
     */
    public static String getTableName(DatabaseEntityAliases entityConstant) {
        // The string comes from the Entities constant's name(), so aliases that share an entity
        // share a name. For example, both PRODUCT and PRODUCT_SPECIAL yield "PRODUCT".
        final Entities entity = resolveEntity(entityConstant);
        // Gives null for aliases resolveEntity cannot map, and callers that concatenate it into
        // SQL would embed the text "null".
        return entity != null ? entity.name() : null;
    }

    /**
     * Get the sort order of the session list
     */
    public static String getSessionSortOrder() {
        // Both candidate orders sort by start time first and differ only in which text column
        // breaks ties. Here the title comes before ROW_BOTTOM, and both use upper() with the
        // localized collation, so case does not affect ordering.
        final String titleFirst = Entities.SESSION + "."
                + EntityColumns.START_TIME_EPOCH + " ASC, "
                + "upper(" + Entities.SESSION + "." + EntityColumns.TITLE + ")"
                + defaultSortOrder()
                + ",upper(" + Entities.SESSION + "." + EntityColumns.ROW_BOTTOM + ")"
                + defaultSortOrder();

        final String rowBottomFirst = Entities.SESSION + "."
                + EntityColumns.START_TIME_EPOCH + " ASC, "
                + "upper(" + Entities.SESSION + "." + EntityColumns.ROW_BOTTOM + ")"
                + defaultSortOrder()
                + ",upper(" + Entities.SESSION + "." + EntityColumns.TITLE + ")"
                + defaultSortOrder();

        // The ROW_BOTTOM-first order is the default; the title-first order is used only when the
        // event configuration enables ordering by title.
        String sortOrder = rowBottomFirst;

        if (CurrentEventConfigurationProvider.isSessionOrderByTitleEnabled()) {
            sortOrder = titleFirst;
        }
        ;

        return sortOrder;
    }

    /**
     * Get the sort order from the predefine sort order table.
     *
     * @param entityConstant The predefine enum data entity
     * @return The sort order
     */
    public static String getSortOrder(DatabaseEntityAliases entityConstant) {
        // Returns null for a null alias and for any alias without a case below, for example EVENT,
        // MODERATOR, ATTENDEES or SURVEY.
        String sortOrder = null;
        if (entityConstant != null) {
            switch (entityConstant) {
                case BOOTH:
                case TOP_SPONSOR:
                    // Booths sort by FIRST_LETTER, then title, then UUID, each with the localized
                    // collation. The UUID key gives booths with equal letter and title a stable
                    // order.
                    sortOrder =
                            Entities.BOOTH + "." + EntityColumns.FIRST_LETTER + defaultSortOrder()
                                    + ", " + Entities.BOOTH + "."
                                    + EntityColumns.TITLE + defaultSortOrder()
                                    + ", " + Entities.BOOTH + "."
                                    + EntityColumns.UUID + defaultSortOrder();
                    break;
                case MORE_TAB:
                    // The bare column carries no direction, so SQL's default ascending order
                    // applies.
                    sortOrder = EntityColumns.ITEM_ORDER;
                    break;
                case TRACK:
                    // The track_order column name is written as a literal here rather than taken
                    // from EntityColumns. It sorts ascending before the title tiebreak.
                    sortOrder = getTableName(DatabaseEntityAliases.TRACK)
                            + ".track_order ASC, "
                            + getTableName(DatabaseEntityAliases.TRACK)
                            + "." + EntityColumns.TITLE + defaultSortOrder();
                    break;
                case BOOTH_LOCATION:
                    // Booth numbers are upper-cased and compared as text, so "b12" and "B12" tie.
                    sortOrder = "upper(" +
                            getTableName(DatabaseEntityAliases.BOOTH_LOCATION)
                            + "." + EntityColumns.BOOTH_NUMBER + ") ASC ";
                    break;
                case PEOPLE:
                case PERSON:
                case SPEAKER:
                    // The same clause serves PEOPLE, PERSON and SPEAKER, always qualified with the
                    // PERSON table name: first letter, then last name, both case-folded and
                    // localized.
                    sortOrder =
                            "upper(" + getTableName(DatabaseEntityAliases.PERSON)
                                    + "." + EntityColumns.FIRST_LETTER + ") "
                                    + defaultSortOrder() + ", "
                                    + "upper(" + getTableName(DatabaseEntityAliases.PERSON)
                                    + "." + EntityColumns.LAST_NAME + ")" + defaultSortOrder();
                    break;
                case PRODUCT:
                    sortOrder =
                            "upper(" + getTableName(DatabaseEntityAliases.PRODUCT)
                                    + "." + EntityColumns.TITLE + ") "
                                    + defaultSortOrder();
                    break;
                case PRODUCT_SPECIAL:
                    // getTableName(PRODUCT_SPECIAL) resolves to the PRODUCT name, so this orders
                    // product rows with a higher PREMIUM value first, then by title.
                    sortOrder =
                            getTableName(DatabaseEntityAliases.PRODUCT_SPECIAL)
                                    + "." + EntityColumns.PREMIUM + " DESC, "
                                    + getTableName(DatabaseEntityAliases.PRODUCT_SPECIAL)
                                    + "." + EntityColumns.TITLE + defaultSortOrder();
                    break;
                case SESSION:
                    sortOrder = getSessionSortOrder();
                    break;
                case DOCUMENT:
                    // The first-letter key has no explicit direction or collation, and the title
                    // column here is left unqualified by a table name.
                    sortOrder =
                            "upper(" + getTableName(DatabaseEntityAliases.DOCUMENT)
                                    + "." + EntityColumns.FIRST_LETTER + "), "
                                    + EntityColumns.TITLE + defaultSortOrder();
                    break;
                case PRODUCT_CATEGORY:
                    sortOrder =
                            getTableName(DatabaseEntityAliases.PRODUCT_CATEGORY)
                                    + "." + EntityColumns.FIRST_LETTER
                                    + defaultSortOrder() + ", "
                                    + getTableName(DatabaseEntityAliases.PRODUCT_CATEGORY)
                                    + "." + EntityColumns.TITLE + defaultSortOrder();
                    break;
                case MAP:
                case SESSION_LOCATION:
                case LOCATION:
                    // All three location aliases use the name from getTableName(MAP), which is
                    // LOCATION. Multiplying MAPFLOOR by 1 makes SQLite compare floors as numbers,
                    // so a floor stored as "10" sorts after "2" rather than before it. LOWER_SHORT
                    // breaks ties.
                    sortOrder =
                            getTableName(DatabaseEntityAliases.MAP)
                                    + "." + EntityColumns.MAPFLOOR + " * 1, "
                                    + getTableName(DatabaseEntityAliases.MAP)
                                    + "." + EntityColumns.LOWER_SHORT + " ASC";
                    break;
                case BRAND:
                    sortOrder = Entities.BRAND + "." + EntityColumns.NAME + defaultSortOrder();
                    break;
                case LISTS:
                    // The title column is unqualified here, so a query joining another table with
                    // a column of that name would need to avoid the clash.
                    sortOrder = EntityColumns.TITLE + defaultSortOrder();
                    break;
            }
            ;
        }
        return sortOrder;
    }

    /**
     * Get the recommended sort order
     *
     * @param entityConstant the predefine data entity
     * @return The sort order
     */
    public static String getRecommendedSortOrder(DatabaseEntityAliases entityConstant) {
        // Mirrors getSortOrder for a null alias or an alias without a case: the result is null.
        String sortOrder = null;
        if (entityConstant != null) {
            switch (entityConstant) {
                case BOOTH:
                case TOP_SPONSOR:
                    // Same keys as the booth branch of getSortOrder, but led by
                    // RECOMMENDATION_PRIORITY descending, so higher-priority booths come first and
                    // the alphabetical order applies only within equal priority.
                    sortOrder =
                            Entities.BOOTH + "." + EntityColumns.RECOMMENDATION_PRIORITY + " DESC, "
                                    + Entities.BOOTH + "." + EntityColumns.FIRST_LETTER + defaultSortOrder()
                                    + ", " + Entities.BOOTH + "." + EntityColumns.TITLE + defaultSortOrder()
                                    + ", " + Entities.BOOTH + "." + EntityColumns.UUID + defaultSortOrder();
                    break;
                case BRAND:
                case BOOTH_LOCATION:
                case TRACK:
                case SESSION:
                case PRODUCT_SPECIAL:
                case PEOPLE:
                case PERSON:
                case SPEAKER:
                case MORE_TAB:
                case PRODUCT:
                case PRODUCT_CATEGORY:
                case MODERATOR:
                case RELATED_MODERATORS:
                case DOCUMENT:
                case MAP:
                case MAP_ANNOTATION:
                case LOCATION:
                case SESSION_LOCATION:
                case CONTACT_DETAIL:
                case LISTS:
                    // Delegates to the plain order. MODERATOR, RELATED_MODERATORS, MAP_ANNOTATION
                    // and CONTACT_DETAIL have no case in getSortOrder, so they still come back
                    // null.
                    sortOrder = getSortOrder(entityConstant);
                    break;
            }
            ;
        }
        return sortOrder;
    }

    /**
     * Get the favorite filter sort order
     *
     * @param entity Predefine data entity
     * @param type   Favorite filter tpye
     * @return sort order
     */
    public static String getFavoritesFilterSortOrder(DatabaseEntityAliases entity, FavoritesFilterItem.FavoritesFilterType type) {
        String sortOrder = null;

        // A null filter type returns null without looking at the entity. With a non-null type, a
        // null entity throws NullPointerException in the switch.
        if (type != null) {
            switch (entity) {
                case BOOTH:
                    String sectionDefault = Entities.BOOTH + "." + EntityColumns.FIRST_LETTER;
                    String titleDefault = Entities.BOOTH + "." + EntityColumns.TITLE;
                    // Fallback used for booths when the filter is not by location, category or
                    // track. It is written with NOCASE collation, not the localized collation used
                    // elsewhere.
                    String defaultBoothQueryPart = sectionDefault + " ASC, "
                            + titleDefault + " COLLATE NOCASE ASC";

                    String blanketLocationQueryPart = null;
                    String applicableLocationQueryPart = null;
                    String blanketCategoryQueryPart = null;
                    String applicableCategoryQueryPart = null;

                    if (type.equals(FavoritesFilterItem.FavoritesFilterType.BY_LOCATION)) {
                        blanketLocationQueryPart = Entities.BOOTH + "." + EntityColumns.LOCATION_TITLE;
                        // The first ORDER BY term is a boolean: it is 1 when the column is NULL,
                        // empty or "*", and 0 otherwise. Ascending order therefore puts rows with
                        // a real value first and blank or wildcard rows last. For example,
                        // locations "Hall B", NULL, "Hall A", "*" come out as Hall A, Hall B, then
                        // NULL before "*", because SQLite places NULL before text on the second
                        // key.
                        applicableLocationQueryPart = String.format("%s IS NULL OR "
                                        + "%s  = '' OR %s = '*'", blanketLocationQueryPart,
                                blanketLocationQueryPart, blanketLocationQueryPart);

                        // The result is "<blank test>, <column>": blank rows are pushed to the
                        // end, then the rest are grouped by their value.
                        sortOrder = String.format("%s, %s", applicableLocationQueryPart,
                                blanketLocationQueryPart);
                    } else if (type.equals(FavoritesFilterItem.FavoritesFilterType.BY_CATEGORY)) {
                        blanketCategoryQueryPart = Entities.BOOTH + "." + EntityColumns.FIRST_PRODUCT_CATEGORY;
                        applicableCategoryQueryPart = String.format("%s  IS NULL OR "
                                        + "%s = '' OR %s = '*'", blanketCategoryQueryPart,
                                blanketCategoryQueryPart, blanketCategoryQueryPart);

                        sortOrder = String.format("%s, %s", applicableCategoryQueryPart,
                                blanketCategoryQueryPart);
                    } else if (type.equals(FavoritesFilterItem.FavoritesFilterType.BY_TRACK)) {
                        // The track filter reuses the location variables for the booth track
                        // column, using the same blank-last pattern as the location case.
                        blanketLocationQueryPart = Entities.BOOTH + "." + EntityColumns.TRACK_TITLE;
                        applicableLocationQueryPart = String.format("%s  IS NULL OR %s = '' OR "
                                        + "%s = '*'", blanketLocationQueryPart, blanketLocationQueryPart,
                                blanketLocationQueryPart);

                        sortOrder = String.format("%s, %s", applicableLocationQueryPart,
                                blanketLocationQueryPart);
                    } else {
                        sortOrder = defaultBoothQueryPart;
                    }
                    break;
                case SESSION:

                    // This is the same title-first clause as getSessionSortOrder's titleFirst. It
                    // does not consult the configuration flag, so favorites always break
                    // start-time ties by title before ROW_BOTTOM.
                    String sessionStartTimeDefault = Entities.SESSION + "."
                            + EntityColumns.START_TIME_EPOCH + " ASC, "
                            + "upper(" + Entities.SESSION + "." + EntityColumns.TITLE + ")"
                            + defaultSortOrder()
                            + ",upper(" + Entities.SESSION + "." + EntityColumns.ROW_BOTTOM + ")"
                            + defaultSortOrder();

                    // Kept for a category filter or any other type not handled below, since
                    // sessions have no category grouping here.
                    sortOrder = sessionStartTimeDefault;

                    String locationTitleColumnSession = Entities.SESSION + "."
                            + EntityColumns.LOCATION_TITLE;
                    String sessionTrackColumn = Entities.SESSION + "." + EntityColumns.TRACK_TITLE;

                    if (type.equals(FavoritesFilterItem.FavoritesFilterType.BY_LOCATION)) {
                        blanketLocationQueryPart = locationTitleColumnSession;
                        applicableLocationQueryPart = String.format("%s IS NULL OR "
                                        + "%s ='' OR %s = '*'", blanketLocationQueryPart,
                                blanketLocationQueryPart, blanketLocationQueryPart);
                        // Groups sessions by location with blank or wildcard locations last, then
                        // orders each group by start time and the title and row text.
                        sortOrder = String.format("%s, %s, %s", applicableLocationQueryPart,
                                blanketLocationQueryPart, sessionStartTimeDefault);
                    } else if (type.equals(FavoritesFilterItem.FavoritesFilterType.BY_TRACK)) {
                        blanketLocationQueryPart = sessionTrackColumn;
                        applicableLocationQueryPart = String.format("%s IS NULL OR "
                                        + "%s ='' OR %s = '*'", blanketLocationQueryPart,
                                blanketLocationQueryPart, blanketLocationQueryPart);

                        sortOrder = String.format("%s, %s, %s", applicableLocationQueryPart,
                                blanketLocationQueryPart, sessionStartTimeDefault);
                    }
                    break;
                case PERSON:
                case PEOPLE:
                    // Identical to the person clause in getSortOrder. SPEAKER has no case in this
                    // switch, so it falls to default and returns null.
                    sortOrder = "upper(" +
                            getTableName(DatabaseEntityAliases.PERSON)
                            + "." + EntityColumns.FIRST_LETTER + ")"
                            + defaultSortOrder() + ", "
                            + "upper(" + getTableName(DatabaseEntityAliases.PERSON)
                            + "." + EntityColumns.LAST_NAME + ")" + defaultSortOrder();
                    break;
                case BRAND:
                    // Brands order only by their upper-cased first letter with plain ascending
                    // order, without the localized collation.
                    sortOrder = "upper(" +
                            getTableName(DatabaseEntityAliases.BRAND)
                            + "." + EntityColumns.FIRST_LETTER + ") ASC";
                    break;
                case PRODUCT:
                    sortOrder = "upper(" + getTableName(DatabaseEntityAliases.PRODUCT)
                            + "." + EntityColumns.TITLE + ")"
                            + defaultSortOrder();
                    break;
                case DOCUMENT:
                    // Documents order only by the upper-cased first letter; rows with the same
                    // letter follow no further key here.
                    sortOrder = "upper(" + getTableName(DatabaseEntityAliases.DOCUMENT)
                            + "." + EntityColumns.FIRST_LETTER + ") ASC";
                    break;
                default:
                    break;
            }
        }

        return sortOrder;
    }

    /**
     * Get the data field name which would be visible at the header section.
     *
     * @param entity Predefine data entity
     * @param type   Favorite filter tpye
     * @return column name
     */
    public static String getSectionColumnFromFavoriteFilterType(DatabaseEntityAliases entity, FavoritesFilterItem.FavoritesFilterType type){
        // Defaults to FIRST_LETTER, which is also the result for a null type or an entity with no
        // case. The column names returned are not prefixed with a table name, unlike the sort
        // clauses.
        String columnRequired = EntityColumns.FIRST_LETTER;

        // A null entity with a non-null type throws NullPointerException in the switch, matching
        // getFavoritesFilterSortOrder.
        if (type != null) {
            switch (entity) {
                case BOOTH:
                    columnRequired = EntityColumns.FIRST_LETTER;

                    // Each filter type selects the column that getFavoritesFilterSortOrder groups
                    // booths by, so section headers line up with the sort. For example,
                    // BY_CATEGORY pairs FIRST_PRODUCT_CATEGORY here with the same column in the
                    // order clause.
                    if (type.equals(FavoritesFilterItem.FavoritesFilterType.BY_LOCATION)) {
                        columnRequired = EntityColumns.LOCATION_TITLE;
                    } else if (type.equals(FavoritesFilterItem.FavoritesFilterType.BY_CATEGORY)) {
                        columnRequired = EntityColumns.FIRST_PRODUCT_CATEGORY;
                    } else if (type.equals(FavoritesFilterItem.FavoritesFilterType.BY_TRACK)) {
                        columnRequired = EntityColumns.TRACK_TITLE;
                    }

                    break;
                case PEOPLE:
                case PERSON:
                case BRAND:
                    columnRequired = EntityColumns.FIRST_LETTER;
                    break;
                case DOCUMENT:
                    columnRequired = EntityColumns.FIRST_LETTER;
                    break;
                case PRODUCT:
                    columnRequired = EntityColumns.FIRST_LETTER;
                    break;
                case SESSION:
                    // Sessions are sectioned by start time unless the filter is by location or
                    // track; a category filter keeps START_TIME_EPOCH.
                    columnRequired = EntityColumns.START_TIME_EPOCH;

                    if (type.equals(FavoritesFilterItem.FavoritesFilterType.BY_LOCATION)) {
                        columnRequired = EntityColumns.LOCATION_TITLE;
                    } else if (type.equals(FavoritesFilterItem.FavoritesFilterType.BY_TRACK)) {
                        columnRequired = EntityColumns.TRACK_TITLE;
                    }
                    break;
            }
        }
        return columnRequired;
    }

    /**
     * Validate is person related table.
     *
     * @param referenceItem The predefine data entity
     * @return true when the table is person related false otherwise
     */
    public static boolean isPersonEntity(DatabaseEntityAliases referenceItem) {
        boolean output = false;
        // A null alias gives false. SPEAKER is not listed, so it returns false even though
        // resolveEntity maps it to the PERSON table.
        if (referenceItem != null) {
            switch (referenceItem) {
                case PERSON:
                case PEOPLE:
                case MODERATOR:
                case RELATED_MODERATORS:
                    output = true;
                    break;
            }
        }
        return output;
    }

    private static String defaultSortOrder() {
        // The leading space lets the result be appended straight after a column or closing
        // parenthesis. LOCALIZED is the collation Android's SQLite offers for locale-aware text
        // ordering.
        return " COLLATE LOCALIZED ASC";
    }

}
