/*
 * Shows one attendee's detail screen as an expandable list. Each group is a section backed by its
 * own MegCursorAdapter, and each child is a row from that adapter. Callers register section
 * adapters with addGroup under an ordering index. The adapter keeps them in a map and rebuilds a
 * position-ordered vector from it, which every count, item and view lookup reads. Each section's
 * getDetailSection string decides whether its header is drawn and whether its rows can be
 * selected.
 */
package com.meldavo.nativenetworking.detail_view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.meldavo.R;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.widget.MegTextView;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class AttendeeDetailViewAdapter extends BaseExpandableListAdapter
{

    /**
     * Section adapters keyed by the index passed to addGroup; groupVector is rebuilt from this
     * map.
     */
    private HashMap<Integer, MegCursorAdapter> hashMap = new HashMap<>();
    /**
     * Section adapters in ascending index order; list group positions index into this vector.
     */
    private Vector<MegCursorAdapter> groupVector;


    private Context context;

    /**
     * Set by the constructor and replaced by setAttendee.
     */
    String attendeeUuid;

    public AttendeeDetailViewAdapter(Context context, String uuid)
    {
        super();
        this.attendeeUuid = uuid;
        this.context = context;
        groupVector = new Vector<>();
    }

    @Override public int getGroupCount()
    {
        return groupVector.size();
    }

    @Override public int getChildrenCount(int groupPosition)
    {
        // A group's child count is the row count of its section adapter.
        return groupVector.get(groupPosition).getCount();
    }

    @Override public MegCursorAdapter getGroup(int groupPosition)
    {
        return groupVector.get(groupPosition);
    }

    @Override public Object getChild(int groupPosition, int childPosition)
    {
        return groupVector.get(groupPosition).getItem(childPosition);
    }

    @Override public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override public long getChildId(int groupPosition, int childPosition)
    {
        // Joins the decimal digits of both positions, so group 2 child 5 gives the id 25 and group
        // 1 child 12 gives 112.
        return Integer.parseInt("" + groupPosition + childPosition);
    }

    @Override public boolean hasStableIds()
    {
        // Ids are derived from positions, which shift when addGroup reorders the sections.
        return false;
    }

    @Override public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        // Rows in image, note, title, topic, rating, brand, button and tag sections are
        // display-only; matching ignores case, and rows in any other section are selectable.
        String section =groupVector.get(groupPosition).getDetailSection();
        return !(section.equalsIgnoreCase("image")
                || section.equalsIgnoreCase("note")
                || section.equalsIgnoreCase("title")
                || section.equalsIgnoreCase("topics")
                || section.equalsIgnoreCase("rate_me")
                || section.equalsIgnoreCase("image_title")
                || section.equalsIgnoreCase("brands")
                || section.equalsIgnoreCase("ImageAndTitle")
                || section.equalsIgnoreCase("NetworkingButtons")
                || section.equalsIgnoreCase("Tags"));
    }

    @Override public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        // A fresh group layout is inflated on each call, and convertView is not reused.
        convertView = View.inflate(parent.getContext(),R.layout.detail_view_group_expandable, null);
        RelativeLayout layout = (RelativeLayout)convertView.findViewById(R.id.layoutGroup);
        MegTextView txtVw = (MegTextView)convertView.findViewById(R.id.txtVwGroupTitle);
        ImageView imageView = (ImageView)convertView.findViewById(R.id.imgVwGroupSeparator);
        String detailSection = groupVector.get(groupPosition).getDetailSection();
        // Headerless sections still return a view, but with the layout, title and separator hidden
        // so the group takes no visible space.
        if(!sectionHasHeader(detailSection)){
            layout.setBackgroundResource(R.color.gray);
            layout.setVisibility(View.GONE);
            txtVw.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            return convertView;
        }
        // With header shading enabled the separator image is hidden; otherwise it is shown.
        if (CurrentEventConfigurationProvider.isSectionHeaderShadingEnabled())
        {
            imageView.setVisibility(View.GONE);
        }
        else {
            imageView.setVisibility(View.VISIBLE);
        }
        layout.setBackgroundResource(R.color.gray);
        txtVw.setText(groupVector.get(groupPosition).getDetailSectionTitle());

        return convertView;
    }

    @Override public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        // Child rows come straight from the section adapter's getView, with no recycled view and
        // no parent.
        return groupVector.get(groupPosition).getView(childPosition, null, null);
    }

    /**
     * Image, title, button and combined image-title sections have no header; the check ignores
     * case.
     */
    private boolean sectionHasHeader(String currentSection){
        return !(currentSection.equalsIgnoreCase("image")
                || currentSection.equalsIgnoreCase("title")
                || currentSection.equalsIgnoreCase("NetworkingButtons")
                || currentSection.equalsIgnoreCase("image_title")
                || currentSection.equalsIgnoreCase("ImageAndTitle"));
    }
    /**
     * Counts the sections in groupVector for which sectionHasHeader is false.
     */
    private int getNumberOfAdaptersWithoutSectionHeader(){

        int counter = 0;
        for(MegCursorAdapter adapter: groupVector){
           if(!sectionHasHeader(adapter.getDetailSection())){
               counter++;
           }
        }
        return counter;

    }

    public void addGroup(int index, MegCursorAdapter adapter){

        // Reusing an index replaces the adapter already stored under it.
        this.hashMap.put(index, adapter);

        // sort the groups by their index
        Map<Integer, MegCursorAdapter> map = new TreeMap<>(this.hashMap);

        // TreeMap iterates keys in ascending order, so indexes 5, 1 and 3 added in that order
        // yield the group order 1, 3, 5; the vector is cleared first so no adapter appears twice.
        groupVector.clear();
        for(Map.Entry<Integer, MegCursorAdapter> entry: map.entrySet()){

            this.groupVector.add(entry.getValue());

        }
        // Both the new section's adapter and this list are told to refresh, so the rebuilt order
        // and the new rows get drawn.
        adapter.notifyDataSetChanged();
        this.notifyDataSetChanged();

    }

    public void removeGroup(int index){
        // Only the map entry is dropped; groupVector still holds the adapter until the next
        // addGroup rebuilds it from the map.
        hashMap.remove(index);
    }

    public void setAttendee(String networkingAttendeeId) {
        this.attendeeUuid = networkingAttendeeId;

        // A null id only clears the stored id and triggers no query.
        if (networkingAttendeeId != null)
        {
            Attendee attendee = AttendeeQueries.getInstance(context).retrieveAttendeeWithDetails(networkingAttendeeId);
            // The list refreshes only when the stored attendee exists and its details were already
            // fetched; otherwise nothing is redrawn.
            if (attendee != null && attendee.isDetailsFetched())
            {
                this.notifyDataSetChanged();
            }
        }
    }
    public Context getContext(){
        return context;
    }
}
