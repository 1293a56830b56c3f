/*
 * Shows the agenda home card: a paged strip of upcoming sessions read from the local database
 * through a loader. configureHolder fills the title and label, restarts the sessions loader and at
 * once shows a single placeholder slice. onCreateLoader builds a query for sessions starting after
 * the current time, and onLoadFinished parses the rows into slices and replaces the placeholder
 * when any were parsed. Each pager fill builds a new fragment adapter, rebuilds the indicator
 * dots, swaps the page listener and asks the base holder to start flipping pages.
 */
package com.meldavo.homescreen;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;
import com.meldavo.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class HomeScreenAgendaViewHolder extends HomeScreenViewHolder implements LoaderManager.LoaderCallbacks<Cursor>{
    /**
     * Only these session columns are requested, so the cursor passed to
     * CardSliceDataModel.initFromSessionsCursor carries just these fields.
     */
    private String [] projections = new String[] {
            EntityColumns.SESSION.UUID,
            EntityColumns.SESSION.START_TIME_EPOCH,
            EntityColumns.SESSION.END_TIME_EPOCH,
            EntityColumns.SESSION.TITLE,
            EntityColumns.SESSION.DESCRIPTION,
            EntityColumns.SESSION.MODERATOR_TITLES,
            EntityColumns.SESSION.LOCATION_TITLE
    };

    /**
     * Kept so the next pager fill can remove it before adding its own; without that, each rebind
     * would add one more listener to the same ViewPager.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener;

    public HomeScreenAgendaViewHolder(Context context, LoaderManager loaderManager, FragmentManager fragmentManager, VolleyNetworkQueue volleyNetworkQueue, CardView cardView) {
        super(context, loaderManager, fragmentManager, volleyNetworkQueue, cardView);
    }

    @Override
    void initView(Context context) {
        // The ids ending in 2 belong to the agenda card layout that HomeScreenAdaptor inflates for
        // this holder.
        mTitleText = mCardView.findViewById(R.id.title_text_view2);
        viewPager = mCardView.findViewById(R.id.card_view_pager2);
        pagerDotsParent = mCardView.findViewById(R.id.pager_dots2);
        unreadMsgLayout = mCardView.findViewById(R.id.unread_msg_layout2);
        containerLabel = mCardView.findViewById(R.id.card_view_container_label2);
        containerValue = mCardView.findViewById(R.id.card_view_container_value2);
    }

    @Override
    void configureHolder(CardDataModel cardDataModel) {
        mTitleText.setText(cardDataModel.getTitle());
        if(containerLabel != null) {
            containerLabel.setText(LocalizationManager.getString("home_screen_your_agenda_subtitle"));
        }
        // restartLoader rather than initLoader drops any earlier result, so each bind reruns the
        // query with a fresh current time; id 123 is the one onLoadFinished checks and the
        // fragment destroys when it rebuilds the list.
        mLoaderManager.restartLoader(123, null, this);
        setEventPrimaryColorAsBackgroundColor(containerValue);
        // The placeholder stays until a load delivers at least one parsed session.
        loadPlaceholderSlicesToPager();
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Sessions that start after the current time
        return DBQueriesProvider.getFutureSessionQuery(mContext.get(), projections,
                String.valueOf(System.currentTimeMillis())).toCursorLoader(mContext.get());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // An empty cursor counts as past its last row, so it leaves the placeholder in place.
        if(loader.getId() == 123 && cursor != null && !cursor.isAfterLast()) {
            loadSlicesToPager(getAgendaListFromCursor(cursor));
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {

    }

    /**
     * A row that throws while being parsed is skipped, so the list can be shorter than the cursor.
     * The cursor belongs to the loader, so it is not closed; it is left past its last row, and a
     * redelivery of the same cursor is skipped.
     */
    private List<CardSliceDataModel> getAgendaListFromCursor(Cursor cursor) {
        List<CardSliceDataModel> cardSliceDataModels = new ArrayList<>();
        if(cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            do {
                try {
                    CardSliceDataModel cardSliceDataModel = CardSliceDataModel.initFromSessionsCursor(cursor);
                    cardSliceDataModels.add(cardSliceDataModel);
                } catch (Exception e) {

                }
            } while(cursor.moveToNext());
        }
        return cardSliceDataModels;
    }

    private void loadSlicesToPager(List<CardSliceDataModel> cardSliceDataModelList) {
        // Falls back to the placeholder when no row could be parsed, which also hides the unread
        // marker.
        if(cardSliceDataModelList.size()<1) {
            loadPlaceholderSlicesToPager();
            return;
        }
        // The count shown is the full number of parsed sessions, while the pager gets at most
        // MAX_NUMBER_OF_DISPLAYED_SLICES of them; 7 sessions under a cap of 5 show 7 as the count
        // but page through only the first 5.
        setContainerValue(cardSliceDataModelList.size());
        setUnreadVisibility(true);
        initViewPagerSlices(cardSliceDataModelList.subList(0, Math.min(MAX_NUMBER_OF_DISPLAYED_SLICES, cardSliceDataModelList.size())));
    }

    private void loadPlaceholderSlicesToPager() {
        setUnreadVisibility(false);
        List<CardSliceDataModel> cardSliceDataModelList = new ArrayList<>();
        // The placeholder uses -1 as its time, the agenda subtitle as heading, the upcoming-agenda
        // text as body, and links to the sessions collection.
        cardSliceDataModelList.add(new CardSliceDataModel(LocalizationManager.getString("home_screen_your_agenda_subtitle"),
                "", LocalizationManager.getString("home_screen_upcoming_agenda_body"), -1l,
                null, "meglink://sessions/collection", "", null));
        initViewPagerSlices(cardSliceDataModelList);
    }

    private void initViewPagerSlices(List<CardSliceDataModel> cardSliceDataModelList) {
        // A layout without the pager view leaves the card with no slices, dots or flipping.
        if(viewPager == null) {
            return;
        }

        AgendaPagerAdapter agendaPagerAdapter = new AgendaPagerAdapter(mFragmentManager, cardSliceDataModelList);
        viewPager.setAdapter(agendaPagerAdapter);
        // Keeping as many pages off screen as the slice cap keeps every displayed slice fragment
        // alive while the user pages.
        viewPager.setOffscreenPageLimit(MAX_NUMBER_OF_DISPLAYED_SLICES);
        viewPager.setPageMargin(10);
        // One dot per page is built from the new adapter's count.
        configurePagerIndicatorDots(viewPager.getAdapter().getCount());
        if (mPageChangeListener != null) {
            viewPager.removeOnPageChangeListener(mPageChangeListener);
        }
        mPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The length check skips the update if the dots array is missing or shorter than
                // the page count; otherwise all dots are reset and the one at the selected
                // position is marked.
                if (imageViewsDotsArray != null && imageViewsDotsArray.length > position) {
                    for (ImageView dot : imageViewsDotsArray) {
                        Utils.setNotVisitedDot(dot);
                    }
                    Utils.setSelectedDot(imageViewsDotsArray[position]);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        viewPager.addOnPageChangeListener(mPageChangeListener);
        // Called last so flipping starts only once the adapter, dots and listener are in place.
        startFlippingViewPagerIfNeeded(mFlipHandler);
    }

    /**
     * Pages are created on demand as CardSliceFragment instances through the holder's fragment
     * manager; FragmentStatePagerAdapter saves and drops the state of pages it no longer keeps.
     */
    private class AgendaPagerAdapter extends FragmentStatePagerAdapter {
        List<CardSliceDataModel> pageViewItemList;
        AgendaPagerAdapter(FragmentManager fragmentManager, List<CardSliceDataModel> pageViewItemList) {
            super(fragmentManager);
            this.pageViewItemList = pageViewItemList;
        }

        @Override
        public Fragment getItem(int position) {
            return CardSliceFragment.newInstance(pageViewItemList.get(position));
        }

        @Override
        public int getCount() {
            return pageViewItemList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Returns an empty title when the slice has no start text.
            return (pageViewItemList.get(position).getStartText() != null)?pageViewItemList.get(position).getStartText():"";
        }
    }
}
