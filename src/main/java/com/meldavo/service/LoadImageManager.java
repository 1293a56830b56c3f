package com.meldavo.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Loads an image from an http(s) URL or a local file path.
 */
public class LoadImageManager {

    /** Handler message: the image could not be loaded. */
    public static final int MESSAGE_ERROR = 101;
    /** Handler message: the image is loaded; obj carries the Bitmap. */
    public static final int MESSAGE_LOADED = 102;

    /**
     * Returns the bitmap (or null), and tells the handler, if any: message 102 with the bitmap, or
     * 101 on error. A requiredSize above 0 samples the image down so its larger side is about that
     * many pixels. With useDiskCache a downloaded image is kept in the app's cache folder and
     * read from there next time.
     */
    public static Bitmap loadImage(Context context, String url, Handler handler, int requiredSize, boolean useDiskCache) {
        Bitmap bitmap = null;
        try {
            File file = getFile(context, url, useDiskCache);
            if (file != null && file.exists()) {
                bitmap = decode(file, requiredSize);
                if (!useDiskCache && url.startsWith("http")) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (handler != null) {
            if (bitmap != null) {
                handler.sendMessage(handler.obtainMessage(MESSAGE_LOADED, bitmap));
            } else {
                handler.sendEmptyMessage(MESSAGE_ERROR);
            }
        }
        return bitmap;
    }

    private static File getFile(Context context, String url, boolean useDiskCache) throws IOException {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return new File(url.startsWith("file://") ? url.substring("file://".length()) : url);
        }
        File cacheDir = new File(context.getCacheDir(), "images");
        cacheDir.mkdirs();
        File file = new File(cacheDir, Integer.toHexString(url.hashCode()) + "_" + url.length());
        if (useDiskCache && file.length() > 0) {
            return file;
        }
        File tmp = File.createTempFile("img", null, cacheDir);
        try {
            HttpsNetworkManager.copyUrlToFile(context, url, tmp);
        } catch (IOException | RuntimeException e) {
            tmp.delete();
            throw e;
        }
        if (!useDiskCache) {
            return tmp;
        }
        file.delete();
        tmp.renameTo(file);
        return file;
    }

    private static Bitmap decode(File file, int requiredSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (requiredSize > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            int scale = 1;
            while (Math.max(options.outWidth, options.outHeight) / (scale * 2) >= requiredSize) {
                scale *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = scale;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }
}
