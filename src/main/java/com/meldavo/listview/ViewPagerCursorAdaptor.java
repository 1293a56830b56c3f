/*
 * Pager adapter that turns each row of a cursor into a detail-style fragment for that row.
 * swapCursor supplies both the cursor and its entity kind; getItem then moves the cursor to the
 * page position, reads the row's UUID, and picks a fragment by entity. getItemPosition returns
 * POSITION_NONE for every item, so each swap rebuilds all pages against the new cursor.
 */
package com.meldavo.listview;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.detailview.DetailViewWithSectionsFragment;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;

public class ViewPagerCursorAdaptor extends FragmentStatePagerAdapter {

    /**
     * Null until the first swapCursor call. While it is null getCount reports 0, so the pager
     * never calls getItem without a cursor.
     */
    private Cursor cursor;

    private Context context;
    /**
     * Set together with the cursor in swapCursor. getItem switches on it, so it must be non-null
     * whenever the cursor has rows.
     */
    private DatabaseEntityHelper.DatabaseEntityAliases entity;

    private String navigationMeglink = null;

    public ViewPagerCursorAdaptor(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Shares the cursor position with every other reader, so the UUID and any later column
        // reads all refer to this page's row.
        cursor.moveToPosition(position);
        String uuid = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));
        BaseFragment fragment = null;

        switch (entity) {
            case EVENT:
            case SESSION:
            case SPEAKER:
            case PERSON:
            case PRODUCT:
            case RELATED_MODERATORS:
            case SOCIAL_MEDIA:
            case PRODUCT_SPECIAL:
            case MORE_TAB:
            case MAP:
            case MODERATOR:
            case BOOTH:
                // default behaviour for these entities is to open the details view with sections
                String meglinkDetails = "meglink://" + entity.name() + "/" + uuid;
                fragment = DetailViewWithSectionsFragment.getInstance(meglinkDetails);
                break;

            case LISTS:
                String meglink = "meglink://" + entity.name().toLowerCase() + "/" + uuid;
                fragment = FragmentLauncher.getFragmentFromMeglink((FragmentActivity) context, null, meglink, position, null);
                break;
            case SESSION_LOCATION:

                ContentValues sessionContentValues = DBQueriesProvider.getSessionLocationFirstRowQuery(context, uuid).toContentValues(context);
                if (sessionContentValues != null) {
                    String locationUUID = sessionContentValues.getAsString(EntityColumns.LOCATION);
                    String meglinkSessionLocation = "meglink://" + entity.name() + "/" + uuid;
                    fragment = DetailViewWithSectionsFragment.getInstance(meglinkSessionLocation);
                } else {
                    fragment = DetailViewWithSectionsFragment.getInstance("meglink://" + entity.name() + "/" + uuid);
                }
                break;

            case LOCATION:
                // Paging over LOCATION rows throws here rather than returning a page.
                throw new NullPointerException("No Detail View assinged to this view");

            case PRODUCT_CATEGORY:
                String categoryQuery = DBQueriesProvider.getOnClickProductCategoryQuery(DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT_CATEGORY, "", null);
                String title = cursor.getString(cursor.getColumnIndex(EntityColumns.TITLE));
                // The category title and its booths column are read from the current row, which
                // still points at this page after moveToPosition.
                fragment = CategoriesListViewFragment.newInstance("meglink://categories/collection", categoryQuery, uuid,
                        cursor.getString(cursor.getColumnIndex(EntityColumns.BOOTHS)));
                fragment.setTitle(title);
                break;

            default:
                // Entities without a case produce a null fragment.
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "Tilele nr." + position;
    }

    public void swapCursor(Cursor cursor, DatabaseEntityHelper.DatabaseEntityAliases entity) {
        this.cursor = cursor;
        this.entity = entity;
        // Together with POSITION_NONE below, this makes the pager drop and recreate every page, so
        // no fragment keeps a row from the old cursor.
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object item) {
        return POSITION_NONE;
    }
}
