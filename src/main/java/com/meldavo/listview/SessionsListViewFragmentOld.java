/*
 * Shows the current event's sessions one day at a time, with an optional recommended-sessions list
 * placed ahead of the main list. onCreate registers one or two session cursor adapters and starts
 * their loaders for the event's stored selected day. onResume builds the list of days that have
 * sessions and fills the date spinner. Arrow clicks and spinner selections both end in changeDay:
 * it clamps the day to the event's range, stores it on the current Event, updates the arrows and
 * rebuilds each adapter's where-clause before restarting its loader. lastSelectedDatePosition is
 * the shared record of which spinner day is active.
 */
package com.meldavo.listview;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.adapters.AdapterFactory;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.adapters.MEGArrayAdapter;
import com.meldavo.adapters.MultiAdapter;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.utils.ColorUtils;
import com.meldavo.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * 
 * List of sessions contains up to two adapters. First adapter is used for displaying recommended sessions, if this is set in options.
 * Second adapter contains sessions. 
 *
 */
@Deprecated
public class SessionsListViewFragmentOld extends ListViewFragment implements AdapterView.OnItemSelectedListener{

	/**
	 * Days that have at least one session, in event order, so an index here is also a date spinner
	 * position. It is built once, on the first handleDateSelector call, and then reused.
	 */
	ArrayList<DateSpinnerItem> dateSpinnerList;
	private boolean showRecommendation;
	/**
	 * Distinct session start times per day, keyed by date spinner position; setDateTimeHashSet
	 * fills it and getTimeSpinnerList reads it.
	 */
	LinkedHashMap<Integer, LinkedHashSet<TimeSpinnerItem>> dateTimeHashMap = new LinkedHashMap<Integer, LinkedHashSet<TimeSpinnerItem>>();
	/**
	 * When non-empty, getSessionQueryForCursorAdapter adds a substring match of this value against
	 * the track uuid column.
	 */
	private String tracksQuery = null;
	/**
	 * -1 means no day has been chosen yet; handleDateSelector scrolls to today only while it is
	 * still -1.
	 */
	private int lastSelectedDatePosition = -1;
	private int lastSelectedTimePosition = -1;
	/**
	 * Extra where-clause supplied by the caller, null for none. It is added to every adapter query
	 * and to the per-day session count in getDateSpinnerList.
	 */
	String query;
	Spinner dateSpinner;
	MultiAdapter filterAdapter, timeAdapter;
	ImageView leftArrow;
	ImageView rightArrow;
	
	public SessionsListViewFragmentOld() {
		super();
	}
	
	public SessionsListViewFragmentOld (String fragmentMeg, String query) {
		super (fragmentMeg);
		this.query = query;
	}
	
	/**
	 * showRecommendation is set only here, before onCreate reads it, so instances made with a
	 * constructor never get the recommended adapter.
	 */
	public static SessionsListViewFragmentOld newInstance(final boolean showRecommendation, String fragmentMeg, String query) {
		final SessionsListViewFragmentOld f = new SessionsListViewFragmentOld (fragmentMeg, query);
		f.setFragmentMegLink(fragmentMeg);
		f.showRecommendation = showRecommendation;
		return f;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The filter bar starts hidden; displayDateSpinnerView shows it only when there is more
		// than one session day.
		View selectorContainer = getView().findViewById(R.id.sessionFiltersContainer);
		dateSpinner = (Spinner) getView().findViewById(R.id.selected_day);
		
		leftArrow = (ImageView) getView().findViewById(R.id.left_arrow);
		rightArrow = (ImageView) getView().findViewById(R.id.right_arrow);
		
		if (leftArrow != null) {
			// Both arrows report to this fragment's onClick, which tells them apart by view id.
			leftArrow.setOnClickListener(this);
			leftArrow.setBackgroundDrawable(ColorUtils.combinationColorImage(getActivity(), R.drawable.sessions_left_arrow));
		}
		
		if (rightArrow != null) {
			rightArrow.setOnClickListener(this);
			rightArrow.setBackgroundDrawable(ColorUtils.combinationColorImage(getActivity(), R.drawable.sessions_right_arrow));
		}
		
		if(selectorContainer != null) {
			selectorContainer.setVisibility(View.GONE);
			selectorContainer.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The recommended adapter is added first. restartSessionLoaders numbers loaders by
		// position in the query-provider collection, so the order of registration sets each
		// adapter's loader id.
		if (showRecommendation) {
			addRecommendationAdapter();
		}
		addSessionsAdapter();
		setBottomAdViewEnabled(false);
		setAdViewInListItemsEnabled(false);
		setOnItemOnClickListener(new ListViewItemClickListenerImpl());
		setListLayout(R.layout.sessions_list_old);
		final Event currentEvent = EventsManager.getInstance().getCurrentEvent();
		if (currentEvent != null) {
			// The first load uses the stored selected day as the lower time bound. The queries set
			// in addSessionsAdapter/addRecommendationAdapter are replaced here whenever an event
			// exists.
			restartSessionLoaders(currentEvent.getSelectedDay(getActivity()));
		}
	}
	
	@Override
	public void onResume () {
		super.onResume();
		// Runs on every resume. The day list is reused, but the spinner and its selection are set
		// again from lastSelectedDatePosition.
		handleDateSelector();
	}

	@Override
	public void onClick(View v) {
		final Event currentEvent = EventsManager.getInstance().getCurrentEvent();
		if (currentEvent != null) {
			// The arrows move the stored day by one calendar day and the spinner by one position.
			final long selectedSessionDay = currentEvent.getSelectedDay(getActivity());
			final Calendar instance = Calendar.getInstance();
			instance.setTimeInMillis(selectedSessionDay);
			int dayPosition = 0;	
			
			if(v.getId() == R.id.left_arrow){
				instance.add(Calendar.DAY_OF_MONTH, -1);
				dayPosition = (dateSpinner != null ? dateSpinner.getSelectedItemPosition() - 1 : 0);
			} else if(v.getId() == R.id.right_arrow) {
				instance.add(Calendar.DAY_OF_MONTH, 1);
				dayPosition = (dateSpinner != null ? dateSpinner.getSelectedItemPosition() + 1 : 0);
			} else {
				// Any other clicked view goes to the base class handling.
				super.onClick(v);
				return;
			}
			// When the neighbouring spinner position exists, its day replaces the calendar
			// arithmetic, so days without sessions are skipped. Example: spinner days 3, 5, 6 with
			// 5 selected (position 1); left gives position 0 and day 3, not day 4.
			if (dateSpinner != null && dateSpinnerList != null && dayPosition >= 0 && dayPosition < dateSpinnerList.size()) {
				instance.setTimeInMillis(dateSpinnerList.get(dayPosition).getMillis());
			}
			
			setPositionInDateSpinner(dayPosition);
			changeDay(new DateSpinnerItem(getActivity(), instance.getTimeInMillis()));
		}
	}

	/*
	 * OnItemSelected and OnNothingSelected are used by both Spinners employed on Sessions List Screen
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		
		// A single listener serves both spinners; the time spinner is recognised by its tag, and
		// anything else is treated as the date spinner.
		final String tag = (String) parent.getTag();
		if((tag != null) && (tag.equalsIgnoreCase("km_session_time_filter_tag"))) {
			setPositionInTimeSpinner(position);
		}
		else {
			// ArrayAdapter ids equal positions, so reselecting the active day, including the
			// programmatic setSelection, does nothing.
			if (lastSelectedDatePosition == id) {
				return;
			}
			final DateSpinnerItem dateItem = dateSpinner != null && dateSpinner.getAdapter() != null ? (DateSpinnerItem) dateSpinner.getAdapter().getItem(position) : null;
			setPositionInDateSpinner(position);
			if (dateItem != null) {
				changeDay(dateItem);
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
	
	public void setTracksQuery(String query) {
		this.tracksQuery = query;
	}
	
	@Override
	protected int getFragmentOrientation() {
		// Returns 2 when the timetable screen is enabled and 1 otherwise; how the base class uses
		// the value is not shown here.
		if (CurrentEventConfigurationProvider.isSessionsTimetableScreenEnabled()) {
			return 2;
		}
		return 1;
	}

	private void displayDateSpinnerView() {
		final View selectorContainer = getView().findViewById(R.id.sessionFiltersContainer);
		if (selectorContainer != null) {
			selectorContainer.setVisibility(View.VISIBLE);
		}
	}
	
	private void addSessionsAdapter() {
		final CustomSimpleCursorAdapter sessionsAdapter =  AdapterFactory.adapterForId(getActivity(), DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
		final ListQueryProvider qp = sessionsAdapter.getQueryProvider();
		if (query == null) {
			// With no caller query, only top-level sessions (no parent) are listed.
			qp.query = EntityColumns.SESSION.PARENT.concat(" is null");
		}
		else {
			qp.query = query;
		}
		// Sections are keyed by start time but hidden for this adapter.
		qp.sectionColumnName = EntityColumns.SESSION.START_TIME_EPOCH;
		sessionsAdapter.setDisplaySection(false, EntityColumns.SESSION.START_TIME_EPOCH);
		sessionsAdapter.setQueryProvider(qp);
		addListQueryProvider(sessionsAdapter);
		addAdapter(sessionsAdapter);
	}
	
	private void addRecommendationAdapter() {
		final CustomSimpleCursorAdapter recommendedAdapter =  AdapterFactory.adapterForId(getActivity(), DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
		final ListQueryProvider qp = recommendedAdapter.getQueryProvider();
		if (query == null) {
			// Recommended rows only, combined with either the top-level filter or the caller's
			// query.
			qp.query = EntityColumns.SESSION.RECOMMENDED.concat(" = 1 and ").concat(EntityColumns.SESSION.PARENT).concat(" is null");
		}
		else {
			qp.query = query.concat(" and ").concat(EntityColumns.SESSION.RECOMMENDED).concat(" = 1 ");
		}
		// This section column is what getSessionQueryForCursorAdapter checks to keep adding
		// recommended=1 when it rebuilds the query.
		qp.sectionColumnName = EntityColumns.SESSION.RECOMMENDED;
		recommendedAdapter.setQueryProvider(qp);
		recommendedAdapter.setDisplaySection(true, EntityColumns.SESSION.RECOMMENDED);
		addListQueryProvider(recommendedAdapter);
		addAdapter(recommendedAdapter);
	}

	private void handleDateSelector() {
		if (CurrentEventConfigurationProvider.isShowDateSelectorEnabled()) {
			if (dateSpinnerList == null) {
				// first time
				dateSpinnerList = getDateSpinnerList();
			}
			// With exactly one day the spinner stays hidden, but the position is still set so the
			// scroll-to-time flag is updated.
			if (dateSpinnerList.size() > 0) {
				if (dateSpinnerList.size() > 1) {
					displayDateSpinnerView();
					setDateSpinner(dateSpinnerList);
				}
				// Jumps to today only on the first pass and only while the event is running.
				// Otherwise it restores the previous day, or day 0 when none was chosen.
				if(isScrollToCurrentDayEnabled() && (lastSelectedDatePosition == -1)) {
					scrollToCurrentDay();
				} 
				else {
					lastSelectedDatePosition = lastSelectedDatePosition != -1 ? lastSelectedDatePosition : 0;
					setPositionInDateSpinner(lastSelectedDatePosition);
				}
			}
		}
	}

	private void setDateSpinner(ArrayList<DateSpinnerItem> dateSpinnerList) {
		if (dateSpinnerList != null) {
			final ArrayAdapter<DateSpinnerItem> adapter = getDateSpinnerAdapter(dateSpinnerList);
			adapter.setDropDownViewResource(R.layout.selected_day_spinner_dropdown);
			if(dateSpinner != null) {
				dateSpinner.setAdapter(adapter);
				// Selects the first day without animation, before the listener is attached.
				dateSpinner.setSelection(0, false);
				final SessionsListViewFragmentOld l = this;
				// listener is attached after the initial selection so it is not triggered by it
				dateSpinner.post(new Runnable() {
					@Override
					public void run() {
						dateSpinner.setOnItemSelectedListener(l);
					}
				});
			}
		}
	}
	
	private ArrayAdapter<DateSpinnerItem> getDateSpinnerAdapter(ArrayList<DateSpinnerItem> dateSpinnerList) {
		return new ArrayAdapter<DateSpinnerItem>(getActivity(), android.R.layout.simple_spinner_item,
				dateSpinnerList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final View selectedItemView = super.getView(position, convertView, parent);
				// simple_spinner_item is a single TextView, so the closed spinner's item is
				// recoloured with the event font colour and centred.
				final TextView tv = (TextView) selectedItemView;
				tv.setTextColor(CurrentEventConfigurationProvider.getEventFontColor());
				tv.setGravity(Gravity.CENTER);
				return selectedItemView;
			}
		};
	}
	
	/**
	 * Wraps the day items in an MEGArrayAdapter inside a new MultiAdapter kept in filterAdapter,
	 * and hides each row's colour swatch.
	 */
	private MultiAdapter getKMDateSpinnerAdapter(ArrayList<DateSpinnerItem> dateSpinnerList) {
		DateSpinnerItem[] dateSpinnerItems = new DateSpinnerItem[dateSpinnerList.size()];
		dateSpinnerList.toArray(dateSpinnerItems);
		filterAdapter = new MultiAdapter();
		
		MEGArrayAdapter dateFilterAdapter = new MEGArrayAdapter(getActivity(), ListViewFragmentUtils.getSpinnerLayout(), android.R.id.text1, dateSpinnerItems) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				View colorView = v.findViewById(R.id.spinnerColor);
				if(colorView != null) {
					colorView.setVisibility(View.GONE);
				}
				return v;
			}
		};
		filterAdapter.addAdapter(dateFilterAdapter);
		return filterAdapter;
	}
	
	/**
	 * Builds the same wrapper for time items, kept in timeAdapter, with 14-size text and no colour
	 * swatch.
	 */
	private MultiAdapter getKMTimeSpinnerAdapter(ArrayList<TimeSpinnerItem> timeSpinnerList) {
		TimeSpinnerItem[] timeSpinnerItems = new TimeSpinnerItem[timeSpinnerList.size()];
		timeSpinnerList.toArray(timeSpinnerItems);
		timeAdapter = new MultiAdapter();
		
		MEGArrayAdapter timeFilterAdapter = new MEGArrayAdapter(getActivity(), ListViewFragmentUtils.getSpinnerLayout(), android.R.id.text1, timeSpinnerItems) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				final TextView dateFilterTextItem = (TextView) v.findViewById(android.R.id.text1);
				dateFilterTextItem.setTextSize(14);
				View colorView = v.findViewById(R.id.spinnerColor);
				if(colorView != null) { 
					colorView.setVisibility(View.GONE);
				}
				return v;
			}
		};
		timeAdapter.addAdapter(timeFilterAdapter);
		return timeAdapter;
	}

	/**
	 * Replaces the field as well as returning the list. The loop is inclusive and truncates the
	 * day count: 2.5 total days checks offsets 0, 1 and 2 from the event start. Each day is kept
	 * only if the day cursor, filtered by query, has rows, and every cursor is closed.
	 */
	private ArrayList<DateSpinnerItem> getDateSpinnerList() {
		dateSpinnerList = new ArrayList<DateSpinnerItem>();
		float totalNumberOfEventDays = EventsManager.getInstance().getTotalEventDays();
		long startDayInMillis = EventsManager.getInstance().getEventStartTimeInMillis();
		
		// only days that have sessions are added
		for(int i = 0; i <= (int) totalNumberOfEventDays; i++) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(startDayInMillis);
			calendar.add(Calendar.DAY_OF_MONTH, i);
			Cursor c = DatabaseUtils.getCursorForSessionDay(getActivity(), calendar.getTimeInMillis(), query);
			if(c != null && c.getCount() > 0) {
				DateSpinnerItem dateItem = new DateSpinnerItem(getActivity(), calendar.getTimeInMillis());
				dateSpinnerList.add(dateItem);
			}
			if (c != null) {
				c.close();
			}
		}
		return dateSpinnerList;
	}
	
	/**
	 * Rewinds to before the first row so the whole cursor is read, whatever its current position.
	 */
	private void setDateTimeHashSet(int dayPosition, Cursor c) {
		LinkedHashSet<String> formattedTimeList = new LinkedHashSet<String>();
		LinkedHashSet<TimeSpinnerItem> timeList = new LinkedHashSet<TimeSpinnerItem>();
		c.moveToPosition(-1);
		while(c.moveToNext()) {
			final ContentValues item = new ContentValues();
			DatabaseUtils.copyCursorToContentValues(c, item);
			final Calendar calendar = DateTimeUtils.parseDatabaseTimeToCalendar(item.getAsString(EntityColumns.START_TIME_EPOCH));
			if(calendar != null) {
				final String formattedHour = (String) DateFormat.format(DateTimeUtils.getSessionSectionTimePattern(getActivity()), calendar);
				// Sessions that share a formatted start time give a single entry, using the first
				// session's calendar. Example: two sessions at 09:00 and one at 10:30 give two
				// items.
				if(!formattedTimeList.contains(formattedHour)){
					formattedTimeList.add(formattedHour);
					timeList.add(new TimeSpinnerItem(getActivity(), calendar));
				}
			}
		}
		dateTimeHashMap.put(dayPosition, timeList);
	}
	
	/**
	 * Position -1, meaning no day chosen, reads the first day's times.
	 */
	private ArrayList<TimeSpinnerItem> getTimeSpinnerList(int position) {
		int listPosition = position == -1 ? 0 : position;
		return new ArrayList<TimeSpinnerItem>(dateTimeHashMap.get(listPosition));
	}
	
	/**
	 * Only the lower time bound changes; the upper bound stays the day after the stored selected
	 * day.
	 */
	private void changeTime(TimeSpinnerItem item) {
		long timeInMillis = item.getMillis();
		restartSessionLoaders(timeInMillis);
	}

	/**
	 * Loaders are restarted with the day stored on the Event after clamping, not with the item's
	 * raw millis.
	 */
	private void changeDay(DateSpinnerItem item) {
		final Event currentEvent = EventsManager.getInstance().getCurrentEvent();
		if (currentEvent != null) {
			long millis = item.getMillis();
			final long selectedDayMillis = millis;
			final ContentValues selectedEvent = currentEvent.getSelectedEvent(getActivity());
			if (selectedEvent != null) {
				// Both bounds come from the selected event's row. Arrows and clamping are skipped
				// when that row is null, but the loaders still restart.
				final Calendar eventStartTime = DateTimeUtils.parseDatabaseTimeToCalendar(selectedEvent.getAsString(EntityColumns.START_TIME_EPOCH));
				final Calendar eventEndTime = DateTimeUtils.parseDatabaseTimeToCalendar(selectedEvent.getAsString(EntityColumns.END_TIME_EPOCH));
				final long eventStartTimeInMillis = eventStartTime.getTimeInMillis();
				final long eventEndTimeInMillis = eventEndTime.getTimeInMillis();
				
				setSelectedDate(eventStartTimeInMillis, eventEndTimeInMillis, selectedDayMillis);			
				handleDateArrows(eventStartTimeInMillis, eventEndTimeInMillis, selectedDayMillis);
			}	
			restartSessionLoaders(currentEvent.getSelectedDay(getActivity()));
		}
	}

	private void setSelectedDate(long eventStartTimeInMillis, long eventEndTimeInMillis, long selectedDayMillis) {
		final Event currentEvent = EventsManager.getInstance().getCurrentEvent();
		if (currentEvent != null) {
			// Clamps the day into the event span. A day before the start is stored as the start
			// time, and a day after the end as the end time.
			if (selectedDayMillis < eventStartTimeInMillis) {
				currentEvent.setSelectedDay(eventStartTimeInMillis);
			}
			else if (selectedDayMillis > eventEndTimeInMillis) {
				currentEvent.setSelectedDay(eventEndTimeInMillis);
			}
			else {
				currentEvent.setSelectedDay(selectedDayMillis);
			}
		}
	}

	private void handleDateArrows(long eventStartTimeInMillis,
			long eventEndTimeInMillis, long selectedDayMillis) {
		if(leftArrow != null && rightArrow != null) {
			// With a single session day neither arrow is shown.
			if(dateSpinnerList.size() == 1) {
				leftArrow.setVisibility(View.INVISIBLE);
				rightArrow.setVisibility(View.INVISIBLE);
			}
			else {
				// Left shows only when the day is after the event start and is not the first
				// spinner day. Right shows only when it is before the end and is not the last.
				if(eventStartTimeInMillis < selectedDayMillis && !isDayFirstInDateSpinner(selectedDayMillis)){
					leftArrow.setVisibility(View.VISIBLE);
				}
				else {
					leftArrow.setVisibility(View.INVISIBLE);
				}
				if(eventEndTimeInMillis > selectedDayMillis && !isDayLastInDateSpinner(selectedDayMillis)) {
					rightArrow.setVisibility(View.VISIBLE);
				}
				else {
					rightArrow.setVisibility(View.INVISIBLE);
				}
			}
		}	
	}
	
	private boolean isDayFirstInDateSpinner(long selectedDayMillis) {
		// Days are compared by their formatted date string, so the time of day does not matter. A
		// day missing from the list counts as neither first nor last.
		DateSpinnerItem selectedDay = new DateSpinnerItem(getActivity(), selectedDayMillis);
		if(dateSpinnerList != null) {
			for(int i = 0; i < dateSpinnerList.size(); i++) 
			if(dateSpinnerList.get(i).getDate().equals(selectedDay.getDate())) {
				if(i == 0) {
					return true;
				}
				else {
					return false;
				}
			}
		}
		return false;
	}

	private boolean isDayLastInDateSpinner(long selectedDayMillis) {
		DateSpinnerItem selectedDay = new DateSpinnerItem(getActivity(), selectedDayMillis);
		if(dateSpinnerList != null) {
			for(int i = 0; i < dateSpinnerList.size(); i++) 
			if(dateSpinnerList.get(i).getDate().equals(selectedDay.getDate()) && i == dateSpinnerList.size() - 1) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Loader ids are 0, 1, ... by position in the query-provider collection, and this fragment is
	 * the callback for each.
	 */
	private void restartSessionLoaders(long timeRef) {
		int i = 0;
		final Iterator<CustomSimpleCursorAdapter> adaptersIterator = getQueryProviderVector().iterator();
		while (adaptersIterator.hasNext()) {
			final CustomSimpleCursorAdapter adapter = adaptersIterator.next();
			adapter.getQueryProvider().query = getSessionQueryForCursorAdapter(adapter, timeRef);
			getLoaderManager().restartLoader(i, null, this);
			i++;	
		}
	}

	private String getSessionQueryForCursorAdapter(CustomSimpleCursorAdapter adapter, long timeRef) {
		final Event currentEvent = EventsManager.getInstance().getCurrentEvent();
		if (currentEvent != null) {
			final long selectedSessionDay = currentEvent.getSelectedDay(getActivity());
			Calendar dayAfterSelectedDay = Calendar.getInstance();
			dayAfterSelectedDay.setTimeInMillis(selectedSessionDay);
			dayAfterSelectedDay.add(Calendar.DAY_OF_MONTH, 1);
			long millisForDayAfterSelectedDay = dayAfterSelectedDay.getTimeInMillis();
			// Time window [timeRef, selected day + one calendar day) on start time. Example: with
			// timeRef equal to the stored day at 09:00, sessions are matched until 09:00 the next
			// day.
			StringBuilder query = new StringBuilder(EntityColumns.SESSION.START_TIME_EPOCH + ">=" + timeRef + " and " + EntityColumns.SESSION.START_TIME_EPOCH + "<" + millisForDayAfterSelectedDay);
			query.append(" and ");
			query.append(EntityColumns.SESSION.PARENT);
			query.append(" is null");
			if(EntityColumns.SESSION.RECOMMENDED.equals(adapter.getQueryProvider().sectionColumnName)){
				query.append(" and ");
				query.append(EntityColumns.SESSION.RECOMMENDED);
				query.append("=1");
			}
			if(!TextUtils.isEmpty(tracksQuery)) {
				query.append(" and ");
				query.append(EntityColumns.SESSION.TRACK_UUID);
				query.append(" like '%");
				// Single quotes are doubled so the value stays inside the SQL string literal.
				query.append(tracksQuery.replace("'", "''"));
				query.append("%'");
			}
			// The local StringBuilder shadows the field name, so this.query is needed to reach the
			// caller's where-clause.
			if(!TextUtils.isEmpty(this.query)) {
				query.append(" and ");
				query.append(this.query);
			}
			return query.toString();	
		}
		return null;
	}

	/* 
	 * Scrolling to the current day is enabled while the current event is running
	 */
	private boolean isScrollToCurrentDayEnabled() {
		if (EventsManager.getInstance().isCurrentEventRunningNow()) {
			return true;
		}
		return false;
	}
		
	/**
	 * Scroll-to-time is cleared first and turned back on only when the event is running and the
	 * day at this position is today.
	 */
	private void setScrollToCurrentTimeEnabled(int adapterPosition) {
		setIsScrollToTimeEnabled(false);
		if (dateSpinnerList != null && dateSpinnerList.size() > 0) {
			// adapterPosition must index dateSpinnerList; the size check guards only the empty
			// list.
			final long selectedSessionDay = dateSpinnerList.get(adapterPosition).getMillis();
			if (EventsManager.getInstance().isCurrentEventRunningNow() && EventsManager.getInstance().isCurrentDay(selectedSessionDay)) {
				setIsScrollToTimeEnabled(true);
			}
		}
	}
	 
	private void scrollToCurrentDay() {
		if(dateSpinnerList != null) {
			// Matches today's formatted date against each item's date string. If today has no
			// sessions, nothing is selected and lastSelectedDatePosition stays unchanged.
			final String currentDayFormatedDate = DateTimeUtils.getFormattedDate(getActivity(), System.currentTimeMillis());
			for(int i = 0; i < dateSpinnerList.size(); i++) {
				if(currentDayFormatedDate.equals(dateSpinnerList.get(i).getDate())) {
					setPositionInDateSpinner(i); 
					return;
				}
			}
		}
	}
	
	private void setPositionInDateSpinner(int position) {
		if (lastSelectedDatePosition != position) {
			// A day change moves the list selection back to the first item; reselecting the same
			// position keeps it.
			setListItemSelectedPosition(0);
		}
		if (dateSpinner != null) {	
			dateSpinner.setSelection(position);
		}
		lastSelectedDatePosition = position;
		setScrollToCurrentTimeEnabled(lastSelectedDatePosition);
	}
	
	private void setPositionInTimeSpinner(int position) {
		// Only records the time position; it does not reload the sessions.
		lastSelectedTimePosition = position;
	}
}
