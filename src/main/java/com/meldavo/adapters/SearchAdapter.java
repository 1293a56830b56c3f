/*
 * Presents search results as an expandable list whose groups are cursor adapters, one per result
 * category, and whose children are the rows of that adapter. groupVector holds the groups
 * currently shown, in the relative order of the groupOrder list supplied at construction. addGroup
 * and removeGroup change it and notify the list. Child views, counts and items are delegated to
 * the group's own adapter.
 */
package com.meldavo.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;

import java.util.ArrayList;
import java.util.Vector;

public class SearchAdapter extends BaseExpandableListAdapter {

	private Vector<CustomSimpleCursorAdapter> groupVector = new Vector<>();
	/**
	 * Reference order only; a group absent from it gets index -1 in addGroup.
	 */
	private ArrayList<CustomSimpleCursorAdapter> groupOrder;
	
	public SearchAdapter(ArrayList<CustomSimpleCursorAdapter> order) {
		groupOrder = order;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {		
		return groupVector.get(groupPosition).getItem(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Concatenates the two positions as decimal digits: group 2, child 15 gives "215" and the
		// id 215. A concatenation beyond int range throws NumberFormatException.
		String id = ""+groupPosition+childPosition;
		return Integer.parseInt(id);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		// convertView is not passed on, so each child row is built afresh by the group's adapter.
		return groupVector.get(groupPosition).getView(childPosition, null, null);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groupVector.get(groupPosition).getCount();
	}

	@Override
	public Object getGroup(int groupPosition) {
		CustomSimpleCursorAdapter group = groupVector.get(groupPosition);
		return group;
	}

    public CustomSimpleCursorAdapter getGroupAdapter(int i) {
    	return (CustomSimpleCursorAdapter)getGroup(i);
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
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // A new row is inflated on every call, ignoring convertView. Its title is the localized
        // section name followed by the child count, so a group with 4 rows ends in " (4)".
        View rowView = View.inflate(parent.getContext(), R.layout.list_category_expandable, null);
        rowView.findViewById(R.id.list_category_item).setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());

        rowView.setVisibility(View.VISIBLE);
        CustomSimpleCursorAdapter g = (CustomSimpleCursorAdapter) getGroup(groupPosition);
        String title = LocalizationManager.getString(g.getDetailSectionTitle());
        rowView.findViewById(R.id.group_title).setVisibility(View.VISIBLE);
		((TextView) rowView.findViewById(R.id.group_title)).setText(title+" ("+groupVector.get(groupPosition).getCount()+")");
		((TextView) rowView.findViewById(R.id.group_title)).setTextColor(parent.getContext().getResources().getColor(android.R.color.white));

        return rowView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Places g after every shown group that comes before it in groupOrder, appending it at the end.
	 * With order [A, B, C], adding C to [A] appends and gives [A, C]; then B has index 1 and is
	 * inserted, giving [A, B, C]. Both adapters are notified even when g was already present, so
	 * re-adding refreshes counts. Returns g's position.
	 */
	public int addGroup(CustomSimpleCursorAdapter g) {
		if (!groupVector.contains(g)) {
			// A g missing from groupOrder gets -1, and no shown group's index is below -1, so it
			// goes to the front, or is appended when nothing is shown.
			int desiredIndex = groupOrder.indexOf(g);
			int insertIndex = 0;
			while (insertIndex < groupVector.size()
					&& groupOrder.indexOf(groupVector.get(insertIndex)) < desiredIndex) {
				insertIndex++;
			}
			if (insertIndex >= groupVector.size()) {
				groupVector.add(g);
			} else {
				groupVector.insertElementAt(g, insertIndex);
			}
		}
		g.notifyDataSetChanged();
		notifyDataSetChanged();
		return groupVector.indexOf(g);
	}

	public void removeGroup(CustomSimpleCursorAdapter g) {
		// Removing an absent group changes nothing, but the list is still notified.
		groupVector.remove(g);
		notifyDataSetChanged();
	}
}
