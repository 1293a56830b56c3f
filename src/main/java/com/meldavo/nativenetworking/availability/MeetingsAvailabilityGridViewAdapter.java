/*
 * Binds a list of time slots to toggle buttons in a grid and keeps a list of the slots the user
 * has checked as blocked. Slots are matched by their display day and display time text, not by
 * identity. The blocked list is the caller's own list when one is given, so each toggle change is
 * visible to whoever holds that list, such as the update task.
 */
package com.meldavo.nativenetworking.availability;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.meldavo.R;

import java.util.ArrayList;

public class MeetingsAvailabilityGridViewAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
    private Context context;
    private ArrayList<AvailableTime> availableTimesList;
    /**
     * Replaced by the caller's list when one is passed; it is changed in place, not copied.
     */
    private ArrayList<AvailableTime> blockedTimesList = new ArrayList<>();

    public MeetingsAvailabilityGridViewAdapter(Context context, ArrayList<AvailableTime> availableTimesList, ArrayList<AvailableTime> attendeeAvailableTimesList) {
        this.context = context;
        this.availableTimesList = availableTimesList;

        if(attendeeAvailableTimesList != null) {
            this.blockedTimesList = attendeeAvailableTimesList;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater gridInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled view is returned as it is, keeping the text, tag and check state it was first
        // bound with.
        if (convertView == null) {
            convertView = gridInflater.inflate(R.layout.nn_meetings_availability_button, null);

        } else {
            return convertView;
        }

        AvailableTime currentAvailableTime = availableTimesList.get(position);
        String cellDisplayText = currentAvailableTime.getDisplayTime();
        ToggleButton timeToggleButton = (ToggleButton) convertView.findViewById(R.id.btnAvailableTime);

        // A slot is pre-checked when some blocked entry has equal day and time strings, for
        // example the same date and "10:00 - 10:30".
        for(AvailableTime time : blockedTimesList) {
            if(currentAvailableTime.getDisplayDay().equals(time.getDisplayDay())) {
                if(time.getDisplayTime().equals(currentAvailableTime.getDisplayTime())) {
                    timeToggleButton.setChecked(true);
                    break;
                }
            }
        }

        // The listener is attached after setChecked above, so pre-checking does not add the slot
        // to the blocked list a second time.
        timeToggleButton.setText(cellDisplayText);
        timeToggleButton.setTextOff(cellDisplayText);
        timeToggleButton.setTextOn(cellDisplayText);
        timeToggleButton.setTag(currentAvailableTime);
        timeToggleButton.setOnCheckedChangeListener(this);

        return convertView;
    }

    @Override
    public int getCount() {
        return availableTimesList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        compoundButton.setChecked(b);
        AvailableTime availableTime = (AvailableTime) compoundButton.getTag();

        // Unchecking removes only the first entry that matches on day and time text; checking
        // appends the button's own slot.
        if(!b) {
            for(int i = 0, size = blockedTimesList.size(); i < size; i++) {
                AvailableTime time = blockedTimesList.get(i);
                if(availableTime.getDisplayDay().equals(time.getDisplayDay())) {
                    if(time.getDisplayTime().equals(availableTime.getDisplayTime())) {
                        blockedTimesList.remove(i);
                        break;
                    }
                }
            }
        }
        else
            blockedTimesList.add(availableTime);

    }
}
