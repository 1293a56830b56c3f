/*
 * Fills a home-screen card with meetings read from the local database, shown as swipeable pages
 * with indicator dots. configureHolder restarts loader 1234, shows a single placeholder page at
 * once and queues a request for all meetings on the shared Volley queue. When the loader delivers
 * a non-empty cursor, each row becomes a slice carrying the meeting and an attendee name read from
 * the same row. The full count goes to the container value, and at most
 * MAX_NUMBER_OF_DISPLAYED_SLICES slices go into a new pager adapter. If no row converts, the
 * placeholder page is shown again.
 */
package com.meldavo.homescreen;

import android.content.ContentValues;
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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;
import com.meldavo.nativenetworking.meeting.GetAllMeetingRequest;
import com.meldavo.nativenetworking.meeting.Meeting;
import com.meldavo.nativenetworking.meeting.MeetingLoader;
import com.meldavo.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class HomeScreenMeetingsViewHolder extends HomeScreenViewHolder implements LoaderManager.LoaderCallbacks<Cursor>
{
      /**
       * Status values handed to every MeetingLoader this holder creates, together with the current
       * time in milliseconds as a string.
       */
      private static final String[] meetingStatuses = {"accepted", "pending"};

      /**
       * Listener currently attached to viewPager. It is kept so the next adapter rebuild can
       * remove it before adding a new one, so that only one listener updates the dots.
       */
      private ViewPager.OnPageChangeListener mPageChangeListener;

      /**
       * Passes all arguments unchanged to HomeScreenViewHolder.
       */
      public HomeScreenMeetingsViewHolder(Context context, LoaderManager loaderManager, FragmentManager fragmentManager,
          VolleyNetworkQueue volleyNetworkQueue,CardView cardView){ super( context, loaderManager, fragmentManager, volleyNetworkQueue, cardView); }

      //========================================================================================================================
      //========================================================================================================================
      //========================================================================================================================

      @Override void initView(Context context)
      {
            // Binds the base-class view fields to this card's layout through the ids ending in 3,
            // while the other holders use their own suffixes. findViewById gives null for an
            // absent id, which is why containerLabel and viewPager are null-checked later.
            mTitleText = mCardView.findViewById(R.id.title_text_view3);
            viewPager = mCardView.findViewById(R.id.card_view_pager3);
            pagerDotsParent = mCardView.findViewById(R.id.pager_dots3);
            unreadMsgLayout = mCardView.findViewById(R.id.unread_msg_layout3);
            containerLabel = mCardView.findViewById(R.id.card_view_unread_messages_label3);
            containerValue = mCardView.findViewById(R.id.card_view_unread_messages_value3);
      }

      @Override void configureHolder(CardDataModel homeScreenCardItem)
      {
            mTitleText.setText(homeScreenCardItem.getTitle());

            // The label view may be missing from the layout, so it is only filled when found.
            if (containerLabel != null) {containerLabel.setText(LocalizationManager.getString("home_screen_upcoming_meetings_subtitle"));}

            // restartLoader discards any earlier load with this id and calls onCreateLoader again,
            // so the time passed to MeetingLoader is taken fresh on each configure. The id 1234
            // must match the check in onLoadFinished, otherwise the results are ignored.
            mLoaderManager.restartLoader(1234,null,this);
            setEventPrimaryColorAsBackgroundColor(containerValue);
            // The placeholder page is installed right away and stays until onLoadFinished brings
            // at least one row that converts into a slice.
            loadPlaceholderSlicesToPager();

            // The local loader and this network request are started separately, and
            // configureHolder waits for neither.
            sendMeetingsRequest();
      }

      //========================================================================================================================
      //========================================================================================================================
      //========================================================================================================================

      @NonNull @Override
      public Loader<Cursor> onCreateLoader(int id, Bundle args)
      {return new MeetingLoader(mContext.get(),null,meetingStatuses, String.valueOf(System.currentTimeMillis()));}

      @Override
      public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data)
      {
          // An empty cursor reports isAfterLast before any move, so a query with no rows leaves
          // the placeholder page in place. Cursors from any other loader id are ignored too.
          if (loader.getId()==1234 && data!=null && !data.isAfterLast()){ loadSlicesToPager(getMeetingListFromCursor(data));}
      }

      /**
       * Nothing to release here, because getMeetingListFromCursor closes the cursor it reads.
       */
      @Override public void onLoaderReset(@NonNull Loader<Cursor> loader) {}

      //========================================================================================================================
      //========================================================================================================================
      //========================================================================================================================

      private List<CardSliceDataModel> getMeetingListFromCursor(Cursor cursor)
      {
        List<CardSliceDataModel> list = new ArrayList<>();
        // Yields an empty list when the cursor is null, closed or has no rows, or when the context
        // reference no longer returns a context.
        if (cursor != null && !cursor.isClosed()  && cursor.moveToFirst() && mContext.get() != null)
        {
          do
          {
            // An exception while converting a row drops only that row and the loop moves on. With
            // 3 rows where the second fails, the list holds 2 slices.
            try
            {
              Meeting meeting = Meeting.fromCursor(cursor);
              // The whole row is copied into ContentValues so that
              // Attendee.attendeeFromContentValues can read the attendee columns from the same row
              // the Meeting came from.
              ContentValues contentValues = new ContentValues();
              DatabaseUtils.copyCursorToContentValues(cursor,contentValues);
              Attendee attendee = Attendee.attendeeFromContentValues(contentValues);
              String name = attendee.getFullName();
              // mContext.get() is called again here, because the context check above ran once
              // before the loop.
              list.add(CardSliceDataModel.initFromMeeting(mContext.get(),meeting,name));
            }

            catch (Exception ignored){}
          }while (cursor.moveToNext());
        }

        // Closes the cursor whether or not any row was read, so the caller must not use it
        // afterwards.
        if (cursor != null && !cursor.isClosed()) { cursor.close();}
        return list;
      }

      //========================================================================================================================
      //========================================================================================================================
      //========================================================================================================================

      private void loadSlicesToPager(List<CardSliceDataModel> list)
      {
            // An empty list, for example when every row failed to convert, falls back to the
            // placeholder page.
            if (list.size() < 1) {loadPlaceholderSlicesToPager();return;}

            // The container value shows the full count, while the pager gets only a subList view
            // of the first entries. With 7 meetings and a limit of 3, the value reads 7 and 3
            // pages are shown.
            setContainerValue(list.size());
            setUnreadVisibility(true);
            setupViewPagerAdaptorFor(list.subList(0,Math.min(MAX_NUMBER_OF_DISPLAYED_SLICES,list.size())));
      }

      private void loadPlaceholderSlicesToPager()
      {
            // Hides the unread area and shows one static slice built from the localized subtitle
            // and body strings, -1L and the meetings deep-link string.
            setUnreadVisibility(false);
            List<CardSliceDataModel> list = new ArrayList<>();
            list.add(new CardSliceDataModel(LocalizationManager.getString(
                    "home_screen_upcoming_meetings_subtitle"),"", LocalizationManager.getString(
                    "home_screen_upcoming_meetings_body"), -1L,null,"meglink://networking/meetings","",
                    null));
            setupViewPagerAdaptorFor(list);
      }

      /**
       * Serves one CardSliceFragment per slice, created on demand from the stored list. The list
       * is held by reference, so its size must not change while the adapter is attached.
       */
      private class AgendaPagerAdapter extends FragmentStatePagerAdapter
      {
            List<CardSliceDataModel> pageViewItemList;
            AgendaPagerAdapter(FragmentManager fm, List<CardSliceDataModel> pageViewItemList)
            { super(fm);this.pageViewItemList = pageViewItemList;}

            @Override public Fragment getItem(int position)
            {return CardSliceFragment.newInstance(pageViewItemList.get(position));}

            @Override public int getCount()
            { return pageViewItemList.size(); }

            /**
             * Pages whose slice has no start text get an empty title instead of null.
             */
            @Override public CharSequence getPageTitle(int position)
            {return (pageViewItemList.get(position).getStartText() != null) ? pageViewItemList.get(position).getStartText() : "";}
      }

      private void setupViewPagerAdaptorFor(List<CardSliceDataModel> list)
      {
            // Without a pager in the layout, no pages or dots are set up and no flipping starts.
            if (viewPager == null) {return;}

            // A new adapter is built on every call, so the pages are replaced even if the slices
            // are the same.
            AgendaPagerAdapter pagerAdapter = new AgendaPagerAdapter(mFragmentManager,list);
            viewPager.setAdapter(pagerAdapter);
            // Because there are never more than MAX_NUMBER_OF_DISPLAYED_SLICES pages, this limit
            // keeps every page's fragment alive while swiping.
            viewPager.setOffscreenPageLimit(MAX_NUMBER_OF_DISPLAYED_SLICES);
            viewPager.setPageMargin(10);
            // The dots are sized from the adapter just attached, one per page.
            configurePagerIndicatorDots(viewPager.getAdapter().getCount());

            // Removing the previous listener before adding the new one keeps a single listener
            // attached across repeated calls.
            viewPager.removeOnPageChangeListener(mPageChangeListener);
            mPageChangeListener = new ViewPager.OnPageChangeListener()
            {
                  @Override public void onPageScrolled(int position, float positionOffset,
                                                       int positionOffsetPixels)
                  {}
                  @Override public void onPageSelected(int position)
                  {
                        // Skips positions that have no matching dot, for example before the dots
                        // exist or when there are fewer dots than pages.
                        if (imageViewsDotsArray == null || imageViewsDotsArray.length <= position) {return;}
                        // Every dot is reset first so that only the selected page's dot ends up
                        // highlighted.
                        for (ImageView imageView : imageViewsDotsArray) {Utils.setNotVisitedDot(imageView);}
                        Utils.setSelectedDot(imageViewsDotsArray[position]);
                  }
                  @Override public void onPageScrollStateChanged(int state)
                  {}
            };
            viewPager.addOnPageChangeListener(mPageChangeListener);

            // Runs last, after the adapter and dots are in place, and uses the base class's shared
            // mFlipHandler.
            startFlippingViewPagerIfNeeded(mFlipHandler);
      }

      private void sendMeetingsRequest()
      {
            // Returns without sending anything when there is no queue or the context is gone.
            if (mVolleyNetworkQueue == null || mContext.get() == null) {return;}
            Response.Listener<JSONArray> response = new Response.Listener<JSONArray>()
            { @Override public void onResponse(Request<JSONArray> request, JSONArray array, Response<JSONArray> result) {}
            };
            Response.ErrorListener error = new Response.ErrorListener()
            { @Override public void onErrorResponse(Request request, VolleyError volleyError) {}
            };
            // The request is built with the application context rather than the card's own
            // context.
            mVolleyNetworkQueue.sendJSONRequest(GetAllMeetingRequest.createRequest(mContext.get().getApplicationContext(),null,response,error));
      }
}
