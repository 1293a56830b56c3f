package com.meldavo.menu;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.adapters.SearchAdapter;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.dialogs.MegDialogManager;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.listview.ListQueryProvider;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.OmniSearchUtils;
import com.meldavo.map.MapUtils;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.login.LoginScreenManager;
import com.meldavo.news.NewsRSSDownloadManagerTask;
import com.meldavo.utils.ActionBarUtils;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.Utils;
import com.meldavo.widget.MegEditText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * One object serves as the callback for both lists, all loaders, the search text field and the
 * footer buttons, so each callback tells its source apart by list tag, loader id or view id.
 */
public class MenuFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, ExpandableListView.OnChildClickListener, AbsListView.OnScrollListener, TextWatcher, View.OnClickListener, ExpandableListView.OnGroupClickListener {

    private ExpandableListView leftMenuList;
    private SearchAdapter searchListAdapter;
    private MenuAdapter menuAdapter;

    /**
     * Condition suffixes that the search queries append to the ROW_TOP column, one per entry; null
     * until text is typed or a search loader is first created.
     */
    private String[] searchQuery;
    /**
     * Ids of the three non-search loaders, set well apart from the search loaders, whose ids start
     * at 0 and index into searchResultOrder.
     */
    private int MORE_TAB_MENU_LOADER = 999;
    private int RSS_FEED_MENU_LOADER = 998;
    private int RSS_FEED_COUNTER_MENU_LOADER = 997;
    /**
     * Id of the first search loader; each later one is started from onLoadFinished with the
     * finished id plus one.
     */
    private int SEARCH_LIST_MENU_LOADER = 0;

    /**
     * Tag values set on the two expandable lists so that onChildClick can tell which one fired.
     */
    private String SEARCH_LIST = "search_list";
    private String MENU_LIST = "menu_list";

    private View view;

    private List<MenuSection> menuItems;

    /**
     * Index of the "more" section in menuItems, or -1 when there is none; addMoreTabItems reads
     * and replaces the section at this index, and restartLoaders only starts the more-tab loader
     * when it is not -1.
     */
    private int moreTabSectionPosition = -1;

    /**
     * Search result adapters in the order their groups are loaded; an adapter's index here is also
     * its loader id.
     */
    private ArrayList<CustomSimpleCursorAdapter> searchResultOrder;

    /**
     * Titles of more-tab rows that addMoreTabItems leaves out of the menu; matched with exact,
     * case-sensitive equality against the row's TITLE value.
     */
    public static List<String> blackList = Arrays.asList("justbook",
            "hotels", "parking", "trains", "flights", "car_rental", "city_info", "matchmaking", "event_information", "information", "tickets", "travel_info", "imprint", "news_feed");

    /**
     * Rebuilds the adapter from the current menuItems on a menu-adapter broadcast, and reloads the
     * whole menu configuration after permissions finish updating.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("BROADCAST_UPDATE_MENU_ADAPTER")) {
                updateMenuAdapter();
            } else if(intent.getAction().equals(("BROADCAST_UPDATE_PERMISSIONS_FINISHED"))) {
                updateFragment();
            }
        }
    };

    /**
     * Reloads the menu when one of the three named packages finishes installing, or when a
     * configuration check reports that an update exists.
     */
    private BroadcastReceiver updatesBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED")) {
                String packageName = intent.getStringExtra("BROADCAST_PARAM_PACKAGE_NAME");
                if(packageName.equals("android_i18n") || packageName.equals("android_menu") || packageName.equals("android_data")) {
                    //app has been updated
                    updateFragment();
                }
            } else if(intent.getAction().equals("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FINISHED")) {
                boolean actionUpdateExists = intent.getBooleanExtra("BROADCAST_PARAM_ACTION_UPDATE_EXISTS", false);
                if (actionUpdateExists) {
                    //app has been updated
                    updateFragment();
                }
            }
        }
    };

    /**
     * Redraws the sign-in/out area after attendee details arrive or a logout succeeds.
     */
    private BroadcastReceiver updateFooterBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context a_context, Intent a_intent) {
            if (a_intent.getAction().equals("DEBUG_BROADCAST_LOGGED_ATTENDEE_DETAILS_FETCHED_FROM_SERVER") || a_intent.getAction().equals("BROADCAST_LOGOUT_SUCCESSFUL")) {
                // The broadcast can arrive when the fragment has no view, and there is then
                // nothing to redraw.
                if(getView() == null)
                {
                    return;
                }
                // setupSignInOutButton looks its views up inside this container.
                View parentView = getView().findViewById(R.id.slide_left);
                setupSignInOutButton(parentView);
            }
        }
    };


    @Override
    public void onStart() {
        super.onStart();

        // Logs a view of the menu screen each time the fragment starts.
        LoggingUtils.logViewInGA("Menu screen");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so the adapter exists but stays empty until a loader finishes
        // or an update broadcast calls updateMenuAdapter.
        configureMenuItems();
    }

    @Override
    @SuppressLint("SimpleDateFormat")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout is inflated with no parent, and the result is kept in view for every later
        // findViewById in this class.
        view = View.inflate(getActivity(), R.layout.menu_fragment, null);

        // Starts empty; updateMenuAdapter fills it from menuItems.
        menuAdapter = new MenuAdapter(getActivity(), new Vector<MenuSection>());

        // if search is enabled, add the omni search component
        if (isSearchEnabled()) {
            view.findViewById(R.id.searchBox).setVisibility(View.VISIBLE);

            MegEditText editText = (MegEditText) view.findViewById(R.id.searchLeftBox);
            editText.setHint(LocalizationManager.getString("search"));
            editText.setVisibility(View.VISIBLE);

            ImageView searchIcon = (ImageView) view.findViewById(R.id.search_icon);
            searchIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

            addMenuSearchListView();
        } else {

            // Without the search box, the menu list is pinned to the top of the parent layout.
            RelativeLayout.LayoutParams layoutParameters = (RelativeLayout.LayoutParams) view.findViewById(R.id.menuList).getLayoutParams();
            layoutParameters.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            view.findViewById(R.id.menuList).setLayoutParams(layoutParameters);
        }

        leftMenuList = (ExpandableListView) view.findViewById(R.id.menuList);

        leftMenuList
                .setTag(MENU_LIST);
        leftMenuList.setVisibility(View.VISIBLE);
        // Header and footer are added before setAdapter, which older Android versions require for
        // list header and footer views.
        leftMenuList.addHeaderView(getMenuListHeaderView());

        leftMenuList.addFooterView(getMenuListFooterView());
        leftMenuList.setAdapter(menuAdapter);
        leftMenuList.setOnChildClickListener(this);
        leftMenuList.setOnGroupClickListener(this);
        // Transparent cache colour hint and divider, and no group indicator, so the default arrows
        // are not drawn.
        leftMenuList.setCacheColorHint(0);
        leftMenuList.setDivider(new ColorDrawable(0x00000000));
        leftMenuList.setOnScrollListener(this);
        leftMenuList.setGroupIndicator(null);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Receivers are registered and all loaders restarted on every resume, so data changed
        // while the menu was hidden is reloaded.
        registerBroadcastReceivers();

        restartLoaders();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume so no receiver stays registered while paused.
        unregisterBroadcastReceivers();
    }

    /**
     * Loads the sections from the menu configuration and finds the "more" section: under menu
     * version 2 an empty "more" section is dropped, otherwise its index is stored in
     * moreTabSectionPosition. With several such sections the last index found is kept.
     */
    private void configureMenuItems() {
        try {
            // On an exception menuItems keeps its earlier value, which is null on first use, and
            // the loop below is then skipped.
            menuItems = CurrentEventConfigurationProvider.getMenuJson();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (menuItems != null) {
            for (int i = 0; i < menuItems.size(); i++) {
                MenuSection section = menuItems.get(i);

                if (section.getTitle().equalsIgnoreCase("more")) {
                    if (CurrentEventConfigurationProvider.getMenuVersion() == 2 && section.getMenuItems().size() == 0) {
                        menuItems.remove(i);
                    } else {
                        moreTabSectionPosition = i;
                    }
                }
            }
        }
    }

    /**
     * Replaces the items of the "more" section with one shortcut per cursor row whose title is not
     * blacklisted. When no row qualifies, the configured items stay as they are.
     */
    private void addMoreTabItems(Cursor cursor) {

        List<MenuShortcutItem> orderedItems = new ArrayList<MenuShortcutItem>();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Asks SQLite to free memory it holds but does not need before each row is
                    // copied.
                    SQLiteDatabase.releaseMemory();
                    ContentValues values = new ContentValues();
                    DatabaseUtils.copyCursorToContentValues(cursor, values);

                    String uuid = values.getAsString(EntityColumns.UUID);
                    String title = values.getAsString(EntityColumns.TITLE);
                    String icon = values.getAsString(EntityColumns.MORE_TAB.ICON);

                    if (!blackList.contains(title)) {
                        MenuShortcutItem shortuctItem = new MenuShortcutItem(uuid, title, "meglink://more_tab_items/" + uuid, "standard", "menu_icons_" + icon + "_normal.png",
                                "menu_icons_" + icon + "_normal.png");
                        orderedItems.add(shortuctItem);
                    }
                }
                // Rewinds the cursor so it can be read from the start again on a later pass.
                cursor.moveToPosition(-1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (orderedItems.size() > 0) {
            // Relies on moreTabSectionPosition being set, which holds because restartLoaders
            // starts this loader only when it is not -1.
            MenuSection moreSection = menuItems.get(moreTabSectionPosition);
            moreSection.getMenuItems().clear();
            // The section is taken out and put back at the same index, so the order of sections
            // does not change.
            menuItems.remove(moreTabSectionPosition);

            for (MenuShortcutItem menuItem : orderedItems) {
                moreSection.addMenuItem(menuItem);
            }

            menuItems.add(moreTabSectionPosition, moreSection);
        }
    }

    /**
     * Clears the adapter, adds every section of menuItems in order, then expands or collapses each
     * group. Group positions therefore equal indexes in menuItems, which onGroupClick relies on.
     * Any exception is printed and the list is left as far as it got.
     */
    private void updateMenuAdapter() {
        try {
            if (menuAdapter != null) {
                menuAdapter.clear();

                Hashtable<Integer, Boolean> groupStates = new Hashtable<Integer, Boolean>();

                if (menuItems != null && menuItems.size() > 0) {
                    for (int i = 0; i < menuItems.size(); i++) {
                        MenuSection section = menuItems.get(i);
                        menuAdapter.add(section);
                        if (section.isExpandable()) {
                            groupStates.put(i, section.isExpanded());
                        } else {
                            // Sections that cannot expand are always shown open.
                            groupStates.put(i, true);
                        }
                    }
                }

                // Groups are expanded only after the adapter is notified, so the list knows the
                // new groups by then.
                menuAdapter.notifyDataSetChanged();

                for (int groupPosition : groupStates.keySet()) {
                    if (groupStates.get(groupPosition).booleanValue()) {
                        leftMenuList.expandGroup(groupPosition);
                    } else {
                        leftMenuList.collapseGroup(groupPosition);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the event version into a lastKnownVersion label found in the fragment view; it does
     * nothing when there is no version or no such label.
     */
    private void setDatabaseVersion() {
        String version = Event.getVersion(getActivity());

        if (version != null && view.findViewById(R.id.lastKnownVersion) != null) {
            TextView versionLabel = (TextView) view.findViewById(R.id.lastKnownVersion);
            versionLabel.setText(version);
        }
    }

    /**
     * Inflates the list header; on KitKat and later it adds top padding equal to the status bar
     * height so content starts below the status bar.
     */
    private View getMenuListHeaderView() {
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View header = inflater.inflate(R.layout.menu_fragment_header, null,
                false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            header.setPadding(0,ActionBarUtils.getStatusBarHeight(getActivity()),0,0);
        }

        // The logo is looked up in the fragment view, not in the header just inflated, so it is
        // set only when that view contains menuEventLogo.
        ImageView eventLogoImage = (ImageView) view
                .findViewById(R.id.menuEventLogo);

        if (eventLogoImage != null) {
            eventLogoImage.setImageResource(R.drawable.main_menu_logo);
        }

        return header;
    }

    private View getMenuListFooterView() {
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View footerView = inflater.inflate(R.layout.menu_fragment_footer, null, false);

        String version = Event.getVersion(getActivity());

        if (version != null) {
            TextView versionLabel = (TextView) footerView.findViewById(R.id.lastKnownVersion);
            versionLabel.setText(version);
        }

        // If the package lookup fails, the version name label keeps its layout text.
        PackageInfo pInfo = null;

        try {
            pInfo = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (pInfo != null) {
            TextView versionTextView = (TextView) footerView
                    .findViewById(R.id.versionName);
            versionTextView.setText(pInfo.versionName);
        }

        String megCopyRight = LocalizationManager.getString("copyright_by");

        if (!TextUtils.isEmpty(megCopyRight)) {
            footerView.findViewById(R.id.meg_text).setVisibility(View.VISIBLE);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
            String currentYear = sdf.format(Calendar.getInstance().getTime());

            TextView megCPTextView = (TextView) footerView.findViewById(R.id.meg_text);
            megCPTextView.setText("(C) " + currentYear + " " + megCopyRight);
        }

        // Click listeners are set even when meg_text stays hidden.
        footerView.findViewById(R.id.meg_text).setOnClickListener(this);
        footerView.findViewById(R.id.licenses).setOnClickListener(this);

        setupSignInOutButton(footerView);

        return footerView;
    }

    /**
     * Dispatches clicks by view id: the search cancel button, the footer links and the sign-in/out
     * area of the footer.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel_button) {
            clearMenuSearchField();

            Utils.hideKeyBoard(getActivity(),
                    view.findViewById(R.id.searchLeftBox)
                            .getWindowToken());
        } else if (v.getId() == R.id.meg_text) {
            // Footer links go through handleMenuAction like menu rows, with no list provider and
            // entity id 0.
            handleMenuAction(LocalizationManager.getString("menu_section_meg"), null, 0, "meglink://general/meg");
        } else if (v.getId() == R.id.licenses) {
            handleMenuAction("Licenses", null, 0, "meglink://general/licenses");
        } else if (v.getId() == R.id.sign_in_out_attendee_name) {
            FragmentUtils.openMyProfileScreen(getActivity());
        } else if (v.getId() == R.id.sign_in_out_text) {

            // The drawer is closed first; a logged-in user then gets a logout dialog.
            Utils.closeNavigationDrawer(getActivity());

            if(NativeNetworkingManager.getInstance(getActivity()).userIsLogged()) {
                MegDialogManager dialogManager = new MegDialogManager(getActivity());
                dialogManager.showLogoutDialog(getActivity());
            } else {
                // The back stack is cleared before the login screen is opened; after login it
                // leads on to the attendees list.
                FragmentUtils.clearFragmentBackStack(getActivity());
                LoginScreenManager.getInstance(getActivity()).openLoginScreen(getActivity(), "meglink://attendees/collection");
            }
        }
    }

    /**
     * For the menu list, marks the tapped row pressed and opens its link. For the search list,
     * works out the entity type from the result group's list id and opens that entity with the
     * search terms added to the list query. Returns true when the search list handled the click
     * and false otherwise.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
                                int groupPosition, int childPosition, long id) {

        // Reset to 0 on every child click in either list.
        MapUtils.highlightMaps = 0;

        if (parent.getTag().equals(MENU_LIST)) {

            // Only a row not already pressed is marked, and every other visible row is unpressed
            // so one selection stays marked.
            if (!v.isPressed()) {
                v.setPressed(true);
                // reset the 'selected' feature (mark current item as
                // 'pressed') from others/previous
                // pressed items
                int childCount = parent.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View tmpView = parent.getChildAt(i);
                    if (v != tmpView) {
                        tmpView.setPressed(false);
                    }
                }
                menuAdapter.setSelected(groupPosition, childPosition);
            }

            // Children that are not MenuShortcutItem are selected but open nothing.
            if (menuAdapter.getChild(groupPosition, childPosition) instanceof MenuShortcutItem) {

                MenuShortcutItem item = (MenuShortcutItem) menuAdapter.getChild(groupPosition, childPosition);
                String meglink = item.getLocation();

                handleMenuAction(item.getTitle(), null, 0, meglink);
            }

        } else if (parent.getTag().equals(SEARCH_LIST)) {
            //Hide the keyboard
            onScrollStateChanged(null, 0);

            // Each search group has its own adapter, so the clicked row is read from the cursor of
            // that group's adapter.
            CustomSimpleCursorAdapter clickedAdapter = searchListAdapter
                    .getGroupAdapter(groupPosition);
            Cursor cursor = (Cursor) clickedAdapter.getItem(childPosition);
            String selectedUuid = cursor.getString(cursor
                    .getColumnIndex(EntityColumns.UUID));
            DatabaseEntityAliases entityName = null;


            // The group's list id picks the entity alias; documents take a separate path below.
            int itemId = clickedAdapter.getQueryProvider().listId;
            if (itemId == R.id.menu_section_your_event_sessions) {
                entityName = DatabaseEntityAliases.SESSION;
            } else if (itemId == R.id.menu_section_your_event_exhibitors) {
                entityName = DatabaseEntityAliases.BOOTH;
            } else if (itemId == R.id.menu_section_your_event_documents) {
                // documents
                Cursor item = (Cursor) clickedAdapter.getItem(childPosition);
                // A document row is downloaded by its uuid, and true is returned without opening
                // any link.
                selectedUuid = item
                        .getString(item.getColumnIndex(EntityColumns.UUID));

                FragmentUtils.downloadDocumentFromUuid(getActivity(), selectedUuid);

                return true;


            } else if (itemId == R.id.menu_section_meg_persons) {
                entityName = DatabaseEntityAliases.PERSON;
            } else if (itemId == R.id.menu_section_your_event_products) {
                entityName = DatabaseEntityAliases.PRODUCT;
            } else if (itemId == R.id.menu_section_your_event_categories) {
                entityName = DatabaseEntityAliases.PRODUCT_CATEGORY;
            }

            // A new provider is built from the group's provider, so assigning query here leaves
            // the adapter's provider with its own query.
            ListQueryProvider queryProvider = new ListQueryProvider(
                    clickedAdapter.getQueryProvider());
            // For typed text "ab" searchQuery is {" like '%ab%'", " like '%AB%'"}, and the query
            // gains "(ROW_TOP like '%ab%' or ROW_TOP like '%AB%')", with " and " before it when a
            // query already exists.
            if ((searchQuery != null) && (searchQuery.length > 0)) {
                if (!TextUtils.isEmpty(queryProvider.query)) {
                    queryProvider.query = queryProvider.query + " and ";
                } else {
                    queryProvider.query = "";
                }

                queryProvider.query = queryProvider.query + "(" + EntityColumns.ROW_TOP + TextUtils.join(" or " + EntityColumns.ROW_TOP, searchQuery) + ")";
            }

            // A list id matching none of the cases leaves entityName null, so nothing opens, yet
            // the click still counts as handled.
            if (entityName != null) {
                // The link is "meglink:/" followed by the alias name, a slash and the uuid; the
                // child position goes along as the selected entity id.
                handleSearchResultsItemSelection(queryProvider, childPosition, "meglink:/" + entityName.name() + "/" + selectedUuid);
            }

            return true;
        }

        // Clicks from a list with neither tag are left to the default handling.
        return false;
    }

    /**
     * Flips the stored expanded flag of the section, so the state survives the next
     * updateMenuAdapter; returning false lets the list expand or collapse the group itself.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

        MenuSection section = menuItems.get(groupPosition);
        section.toggleExpanded();
        return false;
    }

    /**
     * Logs the click under the localized title, then hands the link to FragmentLauncher.
     */
    private void handleMenuAction(String a_title, ListQueryProvider a_listProvider, int a_selectedEntityId, String a_meglink) {

        LoggingUtils.logEventInGA("Menu screen", "Menu Item", LocalizationManager.getString(a_title));

        FragmentLauncher.handleMeglink(getActivity(), a_title, a_meglink, a_selectedEntityId, a_listProvider);
    }

    /**
     * Shows the sign-in/out area only when attendee management is enabled, labelling it logout
     * with the attendee's name or login without it. Both the label and the name get this fragment
     * as click listener.
     */
    private void setupSignInOutButton(View a_parentView) {
        if (EventsManager.getInstance().isNetworkingAttendeeManagementEnabled()) {
            RelativeLayout signInOutParentView = ((RelativeLayout) a_parentView.findViewById(R.id.sign_in_out));
            TextView signInOutButton = ((TextView) a_parentView.findViewById(R.id.sign_in_out_text));
            signInOutParentView.setVisibility(View.VISIBLE);
            signInOutButton.setOnClickListener(this);

            TextView attendeeName = (TextView) a_parentView
                    .findViewById(R.id.sign_in_out_attendee_name);
            attendeeName.setOnClickListener(this);

            //Check if user is logged
            if (NativeNetworkingManager.getInstance(getActivity()).userIsLogged()) {
                Attendee loggedAttendee = EventsManager.getInstance().getLoggedAttendee();

                signInOutButton.setText(LocalizationManager
                        .getString("menu_section_networking_logout"));
                attendeeName.setVisibility(View.VISIBLE);

                // With no attendee object the name stays visible with whatever text it held
                // before.
                if (loggedAttendee != null) {
                    attendeeName.setText("(" + loggedAttendee.getFullName() + ")");
                }
            } else {
                signInOutButton.setText(LocalizationManager
                        .getString("menu_section_networking_login"));
                attendeeName.setVisibility(View.GONE);
            }

            // The flag is OR-ed in, so other paint flags are kept.
            signInOutButton.setPaintFlags(signInOutButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        }
    }

    /**
     * Restarts every loader this fragment uses. The more-tab loader is skipped when there is no
     * "more" section or the menu version is 2, and only the first search loader is started because
     * each search load starts the next.
     */
    private void restartLoaders() {
        if (moreTabSectionPosition != -1 && CurrentEventConfigurationProvider.getMenuVersion() != 2) {
            getLoaderManager().restartLoader(MORE_TAB_MENU_LOADER, null,
                    MenuFragment.this);
        }

        getLoaderManager().restartLoader(RSS_FEED_MENU_LOADER, null,
                MenuFragment.this);

        getLoaderManager().restartLoader(RSS_FEED_COUNTER_MENU_LOADER, null,
                MenuFragment.this);

        if (isSearchEnabled()) {
            getLoaderManager().restartLoader(SEARCH_LIST_MENU_LOADER, null,
                    MenuFragment.this);
        }
    }

    /**
     * Maps each fixed id to its query; any other id is a search loader and indexes
     * searchResultOrder.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == RSS_FEED_MENU_LOADER) {
            // The news feed query selects the more-tab row whose title is "news_feed".
            return DBQueriesProvider.getMoreTabQuery(getActivity(), EntityColumns.TITLE, "news_feed", null, false, true)
                    .toCursorLoader(getActivity());
        } else if (id == MORE_TAB_MENU_LOADER) {
            String orderBy = EntityColumns.ITEM_ORDER;
            // More-tab rows come sorted by ITEM_ORDER, which sets the order of the shortcuts.
            return DBQueriesProvider.getMoreTabQuery(getActivity(), null, null, orderBy, true, false)
                    .toCursorLoader(getActivity());
        } else if (id == RSS_FEED_COUNTER_MENU_LOADER) {
            return DBQueriesProvider.getUnReadEventNewsQuery().toCursorLoader(getActivity());
        } else if (isSearchEnabled()) {

            // Before any text is typed, the search queries get a fixed equality condition in place
            // of a search term.
            if (searchQuery == null) {
                searchQuery = new String[]{" = '---'"};
            }

            ListQueryProvider provider = searchResultOrder.get(id)
                    .getQueryProvider();
            return DBQueriesProvider
                    .getQueryForListQueryProvider(getActivity(), provider, searchQuery, null)
                    .toCursorLoader(getActivity());
        }
        return null;
    }

    /**
     * The news feed load starts a NewsRSSDownloadManagerTask and redraws the menu, the more-tab
     * load rebuilds the "more" section, and the counter load sets the unread count. Any other id
     * is a search result that adds or removes its group, then starts the next search loader.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == RSS_FEED_MENU_LOADER) {
            NewsRSSDownloadManagerTask task = new NewsRSSDownloadManagerTask(
                    getActivity());
            task.execute();
            updateMenuAdapter();
        } else if (loader.getId() == MORE_TAB_MENU_LOADER) {
            addMoreTabItems(cursor);
            updateMenuAdapter();
        } else if (loader.getId() == RSS_FEED_COUNTER_MENU_LOADER) {
            if (menuAdapter != null && cursor != null) {
                // The unread count is the number of rows the query returned.
                menuAdapter.setUnreadEventNewsitems(cursor.getCount());
                menuAdapter.notifyDataSetChanged();
            }
        } else {
            // in case we have a result for the loader, it will be the search
            // result loader
            ExpandableListView resultList = (ExpandableListView) view
                    .findViewById(R.id.omniSearchList);
            // A search loader's id is its adapter's index in searchResultOrder.
            int loaderId = loader.getId();
            CustomSimpleCursorAdapter adapter = searchResultOrder.get(loader.getId());
            if (cursor != null && cursor.getCount() > 0) {
                adapter.changeCursor(cursor);
                // A group is added, and expanded if collapsed, only when its cursor has rows;
                // otherwise the group is removed.
                int groupPos = searchListAdapter.addGroup(adapter);
                if (resultList.getCount() > groupPos
                        && !resultList.isGroupExpanded(groupPos)) {
                    resultList.expandGroup(groupPos);
                }
            } else {
                searchListAdapter.removeGroup(adapter);
            }

            // Counts rows above this group: each earlier non-empty group adds its rows plus one
            // header row. With groups 0 and 1 holding 3 and 0 rows, loader 2 gets position 4 and
            // passes 5.
            int position = 0;

            for (int i = 0; i < loaderId; i++) {
                int count = searchResultOrder.get(i).getCount();
                if (count > 0) {
                    position += count + 1;
                }
            }
            ExpandableListView listView  = ((ExpandableListView) view
                    .findViewById(R.id.omniSearchList));
            adapter.setImageServiceComponents(listView, activityComponent, position+1);
            searchListAdapter.notifyDataSetChanged();

            // Starts the next search loader until the last adapter is reached, so groups load one
            // after another.
            if (searchResultOrder.size() > loader.getId() + 1) {
                getLoaderManager().restartLoader(loader.getId() + 1, null,
                        MenuFragment.this);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

    }

    /**
     * Hides the soft keyboard of the search box when scrolling starts or stops; other methods call
     * it with null and 0 only to hide the keyboard.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (isSearchEnabled()) {
            InputMethodManager inputManager = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Returns early when the fragment has no view or the search box is missing.
            if (MenuFragment.this.view == null) {
                return;
            }

            EditText searchBox = (EditText) MenuFragment.this.view.findViewById(R.id.searchLeftBox);

            if (searchBox == null) {
                return;
            }
            inputManager.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
        }
    }

    /**
     * Builds the search adapters and their list, wires the list and the cancel button to this
     * fragment, and watches the search box for text changes.
     */
    private void addMenuSearchListView() {
        searchResultOrder =  OmniSearchUtils.getOmniSearchAdaptersList(getActivity());

        searchListAdapter = new SearchAdapter(searchResultOrder);

        ((ExpandableListView) view.findViewById(R.id.omniSearchList))
                .setTag(SEARCH_LIST);
        ((ExpandableListView) view.findViewById(R.id.omniSearchList))
                .setCacheColorHint(0);

        ((ExpandableListView) view.findViewById(R.id.omniSearchList))
        .setAdapter(searchListAdapter);
        ((ExpandableListView) view.findViewById(R.id.omniSearchList))
        .setOnChildClickListener(this);
        ((ExpandableListView) view.findViewById(R.id.omniSearchList))
        .setOnScrollListener(this);
        ((ExpandableListView) view.findViewById(R.id.omniSearchList))
                .setFastScrollEnabled(true);

        // The cancel button stays hidden until text is typed.
        view.findViewById(R.id.cancel_button).setVisibility(View.GONE);
        view.findViewById(R.id.cancel_button).setOnClickListener(this);

        TextView tv = (TextView) view.findViewById(R.id.searchLeftBox);
        tv.addTextChangedListener(this);
    }

    /**
     * Like handleMenuAction but with no title and no logging.
     */
    private void handleSearchResultsItemSelection(ListQueryProvider a_listProvider, int a_selectedEntityId, String a_meglink) {

        FragmentLauncher.handleMeglink(getActivity(), null, a_meglink, a_selectedEntityId, a_listProvider);
    }

    // hides the search results list
    private void hideSearchResultsList() {
        // Also shows megText again; onTextChanged hides it while results are shown.
        if (view != null) {
            view.findViewById(R.id.menuList).setVisibility(View.VISIBLE);
            view.findViewById(R.id.omniSearchList).setVisibility(View.GONE);

            view.findViewById(R.id.megText).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    /**
     * Reads the whole field, not just the changed part. Empty text hides the cancel button and the
     * results; otherwise the results replace the menu and the search loaders start again with the
     * new terms.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String query = ((EditText) view.findViewById(R.id.searchLeftBox)).getText()
                .toString();

        if (TextUtils.isEmpty(query)) {
            view.findViewById(R.id.cancel_button).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.cancel_button).setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(query)) {
            hideSearchResultsList();
        } else {
            view.findViewById(R.id.menuList).setVisibility(View.GONE);

            view.findViewById(R.id.megText).setVisibility(View.GONE);

            view.findViewById(R.id.omniSearchList).setVisibility(View.VISIBLE);

            // escape single quotes so the text stays inside the SQL literal
            String escapedQuery = query.replace("'", "''");

            // Single quotes are doubled first, so "O'Neil" becomes "O''Neil", and the query holds
            // a lower-case and an upper-case like pattern.
            searchQuery = new String[]{" like '%"
                    + escapedQuery.toLowerCase() + "%'", " like '%"
                    + escapedQuery.toUpperCase() + "%'"};

            // With no search adapters no loader is started.
            if (searchResultOrder.size() > 0) {
                getLoaderManager().restartLoader(SEARCH_LIST_MENU_LOADER, null,
                        MenuFragment.this);
            }
        }
    }

    /**
     * Returns true, so every branch guarded by this check runs.
     */
    private boolean isSearchEnabled() {
        return true;
    }


    /**
     * Rebuilds the menu from the configuration and reloads all loaders.
     */
    private void updateMenuList() {
        // Reset before configureMenuItems recomputes it, so an index from the earlier
        // configuration is not kept when the new one has no "more" section.
        moreTabSectionPosition = -1;

        if( menuAdapter == null) {
            menuAdapter = new MenuAdapter(getActivity(),new Vector<MenuSection>());
        }

        configureMenuItems();
        setDatabaseVersion();
        updateMenuAdapter();

        restartLoaders();
    }

    /**
     * Does nothing when there is no current event; otherwise updates its menu configuration, then
     * rebuilds the menu from it.
     */
    @Override
    public void updateFragment() {

        Event currentEvent = EventsManager.getInstance().getCurrentEvent();

        if (currentEvent != null) {
            currentEvent.getConfiguration("android_menu").update();

            updateMenuList();
        }
    }

    /**
     * Empties the search field, which makes onTextChanged hide the results list, then hides the
     * keyboard.
     */
    private void clearMenuSearchField() {
        if (view == null) {
            return;
        }

        view.findViewById(R.id.cancel_button).setVisibility(View.GONE);

        EditText searchTextField = (EditText) view.findViewById(R.id.searchLeftBox);
        if (searchTextField == null) {
            return;
        }
        searchTextField.setText("");

        onScrollStateChanged(null, 0);
    }

    private void registerBroadcastReceivers() {
        //Register all broadcast receivers
        getActivity().registerReceiver(updatesBroadcastReceiver, new IntentFilter("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED"));
        // This receiver is registered once per filter; the single unregisterReceiver call in
        // onPause removes both registrations.
        getActivity().registerReceiver(updatesBroadcastReceiver, new IntentFilter("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FINISHED"));
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_UPDATE_MENU_ADAPTER"));
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_UPDATE_PERMISSIONS_FINISHED"));
        getActivity().registerReceiver(updateFooterBroadcastReceiver, getFooterIntentFilter());
    }

    private void unregisterBroadcastReceivers() {
        // One try covers all three calls, so an exception, for example from a receiver that is not
        // registered, skips those after it and is only logged.
        try {
            if (broadcastReceiver != null) {
                getActivity().unregisterReceiver(broadcastReceiver);
            }

            if (updatesBroadcastReceiver != null) {
                getActivity().unregisterReceiver(updatesBroadcastReceiver);
            }

            if (updateFooterBroadcastReceiver != null) {
                getActivity().unregisterReceiver(updateFooterBroadcastReceiver);
            }
        }
        catch (Exception e) {
            LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
        }
    }

    /**
     * Footer actions: attendee details fetched from the server, and a successful logout.
     */
    private IntentFilter getFooterIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("DEBUG_BROADCAST_LOGGED_ATTENDEE_DETAILS_FETCHED_FROM_SERVER");
        filter.addAction("BROADCAST_LOGOUT_SUCCESSFUL");

        return filter;
    }

}
