/*
 * Shows the app's in-app notices: Crouton banners for push, session-reminder, beacon and
 * networking messages, and AlertDialogs for the documents password, extraction errors, logout,
 * favorites import and event switching. Every banner gets the same dark 48dp style, a 3000 ms
 * duration and a fullscreen system-UI flag, and gets a click listener only while edit mode is off.
 * A tap marks the message as read where applicable, then routes the banner's meglink either
 * straight to FragmentLauncher.handleMeglink or through redirectToMeglink, which branches on
 * whether the held context is an EventsListActivity or a MainActivity.
 */
package com.meldavo.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.SessionReminderManager;
import com.meldavo.listview.ListQueryProvider;
import com.meldavo.main.EventsListActivity;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.MainActivity;
import com.meldavo.message.MessageManager;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.notifications.Configuration;
import com.meldavo.notifications.Crouton;
import com.meldavo.notifications.Style;
import com.meldavo.permissions.PermissionsManager;
import com.meldavo.utils.ColorUtils;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.MeglinkUtils;
import com.meldavo.utils.Utils;

/**
 * Instance methods cast the held context to Activity or FragmentActivity, so the manager must be
 * built with an activity and used on its UI thread.
 */
public class MegDialogManager {

	/**
	 * Fetched once here, though several listeners below call MessageManager.getInstance(context)
	 * again instead of using this field.
	 */
	private final MessageManager messageManager;
	private final Context context;

	public MegDialogManager(Context context){
		this.context = context;
		messageManager = MessageManager.getInstance(context);
	}

	/**
	 * Static, so it needs no manager instance; listTypes becomes the preference-key prefix, and
	 * filterApplied is carried into the opened list as its query.
	 */
	public static void showDocumentsAuthenticationDialog(final FragmentActivity activity,
			final  DatabaseEntityHelper.DatabaseEntityAliases listTypes, final String filterApplied, final String meglink) {

			AuthenticationDialog authenticationDialog = new AuthenticationDialog(activity) {

				@Override
				public void onClick(View view) {
					if (view.getId() == R.id.btnAuthenticationDialogVerify) {
						// Case sensitivity comes from event configuration: with it enabled, "Abc"
						// fails against "abc"; with it disabled, the two match.
						if (CurrentEventConfigurationProvider.isDocumentsPasswordCaseSensitiveEnabled()
								? getPassword().equals(CurrentEventConfigurationProvider.getDocumentsPasswordValue())
								: getPassword().equalsIgnoreCase(CurrentEventConfigurationProvider.getDocumentsPasswordValue())) {
							dismiss();

							// The flag is stored per list type under listTypes plus
							// "_authenticated" in the event's shared preferences, which lets a
							// check elsewhere skip the prompt later.
							EventsManager.getEventSharedPreferences(getContext())
									.edit().putBoolean(listTypes + "_authenticated", true).apply();

							ListQueryProvider listQueryProvider = new ListQueryProvider();
							listQueryProvider.query = filterApplied;

							// The query provider is passed along so the list opened from the
							// meglink keeps the filter that was active when the prompt appeared.
							FragmentLauncher.handleMeglink(activity, "", meglink, 0, listQueryProvider);

						} else {
							ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Dialog_NoActionBar);
							AlertDialog alert = new AlertDialog.Builder(contextThemeWrapper)
									.setMessage(LocalizationManager.getString("invalid_password_message"))
									.setPositiveButton(LocalizationManager.getString("ok"), null).create();
							// The field is cleared before the error shows, so the user retypes
							// from empty rather than editing the wrong value.
							setPassword("");
							alert.show();
						}
					} else if (view.getId() == R.id.btnAuthenticationDialogCancel) {
						dismiss();
					}
				}
			};

		authenticationDialog.show();

	}


	public void showPushNotificationDialog(String message, final String meglink) {

		final Crouton crouton = createCrouton(message, R.drawable.list_push_notification);
		// In edit mode the banner is shown with no listener, so tapping it does nothing.
		if(!FragmentUtils.isEditModeEnabled((FragmentActivity) context)){
			crouton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((Activity)context).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
					// Marks the message as read by its meglink; launchMeglink then opens the link
					// in the current activity and cancels the banner.
					messageManager.markMessageAsReadByMeglink(meglink);
					launchMeglink(meglink, crouton);
				}
			});
		}
		crouton.show();
	}

	/**
	 * The reminder's meglink is derived from eventId and uuid. The banner is built inline rather
	 * than through createCrouton, but with the same style, flag and configuration.
	 */
	public void showSessionReminderNotificationDialog(String message, final String uuid, String eventId) {
		Style style = getStyle(R.drawable.menu_icons_sessions_normal);

		final String meglink = SessionReminderManager.getMeglinkFromUuid(eventId, uuid);

		final Crouton crouton = Crouton.makeText((Activity) context, message, style);
		((Activity)context).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
		crouton.setConfiguration(getConfiguration());

		if(!FragmentUtils.isEditModeEnabled((FragmentActivity) context)){
			crouton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Unlike the push banner, the reminder's message is marked as read by uuid
					// rather than by meglink.
					MessageManager.getInstance(context).markMessageAsRead(uuid);
					redirectToMeglink(meglink);
					crouton.cancel();
				}
			});
		}
		crouton.show();
	}

	public void showBeaconNotificationDialog(String message, final String meglink){

		final Crouton crouton = createCrouton(message,  R.drawable.list_beacon_notification);
		if(!FragmentUtils.isEditModeEnabled((FragmentActivity) context)) {
			crouton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MessageManager.getInstance(context).markMessageAsReadByMeglink(meglink);

					// Navigation depends on the host: EventsListActivity goes through
					// redirectToMeglink, MainActivity opens the link directly, and any other host
					// only cancels the banner.
					if(context instanceof EventsListActivity) {
						redirectToMeglink(meglink);
					}else if(context instanceof MainActivity) {
						FragmentLauncher.handleMeglink((FragmentActivity) context, "", meglink, 0, null);
					}

					crouton.cancel();
				}
			});
		}
		crouton.show();
	}

	/**
	 * Resolves the meglink's event identifier to an Event; when no event matches, the call does
	 * nothing.
	 */
	public void redirectToMeglink(String meglink) {
		String eventIdentifier = MeglinkUtils.getEventIdentifierFromMeglink(meglink);
		Event event = EventsManager.getInstance().getEventWithIdentifier(eventIdentifier);

		if(event != null) {
			if(context instanceof EventsListActivity) {
				// When the events list is disabled, the list activity finishes before the event
				// launches, so Back does not return to a list the app hides.
				if (!EventsManager.getInstance().isEventsListEnabled()) {
					((EventsListActivity) context).finish();
				}
				// The event launches only if PermissionsManager allows access; otherwise the tap
				// ends silently.
				boolean isEventAccessible = PermissionsManager.getInstance(context).isEventAccessible(event);
				if (isEventAccessible) {
					FragmentUtils.launchEvent(event, context, meglink);
				}

			} else if(context instanceof MainActivity) {
				// A link into the event already open is handled in place; a link into another
				// event is broadcast so the events list can switch to it.
				if(FragmentUtils.isMeglinkFromCurrentEvent(meglink)) {
					FragmentLauncher.handleMeglink((FragmentActivity) context, "", meglink, 0, null);
				} else {
					FragmentUtils.sendBroadcastToLaunchEventsList(context, meglink);
				}
			}
		}
	}

	/**
	 * The caller's listener handles OK; there is no other button, so OK is the only way to answer
	 * the dialog.
	 */
	public void showExtractionCrashDialogue(DialogInterface.OnClickListener listener) {
		ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog_NoActionBar);
		String title = LocalizationManager.getString("extraction_error_title");
		String message = LocalizationManager.getString("extraction_error_message");

		new AlertDialog.Builder(contextThemeWrapper)
				.setMessage(message)
				.setTitle(title)
				.setPositiveButton(LocalizationManager.getString("ok"), listener)
				.create()
				.show();
	}


	/**
	 * Text colour is derived from the same "#444444" hex as the background, so the two stay in
	 * step if one is changed along with the other; the 48dp height is converted to pixels for this
	 * context.
	 */
	private Style getStyle(int drawable) {
		return new Style.Builder()
				.setBackgroundColorValue(Color.parseColor("#444444"))
				.setGravity(Gravity.CENTER)
				.setImageResource(drawable)
				.setTextColorValue(ColorUtils.getMatchingForegroundColorForBackgroundColor("#444444"))
				.setHeight(Utils.dpToPx(48, context))
				.build();
	}

	/**
	 * Each banner stays visible for 3000 ms unless it is tapped and cancelled first.
	 */
	private Configuration getConfiguration() {
		return new Configuration.Builder()
			.setDuration(3000)
			.build();
	}

	/**
	 * Hides the system UI while the banner shows; only the push banner's tap sets the flag back to
	 * visible.
	 */
	private Crouton createCrouton(String message, int icon) {
		Crouton crouton = Crouton.makeText((Activity) context, message, getStyle(icon));
		((Activity)context).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
		crouton.setConfiguration(getConfiguration());
		return crouton;
	}

	private void launchMeglink(String meglink, final Crouton crouton) {
		MessageManager.getInstance(context).markMessageAsReadByMeglink(meglink);
		FragmentLauncher.handleMeglink((FragmentActivity) context, "", meglink, 0, null);
		crouton.cancel();
	}

	public void showNetworkingMessageNotification(String attendeeUuid, String imgThumb) {

		// A null thumbnail becomes "", so the text ends in " ()" instead of " (null)".
		if(imgThumb == null){
			imgThumb = "";
		}

		Attendee attendee = AttendeeQueries.getInstance(context)
				.retrieveAttendeeWithDetails(attendeeUuid);
		String message = LocalizationManager.getString("new_message") +  " (" + imgThumb + ")";

		// With a known attendee, the generic text is replaced by new_message_from formatted with
		// the attendee's full name.
		if(attendee != null) {
			message = String.format(LocalizationManager.getString("new_message_from"),
					attendee.getFullName()) + " (" + imgThumb + ")";
		}

		final Crouton crouton = createCrouton(message,  R.drawable.nn_incoming_message_bubble);

		if(attendee != null) {
			Event event = EventsManager.getInstance().getCurrentEvent();

			if(event != null) {
				crouton.setTag("meglink://" + "events/" + event.getIdentifier()
						+ "/networking/conversation?attendee_uuid=" + attendee.getUuid());
			} else {
				crouton.setTag("meglink://" + "networking/conversation?attendee_uuid=" + attendee.getUuid());
			}
		}

		if(!FragmentUtils.isEditModeEnabled((FragmentActivity) context)) {
			crouton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The meglink is read back from the tapped view's tag instead of being
					// captured, so it reflects whatever tag the view holds at click time.
					String tag = (String)v.getTag();
					FragmentLauncher.handleMeglink((FragmentActivity) context, "", tag, 0, null);
					crouton.cancel();
				}
			});
		}
		crouton.show();
	}

	public void showNetworkingMeetingMessageNotification(String meetingUuid, int state, String imgThumb) {

		if(imgThumb == null){
			imgThumb = "";
		}

		String message = "";
		// States 1 to 3 map to new, accepted and declined; 4 and 5 both show the cancelled text.
		// Any other state leaves the message empty, so the banner reads only " (thumb)".
		switch (state) {
			case 1:
				message = LocalizationManager.getString("new_meeting_notification");
				break;
			case 2:
				message = LocalizationManager.getString("meeting_accepted_notification");
				break;
			case 3:
				message = LocalizationManager.getString("meeting_declined_notification");
				break;
			case 4:
				message = LocalizationManager.getString("meeting_cancelled_notification");
				break;
			case 5:
				message = LocalizationManager.getString("meeting_cancelled_notification");
				break;
		}

		final Crouton crouton = createCrouton(message + " (" + imgThumb + ")",  R.drawable.menu_icons_meetings_normal);

		if(meetingUuid != null) {
			Event event = EventsManager.getInstance().getCurrentEvent();

			if(event != null) {
				crouton.setTag("meglink://" + "events/" + event.getIdentifier()
						+ "/networking/meetings" + "?meeting_uuid=" + meetingUuid);
			} else {
				crouton.setTag("meglink://networking/meetings" + "?meeting_uuid=" + meetingUuid);
			}
		}

		if(!FragmentUtils.isEditModeEnabled((FragmentActivity) context)) {
			crouton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String tag = (String)v.getTag();
					FragmentLauncher.handleMeglink((FragmentActivity) context, "", tag, 0, null);
					crouton.cancel();
				}
			});
		}
		crouton.show();
	}

	/**
	 * Yes hands the activity to FragmentUtils.handleLogout; Cancel has no listener, so the dialog
	 * just closes.
	 */
	public void showLogoutDialog(final FragmentActivity fragmentActivity) {

		ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(fragmentActivity, android.R.style.Theme_Holo_Dialog_NoActionBar);
		String title = LocalizationManager.getString("logout_alert_title");
		String message = LocalizationManager.getString("logout_alert_message");
		String yesButtonTitle = LocalizationManager.getString("yes");
		String cancelButtonTitle = LocalizationManager.getString("cancel");

		new AlertDialog.Builder(contextThemeWrapper)
				.setTitle(title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(message)
				.setPositiveButton(yesButtonTitle, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						FragmentUtils.handleLogout(fragmentActivity);
					}
				})
				.setNegativeButton(cancelButtonTitle, null)
				.create()
				.show();
		}

	/**
	 * The two counts fill the confirm text in order, deleted first and then added; for example, 2
	 * and 5 give the first placeholder 2 and the second 5.
	 */
	public void showXmlImportDialog(DialogInterface.OnClickListener listener, int favoritesToBeDeleted, int favoritesToBeAdded) {
		ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog_NoActionBar);

		String title = LocalizationManager.getString("import_favorites_xml");
		String message = String.format(LocalizationManager.getString("import_favorites_xml_message_confirm"), favoritesToBeDeleted, favoritesToBeAdded);

		new AlertDialog.Builder(contextThemeWrapper)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(LocalizationManager.getString("yes"), listener)
				.setNegativeButton(LocalizationManager.getString("cancel"), null)
				.create()
				.show();
	}

	/**
	 * The prompt appears only if the meglink resolves to a known event; otherwise nothing is
	 * shown.
	 */
	public void showChangeEventDialog(final String meglink) {
		Event eventToLaunch = EventsManager.getInstance().getEventFromMeglink(meglink);
		final Context context = this.context;

		if (eventToLaunch != null) {
			String title = LocalizationManager.getString("open_event_prompt_title");
			String message = LocalizationManager.getString("open_event_prompt_message");
			String yesButtonTitle = LocalizationManager.getString("yes");
			String noButtonTitle = LocalizationManager.getString("no");

			// The event's identifier, not a display title, is what fills the message's
			// placeholder.
			String eventName = eventToLaunch.getIdentifier();
			message = String.format(message, eventName);

			ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog_NoActionBar);
			AlertDialog alertDialog = new AlertDialog.Builder(contextThemeWrapper)
					.setMessage(message)
					.setPositiveButton(yesButtonTitle, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Yes hands the meglink to the events list, which then opens the
							// target event.
							FragmentUtils.launchEventsList(context, meglink);
						}
					})
					.setNegativeButton(noButtonTitle, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create();

			// The title is set on the built dialog rather than on the builder; the effect is the
			// same.
			alertDialog.setTitle(title);
			alertDialog.show();
		}
	}
}
