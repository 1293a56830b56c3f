/*
 * Wraps a fixed layout as a one-row section that can follow another section, and fills an optional
 * bottom banner image from the current event configuration. asSection creates the instance with
 * its layout and the section above it. getCount hides the row when that section exists and is
 * empty, and the index-mapping methods treat this adapter as its own only item.
 */
package com.meldavo.detailview.sections;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.meldavo.R;
import com.meldavo.adapters.MEGAdapter;
import com.meldavo.adapters.MEGBaseAdapter;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;

public class ViewLayoutAsSection extends MEGBaseAdapter {

    private int layout;


    /**
     * The section this one follows; its emptiness hides this row.
     */
    private MEGAdapter trackingSection;

    @Override
    public int getCount() {
        // Example: with no section above, or one with 3 items, the count is 1; a section above
        // with 0 items gives 0.
        if(trackingSection==null
                || trackingSection.getCount() > 0){
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderItem holder;
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) parent
                    .getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout must be set, as asSection does, before any row is bound; otherwise it is
            // still 0.
            convertView = inflater.inflate(layout, null);

            holder = new ViewHolderItem();
            holder.bannerImage = (ImageView) convertView.findViewById(R.id.bottom_banner_image);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolderItem) convertView.getTag();
        }
        // Only layouts that contain bottom_banner_image get a banner, and the image is set again
        // on every bind, recycled rows included.
        if(holder.bannerImage!=null){
            holder.bannerImage.setImageBitmap(CurrentEventConfigurationProvider.getBottomBannerAdsImage());
        }
        return convertView;
    }

    public void setLayout(int layout){
        this.layout = layout;
    }

    public int getLayout(){
        return this.layout;    }

    /**
     * Factory method: set the layout and the tracked section before the adapter is handed to a
     * list.
     */
    public static MEGAdapter asSection(int layout, MEGAdapter trackingSection){
            ViewLayoutAsSection viewLayoutAsSection = new ViewLayoutAsSection();
            viewLayoutAsSection.setLayout(layout);
            viewLayoutAsSection.setSectionAbove(trackingSection);
        return viewLayoutAsSection;
    }

    private void setSectionAbove(MEGAdapter trackingSection) {
        this.trackingSection = trackingSection;
    }

    @Override
    public int decodeAdapterIndex(int idx) {
        return idx;
    }

    @Override
    public MEGAdapter getAdapterWithItemIndex(int idx) {
        return this;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private static class ViewHolderItem {
        ImageView bannerImage;
    }
}
