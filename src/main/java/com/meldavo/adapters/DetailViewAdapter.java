/*
 * Presents a detail screen as an expandable list whose groups are section adapters; each
 * MegCursorAdapter also supplies its group's child rows. addGroup registers an adapter under an
 * element position and rebuilds the group order from those positions. Groups therefore appear
 * sorted by position, whatever order they were added in. Group headers depend on the section name:
 * some sections get no visible header, and the rest get a title with either a shaded background or
 * a separator. Child counts, items and views are all delegated to the group's adapter.
 */
package com.meldavo.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.meldavo.R;
import com.meldavo.detailview.DetailViewActionListenerManager;
import com.meldavo.detailview.DetailViewSectionManager;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.utils.ColorUtils;
import com.meldavo.utils.Utils;
import com.meldavo.widget.MegTextView;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class DetailViewAdapter extends BaseExpandableListAdapter {

	private Vector<MegCursorAdapter> groupVector;
	private Vector<MegCardViewAdapter> groupCardVector;
	/**
	 * Section adapters keyed by element position; addGroup rebuilds groupVector from this map.
	 */
	private HashMap<Integer, MegCursorAdapter> detailViewChildAdapters = new HashMap<Integer, MegCursorAdapter>();
	private HashMap<Integer, MegCardViewAdapter> detailViewCardChildAdapters = new HashMap<Integer, MegCardViewAdapter>();
	/**
	 * Passed to each adapter at the moment it is added, so it must be set before addGroup.
	 * Adapters added earlier keep whatever value was set at that time.
	 */
	DetailViewActionListenerManager onClickListenersManager;

	Context context;

	public DetailViewAdapter(Context context) {
		this.context = context;
		groupVector = new Vector<MegCursorAdapter>();
		groupCardVector = new Vector<MegCardViewAdapter>();
	}


	@Override
	public int getGroupCount() {
		return groupVector.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {

		int count = groupVector.get(groupPosition).getCount();

		return count;
	}

	@Override
	public MegCursorAdapter getGroup(int groupPosition) {
		return groupVector.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groupVector.get(groupPosition).getItem(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Builds the id by joining the decimal digits of both positions; for example, group 1 and
		// child 2 give 12.
		return Integer.parseInt("" + groupPosition + childPosition);
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		// A new header view is inflated on every call and convertView is ignored, so no header
		// state carries over between groups.
		View view = View.inflate(parent.getContext(), getGroupLayout(), null);
		String section = getDetailViewSection(groupPosition);
		RelativeLayout layoutGroup = (RelativeLayout) view.findViewById(R.id.layoutGroup);
		MegTextView groupTitle = (MegTextView) view.findViewById(R.id.txtVwGroupTitle);
		ImageView imgVwGroupSeparator = (ImageView) view.findViewById(R.id.imgVwGroupSeparator);

		if (!sectionHasHeader(section)) {
			layoutGroup.setBackgroundResource(R.color.gray);
			layoutGroup.setVisibility(View.GONE);
			groupTitle.setVisibility(View.GONE);
			if (imgVwGroupSeparator != null) {
				imgVwGroupSeparator.setVisibility(View.GONE);
			}
		} else {
			groupTitle.setText(getDetailViewSectionTitle(groupPosition));
			groupTitle.setTextColor(parent.getContext().getResources().getColor(android.R.color.black));
			int bgColorAlpha;
			if (CurrentEventConfigurationProvider.isSectionHeaderShadingEnabled()) {
				int groupPos = groupPosition;
				// With shading on, ColorUtils derives the alpha from the group position and the
				// number of groups without a header, and the separator is hidden. With shading
				// off, the background is fully opaque at 255 and the separator is shown.
				bgColorAlpha = ColorUtils.getGroupBackgroundAlpha(groupPos, getNumberOfAdaptersWithoutSectionHeader());
				imgVwGroupSeparator.setVisibility(View.GONE);
			} else {
				bgColorAlpha = 255;
				imgVwGroupSeparator.setVisibility(View.VISIBLE);
			}

			layoutGroup.setBackgroundDrawable(ColorUtils.getGroupBackground(bgColorAlpha));
		}
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View view = null;
		// The child view comes from the group's own adapter with no convertView or parent, so each
		// child row is built fresh. For ContactDetailAdapter, that means a newly inflated row on
		// each call.
		view = groupVector.get(groupPosition).getView(childPosition, null, null);
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		String section = groupVector.get(groupPosition).getDetailSection();
		// Child rows are selectable only for sections outside this fixed list. The list is not the
		// same as the headerless list in sectionHasHeader; for example, topics and brands keep a
		// header but are not selectable.
		return (!section.equalsIgnoreCase("image") && !section.equalsIgnoreCase("title") && !section.equalsIgnoreCase("topics")
				&& !section.equalsIgnoreCase("rate_me") && !section.equalsIgnoreCase("image_title")
				&& !section.equalsIgnoreCase("header") && !section.equalsIgnoreCase("session_info") && !section.equalsIgnoreCase("brands"));
	}

	public int addGroup(int elementPosition, MegCursorAdapter adapter) {
		adapter.setOnClickListenersManager(onClickListenersManager);
		detailViewChildAdapters.put(elementPosition, adapter);
		// TreeMap sorts by key, so groupVector is rebuilt in ascending element position, and a
		// repeated position replaces the earlier adapter. Example: with keys 0 and 5 present,
		// adding 3 gives the order 0, 3, 5 and returns 1.
		Map<Integer, MegCursorAdapter> treeMap = new TreeMap<Integer, MegCursorAdapter>(detailViewChildAdapters);
		groupVector.clear();
		int groupCardPosition = 0;
		for (Map.Entry<Integer, MegCursorAdapter> adapterItem : treeMap.entrySet()) {
			groupVector.add(adapterItem.getValue());
			if (elementPosition == adapterItem.getKey()) {
				groupCardPosition = groupVector.size() - 1;
			}
		}
		adapter.notifyDataSetChanged();
		notifyDataSetChanged();
		return groupCardPosition;
	}

	public void clearAllChildAdapters() {
		// Only the map is cleared. groupVector keeps the old groups until the next addGroup
		// rebuilds it from the map.
		detailViewChildAdapters.clear();
	}

	public void setOnClickListenersManager(DetailViewActionListenerManager onClickListenersManager) {
		this.onClickListenersManager = onClickListenersManager;

	}

	/**
	 * Counts the headerless groups in the current order; this count feeds the header shading
	 * alpha.
	 */
	private int getNumberOfAdaptersWithoutSectionHeader() {
		int number = 0;
		for (MegCursorAdapter item : groupVector) {
			if (!sectionHasHeader(item.getDetailSection())) {
				number++;
			}
		}
		return number;

	}

	private boolean sectionHasHeader(String section) {

		// Matched case-insensitively; any section not listed here gets a header.
		String[] sectionWithoutHeader = new String[] { "image", "title", "image_title", "rate_me", "header", "share", "session_info", "survey", "feed_header" };

		for (String sectionWithoutHeaderItem : sectionWithoutHeader) {
			if (section.equalsIgnoreCase(sectionWithoutHeaderItem)) {
				return false;
			}
		}

		return true;

	}

	private int getGroupLayout() {
		return R.layout.detail_view_group_expandable;
	}

	private String getDetailViewSectionTitle(int groupPosition) {
		return groupVector.get(groupPosition).getDetailSectionTitle();
	}

	private String getDetailViewSection(int groupPosition) {
		return groupVector.get(groupPosition).getDetailSection();
	}

	private void setLayoutGroupParams(String section, RelativeLayout layoutGroup, MegTextView groupTitle) {

		// Related lists and brands get a gray background and card parameters built with 8 instead
		// of 18. Their title gets margins of 24 dp on the left and 6 dp on the other sides,
		// converted to pixels for this context.
		if (section.equals("related_categories") || section.equals("related_products") || section.equals("related_companies") || section.equals("brands")) {
			layoutGroup.setBackgroundResource(R.color.gray);
			layoutGroup.setLayoutParams(DetailViewSectionManager.getCardViewLayoutParams(section, 8, 0));
			groupTitle.setTextColor(context.getResources().getColor(R.color.km_list_header_font_color));
			RelativeLayout.LayoutParams mrl = (RelativeLayout.LayoutParams) groupTitle.getLayoutParams();
			mrl.setMargins(Utils.dpToPx(24, context), Utils.dpToPx(6, context), Utils.dpToPx(6, context), Utils.dpToPx(6, context));
			groupTitle.setLayoutParams(mrl);
		} else {
			layoutGroup.setLayoutParams(DetailViewSectionManager.getCardViewLayoutParams(section, 18, 0));
		}
	}
}
