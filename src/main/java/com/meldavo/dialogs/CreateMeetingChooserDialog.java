/*
 * Lets the user pick a meeting date, time and location from three linked NumberPickers. The
 * pickers are fed by a nested map from date to time to LocationIdPair lists. The constructor fills
 * any missing starting value from the availabilities container, and onCreate builds the view and
 * calls setUpPickers. setUpPickers fills the pickers in the order date, time, location and wires
 * listeners so that a date change refills the times and a time change refills the locations. The
 * chosen pair is kept in the locationIdPair field, and the submit button reads date and time
 * straight from the pickers before passing all three to the setters.
 */
package com.meldavo.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.nativenetworking.meeting.AvailabilitiesContainer;
import com.meldavo.nativenetworking.meeting.DateTimeSetter;
import com.meldavo.nativenetworking.meeting.LocationIdPair;
import com.meldavo.nativenetworking.meeting.LocationSetter;
import com.meldavo.widget.MegTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@Deprecated
public class CreateMeetingChooserDialog extends Dialog {

    private NumberPicker timePicker;
    private NumberPicker datePicker;
    private NumberPicker locationPicker;

    private DateTimeSetter dateTimeSetter;
    private LocationSetter locationSetter;
    private AvailabilitiesContainer availabilitiesContainer;

    /**
     * These are starting selections only. After setup the submit button reads date and time from
     * the pickers, so scrolling does not update these two fields.
     */
    private String date;
    private String time;
    /**
     * The pair sent on submit. The location listener and showLocations replace it whenever the
     * shown location changes.
     */
    private LocationIdPair locationIdPair;

    public CreateMeetingChooserDialog(Activity activity, DateTimeSetter dateTimeSetter, LocationSetter locationSetter,
                                 AvailabilitiesContainer availabilitiesContainer, String date, String time,
                                 LocationIdPair locationIdPair) {
        super(activity);

        this.dateTimeSetter = dateTimeSetter;
        this.availabilitiesContainer = availabilitiesContainer;
        this.locationSetter = locationSetter;

        // A null argument falls back to the container's first available value. A value that is not
        // in the map is later turned into index 0 by getIndexOf.
        this.date = date == null ? availabilitiesContainer.getFirstAvailableDate() : date;
        this.time = time == null ? availabilitiesContainer.getFirstAvailableTime() : time;
        this.locationIdPair = locationIdPair == null ? availabilitiesContainer.getFirstAvailableLocation() : locationIdPair;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.date_time_location_picker_layout);

        timePicker = (NumberPicker) findViewById(R.id.meeting_details_time_picker);
        datePicker = (NumberPicker) findViewById(R.id.meeting_details_date_picker);
        locationPicker = (NumberPicker) findViewById(R.id.meeting_details_location_picker);

        // Must run after the three findViewById calls, because setUpPickers and its listeners use
        // the picker fields.
        setUpPickers(date, time, locationIdPair);

        Button positiveButton = (Button) findViewById(R.id.submit_btn);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // Both setters are called only when dateTimeSetter is set. With a null one,
                    // the button just closes the dialog.
                    if (dateTimeSetter != null) {
                        String [] displayedDate = datePicker.getDisplayedValues();
                        String [] displayedTime = timePicker.getDisplayedValues();
                        // A picker's value is an index into its displayed array, so with times
                        // {"09:30","10:00"} and value 1 the time passed is "10:00".
                        dateTimeSetter.setDateTime(displayedDate[datePicker.getValue()], displayedTime[timePicker.getValue()]);
                        locationSetter.setLocation(locationIdPair);
                    }

                    // Reached only if the setters did not throw. An exception is swallowed below
                    // and leaves the dialog open.
                    dismiss();
                } catch (Exception e) {}
            }
        });
        positiveButton.setText(LocalizationManager.getString("settings_choose_language_promt"));
        positiveButton.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());

        Button negativeButton = (Button) findViewById(R.id.cancel_btn);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        negativeButton.setText(LocalizationManager.getString("cancel"));
        negativeButton.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());

        MegTextView dateTextView = (MegTextView) findViewById(R.id.meeting_details_date_label);
        MegTextView timeTextView = (MegTextView) findViewById(R.id.meeting_details_time_label);
        MegTextView locationTextView = (MegTextView) findViewById(R.id.meeting_details_location_label);

        locationTextView.setText(LocalizationManager.getString("tab_title_locations"));
        timeTextView.setText(LocalizationManager.getString("meg_time"));
        dateTextView.setText(LocalizationManager.getString("meg_date"));
    }

    /**
     * Fills the three pickers from the availabilities map and installs their listeners. Each
     * picker shows a sorted string array and its value is an index into it, so every lookup back
     * into the map goes through getDisplayedValues()[getValue()]. Expects at least one date, one
     * time per date and one location per time, since index 0 of each array is read.
     */
    private void setUpPickers(String date, String time, LocationIdPair locationIdPair) {
        final Map<String, Map<String, List<LocationIdPair>>> availabilities =
                availabilitiesContainer.getAvailabilities();
        String [] displayedValuesDate  = availabilities.keySet().toArray(new String[availabilities.keySet().size()]);

        // Sorting makes the order independent of the map's iteration order. The order is
        // lexicographic, so "10" sorts before "9".
        Arrays.sort(displayedValuesDate);


        datePicker.setDisplayedValues(displayedValuesDate);
        datePicker.setMinValue(0);
        // The range 0..n-1 matches the array length; with three dates the maximum is 2.
        datePicker.setMaxValue(availabilities.keySet().size() - 1);
        datePicker.setWrapSelectorWheel(false);
        // A date that is not in the array selects index 0, the first sorted date.
        datePicker.setValue(getIndexOf(date, displayedValuesDate));

        // The initial time list comes from the date the picker shows, so a date that is not
        // among the keys gives the first date's times.
        Map<String, List<LocationIdPair>> timesMap = availabilities.get(displayedValuesDate[datePicker.getValue()]);

        String [] displayedValuesTime = timesMap.keySet().toArray(new String[timesMap.keySet().size()]);

        Arrays.sort(displayedValuesTime);

        timePicker.setDisplayedValues(displayedValuesTime);
        timePicker.setMinValue(0);
        timePicker.setMaxValue(displayedValuesTime.length - 1);
        timePicker.setWrapSelectorWheel(false);
        timePicker.setValue(getIndexOf(time, displayedValuesTime));

        // Takes the location list for the time now shown, which is index 0 when the requested time
        // is absent.
        List<LocationIdPair> locationsList = timesMap.get(displayedValuesTime[timePicker.getValue()]);

        List<String> locations = new ArrayList<>();
        // Names are collected in the list's own order and sorted only for display. The location
        // listener maps a chosen name back to its pair through this unsorted order.
        for (LocationIdPair eachLocationPair : locationsList) {
            locations.add(eachLocationPair.getLocationName());
        }
        String [] displayedValuesLocations = locations.toArray(new String[locations.size()]);

        Arrays.sort(displayedValuesLocations);

        locationPicker.setDisplayedValues(displayedValuesLocations);
        locationPicker.setMinValue(0);
        locationPicker.setMaxValue(locations.size() - 1);
        locationPicker.setWrapSelectorWheel(false);
        // An unmatched name selects the first sorted location.
        locationPicker.setValue(getIndexOf(locationIdPair.getLocationName(), displayedValuesLocations));

        // A new date refills the time picker with that date's sorted times, selects the first one
        // and refills the locations for it.
        datePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                try {
                    String [] displayedValuess = datePicker.getDisplayedValues();

                    Map<String, List<LocationIdPair>> timesMap =
                            availabilities.get(String.valueOf(displayedValuess[datePicker.getValue()]));

                    String[] displayedValuesTime = timesMap.keySet().toArray(new String[timesMap.keySet().size()]);

                    Arrays.sort(displayedValuesTime);

                    // It is important to first set Min and Value and then set the maximum, otherwise the picker can
                    // be in an inconsistent state (having invalid values)
                    int prevMaximum = timePicker.getMaxValue();
                    int newMaximum = displayedValuesTime.length - 1;
                    // For example, when growing from 3 to 5 times, the 5-element array goes in
                    // while the range is still 0..2, then the maximum rises to 4. When shrinking
                    // from 5 to 3, the maximum drops to 2 first, so the range never exceeds the
                    // array.
                    if (newMaximum > prevMaximum) {
                        timePicker.setMinValue(0);
                        timePicker.setValue(0);
                        timePicker.setDisplayedValues(displayedValuesTime);
                        timePicker.setMaxValue(newMaximum);

                    } else {
                        timePicker.setMinValue(0);
                        timePicker.setValue(0);
                        timePicker.setMaxValue(newMaximum);
                        timePicker.setDisplayedValues(displayedValuesTime);
                    }
                    // Index 0 matches the value set above, so the locations follow the first time
                    // of the new date.
                    showLocations(timesMap.get(displayedValuesTime[0]));
                } catch (Exception e) {}

            }
        });

        datePicker.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker view, int scrollState) {
                try {
                    // 0 is NumberPicker's idle scroll state; any other state means the date wheel
                    // is moving.
                    if (scrollState == 0) {
                        timePicker.setEnabled(true);
                        locationPicker.setEnabled(true);
                    } else {
                        // Disable other pickers while scrolling
                        timePicker.setEnabled(false);
                        locationPicker.setEnabled(false);
                    }
                } catch (Exception e) {}

            }
        });

        // A new time keeps the date and refills the locations for the chosen date and time.
        timePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                try {
                    Map<String, List<LocationIdPair>> timesMap =
                            availabilities.get(String.valueOf(datePicker.getDisplayedValues()[datePicker.getValue()]));

                    String [] displayedValuess = timePicker.getDisplayedValues();

                    showLocations(timesMap.get(String.valueOf(displayedValuess[timePicker.getValue()])));
                } catch (Exception e) {}
            }
        });

        timePicker.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker view, int scrollState) {
                try {
                    if (scrollState == 0) {
                        datePicker.setEnabled(true);
                        locationPicker.setEnabled(true);
                    } else {
                        // Disable other pickers while scrolling
                        datePicker.setEnabled(false);
                        locationPicker.setEnabled(false);
                    }
                } catch (Exception e) {}
            }
        });

        // Stores the pair behind the chosen name. The picker's index refers to the sorted array,
        // so the name is looked up in the unsorted name list, whose positions match locationsList.
        // With duplicate names the first match wins.
        locationPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Map<String, List<LocationIdPair>> timesMap =
                        availabilities.get(String.valueOf(datePicker.getDisplayedValues()[datePicker.getValue()]));

                List<LocationIdPair> locationsList =
                        timesMap.get(String.valueOf(timePicker.getDisplayedValues()[timePicker.getValue()]));

                List<String> locations = new ArrayList<>();
                for (LocationIdPair eachLocationPair : locationsList) {
                    locations.add(eachLocationPair.getLocationName());
                }
                String [] displayedValuesLocations = locations.toArray(new String[locations.size()]);

                CreateMeetingChooserDialog.this.locationIdPair = locationsList.get(
                        getIndexOf(locationPicker.getDisplayedValues()[locationPicker.getValue()],
                                displayedValuesLocations));
            }
        });

        // All three pickers start enabled, and the scroll listeners disable them only while a
        // wheel is moving.
        datePicker.setEnabled(true);
        timePicker.setEnabled(true);
        locationPicker.setEnabled(true);
    }

    /**
     * Refills the location picker from the given list, selects its first sorted entry and stores
     * the matching pair for the submit button.
     */
    private void showLocations(List<LocationIdPair> locationsList) {
        List<String> locations = new ArrayList<>();
        for (LocationIdPair eachLocationPair : locationsList) {
            locations.add(eachLocationPair.getLocationName());
        }
        String [] displayedValuesLocations = locations.toArray(new String[locations.size()]);
        Arrays.sort(displayedValuesLocations);
        int newMaximum = displayedValuesLocations.length - 1;
        locationPicker.setMinValue(0);
        // The value is reset to 0 before the range changes, so the old index cannot fall outside
        // the new range.
        locationPicker.setValue(0);
        // Same order as for the time picker: the array is replaced before a larger maximum is set,
        // and after a smaller or equal one.
        if (newMaximum > locationPicker.getMaxValue()) {
            locationPicker.setDisplayedValues(displayedValuesLocations);
            locationPicker.setMaxValue(newMaximum);
        } else {
            locationPicker.setMaxValue(newMaximum);
            locationPicker.setDisplayedValues(displayedValuesLocations);
        }
        // displayedValuesLocations is sorted, so its first name is looked up in the unsorted list
        // to find the matching pair. For names {"Hall B","Hall A"}, the sorted first is "Hall A",
        // which is at unsorted index 1.
        this.locationIdPair = locationsList.get(locations.indexOf(displayedValuesLocations[0]));
    }

    /**
     * Returns the position of the first element equal to target, or 0 when none matches, so an
     * unknown or null target selects the first entry. For target "10:00" in {"09:30","10:00"} it
     * returns 1, and for "11:00" it returns 0. Items must not be null, because equals is called on
     * each one.
     */
    private int getIndexOf(String target, String [] items) {
        int i = 0;

        for (String eachItem : items) {
            if (eachItem.equals(target)) {
                return i;
            } else {
                i++;
            }
        }

        return 0;
    }
}
