/*
 * Shows the entity types that can carry favorites or notes for the chosen list type, and opens the
 * matching favorites list when a row is tapped. The adapter is built in onCreate and attached in
 * onCreateView. onResume reloads its contents and starts listening for the favorited broadcast,
 * which reloads them again, and onPause stops listening. The options menu offers export, shown
 * only when ExportFavoritesXml allows it, and import, which runs the scanner activity and hands
 * its result to an import task.
 */
package com.meldavo.favorites;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.listview.ListViewFragmentFactory;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.ScannerActivity;
import com.meldavo.utils.MeglinkUtils;

import java.util.List;

/**
 * Displays the markable entity types of the favorites in a list inflated from favorites_list_view_fragment.xml.
 * <p/>
 * Once an item from the list is selected, the fragment is replaced by the favorites list of that entity type.
 */
public class FavoritesListViewFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private FavoritesListViewAdapter adapter;
    private int listLayout = R.layout.favorites_list_view_fragment;
    /**
     * Defaults to MY_FAVORITES. To use another type, setListType must run before onCreate for the
     * first load and before onCreateView for the title, since those read it.
     */
    private DatabaseEntityAliases listType = DatabaseEntityAliases.MY_FAVORITES;

    private BroadcastReceiver favoritesBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the favorited action reloads the list, and the filter built in
            // registerFavoritesReceiver admits just that action.
            if (intent.getAction().equals("BROADCAST_ENTITY_ITEM_FAVORITED")) {
                adapter.replaceEntityList(getEntityList());
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built before any view exists, so the same adapter outlives view recreation and is
        // reattached in onCreateView.
        adapter = new FavoritesListViewAdapter(getActivity(), getEntityList());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(listLayout, container, false);
        getActivity().setTitle(MeglinkUtils.getTitleForEntity(listType, null));

        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setItemsCanFocus(true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so that changes made while paused show up, because no broadcast
        // is received then.
        adapter.replaceEntityList(getEntityList());
        registerFavoritesReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterFavoritesReceiver();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Entity entity = adapter.getItem(position);
        String listQuery = EntityUtils.getListQuery(getActivity(), entity.getDatabaseEntityAlias(), listType);
        String meglink = "meglink://favorites/" + entity.getDatabaseEntityAlias().name();

        FavoritesFilterItem.FavoritesFilterType favoritesSort = FavoritesFilterItem.FavoritesFilterType.ALPHABETICALLY;
        // Joins the list type's title and the entity's title with " / " between them.
        String title = MeglinkUtils.getTitleForEntity(listType, null).concat(" / ").concat(MeglinkUtils.getTitleForEntity(entity.getDatabaseEntityAlias(), null));
        BaseFragment fragment = ListViewFragmentFactory.getFavoritesListFragment(getActivity(), entity.getDatabaseEntityAlias(), listQuery, false, meglink, favoritesSort, listType);
        fragment.setTitle(title);
        FragmentLauncher.replaceFragmentToBackStack(getActivity(), fragment, meglink);
    }

    @Override
    public void onCreateOptionsMenu(ActionBarMenu actionBarCompat, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(actionBarCompat, menuInflater);
        if (ExportFavoritesXml.shouldDisplayExportButton(getActivity())) {
            actionBarCompat.add(1, R.id.favorites_export_email, 1, LocalizationManager.getString("export_text"))
                    .setIcon(R.drawable.we_mail).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        actionBarCompat.add(1, R.id.km_favorites_import, 2, LocalizationManager.getString("import_favorites_xml"))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true only for export. The import item starts the scanner with request code 1 but
        // still reports false, as any other item does, leaving it to other handlers.
        boolean handled = true;
        if (item.getItemId() == R.id.favorites_export_email) {
            new ExportFavoritesXml(getActivity()).generateAndSendXml();
        } else {
            if (item.getItemId() == R.id.km_favorites_import) {
                Intent intent = new Intent(getActivity(), ScannerActivity.class);
                startActivityForResult(intent, 1);
            }
            handled = false;
        }
        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any successful result, whatever its request code, passes the scanner's string extra to
        // the import task.
        if (resultCode == Activity.RESULT_OK) {
            new ImportFavoritesXmlScannerTask(getActivity()).execute(data.getStringExtra("scanner_result_key"));
        }
    }

    public void registerFavoritesReceiver() {
        getActivity().registerReceiver(favoritesBroadcastReceiver, new IntentFilter("BROADCAST_ENTITY_ITEM_FAVORITED"));
    }

    public void unregisterFavoritesReceiver() {
        // Android throws when unregistering a receiver that is not registered, so the failure is
        // logged instead of ending the pause with an exception.
        try {
            if (favoritesBroadcastReceiver != null) {
                getActivity().unregisterReceiver(favoritesBroadcastReceiver);
            }
        } catch (Exception e) {
            LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
        }
    }

    public void setListType(DatabaseEntityAliases listType) {
        this.listType = listType;
    }

    private List<Entity> getEntityList() {
        // Queries the markable entity types for the current listType on every call, so each reload
        // sees fresh data.
        return EntityUtils.getMarkableEntitiesKM(getActivity(), listType);
    }
}
