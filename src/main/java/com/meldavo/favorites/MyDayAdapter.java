/*
 * Shows a day's items as RecyclerView rows, each with a vertical track whose head marks whether
 * the item is past, ongoing or upcoming. Binding stores the item in its holder and fills the
 * static text. configureHolder then applies the state styling, colors the track and, for an
 * ongoing item, positions a time marker along the track and pulses the head. Each holder schedules
 * its own repeating task on one shared Timer, which posts configureHolder through a Handler every
 * 15 seconds so rows restyle as time passes. Calling onDestroy cancels that Timer.
 */
package com.meldavo.favorites;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.nativenetworking.database.Rating;
import com.meldavo.nativenetworking.database.RatingQueries;
import com.meldavo.utils.DateTimeUtils;
import com.meldavo.utils.Utils;

import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyDayAdapter extends RecyclerView.Adapter<MyDayAdapter.MyDayViewHolder> {
    private final List<MyDayListItem> items;
    private final Handler handler = new Handler();
    /**
     * A single Timer thread runs the refresh task of every holder ever created, so cancelling it
     * stops all of them at once.
     */
    private final Timer tmr = new Timer();
    /**
     * Pixel sizes read from dimension resources each time a holder is created;
     * setTrackTimeImagePosition uses them to place the time marker.
     */
    private float trackLength;
    private float trackHeadImageHeight;
    private float trackTimeImageHeight;

    public class MyDayViewHolder extends RecyclerView.ViewHolder
    {
        View parentView;
        TextView title;
        TextView subtitle;
        TextView timeInterval;
        ImageView itemImage;
        ImageView trackHeadImage;
        ImageView trackTimeImage;
        View trackLine;
        /**
         * Replaced on each bind. The periodic refresh reads this field, so a recycled holder
         * refreshes whatever item it was last bound to.
         */
        MyDayListItem attachedMyDayListItem;
        TextView location;
        TextView rateMe;
        RatingBar rateMeBar;
        View headImageContainer;
        Button addToCalendar;

        public MyDayViewHolder(View view)
        {
            super(view);
            parentView = view;
            title = view.findViewById(R.id.my_day_title);
            subtitle = view.findViewById(R.id.my_day_subtitle);
            timeInterval = view.findViewById(R.id.my_day_time_interval);
            location = view.findViewById(R.id.my_day_location_text);
            itemImage = view.findViewById(R.id.my_day_item_image);
            trackHeadImage = view.findViewById(R.id.my_day_track_head_image);
            trackTimeImage = view.findViewById(R.id.my_day_track_time_image);
            trackLine = view.findViewById(R.id.my_day_track_line);
            rateMe = view.findViewById(R.id.my_day_item_rate_me_text_view);
            rateMeBar = view.findViewById(R.id.my_day_item_rate_me_bar);
            headImageContainer = view.findViewById(R.id.my_day_track_head_image_container);
            addToCalendar = view.findViewById(R.id.my_day_item_add_to_calendar_text_view);
            // If the first posted refresh runs before the holder is bound, configureHolder finds
            // no item and does nothing.
            startUpdateTimer(this);
        }
    }

    public MyDayAdapter(List<MyDayListItem> items)
    {
        this.items = items;
    }

    @NonNull
    @Override
    public MyDayViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.my_day_item, parent, false);
        // These values are identical for every row, but reading them here guarantees they are set
        // before any bind positions the marker.
        trackLength = view.getContext().getResources().getDimension(R.dimen.my_day_list_item_height);
        trackHeadImageHeight = view.getContext().getResources().getDimension(R.dimen.my_day_list_item_track_head_image);
        trackTimeImageHeight = view.getContext().getResources().getDimension(R.dimen.my_day_list_item_track_time_image);
        return new MyDayViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyDayViewHolder holder, int i)
    {
        MyDayListItem myDayItem = items.get(i);
        configureItem(holder, myDayItem);
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    public MyDayListItem getItemAtPosition(int position)
    {
        // Returns null instead of throwing when the list is null or the position is past its end.
        return items != null && items.size() > position ? items.get(position) : null;
    }

    public void onDestroy()
    {
        tmr.cancel();
    }

    private void startUpdateTimer(final MyDayViewHolder myDayViewHolder)
    {
        // Runs first with no delay, then every 15000 ms. TimerTask runs on the Timer's background
        // thread, so the work is posted to the Handler, which uses the looper of the thread that
        // created the adapter, where views may be touched.
        tmr.schedule(new TimerTask()
        {
            public void run()
            {
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        if (myDayViewHolder != null)
                        {
                            configureHolder(myDayViewHolder);
                        }
                    }
                });
            }
        }, 0, 15000);//every 15 seconds
    }

    @SuppressLint("ClickableViewAccessibility")
    private void configureItem(MyDayViewHolder holder, final MyDayListItem myDayListItem)
    {
        holder.title.setText(myDayListItem.getTitle());

        // A null subtitle shows as empty text; otherwise the subtitle is rendered as HTML.
        holder.subtitle.setText(myDayListItem.getSubtitle() == null ? "" : Html.fromHtml(String.valueOf(myDayListItem.getSubtitle())));
        holder.subtitle.setTextColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
        Utils.setupItemImageWithPlaceholder(holder.itemImage,"",12, myDayListItem.getImageUrl());

        holder.timeInterval.setText(String.valueOf(myDayListItem.getTimeIntervalString()));
        holder.location.setText(String.valueOf(myDayListItem.getLocation()));
        holder.attachedMyDayListItem = myDayListItem;
        holder.rateMe.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
        holder.rateMe.setText(LocalizationManager.getString("rate_it"));

        // The calendar icon is tinted black and placed above the button's text.
        Drawable mAddToCalendarDrawable = ContextCompat.getDrawable(holder.addToCalendar.getContext(), R.drawable.we_add_calender);
        if (mAddToCalendarDrawable != null){
            mAddToCalendarDrawable.setColorFilter(ContextCompat.getColor
                    (holder.addToCalendar.getContext(), android.R.color.black), PorterDuff.Mode.SRC_IN);
            holder.addToCalendar.setCompoundDrawablesRelativeWithIntrinsicBounds(null, mAddToCalendarDrawable, null, null);
        }

        // Acts only on ACTION_UP, building start and end Calendars from the item's stored
        // timestamps. Returning true consumes every touch event, so the button's own touch
        // handling, including clicks, never runs.
        holder.addToCalendar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if ( motionEvent.getAction() == MotionEvent.ACTION_UP ) {
                    String itemTitle = myDayListItem.getTitle();
                    Calendar timeFrom = DateTimeUtils.parseDatabaseTimeToCalendar(Long.toString(myDayListItem.getStartDate()));
                    Calendar timeTo = DateTimeUtils.parseDatabaseTimeToCalendar(Long.toString(myDayListItem.getEndDate()));
                    DateTimeUtils.addToCalendar(view.getContext(), timeFrom, timeTo, itemTitle,
                            myDayListItem.getLocation(), myDayListItem.getSubtitle());
                }
                return true;
            }
        });
        // Ends with the time-dependent styling, which is the same step the timer repeats later.
        configureHolder(holder);
    }

    private void configureHolder(MyDayViewHolder holder)
    {
        MyDayListItem myDayListItem = holder.attachedMyDayListItem;
        if (myDayListItem != null)
        {
            // Ongoing is checked before passed, so an item reporting both is styled as ongoing. An
            // item that is neither is treated as upcoming.
            if (myDayListItem.isOngoing())
            {
                configureOngoingItem(holder);
            }
            else if (myDayListItem.isPassed())
            {
                configurePastItem(holder);
            }
            else
            {
                configureFutureItem(holder);
            }
            configureTrackImage(holder);
            configureTrackForItem(holder);
        }
    }

    private void configureTrackForItem(MyDayViewHolder holder)
    {
        MyDayListItem myDayListItem = holder.attachedMyDayListItem;
        if (myDayListItem != null)
        {
            // Only an ongoing item shows and moves the marker and pulses the head. Every other
            // state hides the marker and cancels any running pulse.
            if (myDayListItem.isOngoing())
            {
                showTrackTimeImagePosition(holder);
                setTrackTimeImagePosition(holder);
                heartPulse(holder.trackHeadImage);
            }
            else
            {
                hideTrackTimeImagePosition(holder);
                stopAnimating(holder.trackHeadImage);
            }
        }
    }

    private void heartPulse(View view)
    {
        if (view != null)
        {
            // A new pulse starts only when none is attached, the attached one has not started, or
            // it has ended. This keeps the 15-second refresh from restarting a pulse that is
            // already running.
            if (view.getAnimation() == null || !view.getAnimation().hasStarted() || view.getAnimation().hasEnded())
            {
                Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.heart_pulse);
                view.startAnimation(animation);
                // Records on the view, keyed by the animation's resource id, that a pulse was
                // started.
                view.setTag(R.anim.heart_pulse, 1);
            }
        }
    }

    private void stopAnimating(View view)
    {
        if (view != null)
        {
            if (view.getAnimation() != null)
            {
                view.getAnimation().cancel();
            }
        }
    }

    private void configurePastItem(MyDayViewHolder holder)
    {
        MyDayListItem myDayListItem = holder.attachedMyDayListItem;
        // Past rows are dimmed to 30% opacity and show either the saved rating or the rate-it
        // prompt, never both.
        setHolderAlpha(holder, 0.3f);
        if (holder.attachedMyDayListItem != null)
        {
            Rating rating = RatingQueries.getInstance(holder.parentView.getContext()).getRating(holder.attachedMyDayListItem.getUuid());
            if (rating != null)
            {
                holder.rateMeBar.setVisibility(View.VISIBLE);
                // The stored rating is divided by 20 using integer division, so 85 gives 4 stars
                // and 19 gives 0.
                holder.rateMeBar.setRating(rating.getRating().intValue() / 20);
                holder.rateMe.setVisibility(View.GONE);
            }else
            {
                holder.rateMeBar.setVisibility(View.GONE);
                holder.rateMe.setVisibility(View.VISIBLE);
            }
            // Sessions hide the item image; other types show it.
            holder.itemImage.setVisibility(holder.attachedMyDayListItem.getType().equals(MyDayListItem.TYPE.SESSION) ? View.GONE : View.VISIBLE);
        }
        holder.addToCalendar.setVisibility(View.GONE);
    }

    private void configureOngoingItem(MyDayViewHolder holder)
    {
        MyDayListItem myDayListItem = holder.attachedMyDayListItem;
        // Ongoing rows show no rating UI. Sessions show the add-to-calendar button in place of the
        // image.
        holder.rateMeBar.setVisibility(View.GONE);
        holder.rateMe.setVisibility(View.GONE);
        holder.itemImage.setVisibility(View.VISIBLE);
        if (myDayListItem.getType().equals(MyDayListItem.TYPE.SESSION)){
            holder.itemImage.setVisibility(View.GONE);
            holder.addToCalendar.setVisibility(View.VISIBLE);
        }else{
            holder.itemImage.setVisibility(View.VISIBLE);
            holder.addToCalendar.setVisibility(View.GONE);
        }

        setHolderAlpha(holder, 1.0f);
    }

    private void configureFutureItem(MyDayViewHolder holder)
    {
        MyDayListItem myDayListItem = holder.attachedMyDayListItem;
        holder.rateMeBar.setVisibility(View.GONE);
        holder.rateMe.setVisibility(View.GONE);
        // Upcoming rows use the same image and calendar-button choice as ongoing rows, at full
        // opacity.
        if (myDayListItem.getType().equals(MyDayListItem.TYPE.SESSION)){
            holder.itemImage.setVisibility(View.GONE);
            holder.addToCalendar.setVisibility(View.VISIBLE);
        }else{
            holder.itemImage.setVisibility(View.VISIBLE);
            holder.addToCalendar.setVisibility(View.GONE);
        }
        setHolderAlpha(holder, 1.0f);
    }

    private void setHolderAlpha(MyDayViewHolder myDayViewHolder, float alpha)
    {
        if (myDayViewHolder != null)
        {
            myDayViewHolder.itemImage.setAlpha(alpha);
            myDayViewHolder.trackLine.setAlpha(alpha);
            myDayViewHolder.trackHeadImage.setAlpha(alpha);
            myDayViewHolder.location.setAlpha(alpha);
            myDayViewHolder.title.setAlpha(alpha);
            myDayViewHolder.subtitle.setAlpha(alpha);
            myDayViewHolder.timeInterval.setAlpha(alpha);
            // The head container turns white when dimmed and transparent at full opacity. The
            // check is exact, so only 1.0f counts as full opacity.
            myDayViewHolder.headImageContainer.setBackgroundColor(alpha == 1.0f ? Color.TRANSPARENT : Color.WHITE);
        }
    }

    private void setTrackTimeImagePosition(MyDayViewHolder holder)
    {
        MyDayListItem myDayListItem = holder.attachedMyDayListItem;
        // Elapsed time is the total minus the remaining time. For example, start 1000, end 4600
        // and now 1900 give a total of 3600 and 900 elapsed, so percent is 0.25. With track 120,
        // head 24 and marker 16, the free distance is 80, so the top margin becomes 24 + 20 = 44.
        float totalTime = (myDayListItem.getEndDate() - myDayListItem.getStartDate());
        float timeElapsed = (totalTime - (myDayListItem.getEndDate() - MyDayListItem.getCurrentTime()));
        // When the current time is at or before the start, the marker keeps whatever margin it had
        // before.
        if (timeElapsed > 0.0f)
        {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.trackTimeImage.getLayoutParams();
            // The marker travels from just below the head image at percent 0 to the track bottom
            // minus its own height at percent 1.
            float distance = (trackLength - trackHeadImageHeight - trackTimeImageHeight);
            float percent = timeElapsed / totalTime;
            float newTopMargin = trackHeadImageHeight + distance * percent;
            // Only the top margin changes; the left, right and bottom margins are carried over.
            layoutParams.setMargins(layoutParams.leftMargin, (int) newTopMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
            holder.trackTimeImage.setLayoutParams(layoutParams);
            holder.trackTimeImage.invalidate();
        }
    }

    private void showTrackTimeImagePosition(MyDayViewHolder holder)
    {
        holder.trackTimeImage.setVisibility(View.VISIBLE);
    }

    private void hideTrackTimeImagePosition(MyDayViewHolder holder)
    {
        holder.trackTimeImage.setVisibility(View.GONE);
    }

    private void configureTrackImage(MyDayViewHolder holder)
    {
        MyDayListItem myDayListItem = holder.attachedMyDayListItem;
        int trackColor;
        // Ongoing items get the accept color; all other states get the event's primary color.
        if (myDayListItem.isOngoing())
        {
            trackColor = ContextCompat.getColor(holder.trackHeadImage.getContext(), R.color.accept_color);
        }
        else
        {
            trackColor = CurrentEventConfigurationProvider.getEventPrimaryColor();
        }

        holder.trackLine.setBackgroundColor(trackColor);
        // The head drawables are only replaced on API 21 and later, where Context.getDrawable
        // exists. On older versions only the track line is recolored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Drawable background =  holder.trackHeadImage.getContext().getDrawable(R.drawable.circle_accepted);
            if (background != null){
                // mutate gives this view its own drawable state, so the color filter does not tint
                // other views that load the same resource.
                background = background.mutate();
                background.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);

            }
            holder.trackHeadImage.setBackground(background);
            boolean isSession = myDayListItem.getType().equals(MyDayListItem.TYPE.SESSION);
            // Sessions get a star icon and other items a meeting icon, either tinted white to sit
            // on the colored circle.
            Drawable maskDrawable =  holder.trackHeadImage.getContext().getDrawable(isSession ? R.drawable.we_star_selected : R.drawable.we_meeting);
            if (maskDrawable != null){
                maskDrawable = maskDrawable.mutate();
                maskDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            }
            holder.trackHeadImage.setImageDrawable(maskDrawable);
        }
    }
}
