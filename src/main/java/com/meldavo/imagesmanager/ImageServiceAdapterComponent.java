/*
 * Connects image downloads to the rows of an AdapterView. It records the list position for each
 * requested URL and registers itself with the activity component as the listener. When a bitmap
 * arrives it caches it and draws it into the row if that row is on screen. applyCachedImage is the
 * path used while binding a row: it fills the row from the memory cache, or hides its icon when
 * nothing is cached.
 */
package com.meldavo.imagesmanager;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.meldavo.R;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.utils.CustomCursorAdapterUtils;
import com.meldavo.utils.MemoryCache;

import java.util.HashMap;

public class ImageServiceAdapterComponent implements ImageServiceListener {
    private int imageViewId;
    private ImageServiceActivityComponent activityComponent;
    private AdapterView<?> listView;
    /**
     * Maps a URL to its adapter position; requesting the same URL again keeps only the latest
     * position.
     */
    private HashMap<String, Integer> managedRequests;
    private MemoryCache memoryCache;
    /**
     * Offset added when converting an adapter position into a child index of the list view.
     */
    private int topViews;

    public ImageServiceAdapterComponent(ImageServiceActivityComponent activityComponent, AdapterView<?> listView, int imageViewId, int topViews){
        this.activityComponent = activityComponent;
        this.managedRequests = new HashMap<String, Integer>();
        this.listView = listView;
        this.imageViewId = imageViewId;
        this.topViews = topViews;
        this.memoryCache = activityComponent.getMemoryCache();
    }

    public void addManagedImageRequest(String url, int position){

        this.managedRequests.put(url, position);
        this.activityComponent.addManagedImageRequest(url, this);
    }


    public void setTopViews(int topViews, AdapterView<?> listView){
        this.listView = listView;
        this.topViews = topViews;
    }

    @Override
    public void onImageDownloaded(String url, Bitmap bitmap) {
        // Removing the entry means each URL's position is used for one delivery only.
        Integer position = managedRequests.remove(url);

        BitmapDrawable bitmapDrawable = new BitmapDrawable(listView.getResources(), bitmap);
        // Cached even when the row is off screen, so applyCachedImage finds it when the row is
        // bound again.
        memoryCache.put(url, bitmapDrawable);

        int firstPosition = this.listView.getFirstVisiblePosition();
        // Example: position 12, first visible position 10 and topViews 1 give child index 3.
        int childrenPosition = position - firstPosition + topViews;

        // Rows scrolled out of view fail this range check and are left for applyCachedImage to
        // fill later.
        if(childrenPosition >= 0 && childrenPosition < listView.getChildCount()){
            View child = this.listView.getChildAt(childrenPosition);
            View imageView = child.findViewById(getImageViewId());
            if(imageView != null && imageView instanceof ImageView){
                ((ImageView) imageView).setImageBitmap(bitmap);
                imageView.setVisibility(View.VISIBLE);
            }
        }
    }

    public boolean applyCachedImage(String url, View itemView, DatabaseEntityHelper.DatabaseEntityAliases entityAlias){
        BitmapDrawable bitmapDrawable = (BitmapDrawable) memoryCache.get(url);
        ImageView imageView = (ImageView) itemView.findViewById(getImageViewId());
        View iconViewLayout = itemView.findViewById(R.id.icon_layout);
        // Returns true only when a cached drawable and the image view both exist; otherwise the
        // row's icon state is set for the entity alias and false is returned.
        if(bitmapDrawable != null && imageView != null){
            imageView.setImageDrawable(bitmapDrawable);
            imageView.setVisibility(View.VISIBLE);
            if(iconViewLayout != null) {
                iconViewLayout.setVisibility(View.VISIBLE);
            }
            return true;
        }

        CustomCursorAdapterUtils.configureListIconHiddenState(imageView, iconViewLayout, entityAlias);
        return false;
    }

    public int getImageViewId(){
        return imageViewId;
    }

    public void setAdapterView(AdapterView<?> listView){
        this.listView = listView;
    }

    public boolean isInCache(String url) {
        return this.memoryCache.isInCache(url);
    }
}
