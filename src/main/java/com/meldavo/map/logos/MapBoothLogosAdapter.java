/*
 * Supplies a GridView with one square logo image per BoothIcon in the list given at construction.
 * getCount follows that list's size, and getView builds each cell as an ImageView whose image
 * Picasso loads from the icon's URL.
 */
package com.meldavo.map.logos;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.meldavo.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MapBoothLogosAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<BoothIcon> boothIcons;

    public MapBoothLogosAdapter(Context context, ArrayList<BoothIcon> boothIcons) {
        this.context = context;
        this.boothIcons = boothIcons;
    }

    @Override
    public int getCount() {
        return boothIcons.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // New cells get a square size from map_booth_logo_size, the same dimension
            // MapBoothLogosLayer uses to size the grid, plus a background, before the image load
            // starts.
            if (convertView == null) {
                imageView = new ImageView(context);
                int mapBoothLogoSize = (int) context.getResources().getDimension(R.dimen.map_booth_logo_size);
                imageView.setLayoutParams(new AbsListView.LayoutParams(mapBoothLogoSize, mapBoothLogoSize));
                imageView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.km_map_floor_spinner_background_normal));
                final String imageUrl = boothIcons.get(position).getImageUrl();
                // Picasso loads asynchronously into the view, so the cell shows only its
                // background until the image arrives.
                Picasso.get().load(imageUrl).into(imageView);
            } else {
                imageView = (ImageView) convertView;
            }
            return imageView;
        }


}
