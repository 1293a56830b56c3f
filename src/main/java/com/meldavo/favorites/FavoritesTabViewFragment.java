/*
 * Shows the user's saved items as one tab per entity type, in one of three modes picked by the
 * alias in the arguments: favorites only, notes only, or both. A missing alias counts as favorites
 * only. On every resume it rebuilds the tab names from the counts held by FavoritesManager and
 * NotesManager. It then builds a new tab adapter from them, switches between the empty-screen
 * message and the tabs, refreshes the selected cached page and rebuilds the options menu. A
 * receiver registered in onResume and removed in onPause runs the same refresh on each favorited
 * broadcast. Each page is a favorites list fragment for its entity under the current filter type.
 */
package com.meldavo.favorites;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.adapters.MEGArrayAdapter;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.detailview.TabsViewFragment;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.listview.ListViewFragment;
import com.meldavo.listview.ListViewFragmentFactory;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.list.AttendeesListFragment;
import com.meldavo.ngn.services.SyncMyplanService;
import com.meldavo.utils.KMShortcutsManager;
import com.meldavo.widget.MegTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FavoritesTabViewFragment extends TabsViewFragment {

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static String ALIAS_BUNDLE = "alias";
    private static String MEGLINK_BUNDLE = "meglink";
    /**
     * Set from the favorites filter adapter in onNavigationItemSelected and passed to every list
     * fragment built in getFragment; it stays null until the first selection arrives.
     */
    FavoritesFilterItem.FavoritesFilterType filterType = null;
    /**
     * Alias names, one per tab, holding only entities that have content for the current mode;
     * rebuilt by setFavoriteEntitiesArray. A null or empty array also hides the delete and export
     * menu entries.
     */
    String[] favoriteEntitiesTabNames;
    private String alias, meglink;
    private MEGArrayAdapter radioAdapter;
    /**
     * Last spinner index, saved in saveInstanceState; after a restore, applyLastSelectedItem keeps
     * it fixed until the spinner reports that same index again.
     */
    private int spinnerItemSelected;
    private boolean applyLastSelectedItem;

    /**
     * Any arguments already on the fragment are kept and the alias name and link are added to
     * them; alias must be non-null because its name() is read.
     */
    public static FavoritesTabViewFragment newInstance(DatabaseEntityHelper.DatabaseEntityAliases alias, String meglink) {
        FavoritesTabViewFragment fragment = new FavoritesTabViewFragment();
        fragment.setFragmentMegLink(meglink);

        Bundle bundle = fragment.getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putString(ALIAS_BUNDLE, alias.name());
        bundle.putString(MEGLINK_BUNDLE, meglink);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The filter flag, alias and link are all in place before super.onCreate runs.
        setFavoritesFilterEnabled(true);
        if (getArguments() != null) {
            alias = getArguments().getString(ALIAS_BUNDLE);
            meglink = getArguments().getString(MEGLINK_BUNDLE);
        }
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is set before super.onCreateView so the base view is created from the layout
        // that matches the mode; with no alias, isFavoritesList is true.
        if (isFavoritesList() || isFavoritesAndNotesList()) {
            setLayout(R.layout.my_favorites_screen);
        } else if (isNotesList()) {
            setLayout(R.layout.my_notes_screen);
        }

        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Each layout has its own empty-message view id, so the lookup follows the same mode test
        // as the layout choice.
        if (isFavoritesList() || isFavoritesAndNotesList()) {
            MegTextView txtVwEmptyText = view.findViewById(R.id.txtVwFavoritesEmptyListMessage);
            txtVwEmptyText.setText(LocalizationManager.getString("empty_myPlan_text"));
        } else if (isNotesList()) {
            MegTextView txtVwEmptyText = view.findViewById(R.id.txtVwNotesEmptyListMessage);
            txtVwEmptyText.setText(LocalizationManager.getString("empty_note_text"));
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        LoggingUtils.logViewInGA("Favorites screen");
    }

    @Override
    public void onResume() {
        // The title is only set when an alias came in the arguments; with a null alias the current
        // title is left as it is.
        if (isTitleUpdateAllowed()) {
            if (alias != null) {
                if (isNotesList()) {
                    getActivity().setTitle(LocalizationManager.getString("menu_section_your_event_notes"));
                } else {
                    getActivity().setTitle(LocalizationManager.getString("menu_section_your_event_favorites"));
                }
            }
        }
        super.onResume();
        // The delete dialog clears the link with setFragmentMegLink(null); it is put back from the
        // arguments on each resume.
        setFragmentMegLink(meglink);
        // The receiver is registered on every resume and removed in onPause.
        registerBroadcastReceivers();
        // The refresh runs after registration, so a favorite changed while paused is picked up
        // here and later ones arrive through the receiver.
        refreshFavoritesView();

    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterBroadcastReceivers();
    }

    @Override
    public boolean onNavigationItemSelected(int i, long l) {
        // After a restore of index 2: the spinner reports 0, the flag is true and 0 != 2, so the
        // saved 2 is kept; then it reports 2, the flag is cleared and 2 is stored. Without a
        // restore the flag is false and every index is stored. The filter type below is always
        // taken from i.
        if (!applyLastSelectedItem || i == spinnerItemSelected) {
            applyLastSelectedItem = false;
            spinnerItemSelected = i;
        }
        filterType = getFavoritesFilterAdapter().getItem(i).getFilterType();
        // The returned fragment is not kept; notifying the pager adapter makes the pages rebuild
        // with the new filterType.
        getFragment(getPageSelected());
        getViewPager().getAdapter().notifyDataSetChanged();
        return false;
    }

    /**
     * Only the page at the selected position is refreshed, and only if it is cached. List
     * fragments get every cursor adapter's query rebuilt for the current mode. Attendee lists get
     * a new search query that is then restarted, and any other fragment is told to update itself.
     */
    private void updateSelectedCachedFragment() {
        BaseFragment fragment = getCachedFragment(getPageSelected());
        if (fragment != null) {
            notifyDatasetChanged();
            if (fragment instanceof ListViewFragment) {
                ListViewFragment listViewFragment = (ListViewFragment) fragment;
                if (listViewFragment.getAdapter() != null) {
                    for (CustomSimpleCursorAdapter adapter : listViewFragment.getQueryProviderVector()) {
                        // Each adapter keeps its own entity, and only the list scope is rebuilt
                        // from the alias.
                        adapter.getQueryProvider().query = EntityUtils.getListQuery(getContext(), adapter.getQueryProvider().entity, DatabaseEntityHelper.resolveToDatabaseEntity(alias));
                        adapter.notifyDataSetChanged();
                    }
                    listViewFragment.getAdapter().notifyDataSetChanged();
                }
            } else if (fragment instanceof AttendeesListFragment) {
                AttendeesListFragment attendeesFragment = (AttendeesListFragment) fragment;
                attendeesFragment.setSearchQuery(EntityUtils.getListQuery(getContext(), DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES, DatabaseEntityHelper.resolveToDatabaseEntity(alias)));
                attendeesFragment.restartSearchQuery();
            } else {
                fragment.updateFragment();
            }
        }
    }

    /**
     * Position i indexes radioAdapter, whose items are alias names; valueOf throws
     * IllegalArgumentException for a name that is not an enum constant. With no tabs the fragment
     * returns itself.
     */
    @Override
    protected Fragment getFragment(final int i) {
        Fragment f;
        if (radioAdapter.getCount() > 0) {
            DatabaseEntityHelper.DatabaseEntityAliases entityForPosition = DatabaseEntityHelper.DatabaseEntityAliases.valueOf((String) radioAdapter.getItem(i));
            String query = EntityUtils.getListQuery(getContext(), entityForPosition, DatabaseEntityHelper.resolveToDatabaseEntity(alias));
            f = ListViewFragmentFactory.getFavoritesListFragment(getActivity(), entityForPosition, query, false, meglink, filterType, DatabaseEntityHelper.resolveToDatabaseEntity(alias));
        } else {
            f = this;
        }
        return f;
    }

    @Override
    public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        FavoritesManager favoritesManager = FavoritesManager.getInstance(getActivity());
        // Delete needs the manager's flag, a mode other than notes only, and at least one tab;
        // export below needs only at least one tab.
        if (favoritesManager.isDeleteFavoritesEnabled() && !isNotesList()) {
            if (favoriteEntitiesTabNames != null && favoriteEntitiesTabNames.length > 0) {
                menu.add(1, R.id.deleteMyPlan, 1, LocalizationManager.getString("settings_delete_button")).
                        setIcon(R.drawable.action_delete).setTitle(LocalizationManager.getString("settings_delete_button")).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }
        if (favoriteEntitiesTabNames != null && favoriteEntitiesTabNames.length > 0) {
            menu.add(1, R.id.share, 1, LocalizationManager.getString("export_text")).
                    setIcon(R.drawable.we_mail).setTitle(LocalizationManager.getString("export_text")).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        }
        if (EventsManager.getInstance().isHomeButtonVisibleInApp()) {
            addHomeMenuItem(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than delete and export go to the base class; these two report themselves as
        // handled.
        boolean result = true;

        if (item.getItemId() == R.id.deleteMyPlan) {
            showDeleteFavoritesDialog().show();
        } else if (item.getItemId() == R.id.share) {
            LoggingUtils.logEventInGA("Favorites screen", "Export all", null);
            new ExportFavoritesTask(getActivity(), null).execute();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void saveInstanceState(Bundle outState) {
        // The same key is read in restoreInstanceState, which also sets applyLastSelectedItem.
        outState.putInt("spinnerItemSelected", spinnerItemSelected);
        super.saveInstanceState(outState);
    }

    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {
        super.restoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            spinnerItemSelected = savedInstanceState.getInt("spinnerItemSelected");
            applyLastSelectedItem = true;
        }
    }

    private void registerBroadcastReceivers() {
        getActivity().registerReceiver(favoritesBroadcastReceiver, new IntentFilter(
                "BROADCAST_ENTITY_ITEM_FAVORITED"));
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * the catch logs it so onPause carries on.
     */
    private void unregisterBroadcastReceivers() {
        try {
            if (favoritesBroadcastReceiver != null) {
                getActivity().unregisterReceiver(favoritesBroadcastReceiver);
            }
        } catch (Exception e) {
            LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
        }
    }

    private void createRadioAdapter() {
        // Each tab shows a localized label for its alias, and the enum is stored as the view's
        // tag. An alias missing from the switch gets an empty label.
        radioAdapter = new MEGArrayAdapter(getActivity(), R.layout.detail_view_tab_button, R.id.radio, favoriteEntitiesTabNames) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View tabView = super.getView(position, convertView, parent);
                DatabaseEntityHelper.DatabaseEntityAliases entityForPosition = DatabaseEntityHelper.DatabaseEntityAliases.valueOf((String) getItem(position));
                String label = "";
                switch (entityForPosition) {
                    case SESSION:
                        label = LocalizationManager.getString("menu_section_your_event_sessions");
                        break;
                    case DOCUMENT:
                        label = LocalizationManager.getString("menu_section_your_event_documents");
                        break;
                    case BOOTH:
                        label = LocalizationManager.getString("menu_section_your_event_exhibitors");
                        break;
                    case PRODUCT:
                        label = LocalizationManager.getString("menu_section_your_event_products");
                        break;
                    case PERSON:
                        label = LocalizationManager.getString("menu_section_meg_persons");
                        break;
                    case ATTENDEES:
                        label = LocalizationManager.getString("menu_section_networking_attendees");
                        break;
                    case BRAND:
                        label = LocalizationManager.getString("menu_section_your_event_brands");
                        break;
                }
                TextView radioButton = tabView.findViewById(R.id.radio);
                radioButton.setText(label);
                tabView.setTag(entityForPosition);
                return tabView;
            }
        };
        setTabsAdapter(radioAdapter);
    }

    /**
     * Suppose the manager returns {"SESSION","BOOTH"} and attendee management adds "ATTENDEES". In
     * favorites-only mode, with 3 session favorites, 0 booth favorites and 0 attendee favorites,
     * the result is ["SESSION"]. In combined mode, one attendee note would also keep "ATTENDEES".
     */
    private void setFavoriteEntitiesArray() {
        ArrayList<String> listFromFavoritesOrNotes = new ArrayList<>();
        String[] tabNames = FavoritesManager.getInstance(getActivity()).getFavoriteEntitiesArray();
        tabNames = addAttendeesToFavorites(tabNames);
        for (String tabName : tabNames) {
            int favoritesCount = FavoritesManager.getInstance(getActivity()).getFavoritesCountForEntity(DatabaseEntityHelper.
                    resolveToDatabaseEntity(tabName));
            int notesCount = NotesManager.getInstance(getActivity()).getNotesCountForEntity(DatabaseEntityHelper.
                    resolveToDatabaseEntity(tabName));
            // getAlias matches only one mode name, so at most one of these three blocks adds a
            // name and no tab appears twice.
            if (isNotesList()) {
                if (notesCount > 0) {
                    listFromFavoritesOrNotes.add(tabName);
                }
            }
            if (isFavoritesList()) {
                if (favoritesCount > 0) {
                    listFromFavoritesOrNotes.add(tabName);
                }
            }
            if (isFavoritesAndNotesList()) {
                if ((favoritesCount > 0) || (notesCount > 0)) {
                    listFromFavoritesOrNotes.add(tabName);
                }
            }
        }
        favoriteEntitiesTabNames = new String[listFromFavoritesOrNotes.size()];
        listFromFavoritesOrNotes.toArray(favoriteEntitiesTabNames);
    }

    /**
     * The array is returned unchanged unless attendee management is on, the user is logged in,
     * attendees have at least one favorite or note, and "ATTENDEES" is not already listed; then a
     * new array with it appended is returned.
     */
    private String[] addAttendeesToFavorites(String[] tabNames) {
        if (EventsManager.getInstance().isNetworkingAttendeeManagementEnabled() && NativeNetworkingManager.getInstance(getActivity()).isUserLoggedIn()) {
            int count = FavoritesManager.getInstance(getActivity()).getFavoritesCountForEntity(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES);
            int notesCount = NotesManager.getInstance(getActivity()).getNotesCountForEntity(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES);
            List<String> tabNames_list = new ArrayList<>(Arrays.asList(tabNames));
            if (((count > 0) || (notesCount > 0)) && !tabNames_list.contains("ATTENDEES")) {
                tabNames_list.add("ATTENDEES");
                String[] newTabNames = new String[tabNames_list.size()];
                tabNames_list.toArray(newTabNames);
                return newTabNames;
            }
        }
        return tabNames;
    }

    /**
     * The order matters: the tab names are built first, the adapter is built from them, and the
     * visibility follows the adapter's count. When the receiver fires with no view yet, only the
     * visibility step is skipped.
     */
    private void refreshFavoritesView() {
        setFavoriteEntitiesArray();
        createRadioAdapter();
        notifyDatasetChanged();
        if (getView() != null) {
            View noFavoritesMessage = getView().findViewById(R.id.emptyScreenMessage);
            View tabsScreen = getView().findViewById(R.id.tabsScreen);
            if (radioAdapter.getCount() == 0) {
                noFavoritesMessage.setVisibility(View.VISIBLE);
                tabsScreen.setVisibility(View.GONE);
            } else {
                noFavoritesMessage.setVisibility(View.GONE);
                tabsScreen.setVisibility(View.VISIBLE);
            }
        }
        refreshFilterAdapterAndActionBar();
        // The selected page refreshes after the tab data changes, and the menu is invalidated so
        // delete and export are checked again against the new tab names.
        updateSelectedCachedFragment();
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Runs refreshFavoritesView for the favorited action, and only while registered between
     * onResume and onPause.
     */
    private BroadcastReceiver favoritesBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("BROADCAST_ENTITY_ITEM_FAVORITED")) {
                refreshFavoritesView();
            }
        }
    };


    /**
     * The dialog is built but not shown; the caller shows it. The cancel button has no listener,
     * so it only closes the dialog.
     */
    private Dialog showDeleteFavoritesDialog() {
        ContextThemeWrapper themedContext = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog_NoActionBar);
        return new AlertDialog.Builder(themedContext)
                .setTitle(LocalizationManager.getString("settings_delete_myplan_alert_title"))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(LocalizationManager.getString("settings_delete_myplan_alert_message"))
                .setPositiveButton(LocalizationManager.getString("yes"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                LoggingUtils.logEventInGA("Favorites screen", "Delete", null);
                                // Session reminders are cleared, while the favourite sessions
                                // are still known, whenever favorites are cleared, but not in
                                // notes-only mode.
                                if (isFavoritesList()) {
                                    SessionReminderManager.getInstance(getActivity()).deleteSesssionReminders();
                                    deleteFavorites();
                                } else if (isNotesList()) {
                                    deleteNotes();
                                } else if (isFavoritesAndNotesList()) {
                                    SessionReminderManager.getInstance(getActivity()).deleteSesssionReminders();
                                    deleteFavorites();
                                    deleteNotes();
                                }
                                // The link is cleared and the pager and tabs are told their data
                                // changed; refreshFavoritesView then rebuilds the tabs from the
                                // counts that remain after deletion.
                                setFragmentMegLink(null);
                                getViewPager().getAdapter().notifyDataSetChanged();
                                notifyDatasetChanged();
                                refreshFavoritesView();
                            }
                        }
                )
                .setNegativeButton(LocalizationManager.getString("cancel"), null)
                .create();
    }

    private void deleteNotes() {
        NotesManager.getInstance(getActivity()).deleteNotes();
        KMShortcutsManager.getInstance(getActivity()).refreshKMShortcutsBarFavoritesItem();
    }

    /**
     * After the local delete, SyncMyplanService.executePostMyPlanIfLoggedIn is called and the
     * shortcuts bar favorites item is refreshed; deleteNotes refreshes that item too.
     */
    private void deleteFavorites() {
        FavoritesManager.getInstance(getActivity()).deleteFavorites();
        SyncMyplanService.executePostMyPlanIfLoggedIn(getActivity());
        KMShortcutsManager.getInstance(getActivity()).refreshKMShortcutsBarFavoritesItem();
    }

    private void refreshFilterAdapterAndActionBar() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    private boolean isFavoritesList() {
        return getAlias().equals(DatabaseEntityHelper.DatabaseEntityAliases.MY_FAVORITES_ONLY.name());
    }

    private boolean isNotesList() {
        return getAlias().equals(DatabaseEntityHelper.DatabaseEntityAliases.MY_NOTES_ONLY.name());
    }

    private boolean isFavoritesAndNotesList() {
        return getAlias().equals(DatabaseEntityHelper.DatabaseEntityAliases.MY_NOTES_FAVORITES.name());
    }

    /**
     * A null alias maps to favorites only, so the three mode checks never see null.
     */
    private String getAlias() {
        if (alias == null) {
            return DatabaseEntityHelper.DatabaseEntityAliases.MY_FAVORITES_ONLY.name();
        }
        return alias;
    }
}
