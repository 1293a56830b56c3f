package com.meldavo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that pans and zooms its bitmap with a matrix. The base matrix places the bitmap in
 * the view; the user's zoom and pan are applied on top of it (scale 1 = base, at most 3).
 * getImageMatrix() gives the combined matrix, so callers can map bitmap points to view points.
 */
public class ImageViewTouchBase extends AppCompatImageView {

    private static final float MAX_ZOOM = 3f;
    private static final float ZOOM_STEP = 1.25f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private final float[] matrixValues = new float[9];
    private Bitmap bitmap;
    private boolean scaleFirst;

    public ImageViewTouchBase(Context context) {
        this(context, null);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Replaces the bitmap, keeping the current base, zoom and pan (same-sized image).
     */
    public void setImageBitmap(Bitmap newBitmap, boolean recyclePrevious) {
        Bitmap old = bitmap;
        bitmap = newBitmap;
        super.setImageBitmap(newBitmap);
        setImageMatrix(getImageViewMatrix());
        if (recyclePrevious && old != null && old != newBitmap) {
            old.recycle();
        }
    }

    /**
     * Shows a new bitmap and computes its base placement: with scaleFirst it is scaled to fit the
     * view (aspect kept), otherwise shown at its own size (shrunk only when larger than the view);
     * resetSupp also drops the user's zoom and pan.
     */
    public void setImageBitmapResetBase(Bitmap newBitmap, boolean resetSupp, boolean recyclePrevious, boolean scaleFirst) {
        this.scaleFirst = scaleFirst;
        setImageBitmap(newBitmap, recyclePrevious);
        if (resetSupp) {
            suppMatrix.reset();
        }
        setBaseMatrix();
        setImageMatrix(getImageViewMatrix());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed && bitmap != null) {
            setBaseMatrix();
            setImageMatrix(getImageViewMatrix());
        }
    }

    private void setBaseMatrix() {
        baseMatrix.reset();
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float scale = Math.min(viewWidth / bitmap.getWidth(), viewHeight / bitmap.getHeight());
        if (!scaleFirst) {
            scale = Math.min(scale, 1f);
        }
        baseMatrix.postScale(scale, scale);
        baseMatrix.postTranslate((viewWidth - bitmap.getWidth() * scale) / 2f, (viewHeight - bitmap.getHeight() * scale) / 2f);
    }

    private Matrix getImageViewMatrix() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        return displayMatrix;
    }

    @Override
    public Matrix getImageMatrix() {
        return getImageViewMatrix();
    }

    private float getScale() {
        suppMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    /**
     * Moves the image back so that it fills the view where it can, or is centred on an axis where
     * it is smaller than the view. Returns the shift applied {dx, dy}.
     */
    public float[] center(boolean horizontal, boolean vertical, boolean animate) {
        float[] applied = new float[]{0f, 0f};
        if (bitmap == null) {
            return applied;
        }
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        getImageViewMatrix().mapRect(rect);
        float deltaX = 0;
        float deltaY = 0;
        if (vertical) {
            int viewHeight = getHeight();
            if (rect.height() < viewHeight) {
                deltaY = (viewHeight - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                deltaY = -rect.top;
            } else if (rect.bottom < viewHeight) {
                deltaY = viewHeight - rect.bottom;
            }
        }
        if (horizontal) {
            int viewWidth = getWidth();
            if (rect.width() < viewWidth) {
                deltaX = (viewWidth - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                deltaX = -rect.left;
            } else if (rect.right < viewWidth) {
                deltaX = viewWidth - rect.right;
            }
        }
        postTranslate(deltaX, deltaY);
        applied[0] = deltaX;
        applied[1] = deltaY;
        return applied;
    }

    public void postTranslate(float dx, float dy) {
        suppMatrix.postTranslate(dx, dy);
        setImageMatrix(getImageViewMatrix());
    }

    /**
     * Zooms about the view centre; returns the scale applied (kept within 1..3).
     */
    public float zoomTo(float scale) {
        return zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
    }

    /**
     * Zooms about (centerX, centerY), then re-centres; returns the scale applied (within 1..3).
     */
    public float zoomTo(float scale, float centerX, float centerY) {
        scale = Math.max(1f, Math.min(MAX_ZOOM, scale));
        float deltaScale = scale / getScale();
        suppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
        setImageMatrix(getImageViewMatrix());
        center(true, true, false);
        return scale;
    }

    public void zoomIn() {
        zoomTo(getScale() * ZOOM_STEP);
    }

    public void zoomOut() {
        zoomTo(getScale() / ZOOM_STEP);
    }

    /** Drops the bitmap and the user's zoom and pan. */
    public void clear() {
        bitmap = null;
        suppMatrix.reset();
        baseMatrix.reset();
        super.setImageBitmap(null);
    }
}
