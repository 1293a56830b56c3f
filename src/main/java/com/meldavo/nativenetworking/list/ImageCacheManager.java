package com.meldavo.nativenetworking.list;

import android.annotation.TargetApi;
import android.graphics.Bitmap;

import androidx.collection.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * This class is used to store recently downloaded bitmap in memory cache and
 * since this uses LruCache implementation, it will discard least recently used bitmap
 * from memory.
 */
public class ImageCacheManager extends LruCache<String, Bitmap>
                               implements ImageLoader.ImageCache {

    /**
     * Constructor.
     */
    public ImageCacheManager() {
        // 20971520 = 20 × 1024 × 1024. Since sizeOf returns byte counts, this limit is in bytes,
        // not entries.
        this(20971520); // 20 MB
    }

    /**
     * Constructor.
     *
     * @param maxSize for caches that do not override {link #sizeOf}, this is
     * the maximum number of entries in the cache. For all other caches,
     * this is the maximum sum of the sizes of the entries in this cache.
     */
    public ImageCacheManager(final int maxSize) {
        super(maxSize);
    }

    /**
     * Entries are weighed by pixel memory; for example, a 100×100 ARGB_8888 bitmap counts 40,000
     * bytes toward the limit.
     */
    @Override
    protected int sizeOf(final String key, final Bitmap value) {
        return sizeOf(value);
    }

    /**
     * Return the size of the image.
     *
     * Note  This must be greater than or equal to zero.
     *
     * @param bmp Bitmap with image we want to get the size of
     * @return the size in bytes of the passed in bitmap
     */
    @TargetApi(12)
    protected int sizeOf(final Bitmap bmp) {
        return bmp.getByteCount();
    }

    /**
     * Checks whether a bitmap is cached for the given key.
     *
     * @param key Which bitmap
     * @return if we're already in the cache
     */
    public boolean contains(String key) {
        // get counts as an access, so contains also marks the entry as most recently used.
        Bitmap cachedValue = get(key);
        return cachedValue != null;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }

    @Override
    protected void entryRemoved(final boolean evicted, final java.lang.String key, final android.graphics.Bitmap oldValue, final android.graphics.Bitmap newValue) {
        // Every removal recycles the bitmap, whether by eviction, replacement or explicit remove,
        // unless the same bitmap is put again for its key and so stays cached. A bitmap taken from
        // this cache must not be drawn after it leaves.
        if (oldValue != newValue) {
            oldValue.recycle();
        }
        super.entryRemoved(evicted, key, oldValue, newValue);
    }

}
