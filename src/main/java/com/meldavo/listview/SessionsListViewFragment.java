package com.meldavo.listview;

import android.os.Bundle;
import android.text.TextUtils;

import com.meldavo.adapters.AdapterFactory;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.EventsManager;

import java.util.Calendar;

/**
 * One day page of the sessions list: top-level sessions starting on the page's day, optionally
 * preceded by the recommended ones, narrowed by the track filter of the tab screen.
 */
public class SessionsListViewFragment extends ListViewFragment {

	private boolean showRecommendation;
	private String query;
	private long pageTime;
	private String tracksQuery;
	/**
	 * Track filter chosen on the tab screen, e.g. "SESSION.track_uuid='t1'".
	 */
	String filterQuery;

	public SessionsListViewFragment() {
		super();
	}

	public static SessionsListViewFragment newInstance(boolean showRecommendation, String meglink, String query, long pageTime) {
		SessionsListViewFragment fragment = new SessionsListViewFragment();
		fragment.setFragmentMegLink(meglink);
		fragment.showRecommendation = showRecommendation;
		fragment.query = query;
		fragment.pageTime = pageTime;
		return fragment;
	}

	public void setTracksQuery(String tracksQuery) {
		this.tracksQuery = tracksQuery;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The adapters must exist before ListViewFragment.onCreate looks at the list queries
		if (getQueryProviderVector().isEmpty()) {
			if (showRecommendation) {
				addSessionsAdapter(true);
			}
			addSessionsAdapter(false);
		}
		setBottomAdViewEnabled(false);
		setAdViewInListItemsEnabled(false);
		setOnItemOnClickListener(new ListViewItemClickListenerImpl());
		// Scrolls to the current time only on today's page of a running event
		setIsScrollToTimeEnabled(EventsManager.getInstance().isCurrentEventRunningNow()
				&& EventsManager.getInstance().isCurrentDay(pageTime));
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Queries are built here, when the filter set by the tab screen is known
		for (CustomSimpleCursorAdapter adapter : getQueryProviderVector()) {
			adapter.getQueryProvider().query = getSessionQuery(
					EntityColumns.SESSION.RECOMMENDED.equals(adapter.getQueryProvider().sectionColumnName));
		}
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * The sessions tab screen above the day pages holds the track filter.
	 */
	@Override
	public boolean isTrackFilterEnabled(String query) {
		return false;
	}

	private void addSessionsAdapter(boolean recommended) {
		CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(getActivity(), DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
		ListQueryProvider qp = adapter.getQueryProvider();
		qp.sectionColumnName = recommended ? EntityColumns.SESSION.RECOMMENDED : EntityColumns.SESSION.START_TIME_EPOCH;
		adapter.setDisplaySection(true, qp.sectionColumnName);
		addListQueryProvider(adapter);
		addAdapter(adapter);
	}

	/**
	 * Sessions starting in [pageTime, pageTime + 1 day) without a parent, ANDed with the
	 * recommended flag, the tab screen's track filter, the tracks query and the screen query.
	 */
	private String getSessionQuery(boolean recommended) {
		Calendar nextDay = Calendar.getInstance();
		nextDay.setTimeInMillis(pageTime);
		nextDay.add(Calendar.DAY_OF_MONTH, 1);
		StringBuilder sessionQuery = new StringBuilder(EntityColumns.SESSION.START_TIME_EPOCH + ">=" + pageTime
				+ " and " + EntityColumns.SESSION.START_TIME_EPOCH + "<" + nextDay.getTimeInMillis()
				+ " and " + EntityColumns.SESSION.PARENT + " is null");
		if (recommended) {
			sessionQuery.append(" and ").append(EntityColumns.SESSION.RECOMMENDED).append("=1");
		}
		if (!TextUtils.isEmpty(filterQuery)) {
			sessionQuery.append(" and ").append(filterQuery);
		}
		if (!TextUtils.isEmpty(tracksQuery)) {
			sessionQuery.append(" and ").append(EntityColumns.SESSION.TRACK_UUID).append(" like '%")
					.append(tracksQuery.replace("'", "''")).append("%'");
		}
		if (!TextUtils.isEmpty(query)) {
			sessionQuery.append(" and ").append(query);
		}
		return sessionQuery.toString();
	}
}
