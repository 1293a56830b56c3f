/*
 * Builds the list screens for each database entity type, mostly ListViewFragment instances whose
 * content is a stack of cursor adapters, each one also registered with the fragment as a query
 * provider. The two public entry points switch on the entity alias: getListViewFragment serves
 * ordinary menu lists and chooses a title, while getFavoritesListFragment serves favorites tabs
 * whose sections and sort order follow the selected filter. Most list builders work in the same
 * order: create the fragment from the meglink, set ad flags through setupBanners, add an optional
 * recommended adapter, add the main adapter, and append any bottom banner row after them. Document
 * lists can be gated by a per-event authenticated flag in shared preferences, and the booth and
 * product cases write the static MapUtils.comingFromProduct flag.
 */
package com.meldavo.listview;

import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.adapters.AdapterFactory;
import com.meldavo.adapters.BoothLocationAdapter;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.detailview.sections.ViewLayoutAsSection;
import com.meldavo.dialogs.MegDialogManager;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesFilterItem;
import com.meldavo.favorites.FavoritesTabViewFragment;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.map.MapParentViewFragment;
import com.meldavo.map.MapUtils;
import com.meldavo.nativenetworking.list.AttendeesListFragment;
import com.meldavo.utils.MeglinkUtils;

import java.util.List;

/**
 * Has only static methods and no fields of its own; the only outside state it writes is
 * MapUtils.comingFromProduct.
 */
public class ListViewFragmentFactory {

    /**
     * Builds the list shown inside a favorites tab for entityType. Sessions, booths and products
     * use the filtered builders, whose sections and sort order follow favoritesFilterType, and any
     * ListViewFragment result is marked as a favorites list. Returns null for entity types without
     * a case, and for documents when the password option is on, the user is not authenticated and
     * the documents query is empty. favoritesListType must be non-null whenever the result is a
     * ListViewFragment, because its name() is read.
     */
    public static BaseFragment getFavoritesListFragment(
        FragmentActivity activity, DatabaseEntityHelper.DatabaseEntityAliases entityType, String query,
        boolean recommended, String meglink, FavoritesFilterItem.FavoritesFilterType favoritesFilterType,
        DatabaseEntityHelper.DatabaseEntityAliases favoritesListType) {

        // Logs the view with the entity's string form, for example List view (SESSION) when the
        // enum keeps its default toString.
        LoggingUtils.logViewInGA("List view (" + entityType.toString() + ")");

        BaseFragment fragment = null;

        // Documents, people and brands reuse the regular list builders, attendees have their own
        // builder, and any other type leaves fragment null.
        switch (entityType) {
            case SESSION:
                fragment = getFilteredSessionsListFragment(
                    activity, query, meglink, favoritesFilterType, entityType);
                break;
            case BOOTH:
                fragment = getFilteredExhibitorsListFragment(
                    activity, query, recommended, meglink, favoritesFilterType, entityType);
                break;
            case DOCUMENT:
                // No password dialog is shown on this path; an unauthenticated user instead sees
                // the document list narrowed by DBQueriesProvider.documentsQuery.
                if (CurrentEventConfigurationProvider.isDocumentsPasswordEnabled()) {
                    SharedPreferences prefs = EventsManager.getEventSharedPreferences(activity);
                    // The key is the entity's string form followed by _authenticated, the same key
                    // getListViewFragment reads.
                    if (prefs.getBoolean(entityType + "_authenticated", false)) {
                        fragment = getDocumentsListFragment(activity, query, recommended, meglink);
                    } else {
                        // The documents condition is ANDed after any caller query, so query a=1
                        // and a condition b=2 give a=1 and b=2. If the documents query is empty,
                        // no fragment is built and null is returned.
                        String newQuery = DBQueriesProvider.documentsQuery(activity);
                        if (!TextUtils.isEmpty(newQuery)) {
                            if (!TextUtils.isEmpty(query)) {
                                query = query + " and " + newQuery;
                            } else {
                                query = newQuery;
                            }
                            fragment = getDocumentsListFragment(activity, query, recommended, meglink);
                        }
                    }
                } else {
                    // documents without password option.
                    fragment = getDocumentsListFragment(activity, query, recommended, meglink);
                }
                break;
            case PRODUCT_CATEGORY:
            case PRODUCT:
                fragment = getFilteredProductsListFragment(
                    activity, query, recommended, meglink, favoritesFilterType, entityType);
                break;
            case SPEAKER:
            case PEOPLE:
            case PERSON:
                fragment = getPeopleListFragment(activity, query, meglink);
                break;
            case ATTENDEES:
                fragment = getAttendeesListFragment(query);
                break;
            case BRAND:
                fragment = getBrandsListFragment(activity, query, meglink);
                break;
            default:
                // Do nothing.
                break;
        }

        // Only ListViewFragment results get the favorites setup; the attendees fragment keeps the
        // settings made in getAttendeesListFragment.
        if (fragment instanceof ListViewFragment) {
            ListViewFragment listViewFragment = (ListViewFragment) fragment;
            listViewFragment.setEntity(entityType);
            listViewFragment.setIsFavoritesList(true);
            // Names are compared ignoring case, so only the MY_NOTES_ONLY tab gets the notes empty
            // text and every other favorites type gets the plan text.
            if (favoritesListType.name().equalsIgnoreCase(
                DatabaseEntityHelper.DatabaseEntityAliases.MY_NOTES_ONLY.name())) {
                fragment.setEmptyListText(LocalizationManager.getString("empty_notes_text"));
            } else {
                fragment.setEmptyListText(LocalizationManager.getString("empty_myPlan_text"));
            }

            // The filter header adapter is attached only when the entity has at least one
            // favorites filter item; with an empty list none is set.
            List<FavoritesFilterItem> favoritesFilterList =
                ListViewFragmentUtils.getFavoritesFilterListForEntity(activity, entityType);
            if (favoritesFilterList.size() > 0) {
                listViewFragment.setFilterAdapter(
                    ListViewFragmentUtils.getListViewHeaderAdapterForFavoriteEntity(
                        activity, favoritesFilterList));
            }

            listViewFragment.setFavoriteListType(favoritesListType);
        }

        // May be null in the cases listed above, so callers have to handle a missing fragment.
        return fragment;
    }

    /**
     * Delegates to the five-argument overload and, when a fragment was built and tag is non-null,
     * replaces the title it chose with tag; a null tag keeps the computed title.
     */
    public static BaseFragment getListViewFragment(
        FragmentActivity activity, DatabaseEntityHelper.DatabaseEntityAliases entityType, String query,
        boolean recommended, String meglink, String tag) {
        BaseFragment fragment = getListViewFragment(activity, entityType, query, recommended, meglink);
        if (fragment != null && tag != null) {
            fragment.setTitle(tag);
        }
        return fragment;
    }

    /**
     * Builds the list for a menu entry of entityType and gives it a title. The title starts as the
     * database menu title when the meglink contains lists; most cases replace it with a localized
     * section name only when the meglink is non-null and does not contain lists, while product
     * categories, flexible lists, event news, maps and locations always set their own. Returns
     * null for unhandled types and whenever the document password dialog is shown.
     */
    public static BaseFragment getListViewFragment(
        FragmentActivity activity, DatabaseEntityHelper.DatabaseEntityAliases entityType, String query,
        boolean recommended, String meglink) {

        LoggingUtils.logViewInGA("List view (" + entityType.toString() + ")");

        BaseFragment fragment = null;
        String itemUID = null;
        String tag = null;

        // A meglink containing lists points at a flexible-list menu item, whose uuid is used to
        // read its title; that becomes the title for every case that does not override it. A null
        // meglink leaves the title null.
        if (meglink != null && meglink.contains("lists")) {
            itemUID = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
            tag = DatabaseUtils.getMenuItemTitleFromDatabase(
                activity, itemUID, DatabaseEntityHelper.DatabaseEntityAliases.LISTS);
        }

        switch (entityType) {
            case SESSION:
                fragment = getAllDaySessionsListFragment(meglink, query);
                // The empty branch keeps the lists title, or null; only a meglink that is present
                // and not a lists link gets the localized sessions title. The same pattern repeats
                // in the cases below.
                if (meglink == null || meglink.contains("lists")) {
                } else {
                    tag = LocalizationManager.getString("menu_section_your_event_sessions");
                }
                break;
            case BOOTH:
                fragment = getExhibitorsListFragment(activity, query, recommended, meglink);
                // When MapUtils.highlightMaps is 1 the list header gets a right-hand show-map
                // button; the cast holds because getExhibitorsListFragment returns a
                // ListViewFragment.
                if (MapUtils.highlightMaps == 1) {
                    ((ListViewFragment) fragment).setListHeaderRightButtonParameters(
                        true, LocalizationManager.getString("map_action_show_map"),
                        R.drawable.km_menu_icons_maps_normal);
                    // The product case sets this same static flag to true, so its value reflects
                    // whichever of the two lists was built last.
                    MapUtils.comingFromProduct = false;
                }
                if (meglink == null || meglink.contains("lists")) {
                } else {
                    tag = LocalizationManager.getString("menu_section_your_event_exhibitors");
                }
                break;
            case DOCUMENT:
                if (!(meglink == null || meglink.contains("lists"))) {
                    tag = LocalizationManager.getString("menu_section_your_event_documents");
                }


                if (CurrentEventConfigurationProvider.isDocumentsPasswordEnabled()) {
                    SharedPreferences sharedPreferences =
                        EventsManager.getEventSharedPreferences(activity);
                    // An authenticated user gets the list directly; otherwise the password dialog
                    // is shown with the entity, query and meglink, fragment stays null and null is
                    // returned.
                    if (sharedPreferences.getBoolean(entityType + "_authenticated", false)) {
                        fragment = getDocumentsListFragment(activity, query, recommended, meglink);
                    } else {
                        MegDialogManager
                            .showDocumentsAuthenticationDialog(activity, entityType, query, meglink);
                    }
                } else {
                    fragment = getDocumentsListFragment(activity, query, recommended, meglink);
                }
                break;
            case PRODUCT_CATEGORY:
                fragment = getProductCategoriesListFragment(activity, query, meglink);
                tag = LocalizationManager.getString("menu_section_your_event_categories");
                break;
            case PRODUCT:
                fragment = getProductsListFragment(activity, query, recommended, meglink);
                if (MapUtils.highlightMaps == 1) {
                    ((ListViewFragment) fragment).setListHeaderRightButtonParameters(
                        true, LocalizationManager.getString("map_action_show_map"),
                        R.drawable.km_menu_icons_maps_normal);
                    // True here, the reverse of the booth case.
                    MapUtils.comingFromProduct = true;
                }
                if (meglink == null || meglink.contains("lists")) {
                } else {
                    tag = LocalizationManager.getString("menu_section_your_event_products");
                }
                break;
            case SPEAKER:
            case PEOPLE:
            case PERSON:
                fragment = getPeopleListFragment(activity, query, meglink);
                if (meglink == null || meglink.contains("lists")) {
                } else {
                    tag = LocalizationManager.getString("menu_section_your_event_speakers");
                }
                break;
            case BRAND:
                fragment = getBrandsListFragment(activity, query, meglink);
                if (meglink == null || meglink.contains("lists")) {
                } else {
                    tag = LocalizationManager.getString("menu_section_your_event_brands");
                }
                break;
            case MY_NOTES_FAVORITES:
            case MY_NOTES_ONLY:
            case MY_FAVORITES_ONLY:
            case MY_FAVORITES:
                // All four favorites aliases open the tabbed favorites screen; no localized title
                // is chosen, so it keeps the lists title or null.
                fragment = FavoritesTabViewFragment.newInstance(entityType, meglink);
                break;
            case TOP_SPONSOR:
                // Top sponsors reuse the exhibitors builder, including its recommended section
                // when requested, but get no show-map button.
                fragment = getExhibitorsListFragment(activity, query, recommended, meglink);
                if (meglink == null || meglink.contains("lists")) {
                } else {
                    tag = LocalizationManager.getString("menu_section_your_event_top_sponsors");
                }
                break;
            case LISTS:
                // The title comes from the database entry whose uuid is in the meglink,
                // independent of the contains-lists check above.
                fragment = getFlexibleListsListFragment(activity, query, meglink);
                tag = DatabaseUtils.getMenuItemTitleFromDatabase(
                    activity, MeglinkUtils.getUuidFromDetailViewMeglink(meglink),
                    DatabaseEntityHelper.DatabaseEntityAliases.LISTS);
                break;
            case EVENT_NEWS:
                fragment = getEventNewsListFragment(activity, meglink);
                tag = LocalizationManager.getString("menu_section_notifications_eventnews");
                break;
            case MAP:
                fragment = new MapParentViewFragment();
                tag = LocalizationManager.getString("menu_section_your_event_maps");
                break;
            case LOCATION:
                // The query string is passed as entryId, so it is the booth id the locations are
                // matched against; the click listener gets no configuration and the toolbar search
                // is shown.
                fragment = getLocationsListFragment(activity, query, meglink, null, true);
                tag = LocalizationManager.getString("multiple_locations");
                break;
            default:
                // Do nothing.
                break;
        }

        // setEntity reaches only ListViewFragment results; other fragment types skip it.
        if (fragment instanceof ListViewFragment) {
            ((ListViewFragment) fragment).setEntity(entityType);
        }

        if (fragment != null) {
            fragment.setTitle(tag);
        }

        return fragment;
    }

    /**
     * Brand list: one alphabetical adapter sectioned by first letter with cell swipe on, then the
     * optional bottom banner row. BRAND is not BOOTH, so setupBanners turns both ad flags off even
     * when the banner row is appended.
     */
    private static BaseFragment getBrandsListFragment(
        FragmentActivity activity, String query, String meglink) {
        ListViewFragment fragment = ListViewFragment.newInstance(meglink);
        setupBanners(fragment, DatabaseEntityHelper.DatabaseEntityAliases.BRAND);
        CustomSimpleCursorAdapter adapter =
            AdapterFactory.adapterForId(
                activity, DatabaseEntityHelper.DatabaseEntityAliases.BRAND);
        adapter.getQueryProvider().query = query;
        adapter.setCellSwipeEnabled(true);
        adapter.setDisplaySection(true, EntityColumns.FIRST_LETTER);
        // Registering the adapter in both roles lets the fragment run its query and show its rows;
        // the banner row added later is only an adapter and has no query.
        fragment.addListQueryProvider(adapter);
        fragment.addAdapter(adapter);

        // The banner layout is appended after every data adapter so it renders as the last
        // section.
        if (CurrentEventConfigurationProvider.isBottomBannerAdsEnabled()) {
            //Add last view.
            fragment.addAdapter(ViewLayoutAsSection.asSection(
                R.layout.bottom_banner_ads_view_layout, null));
        }

        fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
        return fragment;
    }

    /**
     * Event news: a single adapter with the factory's default query, no caller query and no banner
     * row. setupBanners is not called, so the ad flags keep the fragment's own defaults.
     */
    private static ListViewFragment getEventNewsListFragment(
        FragmentActivity activity, String meglink) {
        ListViewFragment fragment =ListViewFragment.newInstance(meglink);
        CustomSimpleCursorAdapter adapter =
            AdapterFactory.adapterForId(
                activity, DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS);
        fragment.addListQueryProvider(adapter);
        fragment.addAdapter(adapter);
        fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());

        return fragment;
    }

    /**
     * Exhibitor list: an optional recommended section followed by the full alphabetical list, so a
     * recommended booth that matches the query shows in both sections.
     */
    private static ListViewFragment getExhibitorsListFragment(
        FragmentActivity activity, String query, boolean recommended,
        String meglink) {

        ListViewFragment fragment =
            ListViewFragment.newInstance(meglink);
        setupBanners(fragment, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
        CustomSimpleCursorAdapter adapter;

        // When recommended is false, only the main adapter and the banner row are added.
        if (recommended) {
            adapter =
                AdapterFactory.adapterForId(
                    activity, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
            ListQueryProvider listQueryProvider = adapter.getQueryProvider();

            // The recommended filter is the recommended column equal to 1, ANDed with the caller
            // query: with query x=2 it becomes the column name followed by =1 and  x=2, two spaces
            // included. A null or empty query leaves only the =1 test.
            StringBuilder builder = new StringBuilder(EntityColumns.SESSION.RECOMMENDED);
            builder.append("=1");
            if (!TextUtils.isEmpty(query)) {
                builder.append(" and  ");
                builder.append(query);
            }
            listQueryProvider.query = builder.toString();
            // This adapter is sectioned by the recommended column and sorted by the booth
            // recommended sort order instead of by first letter.
            listQueryProvider.sectionColumnName = EntityColumns.RECOMMENDED;

            String sortOrder =
                DatabaseEntityHelper.getRecommendedSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);

            listQueryProvider.sortOrder = sortOrder;

            adapter.setCellSwipeEnabled(true);
            adapter.setDisplaySection(true, EntityColumns.RECOMMENDED);
            fragment.addListQueryProvider(adapter);
            fragment.addAdapter(adapter);
        }

        // The variable is reassigned to a second factory adapter, which takes the caller query
        // unchanged and is sectioned by first letter.
        adapter =
            AdapterFactory.adapterForId(
                activity, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
        adapter.getQueryProvider().query = query;
        adapter.setCellSwipeEnabled(true);
        // Only the exhibitor, people and locations builders turn on this search box flag.
        fragment.setShowSearchBoxFlag(true);
        adapter.setDisplaySection(true, EntityColumns.FIRST_LETTER);
        fragment.addListQueryProvider(adapter);
        fragment.addAdapter(adapter);

        if (CurrentEventConfigurationProvider.isBottomBannerAdsEnabled()) {
            //Add last view.
            fragment.addAdapter(ViewLayoutAsSection.asSection(
                R.layout.bottom_banner_ads_view_layout, null));
        }

        fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
        return fragment;
    }

    /**
     * Favorites variant of the exhibitor list. The main adapter is flagged as a favorites adapter,
     * and its section column, filter column and sort order all come from the entity and
     * favoritesFilterType, so the grouping changes with the chosen filter. Unlike
     * getExhibitorsListFragment it does not set the search box flag, and its recommended adapter
     * gets the fragment's Volley image loader but no recommended sort order.
     */
    private static ListViewFragment getFilteredExhibitorsListFragment(
        FragmentActivity activity, String query, boolean recommended,
        String meglink, FavoritesFilterItem.FavoritesFilterType favoritesFilterType,
        DatabaseEntityHelper.DatabaseEntityAliases entity) {

        ListViewFragment fragment = ListViewFragment.newInstance(meglink);
        setupBanners(fragment, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);

        CustomSimpleCursorAdapter adapter;

        if (recommended) {
            adapter =
                AdapterFactory.adapterForId(
                    activity, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
            ListQueryProvider listQueryProvider = adapter.getQueryProvider();
            StringBuilder builder = new StringBuilder(EntityColumns.SESSION.RECOMMENDED);
            builder.append("=1");
            if (!TextUtils.isEmpty(query)) {
                builder.append(" and  ");
                builder.append(query);
            }
            listQueryProvider.query = builder.toString();
            listQueryProvider.sectionColumnName = EntityColumns.RECOMMENDED;
            adapter.setCellSwipeEnabled(true);
            adapter.setDisplaySection(true, EntityColumns.RECOMMENDED);
            adapter.setImageLoader(fragment.getVolley().getImageLoader());
            fragment.addListQueryProvider(adapter);
            fragment.addAdapter(adapter);
        }

        adapter =
            AdapterFactory.adapterForId(
                activity, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
        ListQueryProvider listQueryProvider = adapter.getQueryProvider();
        adapter.setIsFavoritesAdapter(true);
        listQueryProvider.query = query;
        // The same derived column serves as section column, filter column and displayed section,
        // so the three agree for any filter type.
        listQueryProvider.sectionColumnName =
            DatabaseEntityHelper.getSectionColumnFromFavoriteFilterType(entity, favoritesFilterType);

        String sortOrder = DatabaseEntityHelper.getFavoritesFilterSortOrder(entity,favoritesFilterType);
        listQueryProvider.sortOrder = sortOrder;

        listQueryProvider.filterColumn =
            DatabaseEntityHelper.getSectionColumnFromFavoriteFilterType(entity, favoritesFilterType);
        // The provider entity is fixed to BOOTH; the entity argument only feeds the section and
        // sort lookups.
        listQueryProvider.entity = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH;

        adapter.setCellSwipeEnabled(true);
        adapter.setDisplaySection(true,
            DatabaseEntityHelper.getSectionColumnFromFavoriteFilterType(entity, favoritesFilterType));
        fragment.addListQueryProvider(adapter);
        fragment.addAdapter(adapter);

        if (CurrentEventConfigurationProvider.isBottomBannerAdsEnabled()) {
            //Add last view.
            fragment.addAdapter(ViewLayoutAsSection.asSection(
                R.layout.bottom_banner_ads_view_layout, null));
        }

        fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());
        return fragment;

    }

    /**
     * Flexible lists show one section with the search box hidden. The bottom banner view is added
     * after the list adapter, as in the other builders.
     */
    private static ListViewFragment getFlexibleListsListFragment(
        FragmentActivity activity, String query, String meglink) {

        ListViewFragment fragment =
            ListViewFragment.newInstance(meglink);
        setupBanners(fragment, DatabaseEntityHelper.DatabaseEntityAliases.LISTS);

        CustomSimpleCursorAdapter adapter =
            AdapterFactory.adapterForId(
                activity, DatabaseEntityHelper.DatabaseEntityAliases.LISTS);
        adapter.getQueryProvider().query = query;
        fragment.addListQueryProvider(adapter);
        fragment.addAdapter(adapter);

        if (CurrentEventConfigurationProvider.isBottomBannerAdsEnabled()) {
            //Add last view.
            fragment.addAdapter(ViewLayoutAsSection.asSection(
                R.layout.bottom_banner_ads_view_layout, null));
        }
        // The search box is hidden through setShowSearchBox after the adapters are added, not
        // through the setShowSearchBoxFlag setter the other builders call.
        fragment.setShowSearchBox(false);
        fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());

        return fragment;
    }

    /**
     * Product category list: one adapter sectioned by first letter and sorted by the category sort
     * order, with no cell swipe and no search box flag.
     */
    private static ListViewFragment getProductCategoriesListFragment(
        FragmentActivity activity, String query, String meglink) {

        ListViewFragment fragment = ListViewFragment.newInstance(meglink);

        setupBanners(fragment, DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT_CATEGORY);

        CustomSimpleCursorAdapter adapter =
            AdapterFactory.adapterForId(activity,
                DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT_CATEGORY);
        ListQueryProvider listQueryProvider = adapter.getQueryProvider();
        listQueryProvider.query = query;
        // The sort order is the per-entity default, not one chosen by a favorites filter.
        listQueryProvider.sortOrder =
            DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT_CATEGORY);

        listQueryProvider.sectionColumnName = EntityColumns.FIRST_LETTER;

        adapter.setDisplaySection(true, EntityColumns.FIRST_LETTER);

        fragment.addListQueryProvider(adapter);
        fragment.addAdapter(adapter);
        fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());

        if (CurrentEventConfigurationProvider.isBottomBannerAdsEnabled()) {
            //Add last view.
            fragment.addAdapter(ViewLayoutAsSection.asSection(
                R.layout.bottom_banner_ads_view_layout, null));
        }

        return fragment;
    }

    /**
     * Document list: an optional recommended section and the main alphabetical list, both sorted
     * by the document sort order. Callers handle the password check, so this builder does not read
     * the authenticated flag.
     */
    private static ListViewFragment getDocumentsListFragment(
        FragmentActivity activity, String query, boolean recommended, String meglink) {

        ListViewFragment fragment = ListViewFragment.newInstance(meglink);
        setupBanners(fragment, DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT);
        CustomSimpleCursorAdapter adapter;

        if (recommended) {
            adapter = AdapterFactory.adapterForId(
                activity, DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT);
            ListQueryProvider listQueryProvider = adapter.getQueryProvider();
            StringBuilder builder = new StringBuilder(EntityColumns.SESSION.RECOMMENDED);
            builder.append("=1");
            if (!TextUtils.isEmpty(query)) {
                builder.append(" and  ");
                builder.append(query);
            }
            listQueryProvider.query = builder.toString();
            listQueryProvider.sortOrder =
                DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT);
            listQueryProvider.sectionColumnName = EntityColumns.RECOMMENDED;
            adapter.setDisplaySection(true, EntityColumns.SESSION.RECOMMENDED);
            fragment.addListQueryProvider(adapter);
            fragment.addAdapter(adapter);
        }


        adapter = AdapterFactory.adapterForId(activity,
            DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT);
        ListQueryProvider listQueryProvider = adapter.getQueryProvider();
        listQueryProvider.query = query;
        listQueryProvider.sortOrder =
            DatabaseEntityHelper.getSortOrder(DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT);
        // The entity is set only on the main provider; the recommended provider keeps whatever
        // entity the factory gave it.
        listQueryProvider.entity = DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT;
        adapter.setDisplaySection(true, EntityColumns.FIRST_LETTER);

        fragment.addListQueryProvider(adapter);
        fragment.addAdapter(adapter);

        fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());

        if (CurrentEventConfigurationProvider.isBottomBannerAdsEnabled()) {
            //Add last view.
            fragment.addAdapter(ViewLayoutAsSection.asSection(
                R.layout.bottom_banner_ads_view_layout, null));
        }

        return fragment;
    }

    /**
     * Favorites session list: one favorites adapter whose section column and sort order come from
     * the entity and favoritesFilterType, with no recommended section. Banners are set up from the
     * entity argument, which for SESSION turns both ad flags off.
     */
    private static BaseFragment getFilteredSessionsListFragment(
        FragmentActivity activity, String query, String meglink,
        FavoritesFilterItem.FavoritesFilterType favoritesFilterType, DatabaseEntityHelper.DatabaseEntityAliases entities) {

        ListViewFragment fragment = ListViewFragment.newInstance(meglink);
        setupBanners(fragment, entities);
        CustomSimpleCursorAdapter adapter =
            AdapterFactory.adapterForId(
                activity, DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
        adapter.setIsFavoritesAdapter(true);
        ListQueryProvider listQueryProvider = adapter.getQueryProvider();
        listQueryProvider.query = query;
        listQueryProvider.entity = DatabaseEntityHelper.DatabaseEntityAliases.SESSION;
        listQueryProvider.sectionColumnName =
            DatabaseEntityHelper.getSectionColumnFromFavoriteFilterType(entities, favoritesFilterType);
        String sortOrder = DatabaseEntityHelper.getFavoritesFilterSortOrder(entities,favoritesFilterType);
        listQueryProvider.sortOrder = sortOrder;

        adapter.setDisplaySection(true,
            DatabaseEntityHelper.getSectionColumnFromFavoriteFilterType(entities, favoritesFilterType));

        fragment.addListQueryProvider(adapter);
        fragment.addAdapter(adapter);

        if (CurrentEventConfigurationProvider.isBottomBannerAdsEnabled()) {
            //Add last view.
            fragment.addAdapter(ViewLayoutAsSection.asSection(
                R.layout.bottom_banner_ads_view_layout, null));
        }

        fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());

        return fragment;
    }

    // Handles all days in the event.
    private static BaseFragment getAllDaySessionsListFragment(String meglink, String query) {

        // Sessions are handed to SessionsTabViewFragment with the meglink and query; none of the
        // adapter setup used by the other builders applies.
        return SessionsTabViewFragment.newInstance(meglink, query);
    }

    /**
     * Gets the locations list fragment for a booth.
     *
     * @param activity           the activity
     * @param entryId            the booth id the locations belong to
     * @param meglink            the meglink
     * @param configuration      the configuration passed to the item click listener
     * @param showToolbarSearch  the show toolbar search
     * @return the locations list fragment
     */
    public static ListViewFragment getLocationsListFragment(FragmentActivity activity,
        final String entryId, final String meglink, String configuration, boolean showToolbarSearch) {
        final ListViewFragment fragment = ListViewFragment.newInstance(meglink);
        fragment.setShowToolbarSearch(showToolbarSearch);

        setupBanners(fragment, DatabaseEntityHelper.DatabaseEntityAliases.LOCATION);

        // The BoothLocationAdapter is built directly, with no cursor and empty column and view
        // arrays, instead of coming from AdapterFactory, and it gets a new ListQueryProvider
        // rather than one from the factory.
        CustomSimpleCursorAdapter adapter = new BoothLocationAdapter(activity,
            R.layout.theme_tradeshow_list_item_myplan_common, null, new String[] {}, new int[] {});
        ListQueryProvider provider = new ListQueryProvider();
        provider.entity = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION;
        // Matches rows whose booth column equals entryId as an escaped SQL string literal: entryId
        // 42 gives the column name followed by ='42', and a quote inside the id is doubled. A null
        // entryId becomes the text null through String.valueOf.
        provider.query = EntityColumns.BOOTH_LOCATION.BOOTH + "="
            + android.database.DatabaseUtils.sqlEscapeString(String.valueOf(entryId));
        adapter.setQueryProvider(provider);
        fragment.addListQueryProvider(adapter);
        fragment.addAdapter(adapter);
        fragment.setShowSearchBoxFlag(true);

        // This is the only builder that hands a configuration string to the click listener.
        fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl(configuration));

        if (CurrentEventConfigurationProvider.isBottomBannerAdsEnabled()) {
            //Add last view.
            fragment.addAdapter(ViewLayoutAsSection.asSection(
                R.layout.bottom_banner_ads_view_layout, null));
        }

        return fragment;
    }

    /**
     * People list for speakers, people and persons: one PERSON adapter sectioned by first letter
     * and filtered on full name, with the search box flag on.
     */
    private static ListViewFragment getPeopleListFragment(
        FragmentActivity activity, String query, String meglink) {

        ListViewFragment fragment = ListViewFragment.newInstance(meglink);
        setupBanners(fragment, DatabaseEntityHelper.DatabaseEntityAliases.PERSON);
        CustomSimpleCursorAdapter adapter =
            AdapterFactory.adapterForId(
                activity, DatabaseEntityHelper.DatabaseEntityAliases.PERSON);
        ListQueryProvider listQueryProvider = adapter.getQueryProvider();

        listQueryProvider.query = query;
        listQueryProvider.filterColumn = EntityColumns.FULL_NAME;
        listQueryProvider.entity = DatabaseEntityHelper.DatabaseEntityAliases.PERSON;
        adapter.setDisplaySection(true, EntityColumns.FIRST_LETTER);

        fragment.addListQueryProvider(adapter);
        fragment.addAdapter(adapter);
        fragment.setShowSearchBoxFlag(true);
        fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());

        if (CurrentEventConfigurationProvider.isBottomBannerAdsEnabled()) {
            //Add last view.
            fragment.addAdapter(ViewLayoutAsSection.asSection(
                R.layout.bottom_banner_ads_view_layout, null));
        }

        return fragment;
    }

    /**
     * Attendees use a separate networking fragment rather than a ListViewFragment, so the
     * favorites setup in getFavoritesListFragment does not reach it and the favorites flag is set
     * here instead. The argument is used both to create the fragment and as its search query.
     */
    private static AttendeesListFragment getAttendeesListFragment(String meglink) {
        AttendeesListFragment attendeesListFragment =
            AttendeesListFragment.newInstance(meglink);
        attendeesListFragment.setTitle("menu_section_your_event_favorites");
        attendeesListFragment.setSearchQuery(meglink);
        attendeesListFragment.enableHideDisableActionBarList(true);
        attendeesListFragment.setIsFavoritesList(true);

        return attendeesListFragment;
    }

    /**
     * Instantiates a new list products fragment.
     *
     * @param activity            the activity
     * @param query               the query to apply for the list
     * @param showRecommendedList if a recommended list should be shown before the alphabetical one
     * @param meglink             the meglink
     * @return a new instance of ListViewFragment with a List with Products
     */
    private static ListViewFragment getProductsListFragment(
        FragmentActivity activity, String query, boolean showRecommendedList,
        String meglink) {

        // Only PRODUCT lists enable both the recommended section and the show-map header button.
        // PRODUCT_CATEGORY favorites use the filtered products builder instead.
        ListViewFragment fragment = ListViewFragment.newInstance(meglink);
        setupBanners(fragment, DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT);
        CustomSimpleCursorAdapter adapter;

        if (showRecommendedList) {
            adapter = AdapterFactory.adapterForId(
                activity, DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT);
            ListQueryProvider listQueryProvider = adapter.getQueryProvider();
            StringBuilder builder = new StringBuilder(EntityColumns.SESSION.RECOMMENDED);
            builder.append("=1");
            if (!TextUtils.isEmpty(query)) {
                builder.append(" and  ");
                builder.append(query);
            }
            listQueryProvider.query = builder.toString();
            listQueryProvider.sectionColumnName = EntityColumns.RECOMMENDED;
            adapter.setDisplaySection(true, EntityColumns.SESSION.RECOMMENDED);
            fragment.addListQueryProvider(adapter);
            fragment.addAdapter(adapter);
        }

        adapter = AdapterFactory.adapterForId(
            activity, DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT);
        adapter.getQueryProvider().query = query;
        // The main provider is tagged with PRODUCT; the recommended provider is left as the
        // factory made it.
        adapter.getQueryProvider().entity = DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT;
        adapter.setDisplaySection(true, EntityColumns.FIRST_LETTER);

        fragment.addListQueryProvider(adapter);
        fragment.addAdapter(adapter);
        fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());

        if (CurrentEventConfigurationProvider.isBottomBannerAdsEnabled()) {
            //Add last view.
            fragment.addAdapter(ViewLayoutAsSection.asSection(
                R.layout.bottom_banner_ads_view_layout, null));
        }

        return fragment;
    }

    /**
     * Favorites variant of the products list, also used for PRODUCT_CATEGORY favorites. The banner
     * setup and the section, filter and sort lookups use the entities argument, while both
     * adapters and the main provider entity are PRODUCT, so category favorites show product rows
     * grouped by the filter's column.
     */
    private static BaseFragment getFilteredProductsListFragment(
        FragmentActivity activity, String query, boolean showRecommendedList,
        String meglink, FavoritesFilterItem.FavoritesFilterType favoritesFilterType,
        DatabaseEntityHelper.DatabaseEntityAliases entities) {

        ListViewFragment fragment = ListViewFragment.newInstance(meglink);
        setupBanners(fragment, entities);

        CustomSimpleCursorAdapter adapter;
        if (showRecommendedList) {
            adapter = AdapterFactory.adapterForId(
                activity, DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT);
            ListQueryProvider listQueryProvider = adapter.getQueryProvider();
            StringBuilder builder = new StringBuilder(EntityColumns.SESSION.RECOMMENDED);
            builder.append("=1");
            if (!TextUtils.isEmpty(query)) {
                builder.append(" and  ");
                builder.append(query);
            }
            listQueryProvider.query = builder.toString();
            listQueryProvider.sectionColumnName = EntityColumns.RECOMMENDED;
            adapter.setDisplaySection(true, EntityColumns.SESSION.RECOMMENDED);
            fragment.addListQueryProvider(adapter);
            fragment.addAdapter(adapter);
        }

        adapter = AdapterFactory.adapterForId(activity,
            DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT);
        ListQueryProvider listQueryProvider = adapter.getQueryProvider();
        adapter.setIsFavoritesAdapter(true);
        listQueryProvider.query = query;
        listQueryProvider.sectionColumnName =
            DatabaseEntityHelper.getSectionColumnFromFavoriteFilterType(entities,favoritesFilterType);
        String sortOrder = DatabaseEntityHelper.getFavoritesFilterSortOrder(entities, favoritesFilterType);
        listQueryProvider.sortOrder = sortOrder;
        // The same derived column serves as section, filter and displayed section, as in the
        // filtered exhibitors builder.
        listQueryProvider.filterColumn =
            DatabaseEntityHelper.getSectionColumnFromFavoriteFilterType(entities, favoritesFilterType);
        listQueryProvider.entity = DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT;
        adapter.setDisplaySection(true,
            DatabaseEntityHelper.getSectionColumnFromFavoriteFilterType(entities, favoritesFilterType));

        fragment.addListQueryProvider(adapter);
        fragment.addAdapter(adapter);
        fragment.setOnItemOnClickListener(new ListViewItemClickListenerImpl());

        if (CurrentEventConfigurationProvider.isBottomBannerAdsEnabled()) {
            //Add last view.
            fragment.addAdapter(ViewLayoutAsSection.asSection(
                R.layout.bottom_banner_ads_view_layout, null));
        }

        return fragment;
    }



    /**
     * Only BOOTH lists read the event's ad settings, for table banners inside list items and the
     * bottom ad view. Every other entity, including LOCATION, LISTS and PERSON, has both turned
     * off, even though its builder may still append the bottom banner layout row.
     */
    private static void setupBanners(ListViewFragment fragment, DatabaseEntityHelper.DatabaseEntityAliases entity) {

        switch(entity) {
            case BOOTH:
                fragment.setAdViewInListItemsEnabled(CurrentEventConfigurationProvider.isTableBannerAdsEnabled());
                fragment.setBottomAdViewEnabled(CurrentEventConfigurationProvider.isBottomBannerAdsEnabled());
                break;
            default:
                fragment.setAdViewInListItemsEnabled(false);
                fragment.setBottomAdViewEnabled(false);
                break;
        }
    }

}
