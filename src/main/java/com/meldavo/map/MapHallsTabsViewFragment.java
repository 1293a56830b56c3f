/*
 * Shows one tab per map hall and, for the selected hall, a booth list limited to the booths
 * located there. Halls come from a cursor loader with id 3, restarted on each resume and bound to
 * the tab buttons by a SimpleCursorAdapter that shows LOCATION.ROW_TOP. getFragment reads the
 * chosen row's location uuid and patches each query provider of a new booth list fragment with
 * joins. The meglink travels in the arguments bundle so that getFragment can pass it to the list
 * factory.
 */
package com.meldavo.map;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.meldavo.R;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.generated.EntityColumns.BOOTH;
import com.meldavo.database.generated.EntityColumns.BOOTH_LOCATION;
import com.meldavo.database.generated.EntityColumns.LOCATION;
import com.meldavo.database.generated.EntityColumns.TRACK;
import com.meldavo.detailview.TabsViewFragment;
import com.meldavo.listview.ListViewFragment;
import com.meldavo.listview.ListViewFragmentFactory;
import com.meldavo.main.OnCreateBottomBarListener;
import com.meldavo.utils.MeglinkUtils;

public class MapHallsTabsViewFragment extends TabsViewFragment implements LoaderManager.LoaderCallbacks<Cursor>, OnCreateBottomBarListener
{
    /**
     * Arguments key for the meglink, written in newInstance and read back in getFragment.
     */
    private static String MEGLINK_BUNDLE = "meglink";

    private SimpleCursorAdapter adapter;
    private CustomSimpleCursorAdapter floorAdapter;

    private String title;
    private String meglink;

    String query = null;

    /**
     * Reuses any existing arguments bundle and adds the meglink to it, besides passing the meglink
     * to setFragmentMegLink.
     */
    public static MapHallsTabsViewFragment newInstance(String meglink)
    {
        MapHallsTabsViewFragment fragment = new MapHallsTabsViewFragment();

        fragment.setFragmentMegLink(meglink);

        Bundle args = fragment.getArguments();
        if(args == null)
        {
            args = new Bundle();
        }
        args.putString(MEGLINK_BUNDLE, meglink);
        fragment.setArguments(args);

        return fragment;
    }

    public void setFloorAdapter(CustomSimpleCursorAdapter floorAdapter)
    {
        this.floorAdapter = floorAdapter;
    }
    
    public void setQuery(String query)
    {
        this.query = query;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // The tab adapter starts with no cursor and is handed to the tab host before
        // super.onActivityCreated runs; rows arrive in onLoadFinished. Each row's ROW_TOP is bound
        // to the radio view of the tab button layout.
        adapter = new SimpleCursorAdapter(getActivity(), R.layout.detail_view_tab_button, null, new String[]{LOCATION.ROW_TOP}, new int[]{R.id.radio}, 0);
        setTabsAdapter(adapter);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // restartLoader discards any earlier load, so the halls are queried again each time the
        // fragment resumes; the same id 3 is destroyed in onDestroyView.
        getLoaderManager().restartLoader(3, null, MapHallsTabsViewFragment.this);
        getActivity().setTitle(MeglinkUtils.getTitleForEntity(DatabaseEntityAliases.MAP, title));
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onDestroyView()
    {
        getLoaderManager().destroyLoader(3);
        super.onDestroyView();
    }

    /**
     * Builds the content for one tab. The adapter's item is its cursor moved to that position, and
     * the hall's LOCATION.UUID is read from it.
     */
    @Override
    protected Fragment getFragment(int position)
    {
        //Get the selected radio button record
        Cursor cursor = (Cursor) adapter.getItem(position);

        if(getArguments() != null)
        {
            meglink = getArguments().getString(MEGLINK_BUNDLE);
        }


        //Get the fragment using the selected record
        ListViewFragment lvf = (ListViewFragment) ListViewFragmentFactory.getListViewFragment(getActivity(), DatabaseEntityAliases.BOOTH, null, true, meglink);

        String boothLocationTableName = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.BOOTH_LOCATION);
        String boothTableName = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.BOOTH);

        String locationId = cursor.getString(cursor.getColumnIndex(LOCATION.UUID));

        String trackTable = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.TRACK);

        //Creates a join that limits the booths to the selected location
        for(CustomSimpleCursorAdapter adp: lvf.getQueryProviderVector())
        {
            // Each provider gets a left join to the track table on BOOTH.TRACK_UUID, so booths
            // without a track still appear. It also gets an inner join to booth_location that
            // needs a row pairing the booth with the selected location uuid, which drops booths
            // not in that hall. A booth linked to several halls appears in each of their tabs.
            adp.getQueryProvider().join =
                    " left join " + trackTable + " on "
                            + boothTableName
                            + "." + BOOTH.TRACK_UUID
                            + "=" + trackTable
                            + "." + TRACK.UUID + " "
                            + " join " + boothLocationTableName
                            + " on " + boothLocationTableName
                            + "." + BOOTH_LOCATION.BOOTH
                            + " = " + boothTableName
                            + "." + BOOTH.UUID
                            + " and " + boothLocationTableName + "." + BOOTH_LOCATION.LOCATION
                            + "='" + locationId + "'";
        }

        //Return it
        return lvf;
    }

    /**
     * Does nothing, so the tab adapter keeps its last cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {

    }

    /**
     * The loader id is not checked; any id gets the map halls query.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int _id, Bundle bundle)
    {
        return DBQueriesProvider.getMapHallsQuery().toCursorLoader(getActivity());
    }

    /**
     * changeCursor swaps in the new halls and closes the old cursor, and then the tab host is told
     * the data changed.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor newCursor)
    {
        adapter.changeCursor(newCursor);
        notifyDatasetChanged();
    }

    /**
     * Clears the left icon with resource 0, shows an enabled location action on the right, and
     * shows the spinner disabled; returning true reports the bar as set up.
     */
    @Override
    public boolean onCreateBottomBar(View view)
    {
        ImageButton left = (ImageButton)view.findViewById(R.id.bottomActionLeftIcon);
        ImageButton right = (ImageButton)view.findViewById(R.id.bottomActionRightIcon);

        left.setImageResource(0);
        right.setImageResource(R.drawable.action_location);
        right.setEnabled(true);

        Spinner spinner = (Spinner) view.findViewById(R.id.bottomActionBarSpinner);
        spinner.setVisibility(View.VISIBLE);
        spinner.setEnabled(false);

        return true;
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId)
    {
        return false;
    }

    /**
     * Stores the title after passing it through MeglinkUtils.getTitleForEntity for the map alias;
     * onResume passes the stored value through the same call again when it sets the activity
     * title.
     */
    @Override
    public void setTitle(String title)
    {
        this.title = MeglinkUtils.getTitleForEntity(DatabaseEntityAliases.MAP, title);
    }

    @Override
    public boolean onBottomBarItemClick(int view)
    {
        return false;
    }

    @Override
    public boolean onBottomBarSpinnerItemSelected(int position)
    {
        return true;
    }
}
