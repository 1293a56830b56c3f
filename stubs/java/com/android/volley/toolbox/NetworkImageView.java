/*
 * Stand-in for com.android.volley.toolbox.NetworkImageView of the modified Volley the app was
 * written against (not served by the registry): an ImageView that shows its default drawable until
 * the image of its ImageUrl has been loaded through an ImageLoader, and again if loading fails.
 */
package com.android.volley.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.VolleyError;

public class NetworkImageView extends ImageView {

    private Drawable defaultImage;
    private ImageLoader.ImageContainer container;
    private boolean showingLoadedImage;

    public NetworkImageView(Context context) {
        super(context);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Starts loading the image (a previous load of this view is cancelled); null or empty shows the default. */
    public void setImageUrl(ImageLoader.ImageUrl imageUrl, ImageLoader imageLoader) {
        if (container != null) {
            container.cancelRequest();
            container = null;
        }
        showDefault();
        if (imageUrl == null || TextUtils.isEmpty(imageUrl.url) || imageLoader == null) {
            return;
        }
        container = imageLoader.get(imageUrl, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(Bitmap bitmap) {
                showingLoadedImage = true;
                setImageBitmap(bitmap);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                showDefault();
            }
        });
    }

    /** The drawable shown while no loaded image is; shown at once unless an image is showing. */
    public void setDefaultImageDrawable(Drawable defaultImage) {
        this.defaultImage = defaultImage;
        if (!showingLoadedImage) {
            setImageDrawable(defaultImage);
        }
    }

    public Drawable getDefaultImageDrawable() {
        return defaultImage;
    }

    private void showDefault() {
        showingLoadedImage = false;
        setImageDrawable(defaultImage);
    }

}
