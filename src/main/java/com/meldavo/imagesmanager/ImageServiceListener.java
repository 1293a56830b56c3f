package com.meldavo.imagesmanager;

import android.graphics.Bitmap;

/**
 * Told when an image requested from ImageService has been loaded (bitmap null on failure).
 */
public interface ImageServiceListener {
    void onImageDownloaded(String url, Bitmap bitmap);
}
