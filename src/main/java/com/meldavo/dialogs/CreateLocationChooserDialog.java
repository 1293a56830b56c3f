/*
 * List picker for one meeting location. The caller passes the candidate location pairs, the
 * current choice and a LocationSetter that receives the result. onCreateView fills a RecyclerView
 * through LocationAdapter, whose item clicks go to selectLocation. selectLocation stores the pair,
 * marks it in the adapter and enables Select only when the pair has an id. onResume scrolls the
 * list to the current choice, and Select hands the chosen pair to the setter before closing.
 */
package com.meldavo.dialogs;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.nativenetworking.meeting.LocationAdapter;
import com.meldavo.nativenetworking.meeting.LocationIdPair;
import com.meldavo.nativenetworking.meeting.LocationSelector;
import com.meldavo.nativenetworking.meeting.LocationSetter;

import java.util.List;

public class CreateLocationChooserDialog extends DialogFragment implements LocationSelector {
    private RecyclerView locationListView;
    private LocationAdapter adapter;
    private LocationSetter locationSetter;
    private TextView title;
    private Button setButton;
    /**
     * May be null, which leaves Select disabled, or a pair absent from locationPairList, which
     * skips the scroll in onResume.
     */
    private LocationIdPair selectedLocationIdPair;
    private List<LocationIdPair> locationPairList;

    /**
     * Used by the system to recreate the dialog. The setter and the locations are not kept, so the
     * recreated dialog closes in onCreateView.
     */
    public CreateLocationChooserDialog() {
    }

    public CreateLocationChooserDialog(LocationSetter setter, List<LocationIdPair> locationPairList, LocationIdPair selectedLocation) {
        locationSetter = setter;
        selectedLocationIdPair = selectedLocation;
        this.locationPairList = locationPairList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (locationPairList == null) {
            dismiss();
            return null;
        }
        View rootView = inflater.inflate(R.layout.location_picker_layout, container, false);
        title = (TextView) rootView.findViewById(R.id.location_picker_title);
        // Localized title text for the picker, taken by the key shown.
        title.setText(LocalizationManager.getString("settings_choose_language_promt"));
        setButton = (Button) rootView.findViewById(R.id.submit_btn);
        setButton.setText(LocalizationManager.getString("select"));
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An exception from the setter or from dismiss is logged, and the dialog stays
                // open.
                try {
                    if (locationSetter != null) {
                        locationSetter.setLocation(selectedLocationIdPair);
                    }
                    dismiss();
                } catch (Exception e) {
                    Log.e("CreateLocationChooserDialog", "Failed to set location", e);
                }
            }
        });
        Button cancelButton = (Button) rootView.findViewById(R.id.cancel_btn);
        cancelButton.setText(LocalizationManager.getString("cancel"));
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The adapter is built on the list passed in, so its row order is the order the scroll
        // position in onResume refers to.
        adapter = new LocationAdapter(locationPairList);
        locationListView = (RecyclerView) rootView.findViewById(R.id.location_list);
        locationListView.setAdapter(adapter);
        locationListView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter.setOnItemClickListener(new LocationAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, LocationIdPair locationIdPair) {
                selectLocation(locationIdPair);
            }
        });
        // The initial choice is given to the adapter before the view is returned, so its row is
        // marked from the first draw.
        adapter.setSelectedLocationIdPair(selectedLocationIdPair);
        // Runs after setButton is found, since it sets that button's enabled state.
        setSetButtonFor(selectedLocationIdPair);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the list returns to the current selection, including one picked
        // before the dialog was paused.
        int pos = getSelectedViewPosition(locationPairList, selectedLocationIdPair);
        if (pos > -1) {
            locationListView.scrollToPosition(pos);
        }
    }

    private void setSetButtonFor(LocationIdPair locationIdPair){
        if(locationIdPair!=null && locationIdPair.getId()!=null){
            setButton.setEnabled(true);
        }else{
            setButton.setEnabled(false);
        }
    }

    /**
     * Returns the index of the first entry equal to the selection by LocationIdPair equality, or
     * -1 when none is equal; a null selection gives -1 unless the list holds a null entry.
     */
    private int getSelectedViewPosition(List<LocationIdPair> locationPairList, LocationIdPair selectedLocationIdPair){
        if (locationPairList.contains(selectedLocationIdPair)){
            return locationPairList.indexOf(selectedLocationIdPair);
        }
        return -1;
    }

    @Override
    public void selectLocation(LocationIdPair selectedLocationIdPair) {
        this.selectedLocationIdPair = selectedLocationIdPair;
        adapter.setSelectedLocationIdPair(this.selectedLocationIdPair);
        adapter.notifyDataSetChanged();
        setSetButtonFor(this.selectedLocationIdPair);
    }
}
