/*
 * Draws one tinted marker bitmap at each of a list of normalized map points, as a transparent
 * overlay view. The constructor renders the marker once into an offscreen bitmap.
 * setupVenueToursInMapFromCursor replaces the point list and asks for a redraw. onDraw scales each
 * point by the view size recorded in onSizeChanged. The EventsManager KM check picks both the
 * marker artwork in the constructor and how the marker is anchored in onDraw.
 */
package com.meldavo.map;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class MapVenueView extends View {

    /**
     * View size in pixels from onSizeChanged; both stay 0 until the first size change, so earlier
     * draws place every marker relative to the origin.
     */
    private int width;
    private int height;
    /**
     * Marker bitmap shared by every point, built once in the constructor.
     */
    private Bitmap indicator;
    /**
     * Points whose x and y are fractions of the view width and height; the list object is kept and
     * only its contents are replaced.
     */
    private List<PointF> favoritePointsList;
    private float bitmapWidthHalf;
    private float bitmapHeightHalf;
    /**
     * Extra upward shift in pixels, applied only to the centered markers drawn outside the KM
     * branch.
     */
    private final int adjustTop;
    private Paint coveredPaint;
    /**
     * Multiplies by white and adds white, which pushes every color channel to full while leaving
     * alpha alone, so drawing with it gives a white silhouette of the marker.
     */
    Paint backPaint;

    public MapVenueView(Context context) {
        super(context);
        adjustTop = Utils.dpToPx(5, context);
        int sizeFillSelected = Utils.dpToPx(22, context);

        favoritePointsList = new ArrayList<>();

        List<PointF> primaryPointsList = new ArrayList<>();

        coveredPaint = new Paint();
        coveredPaint.setAlpha(255);

        backPaint = new Paint();
        backPaint.setAlpha(255);
        ColorFilter filter = new LightingColorFilter(Color.WHITE, Color.WHITE);
        backPaint.setColorFilter(filter);

        // The marker is a square of sizeFillSelected pixels; drawables are drawn into it in order,
        // background first, so the icon lies on top.
        indicator = Bitmap.createBitmap(sizeFillSelected, sizeFillSelected, Config.ARGB_8888);
        BitmapDrawable iconOn = null;
        BitmapDrawable marker = null;
        if (EventsManager.getInstance().isKMApp()) {
            iconOn = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.we_location);
            marker = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.km_map_favorite_background);

        } else {
            iconOn = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.agenda_add_to_my_plan_on);
        }
        // SRC_IN keeps the icon's shape but replaces its colors with the event primary color.
        iconOn.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
        iconOn.setBounds(0, 0, sizeFillSelected, sizeFillSelected);

        Canvas canvas = new Canvas(indicator);

        if (marker != null) {
            marker.setBounds(0, 0, sizeFillSelected, sizeFillSelected);
            marker.draw(canvas);
        }

        iconOn.draw(canvas);

        // Half sizes let onDraw center the marker horizontally on a point, and also vertically
        // outside the KM branch.
        bitmapWidthHalf = indicator.getWidth() / 2.0f;
        bitmapHeightHalf = indicator.getHeight() / 2.0f;
        setBackgroundDrawable(MapUtils.getLayoutBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent)));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // KM: the marker's bottom edge sits on the point, like a pin. Example: point (0.5, 0.25)
        // in a 1000x800 view with a 60-pixel marker draws at left 470, top 140.
        if (EventsManager.getInstance().isKMApp()) {
            for (PointF eachPoint : favoritePointsList) {
                canvas.drawBitmap(indicator,
                        eachPoint.x * width - bitmapWidthHalf,
                        eachPoint.y * height - indicator.getHeight(), coveredPaint);
            }
        } else {
            // Otherwise the marker is centered on the point and raised by adjustTop, drawn first
            // in white and then in its own colors at the same spot.
            for (PointF eachPoint : favoritePointsList) {
                canvas.drawBitmap(indicator,
                        eachPoint.x * width - bitmapWidthHalf,
                        eachPoint.y * height - bitmapHeightHalf - adjustTop, backPaint);
                canvas.drawBitmap(indicator,
                        eachPoint.x * width - bitmapWidthHalf,
                        eachPoint.y * height - bitmapHeightHalf - adjustTop, coveredPaint);
            }
        }

    }

    public void setupVenueToursInMapFromCursor(Cursor cursor) {

        // New points are collected apart and swapped in only after the cursor is read; a null or
        // empty cursor leaves the list empty, removing all markers.
        List<PointF> pointsList = new ArrayList<>();

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            do {
                // Column 0 holds the centroid string that AnnotationWrapper turns into a
                // normalized point.
                String centroid = cursor.getString(0);
                PointF point = AnnotationWrapper.getCentroidNormalizedPoint(centroid);
                pointsList.add(point);
                Log.d("Map", "X: " + point.x + ", Y: " + point.y);
            } while (cursor.moveToNext());
        }

        favoritePointsList.clear();
        favoritePointsList.addAll(pointsList);
        invalidate();

    }

}
