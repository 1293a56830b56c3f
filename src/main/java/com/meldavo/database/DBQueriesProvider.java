/*
 * Builds SQL for the app's content database and returns it in one of three forms: DBQuery objects
 * (alias, projection, where text and order), plain where-strings, or a ListQueryProvider. Many
 * builders pass their condition through getAccessQuery, which ANDs an ACCESS = 1 restriction onto
 * it when the entity's table has that column. Statements that need joins, grouping or their own
 * select list are written out whole into wherePart, and orderByPart is then set to "raw". A few
 * helpers read the database through DBQuery.toCursor to collect uuids, then turn them into in or
 * not-in lists. getBoothsInMapQuery4Venues also reads static fields of MapUtils.
 */
package com.meldavo.database;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.database.generated.EntityColumns;
import com.meldavo.database.generated.EntityColumns.ANNOTATION;
import com.meldavo.database.generated.EntityColumns.BOOTH;
import com.meldavo.database.generated.EntityColumns.LOCATION;
import com.meldavo.database.generated.EntityColumns.MODERATOR;
import com.meldavo.database.generated.EntityColumns.PERSON;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.listview.ListQueryProvider;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.map.MapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds no state: every member is a static method, so calls can be made in any order and from
 * anywhere a Context is at hand.
 */
public class DBQueriesProvider {

    /**
     * Returns a query that names only the EVENT alias; projection, where part and order stay at
     * DBQuery's defaults, and no access restriction is added.
     */
    public static DBQuery getDBEventQuery() {
        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = DatabaseEntityHelper.DatabaseEntityAliases.EVENT;
        return dbQuery;
    }

    /**
     * Same shape as the event query, but for the VERSION alias; no condition and no order are set.
     */
    public static DBQuery getDBVersionQuery() {
        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = DatabaseEntityHelper.DatabaseEntityAliases.VERSION;
        return dbQuery;
    }

    /**
     * Copies the four matching fields across: alias to entity, wherePart to query, selectPart to
     * projection, orderByPart to sortOrder. The provider's join, groupBy, filter and search
     * settings are left at their defaults.
     */
    public static ListQueryProvider getListQueryProviderFromDBQuery(DBQuery dbQuery) {
        ListQueryProvider listQueryProvider = new ListQueryProvider();
        listQueryProvider.entity = dbQuery.alias;
        listQueryProvider.query = dbQuery.wherePart;
        listQueryProvider.projection = dbQuery.selectPart;
        listQueryProvider.sortOrder = dbQuery.orderByPart;
        return listQueryProvider;
    }

    /**
     * Reverse of the conversion above. Only entity, query, projection and sortOrder are carried
     * over, so a provider's join, groupBy and search columns are lost in the resulting DBQuery.
     */
    public static DBQuery getDBQueryFromListQueryProvider(ListQueryProvider listQueryProvider) {
        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = listQueryProvider.entity;
        dbQuery.wherePart = listQueryProvider.query;
        dbQuery.selectPart = listQueryProvider.projection;
        dbQuery.orderByPart = listQueryProvider.sortOrder;
        return dbQuery;
    }

    /**
     * Turns a list provider plus the user's search terms and an extra condition into one DBQuery,
     * in this order: default sort, search OR-group, extra param, access restriction, then join or
     * group-by assembly. When the provider has a join, the result's wherePart is a complete select
     * statement and orderByPart is "raw". Otherwise wherePart stays a plain condition, with any
     * group by appended to it.
     */
    public static DBQuery getQueryForListQueryProvider(Context context, ListQueryProvider listQueryProvider,
    		String[] searchTerms, String param) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = listQueryProvider.entity;
        String table = DatabaseEntityHelper.getTableName(entity);
        String[] projection = listQueryProvider.projection;
        String query = listQueryProvider.query;
        String join = listQueryProvider.join;
        String groupBy = listQueryProvider.groupBy;
        String sortOrder = listQueryProvider.sortOrder;

        // An empty or null sort order from the provider falls back to the entity's default order
        // from DatabaseEntityHelper.
        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = DatabaseEntityHelper.getSortOrder(entity);
        }

        // Search is skipped entirely when the provider disables it, or when searchTerms is null or
        // empty; the query then passes through unchanged.
        if (!listQueryProvider.disableSearch) {
            if (searchTerms != null && searchTerms.length > 0) {
                String newQuery = "";
                if (!TextUtils.isEmpty(query)) {
                    newQuery += query + " and (";
                } else {
                    newQuery = "(";
                }

                // Each term is appended straight after "<table>.<filterColumn>", so a term must
                // carry its own operator and value. Example: table t, column title, terms [" like
                // '%a%'", " like '%b%'"], existing query "x=1" gives "x=1 and (t.title like '%a%'
                // or t.title like '%b%' or " before trimming.
                for (String searchTerm : searchTerms) {
                    newQuery += table + "." + listQueryProvider.filterColumn + searchTerm + " or ";
                }
                // Removes the four characters of the last " or " left by the loop; this relies on
                // searchTerms having at least one element, which the length check above ensures.
                newQuery = newQuery.substring(0, newQuery.length() - 4);

                // search in other columns too
                String[] additionalFileterColumns = listQueryProvider.filterColumns;
                // filterColumns is read without a null check, so the provider must supply an
                // array, possibly empty. Each extra column adds " or " and then the same terms, so
                // in the example above a column desc extends the group with " or t.desc like '%a%'
                // or t.desc like '%b%'".
                if (additionalFileterColumns.length > 0) {
                    for (String column : additionalFileterColumns) {
                        newQuery += " or ";
                        for (String searchTerm : searchTerms) {
                            newQuery += table + "." + column + searchTerm + " or ";
                        }
                        // Trims the trailing " or " after each extra column's terms, the same way
                        // as for the primary column.
                        newQuery = newQuery.substring(0, newQuery.length() - 4);
                    }
                }
                // Closes the group opened as "(" or " and (", so the ORs never bind past the
                // original condition: "x=1 and (… or …)".
                newQuery += ")";
                query = newQuery;
            }
        }

        // The extra param is ANDed on after the search group. When there is no query yet, it
        // becomes the whole condition.
        if (!TextUtils.isEmpty(param)) {
            if (!TextUtils.isEmpty(query)) {
                // Strips the literal text "and <SESSION.PARENT> is null" from the existing
                // condition before adding the param. replaceAll treats the text as a regular
                // expression, and the match must include the leading "and " and single spaces
                // exactly.
                query = query.replaceAll("and " + EntityColumns.SESSION.PARENT + " is null", "");
                query += " and ";
            } else {
                query = "";
            }
            query += param;
        }

        // The access restriction is applied after search and param, so the whole combined
        // condition is parenthesised and then ANDed with "<table>.ACCESS = 1" when the table has
        // that column.
        query = getAccessQuery(context, entity, query);

        StringBuilder fullQuery = new StringBuilder();
        // A full select statement is built only when the provider has a join and the condition
        // does not already contain the lowercase text "join". Otherwise the condition is kept as a
        // plain where part.
        if (!TextUtils.isEmpty(join) && !query.contains("join")) {
            fullQuery.append("select ");
            // With no projection, all of the main table's columns are selected as "<table>.*".
            // Otherwise the projection entries are written comma-separated and the trailing comma
            // is then removed.
            if (projection != null && projection.length > 0) {
                for (String str : projection) {
                    fullQuery.append(str);
                    fullQuery.append(",");
                }
                fullQuery.deleteCharAt(fullQuery.length() - 1);
            } else {
                fullQuery.append(table);
                fullQuery.append(".*");
            }
            fullQuery.append(" from ");
            fullQuery.append(table);
            fullQuery.append(" ");
            fullQuery.append(join);

            if (!TextUtils.isEmpty(query)) {
                fullQuery.append(" where ");
                fullQuery.append(query);
            }

            if (!TextUtils.isEmpty(groupBy)) {
                fullQuery.append(" group by ");
                fullQuery.append(groupBy);
            }

            if (!TextUtils.isEmpty(sortOrder)) {
                fullQuery.append(" order by ");
                fullQuery.append(sortOrder);
            }

            // Marks the result as a complete statement: the assembled select replaces the
            // condition in wherePart, and the order by is already inside it.
            sortOrder = "raw";
            query = fullQuery.toString();
        } else {
            // Without a join, a group by is attached to the end of the condition text itself, e.g.
            // "x=1 group by t.uuid". If the condition is empty or null, the text "group by" sits
            // after that.
            if (!TextUtils.isEmpty(groupBy)) {
                fullQuery.append(query);
                fullQuery.append(" group by ");
                fullQuery.append(groupBy);
                query = fullQuery.toString();
            }

            // A "raw" sort order coming in from the provider is only meaningful with a full
            // statement, so here it is replaced by the entity default, as is an empty one.
            if (TextUtils.isEmpty(sortOrder) || sortOrder.equals("raw")) {
                sortOrder = DatabaseEntityHelper.getSortOrder(entity);
            }
        }

        DBQuery dbQuery = new DBQuery();
        dbQuery.alias = entity;
        dbQuery.selectPart = projection;
        dbQuery.wherePart = query;
        dbQuery.orderByPart = sortOrder;
        return dbQuery;
    }

    /**
     * General-purpose builder: the caller's condition gets the access restriction and is stored
     * with the given projection and sort order as-is; a null sortOrder stays null.
     */
    public static DBQuery getQueryForEntity(Context context, DatabaseEntityHelper.DatabaseEntityAliases entity,
                                            String[] projection, String query, String sortOrder) {
        query = getAccessQuery(context, entity, query);
        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = entity;
        newDBQuery.selectPart = projection;
        newDBQuery.wherePart = query;
        newDBQuery.orderByPart = sortOrder;
        return newDBQuery;
    }

    /**
     * Builds an equality lookup "column = 'value'" with the access restriction and the entity's
     * default order. With countOnly set, the projection stays null; otherwise it is limited to _ID
     * and UUID.
     */
    public static DBQuery getFirstRowQueryForEntity(Context context, DatabaseEntityHelper.DatabaseEntityAliases entity,
                                                    String column, String value, boolean countOnly) {
        String[] projection = null;
        String orderBy = "";

        if (!countOnly) {
            projection = new String[]{EntityColumns._ID, EntityColumns.UUID};
        }

        // The value is written between single quotes with no escaping, so a value that itself
        // contains a quote changes the statement's syntax.
        String query = column + " = '" + value + "'";
        query = getAccessQuery(context, entity, query);
        orderBy = DatabaseEntityHelper.getSortOrder(entity);

        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = entity;
        newDBQuery.selectPart = projection;
        newDBQuery.wherePart = query;
        newDBQuery.orderByPart = orderBy;

        return newDBQuery;
    }

    /**
     * Here query is a column name, not a condition. When both it and boothUuid are non-empty, it
     * becomes "<query>='<boothUuid>'". If either is empty, query is used unchanged as the
     * condition (possibly null, leaving only the access restriction).
     */
    public static DBQuery getBoothQuery(Context context, String boothUuid, String query) {
        String newQuery = query;
        if (!TextUtils.isEmpty(query) && !TextUtils.isEmpty(boothUuid)) {
            newQuery = query + "='" + boothUuid + "'";
        }
        newQuery = getAccessQuery(context, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH, newQuery);
        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH;
        newDBQuery.wherePart = newQuery;
        newDBQuery.orderByPart = DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
        return newDBQuery;
    }

    /**
     * Same column-plus-value pattern as getBoothQuery, for sessions, and it also takes a
     * projection. Example: query "uuid", sessionUuid "s1" gives "(uuid='s1') and <session
     * table>.ACCESS = 1" when the access column exists.
     */
    public static DBQuery getSessionQuery(Context context, String[] projection, String sessionUuid, String query) {
        String newQuery = query;
        if (!TextUtils.isEmpty(query) && !TextUtils.isEmpty(sessionUuid)) {
            newQuery = query + "='" + sessionUuid + "'";
        }
        newQuery = getAccessQuery(context, DatabaseEntityHelper.DatabaseEntityAliases.SESSION, newQuery);
        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = DatabaseEntityHelper.DatabaseEntityAliases.SESSION;
        newDBQuery.selectPart = projection;
        newDBQuery.wherePart = newQuery;
        newDBQuery.orderByPart = DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
        return newDBQuery;
    }

    /**
     * Selects sessions whose END_TIME_EPOCH is greater than the given value; the value is compared
     * as the quoted text passed in. Rows are ordered by the session default order, with the access
     * restriction applied.
     */
    public static DBQuery getFutureSessionQuery(Context context, String[] projection, String endTimeEpoch) {
        String query = EntityColumns.END_TIME_EPOCH + ">'" + endTimeEpoch + "'";
        query = getAccessQuery(context, DatabaseEntityHelper.DatabaseEntityAliases.SESSION, query);
        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = DatabaseEntityHelper.DatabaseEntityAliases.SESSION;
        newDBQuery.selectPart = projection;
        newDBQuery.wherePart = query;
        newDBQuery.orderByPart = DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
        return newDBQuery;
    }

    /**
     * Mirror of getFutureSessionQuery using "<", so sessions ending exactly at endTimeEpoch match
     * neither query.
     */
    public static DBQuery getPastSessionQuery(Context context, String[] projection, String endTimeEpoch) {
        String query = EntityColumns.END_TIME_EPOCH + "<'" + endTimeEpoch + "'";
        query = getAccessQuery(context, DatabaseEntityHelper.DatabaseEntityAliases.SESSION, query);
        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = DatabaseEntityHelper.DatabaseEntityAliases.SESSION;
        newDBQuery.selectPart = projection;
        newDBQuery.wherePart = query;
        newDBQuery.orderByPart = DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
        return newDBQuery;
    }

    /**
     * Builds exactly the same condition, projection and order as getPastSessionQuery.
     */
    public static DBQuery getPastUnratedSessionQuery(Context context, String[] projection, String endTimeEpoch) {
        String query = EntityColumns.END_TIME_EPOCH + "<'" + endTimeEpoch + "'";
        query = getAccessQuery(context, DatabaseEntityHelper.DatabaseEntityAliases.SESSION, query);
        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = DatabaseEntityHelper.DatabaseEntityAliases.SESSION;
        newDBQuery.selectPart = projection;
        newDBQuery.wherePart = query;
        newDBQuery.orderByPart = DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
        return newDBQuery;
    }

    /**
     * Finds sessions of the same recurring series that fall on a different calendar day than
     * recurringSessionStartTime, plus the session itself. No access restriction is added.
     */
    public static DBQuery getSessionRecurringSiblingsDifferentDay(String sessionUUID, String recurringSessionUUID, String recurringSessionStartTime) {
        String whereDay = EntityColumns.RECURRING_SESSION + " = '" + recurringSessionUUID + "'";
        // START_TIME_EPOCH is divided by 1000 before 'unixepoch', so the column is in
        // milliseconds. recurringSessionStartTime is passed to 'unixepoch' directly, so it must be
        // in seconds. Both dates are computed in UTC.
        whereDay += " AND date(" + EntityColumns.START_TIME_EPOCH + "/1000, 'unixepoch')<>date('" + recurringSessionStartTime + "', 'unixepoch')";
        // SQL AND binds tighter than OR, so the whole condition reads "(series match AND different
        // day) OR uuid = sessionUUID": the given session is always included, even when it is on
        // the same day.
        whereDay = whereDay + " OR " + EntityColumns.UUID + "='" + sessionUUID + "'";
        DBQuery whereDayQuery = new DBQuery();
        whereDayQuery.alias = DatabaseEntityHelper.DatabaseEntityAliases.SESSION;
        whereDayQuery.wherePart = whereDay;
        whereDayQuery.orderByPart = DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
        return whereDayQuery;
    }

    /**
     * Like the different-day query, but compares the hour and minute of the start time, so
     * siblings at another time of day match whatever their date, plus the session itself.
     */
    public static DBQuery getSessionRecurringSiblingsDifferentTime(String sessionUUID, String recurringSessionUUID, String recurringSessionStartTime) {
        String whereClause = EntityColumns.RECURRING_SESSION + " = '" + recurringSessionUUID + "'";
        // strftime('%H%M', …) yields four digits such as "0930" in UTC. The stored column is again
        // milliseconds divided by 1000, while the argument is seconds.
        whereClause += " AND strftime('%H%M', " + EntityColumns.START_TIME_EPOCH + "/1000, 'unixepoch')<>strftime('%H%M', '" + recurringSessionStartTime + "', 'unixepoch')";
        whereClause = whereClause + " OR " + EntityColumns.UUID + "='" + sessionUUID + "'";
        DBQuery whereTimeQuery = new DBQuery();
        whereTimeQuery.alias = DatabaseEntityHelper.DatabaseEntityAliases.SESSION;
        whereTimeQuery.wherePart = whereClause;
        whereTimeQuery.orderByPart = DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
        return whereTimeQuery;
    }

    /**
     * Person lookup with the same column-plus-value rule as getBoothQuery.
     * getSpeakersCollectionQuery passes a null uuid so that its query text is used directly as the
     * full condition.
     */
    public static DBQuery getPersonQuery(Context context, String[] projection, String attendeeUuid, String query) {
        String newQuery = query;
        if (!TextUtils.isEmpty(query) && !TextUtils.isEmpty(attendeeUuid)) {
            newQuery = query + "='" + attendeeUuid + "'";
        }
        newQuery = getAccessQuery(context, DatabaseEntityHelper.DatabaseEntityAliases.PERSON, newQuery);
        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = DatabaseEntityHelper.DatabaseEntityAliases.PERSON;
        newDBQuery.selectPart = projection;
        newDBQuery.wherePart = newQuery;
        newDBQuery.orderByPart = DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.PERSON);
        return newDBQuery;
    }

    /**
     * Looks up one document by uuid, selecting _ID, TITLE and FILE_FULL_URL, with the access
     * restriction; no order is set.
     */
    public static DBQuery getDocumentFirstRowQuery(Context context, String uuid) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT;
        String[] projection = {EntityColumns._ID, EntityColumns.TITLE, EntityColumns.FILE_FULL_URL};
        String query = EntityColumns.UUID + " = '" + uuid + "'";
        query = getAccessQuery(context, entity, query);

        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = entity;
        newDBQuery.selectPart = projection;
        newDBQuery.wherePart = query;
        return newDBQuery;
    }

    /**
     * Filters product categories on their own UUID column equal to the value passed as boothUuid,
     * then adds access and the default product category order.
     */
    public static DBQuery getProductCategoriesQuery(Context context, String boothUuid) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT_CATEGORY;
        String query = EntityColumns.UUID + " = '" + boothUuid + "'";
        query = getAccessQuery(context, entity, query);
        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT_CATEGORY;
        newDBQuery.wherePart = query;
        newDBQuery.orderByPart = DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT_CATEGORY);
        return newDBQuery;
    }

    /**
     * Looks up one news item by uuid, ordered by its publication date column. This query adds no
     * access restriction.
     */
    public static DBQuery getEventNewsFirstRowQuery(String uuid) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS;
        String query = EntityColumns.UUID + "='" + uuid + "'";
        String orderBy = EntityColumns.EVENT_NEWS.PUB_DATE;
        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = entity;
        newDBQuery.wherePart = query;
        newDBQuery.orderByPart = orderBy;
        return newDBQuery;
    }

    /**
     * Looks up a shortest-path row by uuid; sets neither projection, order nor access restriction.
     */
    public static DBQuery getShortestPathFirstRowQuery(String uuid) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.SHORTEST_PATH;
        String query = EntityColumns.UUID + "='" + uuid + "'";

        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = entity;
        newDBQuery.wherePart = query;

        return newDBQuery;
    }

    /**
     * Selects only _ID of news items whose READ column is 0, in the news default order; no access
     * restriction is applied.
     */
    public static DBQuery getUnReadEventNewsQuery() {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS;
        String[] projection = {EntityColumns._ID};
        String query = EntityColumns.EVENT_NEWS.READ + "= 0";
        String orderBy = DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS);
        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = entity;
        newDBQuery.selectPart = projection;
        newDBQuery.wherePart = query;
        newDBQuery.orderByPart = orderBy;
        return newDBQuery;
    }

    /**
     * Selects every enclosure linked to one news item through EVENT_NEWS_UUID; no order and no
     * access restriction.
     */
    public static DBQuery getEventNewsEnclosureQuery(String eventNewsUUID) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS_ENCLOSURES;
        String query = EntityColumns.EVENT_NEWS_ENCLOSURES.EVENT_NEWS_UUID + "='" + eventNewsUUID + "'";
        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = entity;
        newDBQuery.wherePart = query;
        return newDBQuery;
    }

    /**
     * Deletes through the content resolver, using the enclosure table's content URI, every
     * enclosure whose EVENT_NEWS_UUID matches. Any exception from the delete is caught and the
     * method returns normally.
     */
    public static void deleteEventNewsEnclosures(Context context, String eventUUID) {
        String where = EntityColumns.EVENT_NEWS_ENCLOSURES.EVENT_NEWS_UUID + "='" + eventUUID + "'";
        try {
            context.getContentResolver().delete(DatabaseUtils.getContentUri(DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS_ENCLOSURES), where, null);
        } catch (Exception e) {
        }
    }

    /**
     * Fetches one list definition by uuid, with its entity type, item uuids and map-highlight
     * flag, plus the access restriction.
     */
    public static DBQuery getListsQuery(Context context, String listsUUID) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.LISTS;
        String[] projection = {EntityColumns._ID, EntityColumns.LISTS.ENTITY_TYPE,
                EntityColumns.LISTS.ITEMS, EntityColumns.LISTS.HIGHLIGHT_ON_MAPS};
        String query = EntityColumns.LISTS.UUID + "='" + listsUUID + "'";
        query = getAccessQuery(context, entity, query);
        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = entity;
        newDBQuery.selectPart = projection;
        newDBQuery.wherePart = query;
        return newDBQuery;
    }

    /**
     * countOnly leaves the projection null instead of UUID and VALUE. needsFilter decides whether
     * the entity column must equal entityUUID. Without it, the condition is only the access
     * restriction, or null if the table has no ACCESS column.
     */
    public static DBQuery getMoreTabQuery(Context context, String entityUUIDColumn, String entityUUID, String orderBy, boolean countOnly, boolean needsFilter) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.MORE_TAB;
        String[] projection = null;

        if (!countOnly) {
            projection = new String[]{EntityColumns.UUID, EntityColumns.VALUE};
        }

        String query = null;

        if (needsFilter) {
            query = entityUUIDColumn + " ='" + entityUUID + "'";
        }

        query = getAccessQuery(context, entity, query);

        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = entity;
        newDBQuery.selectPart = projection;
        newDBQuery.wherePart = query;
        newDBQuery.orderByPart = orderBy;

        return newDBQuery;
    }

    /**
     * Wraps the caller's condition with the access restriction and orders rows by ITEM_ORDER; a
     * null projection is set explicitly.
     */
    public static DBQuery getMoreTabListQuery(Context context, String query) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.MORE_TAB;
        query = getAccessQuery(context, entity, query);

        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = entity;
        newDBQuery.selectPart = null;
        newDBQuery.wherePart = query;
        newDBQuery.orderByPart = EntityColumns.ITEM_ORDER;
        return newDBQuery;
    }

    /**
     * Returns a full "raw" statement that joins a product to the contact detail row whose UUID
     * equals the product's BOOTH column, so the contact data shown is the booth's. The product
     * title is selected next to all contact columns.
     */
    public static DBQuery getProductContactDetailsQuery(String productUuid) {
        String tableNameProduct = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT);
        String tableNameContactDetail = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.CONTACT_DETAIL);
        String subClause = ContactDetail.getContactDetailsSubQuery();

        String select = " select ";
        select += tableNameContactDetail + ".*," + tableNameProduct + "." + EntityColumns.PRODUCT.TITLE + "  ";

        String from = "from ";
        // Inner join: a product with no booth, or whose booth has no contact detail row, yields no
        // rows at all.
        from += tableNameProduct + " join " + tableNameContactDetail + " on " + tableNameContactDetail + "." + EntityColumns.CONTACT_DETAIL.UUID
                + "=" + tableNameProduct + "." + EntityColumns.PRODUCT.BOOTH + " ";

        String where = "where ";
        where += tableNameProduct + "." + PERSON.UUID + " ='" + productUuid + "'";
        where += " and " + subClause;
        where = where.concat(" and " + tableNameProduct + "." + PERSON.ACCESS + " = 1");

        // The alias stays PRODUCT even though most selected columns come from the contact detail
        // table.
        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT;
        newDBQuery.wherePart = select + from + where;
        newDBQuery.orderByPart = "raw";
        return newDBQuery;
    }

    /**
     * Unlike the booth and product variants, this reads phone, email and website from the more-tab
     * row itself with no join, and returns all of its columns when at least one of them is
     * non-empty.
     */
    public static DBQuery getMoreTabContactDetailsQuery(Context context, String moreTabUuid) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.MORE_TAB;
        String tableNameMoreTab = DatabaseEntityHelper.getTableName(entity);
        // length(x) > 0 is false for both NULL and empty strings, so a row passes only when at
        // least one of the three columns holds text.
        String subClause = " (length(" + EntityColumns.MORE_TAB.PHONE + ") >0 or  length(" + EntityColumns.MORE_TAB.EMAIL + ") >0" +
                "  or  length(" + EntityColumns.CONTACT_DETAIL.WEBSITE + ") >0)";

        String where1 = EntityColumns.UUID + " ='" + moreTabUuid + "' and " + subClause;
        String select = " select ";
        select += tableNameMoreTab + ".*   ";

        String from = "from ";
        from += tableNameMoreTab + " ";

        String wherePart = "where ";
        wherePart += where1;
        wherePart = wherePart.concat(" and (" + tableNameMoreTab + "." + EntityColumns.MORE_TAB.ACCESS + " = 1)");

        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = entity;
        newDBQuery.wherePart = select + from + wherePart;
        newDBQuery.orderByPart = "raw";
        return newDBQuery;
    }

    /**
     * The entity parameter picks the table that plays the booth role. Its row is joined to the
     * contact detail row that has the same UUID, then filtered by that uuid, by the shared
     * contact-details sub-clause and by ACCESS = 1.
     */
    public static DBQuery getBoothContactDetailsQuery(String boothUuid, DatabaseEntityHelper.DatabaseEntityAliases entity) {
        String subClause = ContactDetail.getContactDetailsSubQuery();
        String tableNameBooth = DatabaseEntityHelper.getTableName(entity);
        String tableNameContactDetail = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.CONTACT_DETAIL);

        // Despite the variable names, the three pieces are the select list, the from clause and
        // the where clause, concatenated in that order into wherePart.
        String where = " select ";
        where += tableNameContactDetail + ".*," + tableNameBooth + "." + BOOTH.TITLE + "  ";

        String where1 = "from ";
        where1 += tableNameBooth + " join " + tableNameContactDetail + " on " + tableNameContactDetail + "." + EntityColumns.CONTACT_DETAIL.UUID
                + "=" + tableNameBooth + "." + BOOTH.UUID + " ";

        String where2 = "where ";
        where2 += tableNameBooth + "." + PERSON.UUID + " ='" + boothUuid + "'";

        where2 += " and " + subClause;
        where2 = where2.concat(" and (" + tableNameBooth + "." + PERSON.ACCESS + " = 1)");

        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = entity;
        newDBQuery.wherePart = where + where1 + where2;
        newDBQuery.orderByPart = "raw";
        return newDBQuery;
    }

    /**
     * Builds a complete select over the table named by the ATTENDEES enum constant's name, for one
     * UUID, and returns it in a ListQueryProvider whose other fields are left at their defaults.
     * The statement is also written to the debug log.
     */
    public static ListQueryProvider getAttendeeContactDetailsQuery(String attendeeUUID) {
        String sql = String.format("SELECT * FROM " + DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES.name() + " WHERE UUID = '%s'",
                attendeeUUID);
        // The row must have at least one non-empty contact-type column. The last term has no
        // comparison, so it is true for any LINKEDIN value that SQLite reads as non-zero.
        String sql1 = "(length(PHONE) >0 or length(EMAIL) >0 or length(WEBSITES) >0 or length(TWITTER) >0 or length(XING) >0 or length(LINKEDIN))";
        sql = sql.concat(" AND ").concat(sql1);
        ListQueryProvider listQueryProvider = new ListQueryProvider();
        listQueryProvider.query = sql;

        LoggingUtils.logd("getAttendeeContactDetailsQuery " + sql);
        return listQueryProvider;
    }

    /**
     * Collects contact details of a session's organizers: moderator rows for the session with
     * category 'organizer' are joined to their person, then to the contact detail row that has the
     * person's UUID.
     */
    public static DBQuery getSessionOrganizerContactDetailsQuery(String sessionUuid) {
        String subClause = ContactDetail.getContactDetailsSubQuery();
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.PERSON;
        String tableNameModerator = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.MODERATOR);
        String tableNamePerson = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.PERSON);
        String tableNameContactDetail = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.CONTACT_DETAIL);

        String select = " select ";
        select += tableNameContactDetail + ".*," + tableNamePerson + "." + PERSON.COMPANY + ", " +
                tableNamePerson + "." + PERSON.FULL_NAME + "  ";

        String from = "from ";
        // Both joins are inner joins, so organizers without a person row or without contact
        // details are left out; company and full name come from the person row.
        from += tableNameModerator + " join " + tableNamePerson + " on " + tableNameModerator + "." + MODERATOR.PERSON
                + "=" + tableNamePerson + "." + PERSON.UUID + " join " + tableNameContactDetail + " on " + tableNameContactDetail + "." + EntityColumns.CONTACT_DETAIL.UUID
                + "=" + tableNamePerson + "." + PERSON.UUID + " ";

        String wherePart = "where ";
        wherePart += "" + MODERATOR.SESSIONUUID + " ='" + sessionUuid + "'";
        wherePart += " and " + MODERATOR.CATEGORY + " ='organizer'";

        wherePart += " and " + subClause;
        wherePart = wherePart.concat(" and " + tableNamePerson + "." + PERSON.ACCESS + " = 1");

        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = entity;
        newDBQuery.wherePart = select + from + wherePart;
        newDBQuery.orderByPart = "raw";
        return newDBQuery;
    }

    /**
     * One person's contact details joined with their company and full name. The result is empty
     * unless the contact sub-clause matches and the person's ACCESS is 1.
     */
    public static DBQuery getPersonContactDetailsQuery(String attendeeUuid) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.PERSON;
        String tableNamePerson = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.PERSON);
        String tableNameContactDetail = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.CONTACT_DETAIL);
        String subClause = ContactDetail.getContactDetailsSubQuery();

        String select = " select ";
        select += tableNameContactDetail + ".*," + tableNamePerson + "." + PERSON.COMPANY + ", " +
                tableNamePerson + "." + PERSON.FULL_NAME + "  ";

        String from = "from ";
        from += tableNamePerson + " join " + tableNameContactDetail + " on " + tableNameContactDetail + "." + EntityColumns.CONTACT_DETAIL.UUID
                + "=" + tableNamePerson + "." + PERSON.UUID + " ";

        String wherePart = "where ";
        wherePart += tableNamePerson + "." + PERSON.UUID + " ='" + attendeeUuid + "'";
    
        wherePart += " and " + subClause;
        wherePart = wherePart.concat(" and " + tableNamePerson + "." + PERSON.ACCESS + " = 1");

        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = entity;
        newDBQuery.wherePart = select + from + wherePart;
        newDBQuery.orderByPart = "raw";
        return newDBQuery;
    }

    /**
     * Lists the tracks used by rows of the given entity: tracks are joined to entity rows through
     * the entity's TRACK_UUID and grouped by track uuid, so each track appears once. Tracks with
     * no rows are excluded.
     */
    public static DBQuery getTracksQueryForEntity(Context context, DatabaseEntityHelper.DatabaseEntityAliases entity, String filter) {
        String trackTableName = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.TRACK);
        String tableName = DatabaseEntityHelper.getTableName(entity);
        // The filter is wrapped with the entity's access restriction before the branch below. When
        // the table has an ACCESS column, the filter is never empty and the first branch is always
        // taken.
        filter = getAccessQuery(context, entity, filter);

        String query = "";
        // The two branches differ only in the " where <filter>" part; both order by the track
        // default order inside the statement and mark orderByPart "raw".
        if (!TextUtils.isEmpty(filter)) {
            String select = "select ";
            select += trackTableName + ".*";

            String where = " from ";
            where += trackTableName + " join " + tableName + " on " + tableName + "." + EntityColumns.TRACK_UUID
                    + "=" + trackTableName + "." + EntityColumns.TRACK.UUID + " where " + filter + " group by ";
            where += trackTableName + "." + EntityColumns.TRACK.UUID;

            String order = " order by ";
            order += DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.TRACK);

            query = select + where + order;
        } else {
            String select = "select ";
            select += trackTableName + ".*";

            String where = " from ";
            where += trackTableName + " join " + tableName + " on " + tableName + "." + EntityColumns.TRACK_UUID
                    + "=" + trackTableName + "." + EntityColumns.TRACK.UUID + " group by ";
            where += trackTableName + "." + EntityColumns.TRACK.UUID;

            String order = " order by ";
            order += DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.TRACK);

            query = select + where + order;
        }
        DatabaseEntityHelper.DatabaseEntityAliases newEntity = DatabaseEntityHelper.DatabaseEntityAliases.TRACK;
        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = newEntity;
        newDBQuery.wherePart = query;
        newDBQuery.orderByPart = "raw";
        return newDBQuery;
    }

    /**
     * Builds a distinct list of _ID and LOCATION_TITLE pairs of booths that match the condition,
     * sorted by location title, as a full "raw" statement.
     */
    public static DBQuery getBoothLocationFilterQuery(Context context, String query) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH;
        query = getAccessQuery(context, entity, query);

        // The from clause uses the BOOTH enum value's text rather than getTableName. If the
        // condition is empty after the access step, the text after "where" is empty or "null".
        query = "select distinct " + EntityColumns._ID + ", " + EntityColumns.LOCATION_TITLE + " from " + entity + " where " + query + " order by " + EntityColumns.LOCATION_TITLE;
        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = entity;
        newDBQuery.wherePart = query;
        newDBQuery.orderByPart = "raw";
        return newDBQuery;
    }

    /**
     * Takes the favorites restriction from FavoritesManager as the whole where part and adds no
     * separate access call. Order is the entity default.
     */
    public static DBQuery getFavoritesQueryForEntity(Context context, DatabaseEntityHelper.DatabaseEntityAliases entity) {
        String query = FavoritesManager.getInstance(context).getFavoriteUuidsQueryForEntity(entity);
        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = entity;
        newDBQuery.wherePart = query;
        newDBQuery.orderByPart = DatabaseEntityHelper.getSortOrder(entity);
        return newDBQuery;
    }

    /**
     * Returns the normalized centroids of map annotations that belong to favorite booths on one
     * floor plan, one row per annotation because of the group by.
     */
    public static DBQuery getFavoriteBoothsInMapQuery(Context context, String floorplanId) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH;
        String favRestriction = FavoritesManager.getInstance(context).getFavoriteUuidsQueryForEntity(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);

        String tableNameAnnotation = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.ANNOTATION);
        String tableNameBoothLocation = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION);
        String tableNameBooth = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);

        String select = "select ";
        select += ANNOTATION.CENTROID_NORMALIZED;

        // floorplanId is spliced in right after "<annotation table>." inside the first ON clause,
        // so it must supply a column name together with its own comparison, e.g. "<column> =
        // '<id>'".
        String where = " from " + tableNameAnnotation + " join " + tableNameBoothLocation + " on " + tableNameBoothLocation + "." + EntityColumns.BOOTH_LOCATION.ANNOTATION
                + "=" + tableNameAnnotation + "." + ANNOTATION.UUID + "  and ";

        where += tableNameAnnotation + ".";
        where += floorplanId + " join " + tableNameBooth + " on " + tableNameBooth + "." + BOOTH.UUID
                + "=" + tableNameBoothLocation + "." + EntityColumns.BOOTH_LOCATION.BOOTH + " where " + favRestriction + " group by ";
        where += tableNameAnnotation + "." + ANNOTATION.UUID;

        String query = select + where;
        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = entity;
        newDBQuery.wherePart = query;
        newDBQuery.orderByPart = "raw";
        return newDBQuery;
    }

    /**
     * Same annotation-centroid query as the favorites version, but the booth condition comes from
     * the static MapUtils.myQuery, and extra fills the annotation-column slot in the ON clause.
     */
    public static DBQuery getBoothsInMapQuery4Venues(Context context, String extra) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH;
        String tableNameAnnotation = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.ANNOTATION);
        String tableNameBoothLocation = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION);
        String tableNameBooth = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
        // Static shared state: the result depends on whatever MapUtils.myQuery and
        // MapUtils.comingFromProduct hold at call time, so they must be set before this is called.
        String query = MapUtils.myQuery;

        // When the filter describes products, it is turned into a product query that selects
        // BOOTH, and booths are matched with "<booth table>.UUID in (<that query>)".
        if (MapUtils.comingFromProduct) {
            String subQuery = getProductBoothQuery(context, query);
            query = tableNameBooth + "." + BOOTH.UUID + " in (" + subQuery + ") ";
        }

        String select = "select ";
        select += ANNOTATION.CENTROID_NORMALIZED;

        String where = " from " + tableNameAnnotation + " join " + tableNameBoothLocation + " on " + tableNameBoothLocation + "." + EntityColumns.BOOTH_LOCATION.ANNOTATION
                + "=" + tableNameAnnotation + "." + ANNOTATION.UUID + "  and ";

        where += tableNameAnnotation + ".";
        where += extra + " join " + tableNameBooth + " on " + tableNameBooth + "." + BOOTH.UUID
                + "=" + tableNameBoothLocation + "." + EntityColumns.BOOTH_LOCATION.BOOTH + " where " + query + " group by ";
        where += tableNameAnnotation + "." + ANNOTATION.UUID;

        String newQuery = select + where;
        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = entity;
        newDBQuery.wherePart = newQuery;
        newDBQuery.orderByPart = "raw";
        return newDBQuery;
    }

    /**
     * Returns the annotation uuid stored on the booth-location row of one booth. Grouping by booth
     * uuid yields at most one row even when the booth has several locations.
     */
    public static DBQuery getAnnotationForBooth(String uuid) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH;
        String tableNameBoothLocation = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION);
        String tableNameBooth = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
        String select = "select ";

        select += tableNameBoothLocation + "." + EntityColumns.ANNOTATION + " ";

        String where = " from " + tableNameBooth + " join " + tableNameBoothLocation + " on " + tableNameBoothLocation + "." + EntityColumns.BOOTH_LOCATION.BOOTH
                + "=" + tableNameBooth + "." + BOOTH.UUID + " where ";

        where += tableNameBooth + "." + BOOTH.UUID + "= '" + uuid + "'";
        where += " group by ";
        where += tableNameBooth + "." + BOOTH.UUID;

        String query = select + where;
        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = entity;
        newDBQuery.wherePart = query;
        newDBQuery.orderByPart = "raw";
        return newDBQuery;
    }

    /**
     * Reads the ANNOTATION column of one booth-location row by uuid, as a raw statement with a
     * group by on the booth-location table.
     */
    public static DBQuery getAnnotationForBoothLocation(String uuid) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION;
        String tableNameBoothLocation = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION);
        String select = "select ";
        
        select += tableNameBoothLocation + "." + EntityColumns.ANNOTATION + " ";

        String where = " from " + tableNameBoothLocation + " where ";
        
        where += tableNameBoothLocation + "." + EntityColumns.BOOTH_LOCATION.UUID + "= '" + uuid + "'";
        where += " group by ";
        where += tableNameBoothLocation + "." + BOOTH.UUID;

        String query = select + where;
        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = entity;
        newDBQuery.wherePart = query;
        newDBQuery.orderByPart = "raw";
        return newDBQuery;
    }
    
    /**
     * Resolves a booth-location uuid to its booth's title through an inner join; no row comes back
     * if the location has no booth.
     */
    public static DBQuery getBoothTitleFromBoothLocationUuid(String uuid) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH;
        String tableNameBooth = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
        String tableNameBoothLocation = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION);
        String select = "select ";

        select += tableNameBooth + "." + EntityColumns.TITLE + " ";

        String where = " from " + tableNameBoothLocation + " join " + tableNameBooth + " on " + tableNameBoothLocation + "." + EntityColumns.BOOTH_LOCATION.BOOTH
                + "=" + tableNameBooth + "." + BOOTH.UUID + " where ";

        where += tableNameBoothLocation + "." + BOOTH.UUID + "= '" + uuid + "'";
        where += " group by ";
        where += tableNameBooth + "." + BOOTH.UUID;

        String query = select + where;
        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = entity;
        newDBQuery.wherePart = query;
        newDBQuery.orderByPart = "raw";
        return newDBQuery;
    }
    
    /**
     * Produces the same statement as getBoothTitleFromBoothLocationUuid: only the booth title is
     * selected.
     */
    public static DBQuery getBoothFromBoothLocationUuidQuery(String uuid) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH;
        String tableNameBooth = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
        String tableNameBoothLocation = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION);
        String select = "select ";

        select += tableNameBooth + "." + EntityColumns.TITLE + " ";

        String where = " from " + tableNameBoothLocation + " join " + tableNameBooth + " on " + tableNameBoothLocation + "." + EntityColumns.BOOTH_LOCATION.BOOTH
                + "=" + tableNameBooth + "." + BOOTH.UUID + " where ";

        where += tableNameBoothLocation + "." + BOOTH.UUID + "= '" + uuid + "'";
        where += " group by ";
        where += tableNameBooth + "." + BOOTH.UUID;

        String query = select + where;
        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = entity;
        newDBQuery.wherePart = query;
        newDBQuery.orderByPart = "raw";
        return newDBQuery;
    }

    /**
     * For one annotation uuid, selects the annotation label, the location's ROW_TOP, the booth
     * uuid, the booth's ROW_TOP and the table image URL, grouped to one row per booth.
     */
    public static DBQuery getBoothAnnotationQuery(String annotationUUID) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH;

        String tableNameAnnotation = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.ANNOTATION);
        String tableNameBoothLocation = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION);
        String tableNameBooth = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
        String tableNameLocation = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.LOCATION);

        String select = "select ";

        select += EntityColumns.ANNOTATION + "." + EntityColumns.LABEL + ", ";
        select += EntityColumns.LOCATION + "." + EntityColumns.ROW_TOP + ", ";
        select += EntityColumns.BOOTH + "." + EntityColumns.UUID + ", ";
        select += EntityColumns.BOOTH + "." + EntityColumns.ROW_TOP + ", ";
        select += EntityColumns.BOOTH + "." + EntityColumns.MEG_TABLE_IMAGE_FULL_URL;

        String where = " from " + tableNameBooth + " join " + tableNameAnnotation + " on " + tableNameAnnotation + "." + ANNOTATION.UUID
                + "=" + tableNameBoothLocation + "." + EntityColumns.BOOTH_LOCATION.ANNOTATION + " join " + tableNameLocation +
                " on " + tableNameLocation + "." + LOCATION.UUID + "=" + tableNameAnnotation + "." + ANNOTATION.LOCATION +
                " join " + tableNameBoothLocation + " on " + tableNameBoothLocation + "." + EntityColumns.BOOTH_LOCATION.BOOTH
                + "=" + tableNameBooth + "." + BOOTH.UUID + " where ";

        where += tableNameBoothLocation + "." + EntityColumns.BOOTH_LOCATION.ANNOTATION + "= '" + annotationUUID + "'";
        where += " group by ";
        where += tableNameBooth + "." + BOOTH.UUID;

        String query = select + where;
        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = entity;
        newDBQuery.wherePart = query;
        newDBQuery.orderByPart = "raw";
        return newDBQuery;
    }

    /**
     * Selects the annotation geometry (uuid, map location, label, centroid, SVG path, bounding
     * box) together with the booth uuid and logo URL for booths on one floor plan that have a
     * logo.
     */
    public static DBQuery getBoothsWithLogosInMapQuery(String floorPlanId) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH;
        // A logo counts only when the URL is neither NULL nor empty; "not LIKE ''" with no
        // wildcard rules out just the empty string.
        String restriction = EntityColumns.BOOTH + "." + EntityColumns.MEG_TABLE_IMAGE_FULL_URL + " is not null and " +
                EntityColumns.BOOTH + "." + EntityColumns.MEG_TABLE_IMAGE_FULL_URL + " not LIKE ''";

        String tableNameAnnotation = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.ANNOTATION);
        String tableNameBoothLocation = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION);
        String tableNameBooth = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);

        String select = "select ";
        select += EntityColumns.ANNOTATION + "." + EntityColumns.UUID + ", ";
        select += EntityColumns.ANNOTATION + "." + EntityColumns.MAP_LOCATION + ", ";
        select += EntityColumns.ANNOTATION + "." + EntityColumns.LABEL + ", ";
        select += EntityColumns.ANNOTATION + "." + EntityColumns.CENTROID_NORMALIZED + ", ";
        select += EntityColumns.ANNOTATION + "." + EntityColumns.SVG_PATH_NORMALIZED + ", ";
        select += EntityColumns.ANNOTATION + "." + EntityColumns.BOUNDING_BOX_NORMALIZED + ", ";

        select += EntityColumns.BOOTH + "." + EntityColumns.UUID + ", ";
        select += EntityColumns.BOOTH + "." + EntityColumns.MEG_TABLE_IMAGE_FULL_URL;

        String where = " from " + tableNameAnnotation + " join " + tableNameBoothLocation + " on " + tableNameBoothLocation + "." + EntityColumns.BOOTH_LOCATION.ANNOTATION
                + "=" + tableNameAnnotation + "." + ANNOTATION.UUID + "  and ";

        where += tableNameAnnotation + ".";
        where += floorPlanId + " join " + tableNameBooth + " on " + tableNameBooth + "." + BOOTH.UUID
                + "=" + tableNameBoothLocation + "." + EntityColumns.BOOTH_LOCATION.BOOTH + " where " + restriction + " order by ";
        where += tableNameAnnotation + "." + ANNOTATION.UUID;

        String query = select + where;
        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = entity;
        newDBQuery.wherePart = query;
        newDBQuery.orderByPart = "raw";
        return newDBQuery;
    }

    /**
     * The locationId argument is used as the whole condition, not as a value, before the access
     * restriction is added; projection and order come from the caller.
     */
    public static DBQuery getLocationQuery(Context context, String[] projection, String locationId, String orderBy) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.LOCATION;
        String query = getAccessQuery(context, entity, locationId);
        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = entity;
        newDBQuery.selectPart = projection;
        newDBQuery.wherePart = query;
        newDBQuery.orderByPart = orderBy;
        return newDBQuery;
    }

    /**
     * Location lookup with the column-plus-value rule of getBoothQuery. countOnly leaves the
     * projection null instead of _ID and ROW_TOP, and the location default order is applied.
     */
    public static DBQuery getLocationFirstRowQuery(Context context, String locationUuId, String query, boolean countOnly) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.LOCATION;
        String[] projection = null;
        if (!countOnly) {
            projection = new String[]{EntityColumns._ID, EntityColumns.ROW_TOP};
        }

        String sql = query;

        if (!TextUtils.isEmpty(query) && !TextUtils.isEmpty(locationUuId)) {
            sql = query + "='" + locationUuId + "'";
        }

        String queryExtended = getAccessQuery(context, entity, sql);
        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = entity;
        newDBQuery.selectPart = projection;
        newDBQuery.wherePart = queryExtended;
        newDBQuery.orderByPart = DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.LOCATION);

        return newDBQuery;
    }

    /**
     * Annotation lookup with the same column-plus-value rule; it selects _ID and MAP_LOCATION
     * unless countOnly is set, and sets no order.
     */
    public static DBQuery getAnnotationQuery(Context context, String annotationUuid, String query, boolean countOnly) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.ANNOTATION;
        String[] projection = null;

        if (!countOnly) {
            projection = new String[]{EntityColumns._ID, ANNOTATION.MAP_LOCATION};
        }

        String sql = query;

        if (!TextUtils.isEmpty(query) && !TextUtils.isEmpty(annotationUuid)) {
            sql = query + "='" + annotationUuid + "'";
        }

        sql = getAccessQuery(context, entity, sql);
        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = entity;
        newDBQuery.selectPart = projection;
        newDBQuery.wherePart = sql;

        return newDBQuery;
    }

    /**
     * Here boothLocation is the column name and booth the value. Rows are sorted by BOOTH_NUMBER
     * ascending rather than the entity default.
     */
    public static DBQuery getBoothLocationQuery(Context context, String booth, String boothLocation, String[] projection) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION;
        String query = boothLocation;

        if (!TextUtils.isEmpty(boothLocation) && !TextUtils.isEmpty(booth)) {
            query = boothLocation + "='" + booth + "'";
        }

        query = getAccessQuery(context, entity, query);
        // Ascending text order of BOOTH_NUMBER, so with a text column "10" sorts before "9".
        String orderBy = EntityColumns.BOOTH_NUMBER + " ASC";

        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = entity;
        newDBQuery.selectPart = projection;
        newDBQuery.wherePart = query;
        newDBQuery.orderByPart = orderBy;

        return newDBQuery;
    }

    /**
     * Matches booths whose BRANDS text contains brand anywhere, via LIKE '%brand%'. In SQLite,
     * LIKE ignores case for ASCII letters.
     */
    public static DBQuery getBoothsForBrandQuery(Context context, String brand) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH;
        String query = EntityColumns.BRANDS + " like '%" + brand + "%'";
        query = getAccessQuery(context, entity, query);

        String orderBy = DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = entity;
        newDBQuery.wherePart = query;
        newDBQuery.orderByPart = orderBy;
        return newDBQuery;
    }

    /**
     * Despite the parameter name, columnName is the location uuid value. The query returns that
     * location's _ID and ANNOTATION, with the access restriction.
     */
    public static DBQuery getSessionLocationFirstRowQuery(Context context, String columnName) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.LOCATION;
        String[] projection = {EntityColumns._ID, LOCATION.ANNOTATION};
        String query = EntityColumns.UUID + " = '" + columnName + "'";
        query = getAccessQuery(context, entity, query);

        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = entity;
        newDBQuery.selectPart = projection;
        newDBQuery.wherePart = query;
        return newDBQuery;
    }

    /**
     * Lists accessible locations that have at least one booth location, with a count of them as
     * counted_elements, one row per location uuid.
     */
    public static DBQuery getMapHallsQuery() {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.LOCATION;
        String tableNameLocation = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.LOCATION);
        String tableNameBoothLocation = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION);

        String select = "select ";
        // count() over the inner join counts booth-location rows per location; locations with none
        // are dropped by the join rather than reported as 0.
        select += tableNameLocation + "._id," + tableNameLocation + "." + LOCATION.ROW_TOP + ", count(" + tableNameBoothLocation + "." + EntityColumns.BOOTH_LOCATION.UUID + ") as counted_elements, " +
                tableNameLocation + "." + LOCATION.UUID + " ";

        String from = "from ";
        from += tableNameLocation + " join " + tableNameBoothLocation + " on " + tableNameBoothLocation + "." + EntityColumns.BOOTH_LOCATION.LOCATION +
                "=" + tableNameLocation + "." + LOCATION.UUID + " ";

        String where = "where ";
        where += tableNameLocation + "." + EntityColumns.ACCESS + " = 1 ";

        String groupBy = "group by ";
        groupBy += tableNameLocation + "." + LOCATION.UUID;

        String finalQuery = select + from + where + groupBy;

        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = entity;
        newDBQuery.wherePart = finalQuery;
        // orderByPart here is ROW_TOP followed by " raw", not the bare "raw" marker the other full
        // statements use.
        newDBQuery.orderByPart = EntityColumns.ROW_TOP + " raw";
        return newDBQuery;
    }

    /**
     * Unlike the similar lookups, the condition starts as null unless both query and nodeUUID are
     * non-empty. A half-filled call therefore yields just the access restriction, or null.
     */
    public static DBQuery getNodeQuery(Context context, String query, String nodeUUID, String orderBy) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.NODE;
        String sql = null;
        if (!TextUtils.isEmpty(query) && !TextUtils.isEmpty(nodeUUID)) {
            sql = query + "='" + nodeUUID + "'";
        }
        sql = getAccessQuery(context, entity, sql);
        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = entity;
        newDBQuery.wherePart = sql;
        newDBQuery.orderByPart = orderBy;
        return newDBQuery;
    }

    /**
     * Returns SQL text rather than a DBQuery: a product query selecting only BOOTH under the given
     * condition, rendered by DBQuery.toString(context). getBoothsInMapQuery4Venues places it
     * inside "in (...)".
     */
    public static String getProductBoothQuery(Context context, String query) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT;
        String[] projection = {EntityColumns.BOOTH};
        DBQuery newDBQuery = new DBQuery();
        newDBQuery.selectPart = projection;
        newDBQuery.alias = entity;
        newDBQuery.wherePart = query;
        String string = newDBQuery.toString(context);
        return string;
    }

    /**
     * Selects all edges; the condition is only the access restriction, or null when the edge table
     * has no ACCESS column.
     */
    public static DBQuery getEdgesQuery(Context context) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.EDGE;
        String query = null;
        query = getAccessQuery(context, entity, query);

        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = entity;
        newDBQuery.wherePart = query;
        return newDBQuery;
    }

    /**
     * One edge by uuid, with the access restriction.
     */
    public static DBQuery getEdgeQuery(Context context, String uuid) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.EDGE;
        String query = EntityColumns.EDGE.UUID + "='" + uuid + "'";
        query = getAccessQuery(context, entity, query);

        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = entity;
        newDBQuery.wherePart = query;
        return newDBQuery;
    }

    /**
     * One survey by uuid, with its title, data and first and last page texts; no access
     * restriction or order is set.
     */
    public static DBQuery getSurveyQuery(Context context, String surveyUuid) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.SURVEY;
        String[] projection = {EntityColumns.UUID, EntityColumns.TITLE, EntityColumns.SURVEY_DATA,
                EntityColumns.FIRST_PAGE_HTML, EntityColumns.FIRST_PAGE_BUTTON_TEXT,
                EntityColumns.LAST_PAGE_HTML, EntityColumns.LAST_PAGE_BUTTON_TEXT, EntityColumns.LAST_PAGE_BUTTON_TARGET};

        String query = EntityColumns.UUID + "='" + surveyUuid + "'";
        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = entity;
        newDBQuery.wherePart = query;
        newDBQuery.selectPart = projection;
        return newDBQuery;
    }

    /**
     * Selects display columns of the given sessions using a chain of "UUID='…' OR …" conditions;
     * no access restriction or order is applied.
     */
    public static DBQuery getSessionsQuery(Context context, List<String> sessionsUuids) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.SESSION;
        String[] projection = {EntityColumns.SESSION.UUID, EntityColumns.SESSION.TITLE, EntityColumns.SESSION.START_TIME_EPOCH,
                EntityColumns.SESSION.END_TIME_EPOCH, EntityColumns.SESSION.DESCRIPTION, EntityColumns.SESSION.LOCATION_TITLE,
                EntityColumns.SESSION.MEG_BASIC_DETAIL_IMAGE_FULL_URL, EntityColumns.SESSION.MODERATOR_TITLES};

        // getORString throws on an empty list, so sessionsUuids must contain at least one uuid.
        String whereClause = getORString(sessionsUuids);

        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = entity;
        newDBQuery.wherePart = whereClause;
        newDBQuery.selectPart = projection;
        return newDBQuery;
    }

    /**
     * Selects the survey columns of every survey, with no condition and no order.
     */
    public static DBQuery getAllSurveyQuery(Context context) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.SURVEY;
        String[] projection = {EntityColumns.UUID, EntityColumns.TITLE, EntityColumns.SURVEY_DATA,
                EntityColumns.FIRST_PAGE_HTML, EntityColumns.FIRST_PAGE_BUTTON_TEXT,
                EntityColumns.LAST_PAGE_HTML, EntityColumns.LAST_PAGE_BUTTON_TEXT, EntityColumns.LAST_PAGE_BUTTON_TARGET};

        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = entity;
        newDBQuery.selectPart = projection;
        return newDBQuery;
    }

    /**
     * Searches booths by title or by booth-location number and returns every booth column, plus
     * the booth number, track short title and track color, as a full "raw" statement.
     */
    public static DBQuery getSearchInMapQuery(Context context, String query) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH;
        String tableNameBooth = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
        String tableNameBoothLocation = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION);
        String tableNameTrack = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.TRACK);
        String querySuffix;

        if (!TextUtils.isEmpty(query)) {
            // sqlEscapeString wraps the pattern in single quotes and doubles any quote inside it,
            // so "a'b" becomes "'%a''b%'".
            querySuffix = " like " + android.database.DatabaseUtils.sqlEscapeString("%" + query + "%");
        } else {
            // In SQLite, comparing with LIKE NULL gives NULL, so an empty search term matches no
            // booth.
            querySuffix = " like null ";
        }

        // Search by booth title or booth number.
        String where = tableNameBooth + "." + BOOTH.TITLE + querySuffix;
        String sql1 = getAccessQuery(context, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH, where);

        where = " boothNumber" + querySuffix;

        String sql2 = getAccessQuery(context, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH, where);
        // AND binds tighter than OR, so the result "(title like …) and ACCESS=1 or (boothNumber
        // like …) and ACCESS=1" keeps the access restriction on each side.
        query = sql1.concat(" or ").concat(sql2);

        String finalQuery = "";
        finalQuery += "select ";
        finalQuery += tableNameBooth + ".*,";
        // The booth number is aliased as boothNumber here, and that alias is what the second
        // search condition refers to.
        finalQuery += tableNameBoothLocation + "." + EntityColumns.BOOTH_LOCATION.BOOTH_NUMBER + " as boothNumber, ";
        finalQuery += tableNameTrack + "." + EntityColumns.TRACK.SHORT_TITLE + " as trackName, ";
        finalQuery += tableNameTrack + "." + EntityColumns.TRACK.COLOR + " as trackColor ";

        finalQuery += "from " + tableNameBooth + " ";
        finalQuery += "left join " + tableNameBoothLocation + " ";
        finalQuery += "on " + tableNameBoothLocation + "." + EntityColumns.BOOTH_LOCATION.BOOTH + "=" + tableNameBooth + "." + BOOTH.UUID + " ";
        finalQuery += "left join " + tableNameTrack + " ";
        finalQuery += "on " + tableNameTrack + "." + EntityColumns.TRACK.UUID + "=" + tableNameBooth + "." + BOOTH.TRACK_UUID + " ";
        finalQuery += "where " + query + " order by " +
                DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);

        DBQuery newDBQuery = new DBQuery();
        newDBQuery.alias = entity;
        newDBQuery.wherePart = finalQuery;
        newDBQuery.orderByPart = "raw";
        return newDBQuery;
    }

    /**
     * Adds the row-visibility restriction to a condition. Example: query "a=1" on a table with
     * ACCESS gives "(a=1) and <table>.ACCESS = 1"; a null or empty query gives just
     * "<table>.ACCESS = 1". Tables without the column get the query back unchanged, null included.
     */
    public static String getAccessQuery(Context context, DatabaseEntityHelper.DatabaseEntityAliases entity, String query) {
        // Whether the column exists is asked of the database through DatabaseUtils each time, so
        // the result follows the installed schema.
        if (DatabaseUtils.columnInDBTableExists(context, entity, EntityColumns.ACCESS)) {
            String acessRestriction = DatabaseEntityHelper.getTableName(entity).concat(".").concat(EntityColumns.ACCESS).concat(" = 1");
            if (!TextUtils.isEmpty(query)) {
                // The parentheses keep any OR inside the caller's condition from escaping the AND,
                // e.g. "(a=1 or b=2) and t.ACCESS = 1".
                query = "(".concat(query).concat(")").concat(" and ").concat(acessRestriction);
            } else {
                query = acessRestriction;
            }
        }
        return query;
    }
    
    /**
     * Builds "<UUID> in ('u1','u2')" from the event uuids. A null or empty list returns null, and
     * the result depends only on eventUUIDs.
     */
    public static String getPermissionQuery(String permissions, ArrayList<String> eventUUIDs) {
        StringBuilder query = new StringBuilder();

        // Each uuid is quoted and followed by a comma; the last comma is removed before the "in ("
        // prefix and the closing ")" are added.
        if (eventUUIDs != null && eventUUIDs.size() > 0) {
            for (String uuid : eventUUIDs) {
                query.append("'").append(uuid).append("',");
            }

            if (query.length() > 0) {
                query.deleteCharAt(query.length() - 1);
            }

            query.insert(0, EntityColumns.UUID + " in (").append(")");

            return query.toString();
        }

        return null;
    }

    /**
     * Builds "<table>.uuid in ('f1','f2') and <table>.ACCESS = '1'" from the favorites map. For
     * ATTENDEES the prefix uses the enum value with upper-case UUID and no access part. A null
     * entity starts with " uuid in (".
     */
    public static String getFavoriteUuidsQueryForEntity(DatabaseEntityHelper.DatabaseEntityAliases entity,
                                                        HashMap<DatabaseEntityHelper.DatabaseEntityAliases, HashMap<String, String>> favoriteEntities) {
        StringBuilder query = new StringBuilder();

        // The three prefixes differ: no table for null, the ATTENDEES enum text with ".UUID", and
        // for every other entity the table name from DatabaseEntityHelper with ".uuid".
        if (entity == null) {
            query.append(" uuid in (");
        } else if (entity.equals(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES)) {
            query.append(entity);
            query.append(".UUID in (");
        } else {
            query.append(DatabaseEntityHelper.getTableName(entity));
            query.append(".uuid in (");
        }

        // Blank uuid keys are skipped. The order of the uuids follows the HashMap's key iteration,
        // which is unspecified.
        if (favoriteEntities != null) {
            HashMap<String, String> favoriteUuids = favoriteEntities.get(entity);
            if (favoriteUuids != null) {
                ArrayList<String> uuidsList = new ArrayList<String>(favoriteUuids.keySet());
                for (String uuid : uuidsList) {
                    if (!TextUtils.isEmpty(uuid)) {
                        query.append("'").append(uuid).append("',");
                    }
                }
                // Removes the trailing comma only if one was written. With no favorites the last
                // character is "(", so the result contains an empty list, "in ()", which matches
                // nothing in SQLite.
                String substr = query.toString().substring(query.length() - 1, query.length());
                if (substr.equals(",")) {
                    query.deleteCharAt(query.length() - 1);
                }
            }
        }

        query.append(")");

        // The access part is compared with the quoted text '1', unlike the numeric "= 1" used in
        // getAccessQuery.
        if (entity != null && entity.equals(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES)) {
            query.append("");
        } else {
            query.append(" and ");
            query.append(DatabaseEntityHelper.getTableName(entity));
            query.append(".");
            query.append(EntityColumns.ACCESS);
            query.append(" = '1'");
        }

        return query.toString();
    }

    /**
     * Joins the favorite uuids of one entity with commas and no quotes, e.g. "f1,f2". A null
     * entity, null map or missing entry gives "". Empty keys are kept, so they show up as empty
     * slots between commas.
     */
    public static String getFavoriteUuidsStringForEntity(DatabaseEntityHelper.DatabaseEntityAliases entity,
                                                         HashMap<DatabaseEntityHelper.DatabaseEntityAliases, HashMap<String, String>> favoriteEntities) {
        StringBuilder favUuidsString = new StringBuilder();

        if (entity != null && favoriteEntities != null) {
            HashMap<String, String> favoriteUuids = favoriteEntities.get(entity);
            if (favoriteUuids != null) {
                ArrayList<String> uuidsList = new ArrayList<String>(favoriteUuids.keySet());
                for (String uuid : uuidsList) {
                    favUuidsString.append(uuid);
                    favUuidsString.append(",");
                }
                if (favUuidsString.length() > 0) {
                    favUuidsString.deleteCharAt(favUuidsString.length() - 1);
                }
            }
        }

        return favUuidsString.toString();
    }

    /**
     * Returns "uuid in ('a','b')" for the given uuids, or "" for an empty list. The list must not
     * be null because it is iterated directly.
     */
    public static String getExportFavoritesQuery(ArrayList<String> exportFavorites) {
        StringBuilder query = new StringBuilder();
        StringBuilder q1 = new StringBuilder();
        for (String uuid : exportFavorites) {
            q1.append("'").append(uuid).append("',");
        }

        if (q1.length() > 0) {
            q1.deleteCharAt(q1.length() - 1);
            query.append("uuid in (").append(q1).append(")");
        }

        return query.toString();
    }

    /**
     * Turns a space-separated uuid string into "<table>.uuid in ('a','b')" for the table resolved
     * from entityType. For sessions, " and <PARENT> is null " is appended so that only top-level
     * sessions are kept.
     */
    public static String getFlexibleListsQuery(String entityType, String flexibleLists) {
        StringBuilder query = new StringBuilder();

        // DatabaseUtils splits flexibleLists on spaces. If nothing comes out, the list becomes "in
        // ()" because there is no comma to strip.
        for (String uuid : DatabaseUtils.getVectorFromSpaceSeparatedString(flexibleLists)) {
            query.append("'").append(uuid).append("',");
        }

        if (query.length() > 0) {
            query.deleteCharAt(query.length() - 1);
        }

        String tableName = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.resolveToDatabaseEntity(entityType.toLowerCase())) + "." + EntityColumns.LISTS.UUID;

        query.insert(0, tableName + " in (").append(")");

        // The session check ignores case, so "session" and "SESSION" both add the parent
        // restriction.
        if (entityType.equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.SESSION.name())) {
            query.append(" and ");
            query.append(EntityColumns.PARENT);
            query.append(" is null ");
        }

        return query.toString();
    }

    /**
     * ANDs a group of title conditions onto query, one per category, joined by OR. Example: alias
     * A, query "x=1", categories [" = 'c1'", " = 'c2'"] gives "x=1 and (A.TITLE = 'c1' or A.TITLE
     * = 'c2')". Each category must carry its own operator.
     */
    public static String getOnClickProductCategoryQuery(DatabaseEntityHelper.DatabaseEntityAliases entityAlias, String query, String[] categories) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(query)) {
            sb.append(query);
        }

        if (categories != null && categories.length > 0) {
            if (sb.length() > 0)
                sb.append(" and (");
            else
                sb.append("(");

            for (String str : categories) {
                sb.append(entityAlias).append(".").
                        append(EntityColumns.TITLE).append(str).append(" or ");
            }

            // Removes the final " or " left by the loop; the enclosing check guarantees at least
            // one category was appended.
            sb.delete(sb.length() - " or ".length(), sb.length());
            sb.append(")");
        }

        return sb.toString();
    }

    /**
     * ANDs the caller's condition after the documents exclusion. If the exclusion is null, the
     * original is returned alone; if the original is empty, the exclusion (possibly null) is
     * returned.
     */
    public static String getDocumentsCollectionQuery(String originalQuery, FragmentActivity activity) {
        String query = documentsQuery(activity);

        if (!TextUtils.isEmpty(originalQuery)) {
            if (!TextUtils.isEmpty(query)) {
                query = query.concat(" and ");
                query += originalQuery;
            } else {
                query = originalQuery;
            }
        }

        return query;
    }

    /**
     * Excludes documents already attached to a booth, session, person or product: "UUID not in
     * ('d1','d2')". Each per-entity string ends with a comma, so they can be joined directly. This
     * runs four database reads, and it returns null when none of the entities references a
     * document.
     */
    public static String documentsQuery(Context context) {
        StringBuilder query = new StringBuilder();
        query.append(getDocumentsQueryForEntity(context, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH));
        query.append(getDocumentsQueryForEntity(context, DatabaseEntityHelper.DatabaseEntityAliases.SESSION));
        query.append(getDocumentsQueryForEntity(context, DatabaseEntityHelper.DatabaseEntityAliases.PERSON));
        query.append(getDocumentsQueryForEntity(context, DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT));

        String q = null;

        // Only the last comma of the combined list is removed, which works because every non-empty
        // per-entity part ends with exactly one comma.
        if (query.length() > 0) {
            query.deleteCharAt(query.length() - 1);
            query.insert(0, EntityColumns.UUID + " not in (").append(")");
            q = query.toString();
        }

        return q;
    }

    /**
     * Reads the DOCUMENTS column of every accessible row of the entity that has a non-empty value,
     * and returns each referenced uuid quoted and followed by a comma, e.g. "'d1','d2',". An
     * entity with none gives "".
     */
    private static String getDocumentsQueryForEntity(Context context, DatabaseEntityHelper.DatabaseEntityAliases entityAlias) {
        StringBuilder query = new StringBuilder();

        final String projection[] = {EntityColumns._ID, EntityColumns.DOCUMENTS};
        String where = EntityColumns.DOCUMENTS + " is not null and " + EntityColumns.DOCUMENTS + " not LIKE ''";
        DBQuery dbQuery = getQueryForEntity(context, entityAlias, projection, where, null);
        // toCursor runs the query; a null cursor is treated as no rows, and a non-null cursor is
        // closed after reading.
        Cursor cursor = dbQuery.toCursor(context);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                String docs = cursor.getString(cursor.getColumnIndex(EntityColumns.DOCUMENTS));
                if (!TextUtils.isEmpty(docs)) {
                    // DOCUMENTS holds space-separated uuids. Consecutive spaces give empty tokens,
                    // which the check below skips.
                    String[] docuuids = docs.split(" ");

                    for (String uuid : docuuids) {
                        if (!TextUtils.isEmpty(uuid)) {
                            query.append("'").append(uuid).append("',");
                        }
                    }
                }
            }

            cursor.close();
        }

        return query.toString();
    }

    /**
     * Limits a list to moderators: collects the uuid of each accessible person with ISMODERATOR =
     * 1 into "UUID in (…)", then ANDs originalQuery onto it.
     */
    public static String getSpeakersCollectionQuery(String originalQuery, FragmentActivity activity) {
        StringBuilder query = new StringBuilder();
        query.append("");
        final String projection[] = {EntityColumns._ID, EntityColumns.UUID};
        String where = EntityColumns.ISMODERATOR + " = 1";
        // A null uuid makes getPersonQuery use the where text as the condition itself, before the
        // access restriction is added.
        DBQuery dbQuery = getPersonQuery(activity, projection, null, where);
        Cursor cursor = dbQuery.toCursor(activity);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                String uuid = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));
                query.append("'").append(uuid).append("',");
            }

            cursor.close();
        }

        if (query.length() > 0) {
            query.deleteCharAt(query.length() - 1);
            query.insert(0, EntityColumns.UUID + " in (").append(")");
        }

        String q = query.toString();

        // Outcomes: empty originalQuery returns the moderator list, or "" if there are none.
        // Otherwise it returns "UUID in (…) and <original>", or null when no moderator was found.
        if (TextUtils.isEmpty(originalQuery)) {
            return q;
        } else if (!TextUtils.isEmpty(q)) {
            q = q.concat(" and ");
            q += originalQuery;
            return q;
        } else {
            return null;
        }
    }

    /**
     * Builds "<booth table>.UUID in ('b1','b2')" from a space-separated id string, adding " and
     * <booth table>.RECOMMENDED = 1" when isRecommended is set.
     */
    public static String getCategoryExhibitorsQuery(String categoryId, boolean isRecommended) {
        StringBuilder query = new StringBuilder();
        // split(" ") always returns at least one element, so the in-list is always built; an empty
        // categoryId gives "in ('')", and doubled spaces add '' entries.
        String categories[] = categoryId.split(" ");

        for (String str : categories) {
            query.append("'").append(str).append("',");
        }

        if (query.length() > 0) {
            query.deleteCharAt(query.length() - 1);
            String tableNameBooth = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
            query.insert(0, tableNameBooth + "." + EntityColumns.UUID + " in (").append(")");

            if (isRecommended) {
                query.append(" and ").append(DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH)).append(".").
                        append(EntityColumns.RECOMMENDED).append(" = 1");
            }
        }

        return query.toString();
    }
    
    /**
     * Formats uuids as "( 'a', 'b' )". After the loop the text ends with ", ", so two characters
     * are deleted before " )" is added. An empty list leaves "( ", which the two deletions empty,
     * so the result is " )".
     */
    private static String getINString(List<String> uuids) {
        StringBuilder query = new StringBuilder();
        query.append("( ");

        for (String s : uuids) {
            query.append("'").append(s).append("'").append(", ");
        }

        query.deleteCharAt(query.length() - 1);
        query.deleteCharAt(query.length() - 1);
        query.append(" )");
        return query.toString();
    }

    /**
     * Formats uuids as "UUID='a' OR UUID='b' ". The three deletions remove "R", "O" and one space
     * of the last " OR ", leaving one trailing space. An empty list makes the first deleteCharAt
     * throw StringIndexOutOfBoundsException.
     */
    private static String getORString(List<String> uuids) {
        StringBuilder query = new StringBuilder();

        for (String s : uuids) {
            query.append(EntityColumns.UUID).append("=").append("'").append(s).append("'").append(" OR ");
        }

        query.deleteCharAt(query.length() - 1);
        query.deleteCharAt(query.length() - 1);
        query.deleteCharAt(query.length() - 1);
        return query.toString();
    }

}
