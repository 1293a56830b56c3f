/*
 * Stand-in for com.android.volley.toolbox.ImageLoader of the modified Volley the app was written
 * against (not served by the registry). Loads an ImageUrl through a RequestQueue: the main image and
 * any overlay images are downloaded, decoded, drawn into one bitmap, kept in the ImageCache under
 * ImageUrl.toString() and handed to the listener on the main thread.
 */
package com.android.volley.toolbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

public class ImageLoader {

    public interface ImageCache {
        Bitmap getBitmap(String url);

        void putBitmap(String url, Bitmap bitmap);
    }

    public interface ImageListener {
        void onResponse(Bitmap bitmap);

        void onErrorResponse(VolleyError error);
    }

    /**
     * An image address: the URL of the main image, images drawn over it, the inset (in percent of
     * the result's width and height) of the box this image is drawn into, and whether the image is
     * cropped to fill that box (true) or fitted inside it (false).
     */
    public static class ImageUrl {
        public final String url;
        public final List<ImageUrl> overlays;
        public final int insetPercentX;
        public final int insetPercentY;
        public final boolean cropToFill;

        public ImageUrl(String url, boolean cropToFill) {
            this(url, null, 0, 0, cropToFill);
        }

        public ImageUrl(String url, List<ImageUrl> overlays, int insetPercentX, int insetPercentY, boolean cropToFill) {
            this.url = url;
            this.overlays = overlays;
            this.insetPercentX = insetPercentX;
            this.insetPercentY = insetPercentY;
            this.cropToFill = cropToFill;
        }

        /** A key naming every part, so two different compositions never share a cache entry. */
        @Override
        public String toString() {
            StringBuilder key = new StringBuilder().append(url).append('#').append(insetPercentX).append(',')
                    .append(insetPercentY).append(cropToFill ? 'c' : 'f');
            if (overlays != null) {
                key.append(overlays);
            }
            return key.toString();
        }
    }

    /** A running load; cancelRequest stops it and silences its listener. */
    public class ImageContainer {
        private final List<Request<?>> requests = new ArrayList<>();
        private boolean finished;

        public void cancelRequest() {
            finished = true;
            for (Request<?> request : requests) {
                request.cancel();
            }
        }
    }

    private static final int MAX_SIDE = 1024;

    private final RequestQueue queue;
    private final ImageCache cache;

    public ImageLoader(RequestQueue queue, ImageCache cache) {
        this.queue = queue;
        this.cache = cache;
    }

    /** Must be called on the main thread; a cached image is handed over before this returns. */
    public ImageContainer get(ImageUrl imageUrl, final ImageListener listener) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("ImageLoader must be invoked from the main thread.");
        }
        final ImageContainer container = new ImageContainer();
        final String key = imageUrl.toString();
        Bitmap cached = cache.getBitmap(key);
        if (cached != null && !cached.isRecycled()) {
            container.finished = true;
            listener.onResponse(cached);
            return container;
        }
        final List<ImageUrl> parts = new ArrayList<>();
        parts.add(imageUrl);
        if (imageUrl.overlays != null) {
            for (ImageUrl overlay : imageUrl.overlays) {
                if (overlay != null && overlay.url != null) {
                    parts.add(overlay);
                }
            }
        }
        final Bitmap[] bitmaps = new Bitmap[parts.size()];
        final boolean[] done = new boolean[parts.size()];
        // Runs on the main thread each time a part arrives or fails.
        final Runnable finishIfComplete = new Runnable() {
            @Override
            public void run() {
                for (boolean partDone : done) {
                    if (!partDone || container.finished) {
                        return;
                    }
                }
                container.finished = true;
                Bitmap result = compose(parts, bitmaps);
                cache.putBitmap(key, result);
                listener.onResponse(result);
            }
        };
        for (int i = 0; i < parts.size(); i++) {
            final int index = i;
            BitmapRequest request = new BitmapRequest(parts.get(i).url, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Request<Bitmap> request, Bitmap bitmap, Response<Bitmap> response) {
                    bitmaps[index] = bitmap;
                    done[index] = true;
                    finishIfComplete.run();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(Request<?> request, VolleyError error) {
                    if (index == 0) {
                        // Without the main image there is nothing to show.
                        if (!container.finished) {
                            container.cancelRequest();
                            listener.onErrorResponse(error);
                        }
                    } else {
                        // A missing overlay is left out.
                        done[index] = true;
                        finishIfComplete.run();
                    }
                }
            });
            container.requests.add(request);
            queue.add(request);
        }
        return container;
    }

    /** Draws the main image and then each overlay into its inset box of a bitmap of the main image's size. */
    private static Bitmap compose(List<ImageUrl> parts, Bitmap[] bitmaps) {
        Bitmap main = bitmaps[0];
        ImageUrl mainUrl = parts.get(0);
        if (parts.size() == 1 && mainUrl.insetPercentX == 0 && mainUrl.insetPercentY == 0) {
            return main;
        }
        Bitmap result = Bitmap.createBitmap(main.getWidth(), main.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        for (int i = 0; i < parts.size(); i++) {
            if (bitmaps[i] != null) {
                drawInto(canvas, bitmaps[i], parts.get(i), paint);
            }
        }
        return result;
    }

    private static void drawInto(Canvas canvas, Bitmap bitmap, ImageUrl part, Paint paint) {
        float insetX = canvas.getWidth() * part.insetPercentX / 100f;
        float insetY = canvas.getHeight() * part.insetPercentY / 100f;
        RectF box = new RectF(insetX, insetY, canvas.getWidth() - insetX, canvas.getHeight() - insetY);
        float scaleX = box.width() / bitmap.getWidth();
        float scaleY = box.height() / bitmap.getHeight();
        float scale = part.cropToFill ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        RectF target = new RectF(box.centerX() - width / 2, box.centerY() - height / 2,
                box.centerX() + width / 2, box.centerY() + height / 2);
        canvas.save();
        canvas.clipRect(box);
        canvas.drawBitmap(bitmap, null, target, paint);
        canvas.restore();
    }

    /** GET of an image, decoded on the worker thread with its longest side brought to at most MAX_SIDE. */
    private static class BitmapRequest extends Request<Bitmap> {

        BitmapRequest(String url, Response.Listener<Bitmap> listener, Response.ErrorListener errorListener) {
            super(Method.GET, url, listener, errorListener);
            setRetryPolicy(new DefaultRetryPolicy(1000, 2, 2f));
        }

        @Override
        protected Response<Bitmap> parseNetworkResponseUnpacked(NetworkResponse response) {
            byte[] data = response.processedData;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
                sampleSize *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            return bitmap != null ? Response.success(bitmap)
                    : Response.<Bitmap>error(new VolleyError("Not an image: " + getUrl()));
        }
    }
}
