/*
 * Lists product categories, optionally only the children of one parent category, and when booth
 * data is supplied adds a second list of booth entries. Three strings from the arguments decide
 * what is shown: the category uuid filters categories by parent, a non-empty booths value adds the
 * booth adapter, and an empty sibling query turns on home-as-up. The same three values are written
 * in saveInstanceState and read back in restoreInstanceState. Both adapters are built the same
 * way, by taking the query provider from a factory adapter and setting its entity, sort order and
 * query before registering it.
 */
package com.meldavo.listview;

import android.os.Bundle;
import android.text.TextUtils;

import com.meldavo.LocalizationManager;
import com.meldavo.adapters.AdapterFactory;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.utils.MeglinkUtils;

public class CategoriesListViewFragment extends ListViewFragment {

    /**
     * Bundle keys shared by newInstance, onCreate and the save and restore pair.
     */
    private static String CATEGORY_UUID = "categoryUuid";
    private static String SIBLING_QUERY = "siblingQuery";
    private static String BOOTHS = "booths";

    private String categoryUuid;
    private String siblingQuery;
    private String booths;

    public static CategoriesListViewFragment newInstance(String megLink, String siblingQuery, String categoryUuid, String booths) {
        CategoriesListViewFragment f = new CategoriesListViewFragment();
        f.setFragmentMegLink(megLink);
        // Reuses any arguments bundle already attached instead of replacing it, so entries put
        // there earlier are kept.
        Bundle args = f.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putString(SIBLING_QUERY, siblingQuery);
        args.putString(CATEGORY_UUID, categoryUuid);
        args.putString(BOOTHS, booths);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureHomeAsUp();
        // With no arguments all three fields stay null: categories are not filtered by parent, no
        // booth adapter is added and home-as-up is enabled.
        if (getArguments() != null) {
            categoryUuid = getArguments().getString(CATEGORY_UUID);
            siblingQuery = getArguments().getString(SIBLING_QUERY);
            booths = getArguments().getString(BOOTHS);
        }
        configureDrawerIndicatorVisibility(isHomeAsUpEnabled());
        setEmptyListText(LocalizationManager.getString("empty_table_view_text_category_details"));
        // The categories adapter is always registered, and before the optional booth adapter.
        addCategoriesAdapter();
        // A null or empty booths value leaves only the categories list.
        if (!TextUtils.isEmpty(booths)) {
            String onClickCategoryExhibitorsQuery = DBQueriesProvider.getCategoryExhibitorsQuery(booths, false);
            addExhibitorsAdapter(onClickCategoryExhibitorsQuery, EntityColumns.FIRST_LETTER);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        configureHomeAsUp();
        // The title is only replaced when one is set, formatted for the product category entity.
        if (!TextUtils.isEmpty(getTitle())) {
            getActivity().setTitle(
                    MeglinkUtils.getTitleForEntity(DatabaseEntityAliases.PRODUCT_CATEGORY,
                            getTitle()));
        }
    }


    @Override
    public void saveInstanceState(Bundle outState) {
        // Written alongside the superclass state so restoreInstanceState can read the same keys.
        outState.putString(CATEGORY_UUID, categoryUuid);
        outState.putString(SIBLING_QUERY, siblingQuery);
        outState.putString(BOOTHS, booths);
        super.saveInstanceState(outState);
    }

    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {
        super.restoreInstanceState(savedInstanceState);
        // A null bundle keeps the values already read from the arguments.
        if (savedInstanceState != null) {
            categoryUuid = savedInstanceState.getString(CATEGORY_UUID);
            siblingQuery = savedInstanceState.getString(SIBLING_QUERY);
            booths = savedInstanceState.getString(BOOTHS);
        }
    }



    /**
     * Without a category uuid the provider keeps whatever query the factory adapter came with;
     * with one, only categories whose parent column equals that uuid are queried.
     */
    private void addCategoriesAdapter() {
        CustomSimpleCursorAdapter categoriesRawAdapter = AdapterFactory
                .adapterForId(getActivity(), DatabaseEntityAliases.PRODUCT_CATEGORY);
        ListQueryProvider categoryListQueryProvider = categoriesRawAdapter.getQueryProvider();
        categoryListQueryProvider.entity = DatabaseEntityAliases.PRODUCT_CATEGORY;
        categoryListQueryProvider.sortOrder = DatabaseEntityHelper
                .getSortOrder(DatabaseEntityAliases.PRODUCT_CATEGORY);
        if (!TextUtils.isEmpty(categoryUuid)) {
            // quotes are doubled so the value stays a single SQL literal
            String selection = EntityColumns.PRODUCT_CATEGORY.PARENT_UUID + "='" + categoryUuid.replace("'", "''")
                    + "'";
            String onClickCategoryQuery = DBQueriesProvider.getOnClickProductCategoryQuery(
                    DatabaseEntityAliases.PRODUCT_CATEGORY, selection, null);
            categoryListQueryProvider.query = onClickCategoryQuery;
        }

        categoriesRawAdapter.setDisplaySection(true, EntityColumns.FIRST_LETTER);
        addListQueryProvider(categoriesRawAdapter);
        addAdapter(categoriesRawAdapter);
    }

    private void addExhibitorsAdapter(String query, String sectionedColumn) {
        CustomSimpleCursorAdapter exhibitorsRawAdapter = AdapterFactory
                .adapterForId(getActivity(), DatabaseEntityAliases.BOOTH);
        ListQueryProvider exhibitorsListQueryProvider = exhibitorsRawAdapter.getQueryProvider();
        exhibitorsListQueryProvider.entity = DatabaseEntityAliases.BOOTH;
        exhibitorsListQueryProvider.sortOrder = DatabaseEntityHelper
                .getSortOrder(DatabaseEntityAliases.BOOTH);
        // The booth query built in onCreate is passed in as the selection for the on-click query.
        String onClickExhibitorsQuery = DBQueriesProvider.getOnClickProductCategoryQuery(
                DatabaseEntityAliases.BOOTH, query, null);
        exhibitorsListQueryProvider.query = onClickExhibitorsQuery;

        // Sections are grouped by the given column, which onCreate passes as the first-letter
        // column.
        exhibitorsRawAdapter.setDisplaySection(true, sectionedColumn);
        addListQueryProvider(exhibitorsRawAdapter);
        addAdapter(exhibitorsRawAdapter);
    }

    /**
     * Home-as-up is on only when there is no sibling query.
     */
    private boolean isHomeAsUpEnabled() {
        return TextUtils.isEmpty(siblingQuery);
    }

    /**
     * Called from onCreate and again from onResume, so the drawer indicator is set again each time
     * the fragment resumes.
     */
    private void configureHomeAsUp() {
        final boolean displayHomeAsUpEnabled = isHomeAsUpEnabled();
        configureDrawerIndicatorVisibility(displayHomeAsUpEnabled);
    }

}
