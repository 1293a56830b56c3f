/*
 * Stand-in for com.artifex.mupdf.ReaderView of the app's MuPDF map module (not served; the PDF
 * renderer is not rebuilt). Shows one page, of the document's size, fitted into the view; drag
 * pans, pinch zooms (zoom level 1 = whole page, up to MAX_ZOOM); taps are reported in page
 * coordinates normalized to 0..1. The map's overlay layers are children of the page and are laid
 * out at the page's current on-screen size, so they pan and zoom with it.
 */
package com.artifex.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

public class ReaderView extends ViewGroup {

    /** Receives taps (normalized page coordinates) and the end of each touch. */
    interface Listener {
        void onTap(float x, float y, boolean longPress);

        void onTouchFinished();
    }

    static final float MAX_ZOOM = 32f;

    private final PageView page;
    private float pageWidth = 612;
    private float pageHeight = 792;
    private float zoom = 1f;
    private float offsetX;
    private float offsetY;
    private boolean needsFit = true;
    private RectF pendingFocus;
    private boolean interacting;
    private boolean gestureTaken;
    private boolean touchReachedSelf;
    private Listener listener;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    public ReaderView(Context context) {
        super(context);
        page = new PageView(context);
        addView(page);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                gestureTaken = true;
                offsetX -= distanceX;
                offsetY -= distanceY;
                layoutPage();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                reportTap(e, false);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                reportTap(e, true);
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                gestureTaken = true;
                zoomAround(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Shows a page of the given size in points, drawn from the bitmap when there is one. */
    void setPage(Bitmap bitmap, float width, float height) {
        page.setBitmap(bitmap);
        pageWidth = width;
        pageHeight = height;
        needsFit = true;
        requestLayout();
    }

    void addOverlay(View overlay) {
        if (overlay != null && overlay.getParent() != page) {
            page.addView(overlay);
        }
    }

    void removeOverlay(View overlay) {
        if (overlay != null && overlay.getParent() == page) {
            page.removeView(overlay);
        }
    }

    /** Zoom relative to the whole page fitted into the view (1 = whole page). */
    public float getMapZoomLevel() {
        return zoom;
    }

    /** True from the moment a finger touches the view until it is lifted. */
    public boolean isUserInteracting() {
        return interacting;
    }

    /** The part of the page that is on screen, in normalized page coordinates. */
    public RectF getCurrentFocusingRect() {
        float width = displayedWidth();
        float height = displayedHeight();
        if (width <= 0 || height <= 0) {
            return new RectF(0, 0, 1, 1);
        }
        return new RectF(-offsetX / width, -offsetY / height, (getWidth() - offsetX) / width, (getHeight() - offsetY) / height);
    }

    /** Zooms so that the normalized page rectangle fills the view, and centres it. */
    public void setCenterAndScale(RectF rect) {
        if (getWidth() == 0 || getHeight() == 0 || needsFit) {
            pendingFocus = new RectF(rect);
            return;
        }
        float fit = fitScale();
        float rectWidth = Math.max(rect.width(), 0.001f) * pageWidth * fit;
        float rectHeight = Math.max(rect.height(), 0.001f) * pageHeight * fit;
        zoom = clampZoom(Math.min(getWidth() / rectWidth, getHeight() / rectHeight));
        offsetX = getWidth() / 2f - rect.centerX() * displayedWidth();
        offsetY = getHeight() / 2f - rect.centerY() * displayedHeight();
        layoutPage();
    }

    private float fitScale() {
        return Math.min(getWidth() / pageWidth, getHeight() / pageHeight);
    }

    private float displayedWidth() {
        return pageWidth * fitScale() * zoom;
    }

    private float displayedHeight() {
        return pageHeight * fitScale() * zoom;
    }

    private static float clampZoom(float value) {
        return Math.max(1f, Math.min(value, MAX_ZOOM));
    }

    private void zoomAround(float newZoom, float focusX, float focusY) {
        newZoom = clampZoom(newZoom);
        float ratio = newZoom / zoom;
        offsetX = focusX - (focusX - offsetX) * ratio;
        offsetY = focusY - (focusY - offsetY) * ratio;
        zoom = newZoom;
        layoutPage();
    }

    private void reportTap(MotionEvent e, boolean longPress) {
        // A tap that a child view (e.g. a marker) took is not reported again.
        if (listener != null && touchReachedSelf && !gestureTaken) {
            listener.onTap((e.getX() - offsetX) / displayedWidth(), (e.getY() - offsetY) / displayedHeight(), longPress);
        }
    }

    /** Keeps the page on screen: centred along an axis where it is smaller than the view. */
    private void layoutPage() {
        float width = displayedWidth();
        float height = displayedHeight();
        offsetX = width <= getWidth() ? (getWidth() - width) / 2 : Math.max(getWidth() - width, Math.min(offsetX, 0));
        offsetY = height <= getHeight() ? (getHeight() - height) / 2 : Math.max(getHeight() - height, Math.min(offsetY, 0));
        int pageW = Math.round(width);
        int pageH = Math.round(height);
        page.measure(MeasureSpec.makeMeasureSpec(pageW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(pageH, MeasureSpec.EXACTLY));
        int left = Math.round(offsetX);
        int top = Math.round(offsetY);
        page.layout(left, top, left + pageW, top + pageH);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        if (needsFit) {
            needsFit = false;
            zoom = 1f;
            offsetX = 0;
            offsetY = 0;
        }
        layoutPage();
        if (pendingFocus != null) {
            RectF focus = pendingFocus;
            pendingFocus = null;
            setCenterAndScale(focus);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            interacting = true;
            gestureTaken = false;
            touchReachedSelf = false;
        }
        scaleDetector.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);
        super.dispatchTouchEvent(ev);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            interacting = false;
            gestureTaken = false;
            if (listener != null) {
                listener.onTouchFinished();
            }
        }
        return true;
    }

    /** Pans and pinches are taken from the children once they start. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return gestureTaken;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchReachedSelf = true;
        }
        return true;
    }

    /** The page: white paper with the rendered page, if any, and the overlays stretched over it. */
    private static class PageView extends ViewGroup {
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Rect bounds = new Rect();
        private Bitmap bitmap;

        PageView(Context context) {
            super(context);
            setWillNotDraw(false);
        }

        void setBitmap(Bitmap bitmap) {
            if (this.bitmap != null && this.bitmap != bitmap) {
                this.bitmap.recycle();
            }
            this.bitmap = bitmap;
            invalidate();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).layout(0, 0, r - l, b - t);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.WHITE);
            if (bitmap != null && !bitmap.isRecycled()) {
                bounds.set(0, 0, getWidth(), getHeight());
                canvas.drawBitmap(bitmap, null, bounds, paint);
            }
        }
    }
}
