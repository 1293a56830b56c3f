/*
 * Overlays grids of booth logos on a map, each grid centered on an annotation's normalized
 * centroid. setupBoothLogosFromCursor groups cursor rows by annotation, inflates one grid per
 * annotation backed by a MapBoothLogosAdapter, tags it with its centroid, adds it as a child and
 * requests a layout. onLayout does nothing until setReaderView has been called. With a reader view
 * it hides the layer during interaction, below the zoom threshold or when logos are off; otherwise
 * it computes each grid's rect from the current size and sets its position before the superclass
 * places the children.
 */
package com.meldavo.map.logos;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.GridView;

import com.artifex.mupdf.ReaderView;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.map.AnnotationWrapper;
import com.meldavo.map.MapUtils;
import com.meldavo.utils.GridViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapBoothLogosLayer extends AbsoluteLayout {


    /**
     * Resource ids used as setTag keys on each logo view: CENTROID holds its normalized point,
     * RECTANGLE its computed bounds, UUID the annotation uuid.
     */
    int CENTROID = R.id.centroid;
    int RECTANGLE = R.id.rectangle;

    int UUID = R.id.uuid;

    private ReaderView readerView;
    /**
     * Normalized centroid per annotation; grouping here and in boothLogoUrlsMap depends on
     * AnnotationWrapper's equals and hashCode.
     */
    private HashMap<AnnotationWrapper, PointF> centroids = new HashMap<>();
    private HashMap<AnnotationWrapper, ArrayList<BoothIcon>> boothLogoUrlsMap = new HashMap<>();
    /**
     * One inflated logo grid per annotation, each also added as a child of this layout.
     */
    private List<View> boothIconViews = new ArrayList<>();
    /**
     * Layout size from the last visible onLayout, used to scale normalized centroids to pixels.
     */
    int width = 0;
    int height = 0;
    private boolean showLogos = true;
    /**
     * Context held weakly; once it is cleared, initializeViews adds nothing and the zoom threshold
     * drops to 0.
     */
    private WeakReference<Context> weakContext;

    public MapBoothLogosLayer(Context context) {
        super(context);
        weakContext = new WeakReference<>(context);

        setBackgroundDrawable(MapUtils.getLayoutBackgroundColor(context.getResources().getColor(android.R.color.transparent)));
    }

    public void setReaderView(ReaderView readerView) {
        this.readerView = readerView;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        if (readerView == null) {
            return;
        }
        boolean interacting = readerView.isUserInteracting();
        float minimalZoomLevel = getZoomLevelBasedOnDevice(CurrentEventConfigurationProvider.getMapExhibitorLogoZoomLevel());
        float currentZoomLevel = readerView.getMapZoomLevel();

        // Any one of these hides the layer: the user is touching the map, the zoom is below the
        // device-scaled threshold, or logos are switched off.
        if (interacting || currentZoomLevel < minimalZoomLevel || !showLogos) {
            setVisibility(GONE);
            // Hidden passes skip super.onLayout, so children keep their old positions until the
            // next visible pass.
            setAlpha(0f);
        } else {
            setVisibility(VISIBLE);
            setAlpha(1.0f);
            // Width and height are set before calculateRects, which scales each centroid by them.
            width = r - l;
            height = b - t;
            if (boothIconViews != null && boothIconViews.size() > 0) {
                calculateRects(boothIconViews);
                displayViews(boothIconViews);
            }
            super.onLayout(changed, l, t, r, b);
        }

    }

    public void showMapBoothLogos(boolean showLogos) {
        // Only stores the flag; it takes effect at the next onLayout, as nothing here requests a
        // layout.
        this.showLogos = showLogos;
    }

    /**
     * Rebuilds everything from the cursor. Columns 0–5 describe the annotation, 6 is the booth uuid
     * and 7 is the logo URL. Several rows for one annotation collect into a single logo list.
     */
    public void setupBoothLogosFromCursor(Cursor cursor) {
        // All three collections are cleared first, so a null or empty cursor leaves no logo views
        // in the list.
        centroids.clear();
        boothIconViews.clear();
        boothLogoUrlsMap.clear();
        AnnotationWrapper annotationWrapper = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            do {
                final String uuid = cursor.getString(0);
                final String locationUuid = cursor.getString(1);
                final String title = cursor.getString(2);
                final String pageNumber = cursor.getString(3);
                final String entranceNode = cursor.getString(4);

                final String centroidNormalized = cursor.getString(5);

                annotationWrapper = new AnnotationWrapper(uuid, locationUuid, title, pageNumber, entranceNode, centroidNormalized);

                PointF point = AnnotationWrapper.getCentroidNormalizedPoint(annotationWrapper.getCentroidNormalized());
                // For repeated rows of one annotation the centroid is stored again under the same
                // key.
                centroids.put(annotationWrapper, point);
                String boothUuid = cursor.getString(6);
                String boothLogoURL = cursor.getString(7);
                BoothIcon boothIcon = new BoothIcon(boothUuid, boothLogoURL);


                // Example: rows A/booth1, A/booth2 and B/booth3 give A two icons and B one, hence
                // two grids.
                if (!boothLogoUrlsMap.containsKey(annotationWrapper)) {
                    ArrayList<BoothIcon> newBoothIcons = new ArrayList<>();
                    newBoothIcons.add(boothIcon);
                    boothLogoUrlsMap.put(annotationWrapper, newBoothIcons);
                } else {
                    boothLogoUrlsMap.get(annotationWrapper).add(boothIcon);
                }

            } while (cursor.moveToNext());
            // The cursor is closed here once its rows are read.
            cursor.close();
        }

        // HashMap iteration order sets the child order, so which grid draws on top where two
        // overlap is not fixed.
        for (Object object : boothLogoUrlsMap.entrySet()) {

            Map.Entry pair = (Map.Entry) object;
            AnnotationWrapper aw = (AnnotationWrapper) pair.getKey();
            initializeViews((ArrayList<BoothIcon>) pair.getValue(), aw);
        }
        // Requests a layout so onLayout positions the new views.
        requestLayout();

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Reports every touch as unhandled without passing it to the logo views.
        return false;
    }

    private void initializeViews(ArrayList<BoothIcon> boothIconsList, AnnotationWrapper aw) {
        if (weakContext.get() == null) {
            return;
        }
        View mapBoothLogoView = View.inflate(weakContext.get(), R.layout.map_booth_logo, null);
        if (mapBoothLogoView != null) {
            GridView boothLogosGridView = mapBoothLogoView.findViewById(R.id.logosGridView);

            boothLogosGridView.setAdapter(new MapBoothLogosAdapter(weakContext.get(), boothIconsList));
            int mapBoothLogoSize = (int) weakContext.get().getResources().getDimension(R.dimen.map_booth_logo_size);
            int totalItems = boothLogosGridView.getAdapter().getCount();
            // The grid gets an explicit width and height from GridViewUtils, based on the item
            // count, the logo size and the chosen column count.
            int numberOfColumns = GridViewUtils.getGridViewNumberOfColumns(weakContext.get(), totalItems, mapBoothLogoSize);
            boothLogosGridView.setNumColumns(numberOfColumns);
            int gridHeight = GridViewUtils.getGridViewHeight(totalItems, 1, mapBoothLogoSize, numberOfColumns);
            int gridWidth = GridViewUtils.getGridViewWidth(1, mapBoothLogoSize, numberOfColumns);
            boothLogosGridView.getLayoutParams().height = gridHeight;
            boothLogosGridView.getLayoutParams().width = gridWidth;

            // calculateRects reads the centroid back through this tag.
            mapBoothLogoView.setTag(CENTROID, centroids.get(aw));
            mapBoothLogoView.setTag(UUID, aw.getUuid());

            // Added without layout params, so AbsoluteLayout supplies its default ones, which
            // displayViews casts to its LayoutParams.
            addView(mapBoothLogoView);
            mapBoothLogoView.setVisibility(VISIBLE);
            boothIconViews.add(mapBoothLogoView);
        }
    }


    private void calculateRects(List<View> boothIconViews) {
        for (int i = 0; i < boothIconViews.size(); ++i) {
            View nextChild = boothIconViews.get(i);
            View mapBoothLogoLayout = nextChild.findViewById(R.id.map_booth_logo_layout);

            if (mapBoothLogoLayout != null) {
                PointF centroid = (PointF) nextChild.getTag(CENTROID);

                // Centers the measured inner layout on the centroid. Example: centroid (0.5, 0.5),
                // layer 1000x600 and inner layout 120x80 give left 440, top 260 and the rect (440,
                // 260, 560, 340).
                int left = (int) (centroid.x * width - 1.0f * mapBoothLogoLayout.getMeasuredWidth() / 2);
                int top = (int) (centroid.y * height - 1.0f * mapBoothLogoLayout.getMeasuredHeight() / 2);

                Rect rect = new Rect();
                rect.set(left,
                        top,
                        left + mapBoothLogoLayout.getMeasuredWidth(),
                        top + mapBoothLogoLayout.getMeasuredHeight());

                nextChild.setTag(RECTANGLE, rect);
            }
        }
    }

    private void displayViews(List<View> boothIconViews) {
        for (int i = 0; i < boothIconViews.size(); ++i) {
            View nextChild = boothIconViews.get(i);

            LayoutParams lp = (LayoutParams) nextChild.getLayoutParams();
            Rect rect = (Rect) nextChild.getTag(RECTANGLE);

            // Only the rect's top-left corner is used; super.onLayout places the child at lp.x,
            // lp.y.
            lp.x = rect.left;
            lp.y = rect.top;
            nextChild.setLayoutParams(lp);
        }
    }

    // Scales the configured zoom threshold by the screen width of the device
    private float getZoomLevelBasedOnDevice(int currentLevel) {
        if (weakContext.get() == null) {
            // With no context the threshold is 0, so zoom alone no longer hides the layer.
            return 0f;
        }
        WindowManager wm = (WindowManager) weakContext.get().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        int deviceWidth = wm.getDefaultDisplay().getWidth();

        // Narrower screens need a higher zoom before logos show, wider ones a lower zoom. Example:
        // a configured level of 4 gives 12 at width 480, 8 at 720, 4 at 1080, 2 at 1280, about
        // 1.33 at 1600, and 4 again above 1600.
        if (deviceWidth <= 480) {
            return currentLevel * 3f;
        } else if (deviceWidth <= 720) {
            return currentLevel * 2f;
        } else if (deviceWidth <= 1080) {
            return currentLevel;
        } else if (deviceWidth <= 1280) {
            return currentLevel / 2f;
        } else if (deviceWidth <= 1600) {
            return currentLevel / 3f;
        }

        return currentLevel;
    }
}
