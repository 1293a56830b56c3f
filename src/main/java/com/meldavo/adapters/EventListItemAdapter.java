/*
 * Renders a list of Event objects as rows, filling the image, title, location and date, then
 * overlaying a download or progress state from each event's accessibility and content status. The
 * constructor splits the given list once into upcoming and past sublists, and their sizes decide
 * where the "upcoming" and "past" section headers appear. getView inflates or reuses a row, sets
 * the header only when tabs are off, and then fills the row.
 * updateViewAppearanceAccordingToEventContentStatus reads the event back from the row's plain tag,
 * so it must run after configureEventsListItem has set it; being public, callers can also use it
 * to refresh a visible row.
 */
package com.meldavo.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class EventListItemAdapter extends ArrayAdapter<Event> {

	/**
	 * Key for a keyed view tag that holds the row's Event, so code holding only the View can find
	 * the bound event.
	 */
	public static int EVENT_TAG = R.id.events_list_event_tag;
	
	
	/**
	 * Key for a keyed view tag that holds the content status captured at the last appearance
	 * refresh.
	 */
	public static int EVENT_CONTENT_STATUS_TAG = R.id.events_list_event_content_status_tag;

	/**
	 * Filled only in the constructor. Header placement treats positions 0 to size-1 as upcoming
	 * rows, so the list is expected to hold its upcoming events first.
	 */
	private ArrayList<Event> upcomingEvents;
	private ArrayList<Event> pastEvents;
	/**
	 * The same list passed to the superclass; rows index it directly by position.
	 */
	private ArrayList<Event> events;

	/**
	 * When true, getView skips header configuration entirely.
	 */
	private boolean tabsEnabled;
	
	/**
	 * Chooses the counts that drive header placement: EventsManager's temporary search lists
	 * instead of this adapter's sublists.
	 */
	private boolean searchEnabled;

	public EventListItemAdapter(final Context context, int textViewResourceId, ArrayList<Event> objects,
			boolean tabsEnabled, boolean searchEnabled) {

		super(context, textViewResourceId, objects);
		
		this.events = objects;
		
		this.tabsEnabled = tabsEnabled;
		
		this.searchEnabled = searchEnabled;

		upcomingEvents = new ArrayList<Event>();
		pastEvents = new ArrayList<Event>();

		// Any event that is not upcoming counts as past; for example [U1, U2, P1] gives 2 upcoming
		// and 1 past.
		for (Event event : objects) {

			if (event.isUpcoming()) {
				upcomingEvents.add(event);
			} else {
				pastEvents.add(event);
			}

		}
	}

	@NonNull
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		View v = convertView;

		// A new row is inflated without a parent only when no recycled view is supplied.
		if (v == null) {

			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.events_list_item, null);

		}
		
		if (!tabsEnabled) {
			configureEventsListItemSection(v, position);
		}
		
		configureEventsListItem(v, position);

		return v;
	}

	private void configureEventsListItem(View itemView, int position) {

		// The position must be within events; getView passes its position straight through.
		Event event = events.get(position);

		// The plain tag is read back by updateViewAppearanceAccordingToEventContentStatus, so it
		// must be set before that call.
		itemView.setTag(event);

		configureEventsListImage(itemView, event);
		configureEventsListTitle(itemView, event);
		configureEventsListLocation(itemView, event);
		configureEventsListDate(itemView, event);

		updateViewAppearanceAccordingToEventContentStatus(itemView);

	}

	private void configureEventsListDate(View itemView, Event event) {
		
		TextView dateTextView = (TextView) itemView.findViewById(R.id.txtVwDate);

		if (dateTextView != null) {

			// Equal dates, compared ignoring case, show once; otherwise "A" and "B" become "A -
			// B".
			if (event.getStartDate().equalsIgnoreCase(event.getEndDate())) {
				dateTextView.setText(event.getStartDate());
			} else {
				dateTextView.setText(event.getStartDate().concat(" - ").concat(event.getEndDate()));
			}
		}
	}

	private void configureEventsListLocation(View itemView, Event event) {

		TextView locationTextView = (TextView) itemView.findViewById(R.id.txtVwLocation);

		if (locationTextView != null) {

			// Hides the line for an empty value and also for the literal text "null" in any case.
			if (!TextUtils.isEmpty(event.getListItemLocationText()) && !event.getListItemLocationText().equalsIgnoreCase("null")) {
				locationTextView.setVisibility(View.VISIBLE);
				locationTextView.setText(event.getListItemLocationText());
			} else {
				locationTextView.setVisibility(View.GONE);
			}
		}
	}

	private void configureEventsListTitle(View itemView, Event event) {

		TextView titleTextView = (TextView) itemView.findViewById(R.id.txtVwTitle);
		if (titleTextView != null) {
			titleTextView.setText(event.getListItemTitleText());
		}
	}

	private void configureEventsListImage(View itemView, Event event) {

		ImageView imageView = (ImageView) itemView.findViewById(R.id.imgVwLogo);

		if (imageView != null) {

			// Prefers the landscape image and falls back to the list item image; when both are
			// null the drawable is cleared but the visibility is left unchanged.
			Bitmap eventImage = event.getListLandscapeImage();

			if (eventImage != null) {

				imageView.setVisibility(View.VISIBLE);
				imageView.setImageBitmap(eventImage);
			
			} else {

				Bitmap eventLogoImage = event.getListItemImage();

				if (eventLogoImage != null) {

					imageView.setVisibility(View.VISIBLE);
					imageView.setImageBitmap(eventLogoImage);

				} else {
					imageView.setImageDrawable(null);
				}
				
			}
		}
	}

	private void configureEventsListItemSection(View convertView, int position) {
		
		// Every row carries a header sub-view, and only the first row of a section shows it.
		View listItemHeader = convertView.findViewById(R.id.list_category_item);

		Event event = events.get(position);

		if (listItemHeader != null) {

			TextView headerTextView = (TextView) listItemHeader.findViewById(R.id.txtEventsListHeader);

			// The primary color is reapplied on each bind, so recycled rows pick up the current
			// value.
			headerTextView.setTextColor(EventsManager.getInstance().getPrimaryColor());

			View topLineView = listItemHeader.findViewById(R.id.vwTopLine);
			topLineView.setBackgroundColor(EventsManager.getInstance().getPrimaryColor());
			
			if (searchEnabled) {
			
				if (event.isPastEvent()) {
					
					if (EventsManager.getInstance().getTempPastEvents().size() > 0) {
						
						if (EventsManager.getInstance().getTempUpComingEvents().size() > 0) {
						
							// The first past row sits right after the upcoming results; with 3
							// upcoming search results, the "past" header goes on row 3.
							if (position == EventsManager.getInstance().getTempUpComingEvents().size()) {
							
								listItemHeader.setVisibility(View.VISIBLE);
								headerTextView.setText(LocalizationManager.getString("past_events"));
							
							} else {
								listItemHeader.setVisibility(View.GONE);
							}
						
						} else {
							
							// With no upcoming results, past rows start at position 0.
							if (position == 0) {
								listItemHeader.setVisibility(View.VISIBLE);
								headerTextView.setText(LocalizationManager.getString("past_events"));
								
							} else {
								listItemHeader.setVisibility(View.GONE);
							}
							
						}
						
					} else {
						listItemHeader.setVisibility(View.GONE);
					}
					
				} else {
				
					if (EventsManager.getInstance().getTempUpComingEvents().size() > 0) {
						
						if (position == 0) {
							
							listItemHeader.setVisibility(View.VISIBLE);
							headerTextView.setText(LocalizationManager.getString("upcoming_events"));
							
						} else {
							listItemHeader.setVisibility(View.GONE);
						}
						
					} else {
						listItemHeader.setVisibility(View.GONE);
					}
				}
				
			} else {
			
				// With 2 upcoming and 3 past events, "upcoming" appears at row 0 and "past" at row
				// 2. With no upcoming events, row 0 is handled here and shows "past".
				if (position == 0) {
					
					if (upcomingEvents.size() > 0) {
						
						listItemHeader.setVisibility(View.VISIBLE);
						headerTextView.setText(LocalizationManager.getString("upcoming_events"));
					
					} else if (pastEvents.size() > 0) {
						
						listItemHeader.setVisibility(View.VISIBLE);
						headerTextView.setText(LocalizationManager.getString("past_events"));
					
					} else {
						listItemHeader.setVisibility(View.GONE);	
					}
					
				} else if (position == upcomingEvents.size()) {
					
					listItemHeader.setVisibility(View.VISIBLE);
					headerTextView.setText(LocalizationManager.getString("past_events"));
					
				} else {
					listItemHeader.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Safe to call with null. It resets the overlay and then switches on the statuses the event
	 * reports at this moment.
	 */
	public void updateViewAppearanceAccordingToEventContentStatus(View itemView) {

		if (itemView == null) {
			return;
		}

		// Set by configureEventsListItem; a view without an event tag only gets the overlay tint.
		Event event = (Event) itemView.getTag();

		View downloadTexturedButtonView = itemView.findViewById(R.id.openDownloadLayout);
		TextView downloadTextView = (TextView) itemView.findViewById(R.id.txtOpenDownload);
		TextView progressTextView = (TextView) itemView.findViewById(R.id.progressPercentange);
		ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);

		View imageOverlay = itemView.findViewById(R.id.imgVwLogoOverlay);

		if (imageOverlay != null) {

			// The overlay is shown and tinted by default; the status cases below may hide it
			// again.
			imageOverlay.setVisibility(View.VISIBLE);
						
			imageOverlay.setBackgroundColor(EventsManager.getInstance().getPrimaryColor());
		}

		if (event != null) {
			
			Event.EventAccessibilityStatus eventAccessibilityStatus = event.getAccessibilityStatus();
			Event.EventContentStatus eventContentStatus = event.getContentStatus();

			// Stores the event and its current status under the keyed tags, so other code can
			// compare them without refetching.
			itemView.setTag(EventListItemAdapter.EVENT_TAG, event);
			itemView.setTag(EventListItemAdapter.EVENT_CONTENT_STATUS_TAG, eventContentStatus);

			if (eventAccessibilityStatus == Event.EventAccessibilityStatus.Accessible) {

				// Undefined and ContentNotOnDevice share the same state: the download button shows
				// and the progress views are reset and hidden.
				switch (eventContentStatus) {
				case Undefined:
				case ContentNotOnDevice:

					downloadTexturedButtonView.setVisibility(View.VISIBLE);

					downloadTextView.setText(LocalizationManager.getString("download"));
					imageOverlay.setVisibility(View.VISIBLE);
					progressBar.setProgress(0);
					progressBar.setVisibility(View.GONE);
					progressTextView.setVisibility(View.GONE);

					break;
				case ContentOnDevice:
					downloadTexturedButtonView.setVisibility(View.GONE);
					imageOverlay.setVisibility(View.GONE);
					progressBar.setProgress(0);
					progressBar.setVisibility(View.GONE);
					progressTextView.setVisibility(View.GONE);
					break;
				case Downloading:

					downloadTexturedButtonView.setVisibility(View.GONE);
					imageOverlay.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.VISIBLE);
					progressTextView.setVisibility(View.VISIBLE);

					// The cast truncates, so a progress of 0.375 becomes 37 and displays as "37
					// %".
					int percentage = (int) (event.getTotalProgress() * 100.0f);

					progressBar.setProgress(percentage);
					progressTextView.setText(Integer.toString(percentage).concat(" %"));

					break;
				case Extracting:
					downloadTexturedButtonView.setVisibility(View.GONE);
					imageOverlay.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.VISIBLE);
					progressTextView.setVisibility(View.VISIBLE);
					int percentageExtracted = (int) (event.getTotalProgress() * 100.0f);
					progressBar.setProgress(percentageExtracted);
					progressTextView.setText(Integer.toString(percentageExtracted).concat(" %"));
					break;

				// Any other status leaves the views as they were, including what a recycled row
				// showed.
				default:
					break;
				}

			} else if (eventAccessibilityStatus == Event.EventAccessibilityStatus.ComingSoon) {

				// The button is shown first; the past-event branch below hides it again.
				downloadTexturedButtonView.setVisibility(View.VISIBLE);
				
				if (event.isUpcoming()) {

					downloadTextView.setText(LocalizationManager.getString("event_coming_soon"));
					imageOverlay.setVisibility(View.VISIBLE);

				} else if (event.isPastEvent()) {

					// A past event marked coming soon shows neither the button nor the overlay.
					downloadTexturedButtonView.setVisibility(View.GONE);
					imageOverlay.setVisibility(View.GONE);
				}

				progressBar.setVisibility(View.GONE);
				progressTextView.setVisibility(View.GONE);
				progressBar.setProgress(0);
			}
		}
	}
}
