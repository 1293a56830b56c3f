/*
 * Feeds a ListView with one row per entity type from an in-memory list, showing each entity's
 * name, count and icon. The list is sorted by the entities' natural order whenever it is set, both
 * from the constructor and from replaceEntityList. Each replacement notifies the attached view so
 * it redraws.
 */
package com.meldavo.favorites;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldavo.R;

import java.util.Collections;
import java.util.List;

/**
 * The adapter for the in-memory Lists on the following pages: 1) My Event
 */
public class FavoritesListViewAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<Entity> entityList;

    public FavoritesListViewAdapter(Context context, List<Entity> entityList) {

        // The constructor goes through replaceEntityList, so the first list is sorted the same way
        // as later replacements.
        replaceEntityList(entityList);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Entity currentEntry = getItem(position);

        View rowView;

        // Reuses the row view the ListView offers when there is one. Otherwise it inflates a new
        // row without attaching it, because the ListView adds the row itself.
        if (convertView == null) {
            rowView = inflater.inflate(R.layout.favorite_entity_list_item, parent, false);
        } else {
            rowView = convertView;
        }

        if (position == 0) {
            View cellTopShadow = rowView.findViewById(R.id.favoriteItemCellTopShadow);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            layoutParams.setMargins(0, 18, 0, 0);
            cellTopShadow.setLayoutParams(layoutParams);
        }

        TextView textView = (TextView) rowView.findViewById(R.id.entityTitle);
        textView.setText(currentEntry.getName());

        TextView favoriteEntityCountTextView = (TextView) rowView.findViewById(R.id.favoriteEntityCount);
        favoriteEntityCountTextView.setText(currentEntry.getEntityCountAsString());

        ImageView imageView = (ImageView) rowView.findViewById(R.id.favoriteListIcon);
        imageView.setImageResource(currentEntry.getIconId());

        return rowView;
    }

    @Override
    public Entity getItem(int position) {
        return entityList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        return entityList.size();
    }

    public void replaceEntityList(List<Entity> entityList) {
        this.entityList = entityList;
        // Sorts the given list in place, so the caller's list is reordered as well. The order
        // comes from the entity class's compareTo.
        Collections.sort(this.entityList);
        notifyDataSetChanged();
    }
}
