package com.meldavo.utils;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

/**
 * Class with utils for grid view
 */
public class GridViewUtils {

    /**
     * Returns gridview height based on number of items, vertical spacing and item height
     *
     * @param items           - number of items
     * @param vSpacing        - vertical spacing between items
     * @param itemHeight      - height of one item
     * @param numberOfColumns - number of columns of the grid
     * @return int value representing height of gridview
     */
    public static int getGridViewHeight(int items, int vSpacing, int itemHeight, int numberOfColumns) {
        // For example, 5 items in 2 columns give 3 rows. With itemHeight 100 and vSpacing 10 that
        // is 3*100 + 2*10 = 320.
        int nRows = getGridViewNumberOfRows(items, numberOfColumns);

        return Math.round(nRows * (float) itemHeight + (float) (nRows - 1) * vSpacing);
    }

    /**
     * Returns gridview width
     *
     * @param hSpacing        - horizontal spacing between items
     * @param itemWidth       - width of one item
     * @param numberOfColumns - number of columns of the grid
     * @return int value representing width of gridview
     */
    public static int getGridViewWidth(int hSpacing, int itemWidth, int numberOfColumns) {

        // For example, 3 columns of width 120 with hSpacing 8 give 360 + 16 = 376.
        return Math.round(numberOfColumns * (float) itemWidth + (float) (numberOfColumns - 1) * hSpacing);
    }

    /**
     * Returns number of columns for grid view.
     * Number of columns depend on width of screen
     *
     * @param context
     * @param nColumns  - wanted number of columns
     * @param itemWidth - width of one item in dpi
     * @return number of columns
     */
    public static int getGridViewNumberOfColumns(Context context, int nColumns, int itemWidth) {
        int nMaxColumns = 0;
        // The context must be a FragmentActivity, since it is cast for its WindowManager.
        float scaledDensity = Utils.dpToPx(itemWidth, context);

        // Number of visible columns is half of the display width divided by the item width in pixels
        WindowManager wm = ((FragmentActivity) context).getWindowManager();
        Display display = wm.getDefaultDisplay();
        float displayWidth = display.getWidth();
        // For example, a 1080 px display with 300 px items gives (int)3.6 = 3, then 3 / 2 = 1 in
        // integer division.
        int nVisibleColumns = (int) (displayWidth / scaledDensity) / 2;

        // Limit nItems to max calculated visible columns on screen.
        if (nColumns <= nVisibleColumns) {
            nMaxColumns = nColumns;
        } else {
            // Force 2 columns of data when at most one column fits.
            if (nVisibleColumns == 0 || nVisibleColumns == 1) {
                // A request for 3 columns with 1 visible yields 2, which is more than fit.
                nMaxColumns = 2;
            } else {
                nMaxColumns = nVisibleColumns;
            }
        }
        return nMaxColumns;
    }

    /**
     * Calculate number of rows for grid view
     *
     * @param items           - number of items
     * @param numberOfColumns - number of columns of the grid
     * @return number of rows, or the number of items when there are no columns
     */
    public static int getGridViewNumberOfRows(int items, int numberOfColumns) {
        // For example, 7 items in 3 columns give ceil(2.33) = 3 rows. With 0 columns each item
        // gets its own row.
        return numberOfColumns != 0 ? (int) Math.ceil((double) items / numberOfColumns) : items;
    }
}
