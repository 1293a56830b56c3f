/*
 * Draws a favourite marker at each normalized centroid read from a cursor, scaled to the view's
 * current size. The constructor builds one marker bitmap, optionally layering a background
 * drawable under a foreground tinted with the event primary colour. setupFavoritesInMapFromCursor
 * replaces the point list and invalidates, and onDraw places the bitmap for each point using the
 * size recorded in onSizeChanged.
 */
package com.meldavo.map;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

public class MapFavoriteView extends View
{
    /**
     * A 5 dp lift applied to markers in the non-KM drawing branch.
     */
    private final int adjustTop;
    private List<PointF> favoritePointsList;

    private float bitmapWidthHalf;
    private float bitmapHeightHalf;
    private int width;
    private int height;
    private Paint coveredPaint;
    Paint backPaint;
    private Bitmap indicator;

    public MapFavoriteView(Context context)
    {
        super(context);

        adjustTop = Utils.dpToPx(5, context);
        int ADJUST = Utils.dpToPx(22, context);
        favoritePointsList = new ArrayList<PointF>();
        BitmapDrawable indicatorCovered;
        BitmapDrawable indicatorBack = null;

        coveredPaint = new Paint();
        coveredPaint.setAlpha(0xFF);

        backPaint = new Paint();
        backPaint.setAlpha(0xFF);
        // A LightingColorFilter with multiply and add both set to 0xFFFFFFFF saturates red, green
        // and blue, so this paint draws the bitmap as a white silhouette with its alpha unchanged.
        backPaint.setColorFilter(new LightingColorFilter(-1, -1));

        // A square marker 22 dp on each side; both drawables are drawn into it at these bounds.
        indicator = Bitmap.createBitmap(ADJUST, ADJUST, Bitmap.Config.ARGB_8888);

        if (EventsManager.getInstance().isKMApp())
        {
            indicatorCovered = (BitmapDrawable)
                    ContextCompat.getDrawable(getContext(), R.drawable.km_map_favorite_foreground);
            indicatorBack = (BitmapDrawable)
                    ContextCompat.getDrawable(getContext(), R.drawable.km_map_favorite_background);
        }
        else
        {
            indicatorCovered = (BitmapDrawable)
                    ContextCompat.getDrawable(getContext(), R.drawable.agenda_add_to_my_plan_on);
        }
        // SRC_IN keeps the drawable's alpha shape and fills it with the primary colour.
        indicatorCovered.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
        indicatorCovered.setBounds(0, 0, ADJUST, ADJUST);

        Canvas canvas = new Canvas(indicator);
        if(indicatorBack != null)
        {
            indicatorBack.setBounds(0, 0, ADJUST, ADJUST);
            indicatorBack.draw(canvas);
        }

        indicatorCovered.draw(canvas);
        bitmapWidthHalf = indicator.getWidth() / 2.0f;
        bitmapHeightHalf = indicator.getHeight() / 2.0f;
        setBackgroundDrawable(MapUtils.getLayoutBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent)));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Stored for onDraw; both are zero until the first size change, so any earlier draw puts
        // every marker just around the origin.
        width = w;
        height = h;

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // The KM branch anchors the marker's bottom centre on the point. The other branch centres
        // it, lifts it by adjustTop, and draws a white silhouette and then the coloured bitmap at
        // the same spot. Example with a 44 px marker on a 400x600 view and point (0.5, 0.5): KM
        // draws at (178, 256); otherwise it draws at (178, 278 - adjustTop).
        if (EventsManager.getInstance().isKMApp())
        {
            for (PointF point : favoritePointsList)
            {
                canvas.drawBitmap(indicator,
                        (point.x * width) - bitmapWidthHalf,
                        (point.y * height) - indicator.getHeight(), coveredPaint);
            }
        }
        else
        {
            for (PointF point : favoritePointsList)
            {
                canvas.drawBitmap(indicator,
                        (point.x * (float)width) - bitmapWidthHalf,
                        (point.y * (float)height) - bitmapHeightHalf - adjustTop, backPaint);
                canvas.drawBitmap(indicator,
                        (point.x * (float)width) - bitmapWidthHalf,
                        (point.y * (float)height) - bitmapHeightHalf - adjustTop, coveredPaint);
            }
        }
    }

    /**
     * Reads the centroid string from column 0 of every row, starting at the first; a null or empty
     * cursor clears all markers. The cursor is not closed here.
     */
    public void setupFavoritesInMapFromCursor(Cursor cursor)
    {
        List<PointF> favorites = new ArrayList<PointF>();

        if (cursor != null && cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            do
            {
                String centroid = cursor.getString(0);

                PointF point = AnnotationWrapper.getCentroidNormalizedPoint(centroid);

                favorites.add(point);

                Log.d("Map", "X: " + String.valueOf(point.x) + ", Y: " + String.valueOf(point.y));
            } while (cursor.moveToNext());
        }

        // Replaces the points rather than adding to them, then asks for a redraw.
        favoritePointsList.clear();
        favoritePointsList.addAll(favorites);
        invalidate();
    }
}
