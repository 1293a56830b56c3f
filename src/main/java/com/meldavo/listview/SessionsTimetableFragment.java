/*
 * Draws a day-by-day timetable of event sessions, with time on one axis and locations on the
 * other, in one of two layouts chosen by an event setting. Once the view exists, the day spinner
 * is filled and its first selection calls changeDay. That stores the selected day, builds the SQL
 * filter in sessionQuery and restarts the loader. onLoadFinished turns the cursor rows into
 * location columns and groups time-overlapping sessions of one location into a single BlockView,
 * then scrolls to the current time. Tapping a block opens its session, or a dialog listing them
 * when a block holds several; the arrows step the selected day.
 */
package com.meldavo.listview;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.meldavo.R;
import com.meldavo.adapters.AdapterFactory;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.scheduleview.BlockView;
import com.meldavo.scheduleview.BlocksLayout;
import com.meldavo.scheduleview.ObservableScrollView;
import com.meldavo.scheduleview.OnScrollListener;
import com.meldavo.scheduleview.TimeRulerView;
import com.meldavo.utils.ColorUtils;
import com.meldavo.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

@SuppressLint("ClickableViewAccessibility")
public class SessionsTimetableFragment extends BaseFragment implements OnScrollListener,
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AdapterView.OnItemSelectedListener {
    /**
     * Scroll container for the session blocks; its scroll offsets drive the time ruler and the
     * location header in onScrollChanged.
     */
    private ObservableScrollView osv;
    private TimeRulerView timeRulerView;
    private BlocksLayout blocks;
    /**
     * Header strip holding columnsView; it only moves when code scrolls it, since its touch
     * listener consumes every touch.
     */
    private View hsv;
    private LinearLayout columnsView;

    public static SessionsTimetableFragment newInstance() {
        return new SessionsTimetableFragment();
    }

    ImageView leftArrow;
    ImageView rightArrow;

    /**
     * Length in pixels of the screen's longer side, minus the ruler width, plus 20; set in
     * onCreateView and used both for the ruler scale and for sharing out location column widths.
     */
    private int screenSize;

    /**
     * Location rows keyed by their UUID, rebuilt on every load; sessions whose location is not a
     * key here are left out of the grid.
     */
    private Hashtable<String, ContentValues> locationTable;
    /**
     * The same location rows in cursor order; a row's index in this vector is the column its
     * sessions are drawn in.
     */
    private Vector<ContentValues> locationVector;

    /**
     * WHERE clause for the session loader, rebuilt by reloadSessionTimetableView before each
     * restartLoader call and read in onCreateLoader.
     */
    private String sessionQuery;
    /**
     * Track filter text, kept across instance state; when empty, only sessions with no parent are
     * shown instead.
     */
    private String tracksQuery = null;
    /**
     * The last multi-session picker dialog, kept so onPause can dismiss it.
     */
    private AlertDialog dialog = null;
    private boolean showLocationsOnYAxis;

    @Override
    public void onStart() {
        super.onStart();
        LoggingUtils.logViewInGA("Timetable screen");
    }

    @Override
    public void onPause() {
        // The picker is closed on pause so it is not left showing over a fragment that is no
        // longer active.
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onPause();
    }

    public void setTracksQuery(String tracksQuery) {
        this.tracksQuery = tracksQuery;
    }

    @Override
    protected int getFragmentOrientation() {
        // Returns 2 when the timetable screen setting is enabled and 1 otherwise.
        if (CurrentEventConfigurationProvider.isSessionsTimetableScreenEnabled()) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Chooses which of the two layouts is inflated below and which axis onScrollChanged and
        // scrollToCurrentTime treat as the time axis.
        showLocationsOnYAxis = CurrentEventConfigurationProvider.isSessionsTimetableLocationDisplayedHorizontallyEnabled();
        int height = getActivity().getWindowManager().getDefaultDisplay().getHeight();
        int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        int rulerWidth = (int) getResources().getDimension(R.dimen.YAxisWidth);
        // The longer side is taken whatever the orientation, so screenSize stays the same after a
        // rotation; e.g. a 1080x1920 display with a 120 px ruler gives 1920 - 120 + 20 = 1820.
        if (height > width) {
            screenSize = height - rulerWidth + 20;
        } else {
            screenSize = width - rulerWidth + 20;
        }
        View view = null;
        if (showLocationsOnYAxis) {
            view = View.inflate(getActivity(), R.layout.sessions_timetable_view, null);
        } else {
            view = View.inflate(getActivity(), R.layout.sessions_timetable_view_location_in_x_axis, null);
        }
        view.findViewById(R.id.sessionFiltersContainer).setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        leftArrow = (ImageView) getView().findViewById(R.id.left_arrow);
        rightArrow = (ImageView) getView().findViewById(R.id.right_arrow);
        leftArrow.setOnClickListener(this);
        rightArrow.setOnClickListener(this);

        leftArrow.setBackgroundDrawable(ColorUtils.combinationColorImage(getActivity(),
                R.drawable.sessions_left_arrow));

        rightArrow.setBackgroundDrawable(ColorUtils.combinationColorImage(getActivity(),
                R.drawable.sessions_right_arrow));
        // Runs after the arrows are wired, because the spinner's first selection calls changeDay,
        // which sets the arrows' visibility.
        setDateSpinner();
    }

    /**
     * Fills the day spinner with one entry per calendar day of the current event; with no current
     * event the spinner is left empty and no day is ever loaded.
     */
    private void setDateSpinner() {
        Spinner selectedDay = (Spinner) getView().findViewById(R.id.selected_day);

        List<DateSpinnerItem> items = new ArrayList<DateSpinnerItem>();
        Event e = EventsManager.getInstance().getCurrentEvent();
        if (e != null) {
            ContentValues eventVals = e.getSelectedEvent(getActivity());
            String eventStartTime = eventVals
                    .getAsString(com.meldavo.database.generated.EntityColumns.START_TIME_EPOCH);
            String eventEndTime = eventVals.getAsString(com.meldavo.database.generated.EntityColumns.END_TIME_EPOCH);
            Calendar eventStart = DateTimeUtils.parseDatabaseTimeToCalendar(eventStartTime);
            Calendar eventEnd = DateTimeUtils.parseDatabaseTimeToCalendar(eventEndTime);

            // Event length in days as a fraction; e.g. from day 1 09:00 to day 3 18:00 it is
            // 2.375, and the loop below runs for i = 0, 1 and 2, giving three days.
            float span = (float) (eventEnd.getTimeInMillis() - eventStart.getTimeInMillis())
                    / (1000f * 3600f * 24f);
            // Add the spinner items
            for (int i = 0; i <= (int) span; i++) {
                // Each entry starts again from the event start and adds i days, so every entry
                // keeps the event's start time of day.
                long eventMillis = eventStart.getTimeInMillis();
                Calendar cal = Calendar.getInstance(); // get a new calendar obj with the needed event time
                cal.setTimeInMillis(eventMillis);
                cal.add(Calendar.DATE, i);
                DateTimeUtils.getFormattedDate(getActivity(), cal.getTimeInMillis());
                items.add(new DateSpinnerItem(getActivity(), cal.getTimeInMillis()));
            }
        }

        // A one-day event hides the filter bar, because there is no other day to switch to.
        if (items.size() == 1) {
            getView().findViewById(R.id.sessionFiltersContainer).setVisibility(View.GONE);
        }

        ArrayAdapter<DateSpinnerItem> adapter = new ArrayAdapter<DateSpinnerItem>(getActivity(),
                android.R.layout.simple_spinner_item, items) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // Spinner rows are tinted with the event font colour and centred, so they read on
                // the primary-coloured bar set in onCreateView.
                View v = super.getView(position, convertView, parent);
                TextView tv = ((TextView) v);
                tv.setTextColor(CurrentEventConfigurationProvider.getEventFontColor());
                tv.setGravity(Gravity.CENTER);
                return v;
            }
        };
        adapter.setDropDownViewResource(R.layout.selected_day_spinner_dropdown);
        selectedDay.setAdapter(adapter);
        selectedDay.setOnItemSelectedListener(this);

        // Picking position 0 makes the spinner report that selection, which loads the first day
        // through onItemSelected and changeDay.
        selectedDay.setSelection(0);
    }

    @Override
    public void onScrollChanged(View v) {
        // With locations across the top, the header follows horizontal scrolling and the ruler
        // follows vertical scrolling; in the other layout the two roles are swapped.
        if (!showLocationsOnYAxis) {
            hsv.scrollTo(v.getScrollX(), 0);
            timeRulerView.scrollTo(0, v.getScrollY());
        } else {
            timeRulerView.scrollTo(v.getScrollX(), 0);
            hsv.scrollTo(0, v.getScrollY());
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Starts from the session list's query setup and changes only its projection, WHERE clause
        // and sort order.
        ListQueryProvider listQueryProvider = AdapterFactory.adapterForId(getActivity(),
                DatabaseEntityHelper.DatabaseEntityAliases.SESSION).getQueryProvider();

        // Add the difference column to projection, to sort sessions by duration
        List<String> projectionList = new ArrayList<String>(Arrays.asList(listQueryProvider.projection));
        // Adds a computed duration column so the cursor can be sorted longest first;
        // onLoadFinished relies on that order when it picks the block that holds overlapping
        // sessions.
        projectionList.add(EntityColumns.SESSION.END_TIME_EPOCH + "-"
                + EntityColumns.SESSION.START_TIME_EPOCH + " as difference");
        String[] projection = new String[projectionList.size()];
        listQueryProvider.projection = projectionList.toArray(projection);

        // Sessions of the selected day, filtered by track or limited to top-level sessions.
        listQueryProvider.query = sessionQuery;
        listQueryProvider.sortOrder = "difference desc";

        return DBQueriesProvider.getQueryForListQueryProvider(getActivity(), listQueryProvider, null,
                null).toCursorLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // This call also resets the time range and rebuilds locationTable, locationVector and the
        // header columns, so it has to run before the lookups below.
        Vector<ContentValues> sessions = generateLocationsList(data);

        blocks.removeAllBlocks();

        // Per column, the sessions placed so far; each new session is checked only against these
        // for overlap.
        Hashtable<Integer, ArrayList<ContentValues>> sessionMap = new Hashtable<Integer, ArrayList<ContentValues>>();
        // Maps each placed session to the BlockView it was put in, so an overlapping session can
        // join that block.
        Hashtable<ContentValues, BlockView> blockMap = new Hashtable<ContentValues, BlockView>();

        for (ContentValues session : sessions) {
            // Sessions with no location or an unknown location get no column and are not drawn.
            if (TextUtils.isEmpty(session.getAsString(EntityColumns.SESSION.LOCATION))) {
                continue;
            }
            if (!locationTable.containsKey(session.getAsString(EntityColumns.SESSION.LOCATION))) {
                continue;
            }

            int column = locationVector.indexOf(locationTable.get(session
                    .getAsString(EntityColumns.SESSION.LOCATION)));
            if (column < 0) {
                continue;
            }

            if (!sessionMap.containsKey(column)) {
                sessionMap.put(column, new ArrayList<ContentValues>());
            }

            BlockView v = null;

            long sessionStart = session.getAsLong(EntityColumns.SESSION.START_TIME_EPOCH);
            long sessionEnd = session.getAsLong(EntityColumns.SESSION.END_TIME_EPOCH);

            // Two sessions overlap when one starts inside the other, ends included; e.g.
            // 09:00-11:00 already placed and 10:00-10:30 next gives session2Start 09:00 <= 10:00
            // and session2End 11:00 >= 10:00, so both share one block. Sessions that only touch,
            // such as 09:00-10:00 and 10:00-11:00, are grouped too. The first overlapping match
            // wins.
            for (ContentValues session2 : sessionMap.get(column)) {
                long session2Start = session2.getAsLong(EntityColumns.SESSION.START_TIME_EPOCH);
                long session2End = session2.getAsLong(EntityColumns.SESSION.END_TIME_EPOCH);

                if (sessionStart <= session2Start && sessionEnd >= session2Start) {
                    v = blockMap.get(session2);
                    break;
                } else if (session2Start <= sessionStart && session2End >= sessionStart) {
                    v = blockMap.get(session2);
                    break;
                }
            }

            // The session is recorded even when it joins an existing block, so later sessions can
            // match against it too.
            sessionMap.get(column).add(session);
            if (v == null) {
                // A session with no overlap gets its own block in its column, and the fragment
                // handles taps on it in onClick.
                v = new BlockView(getActivity(), session, column);
                blocks.addBlock(v);
                v.setOnClickListener(this);
            } else {
                v.addSession(session);
            }
            blockMap.put(session, v);
        }

        // Column count comes from the locations found, including ones whose sessions were all
        // skipped.
        blocks.setColumns(locationVector.size());

        // scroll to the current time each time the cursor has been refreshed
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                scrollToCurrentTime();
            }
        });

    }

    /**
     * Reads the sessions from the cursor, sets the displayed hours and builds the location columns.
     */
    private Vector<ContentValues> generateLocationsList(Cursor data) {
        // Builds one ContentValues per cursor row and, as it goes, finds the earliest start hour
        // and latest end hour of the day's sessions.
        Vector<ContentValues> sessions = new Vector<ContentValues>();
        String[] names = data.getColumnNames();
        Set<String> tracks = new HashSet<String>();
        Set<String> locations = new HashSet<String>();
        int start = 0;
        int end = 0;

        // The cursor is rewound before reading, because a reused cursor may already sit past its
        // last row.
        data.moveToPosition(-1);
        while (data.moveToNext()) {
            ContentValues cv = new ContentValues();
            for (int i = 0; i < names.length; i++) {
                // Every column is copied as a string; later reads such as getAsLong convert the
                // value back.
                cv.put(data.getColumnName(i), data.getString(i));
            }
            tracks.add(cv.getAsString(EntityColumns.SESSION.TRACK_UUID));
            locations.add(cv.getAsString(EntityColumns.SESSION.LOCATION));
            sessions.add(cv);
            int startTime = DateTimeUtils.parseDatabaseTimeToCalendar(
                    cv.getAsString(EntityColumns.SESSION.START_TIME_EPOCH)).get(Calendar.HOUR_OF_DAY);
            // Zero counts as "not set yet", so the first row's hour is taken and after that only
            // an earlier hour replaces it.
            if (startTime < start || start == 0) {
                start = startTime;
            }

            int endTime = DateTimeUtils.parseDatabaseTimeToCalendar(
                    cv.getAsString(EntityColumns.SESSION.END_TIME_EPOCH)).get(Calendar.HOUR_OF_DAY);
            // An end hour of 0 after a later one has been seen is taken as midnight and becomes
            // 24; e.g. ends at 17:15 and then 00:00 give end 24.
            if (endTime > end || end == 0) {
                end = endTime;
            } else if (endTime == 0) {
                end = 24;
            }
        }

        // With sessions 09:00-12:30 and 14:00-17:15, start is 9 and end goes from 17 to 18 here,
        // so the ruler covers 09:00 to 18:00.
        end++; // we add one to this time because we don't know on which minute exactly it ends
        // to ensure it we go one hour further

        // Send the hours start, hours end and the screen size(x or y, that depends on the orientation)
        timeRulerView.setTimePeriod(start, end, screenSize);
        // Ruler and blocks get the same hour range, so block positions line up with the ruler
        // marks.
        blocks.setTimePeriod(start, end);
        blocks.requestLayout();
        blocks.invalidate();
        timeRulerView.invalidate();
        timeRulerView.requestLayout();

        StringBuilder sb = new StringBuilder();
        // Joins each distinct location value as a quoted, comma-separated item; since the values
        // come from a set, each appears once.
        for (String uuid : locations) {
            sb.append("'").append(uuid).append("',");
        }

        // Both lookups are replaced even when no location is found, so columns from the previous
        // day don't carry over.
        locationTable = new Hashtable<String, ContentValues>();
        locationVector = new Vector<ContentValues>();
        if (!TextUtils.isEmpty(sb)) {
            sb.deleteCharAt(sb.length() - 1); // trailing ',' must be stripped

            // Each location uuid is listed once, so each location row comes back once. The result
            // reads like: uuid in ('a','b'), which the access restriction can be joined to.
            String whereClause = sb.insert(0, EntityColumns.SESSION.UUID + " in (").append(")").toString();
            Cursor locationCursor = DBQueriesProvider.getLocationQuery(getActivity(), null,
                    whereClause, null).toCursor(getActivity());

            if (locationCursor != null) {
                boolean firstColumn = true;
                String[] locationNames = locationCursor.getColumnNames();

                columnsView.removeAllViews();
                // YAxisWidth is both the default and the minimum width of a location header cell.
                int position = (int) getActivity().getResources().getDimension(R.dimen.YAxisWidth);
                int cellWidth = position;

                // With locations across the top, the screen length is shared out between them;
                // e.g. screenSize 1000 and 4 locations give 250 px each, while 20 locations give
                // 50 px, which is then raised to YAxisWidth.
                if (locationCursor.getCount() > 0 && !showLocationsOnYAxis) {
                    cellWidth = screenSize / locationCursor.getCount();
                }

                if (cellWidth < position) {
                    cellWidth = position;
                }

                while (locationCursor.moveToNext()) {
                    ContentValues cv = new ContentValues();
                    for (int i = 0; i < locationNames.length; i++) {
                        String columnName = locationCursor.getColumnName(i);
                        // Columns whose name contains "binary" are read as byte arrays instead of
                        // strings.
                        if (columnName.contains("binary")) {
                            cv.put(columnName, locationCursor.getBlob(i));
                        } else {
                            cv.put(columnName, locationCursor.getString(i));
                        }
                    }
                    locationTable.put(cv.getAsString(EntityColumns.UUID), cv);
                    locationVector.add(cv);

                    // For each location in the set of locations, add location name to the layout and
                    // add location to hash
                    View column = View.inflate(getActivity(),
                            R.layout.sessions_timetable_view_column_item, null);
                    LinearLayout.LayoutParams userRowParams = new LinearLayout.LayoutParams(cellWidth,
                            (int) getActivity().getResources().getDimension(R.dimen.YAxisHeight));

                    TextView tv = (TextView) column.findViewById(R.id.text);
                    // The header cell shows the location row's ROW_TOP value.
                    tv.setText(cv.getAsString(EntityColumns.ROW_TOP));

                    // Change location name text color
                    tv.setTextColor(Color.parseColor("#ffffff"));

                    if (showLocationsOnYAxis) {
                        // When locations run down the side, only the first cell shows a top
                        // separator and no cell shows a right separator.
                        if (firstColumn) {
                            column.findViewById(R.id.separatorTop).setVisibility(View.VISIBLE);
                            firstColumn = false;
                        }
                        column.findViewById(R.id.separatorRight).setVisibility(View.GONE);
                    } else {
                        // draw left separator only to first item
                        if (firstColumn) {
                            column.findViewById(R.id.separatorLeft).setVisibility(View.VISIBLE);
                            firstColumn = false;
                        } else {
                            column.findViewById(R.id.separatorLeft).setVisibility(View.GONE);
                        }

                        // draw right separator on every item
                        column.findViewById(R.id.separatorRight).setVisibility(View.VISIBLE);
                        column.findViewById(R.id.separatorBottom).setVisibility(View.GONE);
                    }

                    // Cells are added in cursor order, the same order as locationVector, so each
                    // header lines up with its column index.
                    columnsView.addView(column, userRowParams);
                }
                // The cursor is closed here; it is not handed to a loader.
                locationCursor.close();
                blocks.setLocationCount(locationVector.size());
                blocks.requestLayout();
            }
        }

        return sessions;
    }

    /**
     * Scroll to the current time block view, the scroll depends if it is vertical or horizontal
     */
    public void scrollToCurrentTime() {
        // Offset of the current-time marker along the time axis, as reported by the blocks layout.
        final int nowViewOffsetY = blocks.getNowViewOffset();
        int scrollYPosition = 0;
        int scrollXPosition = 0;
        if (!showLocationsOnYAxis) {
            scrollXPosition = 0;
            // Subtracting half the scroller's size centres the current time; e.g. offset 1200 in
            // an 800 px tall scroller gives scrollY 800.
            scrollYPosition = nowViewOffsetY - (osv.getHeight() / 2);
        } else {
            // In this layout time runs horizontally, so the scroller's width is used and the
            // horizontal offset is set.
            scrollXPosition = nowViewOffsetY - ((osv.getRight() - osv.getLeft()) / 2);
            scrollYPosition = 0;
        }
        osv.scrollTo(scrollXPosition, scrollYPosition);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * @param time = time of the day selected
     */
    public void changeDay(long time) {
        Event e = EventsManager.getInstance().getCurrentEvent();
        if (e != null) {
            ContentValues eventVals = e.getSelectedEvent(getActivity());
            String eventStartTime = eventVals
                    .getAsString(com.meldavo.database.generated.EntityColumns.START_TIME_EPOCH);
            String eventEndTime = eventVals.getAsString(com.meldavo.database.generated.EntityColumns.END_TIME_EPOCH);
            Calendar eventStart = DateTimeUtils.parseDatabaseTimeToCalendar(eventStartTime);
            Calendar eventEnd = DateTimeUtils.parseDatabaseTimeToCalendar(eventEndTime);
            long startMillis = eventStart.getTimeInMillis();
            long endMillis = eventEnd.getTimeInMillis();

            // Values before the event start or after its end are clamped; e.g. a day one step
            // before the start stores the start instance.
            if (time < startMillis) {
                e.setSelectedDay(startMillis);
            } else if (time > endMillis) {
                e.setSelectedDay(endMillis);
            } else {
                e.setSelectedDay(time);
            }
            // Left arrow shows only after the event start, right arrow only while the next day is
            // not after the event end.
            // The first spinner day equals the event start, so its left arrow is hidden.
            Calendar nextDay = Calendar.getInstance();
            nextDay.setTimeInMillis(time);
            nextDay.add(Calendar.DATE, 1);
            // The left arrow is hidden once time is not after the event start; the right arrow
            // stays visible only while one more day still fits before the event end.
            getView().findViewById(R.id.left_arrow).setVisibility(startMillis < time ? View.VISIBLE : View.INVISIBLE);
            getView().findViewById(R.id.right_arrow).setVisibility(endMillis >= nextDay.getTimeInMillis() ? View.VISIBLE : View.INVISIBLE);
        }
        reloadSessionTimetableView();
    }

    /**
     * Change the day and reload the session timetable view again
     */
    private void reloadSessionTimetableView() {
        // Reads the stored selected day back from the event, so the query uses the same value
        // changeDay saved.
        Event e = EventsManager.getInstance().getCurrentEvent();
        if (e != null) {
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(e.getSelectedDay(getActivity()));
            Calendar end = Calendar.getInstance();
            end.setTimeInMillis(e.getSelectedDay(getActivity()));
            end.add(Calendar.DATE, 1);

            // Takes sessions that start within one day of the selected instant, with both ends
            // inclusive; the range runs from the selected time, not from midnight.
            sessionQuery = EntityColumns.SESSION.START_TIME_EPOCH + ">=" + start.getTimeInMillis() + " AND "
                    + EntityColumns.SESSION.START_TIME_EPOCH + "<=" + end.getTimeInMillis();

            // A non-empty track filter matches any TRACK_UUID that contains it; without one, only
            // top-level sessions whose parent is null are kept.
            if (!TextUtils.isEmpty(tracksQuery)) {
                sessionQuery += " AND " + EntityColumns.SESSION.TRACK_UUID + " like " + "'%" + tracksQuery
                        + "%'";
            } else {
                sessionQuery += " and parent is null";
            }

            // View references are looked up on every reload; onLoadFinished and onScrollChanged
            // use them, so they have to be set before the loader delivers.
            timeRulerView = (TimeRulerView) getView().findViewById(R.id.timeRuler);
            timeRulerView.setDrawRuler(true);

            osv = (ObservableScrollView) getView().findViewById(R.id.blocks_scroller);
            osv.setOnScrollListener(this);

            blocks = (BlocksLayout) getView().findViewById(R.id.blocks);
            // Gives the blocks layout the same screen length that the time ruler gets in
            // generateLocationsList.
            blocks.setScreenSize(screenSize);
            columnsView = (LinearLayout) getView().findViewById(R.id.columnRuler);
            hsv = getView().findViewById(R.id.columnsHSV);

            blocks.setLocationBar(hsv);

            // Every touch on the header strip is consumed, so it moves only through
            // onScrollChanged and stays in step with the blocks.
            hsv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            try {
                blocks.postInvalidate();
                blocks.requestLayout();

                // Restarting loader 0 makes onCreateLoader run again and read the new
                // sessionQuery; a plain initLoader would keep the old cursor.
                this.getLoaderManager().restartLoader(0, null, this);
                // A second layout pass is posted, and skipped if the fragment's view has been
                // destroyed by then.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() != null) {
                            blocks.requestLayout();
                        }
                    }
                });
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Reads the day from the spinner's adapter and applies it; the setSelection call below
        // sets the same position the spinner already reported.
        Spinner selectedDay = (Spinner) getView().findViewById(R.id.selected_day);
        changeDay(((DateSpinnerItem) selectedDay.getAdapter().getItem(position)).getMillis());
        // Set the selected item
        selectedDay.setSelection(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Handles the day arrows and taps on session blocks.
     */
    @Override
    public void onClick(View v) {
        // Arrow taps step the stored day by one; any other view that sends a click here is assumed
        // to be a session block.
        if (v.getId() == R.id.left_arrow) {
            // Go to left in calendar
            Event e = EventsManager.getInstance().getCurrentEvent();
            if (e != null) {
                long change = e.getSelectedDay(getActivity());
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(change);
                // One day back from the stored day; changeDay clamps it to the event start, and
                // the spinner is then moved to match.
                c.add(Calendar.DATE, -1);
                changeDay(c.getTimeInMillis());
                Spinner selectedDay = (Spinner) getView().findViewById(R.id.selected_day);
                // Moving the spinner to a new position makes it report that selection, which calls
                // changeDay a second time with the spinner entry's own time.
                selectedDay.setSelection(selectedDay.getSelectedItemPosition() - 1);
            }
        } else if (v.getId() == R.id.right_arrow) {
            // Go to right in calendar
            Event e = EventsManager.getInstance().getCurrentEvent();
            if (e != null) {
                long change = e.getSelectedDay(getActivity());
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(change);
                // One day forward; changeDay clamps it to the event end before the grid reloads.
                c.add(Calendar.DATE, 1);
                changeDay(c.getTimeInMillis());
                Spinner selectedDay = (Spinner) getView().findViewById(R.id.selected_day);
                selectedDay.setSelection(selectedDay.getSelectedItemPosition() + 1);
            }

        } else {
            // A block holds one session, or several when their times overlap in the same location.
            Vector<ContentValues> sessions = ((BlockView) v).getSessions();

            if (sessions.size() == 1) {
                ContentValues session = sessions.get(0);
                String uuid = session.getAsString(EntityColumns.UUID);
                // A single session opens its detail screen directly through a meglink made of the
                // SESSION alias and the session UUID.
                String meglink = "meglink:/"
                        + DatabaseEntityHelper.DatabaseEntityAliases.SESSION.name() + "/" + uuid;

                FragmentLauncher.handleMeglink(getActivity(), "", meglink, 0, null);
            } else {
                // Overlapping sessions are sorted by title, ignoring case, before they are listed.
                Collections.sort(sessions, new Comparator<ContentValues>() {
                    @Override
                    public int compare(ContentValues cva, ContentValues cvb) {
                        return cva.getAsString(EntityColumns.TITLE).compareToIgnoreCase(
                                cvb.getAsString(EntityColumns.TITLE));
                    }
                });
                ArrayAdapter<ContentValues> adapter = new ArrayAdapter<ContentValues>(getActivity(),
                        R.layout.list_item_sessions, android.R.id.text1, sessions) {

                    @NonNull
                    @Override
                    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                        // Only the title is shown in each row; the row layout's other indicators
                        // are hidden.
                        View row = super.getView(position, convertView, parent);
                        TextView titleTextView = (TextView) row.findViewById(R.id.rowTitle);
                        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                        titleTextView.setTextColor(Color.BLACK);
                        titleTextView.setText(getItem(position).getAsString(EntityColumns.TITLE));

                        row.findViewById(R.id.list_category_item).setVisibility(View.GONE);
                        row.findViewById(R.id.trackColor).setVisibility(View.GONE);
                        row.findViewById(R.id.my_favorit_indicator).setVisibility(View.GONE);
                        row.findViewById(R.id.icon).setVisibility(View.GONE);
                        row.findViewById(R.id.indicators).setVisibility(View.GONE);
                        return row;
                    }
                };

                // Kept in the dialog field so onPause can dismiss it; picking a row opens that
                // session the same way as a single-session block.
                dialog = new AlertDialog.Builder(getActivity()).setAdapter(adapter,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ContentValues session = adapter.getItem(which);
                                String uuid = session.getAsString(EntityColumns.UUID);
                                String meglink = "meglink:/"
                                        + DatabaseEntityHelper.DatabaseEntityAliases.SESSION.name() + "/" + uuid;

                                FragmentLauncher.handleMeglink(getActivity(), "", meglink, 0, null);
                            }
                        }).create();
                dialog.show();
            }
        }
    }

    @Override
    public void saveInstanceState(Bundle outState) {
        super.saveInstanceState(outState);
        // Only the track filter is saved; the selected day is kept on the event itself.
        outState.putString("tracksQuery", tracksQuery);
    }

    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {
        super.restoreInstanceState(savedInstanceState);
        // A null bundle keeps the current track filter instead of clearing it.
        if (savedInstanceState != null) {
            setTracksQuery(savedInstanceState.getString("tracksQuery"));
        }
    }


    @Override
    public boolean shouldDisplayActionBar() {
        return false;
    }


}
