/*
 * Overlays booth labels on a map with two child views per annotation: a two-line title view and a
 * number-only view, each placed by its normalized centroid. setupFromCursor rebuilds the per-uuid
 * name, number and centroid maps, inflates both views for each row and requests a layout. onLayout
 * uses the layer width to pick which set is active and sizes its text. It then centres a rectangle
 * on each label, hides any label that overlaps another still-visible one, rebuilds the public
 * visible and invisible uuid lists and moves the views. Per-view state lives in view tags keyed by
 * the resource ids held in the int fields.
 */
package com.meldavo.map;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MapBoothTitlesLayer extends AbsoluteLayout
{
    /**
     * Held weakly; inflating and the booth lookup return early, or yield null, once the context is
     * gone.
     */
    private WeakReference<Context> weakContext;

    /**
     * Rebuilt on every layout from the active set only, so the lists describe either the titles or
     * the numbers, whichever set is shown.
     */
    public List<String> visibleUuids = new ArrayList<String>();
    public List<String> invisibleUuids = new ArrayList<String>();

    /**
     * Layer size in pixels, set in onLayout and used to scale the 0..1 centroid coordinates.
     */
    int width;
    int height;

    /**
     * Tag keys for the centroid PointF, the placement Rect, the current and previous Boolean
     * visibility flags, and the annotation uuid.
     */
    int CENTROID = R.id.centroid;
    int RECTANGLE = R.id.rectangle;
    int CURRENT_VISIBILITY = R.id.currentVisibility;
    int PREVIOUS_VISIBILITY = R.id.previousVisibility;
    int UUID = R.id.uuid;

    /**
     * Keyed by annotation uuid; booth_numbers is filled only as a side effect of the booth lookup
     * in getTitleForBoothLocation.
     */
    private HashMap<String, String> booth_names = new HashMap<>();
    private HashMap<String, String> booth_numbers = new HashMap<>();
    private HashMap<String, PointF> centroids = new HashMap<String, PointF>();
    private List<View> views = new ArrayList<View>();
    private List<View> numberViews = new ArrayList<View>();
    /**
     * True from Honeycomb up, where labels are hidden by alpha instead of by visibility.
     */
    private boolean setAlphaViewVisibilityMethod = false;
    /**
     * Divisor that turns the layer width into a label text size; the smaller divisor on older
     * platforms gives larger text for the same width.
     */
    private int textSizeDivision = 300;
    private int map_exhibitor_title_color;
    private int map_exhibitor_number_color;

    public MapBoothTitlesLayer(Context context)
    {
        super(context);
        weakContext = new WeakReference<Context>(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            setAlphaViewVisibilityMethod = true;
            textSizeDivision = 300;
        }
        else
        {
            setAlphaViewVisibilityMethod = false;
            textSizeDivision = 200;
        }
        map_exhibitor_title_color = CurrentEventConfigurationProvider.getMapExhibitorInfoTopTextColor();
        map_exhibitor_number_color = CurrentEventConfigurationProvider.getMapExhibitorInfoBottomTextColor();
        setBackgroundDrawable(MapUtils.getLayoutBackgroundColor(context.getResources().getColor(android.R.color.transparent)));
    }

    /**
     * Runs the full placement pass on each layout. Example: a width of 3000 with divisor 300 gives
     * textSize 10. If that reaches the mediumDefault integer resource, the title views become
     * active at the resource size; otherwise the number views become active at size 10. The order
     * matters: setAlpha switches sets and stores flags, calculateRects resets the flags and builds
     * rects, computeCollisions reads those rects, and displayViews uses both flag snapshots.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        width = r - l;
        height = b - t;

        List<View> list;

        int textSize = width / textSizeDivision;

        if (textSize >= getResources().getInteger(R.integer.mediumDefault))
        {
            list = views;
            setAlpha(1, 0);
            setTextSize(getResources().getInteger(R.integer.mediumDefault), false, list);
        }
        else
        {
            list = numberViews;
            setAlpha(0, 1);
            setTextSize(textSize, true, list);
        }
        calculateRects(list);
        computeCollisions(list);
        refreshVisibilityLists(list);
        displayViews(list);

        // AbsoluteLayout's own pass then places each child at the x and y just written into its
        // params.
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Clears every cache first, so a new cursor replaces the maps and lists instead of adding to
     * them, then reads rows onward from the cursor's current position. The title lookup must run
     * before initializeViews because it also fills booth_numbers, which the labels read.
     */
    public void setupFromCursor(Cursor cursor)
    {
        booth_names.clear();
        booth_numbers.clear();
        centroids.clear();
        visibleUuids.clear();
        invisibleUuids.clear();
        views.clear();
        numberViews.clear();

        while (cursor.moveToNext())
        {
            ContentValues cv = new ContentValues();

            DatabaseUtils.copyCursorToContentValues(cursor, cv);

            AnnotationWrapper annotation = new AnnotationWrapper(cv);

            String uuid = annotation.getUuid();

            String boothTitle = getAnnotationTitle(uuid);

            booth_names.put(uuid, boothTitle);

            String centroidNormalized = annotation.getCentroidNormalized();

            centroids.put(uuid, AnnotationWrapper.getCentroidNormalizedPoint(centroidNormalized));

            initializeViews(uuid);
        }

        // Triggers onLayout, where the new views are first sized and placed.
        requestLayout();
    }

    /**
     * Inflates the title view and the number view for one uuid; a label with no name or number is
     * left as inflated.
     */
    private void initializeViews(String uuid)
    {
        if (weakContext.get() == null)
        {
            return;
        }
        View v = inflate(weakContext.get(), R.layout.map_booth_title, null);

        TextView textTop = (TextView)v.findViewById(R.id.top_label);
        TextView textBottom = (TextView)v.findViewById(R.id.bottom_label);

        if(textTop != null && booth_names.get(uuid) != null)
        {
            textTop.setTextColor(map_exhibitor_title_color);
            textTop.setText(booth_names.get(uuid));
        }
        if(textBottom != null && booth_numbers.get(uuid) != null)
        {
            textBottom.setTextColor(map_exhibitor_number_color);
            textBottom.setText(booth_numbers.get(uuid));
        }

        View vNumber = inflate(weakContext.get(), R.layout.map_booth_number_title, null);
        TextView textLabel = (TextView)vNumber.findViewById(R.id.main_label);
        if(textLabel != null && booth_numbers.get(uuid) != null)
        {
            textLabel.setTextColor(map_exhibitor_title_color);
            textLabel.setText(booth_numbers.get(uuid));

        }

        // The tags carry everything the later passes need; CURRENT_VISIBILITY starts true so
        // calculateRects has a Boolean to copy.
        v.setTag(CENTROID, centroids.get(uuid));
        vNumber.setTag(CENTROID, centroids.get(uuid));
        v.setTag(CURRENT_VISIBILITY, true);
        vNumber.setTag(CURRENT_VISIBILITY, true);
        v.setTag(UUID, uuid);
        vNumber.setTag(UUID, uuid);

        // On Honeycomb and later both views start at alpha 0, so nothing shows until setAlpha or
        // displayViews raises it. Below that, the title view starts INVISIBLE and the number view
        // VISIBLE.
        addView(v);
        setViewVisibility(v, INVISIBLE, 0.0f);
        addView(vNumber);
        setViewVisibility(vNumber, VISIBLE, 0.0f);

        views.add(v);
        numberViews.add(vNumber);
    }

    /**
     * Centres each label's measured size on its centroid scaled to the layer. Example: centroid
     * (0.5, 0.25) on a 1000x800 layer with a 100x40 title gives left 450 and top 180, so the rect
     * is (450,180)-(550,220).
     */
    private void calculateRects(List<View> list)
    {
        for (int i = 0; i < list.size(); i++)
        {
            View view = list.get(i);

            View titleView = view.findViewById(R.id.map_booth_title);
            PointF centroid = (PointF) view.getTag(CENTROID);

            int left = (int) ((centroid.x * width) - ((1.0f * titleView.getMeasuredWidth()) / 2));
            int top = (int) ((centroid.y * height) - ((1.0f * titleView.getMeasuredHeight()) / 2));

            Rect rect = new Rect();
            rect.set(left, top, left + titleView.getMeasuredWidth(), top + titleView.getMeasuredHeight());
            view.setTag(RECTANGLE, rect);

            // Keeps the last pass's result as the previous flag and assumes visible until
            // computeCollisions says otherwise.
            boolean currentVisibility = (Boolean) view.getTag(CURRENT_VISIBILITY);
            view.setTag(PREVIOUS_VISIBILITY, currentVisibility);
            view.setTag(CURRENT_VISIBILITY, true);
        }
    }

    /**
     * Greedy overlap pass in list order: a view is hidden if its rect intersects any other view
     * still marked visible. Views hidden earlier in the pass no longer block later ones, so for
     * two overlapping labels, A before B, A is hidden and B stays. Rect.intersects counts only
     * overlap with positive area, so edges that just touch do not collide.
     */
    private void computeCollisions(List<View> list)
    {
        for (int i = 0; i < list.size(); i++)
        {
            View view = list.get(i);
            Rect aRect = (Rect) view.getTag(RECTANGLE);

            for (int j = 0; j < list.size(); j++)
            {
                View view1 = list.get(j);
                boolean vis1 = (Boolean) view1.getTag(CURRENT_VISIBILITY);

                if (view1 == view || !vis1)
                {
                    continue;
                }

                Rect bRect = (Rect) view1.getTag(RECTANGLE);

                if (Rect.intersects(aRect, bRect))
                {
                    view.setTag(CURRENT_VISIBILITY, false);
                    break;
                }
            }
        }
    }

    /**
     * Sorts the active set's uuids by the flag that computeCollisions left on each view.
     */
    private void refreshVisibilityLists(List<View> list)
    {
        visibleUuids.clear();
        invisibleUuids.clear();

        for (int i = 0; i < list.size(); i++)
        {
            View view = list.get(i);

            String uuid = (String) view.getTag(UUID);

            if ((Boolean) view.getTag(CURRENT_VISIBILITY))
            {
                visibleUuids.add(uuid);
            }
            else if(!(Boolean) view.getTag(CURRENT_VISIBILITY))
            {
                invisibleUuids.add(uuid);
            }
        }
    }

    /**
     * Writes each rect's top-left corner into the AbsoluteLayout params. Visibility changes only
     * on a transition: hidden-to-shown raises the view to alpha 1 and shown-to-hidden drops it to
     * 0, while views whose flag did not change are left as they are.
     */
    private void displayViews(List<View> list)
    {
        for (int i = 0; i < list.size(); i++)
        {
            View view = list.get(i);

            LayoutParams params = (LayoutParams) view.getLayoutParams();
            Rect rect = (Rect) view.getTag(RECTANGLE);

            params.x = rect.left;
            params.y = rect.top;

            if ((!(Boolean) view.getTag(PREVIOUS_VISIBILITY)) &&
                    ((Boolean) view.getTag(CURRENT_VISIBILITY)))
            {
                setViewVisibility(view, VISIBLE, 1.0f);
            }
            else if (((Boolean) view.getTag(PREVIOUS_VISIBILITY)) &&
                    (!(Boolean) view.getTag(CURRENT_VISIBILITY)))
            {
                setViewVisibility(view, INVISIBLE, 0.0f);
            }
            view.setLayoutParams(params);
        }
    }

    /**
     * Uses the ROW_TOP of the first location row tied to the annotation when one exists; otherwise
     * falls back to the booth lookup.
     */
    private String getAnnotationTitle(String annotationId)
    {
        String value;
        ContentValues locationValues =
                DBQueriesProvider.getLocationFirstRowQuery(getContext(), annotationId,
                        EntityColumns.ANNOTATION, true).toContentValues(getContext());
        if (locationValues != null)
        {
            value = getTitleForLocation(locationValues);
        }
        else
        {
            value = getTitleForBoothLocation(annotationId);
        }
        return value;
    }

    private String getTitleForLocation(ContentValues rowTop)
    {
        String value = rowTop.getAsString(EntityColumns.ROW_TOP);

        return value;
    }

    /**
     * Resolves a title through the booth_location rows for the annotation. Each non-empty booth
     * number is stored in booth_numbers, where a later row overwrites an earlier one, and each
     * non-empty booth uuid is added to a quoted in-list. One matching booth yields its ROW_TOP,
     * more than one yields the localized multiple-companies string, and no rows or a lost context
     * yield null.
     */
    private String getTitleForBoothLocation(String annotationId)
    {
        String value = null;
        if (weakContext.get() == null)
        {
            return value;
        }

        String where = EntityColumns.BOOTH_LOCATION.ANNOTATION + " in ('" + annotationId + "')";
        StringBuilder boothUuidClause = new StringBuilder();

        String[] projection = new String[]{EntityColumns._ID,
                EntityColumns.BOOTH_LOCATION.BOOTH,
                EntityColumns.BOOTH_LOCATION.BOOTH_NUMBER};

        Cursor boothLocationCursor = DBQueriesProvider.getBoothLocationQuery(getContext(), null,
                where, projection).toCursor(getContext());

        if (boothLocationCursor != null && boothLocationCursor.getCount() > 0)
        {
            // These positions follow the projection order: _ID, BOOTH, BOOTH_NUMBER.
            int NAME_INDEX = 1;
            int NUMBER_INDEX = 2;
            while(boothLocationCursor.moveToNext())
            {
                String boothName = boothLocationCursor.getString(NAME_INDEX);

                if(!TextUtils.isEmpty(boothLocationCursor.getString(NUMBER_INDEX)))
                {
                    String numberTitle = boothLocationCursor.getString(NUMBER_INDEX);
                    booth_numbers.put(annotationId, numberTitle);
                }

                if (!TextUtils.isEmpty(boothName))
                {
                    boothUuidClause.append("'");
                    boothUuidClause.append(boothName);
                    boothUuidClause.append("',");
                }
            }
            // Drops the trailing comma and wraps the list, so 'a','b', becomes the UUID column
            // name followed by in ('a','b'). If no booth uuid was found, the builder stays empty
            // and an empty where string is passed on.
            if (boothUuidClause.length() > 0)
            {
                boothUuidClause.deleteCharAt(boothUuidClause.length() - 1);
                boothUuidClause.insert(0, EntityColumns.UUID + " in (").append(")");
            }
            Cursor boothCursor = DBQueriesProvider.getBoothQuery(weakContext.get(), null,
                    boothUuidClause.toString()).toCursor(weakContext.get());

            if (boothCursor != null && boothCursor.moveToFirst())
            {
                if (boothCursor.getCount() > 0)
                {
                    if (boothCursor.getCount() > 1)
                    {
                        value = LocalizationManager.getString("map_view_annotation_multiple_companies");
                    }
                    else
                    {
                        value = boothCursor.getString(boothCursor.getColumnIndex(EntityColumns.ROW_TOP));
                    }
                }
                boothCursor.close();
            }
            boothLocationCursor.close();
        }
        return value;
    }

    /**
     * Shows one set's inner title view and hides the other set's, by alpha or by visibility. The 0
     * and 1 arguments serve both as alpha values and as the new CURRENT_VISIBILITY flags, and the
     * old flag is kept as PREVIOUS_VISIBILITY. Both loops look up R.id.map_booth_title, so both
     * inflated layouts must contain it.
     */
    private void setAlpha(int titleAlpha, int numberAlpha)
    {
        for (int i = 0; i < views.size(); i++)
        {
            View view = views.get(i);
            View titleView = view.findViewById(R.id.map_booth_title);
            setViewVisibility(titleView, titleAlpha == 0 ? INVISIBLE : VISIBLE, titleAlpha);
            boolean currentVisibility = (Boolean) view.getTag(CURRENT_VISIBILITY);
            view.setTag(PREVIOUS_VISIBILITY, currentVisibility);
            view.setTag(CURRENT_VISIBILITY, titleAlpha == 1 ? true : false);
        }


        for (int i = 0; i < numberViews.size(); i++)
        {
            View view = numberViews.get(i);
            View titleView = view.findViewById(R.id.map_booth_title);
            setViewVisibility(titleView, numberAlpha == 0 ? INVISIBLE : VISIBLE, numberAlpha);
            boolean currentVisibility = (Boolean) view.getTag(CURRENT_VISIBILITY);
            view.setTag(PREVIOUS_VISIBILITY, currentVisibility);
            view.setTag(CURRENT_VISIBILITY, numberAlpha == 1 ? true : false);
        }
    }

    /**
     * Numeric mode sizes only main_label; otherwise the top and bottom labels get the same size.
     * TextView.setTextSize(float) takes scaled pixels, and the colours are reapplied on each pass.
     */
    private void setTextSize(int textSize, boolean isNumeric, List<View> list)
    {
        for (int i = 0; i < list.size(); i++)
        {
            View view = list.get(i);
            View titleView = view.findViewById(R.id.map_booth_title);
            TextView textTop;
            TextView textBottom;

            if (isNumeric)
            {
                textTop = (TextView) titleView.findViewById(R.id.main_label);

                textTop.setTextColor(map_exhibitor_title_color);
                textTop.setTextSize(textSize);
            }
            else
            {
                textTop = (TextView) titleView.findViewById(R.id.top_label);
                textBottom = (TextView) titleView.findViewById(R.id.bottom_label);

                textTop.setTextColor(map_exhibitor_title_color);
                textBottom.setTextColor(map_exhibitor_number_color);

                textTop.setTextSize(textSize);
                textBottom.setTextSize(textSize);
            }
        }
    }

    /**
     * Only one mechanism applies per platform: from Honeycomb on only alpha changes and the
     * visibility argument is ignored, and before that only visibility changes and alpha is
     * ignored.
     */
    private void setViewVisibility(View view, int visibility, float alpha)
    {
        if(setAlphaViewVisibilityMethod)
        {
            view.setAlpha(alpha);
        }
        else
        {
            view.setVisibility(visibility);
        }
    }
}
