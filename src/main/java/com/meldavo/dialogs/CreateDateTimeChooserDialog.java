/*
 * Day-by-day time slot picker for a meeting. The caller supplies per-day slot lists keyed by day
 * millis, a per-day availability map and an initial date and time. onCreateView builds one pager
 * tab per day key, and each page is a GridFragment made on demand by getGridForDate. Before
 * building a page, getGridForDate tags that day's slots with their location ids and with the
 * status of any accepted or pending meeting at the same start. The grids receive this dialog as
 * their DateTimeSelector; selectDateTime stores the choice and enables Select once date and time
 * are both set. Select passes date and time, without location, to the DateTimeSetter and closes
 * the dialog.
 */
package com.meldavo.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.availability.AvailableTime;
import com.meldavo.nativenetworking.database.MeetingQueries;
import com.meldavo.nativenetworking.meeting.AvailabilitiesContainer;
import com.meldavo.nativenetworking.meeting.DateTimeLocationObject;
import com.meldavo.nativenetworking.meeting.DateTimeSelector;
import com.meldavo.nativenetworking.meeting.DateTimeSetter;
import com.meldavo.nativenetworking.meeting.LocationIdPair;
import com.meldavo.nativenetworking.meeting.Meeting;
import com.meldavo.utils.DateTimeUtils;
import com.meldavo.utils.SlidingTabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CreateDateTimeChooserDialog extends DialogFragment implements DateTimeSelector {
    private ViewPager dayViewPager;
    private DayPagerAdapter dayPagerAdapter;
    private DateTimeSetter dateTimeSetter;
    private Button setButton;
    private AvailabilitiesContainer availabilitiesContainer;
    /**
     * Keys are day timestamps whose key-set iteration order sets the tab order; each value is that
     * day's slot list, which getGridForDate changes in place.
     */
    private Map<Long, ArrayList<AvailableTime>> availableTimesIntervalsOrdered;
    /**
     * Starts from the constructor's date and time with no location, and is replaced as a whole by
     * selectDateTime.
     */
    private DateTimeLocationObject selectedDateTimeLocationObject;

    /**
     * Used by the system to recreate the dialog. The setter and the slots are not kept, so the
     * recreated dialog closes in onCreateView.
     */
    public CreateDateTimeChooserDialog() {
    }

    public CreateDateTimeChooserDialog(DateTimeSetter dateTimeSetter, AvailabilitiesContainer availabilities, Map<Long, ArrayList<AvailableTime>> availableTimesIntervalsOrdered, String date, String time) {
        this.dateTimeSetter = dateTimeSetter;
        this.availabilitiesContainer = availabilities;
        this.availableTimesIntervalsOrdered = availableTimesIntervalsOrdered;

        // A null date or time here keeps Select disabled until a slot is chosen.
        selectedDateTimeLocationObject = new DateTimeLocationObject(date, time, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (availableTimesIntervalsOrdered == null) {
            dismiss();
            return null;
        }
        View rootView = inflater.inflate(R.layout.date_time_picker_layout, container, false);

        setButton = (Button) rootView.findViewById(R.id.submit_btn);
        setButton.setText(LocalizationManager.getString("select"));
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the setter or dismiss throws, the exception is dropped and the dialog stays
                // open.
                try {
                    if (dateTimeSetter != null) {
                        dateTimeSetter.setDateTime(selectedDateTimeLocationObject.date, selectedDateTimeLocationObject.time);
                    }
                    dismiss();
                } catch (Exception e) {

                }
            }
        });

        Button cancelButton = (Button) rootView.findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        cancelButton.setText(LocalizationManager.getString("cancel"));

        dayPagerAdapter = new DayPagerAdapter(getChildFragmentManager(), availableTimesIntervalsOrdered);
        dayViewPager = (ViewPager) rootView.findViewById(R.id.dayContainerPager);
        dayViewPager.setAdapter(dayPagerAdapter);
        // Only the current page and one on each side are kept; FragmentStatePagerAdapter drops
        // farther pages, and swiping back calls getItem again, which rebuilds the grid and runs
        // the meeting query again.
        dayViewPager.setOffscreenPageLimit(1);

        SlidingTabLayout dayPagerStripLayout = (SlidingTabLayout) rootView.findViewById(R.id.dayPagerSlidingTabLayout);
        dayPagerStripLayout.setDistributeEvenly(true);

        dayPagerStripLayout.setViewPager(dayViewPager);
        dayPagerStripLayout.setSelectedIndicatorColors(CurrentEventConfigurationProvider.getEventPrimaryColor());

        // Must follow the lookup of setButton above, because it sets that button's enabled state.
        setSetButtonFor(selectedDateTimeLocationObject);

        return rootView;
    }
    /**
     * Uses two keys: the long day key picks the slot list, and its yyyy-MM-dd form picks the
     * availabilities. If this lookup throws, the grid is built from what was read so far, without
     * marks; a failure while formatting, for instance, leaves dateStr and the slot list both
     * empty.
     */
    private Fragment getGridForDate(long date) {
        GridFragment gridToReturn;
        String dateStr = "";
        ArrayList<AvailableTime> array = new ArrayList<>();
        Map<String, List<LocationIdPair>> availabilityForADay = null;

        try {
            dateStr = getDateOnlyFromLong(date);
            Map<String, Map<String, List<LocationIdPair>>> availabilities = availabilitiesContainer.getAvailabilities();
            availabilityForADay = availabilities.get(dateStr);
            array = availableTimesIntervalsOrdered.get(date);
        } catch (Exception e) {
            gridToReturn = GridFragment.newInstance(dateStr, selectedDateTimeLocationObject, array.toArray(new AvailableTime[array.size()]), CreateDateTimeChooserDialog.this);
            return gridToReturn;
        }

        // Mark time slots and existing meetings; on failure the plain times are shown
        try {
            MeetingQueries meetingQueries = MeetingQueries.getInstance(this.getContext());
            List<Meeting> meetingList = meetingQueries.getAllAcceptedAndPendingMeetings();
            insertFreeTimeSlotsIntoAvailableTimes(availabilityForADay, array, getListOfAllStartTimes(meetingList));
        } catch (Exception e) {

        }
        gridToReturn = GridFragment.newInstance(dateStr, selectedDateTimeLocationObject, array.toArray(new AvailableTime[array.size()]), CreateDateTimeChooserDialog.this);
        return gridToReturn;
    }

    /**
     * Each slot is matched in two ways. Its 24-hour start-time string is looked up in the day's
     * availability keys to get its location id pairs. Its exact start millis are looked up among
     * meeting start dates to get that meeting's status. A slot that differs from a meeting's start
     * by even one millisecond gets no status.
     */
    private void insertFreeTimeSlotsIntoAvailableTimes(Map<String, List<LocationIdPair>> availabilityForADay,
                                                       ArrayList<AvailableTime> availableTimeArrayList, Map<Long, Meeting> meetingMap) {
        Set<Long> keys = meetingMap.keySet();
        for (AvailableTime at : availableTimeArrayList) {
            String timeSlotId = at.getStartTime24HFormat();
            if (availabilityForADay != null && availabilityForADay.containsKey(timeSlotId)) {
                at.setTimeSlotId(availabilityForADay.get(timeSlotId));
            }
            if (keys.contains(at.getStartTimeMillis())) {
                at.setMeetingStatus(meetingMap.get(at.getStartTimeMillis()).getStatus());
            }
        }
    }

    /**
     * Keyed by start date; when two meetings share a start, the later one in the list overwrites
     * the earlier, so its status is the one applied.
     */
    private Map<Long, Meeting> getListOfAllStartTimes(List<Meeting> list) {
        Map<Long, Meeting> map = new HashMap<>();
        for (Meeting meeting : list) {
            map.put(meeting.getStartDate(), meeting);
        }
        return map;
    }

    /**
     * Uses the event's time zone, as the day keys of the slots (AvailableTime.getDayInMillis) and
     * the availabilities do, whatever zone the device is in.
     */
    private String getDateOnlyFromLong(long timestamp){
        Date date = new Date(timestamp);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        formatter.setTimeZone(EventsManager.getInstance().getCurrentEvent().getTimeZone());
        String dateString = formatter.format(date);
        return dateString;
    }

    @Override
    public void selectDateTime(DateTimeLocationObject selectedDateTimeLocationObject) {
        this.selectedDateTimeLocationObject = selectedDateTimeLocationObject;
        setSetButtonFor(this.selectedDateTimeLocationObject);
    }

    @Override
    public DateTimeLocationObject getSelectedDateTimeLocationObject() {
        return selectedDateTimeLocationObject;
    }

    /**
     * Select stays disabled until both date and time are non-null; location plays no part in this
     * check.
     */
    private void setSetButtonFor(DateTimeLocationObject dateTimeLocationObject) {
        if (dateTimeLocationObject != null && dateTimeLocationObject.date != null && dateTimeLocationObject.time != null) {
            setButton.setEnabled(true);
        } else {
            setButton.setEnabled(false);
        }
    }

    private class DayPagerAdapter extends FragmentStatePagerAdapter {
        Long[] datesArray;

        DayPagerAdapter(FragmentManager fm, Map<Long, ArrayList<AvailableTime>> availableTimeIntervalsOrdered) {
            super(fm);
            // The keys are copied once here, so later changes to the map's keys do not add or
            // remove tabs.
            datesArray = availableTimeIntervalsOrdered.keySet().toArray(new Long[availableTimeIntervalsOrdered.keySet().size()]);
        }

        @Override
        public Fragment getItem(int position) {
            return getGridForDate(datesArray[position]);
        }

        @Override
        public int getCount() {
            return datesArray.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tab title is formatted from the same day key that getItem uses, so each title
            // names the day of its grid.
            return DateTimeUtils.getTitleTabFormattedDate(getContext(), datesArray[position]);
        }
    }
}
