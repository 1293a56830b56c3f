/*
 * Turns a detail-view section key and the detail page's meglink into a ListQueryProvider that
 * selects the rows that section shows. The public entry point gets the entity alias and a
 * quote-escaped uuid from the page meglink, and a string switch passes them to one private builder
 * per key. Most builders set entity, a WHERE-style condition in query and a sortOrder from
 * DatabaseEntityHelper. Relation sections also set a projection and a join string, and pass their
 * page condition through DBQueriesProvider.getAccessQuery. Every method is static and the class
 * has no fields, so calls share no state.
 */
package com.meldavo.detailview;

import android.content.Context;
import android.text.TextUtils;

import com.meldavo.database.ContactDetail;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DBQuery;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.listview.ListQueryProvider;
import com.meldavo.utils.MeglinkUtils;

/**
 * The builders differ mostly in which columns they require to be non-empty and in how they link
 * other tables to the page's entity.
 */
public class DetailViewSectionQueryFactory {

    /**
     * Returns null when the key matches no case, and a null key makes the string switch throw
     * NullPointerException. The entity and the uuid both come from the page meglink; the section
     * meglink only chooses the builder.
     */
    public static ListQueryProvider getQueryForDetailViewSection(Context context,
            String detailViewSectionMeglink, String detailViewMeglink) {
        DatabaseEntityAliases entity = MeglinkUtils
                .getDatabaseEntityAliasFromMeglink(detailViewMeglink);
        // The unescaped value is kept for the two contact-details cases, which pass it to other
        // query helpers; every other case gets the escaped copy.
        String rawUuid = MeglinkUtils.getUuidFromDetailViewMeglink(detailViewMeglink);
        // Quotes are doubled because the uuid is embedded in SQL string literals
        String uuid = rawUuid != null ? rawUuid.replace("'", "''") : null;

        switch (detailViewSectionMeglink) {

            case "image":
                return getQueryProviderForImageSection(entity, uuid);
            // The keys "image_title", "title" and "header" all go to the same builder, so they
            // select the same row under the same condition.
            case "image_title":
                return getQueryProviderForTitleSection(entity, uuid);
            case "title":
                return getQueryProviderForTitleSection(entity, uuid);
            case "header":
                return getQueryProviderForTitleSection(entity, uuid);
            // The entity's row when its "topics" column holds any (only sessions have that column).
            case "topics":
                return getQueryProviderForTopicsSection(entity, uuid);
            case "km_art":
                return getQueryProviderForKMArtSection(entity, uuid);
            case "km_dozent":
                return getQueryProviderForKMDozentSection(entity, uuid);
            case "km_themenschwerpunkt":
                return getQueryProviderForKMThemenschwerpunktSection(entity, uuid);
            case "session_info":
                return getQueryProviderForSessionInfoSection(entity, uuid);
            case "description":
                return getQueryProviderForDescriptionSection(entity, uuid);
            case "contact_details":
                // Gets rawUuid rather than the escaped uuid and hands it to ContactDetail.
                return getQueryProviderForContactDetailsSection(context, entity, rawUuid);
            case "related_sessions":
                return getQueryProviderForRelatedSessionsSection(context, entity, uuid);
            case "related_people":
                return getQueryProviderForRelatedPeopleSection(context, entity, uuid);
            case "contact_person":
                return getQueryProviderForContactPersonSection(context, entity, uuid);
            case "related_companies":
                return getQueryProviderForRelatedCompaniesSection(context, entity, uuid);
            case "brands":
                return getQueryProviderForBrandsSection(context, entity, uuid);
            case "related_documents":
                return getQueryProviderForRelatedDocumentsSection(context, entity, uuid);
            case "related_products":
                // Only the uuid is passed, so this section always lists products, whatever entity
                // the page shows.
                return getQueryProviderForRelatedProductsSection(context, uuid);
            case "locations":
                return getQueryProviderForLocationSection(context, entity, uuid);
            case "related_categories":
                return getQueryProviderForRelatedCategoriesSection(context, entity, uuid);
            case "survey":
                return getQueryProviderForSurveySection(entity, uuid);
            // The attendee keys use mixed case. Apart from AttendeeContactDetails, their builders
            // put a full SELECT statement in query.
            case "ImageAndTitle":
                return getQueryProviderForAttendeeImageAndTitleSection(entity, uuid);
            case "NetworkingButtons" :
                return getQueryProviderForAttendeeNetworkingButtonsSection(entity, uuid);
            case "static_buttons":
                return getQueryProviderForAttendeeStaticButtonsSection(entity, uuid);
            case "AboutMe":
                return getQueryProviderForAttendeeAboutMeSection(entity, uuid);
            case "Tags":
                return getQueryProviderForAttendeeTagsSection(entity, uuid);
            case "AboutMyCompany":
                return getQueryProviderForAttendeeAboutMyCompanySection(entity, uuid);
            case "AttendeeContactDetails":
                return getQueryProviderForAttendeeContactDetailsSection(rawUuid);
            case "feed_header":
                // The feed and portrait builders set their own entity and ignore the entity taken
                // from the page meglink.
                return getQueryProviderForFeedItem(uuid);
            case "feed_enclosures":
                return getQueryProviderForEnclosuresSection(uuid);
            case "portrait":
                return getQueryProviderForPortraitSection(uuid);
        }

        return null;
    }

    /**
     * Unlike most builders, which store only a condition in query, this one stores a complete
     * SELECT for the entity's row. It reads the table name from the enum constant's name() and
     * leaves entity and sortOrder as the new provider holds them.
     */
    private static ListQueryProvider getQueryProviderForAttendeeNetworkingButtonsSection(DatabaseEntityAliases entity,String uuid) {
        String query = String.format("SELECT * FROM " + entity.name() + " WHERE UUID = '%s'", uuid);
        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.query = query;
        return queryProvider;
    }

    /**
     * Same statement as the networking-buttons builder: the whole row for the uuid, with no column
     * test.
     */
    private static ListQueryProvider getQueryProviderForAttendeeStaticButtonsSection(DatabaseEntityAliases entity,
            String uuid) {
        String query = String.format("SELECT * FROM " + entity.name() + " WHERE UUID = '%s'", uuid);
        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.query = query;
        return queryProvider;
    }

    /**
     * Passes the unescaped uuid on; DBQueriesProvider builds the whole attendee contact query.
     */
    private static ListQueryProvider getQueryProviderForAttendeeContactDetailsSection(
            String uuid) {
        return DBQueriesProvider.getAttendeeContactDetailsQuery(uuid);
    }

    private static ListQueryProvider getQueryProviderForAttendeeAboutMyCompanySection(DatabaseEntityAliases entity,
            String uuid) {
        // Appends a test to the SELECT, so the row comes back only when ABOUT_MY_COMPANY is
        // neither NULL nor an empty string; otherwise the query returns no row.
        String query = String.format("SELECT * FROM " + entity.name() + " WHERE UUID = '%s'", uuid);
        String aboutMeCompanyNotEmpty = "ABOUT_MY_COMPANY" +" NOT NULL and "
                + "ABOUT_MY_COMPANY" +" is not ''";
        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.query = query.concat(" AND ").concat(aboutMeCompanyNotEmpty);
        return queryProvider;
    }

    private static ListQueryProvider getQueryProviderForAttendeeTagsSection(DatabaseEntityAliases entity,
            String uuid) {
        // Same pattern as the company section, applied to the TAGS column.
        String query = String.format("SELECT * FROM " + entity.name() + " WHERE UUID = '%s'", uuid);
        String tagsNotEmpty = "TAGS" +" NOT NULL and "
                + "TAGS" +" is not ''";
        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.query = query.concat(" AND ").concat(tagsNotEmpty);
        return queryProvider;
    }

    private static ListQueryProvider getQueryProviderForAttendeeAboutMeSection(DatabaseEntityAliases entity,
            String uuid) {
        // Same pattern again, applied to the ABOUT_ME column.
        String query = String.format("SELECT * FROM " + entity.name() + " WHERE UUID = '%s'", uuid);
        String aboutMeNotEmpty = "ABOUT_ME" +" NOT NULL and "
                + "ABOUT_ME" +" is not ''";
        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.query = query.concat(" AND ").concat(aboutMeNotEmpty);
        return queryProvider;
    }

    private static ListQueryProvider getQueryProviderForAttendeeImageAndTitleSection(
            DatabaseEntityAliases entity, String uuid) {
        // Selects the full row for the uuid with no column test, as the button sections do.
        String query = String.format("SELECT * FROM " + entity.name() + " WHERE UUID = '%s'", uuid);
        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.query = query;
        return queryProvider;
    }

    /**
     * Section types - "image_title", "title", "header"
     */
    private static ListQueryProvider getQueryProviderForTitleSection(DatabaseEntityAliases entity,
            String uuid) {
        // The uuid condition always applies. The entity switch below only chooses which name
        // column must also be non-empty.
        String uuidQuery = EntityColumns.UUID + " = " + "'" + uuid + "'";
        String query = null;

        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.entity = entity;

        // For example, a PERSON page yields the uuid condition plus non-null and non-empty
        // FULL_NAME. Entities not listed leave query null, so they get the uuid condition alone
        // and the row matches even without a name.
        switch (entity) {
            case BOOTH:
            case SESSION:
            case PRODUCT:
            case MORE_TAB:
                query = EntityColumns.TITLE + " is not null and "
                        + EntityColumns.TITLE + " is not ''";
                break;
            case PERSON:
            case SPEAKER:
                query = EntityColumns.FULL_NAME + " is not null and "
                        + EntityColumns.FULL_NAME + " is not ''";
                break;
            case LOCATION:
                query = EntityColumns.DETAIL_TITLE + " is not null and "
                        + EntityColumns.DETAIL_TITLE + " is not ''";
                break;
        }

        if (query != null) {
            queryProvider.query = uuidQuery.concat(" and ").concat(query);
        } else {
            queryProvider.query = uuidQuery;
        }

        queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(queryProvider.entity);
        return queryProvider;
    }

    /**
     * Section type - "session_info"
     */
    private static ListQueryProvider getQueryProviderForSessionInfoSection(DatabaseEntityAliases entity,
            String uuid) {

        // Applies the TITLE test to every entity, with no per-entity switch as in the title
        // builder.
        String uuidQuery = EntityColumns.UUID + " = " + "'" + uuid + "'";
        String query = null;

        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.entity = entity;

        query = EntityColumns.TITLE + " is not null and "
                + EntityColumns.TITLE + " is not ''";
        queryProvider.query = uuidQuery.concat(" and ").concat(query);
        queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(queryProvider.entity);
        return queryProvider;
    }

    /**
     * Section type - "image"
     */
    private static ListQueryProvider getQueryProviderForImageSection(DatabaseEntityAliases entity,
            String uuid) {
        String uuidQuery = EntityColumns.UUID + " = " + "'" + uuid + "'";
        // The row qualifies when either the basic-detail image URL or the detail image URL is set.
        String query = "(" + EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL
                + " is not null and " + EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL
                + " is not '') or (" + EntityColumns.MEG_DETAIL_IMAGE_FULL_URL
                + " is not null and " + EntityColumns.MEG_DETAIL_IMAGE_FULL_URL
                + " is not '')";

        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.entity = entity;
        // The extra parentheses keep the OR inside. Without them SQL would read "uuid and (basic)
        // or (detail)", which matches any row that has a detail image, whatever its uuid.
        queryProvider.query = uuidQuery.concat(" and (").concat(query).concat(")");
        queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(queryProvider.entity);
        // For MORE_TAB the image test is dropped and replaced by a non-empty VALUE column. The
        // query is reassigned after sortOrder, which does not depend on it.
        switch (entity) {
            case MORE_TAB:
                query = EntityColumns.MORE_TAB.VALUE + " is not null and "
                        + EntityColumns.MORE_TAB.VALUE + " is not ''";
                queryProvider.query = uuidQuery.concat(" and ").concat(query);
                break;
        }

        return queryProvider;
    }

    /**
     * Section type - "topics". Other entities than sessions give no row, so no section.
     */
    private static ListQueryProvider getQueryProviderForTopicsSection(DatabaseEntityAliases entity, String uuid) {
        // Starts from the title provider, so the row still needs its name column. SQLite treats
        // the literal 0 as false, so the appended " and 0" makes the condition match nothing. For
        // a session the final condition is: uuid, non-empty TITLE, non-empty topics.
        ListQueryProvider queryProvider = getQueryProviderForTitleSection(entity, uuid);
        queryProvider.query = queryProvider.query.concat(entity == DatabaseEntityAliases.SESSION
                ? " and topics is not null and topics is not ''" : " and 0");
        return queryProvider;
    }

    /**
     * Section Type - "related_people"
     */
    private static ListQueryProvider getQueryProviderForRelatedPeopleSection(Context context,
            DatabaseEntityAliases entity, String uuid) {
        DatabaseEntityAliases person = DatabaseEntityHelper.DatabaseEntityAliases.PERSON;
        String personTableName = DatabaseEntityHelper.getTableName(person);
        DatabaseEntityAliases moderatorTable = DatabaseEntityHelper.DatabaseEntityAliases.MODERATOR;

        ListQueryProvider queryProvider = new ListQueryProvider();

        // Takes every person column plus the moderator's CATEGORY, which is set as
        // sectionColumnName below.
        queryProvider.projection = new String[]{
                person + ".*",
                moderatorTable + "." + EntityColumns.CATEGORY,
        };

        queryProvider.entity = entity;

        // The person join has no ON clause, and the moderator join only ties the moderator's
        // SESSIONUUID to the page uuid. The relatedPeople condition added to WHERE links the two
        // tables; without it every person would pair with every moderator row of that session.
        String join = " join " + personTableName;
        String moderatorJoin = " join " + moderatorTable + " on "
                + moderatorTable + "." + EntityColumns.SESSIONUUID + " = "
                + "'" + uuid + "'";
        queryProvider.join = join + moderatorJoin;
        // Passes the page-entity uuid test through getAccessQuery for the person entity, then
        // appends relatedPeople with "and" after whatever that returns.
        String accessQuery = DBQueriesProvider
                .getAccessQuery(context, person, entity + "." + EntityColumns.UUID
                        + " = " + "'" + uuid + "'");
        String relatedPeople = person + "." + EntityColumns.UUID + " = "
                + moderatorTable + "." + EntityColumns.PERSON;
        queryProvider.query = accessQuery + " and " + relatedPeople;

        queryProvider.sectionColumnName = EntityColumns.CATEGORY;
        queryProvider.filterColumn = EntityColumns.NAME;
        return queryProvider;
    }

    /**
     * Section type - "related_sessions"
     */
    private static ListQueryProvider getQueryProviderForRelatedSessionsSection(Context context,
            DatabaseEntityAliases entity, String uuid) {
        DatabaseEntityAliases session = DatabaseEntityHelper.DatabaseEntityAliases.SESSION;
        DatabaseEntityAliases track = DatabaseEntityHelper.DatabaseEntityAliases.TRACK;
        String trackName = track + "." + EntityColumns.TRACK.SHORT_TITLE + " as trackName";
        String trackColor = track + "." + EntityColumns.TRACK.COLOR + " as trackColor";
        String uuidQuery = entity + "." + EntityColumns.UUID + " = " + "'" + uuid + "'";
        String trackUUid = session + "." + EntityColumns.SESSION.TRACK_UUID + " = " + track + "."
                + EntityColumns.TRACK.UUID;

        // A left join, so sessions without a matching track are still listed, with trackName and
        // trackColor null.
        String queryForTrack = " left join " + track + " on " + trackUUid;
        String query;
        String join;
        String accessQuery;

        ListQueryProvider queryProvider = new ListQueryProvider();

        queryProvider.projection = new String[]{
                session + ".*",
                trackName,
                trackColor
        };

        queryProvider.entity = entity;
        queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(queryProvider.entity);

        // Each page entity links sessions in its own way. Entities not listed leave join and query
        // as the new provider holds them, with only projection, entity and sortOrder set.
        switch (entity) {
            case SESSION:
                // Session page: the child sessions whose PARENT equals the page uuid. Only the
                // track join is needed here.
                queryProvider.join = queryForTrack;
                query = entity + "." + EntityColumns.PARENT
                        + " = " + "'" + uuid + "'";
                queryProvider.query = query;
                break;
            case SPEAKER:
            case PERSON:
            case RELATED_MODERATORS:
                // People pages go through MODERATOR. The provider's entity and sort order switch
                // to MODERATOR, sessions are joined on the moderator's session uuid, and the
                // access query for sessions gets the condition that the moderator's PERSON equals
                // the page uuid.
                queryProvider.entity = DatabaseEntityHelper.DatabaseEntityAliases.MODERATOR;
                accessQuery = DBQueriesProvider.getAccessQuery(context, session,
                        DatabaseEntityHelper.DatabaseEntityAliases.MODERATOR + "."
                                + EntityColumns.PERSON + " = " + "'" + uuid + "'");
                query = DatabaseEntityHelper.DatabaseEntityAliases.MODERATOR + "."
                        + EntityColumns.SESSIONUUID
                        + " = " + session + "." + EntityColumns.SESSION.UUID;
                join = " join " + session + " on " + query;

                queryProvider.join = join + " " + queryForTrack;

                queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(
                        DatabaseEntityHelper.DatabaseEntityAliases.MODERATOR);
                queryProvider.query = accessQuery;
                break;
            case LOCATION:
            case SESSION_LOCATION:
                join = entity + "." + EntityColumns.UUID + " = " + session
                        + "." + EntityColumns.SESSION.LOCATION;
                query = " join " + session + " on " + join;
                queryProvider.join = query + " " + queryForTrack;
                // A substring match: any session whose LOCATION text contains the uuid is listed.
                // With the setting off, PARENT must also be null, so a child session at this
                // location shows only when isShowSubsessionsInLocationEnabled returns true.
                accessQuery = CurrentEventConfigurationProvider.isShowSubsessionsInLocationEnabled()
                        ? EntityColumns.SESSION.LOCATION + " like '%" + uuid + "%'"
                        : EntityColumns.SESSION.LOCATION + " like '%" + uuid + "%' and "
                        + EntityColumns.SESSION.PARENT + " is null";
                queryProvider.query = DBQueriesProvider.getAccessQuery(context, session, accessQuery);
                break;
            case BOOTH:
                // Booth page: sessions whose SPONSORED_BY equals the booth's UUID, with the booth
                // fixed by the qualified uuid condition.
                query = entity + "." + EntityColumns.UUID + " = " + session
                        + "." + EntityColumns.SESSION.SPONSORED_BY;
                join = " join " + session + " on " + query;
                queryProvider.join = join + " " + queryForTrack;
                queryProvider.query = DBQueriesProvider.getAccessQuery(context, session, uuidQuery);
                break;
        }
        return queryProvider;
    }

    /**
     * Section type - "related_companies"
     */
    private static ListQueryProvider getQueryProviderForRelatedCompaniesSection(Context context,
            DatabaseEntityAliases entity, String uuid) {
        DatabaseEntityAliases booth = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH;
        DatabaseEntityAliases track = DatabaseEntityHelper.DatabaseEntityAliases.TRACK;
        // Booths have their own TRACK_UUID, so the same left-join pattern adds the track name and
        // color, which are null for booths without a track.
        String trackName = track + "." + EntityColumns.TRACK.SHORT_TITLE + " as trackName";
        String trackColor = track + "." + EntityColumns.TRACK.COLOR + " as trackColor";
        ListQueryProvider queryProvider = new ListQueryProvider();

        queryProvider.projection = new String[]{
                booth + ".*",
                trackName,
                trackColor
        };
        queryProvider.entity = entity;

        String joinQuery = null;

        // Built before the switch; it fixes the page entity's row by uuid and is passed through
        // getAccessQuery for the booth entity.
        String accessQuery = DBQueriesProvider.getAccessQuery(context, booth,
                entity + "." + EntityColumns.UUID + " = " + "'" + uuid + "'");
        String query = booth + "." + EntityColumns.TRACK_UUID + " = " + track + "."
                + EntityColumns.TRACK.UUID;
        query = " left join " + track + " on " + query;

        // A session page joins the booth named in the session's SPONSORED_BY; a product page joins
        // the booth named in the product's BOOTH column.
        switch (entity) {
            case SESSION:
                joinQuery = booth + "." + EntityColumns.UUID + " = " + entity
                        + "." + EntityColumns.SESSION.SPONSORED_BY;
                break;
            case PRODUCT:
                joinQuery = entity + "." + EntityColumns.PRODUCT.BOOTH + " = " + booth
                        + "." + EntityColumns.UUID;
                break;
        }

        joinQuery = " join " + booth + " on " + joinQuery;
        // The booth join comes before the track left join because the track's ON clause refers to
        // booth columns.
        queryProvider.join = joinQuery + " " + query;
        queryProvider.query = accessQuery;
        queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(queryProvider.entity);

        return queryProvider;
    }

    /**
     * section type - "related_categories"
     */
    private static ListQueryProvider getQueryProviderForRelatedCategoriesSection(Context context,
            DatabaseEntityAliases entity, String uuid) {

        String entityTableName = DatabaseEntityHelper.getTableName(entity);
        DatabaseEntityAliases category = DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT_CATEGORY;
        String categoryTableName = DatabaseEntityHelper.getTableName(category);

        String accessQuery = DBQueriesProvider.getAccessQuery(context, category,
                entity + "." + EntityColumns.UUID + " = " + "'" + uuid + "'");
        // SQL || builds the pattern '%' || uuid || '%' for each category row, so a category joins
        // when the row's PRODUCTCATEGORIES text contains its UUID. For example, a value holding u1
        // and u3 joins categories u1 and u3 but not u2.
        String query = entityTableName + "." + EntityColumns.PRODUCTCATEGORIES +
                " like '%' || " + category + "." + EntityColumns.UUID + " || '%' ";

        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.projection = new String[]{
                category + ".*"
        };
        queryProvider.entity = entity;
        queryProvider.join = " join " + categoryTableName + " on " + query;
        queryProvider.filterColumn = EntityColumns.NAME;
        queryProvider.query = accessQuery;
        // Sorts by the category entity, the rows listed, while entity stays the page entity.
        queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(category);
        return queryProvider;
    }

    /**
     * Section type - "related_documents"
     */
    private static ListQueryProvider getQueryProviderForRelatedDocumentsSection(Context context,
            DatabaseEntityAliases entity, String uuid) {
        String entityTableName = DatabaseEntityHelper.getTableName(entity);
        DatabaseEntityAliases document = DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT;
        String documentTableName = DatabaseEntityHelper.getTableName(document);

        String accessQuery = DBQueriesProvider.getAccessQuery(context, document,
                entity + "." + EntityColumns.UUID + " = " + "'" + uuid + "'");
        // Same contains-match as the categories section, here on the DOCUMENTS column against each
        // document's UUID.
        String query = entityTableName + "." + EntityColumns.DOCUMENTS + " like '%' || "
                + document + "." + EntityColumns.UUID + " || '%' ";

        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.projection = new String[]{
                document + ".*"
        };
        queryProvider.entity = entity;
        queryProvider.join = " join " + documentTableName + " on " + query;
        queryProvider.filterColumn = EntityColumns.NAME;
        queryProvider.query = accessQuery;
        queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(queryProvider.entity);
        return queryProvider;

    }

    /**
     * Section type - "brands"
     */
    private static ListQueryProvider getQueryProviderForBrandsSection(Context context,
            DatabaseEntityAliases entity, String uuid) {
        String entityTableName = DatabaseEntityHelper.getTableName(entity);
        DatabaseEntityAliases brands = DatabaseEntityHelper.DatabaseEntityAliases.BRAND;
        String brandsTableName = DatabaseEntityHelper.getTableName(brands);

        String accessQuery = DBQueriesProvider.getAccessQuery(context, brands,
                entity + "." + EntityColumns.UUID + " = " + "'" + uuid + "'");
        // Same contains-match as the categories section, here on the BRANDS column against each
        // brand's UUID.
        String query = entityTableName + "." + EntityColumns.BRANDS + " like '%' || "
                + brands + "." + EntityColumns.UUID + " || '%' ";

        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.projection = new String[]{
                brands + ".*"
        };
        queryProvider.entity = entity;
        queryProvider.join = " join " + brandsTableName + " on " + query;
        queryProvider.filterColumn = EntityColumns.NAME;
        queryProvider.query = accessQuery;
        queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(queryProvider.entity);
        return queryProvider;
    }

    /**
     * Section type - "contact_person"
     */
    private static ListQueryProvider getQueryProviderForContactPersonSection(Context context,
            DatabaseEntityAliases entity, String uuid) {
        DatabaseEntityAliases person = DatabaseEntityHelper.DatabaseEntityAliases.PERSON;

        String accessQuery = DBQueriesProvider.getAccessQuery(context, person,
                entity + "." + EntityColumns.UUID + " = " + "'" + uuid + "'");
        // Selects the person named in the page row's CONTACT_PERSON column. The person join has no
        // ON clause, so this link is added with "and" to WHERE after the access query.
        String query = entity + "." + EntityColumns.CONTACT_PERSON + " = " + person + "."
                + EntityColumns.UUID;

        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.projection = new String[]{
                person + ".*"
        };
        queryProvider.entity = entity;
        queryProvider.join = " join " + person;
        queryProvider.query = accessQuery.concat(" and ").concat(query);
        queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(queryProvider.entity);

        return queryProvider;
    }

    /**
     * Section Type - "related_products"
     */
    private static ListQueryProvider getQueryProviderForRelatedProductsSection(Context context,
            String uuid) {
        DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT;

        // Products whose BOOTH column equals the page uuid. The condition is unqualified and the
        // entity is always PRODUCT.
        String accessQuery = DBQueriesProvider.getAccessQuery(context, entity,
                EntityColumns.PRODUCT.BOOTH + " ='" + uuid + "'");

        ListQueryProvider queryProviderDTO = new ListQueryProvider();
        queryProviderDTO.entity = entity;
        queryProviderDTO.query = accessQuery;
        queryProviderDTO.sortOrder = DatabaseEntityHelper.getSortOrder(queryProviderDTO.entity);
        return queryProviderDTO;
    }

    /**
     * Section Type - "description"
     */
    private static ListQueryProvider getQueryProviderForDescriptionSection(DatabaseEntityAliases entity,
            String uuid) {

        String uuidQuery = EntityColumns.UUID + " = " + "'" + uuid + "'";
        String query = EntityColumns.DESCRIPTION + " is not null and "
                + EntityColumns.DESCRIPTION + " is not ''";

        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.entity = entity;
        queryProvider.query = uuidQuery.concat(" and ").concat(query);
        queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(queryProvider.entity);

        return queryProvider;
    }

    /**
     * Section type - "locations"
     */
    private static ListQueryProvider getQueryProviderForLocationSection(Context context,
            DatabaseEntityAliases entity, String uuid) {

        DatabaseEntityAliases location = DatabaseEntityHelper.DatabaseEntityAliases.LOCATION;
        DatabaseEntityAliases boothLocation;
        DatabaseEntityAliases sessionEntity;

        ListQueryProvider queryProvider = new ListQueryProvider();
        // The default join. The PRODUCT case replaces it; SESSION and BOOTH keep it and link the
        // tables in WHERE.
        queryProvider.join = " join " + location;
        queryProvider.entity = entity;
        String booth;
        String uuidQuery;
        String accessQuery;
        String query;

        switch (entity) {
            case PRODUCT:
                boothLocation = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION;
                // One projection entry holds three comma-separated columns: all location columns
                // plus booth number and annotation from booth_location.
                queryProvider.projection = new String[]{
                        location + ".*, " + boothLocation + "." + EntityColumns.BOOTH_LOCATION.BOOTH_NUMBER + ", "
                                + boothLocation + "." + EntityColumns.BOOTH_LOCATION.ANNOTATION
                };

                // Path is product to booth_location through the product's BOOTH, then
                // booth_location to location through its LOCATION. booth_location is joined first
                // because the location ON clause refers to it.
                String join = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION + "."
                        + EntityColumns.BOOTH_LOCATION.BOOTH + " = " + entity + "." + EntityColumns.PRODUCT.BOOTH;
                join = " join " + DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION + " on " + join;
                String locJoin = boothLocation + "." + EntityColumns.BOOTH_LOCATION.LOCATION + " = " + location
                        + "." + EntityColumns.UUID;
                locJoin = " join " + location + " on " + locJoin;
                queryProvider.join = join + " " + locJoin;
                queryProvider.query = DBQueriesProvider.getAccessQuery(context, location,
                        entity + "." + EntityColumns.UUID + " = '" + uuid + "'");
                break;
            case SESSION:
                String entityTableName = DatabaseEntityHelper.getTableName(entity);
                // The entity is re-resolved from its table name; the resolved alias qualifies the
                // columns and becomes the provider's entity.
                sessionEntity = DatabaseEntityHelper.resolveToDatabaseEntity(entityTableName);
                queryProvider.projection = new String[]{
                        location + ".*"
                };
                accessQuery = DBQueriesProvider.getAccessQuery(context, location,
                        sessionEntity + "." + EntityColumns.UUID + " = " + "'" + uuid + "'");
                // An exact match here, unlike the substring match the related-sessions builder
                // uses for location pages.
                query = sessionEntity + "." + EntityColumns.SESSION.LOCATION + " = " + location + "."
                        + EntityColumns.UUID;
                queryProvider.query = accessQuery.concat(" and ").concat(query);
                queryProvider.entity = sessionEntity;
                break;
            case BOOTH:
                boothLocation = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION;
                queryProvider.projection = new String[]{
                        location + ".*, " + boothLocation + "." + EntityColumns.BOOTH_LOCATION.BOOTH_NUMBER + ", "
                                + boothLocation + "." + EntityColumns.BOOTH_LOCATION.ANNOTATION
                };
                // Booth_location rows whose BOOTH equals the page uuid. Each adds its booth number
                // and annotation to the linked location's columns.
                uuidQuery = boothLocation + "." + EntityColumns.BOOTH + " = " + "'" + uuid + "'";
                accessQuery = DBQueriesProvider.getAccessQuery(context, location, uuidQuery);
                // Switching the entity to BOOTH_LOCATION also makes its sort order apply below.
                queryProvider.entity = boothLocation;
                booth = boothLocation + "." + EntityColumns.BOOTH_LOCATION.LOCATION + " = " + location + "."
                        + EntityColumns.UUID;
                queryProvider.query = accessQuery.concat(" and ").concat(booth);
                break;
        }
        // Computed after the switch, so it follows whichever entity a case set.
        queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(queryProvider.entity);
        return queryProvider;
    }


    /**
     * Section type - "contact_details"
     */
    private static ListQueryProvider getQueryProviderForContactDetailsSection(Context context,
            DatabaseEntityAliases entity, String uuid) {
        // Builds the DBQuery with the unescaped uuid, then converts it into a list provider.
        DBQuery contactDetailQuery = ContactDetail
                .getContactDetailDBQueryForEntity(context, uuid, entity);

        return DBQueriesProvider.getListQueryProviderFromDBQuery(contactDetailQuery);
    }

    /**
     * Section Type - "survey"
     */
    private static ListQueryProvider getQueryProviderForSurveySection(DatabaseEntityAliases entity,
            String uuid) {
        String uuidQuery = EntityColumns.UUID + " = " + "'" + uuid + "'";
        String query = null;

        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.entity = entity;

        // Entities are matched by their position in DatabaseEntityAliases
        switch (entity.ordinal()) {
            // Ordinals 7 and 8 need a non-empty SURVEY_LINK and project only _ID and SURVEY_LINK.
            case 7:
            case 8:
                query = " (length(" + EntityColumns.SESSION.SURVEY_LINK + ") >0)";
                queryProvider.projection = new String[]{
                        entity + "." + EntityColumns._ID,
                        entity + "." + EntityColumns.SURVEY_LINK
                };
                break;
            // Ordinal 2 needs at least one of the voting, survey or question links to be
            // non-empty. In SQLite length(NULL) is NULL, so a NULL link fails ">0" just as an
            // empty one does.
            case 2:
                query = " (length(" + EntityColumns.SESSION.VOTING_LINK
                        + ") >0 or length(" + EntityColumns.SESSION.SURVEY_LINK
                        + ") >0 or length(" + EntityColumns.SESSION.QUESTION_LINK + ") >0)";
                queryProvider.projection = new String[]{
                        entity + "." + EntityColumns.SESSION._ID,
                        entity + "." + EntityColumns.SESSION.VOTING_LINK,
                        entity + "." + EntityColumns.SESSION.SURVEY_LINK,
                        entity + "." + EntityColumns.SESSION.QUESTION_LINK
                };
                break;
        }

        // Any other ordinal leaves query null. TextUtils.isEmpty returns true for null, so only
        // the uuid condition is used and projection and sortOrder stay unset.
        if (!TextUtils.isEmpty(query)) {
            queryProvider.query = uuidQuery.concat(" and ").concat(query);
        } else {
            queryProvider.query = uuidQuery;
        }

        return queryProvider;
    }

    /**
     * Section Type - "feed_header"
     */
    private static ListQueryProvider getQueryProviderForFeedItem(String uuid) {
        ListQueryProvider queryProvider = new ListQueryProvider();
        // The entity is fixed to EVENT_NEWS and no sortOrder is set.
        queryProvider.entity = DatabaseEntityAliases.EVENT_NEWS;
        queryProvider.query = EntityColumns.UUID + "='" + uuid + "'";
        return queryProvider;
    }

    /**
     * Section Type - "feed_enclosures"
     */
    private static ListQueryProvider getQueryProviderForEnclosuresSection(String uuid) {
        ListQueryProvider enclosuresQuery = new ListQueryProvider();
        enclosuresQuery.entity = DatabaseEntityAliases.EVENT_NEWS_ENCLOSURES;
        // Every enclosure whose EVENT_NEWS_UUID equals the page uuid, so this section can list
        // several rows.
        enclosuresQuery.query = EntityColumns.EVENT_NEWS_ENCLOSURES.EVENT_NEWS_UUID + "='" + uuid + "'";
        return enclosuresQuery;
    }

    /**
     * Selects the BOOTH row for the uuid when it has portrait text or a portrait image.
     */
    private static ListQueryProvider getQueryProviderForPortraitSection(String uuid) {
        String uuidQuery = EntityColumns.UUID + " = " + "'" + uuid + "'";
        // AND binds tighter than OR, so the group reads (text set) OR (image set). The outer
        // parentheses keep that OR from escaping the uuid AND, so a booth with only an image
        // matches but other booths do not.
        String query = "(" + EntityColumns.PORTRAIT_TEXT + " IS NOT NULL AND "
                + EntityColumns.PORTRAIT_TEXT + " IS NOT '' OR "
                + EntityColumns.PORTRAIT_IMAGE_FULL_URL + " IS NOT NULL AND "
                + EntityColumns.PORTRAIT_IMAGE_FULL_URL + " IS NOT '')";

        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.entity = DatabaseEntityAliases.BOOTH;
        queryProvider.query = uuidQuery.concat(" and ").concat(query);
        queryProvider.sortOrder =
                DatabaseEntityHelper.getSortOrder(queryProvider.entity);
        return queryProvider;
    }

    /*
     * Section Type - "km_dozent"
     */
    private static ListQueryProvider getQueryProviderForKMDozentSection(DatabaseEntityAliases entity,
                                                                        String uuid) {
        // The three km builders share one shape: the uuid condition plus a non-empty column test,
        // with the sort order taken from the page entity. This one tests KM_DOZENT.
        String uuidQuery = EntityColumns.UUID + " = " + "'" + uuid + "'";
        String query = EntityColumns.KM_DOZENT + " is not null and "
                + EntityColumns.KM_DOZENT + " is not ''";

        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.entity = entity;
        queryProvider.query = uuidQuery.concat(" and ").concat(query);
        queryProvider.sortOrder =
                DatabaseEntityHelper.getSortOrder(queryProvider.entity);
        return queryProvider;
    }

    /*
     * Section Type - "km_art"
     */
    private static ListQueryProvider getQueryProviderForKMArtSection(DatabaseEntityAliases entity,
                                                                     String uuid) {
        // Same shape as the km_dozent builder, testing the KM_ART column.
        String uuidQuery = EntityColumns.UUID + " = " + "'" + uuid + "'";
        String query = EntityColumns.KM_ART + " is not null and "
                + EntityColumns.KM_ART + " is not ''";

        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.entity = entity;
        queryProvider.query = uuidQuery.concat(" and ").concat(query);
        queryProvider.sortOrder =
                DatabaseEntityHelper.getSortOrder(queryProvider.entity);
        return queryProvider;
    }

    /*
     * Section Type - "km_themenschwerpunkt"
     */
    private static ListQueryProvider getQueryProviderForKMThemenschwerpunktSection(DatabaseEntityAliases entity,
                                                                                   String uuid) {
        // Same shape as the km_dozent builder, testing the KM_THEMENSCHWERPUNKT column.
        String uuidQuery = EntityColumns.UUID + " = " + "'" + uuid + "'";
        String query = EntityColumns.KM_THEMENSCHWERPUNKT + " is not null and "
                + EntityColumns.KM_THEMENSCHWERPUNKT + " is not ''";

        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.entity = entity;
        queryProvider.query = uuidQuery.concat(" and ").concat(query);
        queryProvider.sortOrder =
                DatabaseEntityHelper.getSortOrder(queryProvider.entity);
        return queryProvider;
    }
}
