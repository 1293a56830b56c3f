/*
 * Renders a single title row for a detail page from the first row of its cursor. Each text view
 * named in `to` shows the value of the matching `from` column, or the one override title set
 * through setTitle. A track badge is colored from the related track record, and for sessions a
 * formatted start date is added. getView keeps the looked-up views in a holder tagged on the row,
 * so recycled rows skip the lookups; setTitle has to be called before the row is bound for the
 * override to appear.
 */
package com.meldavo.detailview.sections;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.utils.ColorUtils;
import com.meldavo.utils.DateTimeUtils;
import com.meldavo.widget.TextRotated;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TitleSectionAdapter extends MegCursorAdapter {

    /**
     * Optional override; when it is null or empty, each text view shows its own column value
     * instead.
     */
    private String title;

    Context context;

    int layout;

    /**
     * Parallel arrays: view id to[i] is filled from column from[i], and configureTitle indexes
     * from by the position in the view list, so from needs at least as many entries as to.
     */
    private String from[];
    private int to[];

    public TitleSectionAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);

        this.context = context;
        this.layout = layout;
        this.from = from;
        this.to = to;
    }

    @Override
    public int getCount() {
        Cursor cursor = getCursor();
        // One row whenever the cursor has any rows, however many there are.
        return cursor == null || cursor.getCount() <= 0 ? 0 : 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolderItem holder;

        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layout, null);

            holder = new ViewHolderItem();

            // List position i matches to[i]; a view missing from the layout is stored as null and
            // skipped in configureTitle.
            for(int i=0;i<to.length;++i) {
                TextView textView = (TextView)convertView.findViewById(to[i]);
                holder.textViewList.add(i, textView);
            }
            holder.trackView = convertView.findViewById(R.id.track);
            holder.date = (TextView) convertView.findViewById(R.id.date);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolderItem) convertView.getTag();
        }

        Cursor c = getCursor();

        // Only the first cursor row is read; moveToFirst also repositions a cursor that was left
        // elsewhere.
        if (c != null
                && !c.isClosed()
                && c.getCount() > 0
                && c.moveToFirst()) {
            ContentValues values = new ContentValues();
            DatabaseUtils.copyCursorToContentValues(c, values);
            configureTrack(holder.trackView, values);
            configureTitle(holder.textViewList, values, title);
            // The start date is shown only when the inherited entity has the same name as the
            // session alias, compared ignoring case.
            if(entity.name().equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.SESSION.name())){
                configureSessionDetails(holder.date, values);
            }
        }
        return convertView;
    }

    private static class ViewHolderItem {
        List<TextView> textViewList = new ArrayList<>();
        View trackView;
        TextView date;
    }

    /**
     * A view whose resolved text is empty keeps its previous visibility and text. Example: with
     * title "Keynote", every non-null view shows "Keynote"; with no title, view i shows the value
     * of column from[i].
     */
    private void configureTitle(List<TextView> textViewList, ContentValues values, String title) {
        for(int i=0;i<textViewList.size();++i) {
            TextView textView = textViewList.get(i);
            if(textView!=null) {
                String titleToPut;
                if(TextUtils.isEmpty(title)) {
                    titleToPut = values.getAsString(from[i]);
                } else {
                    titleToPut = title;
                }
                if(!TextUtils.isEmpty(titleToPut)) {
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(titleToPut);
                }
            }
        }
    }

    /**
     * findViewById returns the view itself when it carries the track id, otherwise a matching
     * descendant or null; the badge is then filled from the first track row whose UUID equals the
     * row's track UUID.
     */
    private void configureTrack(View trackView, ContentValues v) {
        trackView = trackView.findViewById(R.id.track);
        if(trackView!=null) {
            String trackUUID = v.getAsString(EntityColumns.TRACK_UUID);
            Cursor cursor = DBQueriesProvider.getFirstRowQueryForEntity(
                    mContext, DatabaseEntityHelper.DatabaseEntityAliases.TRACK,
                    EntityColumns.UUID, trackUUID, true).toCursor(mContext);
            if(cursor!=null
                    && cursor.getCount() > 0) {
                if(cursor.moveToFirst()) {
                    ContentValues trackContentValues = new ContentValues();
                    DatabaseUtils.copyCursorToContentValues(cursor, trackContentValues);
                    String colorString = trackContentValues.getAsString(EntityColumns.TRACK.COLOR);
                    String shortTilte = trackContentValues.getAsString(EntityColumns.TRACK.SHORT_TITLE);
                    if(!TextUtils.isEmpty(colorString)) {
                        trackView.setVisibility(View.VISIBLE);
                        // The color column holds an integer as decimal text; a non-numeric value
                        // makes Integer.parseInt throw NumberFormatException.
                        trackView.setBackgroundColor(Integer.parseInt(colorString));
                        String h = TextUtils.isEmpty(shortTilte) ? "" : shortTilte;
                        // The text color is derived by ColorUtils from the same color string, and
                        // a missing short title becomes an empty label.
                        int matchingForegroundColor = ColorUtils.
                                getMatchingForegroundColorForBackgroundColor(colorString);
                        ((TextRotated)trackView).setText(h, matchingForegroundColor);
                    }
                }
                // The track cursor is closed on both branches, whether or not it had rows.
                cursor.close();
            } else if(cursor!=null) {
                cursor.close();
            }
        }
    }

    private void configureSessionDetails(TextView view, ContentValues v) {
        String startDate = v.getAsString(EntityColumns.SESSION.START_TIME_EPOCH);
        if(view!=null
                && !TextUtils.isEmpty(startDate)) {
            // The stored start time is parsed into a Calendar and then formatted as a date for the
            // context's locale settings.
            Calendar d = DateTimeUtils.parseDatabaseTimeToCalendar(startDate);
            view.setVisibility(View.VISIBLE);
            view.setText(DateTimeUtils.getFormattedDate(context, d.getTimeInMillis()));
        }
    }

    public void setTitle(String title){
        this.title = title;
    }
}
