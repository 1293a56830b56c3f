/*
 * A dialog fragment that shows one date's time slots as a grid of start times and lets the user
 * pick a free slot. newInstance stores the date, the slot array and a DateTimeSelector. The
 * adapter styles each cell from the selector's current choice and the slot's meeting status. A
 * click on an open slot sends the date and time to the selector and redraws the grid, so the
 * highlight moves.
 */
package com.meldavo.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.meldavo.R;
import com.meldavo.nativenetworking.availability.AvailableTime;
import com.meldavo.nativenetworking.meeting.DateTimeLocationObject;
import com.meldavo.nativenetworking.meeting.DateTimeSelector;
import com.meldavo.utils.GridFragmentUtils;

public class GridFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    private AvailableTime [] availableTimesArray;
    private String date;
    private GridView gridView;
    private DateTimeSelector dateTimeSelector;
    private ArrayAdapter<AvailableTime> adapter;

    public static GridFragment newInstance(String date, DateTimeLocationObject serverResponseDateTimeLocation,
                                           AvailableTime[] availableTimesArray,
                                           DateTimeSelector dateTimeSelector) {
        GridFragment gridFragment = new GridFragment();

        gridFragment.date = date;
        gridFragment.availableTimesArray = availableTimesArray;
        gridFragment.dateTimeSelector = dateTimeSelector;

        return gridFragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Recreated by the system, the grid has no slots and no selector. Its dialog closes then,
        // so it shows nothing.
        if (availableTimesArray == null) {
            return null;
        }
        final View view = inflater.inflate(R.layout.time_picker_grid, container, false);
        gridView = (GridView)view;

        // A plain ArrayAdapter needs the item layout's root to be a TextView, and the cast in
        // setGridViewItemForTime relies on this too. The default text set by the adapter is
        // overwritten there.
        adapter = new ArrayAdapter<AvailableTime>(getActivity(), R.layout.timepicker_grid_item,
                availableTimesArray) {
            @Override
            @NonNull
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View itemView = super.getView(position, convertView, parent);
                AvailableTime availableTime = getItem(position);

                if (availableTime != null) {
                    setGridViewItemForTime(itemView, availableTime);
                }

                return itemView;
            }
        };

        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(this);

        return view;
    }

    /**
     * Sets the cell's text and one style. The selected slot wins over any status. Otherwise
     * statuses 1 and 2 get their own styles, and the remaining slots are styled free or blocked by
     * hasFreeTimeSlots. Every path sets a style, because convertView can be a recycled cell still
     * styled for another slot.
     */
    private void setGridViewItemForTime(View itemView, AvailableTime availableTime) {
        TextView textView = (TextView)itemView;
        textView.setText(availableTime.getStartTime24HFormat());

        if (isSelectedDateAndTime(date, availableTime.getStartTime24HFormat())) {
            GridFragmentUtils.setSelected(textView);
        } else {
            GridFragmentUtils.setNotSelected(textView);
            if (availableTime.getMeetingStatus() == 1) {
                GridFragmentUtils.setMeetingStatusPending(textView);
            } else if (availableTime.getMeetingStatus() == 2) {
                GridFragmentUtils.setMeetingStatusAccepted(textView);
            } else if (availableTime.hasFreeTimeSlots()) {
                GridFragmentUtils.setFreeTime(textView);
            } else {
                GridFragmentUtils.setBlockedTime(textView);
            }
        }
    }

    private boolean isSelectedDateAndTime(String date, String time) {
        boolean isSelected = false;

        // The choice is read from the selector on every draw, so a redraw always reflects the
        // latest selection.
        DateTimeLocationObject selectedDateTimeLocationObject =
                dateTimeSelector.getSelectedDateTimeLocationObject();

        // No selection, or one without a date or time, leaves the result false.
        if (selectedDateTimeLocationObject != null &&
                selectedDateTimeLocationObject.date != null &&
                selectedDateTimeLocationObject.time != null) {

            // Both strings must match exactly: a selection with time "14:30" marks only the cell
            // whose 24-hour start time is "14:30" on the same date string.
            if (selectedDateTimeLocationObject.date.equals(date) &&
                    selectedDateTimeLocationObject.time.equals(time)) {

                isSelected = true;

            } else {
                isSelected = false;
            }
        }

        return isSelected;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View clickedView, int position, long l) {
        AvailableTime availableTime = availableTimesArray[position];

        // Only slots with free places and a status of 0 or below can be picked, so cells styled
        // pending (1) or accepted (2) ignore clicks.
        if (availableTime.hasFreeTimeSlots() && availableTime.getMeetingStatus() <= 0) {
            DateTimeLocationObject dateTimeLocationObject =
                    new DateTimeLocationObject(date, availableTime.getStartTime24HFormat(), null);

            dateTimeSelector.selectDateTime(dateTimeLocationObject);
            // Redraws every cell so the old highlight clears and the clicked one is marked, since
            // styling reads the selector again.
            adapter.notifyDataSetChanged();

        }
    }
}
