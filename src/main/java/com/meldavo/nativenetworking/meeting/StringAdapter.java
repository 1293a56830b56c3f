/*
 * Backs a RecyclerView of text choices, each row a TextView showing its display text. The row
 * whose value equals the selected value is drawn in the accept colour with a tinted check icon at
 * its end. Clicks report the row's value, not its text, to an optional listener.
 * setSelectedStringValue only stores the value, so rows change only when they are next bound.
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

public class StringAdapter extends RecyclerView.Adapter<StringAdapter.ViewHolder> {
    private List<String> choicesText;
    private List<String> choicesValues;
    /**
     * Each row's value is compared with this using equals; a null selection marks no row.
     */
    private String selectedChoice;

    /**
     * Recreated on each onCreateViewHolder and used by every row bound after that.
     */
    private Drawable selectedDrawableIndicator;
    private StringAdapter.OnItemClickListener listener;

    /**
     * The lists are parallel. The count and the row texts come from choicesText, while the
     * selection and clicks read choicesValues, so choicesValues needs at least as many entries.
     */
    public StringAdapter(List<String> choicesText, List<String> choicesValues) {
        this.choicesText = choicesText;
        this.choicesValues = choicesValues;
    }

    @Override
    public StringAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate the custom layout
        View layout = inflater.inflate(R.layout.location_list_item, parent, false);

        // Create a new holder instance
        StringAdapter.ViewHolder viewHolder = new StringAdapter.ViewHolder(layout);

        // Built here because a Context is first available from the parent. setSelected uses it
        // during binding, which follows creation.
        selectedDrawableIndicator = ContextCompat.getDrawable(context,R.drawable.we_check);
        selectedDrawableIndicator.setColorFilter(ContextCompat.getColor(context, R.color.accept_color), PorterDuff.Mode.SRC_IN);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(StringAdapter.ViewHolder holder, final int position) {
        // The value marks the selection, and the row shows the entry from choicesText.
        setListViewItemForLocation(holder.textview, choicesValues.get(position));
        // setListViewItemForLocation has just written the value into the TextView. This call
        // overwrites it with the display text, so only the selection styling from the value
        // remains.
        holder.textview.setText(choicesText.get(position));
    }

    @Override
    public int getItemCount() {
        // A null text list counts as empty, so it shows no rows.
        return choicesText == null ? 0 : choicesText.size();
    }

    private void setListViewItemForLocation(View view, String location){
        TextView textView = (TextView) view;
        textView.setText(location);
        if(isSelectedLocation(location)){
            setSelected(textView);
        } else {
            setNotSelected(textView);
        }
    }

    private boolean isSelectedLocation(String location){
        // The null check keeps a null row value from matching a null selection.
        return location!=null && location.equals(selectedChoice);
    }

    private void setSelected(TextView view){
        Context context = view.getContext();
        view.setTextColor(ContextCompat.getColor(context, R.color.accept_color));

        // The relative variant puts the check at the end edge, which is the left side in
        // right-to-left layouts.
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, selectedDrawableIndicator, null);
    }

    private void setNotSelected(TextView view){
        Context context = view.getContext();
        view.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryGray));

        // Clearing the drawable matters because recycled views may still carry the check from an
        // earlier selected row.
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
    }

    public void setSelectedStringValue(String string){
        selectedChoice = string;
    }

    // Provide a direct reference to each of the views within a data item
    // Used to cache the views within the item layout for fast access
    class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textview;

        public ViewHolder(final View itemView) {
            super(itemView);

            textview = (TextView) itemView.findViewById(R.id.item);
            textview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // getAdapterPosition is NO_POSITION while a holder is being removed or
                        // after data changes before layout; such clicks are dropped.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            // The listener receives the row's value from choicesValues, not the
                            // text shown on screen.
                            listener.onItemClick(itemView, choicesValues.get(position));
                        }
                    }

                }
            });
        }
    }

    public void setOnItemClickListener(StringAdapter.OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, String choice);
    }
}
