/*
 * Builds the cursor adapters behind the omni search and sends a tapped search result to its
 * target. getOmniSearchAdaptersList creates one adapter per searchable entity through the
 * getCursorAdapterForEntity overloads. Those overloads fill each adapter's query provider with the
 * title, list id, optional query, filter columns and entity. getFilterColumnsForEntity picks the
 * columns that search text is matched against. handleSearchOnClick later reads that same query
 * provider from the tapped group's adapter, so the fields set here decide what a click opens and
 * how the follow-up list is filtered.
 */
package com.meldavo.main;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.R;
import com.meldavo.adapters.AdapterFactory;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.adapters.SearchAdapter;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.listview.ListQueryProvider;
import com.meldavo.utils.FragmentUtils;

import java.util.ArrayList;
import java.util.List;

public class OmniSearchUtils {
    public static ArrayList<CustomSimpleCursorAdapter> getOmniSearchAdaptersList (Context context) {
        ArrayList<CustomSimpleCursorAdapter> searchAdapters = new ArrayList<>();
        // Booth, category, product, session and person groups are added unconditionally. Each
        // passes a null query, so the adapter keeps the query the factory gave it, and the section
        // string serves as both detail title and entity title.
        searchAdapters.add(getCursorAdapterForEntity(context, R.id.menu_section_your_event_exhibitors, "menu_section_your_event_exhibitors", null, getFilterColumnsForEntity(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH), DatabaseEntityHelper.DatabaseEntityAliases.BOOTH));
        searchAdapters.add(getCursorAdapterForEntity(context, R.id.menu_section_your_event_categories, "menu_section_your_event_categories", null, getFilterColumnsForEntity(DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT_CATEGORY), DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT_CATEGORY));
        searchAdapters.add(getCursorAdapterForEntity(context, R.id.menu_section_your_event_products, "menu_section_your_event_products", null, getFilterColumnsForEntity(DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT), DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT));
        searchAdapters.add(getCursorAdapterForEntity(context, R.id.menu_section_your_event_sessions, "menu_section_your_event_sessions", null, getFilterColumnsForEntity(DatabaseEntityHelper.DatabaseEntityAliases.SESSION), DatabaseEntityHelper.DatabaseEntityAliases.SESSION));
        searchAdapters.add(getCursorAdapterForEntity(context, R.id.menu_section_meg_persons, "menu_section_meg_persons", null, getFilterColumnsForEntity(DatabaseEntityHelper.DatabaseEntityAliases.PERSON), DatabaseEntityHelper.DatabaseEntityAliases.PERSON));
        // Documents use a separate query when document passwords are on and the event preferences
        // do not hold true under the DOCUMENT alias plus "_authenticated" (the default is false).
        // If documentsQuery is null or empty, no documents group is added, and the list has five
        // adapters instead of six.
        if(CurrentEventConfigurationProvider.isDocumentsPasswordEnabled() &&
                !EventsManager.getEventSharedPreferences(context).getBoolean(DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT + "_authenticated", false)){
            String query = DBQueriesProvider.documentsQuery(context);
            if(!TextUtils.isEmpty(query)) {
                searchAdapters.add(getCursorAdapterForEntity(context, R.id.menu_section_your_event_documents, "menu_section_your_event_documents", query, getFilterColumnsForEntity(DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT), DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT));
            }
        } else {
           // Without the password restriction, the documents adapter keeps its factory query like
           // the other groups.
           searchAdapters.add(getCursorAdapterForEntity(context, R.id.menu_section_your_event_documents, "menu_section_your_event_documents", null, getFilterColumnsForEntity(DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT), DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT));
        }
        return searchAdapters;
    }

    /**
     * TITLE is always the first column. DESCRIPTION is added only when description search is
     * enabled and entityHasDescriptionColumn accepts the entity. For example, PRODUCT with the
     * flag on gives {TITLE, DESCRIPTION}, while DOCUMENT gives {TITLE} either way.
     */
    public static String[] getFilterColumnsForEntity(DatabaseEntityHelper.DatabaseEntityAliases entity) {
        List<String> filterColumns = new ArrayList<>();
        filterColumns.add(EntityColumns.TITLE);
        if(CurrentEventConfigurationProvider.isSearchInDescriptionsEnabled() && entityHasDescriptionColumn(entity)){
            filterColumns.add(EntityColumns.DESCRIPTION);
        }
        String [] filterColumnsArray = new String [filterColumns.size()];
        filterColumns.toArray(filterColumnsArray);
        return filterColumnsArray;
    }

    /**
     * A null entity, or any alias not listed in the switch, counts as having no description
     * column.
     */
    private static boolean entityHasDescriptionColumn(DatabaseEntityHelper.DatabaseEntityAliases entity) {
        if(entity != null){
            switch (entity) {
                case BOOTH:
                case TOP_SPONSOR:
                case PEOPLE:
                case PERSON:
                case PRODUCT_SPECIAL:
                case PRODUCT:
                case MODERATOR:
                case RELATED_MODERATORS:
                case SESSION:
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Uses ROW_TOP as the query provider's single filterColumn.
     */
    private static CustomSimpleCursorAdapter getCursorAdapterForEntity(Context context, int listId, String entityTitle, String query, String [] filterColumns, DatabaseEntityHelper.DatabaseEntityAliases entity) {
        return getCursorAdapterForEntity(context, listId, entityTitle, query, filterColumns, entity, EntityColumns.ROW_TOP);
    }

    /**
     * The context is cast to FragmentActivity for AdapterFactory, so it must be one or the cast
     * throws ClassCastException. A null query or null filterColumns leaves the provider's current
     * value in place, while title, list id, filterColumn and entity are always overwritten.
     */
    private static CustomSimpleCursorAdapter getCursorAdapterForEntity(Context context, int listId, String entityTitle, String query, String [] filterColumns, DatabaseEntityHelper.DatabaseEntityAliases entity, String rowTop) {
        CustomSimpleCursorAdapter adapterForId =  AdapterFactory.adapterForId((FragmentActivity)context, entity);
        adapterForId.setDetailSectionTitle(entityTitle);
        adapterForId.getQueryProvider().entityTitle = entityTitle;
        adapterForId.getQueryProvider().listId = listId;
        if(query!=null) {
            adapterForId.getQueryProvider().query = query;
        }
        adapterForId.getQueryProvider().filterColumn = rowTop;
        adapterForId.getQueryProvider().entity = entity;
        if(filterColumns!=null){
            adapterForId.getQueryProvider().filterColumns = filterColumns;
        }
        return adapterForId;
    }

    public static boolean handleSearchOnClick(Context context, SearchAdapter searchAdapter, String [] filterColumns, int groupPosition, int childPosition) {
        CustomSimpleCursorAdapter groupForPosition = searchAdapter.getGroupAdapter(groupPosition);
        Cursor cursor = (Cursor) groupForPosition.getItem(childPosition);
        String model_uuid = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));
        DatabaseEntityHelper.DatabaseEntityAliases entity = groupForPosition.getQueryProvider().entity;
        // Entities are matched by enum name, ignoring case.
        if(entity.name().equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT.name())) {
            Cursor c = (Cursor) groupForPosition.getItem(childPosition);
            FragmentUtils.downloadDocumentFromUuid((FragmentActivity)context, c.getString(c.getColumnIndex(EntityColumns.UUID)));
            return true;
        }
        if(entity.name().equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.BRAND.name())) {
            Cursor c = (Cursor) groupForPosition.getItem(childPosition);
            if(c != null) {
                FragmentUtils.handleBrandsListClickListener(context, c.getString(c.getColumnIndex(EntityColumns.UUID)));
            }
            return true;
        }
        // A new ListQueryProvider is built from the group's provider, and the filter below is
        // appended to this new instance's query rather than to the group provider's field.
        ListQueryProvider queryProvider = new ListQueryProvider(groupForPosition.getQueryProvider());
        // Here filterColumns hold SQL condition fragments that follow ROW_TOP, not column names.
        // An existing query gets " and " so the condition narrows it. A null or empty query
        // becomes "", so the result is just the parenthesised condition.
        if(filterColumns!=null) {
            if(!TextUtils.isEmpty(queryProvider.query)){
                queryProvider.query += " and ";
            } else {
                queryProvider.query = "";
            }
            // Each search condition applies to ROW_TOP, joined with " or ". For example, query "q"
            // and conditions {" like '%a%'", " like '%A%'"} give "q and (row_top like '%a%' or row_top like '%A%')".
            queryProvider.query += "(" + EntityColumns.ROW_TOP + TextUtils.join(" or " + EntityColumns.ROW_TOP, filterColumns) + ")";
        }
        String missionElementUrl = "meglink://" + entity.name() + "/" + model_uuid;
        FragmentLauncher.handleMeglink((FragmentActivity)context, null, missionElementUrl, childPosition, queryProvider);
        return true;
    }
}
