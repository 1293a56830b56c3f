/*
 * Wraps a single inner grid of time toggles as a one-row list item, so a whole day's grid can sit
 * in a scrolling list of sections. The inner grid adapter is created on first inflation and is
 * handed the same blocked list, so toggles there update the list held by this adapter's caller.
 * Its height is fixed in code from the item count and a column count based on screen width.
 */
package com.meldavo.nativenetworking.availability;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.R;

import java.util.ArrayList;

public class MeetingsAvailabilityGridViewSectionAdapter extends BaseAdapter {
    private Context context;
    private final ArrayList<AvailableTime> availableTimesList;
    private ArrayList<AvailableTime> blockedTimesList = new ArrayList<>();
    private GridView gridview;
    private String sectionTitle;


    public MeetingsAvailabilityGridViewSectionAdapter(Context context, ArrayList<AvailableTime> availableTimesList, ArrayList<AvailableTime> blockedTimesList) {
        this.context = context;
        this.availableTimesList = availableTimesList;
        // Stored by reference and passed on to the inner adapter unchanged; a null here makes the
        // inner adapter use its own empty list.
        this.blockedTimesList = blockedTimesList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater gridInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The grid is built only on first inflation; a recycled view is reused with the adapter it
        // already has.
        if (convertView == null) {
            convertView = gridInflater.inflate(R.layout.nn_meetings_availability_gridview_layout, null);
            gridview = (GridView) convertView.findViewById(R.id.gridView);
            MeetingsAvailabilityGridViewAdapter meetingsAvailabilityGridViewAdapter = new MeetingsAvailabilityGridViewAdapter(context, availableTimesList, this.blockedTimesList);
            gridview.setAdapter(meetingsAvailabilityGridViewAdapter);

            setGridViewHeight();
        }

        return convertView;
    }

    @Override
    public int getCount() {
        // Always a single row: the whole section is one grid.
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void setSectionTitle(String sectionTitle) {
        this.sectionTitle = sectionTitle;
    }

    public String getSectionTitle() {
        return sectionTitle;
    }

    /**
     * Height in pixels is rows times 48dp plus 20dp gaps between rows. With 7 slots, 2 columns and
     * density 2: ceil(3.5) = 4 rows, 4*96 + 3*40 = 504 px.
     */
    private void setGridViewHeight() {
        int numberOfColumns = getNumberOfColumns();

        final float scale = context.getResources().getDisplayMetrics().density;
        float buttonHeight = 48 * scale;
        float verticalPadding = 20 * scale;

        int listAdapterCount = gridview.getAdapter().getCount();
        int numberOfRows = (numberOfColumns != 0) ? (int)Math.ceil(listAdapterCount / (double)numberOfColumns) : listAdapterCount;
        float totalHeight = (numberOfRows * buttonHeight) + (verticalPadding * (numberOfRows - 1));

        gridview.getLayoutParams().height = Math.round(totalHeight);
    }

    /**
     * Counts how many 100dp buttons fit across the screen, halves that and uses at least 2. At
     * 1440 px and density 2: 1440/200 = 7.2, cut to 7, halved with integer division to 3. The
     * context must be a FragmentActivity or the cast throws.
     */
    private int getNumberOfColumns() {
        final float scale = context.getResources().getDisplayMetrics().density;
        float buttonWidthDp = 100 * scale;

        int deviceWidthPx = ((FragmentActivity)context).getWindowManager().getDefaultDisplay().getWidth();

        int numberOfColumns = (int)(deviceWidthPx / buttonWidthDp) / 2;

        if (numberOfColumns == 0 || numberOfColumns == 1) {
            numberOfColumns = 2;
        }

        return numberOfColumns;
    }
}
