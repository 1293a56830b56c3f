/*
 * Shows the logged-in attendee's meeting availability as an expandable list of day sections and
 * sends changes to blocked times to the server. onCreate locks the drawer, registers receivers and
 * asks the networking manager to fetch the data. The fetch broadcast carries JSON that is parsed
 * into per-day time slots and a blocked-times list, with a snapshot kept for change detection, and
 * the list adapters are then rebuilt. Cancel and Done in the action mode compare the blocked list
 * to the snapshot and then save, ask, or finish. Finishing the action mode always ends in
 * onDestroyActionMode, which closes the screen.
 */
package com.meldavo.nativenetworking.availability;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.adapters.DetailViewWrapperExpandableListAdapter;
import com.meldavo.detailview.DetailViewFloatingGroupExpandableListView;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkStateManager;
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.utils.DateTimeUtils;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.Utils;
import com.meldavo.widget.MegProcessDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendeeMeetingsAvailabilityFragment extends BaseFragment implements android.view.ActionMode.Callback, ExpandableListView.OnGroupClickListener
{
	Attendee attendee;
	View rootView;
	private LinearLayout layoutNotConnected;
	private boolean showAttendeesList;
	private String redirectMeglink;
	private boolean isConnected;
	private ActionMode actionMode;

	Map<Long, ArrayList<AvailableTime>> availableTimesIntervalsOrdered = new HashMap<Long, ArrayList<AvailableTime>>();
	ArrayList<AvailableTime> blockedTimesList = new ArrayList<AvailableTime>();
	ArrayList<AvailableTime> oldBlockedTimesList = new ArrayList<AvailableTime>();

	DetailViewFloatingGroupExpandableListView listView;
	DetailViewWrapperExpandableListAdapter wrapperAdapter;
	AttendeeMeetingsAvailabilityAdapter availableTimesAdapter;

	ProgressBar fetchAttendeeAvailableMeetingTimesProgressBar;
	MegProcessDialog sendAttendeeAvailableMeetingTimesProgress;

	AttendeeMeetingsAvailabilityUpdateTask attendeeAvailableMeetingTimesUpdateTask;
	
	String fetchedAttendeeAvailableTimes;
	
	TextView txtSelectAvailability;

	/**
	 * Values are stored straight into fields rather than an arguments bundle, and the attendee is
	 * read once here, when the fragment is created.
	 */
	public static AttendeeMeetingsAvailabilityFragment newInstance(boolean showAttendeesList, String redirectMeglink)
	{
		AttendeeMeetingsAvailabilityFragment fragment = new AttendeeMeetingsAvailabilityFragment();
		fragment.showAttendeesList = showAttendeesList;
		fragment.redirectMeglink = redirectMeglink;
		fragment.attendee = EventsManager.getInstance().getLoggedAttendee();

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The drawer stays locked closed while availability is being edited;
		// closeAvailableMeetingTimesFragment unlocks it again.
		DrawerLayout drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		
		// Receivers are registered here and removed in onDestroy, so fetch and update results
		// arrive whether or not the view is resumed.
		registerBroadcastReceivers();
		fetchAttendeeAvailableMeetingTimes();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.nn_meetings_availability_layout, container, false);

		// Swaps the action bar for the Cancel/Done menu; this fragment is the callback for that
		// action mode.
		this.actionMode = getActivity().startActionMode(this);

		sendAttendeeAvailableMeetingTimesProgress = new MegProcessDialog(getActivity());
		// Not cancelable, so the user cannot dismiss it while an update task runs; only the
		// update-finished broadcast dismisses it.
		sendAttendeeAvailableMeetingTimesProgress.setLoadingDialogCancelable(false);

		layoutNotConnected = (LinearLayout) rootView.findViewById(R.id.layout_not_connected);
		((TextView)layoutNotConnected.findViewById(R.id.txt_not_connected)).setText(LocalizationManager.getString("no_internet_connection"));
		
		// Stays visible until any broadcast reaches broadcastReceiver, which hides it first.
		fetchAttendeeAvailableMeetingTimesProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

		initializeAndUpdateViews();

		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The drawer item's title, else the screen's own.
		getActivity().setTitle(LocalizationManager.getString(TextUtils.isEmpty(title) ? "availability" : title));

		// Any state other than Offline counts as connected here, while handledNetworkStateChange
		// only changes the flag for Online or Offline.
		if (NetworkStateManager.getInstance().getCurrentNetworkState() == NetworkStateManager.NetworkState.Offline)
		{
			layoutNotConnected.setVisibility(View.VISIBLE);
			isConnected = false;
		}
		else
		{
			layoutNotConnected.setVisibility(View.GONE);
			isConnected = true;
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		showNavigationUI();

		// The view can already be gone, so the keyboard is hidden only when a window token exists.
		if (getView() != null)
		{
			Utils.hideKeyBoard(getActivity(), getView().getWindowToken());
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		unregisterBroadcastReceivers();
	}

	/**
	 * Builds fresh adapters each time it runs, both from onCreateView with empty data and again
	 * after a successful fetch. Group 0 is a section with no title and null lists; day sections
	 * follow it. Every group is expanded, and onGroupClick keeps them that way.
	 */
	private void initializeAndUpdateViews()
	{
		availableTimesAdapter = new AttendeeMeetingsAvailabilityAdapter(getActivity());
		wrapperAdapter = new DetailViewWrapperExpandableListAdapter(availableTimesAdapter);

		listView = (DetailViewFloatingGroupExpandableListView) rootView.findViewById(R.id.available_times_list);
		listView.setCacheColorHint(0);
		listView.setAdapter(wrapperAdapter);
		listView.setFastScrollEnabled(true);
		listView.setOnGroupClickListener(this);
		listView.setItemsCanFocus(false);
		listView.setOnAdsTitleBarListener(getAdsTitleBarListener());
		listView.setContext(getActivity());
		
		MeetingsAvailabilityGridViewSectionAdapter meetingsAvailabilityGridViewSectionAdapter = new MeetingsAvailabilityGridViewSectionAdapter(getActivity(), null, null);
		meetingsAvailabilityGridViewSectionAdapter.setSectionTitle(null);
		
		availableTimesAdapter.addGroup(0, meetingsAvailabilityGridViewSectionAdapter);
		availableTimesAdapter.notifyDataSetChanged();

		updateAvailableTimesAdapter();

		for (int i = 0; i < availableTimesAdapter.getGroupCount(); i++)
		{
			listView.expandGroup(i);
		}
	}

	/**
	 * Adds one section per day in map iteration order, starting at group 1 after the fixed group
	 * 0. Days with no slots are skipped, so the indexes stay contiguous. Each section gets the
	 * same blockedTimesList object, so changes made through it are what
	 * isAttendeeAvailabilityModified later compares against the snapshot.
	 */
	private void updateAvailableTimesAdapter()
	{
		// init adapter data
		int index = 1;
		// The map is an empty HashMap until a parse replaces it with a TreeMap, so sections then
		// appear in ascending day order.
		for (Map.Entry<Long, ArrayList<AvailableTime>> entry : availableTimesIntervalsOrdered.entrySet())
		{
			long startDayTimeInMillis = entry.getKey().longValue();
			ArrayList<AvailableTime> availableTimesInSession = entry.getValue();

			if (availableTimesInSession.size() > 0)
			{
				MeetingsAvailabilityGridViewSectionAdapter meetingsAvailabilityGridViewSectionAdapter = new MeetingsAvailabilityGridViewSectionAdapter(getActivity(),
						availableTimesInSession, blockedTimesList);
				meetingsAvailabilityGridViewSectionAdapter.setSectionTitle(DateTimeUtils.getFormattedDate(getActivity(), startDayTimeInMillis));
				availableTimesAdapter.addGroup(index, meetingsAvailabilityGridViewSectionAdapter);
				availableTimesAdapter.notifyDataSetChanged();
				index++;
			}
		}
	}

	/**
	 * Orders slots by start time, ascending; Long.compareTo avoids the overflow that subtracting
	 * two millisecond values could cause.
	 */
	private class AvailableTimesComparator implements Comparator<AvailableTime>
	{
		@Override
		public int compare(AvailableTime lhs, AvailableTime rhs)
		{
			Long lhsTime = Long.valueOf(lhs.getStartTimeMillis());
			Long rhsTime = Long.valueOf(rhs.getStartTimeMillis());

			return lhsTime.compareTo(rhsTime);
		}
	}

	/**
	 * Expects an object of the form
	 * {"availability":{"event_time_spans":[...],"blocked_time_spans":[...]}}. A missing span key
	 * leaves that field's previous value. Malformed JSON or a missing "availability" key is only
	 * printed, leaving both fields unchanged.
	 */
	private void parseFetchedAttendeeAvailableTimes()
	{
		try
		{
			JSONObject jsonMainObject = new JSONObject(fetchedAttendeeAvailableTimes);
			JSONObject jsonAvailability = (JSONObject) jsonMainObject.get("availability");
			if (jsonAvailability.has("event_time_spans"))
			{
				saveAvailableTimesInHashMap(getAvailableTimesListFromJson(jsonAvailability.getJSONArray("event_time_spans")));
			}
			if (jsonAvailability.has("blocked_time_spans"))
			{
				blockedTimesList = getBlockedTimesListFromJson(jsonAvailability.getJSONArray("blocked_time_spans"));
				// Shallow copy used as the baseline for isAttendeeAvailabilityModified; it must be
				// taken after blockedTimesList is replaced, or the comparison would be against
				// stale data.
				oldBlockedTimesList = new ArrayList<AvailableTime>(blockedTimesList);
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Each span's start and end arrive as strings of seconds and are multiplied by 1000 for
	 * milliseconds. Each span is cut into slots, and all slots are sorted together. A
	 * JSONException stops at that entry but still returns the slots built so far.
	 */
	private ArrayList<AvailableTime> getAvailableTimesListFromJson(JSONArray jsonArray)
	{
		ArrayList<AvailableTime> availableTimesList = new ArrayList<AvailableTime>();
		
		try
		{
			for (int i = 0; i < jsonArray.length(); i++)
			{
				long startTimeInMillis = Long.parseLong(jsonArray.getJSONObject(i).getString("start_time"))*1000;
				long endTimeInMillis = Long.parseLong(jsonArray.getJSONObject(i).getString("end_time"))*1000;
				int intervalInSeconds = 0;
				// Without an "interval" key the interval stays 0, and divideTimesInIntervals then
				// adds no slots for that span.
				if (jsonArray.getJSONObject(i).has("interval"))
				{
					intervalInSeconds = Integer.parseInt(jsonArray.getJSONObject(i).getString("interval"));
				}
				divideTimesInIntervals(startTimeInMillis, endTimeInMillis, intervalInSeconds, availableTimesList);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		Collections.sort(availableTimesList, new AvailableTimesComparator());
		return availableTimesList;
	}
	
	/**
	 * Appends consecutive slots of intervalInSeconds, each starting where the previous one ended.
	 * Example: 09:00 to 10:00 with 1800 s gives 09:00–09:30 and 09:30–10:00, and the loop stops
	 * once the slot end reaches 10:00. With 2400 s the slots are 09:00–09:40 and 09:40–10:20, so
	 * the last slot runs past the span end. Starting auxEndTime at 0 makes the loop run at least
	 * once for any positive end time.
	 */
	private void divideTimesInIntervals(long startTimeInMillis, long endTimeInMillis, int intervalInSeconds, ArrayList<AvailableTime> availableTimesInIntervalList)
	{
		if (intervalInSeconds <= 0)
		{
			return;
		}

		long auxEndTime = 0;
		while (endTimeInMillis > auxEndTime)
		{
			Calendar currentCalendar = Calendar.getInstance();
			currentCalendar.setTimeInMillis(startTimeInMillis);
			// Calendar arithmetic on the running start; the result becomes both this slot's end
			// and the next slot's start.
			currentCalendar.add(Calendar.SECOND, intervalInSeconds);
			auxEndTime = currentCalendar.getTimeInMillis();
			
			availableTimesInIntervalList.add(new AvailableTime(getActivity(), startTimeInMillis, auxEndTime, intervalInSeconds));
			
			startTimeInMillis = auxEndTime;
		}
	}
	
	/**
	 * Blocked spans are kept whole rather than split into slots, with times converted from seconds
	 * to milliseconds and the interval defaulting to 0. Entries read before a JSONException are
	 * kept.
	 */
	private ArrayList<AvailableTime> getBlockedTimesListFromJson(JSONArray jsonArray)
	{
		ArrayList<AvailableTime> availableTimesList = new ArrayList<AvailableTime>();
		
		try
		{
			for (int i = 0; i < jsonArray.length(); i++)
			{
				String startTimeInMillis = jsonArray.getJSONObject(i).getString("start_time");
				String endTimeInMillis = jsonArray.getJSONObject(i).getString("end_time");
				int intervalInSeconds = 0;
				if (jsonArray.getJSONObject(i).has("interval"))
				{
					intervalInSeconds = Integer.parseInt(jsonArray.getJSONObject(i).getString("interval"));
				}
				availableTimesList.add(new AvailableTime(getActivity(), Long.parseLong(startTimeInMillis)*1000, Long.parseLong(endTimeInMillis)*1000, intervalInSeconds));
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return availableTimesList;
	}
	
	/**
	 * Groups slots by AvailableTime.getDayInMillis. The input is already sorted, so each day's
	 * list stays in start-time order. Copying into a TreeMap then orders the days ascending for
	 * updateAvailableTimesAdapter.
	 */
	private void saveAvailableTimesInHashMap(ArrayList<AvailableTime> availableTimesList)
	{
		Map<Long, ArrayList<AvailableTime>> availableTimesIntervals = new HashMap<Long, ArrayList<AvailableTime>>();
		for(AvailableTime availableTime : availableTimesList)
		{
			Long dayTimeInMillis = availableTime.getDayInMillis();
			if (availableTimesIntervals.keySet().contains(dayTimeInMillis))
			{
				availableTimesIntervals.get(dayTimeInMillis).add(availableTime);
			}
			else
			{
				availableTimesIntervals.put(dayTimeInMillis, new ArrayList<AvailableTime>(Collections.singletonList(availableTime)));
			}
		}
		
		availableTimesIntervalsOrdered = new TreeMap<Long, ArrayList<AvailableTime>>(availableTimesIntervals);
	}
	
	/**
	 * actionMode is nulled in onDestroyActionMode, so calling this after the mode has ended does
	 * nothing.
	 */
	private void removeActionMode()
	{
		if (actionMode != null)
		{
			actionMode.finish();
		}
	}

	/**
	 * Runs only from onDestroyActionMode. It unlocks the drawer, hides the keyboard and pops this
	 * fragment. It can then open the attendees list and also follow the redirect link; both happen
	 * if both were given.
	 */
	private void closeAvailableMeetingTimesFragment()
	{
		DrawerLayout drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

		InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager.isAcceptingText())
		{
			Utils.hideKeyBoard(getActivity(), rootView.getWindowToken());
		}

		FragmentUtils.removeLastNetworkingFragmentFromStack(getActivity());

		if (showAttendeesList)
		{
			FragmentUtils.openAttendeesListScreen(getActivity());
		}

		if (!TextUtils.isEmpty(redirectMeglink))
		{
			FragmentLauncher.handleNetworkingFragment(getActivity(), redirectMeglink, redirectMeglink, "", false);
		}
	}

	/**
	 * isConnected comes from onResume and network broadcasts. When offline, nothing is sent, and
	 * the dialog's OK closes the screen, dropping the edits.
	 */
	private void saveAttendeeAvailableTimesChanges()
	{
		if (isConnected)
		{
			sendAttendeeAvailableMeetingTimesModificationToServer();
		}
		else
		{
			Toast.makeText(getActivity(), LocalizationManager.getString("availability_error_message_no_connection"), Toast.LENGTH_SHORT).show();
			showNoInternetConnectionDialog();
		}
	}

	/**
	 * Save leads to saveAttendeeAvailableTimesChanges, which closes the screen only after a
	 * successful update. Discard finishes the action mode at once, closing without sending.
	 */
	private void showSaveProfileChangesConfirmationDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(LocalizationManager.getString("save_before_exit")).setPositiveButton(LocalizationManager.getString("save"), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				saveAttendeeAvailableTimesChanges();
			}
		}).setNegativeButton(LocalizationManager.getString("discard"), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				removeActionMode();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showNoInternetConnectionDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(LocalizationManager.getString("no_internet_connection")).setMessage(LocalizationManager.getString("profile_changes_not_saved")).setPositiveButton(LocalizationManager.getString("ok"), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				removeActionMode();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Sizes that differ mean modified. With equal sizes, the current entries left after removing
	 * every snapshot entry, compared with AvailableTime.equals, decide it. Example: snapshot [A,B]
	 * and current [A,C] give [C] after removeAll, so modified.
	 */
	private boolean isAttendeeAvailabilityModified()
	{
		// removeAll runs on a copy so the live list shared with the section adapters is left
		// untouched.
		ArrayList<AvailableTime> blockedTimesListCopy = new ArrayList<>(blockedTimesList);
		
		boolean isModified = blockedTimesListCopy.size() != oldBlockedTimesList.size();
		
		if(blockedTimesListCopy.size() == oldBlockedTimesList.size())
		{
			blockedTimesListCopy.removeAll(oldBlockedTimesList);
			
			if(blockedTimesListCopy.size() > 0)
			{
				isModified = true;
			}
		}

		return isModified;
	}
	
	/**
	 * The result comes back only through the fetched or fetch-failure broadcasts handled in
	 * broadcastReceiver.
	 */
	private void fetchAttendeeAvailableMeetingTimes()
	{
		Toast.makeText(getActivity(), LocalizationManager.getString("availability_status_message_fetching"), Toast.LENGTH_SHORT).show();
		NativeNetworkingManager nativeNetworkingManager = NativeNetworkingManager.getInstance(getActivity());
		nativeNetworkingManager.fetchLoggedAttendeeAvailableMeetingTimesFromServer(getActivity());
	}
	
	private void sendAttendeeAvailableMeetingTimesModificationToServer()
	{
		// A new task starts only when none exists or the last one has FINISHED, so repeated Done
		// taps while a request is pending or running are ignored.
		if ((attendeeAvailableMeetingTimesUpdateTask == null) || (attendeeAvailableMeetingTimesUpdateTask.getStatus() == AsyncTask.Status.FINISHED))
		{
			sendAttendeeAvailableMeetingTimesProgress.showLoadingDialog();

			attendeeAvailableMeetingTimesUpdateTask = new AttendeeMeetingsAvailabilityUpdateTask(getActivity(), blockedTimesList);
			attendeeAvailableMeetingTimesUpdateTask.execute();
		}
	}

	/**
	 * Network states other than Online and Offline leave the banner and the flag as they are.
	 */
	private void handledNetworkStateChange()
	{
		NetworkStateManager.NetworkState currentNetworkState = NetworkStateManager.getInstance().getCurrentNetworkState();

		if (currentNetworkState == NetworkStateManager.NetworkState.Online)
		{
			layoutNotConnected.setVisibility(View.GONE);
			isConnected = true;
		}
		else if (currentNetworkState == NetworkStateManager.NetworkState.Offline)
		{
			layoutNotConnected.setVisibility(View.VISIBLE);
			isConnected = false;
		}
	}

	/**
	 * One receiver is registered three times, once per filter, and its onReceive switches on the
	 * action. Unregistering it once removes all three filters.
	 */
	private void registerBroadcastReceivers()
	{
		getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_LOGGED_ATTENDEE_AVAILABLE_TIMES_FETCHED_FROM_SERVER"));
		getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_LOGGED_ATTENDEE_AVAILABLE_TIMES_NOT_FETCHED_FROM_SERVER_FAILURE"));
		getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_ATTENDEE_AVAILABLE_TIMES_UPDATE_FINISHED"));
		getActivity().registerReceiver(networkStateBroadcastReceiver, new IntentFilter("BROADCAST_NETWORK_STATE_CHANGED"));
	}
	
	private void unregisterBroadcastReceivers()
	{
		// Exceptions from unregistering, such as a receiver that was never registered, are logged
		// and swallowed so onDestroy still completes.
		try
		{
			if (networkStateBroadcastReceiver != null)
			{
				getActivity().unregisterReceiver(networkStateBroadcastReceiver);
			}
			
			if(broadcastReceiver != null)
				getActivity().unregisterReceiver(broadcastReceiver);
		}
		catch (Exception e)
		{
			LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
		}
	}
	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			fetchAttendeeAvailableMeetingTimesProgressBar.setVisibility(View.GONE);
			
			if(intent.getAction().equals("BROADCAST_LOGGED_ATTENDEE_AVAILABLE_TIMES_FETCHED_FROM_SERVER"))
			{
				// The raw JSON is stored in a field because parseFetchedAttendeeAvailableTimes
				// reads it from there; an empty or missing extra leaves the views as built.
				fetchedAttendeeAvailableTimes = intent.getStringExtra("BROADCAST_PARAM_RESULT");
				if (!TextUtils.isEmpty(fetchedAttendeeAvailableTimes))
				{
					parseFetchedAttendeeAvailableTimes();
					initializeAndUpdateViews();
				}
			}
			else if(intent.getAction().equals("BROADCAST_LOGGED_ATTENDEE_AVAILABLE_TIMES_NOT_FETCHED_FROM_SERVER_FAILURE"))
			{
				Toast.makeText(getActivity(), LocalizationManager.getString("availability_error_message_fetch_failed"), Toast.LENGTH_SHORT).show();
				// Finishing the action mode closes the screen through onDestroyActionMode.
				removeActionMode();
			}
			else if (intent.getAction().equals("BROADCAST_ATTENDEE_AVAILABLE_TIMES_UPDATE_FINISHED"))
			{
				if (sendAttendeeAvailableMeetingTimesProgress.isLoadingDialogShowing())
				{
					sendAttendeeAvailableMeetingTimesProgress.dismissLoadingDialog();
				}

				NetworkingConstants.AttendeeAvailableMeetingTimesUpdateResult updateResult = (NetworkingConstants.AttendeeAvailableMeetingTimesUpdateResult) intent.getSerializableExtra("BROADCAST_PARAM_RESULT");

				switch (updateResult)
				{
					// Only success closes the screen; RequestFailed keeps it open with the edits
					// so Done can be tried again.
					case Succeeded:
						Toast.makeText(getActivity(), LocalizationManager.getString("availability_status_message_success"), Toast.LENGTH_SHORT).show();
						removeActionMode();
						break;

					case RequestFailed:
						Toast.makeText(getActivity(), LocalizationManager.getString("availability_error_message_send_failed"), Toast.LENGTH_LONG).show();
						break;

					case Invalid:
						Toast.makeText(getActivity(), LocalizationManager.getString("availability_error_message_send_failed"), Toast.LENGTH_LONG).show();
						
						// An Invalid result clears the stored session token before the screen
						// closes.
						NativeNetworkingManager.getInstance(getActivity()).setSessionToken(null);
						removeActionMode();
						break;

					default:
						break;
				}
			}
		}
	};

	private BroadcastReceiver networkStateBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			handledNetworkStateChange();
		}
	};
	
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu)
	{
		// The menu is static after onCreateActionMode, so it reports no change.
		return false;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu)
	{
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.attendee_available_meeting_times_menu, menu);
		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem)
	{
		// Cancel with changes asks whether to save; without changes it just finishes. Done with
		// changes saves; without changes it finishes. Returning true marks every click as handled.
		if (menuItem.getItemId() == R.id.cancel)
		{
			if (isAttendeeAvailabilityModified())
			{
				showSaveProfileChangesConfirmationDialog();
			}
			else
			{
				removeActionMode();
			}
		}

		if (menuItem.getItemId() == R.id.done)
		{
			if (isAttendeeAvailabilityModified())
			{
				saveAttendeeAvailableTimesChanges();
			}
			else
			{
				removeActionMode();
			}
		}

		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode)
	{
		// Cleared before closing so a later removeActionMode call cannot finish an already ended
		// mode.
		actionMode = null;
		
		closeAvailableMeetingTimesFragment();
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
	{
		// Prevent the group from collapsing
		return true;
	}
}
