/*
 * Adapter for an expandable list of meeting availability sections, where each group is backed by a
 * MeetingsAvailabilityGridViewSectionAdapter that supplies the child rows, items and counts.
 * addGroup files each section under an integer key in a hash map, then rebuilds a vector sorted by
 * ascending key, so a group's list position is the rank of its key. Position 0 is special: its
 * group header is hidden and each of its children is drawn as a column header row with localized
 * labels. Group and child views are inflated fresh on every call rather than reused from
 * convertView.
 */
package com.meldavo.nativenetworking.availability;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.utils.ColorUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class AttendeeMeetingsAvailabilityAdapter extends BaseExpandableListAdapter {

    /**
     * Used only to get the layout inflater for the position 0 header rows.
     */
    Context context;
    /**
     * Section key to adapter. Adding under an existing key replaces the earlier adapter.
     */
    private HashMap<Integer, MeetingsAvailabilityGridViewSectionAdapter> hashMap;
    /**
     * Sorted snapshot of hashMap's values, where the index equals the group position. It is
     * rebuilt on every addGroup.
     */
    private Vector<MeetingsAvailabilityGridViewSectionAdapter> groupVector;

    public AttendeeMeetingsAvailabilityAdapter(Context context) {
        hashMap = new HashMap<>();
        this.context = context;
        groupVector = new Vector<>();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        View view;
        // Every child of group 0 gets the same header row, and how many there are comes from group
        // 0's section adapter count.
        if (groupPosition == 0) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.nn_meetings_availability_header_layout, null);
            TextView time = (TextView) view.findViewById(R.id.txtAvailabilityTop);
            time.setText(LocalizationManager.getString("availability_header_row_top"));
            TextView available = (TextView) view.findViewById(R.id.txtAvailabilityBottom);
            available.setText(LocalizationManager.getString("availability_header_row_bottom"));
        } else {
            // Delegates to the section adapter with null convertView and parent, so the row is
            // always freshly built.
            view = groupVector.get(groupPosition).getView(childPosition, null, null);
        }
        return view;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Joins the two positions as decimal digits. For example, group 1 and child 2 give "12",
        // which parses to 12.
        return Integer.parseInt("" + groupPosition + childPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groupVector.get(groupPosition).getItem(childPosition);
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        return groupVector.get(groupPosition).getCount();
    }

    @Override
    public MeetingsAvailabilityGridViewSectionAdapter getGroup(int groupPosition) {
        return groupVector.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groupVector.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The layout is inflated on every call and convertView is ignored.
        View ret = View.inflate(parent.getContext(), R.layout.detail_view_group_expandable, null);

        RelativeLayout sectionContainer = (RelativeLayout) ret.findViewById(R.id.layoutGroup);
        TextView sectionTitle = (TextView) ret.findViewById(R.id.txtVwGroupTitle);
        ImageView sectionSeparator = (ImageView) ret.findViewById(R.id.imgVwGroupSeparator);

        // Group 0 has no header, but a view must still be returned, so it is inflated and hidden
        // with GONE.
        if (!sectionHasHeader(groupPosition)) {
            sectionContainer.setBackgroundResource(R.color.gray);
            sectionContainer.setVisibility(View.GONE);
            sectionTitle.setVisibility(View.GONE);
            sectionSeparator.setVisibility(View.GONE);
            return ret;
        }

        if (CurrentEventConfigurationProvider.isSectionHeaderShadingEnabled()) {
            // With shading on, the background comes from ColorUtils based on the group position,
            // and the separator line is hidden.
            sectionContainer.setBackgroundDrawable(ColorUtils.getGroupBackground(ColorUtils.getGroupBackgroundAlpha(groupPosition, 1)));

            sectionSeparator.setVisibility(View.GONE);
        } else {
            sectionContainer.setBackgroundResource(R.color.gray);
            sectionSeparator.setVisibility(View.VISIBLE);
        }

        sectionTitle.setText(groupVector.get(groupPosition).getSectionTitle());
        // The title is always white, on either background.
        sectionTitle.setTextColor(parent.getContext().getResources().getColor(android.R.color.white));

        return ret;
    }

    /**
     * Add a group and it's contents to the expandable list adapter
     *
     * @param section Defines the position in the list to insert this item
     * @param adapter The MeetingsAvailabilityGridViewSectionAdapter containing the group information
     */
    public void addGroup(int section, MeetingsAvailabilityGridViewSectionAdapter adapter) {
        // For example, adding sections 5, then 2, then 9 gives positions 0→2, 1→5 and 2→9, so the
        // smallest key becomes the hidden-header group 0.
        hashMap.put(section, adapter);

        Map<Integer, MeetingsAvailabilityGridViewSectionAdapter> map = new TreeMap<>(hashMap);
        // Initialize the group vector
        groupVector.clear();
        for (Map.Entry<Integer, MeetingsAvailabilityGridViewSectionAdapter> entry : map.entrySet()) {
            groupVector.add(entry.getValue());
        }

        // Both the section adapter and this adapter are notified, so the child grid and the
        // expandable list refresh.
        adapter.notifyDataSetChanged();
        notifyDataSetChanged();
    }

    private boolean sectionHasHeader(int groupPosition) {
        // Only position 0 is treated as having no header.
        return groupPosition != 0;
    }
}
