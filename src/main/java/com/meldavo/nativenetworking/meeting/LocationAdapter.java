/*
 * Shows location names in a RecyclerView and marks the one whose id matches the selected pair with
 * an accent colour and a check icon. Taps are reported through OnItemClickListener. The list is
 * held by reference and read at bind time and at click time. setSelectedLocationIdPair only stores
 * the choice, and rows already on screen keep their look until they are bound again.
 */
package com.meldavo.nativenetworking.meeting;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.meldavo.R;

import java.util.List;

public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.ViewHolder> {
    private List<LocationIdPair> locationIdPairList;
    private LocationIdPair selectedLocationIdPair;
    /**
     * Shared by all rows. It is reloaded and tinted in every onCreateViewHolder, so it is set
     * before any bind uses it.
     */
    private Drawable selectedDrawableIndicator;
    private OnItemClickListener listener;

    public LocationAdapter(List<LocationIdPair> locationIdPairList) {
        this.locationIdPairList = locationIdPairList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        Context context = viewGroup.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.location_list_item, viewGroup, false);
        ViewHolder holder = new ViewHolder(v);
        // Loaded here because the adapter only gets a Context from the parent view passed in.
        this.selectedDrawableIndicator = ContextCompat.getDrawable(context, R.drawable.we_check);
        selectedDrawableIndicator.setColorFilter(ContextCompat.getColor(context, R.color.accept_color), PorterDuff.Mode.SRC_IN);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        setListViewItemForLocation(viewHolder.location, locationIdPairList.get(i));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than throwing.
        if (locationIdPairList == null) return 0;
        return locationIdPairList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public TextView location;

        public ViewHolder(final View itemView) {
            super(itemView);

            location = itemView.findViewById(R.id.item);
            location.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // The position is read at click time so it reflects moves. NO_POSITION
                        // means the row is being removed or not yet laid out, and then the click
                        // is ignored.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onItemClick(itemView, locationIdPairList.get(position));
                        }
                    }
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, LocationIdPair locationIdPair);
    }

    private void setListViewItemForLocation(View v, LocationIdPair locationIdPair) {
        TextView listViewItem = (TextView)v;
        listViewItem.setText(locationIdPair.getLocationName());
        // Both branches set the colour and the icon because a recycled view may still carry the
        // other state.
        if (isSelectedLocation(locationIdPair)) {
            setSelected(listViewItem);
        } else {
            setNotSelected(listViewItem);
        }
    }

    private boolean isSelectedLocation(LocationIdPair locationIdPair) {
        // Matches by id only, so a different pair object with the same id counts as selected.
        // Returns false when either side is null.
        return ((locationIdPair != null) && (selectedLocationIdPair != null)) && locationIdPair.getId().equals(selectedLocationIdPair.getId());
    }

    private void setSelected(TextView view) {
        view.setTextColor(ContextCompat.getColor(view.getContext(), R.color.accept_color));
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, selectedDrawableIndicator, null);
    }

    private void setNotSelected(TextView view) {
        view.setTextColor(ContextCompat.getColor(view.getContext(), R.color.colorPrimaryGray));
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Does not notify the adapter; rows already shown keep their old styling until rebound.
     */
    public void setSelectedLocationIdPair(LocationIdPair selectedLocationIdPair) {
        this.selectedLocationIdPair = selectedLocationIdPair;
    }
}
