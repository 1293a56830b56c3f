/*
 * Flattens a cursor of section rows (label, announced item count, ETag) into one scrolling list in
 * which every section with a positive count gets a header row followed by its attendee rows. Each
 * section's attendee rows come from a separate cursor supplied through changeSectionCursor; the
 * adapter keeps those cursors, per-section counts and section indexes in maps keyed by label, and
 * closes any cursor it replaces. getView maps a flat position to a section and offset through one
 * shared, reused AttendeeSectionInfo, then binds a header, a filled attendee cell, or a loading or
 * failed placeholder. While binding, it asks the observer to refresh or load sections whose
 * content is missing. Totals are cached and marked stale with -1 after every cursor change, then
 * recomputed lazily.
 */
package com.meldavo.nativenetworking.list;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.map.navigation.favorites.FavoritesNavigationUtils;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.meeting.MeetingsManager;
import com.meldavo.nativenetworking.tags.TagsManager;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.MatchingScoreUtils;
import com.meldavo.utils.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Adapter used to bring up sectioned list at attendee screen
 */
@Deprecated
public class AttendeeSectionAdapter extends BaseAdapter {

    private FragmentActivity fragmentActivity;

    private ImageLoader imageLoader;

    private LayoutInflater inflater;

    /**
     * Receives refresh and load requests from isSectionContentWillBeAvailable; when it is null no
     * request is made and missing rows show the failed placeholder.
     */
    private OnSectionRefreshRequiredObserver onSectionRefreshRequiredObserver;

    /**
     * One row per section; it is walked from the first row on every position lookup, so its
     * current position carries no meaning between calls.
     */
    private Cursor sectionCursor;
    /**
     * Column positions inside sectionCursor, re-read on every swap of that cursor.
     */
    private int SECTION_COLUMN_INDEX_LABEL;
    private int SECTION_COLUMN_INDEX_ITEM_COUNT;
    private int SECTION_COLUMN_INDEX_ETAG;

    /**
     * Attendee cursors per section label; a section without an entry renders placeholders for its
     * rows.
     */
    private Map<String, Cursor> sectionCursorMap;

    /**
     * Rows each section occupies below its header; a value of zero or less hides the whole
     * section, header included.
     */
    private Map<String, Integer> sectionItemCountMap;

    /**
     * Row index of each label inside sectionCursor, counting empty sections too, so it can be
     * passed to moveToPosition.
     */
    private Map<String, Integer> sectionIndexMap;

    /**
     * Single mutable lookup result shared by getView, getItemId and the observer check; it always
     * describes the last position resolved.
     */
    private AttendeeSectionInfo sectionInfo;

    /**
     * Labels of sections currently on screen, rebuilt from the ListView's children; a section's
     * first appearance here triggers a refresh request for it.
     */
    private Set<String> visibleSectionsSet;

    /**
     * Both layouts also serve as view-tag keys for their holders, so a recycled view carrying the
     * other type's holder is inflated afresh.
     */
    private final int sectionLayout;
    private final int childLayout;

    /**
     * When set, section sizes are the real cursor counts only; otherwise the larger of cursor
     * count and announced count is used.
     */
    private boolean searchOn;

    /**
     * In a favorites list, rows without data are hidden and sections with no children are not
     * drawn.
     */
    private boolean isFavoritesList;

    /**
     * These two values must stay in the range 0 to getViewTypeCount() - 1, as ListView requires of
     * view types.
     */
    private final int ITEM_VIEW_TYPE_SECTION = 0;
    private final int ITEM_VIEW_TYPE_CHILD = 1;

    /**
     * -1 marks a stale value; getCount recomputes it on demand.
     */
    private int totalItemCount = -1;
    private int totalChildItemCount = -1;

    public AttendeeSectionAdapter(FragmentActivity fragmentActivity, Cursor sectionCursor, int sectionLayout, int childLayout,
                                  OnSectionRefreshRequiredObserver onSectionRefreshRequiredObserver) {

        this.fragmentActivity = fragmentActivity;
        this.sectionCursorMap = new HashMap<String, Cursor>();
        this.sectionItemCountMap = new HashMap<String, Integer>();
        this.sectionIndexMap = new HashMap<String, Integer>();
        this.sectionInfo = new AttendeeSectionInfo();
        this.sectionLayout = sectionLayout;
        this.childLayout = childLayout;

        this.inflater = LayoutInflater.from(fragmentActivity);
        this.onSectionRefreshRequiredObserver = onSectionRefreshRequiredObserver;
        this.visibleSectionsSet = new HashSet<String>();

        // The constructor has no previous cursor, so the returned one is ignored.
        swapAllSectionsCursor(sectionCursor);

    }

    @Override
    public int getViewTypeCount() {
        // Header and attendee rows use different layouts, so ListView recycles them in separate
        // pools.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // This lookup must come first: isSectionContentWillBeAvailable below reads the shared
        // sectionInfo that it fills for this position.
        final AttendeeSectionInfo item = getItemUsingMemoryOptimization(position);

        View finalView = null;
        View convertViewFinal = convertView;

        boolean willReplace = false;

        // This check runs for every row, headers included, so binding any visible row can ask the
        // observer to refresh its section.
        final boolean sectionContentWillBeAvailable = isSectionContentWillBeAvailable();
        final boolean canDisplaySectionView = canDisplaySectionView(item);

        if (item.getViewType() == ITEM_VIEW_TYPE_SECTION) {

            if (canDisplaySectionView) {
                ((ListView) parent).setDividerHeight(Utils.dpToPx(1, fragmentActivity));

                finalView = getSectionView(item, convertViewFinal, parent);
                willReplace = true;
            } else {
                // Temporarily disable group view
                // by setting divider height zero
                ((ListView)parent).setDividerHeight(0);
            }
        }

        if (item.getViewType() == ITEM_VIEW_TYPE_CHILD) {
            finalView = getChildView(item, convertViewFinal, parent, sectionContentWillBeAvailable);
        }

        // A header that may not be drawn, or a row of no known type, still needs a view; an
        // unbound header layout is inflated.
        if(finalView == null) {
            finalView = inflater.inflate(sectionLayout, parent, false);
        }

        if(finalView != null) {
            // The label tag lets updateVisibleSections find out which sections are on screen from
            // the ListView's children alone.
            finalView.setTag(R.id.lblListHeader, item.getSectionLabel());
        }

        // The visible set is rebuilt from the list before this row's label is added, because this
        // view may not yet be attached.
        if(willReplace || !visibleSectionsSet.contains(item.getSectionLabel())) {
            updateVisibleSections((ListView)parent);
            visibleSectionsSet.add(item.getSectionLabel());
        }

        return finalView;
    }

    /**
     * Replaces the section list, recomputes per-section counts against the attendee cursors
     * already held, and closes the previous section cursor.
     */
    public void changeAllSectionsCursor(Cursor cursor) {
        final int oldCount = this.totalItemCount;

        final Cursor oldCursor = swapAllSectionsCursor(cursor);
        if (oldCursor != null) {
            oldCursor.close();
        }

        // This discards the total computed during the swap; getCount rebuilds it from
        // sectionItemCountMap.
        invalidateSize();
        super.notifyDataSetChanged();
    }

    /**
     * Installs the attendee cursor for one section, closing the one it replaces; a null cursor
     * drops the section's data and leaves a count of zero while searching.
     */
    public void changeSectionCursor(String sectionLabel, Cursor cursor) {
        int oldCount = 0;
        int newCount = 0;

        if (cursor != null && !cursor.isClosed()) {
            newCount = cursor.getCount();
        }

        oldCount = sectionItemCountMap.get(sectionLabel);

        // Example: announced count 50 and a cursor holding 20 rows gives 50 rows, where rows 21 to
        // 50 show placeholders until more data arrives; during search the count stays 20.
        if (!isSearchOn()) {
            Integer index = sectionIndexMap.get(sectionLabel);

            int itemsCount = 0;

            // Use the item count announced by the section cursor if it is larger
            if (index != null && sectionCursor != null && !sectionCursor.isClosed() && index < sectionCursor.getCount()) {
                if (sectionCursor.moveToPosition(index)) {
                    itemsCount = sectionCursor.getInt(SECTION_COLUMN_INDEX_ITEM_COUNT);
                }
            }

            newCount = Math.max(itemsCount, newCount);

        }

        // The adapter owns cursors passed in, so the one replaced is closed here.
        final Cursor oldCursor = swapSectionCursor(sectionLabel, cursor);
        if (oldCursor != null) {
            oldCursor.close();
        }

        // The count is stored only when it changed; the cached row is always reset and the list
        // refreshed, since the section cursor was replaced.
        if (newCount != oldCount) {
            sectionItemCountMap.put(sectionLabel, newCount);
        }
        invalidateSize();
        super.notifyDataSetChanged();
    }

    /**
     * Sums one header plus the children for every section with a positive count; for example,
     * counts 2, 0 and 3 give 3 + 0 + 4 = 7 rows.
     */
    public int getCount() {

        if (totalItemCount < 0)
            countTotalItems();

        return totalItemCount;
    }

    public int getChildCount() {

        if (totalChildItemCount < 0)
            updateSectionCount();

        return totalChildItemCount;
    }

    /**
     * Resolves the position through the shared lookup, so this also moves sectionInfo to that
     * position.
     */
    public int getItemViewType(int position) {
        final AttendeeSectionInfo sectionInfo = getItemUsingMemoryOptimization(position);

        return sectionInfo.getViewType();
    }

    /**
     * Returns a clone because the shared instance is overwritten by the next lookup.
     */
    public AttendeeSectionInfo getItem(int position) {
        final AttendeeSectionInfo sectionInfo = getItemUsingMemoryOptimization(position);

        return sectionInfo.clone();
    }

    public boolean hasStableIds() {
        return false;
    }

    /**
     * Sum of the cursor's hash, the section offset, and the offset and flat position within it;
     * rows of a section with no cursor, headers included, all get 0.
     */
    public long getItemId(int position) {
        final AttendeeSectionInfo sectionInfo = getItemUsingMemoryOptimization(position);

        long itemId = 0;

        if (sectionInfo.getChildCursor() != null) {
            int cursorHashCode = sectionInfo.getChildCursor().hashCode();
            int topCount = sectionInfo.getTopCount();
            int decodedPosition = sectionInfo.getDecodedPosition();
            int originalPosition = sectionInfo.getOriginalPosition();

            itemId = cursorHashCode + topCount + decodedPosition + originalPosition;
        }

        return itemId;
    }

    /**
     * Walks sections in cursor order, adding 1 + count per non-empty section until the position
     * falls inside one. Example: counts A=2, B=0, C=3; positions 0 to 2 are A, topCount becomes 3,
     * B is skipped, and position 5 lands in C with decoded position 2, a child, and section index
     * 2.
     */
    private AttendeeSectionInfo getItemUsingMemoryOptimization(int position) {

        // A repeat lookup of the same position is answered from the cache only while a child
        // cursor is known; otherwise the walk runs again in case data arrived.
        if (sectionInfo.getOriginalPosition() == position && sectionInfo.getChildCursor() != null) {
            // Optimisation: Avoid executing same logic
            return sectionInfo;
        }

        int sectionIndex = 0;
        int topCount = 0;

        // If we have a cursor to work with and it is fresh
        if (sectionCursor != null && !sectionCursor.isClosed()) {

            if (sectionCursor.moveToFirst()) {
                do {
                    String sectionLabel = sectionCursor.getString(SECTION_COLUMN_INDEX_LABEL);
                    int itemCount = sectionItemCountMap.get(sectionLabel);

                    // Sections with no rows occupy no positions, but sectionIndex still advances
                    // so it keeps matching the cursor row.
                    if (itemCount > 0) {
                        final int totalCount = 1 + itemCount + topCount;
                        if (totalCount > position) {
                            sectionInfo.setOriginalPosition(position);
                            sectionInfo.setDecodedPosition(position - topCount);
                            sectionInfo.setViewType(sectionInfo.getDecodedPosition() == 0 ? ITEM_VIEW_TYPE_SECTION : ITEM_VIEW_TYPE_CHILD);
                            sectionInfo.setSectionLabel(sectionLabel);
                            sectionInfo.setChildCursor(sectionCursorMap.get(sectionInfo.getSectionLabel()));
                            sectionInfo.setTopCount(topCount);
                            sectionInfo.setSectionIndex(sectionIndex);
                            break;
                        }

                        topCount = totalCount;
                    }
                    sectionIndex++;
                } while (sectionCursor.moveToNext());
            }

        }


        // A position past the last row, or a missing section cursor, leaves sectionInfo as the
        // previous lookup set it.
        return sectionInfo;
    }

    /**
     * Binds a header: a gray background with the section label in the event font color.
     */
    private View getSectionView(AttendeeSectionInfo info, View convertView, ViewGroup parent) {
        SectionViewHolder sectionViewHolder = null;
        View view = convertView;
        // A holder is created only when the recycled view lacks one under the section layout key.
        if (convertView == null || convertView.getTag(sectionLayout) == null) {
            sectionViewHolder = new SectionViewHolder();
            view = inflater.inflate(sectionLayout, parent, false);

            sectionViewHolder.lblListHeader = (TextView) view.findViewById(R.id.lblListHeader);

            view.setTag(sectionLayout, sectionViewHolder);
        } else {
            sectionViewHolder = (SectionViewHolder) convertView.getTag(sectionLayout);
        }

        String header = info.getSectionLabel();
        view.setBackgroundResource(R.color.gray);
        sectionViewHolder.lblListHeader.setText(header);
        sectionViewHolder.lblListHeader.setTextColor(CurrentEventConfigurationProvider.getEventFontColor());

        return view;
    }

    /**
     * Binds an attendee row, or, when its cursor row is missing, a placeholder chosen by
     * contentWillBeAvailable.
     */
    private View getChildView(AttendeeSectionInfo info, View convertView, ViewGroup parent, boolean contentWillBeAvailable) {
        ChildViewHolder innerHolder = null;
        View view = convertView;
        if (convertView == null || convertView.getTag(childLayout) == null) {
            innerHolder = new ChildViewHolder();
            view = inflater.inflate(childLayout, parent, false);

            innerHolder.niv = (NetworkImageView) view.findViewById(R.id.image);

            innerHolder.loadingBackground =  view.findViewById(R.id.loadingBackground);
            innerHolder.loadingIndicator = view.findViewById(R.id.loadingIndicator);
            innerHolder.txtLoading = (TextView) view.findViewById(R.id.txtLoading);
            innerHolder.layoutLoading = view.findViewById(R.id.layoutLoading);
            innerHolder.layoutLoadingFailed = view.findViewById(R.id.layoutLoadingFailed);
            innerHolder.layoutCell = view.findViewById(R.id.layoutCell);

            view.setTag(childLayout, innerHolder);
        } else {
            innerHolder = (ChildViewHolder) convertView.getTag(childLayout);
        }

        final Cursor keyCursor = info.getChildCursor();
        // The loading text is set on every bind, so a language change shows on recycled views.
        innerHolder.txtLoading.setText(LocalizationManager.getString("attendee_cell_loading"));

        /*
         * Here the logic is the following: if there is cursor available -
         * finally proceed to filling in rest of view data if there is no cursor
         * available, then two states of UI possible : cursor is restoring right
         * now - then show loading background and don't show any error cursor has
         * failed to restore - then show loading background and error message
         */
        if (keyCursor != null && keyCursor.moveToPosition(info.getDecodedPosition() - 1)) {
            // Decoded position 0 is the header, so the first child reads cursor row 0, which is
            // decoded position minus one.
            view.setVisibility(View.VISIBLE);
            setupAttendeeListItem(fragmentActivity, view, keyCursor, innerHolder.niv, getImageLoader(),
                    FavoritesNavigationUtils.getFavoritesOnClickListener());
        } else if (!isFavoritesList()) {
            // True from the observer means data is on its way, so a loading cell in the event
            // primary color is shown; false shows the gray cell with the failure layout.
            if (contentWillBeAvailable) {
                // No content yet available, please proceed
                final int foregroundColor = CurrentEventConfigurationProvider.getEventPrimaryColor();

                innerHolder.loadingBackground.setBackgroundColor(foregroundColor);
                innerHolder.loadingIndicator.setVisibility(View.VISIBLE);
                innerHolder.txtLoading.setVisibility(View.VISIBLE);

                innerHolder.layoutLoading.setVisibility(View.VISIBLE);
                innerHolder.layoutLoadingFailed.setVisibility(View.GONE);
                innerHolder.layoutCell.setVisibility(View.GONE);
                innerHolder.niv.setVisibility(View.GONE);
            } else {
                // No content will be ever available, something gone wrong
                innerHolder.loadingBackground.setBackgroundColor(0xFF777777);
                innerHolder.loadingIndicator.setVisibility(View.VISIBLE);
                innerHolder.txtLoading.setVisibility(View.GONE);

                innerHolder.layoutLoading.setVisibility(View.VISIBLE);
                innerHolder.layoutLoadingFailed.setVisibility(View.VISIBLE);
                innerHolder.layoutCell.setVisibility(View.GONE);
                innerHolder.niv.setVisibility(View.GONE);
            }
        } else {
            // Favorites lists show no placeholders; rows without data are hidden.
            view.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Must follow every cursor or count change: it drops the cached lookup and marks both totals
     * stale.
     */
    private void invalidateSize() {
        sectionInfo.clear();
        this.totalItemCount = -1;
        this.totalChildItemCount = -1;
    }

    /**
     * Reads only the cached per-section counts; no cursor is touched here.
     */
    private void countTotalItems() {
        int total = 0;

        Set<String> keySet = sectionItemCountMap.keySet();
        for (String key : keySet) {
            Integer itemCount = sectionItemCountMap.get(key);
            if (itemCount > 0) {
                total += 1 + itemCount;
            }
        }

        this.totalItemCount = total;
    }

    /**
     * Asks the observer whether content of the current section will become available,
     * requesting a refresh or a load of the section where needed
     * @return true if the section content is expected to become available
     */
    private boolean isSectionContentWillBeAvailable() {
        boolean contentWillBeAvailable = false;

        // Uses the section index from the lookup done for the current row, so it reports on that
        // row's section.
        if (sectionCursor != null && !sectionCursor.isClosed() && sectionCursor.moveToPosition(sectionInfo.getSectionIndex())) {

            String sectionLabel = sectionCursor.getString(SECTION_COLUMN_INDEX_LABEL);

            if (onSectionRefreshRequiredObserver != null) {
                String etag = sectionCursor.getString(SECTION_COLUMN_INDEX_ETAG);
                if (TextUtils.isEmpty(etag) || !visibleSectionsSet.contains(sectionLabel)) {
                    // Either there is no etag - this branch will get there every time
                    // Or there is an etag, but the current section is not yet seen
                    contentWillBeAvailable = onSectionRefreshRequiredObserver.onSectionRefreshRequired(sectionLabel, etag);
                } else {
                    // There is an etag and the section has been seen before
                    contentWillBeAvailable = true;
                    // The section is known and tagged, but its rows cannot be read without an open
                    // cursor, so only a load is requested and not a refresh.
                    if (sectionInfo.getChildCursor() == null || sectionInfo.getChildCursor().isClosed()) {
                        // We do not have a cursor reference for it
                        onSectionRefreshRequiredObserver.onSectionRequired(sectionLabel);
                    }
                }
            }
        }

        return contentWillBeAvailable;
    }

    /**
     * Clears and refills the set from the tags of the list's current children; a child without the
     * tag adds null.
     */
    private void updateVisibleSections(ListView listView) {
        visibleSectionsSet.clear();

        int visibleCount = listView.getChildCount();

        for(int i = 0; i < visibleCount; i++) {
            View visibleView = listView.getChildAt(i);

            String sectionLabel = (String)visibleView.getTag(R.id.lblListHeader);

            visibleSectionsSet.add(sectionLabel);
        }
    }

    /**
     * Returns the previous cursor without closing it; changeAllSectionsCursor closes it after the
     * swap.
     */
    private Cursor swapAllSectionsCursor(Cursor cursor) {
        Cursor oldCursor = this.sectionCursor;
        this.sectionCursor = cursor;
        if (this.sectionCursor != null) {
            // getColumnIndex returns -1 for a missing column.
            SECTION_COLUMN_INDEX_LABEL = this.sectionCursor.getColumnIndex("LABEL");
            SECTION_COLUMN_INDEX_ITEM_COUNT = this.sectionCursor.getColumnIndex("ITEMS_COUNT");
            SECTION_COLUMN_INDEX_ETAG = this.sectionCursor.getColumnIndex("ETAG");

        }

        updateSectionCount();

        return oldCursor;
    }

    /**
     * Removing first means a null cursor leaves the section without an entry, and the old one goes
     * back to the caller to close.
     */
    private Cursor swapSectionCursor(String header, Cursor cursor) {
        Cursor oldCursor = sectionCursorMap.remove(header);
        if (cursor != null) {
            sectionCursorMap.put(header, cursor);
        }

        return oldCursor;
    }

    /**
     * Rebuilds counts and indexes for every section row and sets the total with the same 1 + count
     * rule as countTotalItems.
     */
    private void updateSectionCount() {

        int index = 0;
        int total = 0;

        sectionItemCountMap.clear();
        sectionIndexMap.clear();

        if (sectionCursor != null && !sectionCursor.isClosed() && sectionCursor.moveToFirst()) {

            do {
                int itemCount = sectionCursor.getInt(SECTION_COLUMN_INDEX_ITEM_COUNT);
                String label = sectionCursor.getString(SECTION_COLUMN_INDEX_LABEL);
                Cursor cursor = sectionCursorMap.get(label);

                int count = cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;

                // Without search, announced counts reserve rows for attendees whose data is not
                // loaded yet.
                if (!isSearchOn()) {
                    count = Math.max(itemCount, count);
                }

                sectionItemCountMap.put(label, count);
                // Indexes advance for every row, even empty sections, so they match positions in
                // sectionCursor.
                sectionIndexMap.put(label, index++);

                if (count > 0) {
                    total += 1 + count;
                }

            } while (sectionCursor.moveToNext());
        }

        this.totalItemCount = total;

        updateChildList();
    }

    private void updateChildList(){
    }

    /**
     * Fills an attendee cell from the current row of keyCursor, which the caller has already
     * moved; every optional line is reset, since the view may be a recycled one.
     */
    private void setupAttendeeListItem (Context context, View view, final Cursor keyCursor, NetworkImageView niv,
                                        ImageLoader imageLoader, View.OnClickListener listener){

        final String uuid = keyCursor.getString(keyCursor.getColumnIndex("UUID"));
        FavoritesNavigationUtils.configureMyPlanForItem(view, uuid, listener);

        // Undoes any placeholder state that this recycled view showed before.
        view.findViewById(R.id.layoutLoading).setVisibility(View.GONE);
        view.findViewById(R.id.layoutCell).setVisibility(View.VISIBLE);

        // Title, first and last name, each present part followed by a space except the last name;
        // the line is hidden only when all three are empty.
        StringBuilder itemName = new StringBuilder();
        final String title = keyCursor.getString(keyCursor.getColumnIndex("TITLE"));
        if (!TextUtils.isEmpty(title)) {
            itemName.append(title).append(" ");
        }
        final String firstName = keyCursor.getString(keyCursor.getColumnIndex("FIRST_NAME"));
        if (!TextUtils.isEmpty(firstName)) {
            itemName.append(firstName).append(" ");
        }

        final String lastName = keyCursor.getString(keyCursor.getColumnIndex("LAST_NAME"));
        if (!TextUtils.isEmpty(lastName)) {
            itemName.append(lastName);
        }

        itemName.trimToSize();

        if (!TextUtils.isEmpty(itemName.toString())) {
            ((TextView)view.findViewById(R.id.txtFirstLine)).setText(itemName.toString());
            view.findViewById(R.id.txtFirstLine).setVisibility(View.VISIBLE);
        } else {
            ((TextView)view.findViewById(R.id.txtFirstLine)).setText(null);
            view.findViewById(R.id.txtFirstLine).setVisibility(View.GONE);
        }

        final String company = keyCursor.getString(keyCursor.getColumnIndex("COMPANY"));
        if (!TextUtils.isEmpty(company)) {
            ((TextView)view.findViewById(R.id.txtSecondLine)).setText(company);
            view.findViewById(R.id.txtSecondLine).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.txtSecondLine)).setTextColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
        } else {
            ((TextView)view.findViewById(R.id.txtSecondLine)).setText(null);
            view.findViewById(R.id.txtSecondLine).setVisibility(View.GONE);
        }

        final String position = keyCursor.getString(keyCursor.getColumnIndex("POSITION"));
        if (!TextUtils.isEmpty(position)) {
            ((TextView)view.findViewById(R.id.txtThirdLine)).setText(position);
            view.findViewById(R.id.txtThirdLine).setVisibility(View.VISIBLE);
        } else {
            ((TextView)view.findViewById(R.id.txtThirdLine)).setText(null);
            view.findViewById(R.id.txtThirdLine).setVisibility(View.GONE);
        }

        // The score widgets are hidden when the manager reports this row's UUID as the logged
        // attendee.
        final boolean loggedAttendee = NativeNetworkingManager.getInstance(context).isLoggedAttendee(uuid);

        final String enabledTags = keyCursor.getString(keyCursor.getColumnIndex("TAGS"));
        final Integer matchScore = keyCursor.getInt(keyCursor.getColumnIndex("MATCHING_SCORE"));
        final ProgressBar progressBar = ((ProgressBar) view.findViewById(R.id.matching_progress_bar_small));
        final TextView scoreTextView = ((TextView) view.findViewById(R.id.match_score_text));
        MatchingScoreUtils.setSmallProgressStyle(progressBar, scoreTextView);
        MatchingScoreUtils.setSmallProgress(null, scoreTextView, matchScore, 11, false);

        if(loggedAttendee){
            progressBar.setVisibility(View.GONE);
            scoreTextView.setVisibility(View.GONE);
        }

        TagsManager.addTagsToView(context, view, TagsManager.getAttendeeTagsList(enabledTags), 11);

        niv.setVisibility(View.VISIBLE);
        setupItemImage(imageLoader, niv, keyCursor, listener);

        // Get meeting status
        final String meetingUuid = keyCursor.getString(keyCursor.getColumnIndex("UUID_MEETING"));
        // The remote-initiated flag is true only when the column holds exactly 1.
        configureAttachments(view, keyCursor.getInt(keyCursor.getColumnIndex("STATUS")), meetingUuid,
                keyCursor.getInt(keyCursor.getColumnIndex("INITIATED_BY_REMOTE_ATTENDEE")) == 1);

    }

    /**
     * Shows the meeting status icon for statuses above zero and links it to the meeting detail
     * screen; otherwise it hides the icon.
     */
    private void configureAttachments(View view, int meetingStatus, final String meetingUUid, boolean initiatedByRemoteAttendee) {

        ImageView meetingStatusIndicator = (ImageView) view.findViewById(R.id.attachment_indicator);

        // Layouts without the indicator are left untouched.
        if (meetingStatusIndicator != null) {
            if (meetingStatus > 0) {
                meetingStatusIndicator.setImageDrawable(MeetingsManager.getMeetingStatusImage(meetingStatusIndicator.getContext(), meetingStatus, initiatedByRemoteAttendee));
                meetingStatusIndicator.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a meeting UUID a tap on the icon does nothing.
                        if(meetingUUid != null) {
                            FragmentUtils.openMeetingDetailViewScreen(fragmentActivity, meetingUUid);
                        }
                    }
                });
                meetingStatusIndicator.setVisibility(View.VISIBLE);
            } else {
                meetingStatusIndicator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds up to two uppercase initials from the first letters of first and last name, for
     * example "anna" and "berg" give "AB", and passes them with the image URL to the placeholder
     * loader.
     */
    private static void setupItemImage(ImageLoader imageLoader, NetworkImageView niv, final Cursor keyCursor,
                                       View.OnClickListener imageOnClickListener) {

        String firstName = keyCursor.getString(keyCursor.getColumnIndex("FIRST_NAME"));
        String lastName = keyCursor.getString(keyCursor.getColumnIndex("LAST_NAME"));

        StringBuilder imageInitials = new StringBuilder();
        if (!TextUtils.isEmpty(firstName) && firstName.length() > 0) {
            imageInitials.append(String.valueOf(firstName.charAt(0)));
        }
        if (!TextUtils.isEmpty(lastName) && lastName.length() > 0) {
            imageInitials.append(String.valueOf(lastName.charAt(0)));
        }
        imageInitials.trimToSize();

        String initials = imageInitials.toString().toUpperCase();

        String imageUrl = keyCursor.getString(keyCursor.getColumnIndex("TABLE_IMAGE_URL"));

        Utils.setupItemImageUrlWithPlaceHolder(imageLoader, niv, initials.trim(), imageUrl, 28);

        niv.setOnClickListener(imageOnClickListener);
    }

    private static void setupItemLogoImage(ImageLoader imageLoader, NetworkImageView niv, final Cursor keyCursor) {
        String firstName = keyCursor.getString(keyCursor.getColumnIndex("FIRST_NAME"));
        String lastName = keyCursor.getString(keyCursor.getColumnIndex("LAST_NAME"));

        StringBuilder imageInitials = new StringBuilder();
        if (!TextUtils.isEmpty(firstName) && firstName.length() > 0) {
            imageInitials.append(String.valueOf(firstName.charAt(0)));
        }
        if (!TextUtils.isEmpty(lastName) && lastName.length() > 0) {
            imageInitials.append(String.valueOf(lastName.charAt(0)));
        }
        imageInitials.trimToSize();

        String initials = imageInitials.toString().toUpperCase();

        String imageUrl = keyCursor.getString(keyCursor.getColumnIndex("TABLE_IMAGE_URL"));

        Utils.setupItemImageUrlWithPlaceHolder(imageLoader, niv, initials.trim(), imageUrl, 28);
    }

    /**
     * Outside favorites a header is always drawn; inside favorites only when the item's child
     * count is not zero.
     */
    private boolean canDisplaySectionView(AttendeeSectionInfo item) {
        int childCount = item.getChildCount();

        boolean canDisplay = !isFavoritesList() || childCount != 0;

        return canDisplay;
    }

    /**
     * Caches views of an attendee cell, stored on the view under the childLayout key.
     */
    private class ChildViewHolder {
        NetworkImageView niv;
        TextView txtLoading;
        View layoutLoading;
        View layoutLoadingFailed;
        View layoutCell;
        View loadingBackground;
        View loadingIndicator;
    }

    private class SectionViewHolder {
        TextView lblListHeader;
    }

    /**
     * Represents interaction method needed for asking list
     * control whether it should be refreshed for certain or no
     */
    public interface OnSectionRefreshRequiredObserver {

        /**
         * Called while a section is being set up in #getView(int, View, ViewGroup) method
         * when the section has no ETag or has not been seen by the list control yet
         * @param sectionLabel section for view is being set up
         * @param etag ETag of existing data. May be empty
         * @return true if the section content will become available
         */
        boolean onSectionRefreshRequired(String sectionLabel, String etag);

        /**
         * Called while a section is being set up in #getView(int, View, ViewGroup) method
         * when the section has an ETag and was seen before but no open cursor is held for it
         * @param sectionLabel section label of view is being set up
         */
        void onSectionRequired(String sectionLabel);
    }

    /**
     * Rebinds each on-screen row by passing its current view back to getView for its flat
     * position, without notifyDataSetChanged. A row changes only when getView binds into the view
     * given, which it does for views carrying the matching holder.
     */
    public void shouldNotifyDataSetChanged(ListView listView) {

        if(listView != null)   {

            final int childCount = listView.getChildCount();
            final int first = listView.getFirstVisiblePosition();

            for (int i=0; i<childCount; i++)   {
                final View view = listView.getChildAt(i);
                getView(first + i, view, listView);
            }
        }
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * Takes effect on the next count rebuild, when a cursor is changed.
     */
    public void setSearchOn(boolean isSearchOn) {
        this.searchOn = isSearchOn;
    }

    public boolean isSearchOn() {
        return searchOn;
    }

    /**
     * Read during binding, so rows change on their next bind.
     */
    public void setIsFavoritesList(boolean isFavoritesList) {
        this.isFavoritesList = isFavoritesList;
    }

    public boolean isFavoritesList() {
        return isFavoritesList;
    }

}
