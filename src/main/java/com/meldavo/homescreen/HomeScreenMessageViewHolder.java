/*
 * Fills the home-screen messages card with inbox entries for the current event, shown as swipeable
 * pages with indicator dots. configureHolder restarts loader 12 and shows a placeholder page.
 * onCreateLoader builds an InboxLoader, and onLoadFinished turns a non-empty cursor into slices
 * through MessageManager. The slices are sorted, the full count goes to the container value, and
 * at most MAX_NUMBER_OF_DISPLAYED_SLICES go to the pager. The attached adapter is remembered, so
 * that a list with the same start values in the same order does not rebuild the pager.
 */
package com.meldavo.homescreen;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ImageView;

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
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.message.InboxLoader;
import com.meldavo.message.MessageManager;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;
import com.meldavo.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HomeScreenMessageViewHolder extends HomeScreenViewHolder  implements LoaderManager.LoaderCallbacks<Cursor>
{
      public HomeScreenMessageViewHolder(Context context, LoaderManager loaderManager, FragmentManager fragmentManager,
                                                         VolleyNetworkQueue volleyNetworkQueue, CardView card)
      {super( context, loaderManager, fragmentManager, volleyNetworkQueue, card);}

      //========================================================================================================================
      //========================================================================================================================
      //========================================================================================================================

      @Override void initView(Context context)
      {
            // Binds the base-class view fields to this card's layout through the ids ending in 1.
            mTitleText = mCardView.findViewById(R.id.title_text_view1);
            viewPager = mCardView.findViewById(R.id.card_view_pager1);
            pagerDotsParent = mCardView.findViewById(R.id.pager_dots1);
            unreadMsgLayout = mCardView.findViewById(R.id.unread_msg_layout1);
            containerLabel = mCardView.findViewById(R.id.card_view_container_label1);
            containerValue = mCardView.findViewById(R.id.card_view_container_value1);
      }

      @Override void configureHolder(CardDataModel homeScreenCardItem)
      {
            mTitleText.setText(homeScreenCardItem.getTitle());
            // Filled only when the layout has the label view.
            if (containerLabel != null) {containerLabel.setText(LocalizationManager.getString("home_screen_latest_messages_subtitle"));}
            // The id 12 must match the checks in onCreateLoader and onLoadFinished. Any other id
            // gets a plain Loader, and its results are ignored.
            mLoaderManager.restartLoader(12,null,this);
            setEventPrimaryColorAsBackgroundColor(containerValue);
            // The placeholder is shown right away, and onLoadFinished replaces it only when the
            // cursor has rows. If an adapter with an equal list is already attached,
            // hasContentNotChanged makes this call do nothing.
            loadPlaceholderSlicesToPager();
      }

      //========================================================================================================================
      //========================================================================================================================
      //========================================================================================================================

      private void loadSlicesToPager(List<CardSliceDataModel> list)
      {
            // No slices, for example when MessageManager converts nothing, brings the placeholder
            // back.
            if (list.size() < 1) { loadPlaceholderSlicesToPager();
                  return; }

            setUnreadVisibility(true);
            setContainerValue(list.size());
            // Sorts the whole list in place before it is cut, so the pages are the first entries
            // in comparator order, not the first rows of the cursor.
            Collections.sort(list,CardSliceDataModel.cardSliceDataModelComparator);
            // The container value counts every slice, while the pager gets at most the first
            // MAX_NUMBER_OF_DISPLAYED_SLICES. With 5 messages and a limit of 3, the value reads 5
            // and 3 pages are shown.
            setupViewPagerAdaptorFor(list.subList(0,Math.min(MAX_NUMBER_OF_DISPLAYED_SLICES,list.size())));
      }

      private void loadPlaceholderSlicesToPager()
      {
            setUnreadVisibility(false);
            List<CardSliceDataModel> list = new ArrayList<>();
            // Builds one static slice from the localized subtitle and body strings plus the inbox
            // deep-link string. The unread area stays hidden while it shows.
            list.add(new CardSliceDataModel(LocalizationManager.getString("home_screen_latest_messages_subtitle"),"",
                LocalizationManager.getString("home_screen_latest_messages_body"), -1L,
                null,"meglink://networking/inbox","",null));
            setupViewPagerAdaptorFor(list);
      }

      //========================================================================================================================
      //========================================================================================================================
      //========================================================================================================================

      private class MessagePagerAdapter extends FragmentStatePagerAdapter
      {
            /**
             * Held by reference, and hasContentNotChanged reads it back through
             * getPageViewItemList to compare it with the next list.
             */
            List<CardSliceDataModel> pageViewItemList;
            MessagePagerAdapter(FragmentManager fm, List<CardSliceDataModel> pageViewItemList)
            { super(fm);this.pageViewItemList = pageViewItemList;}

            @Override public Fragment getItem(int position)
            {return CardSliceFragment.newInstance(pageViewItemList.get(position));}

            @Override public int getCount()
            { return pageViewItemList.size(); }

            public List<CardSliceDataModel> getPageViewItemList() {return pageViewItemList;}

            @Override public CharSequence getPageTitle(int position)
            {return (pageViewItemList.get(position).getStartText() != null) ? pageViewItemList.get(position).getStartText() : "";}
      }

      /**
       * The adapter last attached to viewPager, kept for the unchanged-content check. It is null
       * until the first setup, which makes that check return false.
       */
      private MessagePagerAdapter   messagePagerAdapter;
      /**
       * Kept so that the next rebuild can detach it before attaching a new listener.
       */
      private ViewPager.OnPageChangeListener pageChangeListener;
      /**
       * Returns true only when there is a previous adapter, both lists are non-null, they have the
       * same size and every position has an equal getStartLong value. Old starts [100, 200]
       * against new [100, 200] give true, and the pager is left alone. New [100, 300], or a third
       * entry, gives false. Only the start values are compared, so other fields that change while
       * the starts stay the same do not trigger a rebuild.
       */
      private boolean hasContentNotChanged(MessagePagerAdapter adaptor, List<CardSliceDataModel> list)
      {
            if (adaptor == null || adaptor.getPageViewItemList() == null || list == null
                || adaptor.getPageViewItemList().size() != list.size()) {return false;}
            List<CardSliceDataModel> oldList = adaptor.getPageViewItemList();
            boolean rst  = oldList != null;
            if (rst)
            {for (int i =0; i < oldList.size(); i++){ if (!oldList.get(i).getStartLong().equals(list.get(i).getStartLong())){ rst = false;}}}

            return rst;
      }

      private void setupViewPagerAdaptorFor(List<CardSliceDataModel> list)
      {
            if (viewPager == null) {return;}
            // An unchanged list returns before anything is touched, so the current page, the dots
            // and the flipping stay as they are.
            if (hasContentNotChanged(messagePagerAdapter,list)) {return;}
            // The new adapter is remembered for the next comparison.
            messagePagerAdapter = new MessagePagerAdapter(mFragmentManager,list);
            viewPager.setAdapter(messagePagerAdapter);
            // With no more than MAX_NUMBER_OF_DISPLAYED_SLICES pages, every page's fragment stays
            // alive.
            viewPager.setOffscreenPageLimit(MAX_NUMBER_OF_DISPLAYED_SLICES);
            viewPager.setPageMargin(10);

            // One dot per page of the adapter just attached.
            configurePagerIndicatorDots(viewPager.getAdapter().getCount());

            // Detaching the previous listener first keeps a single listener across rebuilds.
            viewPager.removeOnPageChangeListener(pageChangeListener);
            pageChangeListener = new ViewPager.OnPageChangeListener()
            {
                  @Override public void onPageScrolled(int position, float positionOffset,
                                                       int positionOffsetPixels)
                  {}

                  @Override public void onPageSelected(int position)
                  {
                        // Ignores positions that have no dot, for example when the dots are
                        // missing or fewer than the pages.
                        if (imageViewsDotsArray == null || imageViewsDotsArray.length <= position) {return;}
                        // All dots are reset, then only the selected one is highlighted.
                        for (ImageView imageView : imageViewsDotsArray) {Utils.setNotVisitedDot(imageView);}
                        Utils.setSelectedDot(imageViewsDotsArray[position]);
                  }

                  @Override public void onPageScrollStateChanged(int state)
                  {}
            };
            viewPager.addOnPageChangeListener(pageChangeListener);

            // Runs only after a real rebuild, because the early return above skips it for
            // unchanged content.
            startFlippingViewPagerIfNeeded(mFlipHandler);
      }

      //========================================================================================================================
      //========================================================================================================================
      //========================================================================================================================

      @NonNull @Override
      public Loader<Cursor> onCreateLoader(int id, Bundle args)
      {
            // Starts as a plain Loader, which is returned when the id is not 12 or the context is
            // gone. Otherwise it is replaced by an InboxLoader for the current event's identifier,
            // or for null when EventsManager has no current event.
            Loader loader = new Loader<Cursor>(mContext.get());
            Event event =  EventsManager.getInstance().getCurrentEvent();
            String eventId = event != null ? event.getIdentifier() : null;
            if (id == 12 && mContext.get() != null)
            {  loader = new InboxLoader(mContext.get(),eventId);}
            return loader;
      }

      @Override
      public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data)
      {
           // Needs loader id 12, a cursor with rows and a live context. An empty cursor reports
           // isAfterLast, so the placeholder stays.
           if (loader.getId()==12 && data!=null && !data.isAfterLast() && mContext.get() != null)
           { loadSlicesToPager(MessageManager.getInstance(mContext.get()).messageCursorToCardSlices(data));}
      }

      @Override public void onLoaderReset(@NonNull Loader<Cursor> loader)
      {}

}
