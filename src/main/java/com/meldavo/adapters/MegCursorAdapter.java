/*
 * Extends SimpleCursorAdapter with what a detail-view card needs: the section name and title, the
 * entity kind and uuid parsed from a meglink, a query provider and the click listener manager.
 * setMeglink fills the entity and uuid together, and setDetailSectionEntity can later override the
 * entity alone. hasDataToDisplay lets callers skip sections whose mapped columns are all empty,
 * and swapCursor closes the cursor it replaces.
 */
package com.meldavo.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.detailview.DetailViewActionListenerManager;
import com.meldavo.listview.ListQueryProvider;
import com.meldavo.utils.MeglinkUtils;

public class MegCursorAdapter extends SimpleCursorAdapter {
	
	protected String uuid;
	String meglink;
	String detailSection;
	String detailSectionTitle;
	protected DatabaseEntityAliases entity;
    ListQueryProvider queryProvider;
    private String[] from;
    DetailViewActionListenerManager onClickListenersManager;

	public MegCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        // Keeps the from column names so hasDataToDisplay can check the same columns the rows
        // display.
        this.from = from;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(position, convertView, parent);
	}
	public void setDetailSectionTitle(String detailSectionTitle) {
		this.detailSectionTitle = detailSectionTitle;
	}
	
	public void setMeglink(String meglink) {
		this.meglink = meglink;
		// The entity and uuid are both derived from the same meglink, so the two stay consistent
		// until setDetailSectionEntity overrides the entity.
		this.entity = MeglinkUtils.getDatabaseEntityAliasFromMeglink(meglink);
		setUuidFromMeglink(meglink);
	}
	
	public String getDetailSectionTitle() {
		return detailSectionTitle;
	}
	
	public void setDetailSection(String detailSection) {
		this.detailSection = detailSection;
	}
	
	public String getDetailSection() {
		return this.detailSection;
	}
	
	public void setDetailSectionEntity(DatabaseEntityAliases entity) {
		this.entity = entity;
	}
	
	public DatabaseEntityAliases getDetailSectionEntity() {
		return this.entity;
	}

    public void setQueryProvider(ListQueryProvider queryProvider) {
        this.queryProvider = queryProvider;
    }

    public ListQueryProvider getQueryProvider() {
        return this.queryProvider;
    }

    public boolean hasDataToDisplay() {
        Cursor c = getCursor();

        // A missing or closed cursor counts as having nothing to show.
        if(c == null || c.isClosed()) {
            return false;
        }

        // Returns true as soon as any mapped column in the first row holds non-empty text, and
        // skips columns the cursor lacks. For example, from {title, subtitle} with title "" and
        // subtitle "Room A" gives true. This check moves the cursor to its first row.
        if(c.getCount() > 0 && from != null && c.moveToFirst()) {
            for(String columnName : from) {
                int columnIndex = c.getColumnIndex(columnName);

                if(columnIndex >= 0 && !TextUtils.isEmpty(c.getString(columnIndex))) {
                    return true;
                }
            }
        }

        return false;
    }

    public void setOnClickListenersManager(DetailViewActionListenerManager onClickListenersManager) {
        this.onClickListenersManager = onClickListenersManager;
    }

    public DetailViewActionListenerManager getOnClickListenersManager() {
        return onClickListenersManager;
    }

    public String getMeglink() {
        return meglink;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuidFromMeglink(String meglink){
        this.uuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        // Unlike the base swapCursor, this closes the old cursor, so callers must not read the
        // returned cursor.
        Cursor oldCursor = super.swapCursor(c);
        if(oldCursor != null && ! oldCursor.isClosed()) {
            oldCursor.close();
        }
        return oldCursor;
    }
}
