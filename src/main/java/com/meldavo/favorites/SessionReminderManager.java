/*
 * Schedules and cancels reminder alarms for individual sessions through AlarmManager.
 * createSessionReminders picks a random request code and records it in sessionReminderIDs under
 * the session UUID. It then reads the session's start time from the database and sets a broadcast
 * alarm to SessionNotificationReceiver ahead of that start. deleteSessionReminder looks the same
 * code up to cancel that alarm and send a close broadcast, then forgets the code. The map lives
 * only in this singleton's memory, so only reminders created through this instance can be
 * cancelled here.
 */
package com.meldavo.favorites;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.receiver.SessionNotificationReceiver;
import com.meldavo.utils.DateTimeUtils;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;

public class SessionReminderManager {

	static SessionReminderManager instance;

	/**
	 * Session UUID to alarm request code; no code appears twice as a value, because
	 * createSessionReminders draws again until it finds an unused one.
	 */
	private HashMap<String, Integer> sessionReminderIDs = new HashMap<>();

	private WeakReference<Context> weakContext;

	private SessionReminderManager(Context context)
	{
		weakContext = new WeakReference<>(context);
	}

	public static SessionReminderManager getInstance(Context context)
	{
		if (instance == null)
		{
			synchronized (SessionReminderManager.class)
			{
				if (instance == null)
				{
					// The application context is stored so the singleton does not keep an activity
					// alive; the second null check inside the lock stops two threads that both
					// passed the first check from each building an instance.
					instance = new SessionReminderManager(context.getApplicationContext());
				}
			}
		}

		return instance;
	}

	public static String getMeglinkFromUuid(String eventIdentifier, String uuid)
	{
		String prefix = "meglink://events/";
		String entityType = DatabaseEntityHelper.DatabaseEntityAliases.SESSION.name();
		return prefix + eventIdentifier + "/" + entityType + "/" + uuid;
	}

	public boolean isSessionRemindersEnabled()
	{
		boolean sessionReminderEnabled = CurrentEventConfigurationProvider.isSessionRemindersEnabled();

		return sessionReminderEnabled;
	}

	/**
	 * Draws codes from 0 to 999 until one is unused, and stores it before scheduling because
	 * createScheduledSessionReminderNotification reads it back from the map.
	 */
	public void createSessionReminders(String session_uuid)
	{
		Random randomGenerator = new Random();
		int reminderId;
		do
		{
			reminderId = randomGenerator.nextInt(1000);
		}
		while (sessionReminderIDs.containsValue(reminderId));
		sessionReminderIDs.put(session_uuid, reminderId);
		createScheduledSessionReminderNotification(session_uuid);
	}

	/**
	 * Takes comma-separated session UUIDs. For each one created here it cancels the reminder
	 * alarm and schedules a close broadcast one second from now, carrying the stored ID.
	 */
	public void deleteSessionReminder(String sessionUuids)
	{
		if (weakContext.get() == null)
		{
			return;
		}

		// An empty string splits into one empty entry, which has no stored code and is skipped.
		String[] favsSeparate = sessionUuids.split(",");

		for (String singleSessionUuid : favsSeparate)
		{
			Intent i = new Intent(weakContext.get(), SessionNotificationReceiver.class);
			i.setAction("com.meldavo.NOTIFICATION_CLOSE_SESSION");
			// Null for a UUID that has no reminder created by this instance; such entries are
			// skipped below.
			Integer requestCode = sessionReminderIDs.get(singleSessionUuid);
			i.putExtra("NOTIFICATION_SESSION_ID", requestCode);

			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

			if (requestCode == null)
			{
				continue;
			}
			// The reminder alarm of this session is cancelled; the close broadcast then removes a
			// notification already shown.
			Intent showIntent = new Intent(weakContext.get(), SessionNotificationReceiver.class).setAction("com.meldavo.NOTIFICATION_SESSION_SHOW");
			// FLAG_NO_CREATE returns an existing matching PendingIntent or null and never makes a
			// new one; it matches only when the action, component and request code equal those
			// used in setSessionReminderAlarm.
			PendingIntent showPendingIntent = PendingIntent.getBroadcast(weakContext.get(), requestCode, showIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
			if (showPendingIntent != null)
			{
				((AlarmManager) weakContext.get().getSystemService(Context.ALARM_SERVICE)).cancel(showPendingIntent);
				showPendingIntent.cancel();
			}
			// Removing the entry frees the code for reuse by createSessionReminders.
			sessionReminderIDs.remove(singleSessionUuid);

			// Uses the same request code but a different action, so this is a separate
			// PendingIntent from the show alarm just cancelled; the receiver gets the code in
			// NOTIFICATION_SESSION_ID.
			PendingIntent sessionNotificationPendingIntent = PendingIntent.getBroadcast(weakContext.get(), requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.SECOND, 1);
			long alarmTime = calendar.getTimeInMillis();

			AlarmManager am = (AlarmManager) weakContext.get().getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.RTC_WAKEUP, alarmTime, sessionNotificationPendingIntent);
		}
	}

	public void deleteSesssionReminders()
	{
		if (weakContext.get() == null)
		{
			return;
		}

		FavoritesManager favoritesManager = FavoritesManager.getInstance(weakContext.get());
		// Passes the UUIDs of the favorite sessions; deleteSessionReminder skips any that have no
		// stored code.
		String sessionUuids = favoritesManager.getFavoriteUuidsStringForEntity(DatabaseEntityHelper.DatabaseEntityAliases.SESSION);

		deleteSessionReminder(sessionUuids);
	}

	private void createScheduledSessionReminderNotification(String session_uuid)
	{
		if (weakContext.get() == null)
		{
			return;
		}

		// Looks up the session row by UUID; the finally block closes the cursor on every path.
		Cursor sessionCursor = DBQueriesProvider.getSessionQuery(weakContext.get(), null, session_uuid, EntityColumns.UUID)
				.toCursor(weakContext.get());

		try
		{
		if (sessionCursor != null && sessionCursor.moveToFirst())
		{
			ContentValues sessionValues = new ContentValues();

			DatabaseUtils.copyCursorToContentValues(sessionCursor, sessionValues);

			String sessionDate = sessionCursor.getString(sessionCursor.getColumnIndex(EntityColumns.SESSION.START_TIME_EPOCH));
			String sessionName = sessionCursor.getString(sessionCursor.getColumnIndex(EntityColumns.TITLE));

			if (sessionDate != null)
			{
				long currentTimeInMillis = System.currentTimeMillis();
				// The start time is treated as epoch milliseconds because it is compared with
				// System.currentTimeMillis(); a non-numeric value throws NumberFormatException.
				long eventTimeInMillis = Long.parseLong(sessionDate);

				if (eventTimeInMillis >= currentTimeInMillis)
				{
					// The alarm goes off the configured number of minutes before the start: a
					// 10:00 start with an interval of 15 gives 09:45. If that moment has already
					// passed, AlarmManager delivers the alarm right away.
					Calendar calendar = DateTimeUtils.parseDatabaseTimeToCalendar(sessionDate);
					int sessionReminderInterval = CurrentEventConfigurationProvider.getSessionReminderInterval();
					calendar.add(Calendar.MINUTE, -sessionReminderInterval);
					long timeInMillis = calendar.getTimeInMillis();

					// Unboxes the code stored by createSessionReminders, which calls this method
					// only after the put.
					int requestCode = sessionReminderIDs.get(session_uuid);

					setSessionReminderAlarm(weakContext.get(), timeInMillis, sessionName, requestCode, session_uuid);
				}
			}

		}
		}
		finally
		{
			if (sessionCursor != null)
			{
				sessionCursor.close();
			}
		}
	}

	private void setSessionReminderAlarm(Context context, long timeInMillis, String sessionName, int requestCode, String sessionUuid)
	{
		Intent notificationActivity = new Intent(context, SessionNotificationReceiver.class);
		notificationActivity.putExtra("NOTIFICATION_SESSION_NAME", sessionName);
		notificationActivity.putExtra("NOTIFICATION_SESSION_ID", requestCode);
		notificationActivity.putExtra("NOTIFICATION_SESSION_UUID", sessionUuid);
		notificationActivity.putExtra("NOTIFICATION_SESSION_EVENT_NAME", CurrentEventConfigurationProvider.getEventDisplayName());
		Event currentEvent = EventsManager.getInstance().getCurrentEvent();
		// The event identifier extra is added only when a current event exists.
		if (currentEvent != null)
		{
			notificationActivity.putExtra("NOTIFICATION_SESSION_EVENT_IDENTIFIER", currentEvent.getIdentifier());
		}
		notificationActivity.putExtra("NOTIFICATION_SESSION_EVENT_ICON", CurrentEventConfigurationProvider.getEventIconFilePath());

		String action = "com.meldavo.NOTIFICATION_SESSION_SHOW";
		notificationActivity.setAction(action);

		// Each session's reminder ID is its request code, so every reminder keeps its own alarm.
		PendingIntent sessionNotificationPendingIntent = PendingIntent.getBroadcast(context, requestCode, notificationActivity, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP uses wall-clock time and wakes the device; a later set with an equal
		// PendingIntent replaces this alarm.
		alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, sessionNotificationPendingIntent);
	}
}
