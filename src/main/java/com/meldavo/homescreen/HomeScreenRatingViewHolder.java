/*
 * Fills the rating card from two sources: past sessions delivered by loader 12345, and expired
 * meetings read directly through MeetingQueries once that load finishes. Each row becomes a slice
 * flagged with setRateMe(true), and it is kept only when RatingQueries returns no rating for its
 * uuid. Meetings are listed before sessions. The full count goes to the container value, and at
 * most MAX_NUMBER_OF_DISPLAYED_SLICES slices go into a new pager adapter. A placeholder page is
 * shown until then, or when nothing qualifies.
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
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.database.MeetingQueries;
import com.meldavo.nativenetworking.database.RatingQueries;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;
import com.meldavo.nativenetworking.meeting.Meeting;
import com.meldavo.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows past sessions and expired meetings that have not been rated yet
 * as CardSlices on the home screen.
 */
public class HomeScreenRatingViewHolder extends HomeScreenViewHolder implements LoaderManager.LoaderCallbacks<Cursor>
{
      /**
       * Passes all arguments unchanged to HomeScreenViewHolder.
       */
      public HomeScreenRatingViewHolder(Context context, LoaderManager loaderManager, FragmentManager fragmentManager,
                                                               VolleyNetworkQueue volleyNetworkQueue, CardView card)
      { super( context, loaderManager, fragmentManager, volleyNetworkQueue, card);}

      //========================================================================================================================
      //========================================================================================================================
      //========================================================================================================================

      @Override void initView(Context context)
      {
          // Binds the base-class view fields to this card's layout through the ids ending in 5.
          mTitleText = mCardView.findViewById(R.id.title_text_view5);
          viewPager = mCardView.findViewById(R.id.card_view_pager5);
          pagerDotsParent = mCardView.findViewById(R.id.pager_dots5);
          unreadMsgLayout = mCardView.findViewById(R.id.unread_msg_layout5);
          containerLabel = mCardView.findViewById(R.id.card_view_container_label5);
          containerValue = mCardView.findViewById(R.id.card_view_container_value5);
      }

      @Override void configureHolder(CardDataModel homeScreenCardItem)
      {
          mTitleText.setText(homeScreenCardItem.getTitle());
          // The label is set only when the layout has that view.
          if (containerLabel != null) {containerLabel.setText(LocalizationManager.getString("not_rated_items"));}
          // restartLoader recreates the loader, so the time cutoff in onCreateLoader is taken
          // fresh on each configure. The id 12345 must match the check in onLoadFinished.
          mLoaderManager.restartLoader(12345,null,this);
          setEventPrimaryColorAsBackgroundColor(containerValue);
          // The placeholder shows until onLoadFinished produces at least one unrated item.
          loadPlaceholderSlicesToPager();
      }

      //========================================================================================================================
      //========================================================================================================================
      //========================================================================================================================

      private String [] projections = {
              EntityColumns.SESSION.UUID,
              EntityColumns.SESSION.START_TIME_EPOCH,
              EntityColumns.SESSION.END_TIME_EPOCH,
              EntityColumns.SESSION.TITLE,
              EntityColumns.SESSION.DESCRIPTION,
              EntityColumns.SESSION.MODERATOR_TITLES,
              EntityColumns.SESSION.LOCATION_TITLE,
      };

      /**
       * Builds the past-session query with the projection above and the current time in
       * milliseconds as a string, then turns it into a cursor loader. The projection must keep
       * UUID, because getRatingSessionListFromCursor reads that column.
       */
      @NonNull @Override
      public Loader<Cursor> onCreateLoader(int id, Bundle args)
      {return DBQueriesProvider.getPastSessionQuery(mContext.get(),projections,String.valueOf(System.currentTimeMillis())).toCursorLoader(mContext.get());}

      @Override
      public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data)
      {
          // Expired meetings are gathered only when the session cursor has rows. With no past
          // sessions, the card keeps its placeholder even if unrated meetings exist.
          if (loader.getId()==12345 && data!=null && !data.isAfterLast() && mContext.get() != null)
          {
              List<CardSliceDataModel> list = new ArrayList<>();
              // This query runs inside onLoadFinished rather than through the loader, and the
              // meeting helper closes the cursor it is given.
              list.addAll(getRatingMeetingListFromCursor(MeetingQueries.getInstance(mContext.get()).getAllExpiredMeetingsCursor()));
              // Meeting slices are added first, so they fill the first pages before any session.
              list.addAll(getRatingSessionListFromCursor(data));
              loadSlicesToPager(list);
          }
      }

      /**
       * The session cursor is not closed by this class, so there is nothing to drop here.
       */
      @Override public void onLoaderReset(@NonNull Loader<Cursor> loader) {}

      //========================================================================================================================
      //========================================================================================================================
      //========================================================================================================================

      private List<CardSliceDataModel> getRatingSessionListFromCursor(Cursor cursor)
      {
          List<CardSliceDataModel> list = new ArrayList<>();
          // Yields an empty list when the cursor is null, closed or empty, or when the context is
          // gone.
          if (cursor != null && !cursor.isClosed()  && cursor.moveToFirst() && mContext.get() != null)
          {
              do
              {
                  try
                  {
                      // The uuid is read before conversion. Any exception in this block, such as a
                      // failed column read, skips only this row.
                      String uuid= cursor.getString(cursor.getColumnIndex(EntityColumns.SESSION.UUID));
                      CardSliceDataModel dataModel = CardSliceDataModel.initFromSessionsCursor(cursor);
                      // The slice is flagged for rating before the check, and rows that already
                      // have a rating are dropped below.
                      dataModel.setRateMe(true);

                      // A null from getRating means no rating is stored for this uuid, so the
                      // session stays. This makes one rating lookup per row.
                      if (RatingQueries.getInstance(mContext.get()).getRating(uuid) == null) {
                          list.add(dataModel);
                      }
                  }
                  catch (Exception ignored){}
              }while (cursor.moveToNext());
          }
          // The cursor is left open, because it is the one the loader delivered.
          return list;
      }

      private List<CardSliceDataModel> getRatingMeetingListFromCursor(Cursor cursor)
      {
          List<CardSliceDataModel> list = new ArrayList<>();
          if (cursor != null && !cursor.isClosed()  && cursor.moveToFirst() && mContext.get() != null)
          {
              do
              {
                  try
                  {
                      Meeting meeting = Meeting.fromCursor(cursor);
                      // The name comes from a separate attendee lookup by the meeting's remote
                      // attendee uuid. If that lookup, getFullName or the conversion throws, the
                      // meeting is skipped.
                      String name = AttendeeQueries.getInstance(mContext.get()).getAttendee(meeting.getRemoteAttendeeUuid()).getFullName();
                      CardSliceDataModel dataModel = CardSliceDataModel.initFromMeeting(mContext.get(),meeting,name);
                      dataModel.setRateMe(true);
                      // Keeps the meeting only when no rating is stored under the meeting's own
                      // uuid.
                      if (RatingQueries.getInstance(mContext.get()).getRating(meeting.getUuid()) == null) {
                          list.add(dataModel);
                      }
                  }
                  catch (Exception ignored){}
              }while (cursor.moveToNext());
          }

          // Closes the expired-meetings cursor handed over by onLoadFinished, whether or not any
          // row was read.
          if (cursor != null && !cursor.isClosed()) { cursor.close();}
          return list;
      }

      //========================================================================================================================
      //========================================================================================================================
      //========================================================================================================================

      private void loadSlicesToPager(List<CardSliceDataModel> list)
      {
          // An empty list, for example when every past session and expired meeting is already
          // rated, brings the placeholder back.
          if (list.size() < 1) {loadPlaceholderSlicesToPager();return;}

          // With 2 unrated meetings, 4 unrated sessions and a limit of 3, the value reads 6 and
          // the pages are the 2 meetings followed by the first session.
          setContainerValue(list.size());
          setUnreadVisibility(true);
          setupViewPagerAdaptorFor(list.subList(0,Math.min(MAX_NUMBER_OF_DISPLAYED_SLICES,list.size())));
      }

      private void loadPlaceholderSlicesToPager()
      {
          // Hides the unread area and shows one static slice built from localized strings and the
          // sessions deep-link string.
          setUnreadVisibility(false);
          List<CardSliceDataModel> list = new ArrayList<>();
          list.add(new CardSliceDataModel(LocalizationManager.getString(
                  "no_upcoming_events"),"", LocalizationManager.getString(
                  "tap_to_open_agenda"), -1L,null,"meglink://sessions/collection","",null));
          setupViewPagerAdaptorFor(list);
      }

      /**
       * Creates one CardSliceFragment per slice on demand from the list it holds by reference, so
       * that list's size must not change while the adapter is attached.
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
           * Pages without start text get an empty title instead of null.
           */
          @Override public CharSequence getPageTitle(int position)
          {return (pageViewItemList.get(position).getStartText() != null) ? pageViewItemList.get(position).getStartText() : "";}
      }

      /**
       * Listener currently attached to viewPager, null before the first setup.
       */
      private ViewPager.OnPageChangeListener mPageChangeListener;

      private void setupViewPagerAdaptorFor(List<CardSliceDataModel> list)
      {
          if (viewPager == null) {return;}

          // A new adapter is built on every call, with no comparison against the previous one.
          AgendaPagerAdapter pagerAdapter = new AgendaPagerAdapter(mFragmentManager,list);
          viewPager.setAdapter(pagerAdapter);
          // The page count never exceeds this limit, so all page fragments stay alive.
          viewPager.setOffscreenPageLimit(MAX_NUMBER_OF_DISPLAYED_SLICES);
          viewPager.setPageMargin(10);
          configurePagerIndicatorDots(viewPager.getAdapter().getCount());

          // Detaches the old listener when there is one, so only one listener updates the dots.
          if (mPageChangeListener != null) {viewPager.removeOnPageChangeListener(mPageChangeListener);}
          mPageChangeListener = new ViewPager.OnPageChangeListener()
          {
              @Override public void onPageScrolled(int position, float positionOffset,
                                                   int positionOffsetPixels)
              {}
              @Override public void onPageSelected(int position)
              {
                  // Ignores positions that have no matching dot.
                  if (imageViewsDotsArray == null || imageViewsDotsArray.length <= position) {return;}
                  for (ImageView imageView : imageViewsDotsArray) {Utils.setNotVisitedDot(imageView);}
                  // Every dot is reset first, so only the selected page's dot is highlighted.
                  Utils.setSelectedDot(imageViewsDotsArray[position]);
              }
              @Override public void onPageScrollStateChanged(int state)
              {}
          };
          viewPager.addOnPageChangeListener(mPageChangeListener);

          // Runs after the adapter and dots are in place, using the base class's shared
          // mFlipHandler.
          startFlippingViewPagerIfNeeded(mFlipHandler);
      }

      //========================================================================================================================
      //========================================================================================================================
      //========================================================================================================================
}
