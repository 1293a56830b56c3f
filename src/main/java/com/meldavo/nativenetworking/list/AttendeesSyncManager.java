package com.meldavo.nativenetworking.list;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.communication.UpdateMatchingScoreForAllTask;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.user_database.UserDatabaseHelper;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide sync: one attendee info request, then one content request per stored section.
 * counter holds the number of section requests still pending, plus one while they are being sent.
 */
public class AttendeesSyncManager {
	private static AttendeesSyncManager instance = null;
	private boolean isRunning;
	private boolean refreshAgainOnceFinished;
	private WeakReference<Context> weakContext;
	private final UserDatabaseHelper dbHelper;
	private final VolleyNetworkQueue queue;
	private int counter;


	private AttendeesSyncManager(Context context, VolleyNetworkQueue queue, UserDatabaseHelper dbHelper) {
		// Only the application context is kept, and it is held weakly.
		weakContext = new WeakReference<>(context.getApplicationContext());
		this.dbHelper = dbHelper;
		this.queue = queue;
	}

	public static AttendeesSyncManager getInstance(Context context) {
		if (instance == null) {
			synchronized (AttendeesSyncManager.class) {
				if (instance == null) {

					VolleyNetworkQueue queue = VolleyNetworkQueue.getInstance(context);
					UserDatabaseHelper dbHelper = UserDatabaseHelper.getInstance(context);

					instance = new AttendeesSyncManager(context, queue, dbHelper);
				}
			}
		}

		return instance;
	}

	public void sync() {
		Attendee currentUser = EventsManager.getInstance().getLoggedAttendee();
		Event event = EventsManager.getInstance().getCurrentEvent();

		// A sync is skipped while a request is in flight, or when no attendee is logged in or no
		// event is current.
		if (isRunning || currentUser == null || event == null) {
			// already running, or no logged attendee / current event
			return;
		}

		// if there is already a request to refresh again, simply return
		if (refreshAgainOnceFinished) {
			return;
		}

		// if we haven't yet loaded the sections and the content for the previous sync, then flag to refresh again once finished
		if (counter > 0) {
			refreshAgainOnceFinished = true;
			return;
		}

		if (weakContext == null) {
			return;
		}
		isRunning = true;

		queue.sendJSONRequest(AttendeeInfoRequest.newRequest(weakContext.get(),
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(Request<JSONArray> request, JSONArray jsonArray, Response<JSONArray> cacheResponse) {
						// Success and error both go on to refresh sections from the stored section
						// list.
						isRunning = false;

						// start loading all the sections on a background thread
						startSectionsRefreshAsync();
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(Request request, VolleyError error) {
						isRunning = false;
						startSectionsRefreshAsync();
					}
				}
		));
	}

	private synchronized void decreaseAttendeesRequestCounter() {
		counter--;

		// counter is clamped at 0. The queued follow-up sync starts before the finish
		// notifications go out.
		if (counter <= 0) {
			counter = 0;

			// if a new refresh was requested, immediately reload
			if (refreshAgainOnceFinished) {
				refreshAgainOnceFinished = false;
				sync();
			}
			doOnAllFinished();
		}
	}

	private void doOnAllFinished() {
		// Notify the observers when everything finished.
		UserDatabaseHelper.getInstance(weakContext.get())
				.notifyObserversOnUIThread("allAttendees");

		triggerUpdateMatchingScores();

		Intent successIntent = new Intent("BROADCAST_SYNC_FINISHED");
		successIntent.putExtra("BROADCAST_PARAM_RESULT", true);
		if (weakContext != null && weakContext.get() != null) {
			weakContext.get().sendBroadcast(successIntent);
		}
	}

	private Runnable loadSectionInfoRunnable = new Runnable() {
		@Override
		public void run() {
			// Section requests go out in DISPLAY_ORDER.
			Cursor cursor = dbHelper.query("ATTENDEE_SECTIONS", " order by DISPLAY_ORDER");

			if (cursor != null && cursor.moveToFirst()) {
				int labelIdx = cursor.getColumnIndex("LABEL");
				int etagIdx = cursor.getColumnIndex("ETAG");

				do {
					String label = cursor.getString(labelIdx);
					String etag = cursor.getString(etagIdx);

					sendAttendeeSectionContentRequest(label, etag);

				} while (cursor.moveToNext());
				// The loop's own count goes last, so answers that come while requests are still
				// being sent cannot bring the counter to 0 early.
				decreaseAttendeesRequestCounter();
			} else {
				// With no sections only the loop's count is taken off, so the finish step still
				// runs.
				decreaseAttendeesRequestCounter();
			}
			if (cursor != null) {
				cursor.close();
			}
		}
	};

	private void startSectionsRefreshAsync() {
		// Reset before the thread starts, so only this round's requests are counted, plus one for
		// the loop that sends them.
		counter = 1;

		Runnable runnable = loadSectionInfoRunnable;
		new Thread(runnable).start();
	}

	private synchronized void sendAttendeeSectionContentRequest(String label, String etag) {
		counter++;

		queue.sendJSONRequest(AttendeeSectionContentRequest.newRequest(weakContext.get(), label, etag,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(Request<JSONObject> request, JSONObject jsonObject, Response<JSONObject> cacheResponse) {
						decreaseAttendeesRequestCounter();
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(Request request, VolleyError error) {
						decreaseAttendeesRequestCounter();
					}
				}, hashCode()));
	}

	private void triggerUpdateMatchingScores() {
		if (weakContext != null && weakContext.get() != null) {
			// Matching scores are recomputed once all sections have finished.
			new UpdateMatchingScoreForAllTask(weakContext.get().getApplicationContext()).execute();
		}
	}
}
