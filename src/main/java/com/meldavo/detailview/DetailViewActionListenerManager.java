package com.meldavo.detailview;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateFormat;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.adapters.AdapterFactory;
import com.meldavo.adapters.ContactDetailAdapter;
import com.meldavo.adapters.ContactDetailAdapter.ContactDetailItem;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.database.ContactDetail;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DBQuery;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.Email;
import com.meldavo.database.Phone;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.favorites.SessionReminderManager;
import com.meldavo.fragments.NoteFragment;
import com.meldavo.fragments.WebviewFragment;
import com.meldavo.listview.ListQueryProvider;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.map.MapParentViewFragment;
import com.meldavo.map.MapUtils;
import com.meldavo.map.navigation.favorites.MapFavoritesNavigationManager;
import com.meldavo.news.NewsRSSUtils;
import com.meldavo.utils.DateTimeUtils;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.KMShortcutsManager;
import com.meldavo.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DetailViewActionListenerManager {

    // Activity context to be used for binding listener.
    FragmentActivity context;

    // Entity's database alias.
    DatabaseEntityAliases alias;

    // Entity's uuid.
    String entityUuid;

    // Entity's content values.
    ContentValues contentValues;

    // Entity's contact details, optional.
    ContactDetail contactDetails;

    /**
     * Constructor. Used to setup the instance. Can then be configured for each particular use case by using the set* methods.
     *
     * @param context the activity context to be used for binding listener.
     * @param alias   the entity's database alias.
     * @param uuid    the entity's uuid.
     */
    public DetailViewActionListenerManager(FragmentActivity context, DatabaseEntityAliases alias, String uuid) {
        // The alias and uuid stay fixed for the instance's life and feed most analytics labels and
        // meglinks built here, while row data arrives later through the setters.
        this.context = context;
        this.alias = alias;
        this.entityUuid = uuid;
    }

    /**
     * Configure the contact details if such exists.
     *
     * @param contactDetails the contact details of the entity.
     */
    public void setContactDetails(ContactDetail contactDetails) {
        // The email, add-to-contacts and booth-share paths read this field; while it is null they
        // skip their action or leave the contact lines out.
        this.contactDetails = contactDetails;
    }

    /**
     * Get the contact details if such exists.
     *
     * @return the contact details of the entity.
     */
    public ContactDetail getContactDetails() {
        return contactDetails;
    }

    /**
     * Configure the entity content values.
     *
     * @param contentValues the content values of the entity.
     */
    public void setContentValues(ContentValues contentValues) {
        // Most handlers need this to be set: while it is null, onFavoritesClickListener returns
        // false, the note, email, contacts, calendar and annotation handlers do nothing, and the
        // share builders contribute no entity text.
        this.contentValues = contentValues;
    }

    /**
     * OnItemClick handler for the ListViews in the details screen like Locations, Locations-in-map, etc.
     */
    public boolean onListChildClickListener(MegCursorAdapter adapter, int position) {

        FragmentActivity activity = context;

        // The alias comes from the adapter's detail section, so the type of the tapped row drives
        // the switch below; this local hides the field of the same name for the rest of the
        // method.
        DatabaseEntityHelper.DatabaseEntityAliases alias = adapter.getDetailSectionEntity();
        ListQueryProvider queryProvider = adapter.getQueryProvider();
        String detailsUuid;

        // Contact-detail rows are ContactDetailItem objects rather than cursors, so they go to
        // contactDetailClickListener before any cursor cast.
        if (adapter instanceof ContactDetailAdapter) {
            contactDetailClickListener(adapter, position);

            return true;
        } else {
            // Any other adapter yields a cursor positioned on the clicked row; a null item still
            // leads to a true result with no action.
            Cursor cursor = (Cursor) adapter.getItem(position);

            if (cursor != null) {
                detailsUuid = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));
                String title;

                // Cases that return true fully handle the click. Location rows without an
                // annotation break out and fall through to the generic meglink below, as do all
                // aliases not listed.
                switch (alias) {
                    case BOOTH_LOCATION:
                    case SESSION_LOCATION:
                        String annotation = cursor.getString(cursor.getColumnIndex(EntityColumns.ANNOTATION));
                        // Only a non-empty annotation can be shown on the map; an empty one opens
                        // the row's detail screen instead.
                        if (!TextUtils.isEmpty(annotation)) {
                            MapUtils.showInMap(activity, null, annotation);
                            return true;
                        }
                        break;

                    case DOCUMENT:
                        // Documents are downloaded by their row uuid, while news enclosures are
                        // downloaded from the FILE_URL column of the row.
                        FragmentUtils.downloadDocumentFromUuid(activity, detailsUuid);
                        return true;
                    case EVENT_NEWS_ENCLOSURES:
                        String downloadLink = cursor.getString(cursor.getColumnIndex(EntityColumns.EVENT_NEWS_ENCLOSURES.FILE_URL));
                        FragmentUtils.downloadFile(activity, downloadLink);
                        return true;
                    case BRAND:
                        FragmentUtils.handleBrandsListClickListener(context, detailsUuid);
                        return true;

                    default:
                        break;
                }


                // getColumnIndex returns -1 when the projection has no TITLE column; in that case
                // an empty title is passed instead of reading a missing column.
                title = (cursor.getColumnIndex(EntityColumns.TITLE) != (-1)) ? cursor.getString(cursor.getColumnIndex(EntityColumns.TITLE)) : "";

                String meglink = "meglink://" + alias.name() + "/" + detailsUuid;
                FragmentLauncher.handleMeglink(activity, title, meglink, position, queryProvider);
            }
            // Returns true even when nothing was done because the cursor was null, so the click is
            // always reported as consumed for cursor adapters.
            return true;
        }
    }

    /**
     * OnClick handler for the Add to Favorites button.
     */
    public boolean onFavoritesClickListener() {

        // Without content values the toggle is skipped entirely and false is returned, the same
        // value that a removal returns.
        if (contentValues != null) {
            // This is the favorite state before the click. The toggle receives this prior state,
            // the reminder step the new one, and the return value is true only when the item was
            // not yet a favorite, that is, when it is being added.
            boolean itemIsInFavorites = FavoritesManager
                    .getInstance(context)
                    .itemIsInFavorites(alias, entityUuid);
            // Receives the prior state, which configureFavorites flips: false adds the item and
            // true removes it.
            configureFavorites(itemIsInFavorites);
            // Reminders are touched only when the user has turned session reminders on; favorites
            // are toggled either way.
            boolean sessionRemindersAreEnabled = SessionReminderManager.getInstance(context).isSessionRemindersEnabled();

            // The check is a substring match on the enum name, so any alias containing "SESSION",
            // such as SESSION_LOCATION as well as SESSION, gets reminders. configureReminders
            // receives the new state, so adding creates reminders and removing deletes them.
            if (alias.name().contains(DatabaseEntityAliases.SESSION.name()) && sessionRemindersAreEnabled) {
                configureReminders(!itemIsInFavorites);
            }

            // Refresh the KM shortcuts bar favorites item.
            KMShortcutsManager.getInstance(context).refreshKMShortcutsBarFavoritesItem();
            // The broadcast goes out only after the favorites store, the reminders and the
            // shortcuts bar have been updated.
            FragmentUtils.sendFavoritesBroadcast(context);
            // Example: an item not yet a favorite gives itemIsInFavorites false and returns true;
            // the next tap finds it stored and returns false.
            return !itemIsInFavorites ? true : false;
        }

        return false;
    }

    /**
     * Shares a text made of three parts: a localized header naming the current event, a body for
     * the entity, and a footer with the app name and a download link keyed by the event's short
     * name. Only BOOTH, SESSION, PRODUCT, SPEAKER and PERSON get a body.
     */
    public void onShareClickListener() {
        String meglink = "meglink://" + alias + "/" + entityUuid;
        LoggingUtils.logInAnalytics(String.format("shared_info_using_activity|%s", meglink));
        LoggingUtils.logEventInGA("Detail view", "Share", "(" + alias + "):" + entityUuid);
        String eventName = "";
        String shortName = "";

        String appName = context.getResources().getString(R.string.app_name);

        Event currentEvent = EventsManager
                .getInstance()
                .getCurrentEvent();

        // Without a current event, the name and short name stay empty, so the header gets an empty
        // event name and the download path ends in a bare slash.
        if (currentEvent != null) {
            ContentValues selectedEvent = currentEvent.getSelectedEvent(context);
            eventName = selectedEvent.getAsString(EntityColumns.NAME);
            shortName = selectedEvent.getAsString(EntityColumns.SHORT_NAME);

        }

        // Each format string comes from LocalizationManager; the subject and header take one
        // argument each, and the footer below takes two, the app name and the download link.
        String emailSubject = String.format(LocalizationManager.getString("share_email_subject"), appName);
        String emailBodyHeader = String.format(LocalizationManager.getString("share_email_body_header"), eventName);
        String emailBody = "";
        // The booth, session and product builders return null when contentValues is null, the
        // person builder returns "", and other aliases keep the initial "".
        switch (alias) {
            case BOOTH:
                emailBody = getBoothShareDetails(emailBodyHeader, "detail_view_title_section_exhibitor");
                break;
            case SESSION:
                emailBody = getSessionShareDetails(emailBodyHeader, "detail_view_title_section_session");
                break;
            case PRODUCT:
                emailBody = getProductShareDetails(emailBodyHeader, "detail_view_title_section_product");
                break;
            case SPEAKER:
            case PERSON:
                emailBody = getPersonShareDetails(emailBodyHeader, "detail_view_title_section_person");
                break;
            default:
                break;
        }

        String appDownloadLink = "https://downloads.example/download/" + shortName;
        String emailBodyFooter = String.format(LocalizationManager.getString("share_email_body_footer"), appName, appDownloadLink);


        // A null body becomes "", so a share always carries at least the separator and the footer.
        // For an alias outside the switch, shareBody is " \n\n" followed by the footer.
        String shareBody = (emailBody != null ? emailBody : "").concat(" \n\n").concat(emailBodyFooter);

        Utils.share(context, shareBody, emailSubject);

    }

    public void onNotesClickListener() {
        // The tap is logged before the null check, so it is recorded even when no editor opens.
        // The editor is keyed by the uuid and title read from contentValues, and the back-stack
        // meglink is built from the same uuid.
        LoggingUtils.logEventInGA("Detail view", "Add a note", "(" + alias + "):" + entityUuid);
        if (contentValues != null) {
            String title = contentValues.getAsString(EntityColumns.TITLE);
            String uuid = contentValues.getAsString(EntityColumns.UUID);
            BaseFragment notesEditor = NoteFragment.newNotesEditor(context, uuid, title, alias);
            String meglink = "meglink://" + alias + "/" + uuid;
            BaseFragment.pushDetailsFragmentToBackStack(context.getSupportFragmentManager(), notesEditor, meglink, context);
        }
    }

    public void onEmailClickListener() {

        // The event name and subject are only computed when an email collection exists. The
        // subject reads "<event name>: <title>", for example "Expo: Keynote", or ": Keynote" when
        // no event is selected.
        if (contentValues != null && contactDetails != null && contactDetails.getEmail() != null) {
            LoggingUtils.logEventInGA("Detail view", "Send email", "(" + alias + "):" + entityUuid);
            // Only the first address is read here, and it is used only when exactly one address
            // exists.
            String email = contactDetails.getEmail().firstElement().getAddress();
            String subject = contentValues.getAsString(EntityColumns.TITLE);
            String eventName = "";

            Event currentEvent = EventsManager
                    .getInstance()
                    .getCurrentEvent();

            if (currentEvent != null) {
                ContentValues selectedEvent = currentEvent.getSelectedEvent(context);
                if (selectedEvent != null) {
                    String eventName1 = selectedEvent.getAsString(EntityColumns.NAME);
                    eventName = eventName1;
                }
            }

            if (contactDetails.getEmail().size() == 1) {
                Utils.sendEmail(context, email, eventName + ": " + subject, null);
            } else {
                // With more than one address, the dialog lets the user pick from contactDetails,
                // so the address read above goes unused.
                Utils.showMultiEmailsDialog(context, contactDetails, eventName + ": " + subject, null);
            }
        }
    }

    public void onAddToContactsClickListener() {

        // Both contentValues and contactDetails must be set, though only the contact details are
        // exported to the address book.
        if (contentValues != null && contactDetails != null) {
            String meglink = "meglink://" + alias + "/" + entityUuid;
            LoggingUtils.logInAnalytics(String.format("added_to_contacts|%s", meglink));
            LoggingUtils.logEventInGA("Detail view", "Add to contacts", "(" + alias + "):" + entityUuid);
            Utils.exportToAddressBook(context, contactDetails);
        }
    }

    public void onNavigationClickListener(Cursor cursor, String boothUuid) {

        // The method owns the cursor and closes it at the end in every case, including the
        // zero-row case where nothing else happens; getCount is called on it directly, so it must
        // not be null.
        int count = cursor.getCount();
        String startingMeglink = "meglink://navigation?origin=" + "none" + "&destination=";
        // With several rows, the dialog runs its own booth-location query for boothUuid instead of
        // reading this cursor, and the prefix makes a choice start navigation rather than focus
        // the map.
        if (count > 1) {
            // We have multiple locations, so we launch the relevant dialog
            launchLocationDialogue(boothUuid, startingMeglink);
        } else if (count == 1) {
            cursor.moveToFirst();
            String boothAnnotation = cursor.getString(cursor.getColumnIndex(EntityColumns.ANNOTATION));
            // The single row's annotation is mapped to its map node, and that node's uuid
            // completes the destination.
            String theRestOfMeglink = DatabaseUtils.getNodeForAnnotation(context, boothAnnotation).getUuid();
            String meglink = startingMeglink + theRestOfMeglink;
            FragmentLauncher.handleMeglink(context, null, meglink, 0, null);
        }
        cursor.close();
    }

    public void onAddToCalendarClickListener(DatabaseEntityAliases alias) {
        // The alias parameter, not the field, selects the case and forms the meglink, while the
        // uuid still comes from the field; a null parameter does nothing.
        if (contentValues != null && alias != null) {
            String meglink = "meglink://" + alias + "/" + entityUuid;
            LoggingUtils.logInAnalytics(String.format("added_to_calendar|%s", meglink));
            LoggingUtils.logEventInGA("Detail view", "Add to calendar", "(" + alias + "):" + entityUuid);
            String title = contentValues.getAsString(EntityColumns.TITLE);
            String description = null;
            String where = null;
            String strStartTime;
            String strEndTime;
            Calendar startTime = null;
            Calendar endTime = null;
            // Only SESSION supplies start and end times and a place. BOOTH gets only a
            // description, and PRODUCT, PERSON, SPEAKER and the rest pass null times, place and
            // description to addToCalendar, so only the title is set.
            switch (alias) {
                case BOOTH:
                    description = getBoothShareDetails(null, "detail_view_title_section_exhibitor");
                    break;

                case PRODUCT:
                    break;

                case SESSION:
                    // Times are stored as database time strings and turned into Calendars by
                    // parseDatabaseTimeToCalendar; the row's ROW_BOTTOM value becomes the event's
                    // place.
                    strStartTime = contentValues.getAsString(EntityColumns.SESSION.START_TIME_EPOCH);
                    strEndTime = contentValues.getAsString(EntityColumns.SESSION.END_TIME_EPOCH);
                    startTime = DateTimeUtils.parseDatabaseTimeToCalendar(strStartTime);
                    endTime = DateTimeUtils.parseDatabaseTimeToCalendar(strEndTime);
                    where = contentValues.getAsString(EntityColumns.ROW_BOTTOM);
                    // The description reuses the share builder with a null header, so it starts
                    // with " \n\n" followed by the section title line.
                    description = getSessionShareDetails(null, "detail_view_title_section_session");
                    break;

                case PERSON:
                case SPEAKER:
                default:
                    break;
            }


            DateTimeUtils.addToCalendar(context, startTime, endTime, title, where, description);

        }
    }

    /**
     * OnClick handler for the annotation, opens the map focused on it.
     */
    public void onAnnotationClickListener() {

        // Acts only for SESSION_LOCATION and LOCATION; BOOTH and every other alias are ignored
        // here.
        switch (alias) {
            // handle clicks for every mapInfo holding entity
            case SESSION_LOCATION:
            case LOCATION:
                if (contentValues != null) {
                    String annotation = contentValues.getAsString(EntityColumns.ANNOTATION);
                    if (!TextUtils.isEmpty(annotation)) {
                        // Pick up the relevant data.
                        DBQuery queryProvider = DBQueriesProvider.getAnnotationQuery(context, annotation, EntityColumns.UUID, false);
                        ContentValues values = queryProvider.toContentValues(context);
                        if (values != null
                                && !TextUtils.isEmpty(values.getAsString(EntityColumns.MAP_LOCATION))) {
                            String map = values.getAsString(EntityColumns.MAP_LOCATION);
                            MapParentViewFragment
                                    .openMapAndFocusAnnotation(context, annotation, map);
                        }
                    }
                }
                break;
            case BOOTH:
            default:
                break;
        }
    }

    /**
     * Looks up every location of the booth. More than one opens the chooser in map mode with a
     * null prefix, exactly one opens the map directly, and none does nothing; the cursor is closed
     * afterwards in each case.
     */
    public void onShowBoothInMapClickListener(String boothUuid) {

        // Pick up the relevant data.
        DBQuery queryProvider = DBQueriesProvider.getBoothLocationQuery(context, boothUuid, EntityColumns.BOOTH, null);
        Cursor cursor = queryProvider.toCursor(context);
        int count = cursor.getCount();

        if (count > 1) {
            // We have multiple locations, so we launch the relevant dialog
            launchLocationDialogue(boothUuid, null);

        } else if (count == 1) {
            cursor.moveToFirst();
            ContentValues values = new ContentValues();
            // The row is copied into ContentValues so columns can be read by name, and both the
            // annotation and the location must be non-empty before the map opens.
            DatabaseUtils.copyCursorToContentValues(cursor, values);

            String annotation = values.getAsString(EntityColumns.ANNOTATION);
            String location = values.getAsString(EntityColumns.LOCATION);

            if (!TextUtils.isEmpty(annotation) && !TextUtils.isEmpty(location)) {
                MapParentViewFragment.openMapAndFocusAnnotation(context, annotation, location);
            }

        }
        cursor.close();

    }

    private void contactDetailClickListener(MegCursorAdapter adapter, int position) {
        ContactDetailItem item = (ContactDetailItem) adapter.getItem(position);

        // Dispatches on the item's type. ADDRESS, EMAIL and WEBSITE always act, while PHONE acts
        // only when a number can be extracted from the value.
        switch (item.type) {
            case ADDRESS:
                try {
                    String meglink = "meglink://" + alias + "/" + entityUuid;
                    LoggingUtils.logInAnalytics(String.format("viewed_location_in_google_maps|%s", meglink));
                    LoggingUtils.logEventInGA("Detail view", "Show in Google maps", "(" + alias + "):" + entityUuid);
                    // A geo URI with coordinates 0,0 and an encoded query asks a maps app to
                    // search the address text. Any exception when starting it, such as no app
                    // handling the intent, is caught and printed, so the tap then does nothing.
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("geo:0,0?q=" + Uri.encode(item.value)));
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            case EMAIL:
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/html");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{item.value});
                // The alias and entity uuid are saved under "alias" and "uuid" in the event shared
                // preferences before the send activity starts. The request code 12345 is what the
                // activity's onActivityResult receives for this launch.
                EventsManager.getEventSharedPreferences(context).edit().putString("alias", alias.name()).putString("uuid", entityUuid).apply();
                context.startActivityForResult(emailIntent, 12345);
                break;
            case PHONE:

                // getPhoneNumber is called twice, once as a null check and once to build the tel:
                // URI; a value that yields no number reaches the break and does nothing.
                if (item.value != null && Utils.getPhoneNumber(item.value) != null) {
                    LoggingUtils.logInAnalytics(String.format("attempted_phone_call|%s", ""));
                    LoggingUtils.logEventInGA("Detail view", "Call", "(" + alias + "):" + entityUuid);
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL,
                                Uri.parse("tel:" + Utils.getPhoneNumber(item.value)));
                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
                break;
            case WEBSITE:
                String meglink = "meglink://" + alias + "/" + entityUuid;
                LoggingUtils.logInAnalytics(String.format("visited_website|%s", meglink));
                LoggingUtils.logEventInGA("Detail view", "Open website", "(" + alias + "):" + entityUuid);
                String url = item.value;
                WebviewFragment fragment = WebviewFragment.newInstance(null, url, null);
                String webviewMeglink = "meglink://" + alias + "/w/" + entityUuid;
                BaseFragment.replaceFragmentInBackStack(context.getSupportFragmentManager(), fragment, webviewMeglink, context);
                break;

            default:
                break;
        }
    }

    /**
     * Builds the booth text in this order: header, then "<section> : <title>", then booth number,
     * location row text, address, city, zip and country, then every phone, email and website, each
     * joined with ", " or ", \n". With header "H", section "Exhibitor", title "Acme", number "B12"
     * and row text "Hall 3" this gives "H \n\nExhibitor : Acme, \nB12, Hall 3". Returns null when
     * contentValues is null.
     */
    private String getBoothShareDetails(String emailBodyHeader, String sectionTitle) {
        String emailBody = null;
        if (contentValues != null) {
            String title = contentValues.getAsString(EntityColumns.TITLE);
            String boothTitle = LocalizationManager.getString(sectionTitle).concat(" : ").concat(title);
            // An empty or null header still leaves " \n\n" in front of the title line, as the
            // calendar description shows.
            emailBody = (!TextUtils.isEmpty(emailBodyHeader) ? emailBodyHeader.concat(" \n\n") : " \n\n").concat(boothTitle);

            String boothUUID = contentValues.getAsString(EntityColumns.UUID);

            String boothNumber = null;
            String boothWhere = null;

            // The contact details are also appended inside this block, so a booth without a uuid
            // gets only its title line.
            if (!TextUtils.isEmpty(boothUUID)) {
                DBQuery queryProvider = DBQueriesProvider.getBoothLocationQuery(context, boothUUID, EntityColumns.BOOTH, null);
                Cursor cursor = queryProvider.toCursor(context);
                if (cursor != null) {
                    // Only the first booth-location row is used, even if the booth has several
                    // locations.
                    if (cursor.moveToFirst()) {
                        if (cursor.getCount() > 0) {
                            ContentValues boothLocationValues = new ContentValues();
                            DatabaseUtils.copyCursorToContentValues(cursor, boothLocationValues);
                            boothNumber = boothLocationValues.getAsString(EntityColumns.BOOTH_NUMBER);

                            // The location text is looked up only when a booth number exists, so a
                            // booth with a location but no number shows neither.
                            if (!TextUtils.isEmpty(boothNumber)) {
                                emailBody = emailBody.concat(", \n").concat(boothNumber);

                                if (!TextUtils.isEmpty(boothLocationValues.getAsString(EntityColumns.LOCATION))) {
                                    String locationUUID = boothLocationValues.getAsString(EntityColumns.LOCATION);
                                    DBQuery locationQueryProvider = DBQueriesProvider.getLocationFirstRowQuery(context, locationUUID, EntityColumns.UUID, true);
                                    Cursor locationCursor = locationQueryProvider.toCursor(context);
                                    if (locationCursor != null) {
                                        if (locationCursor.moveToFirst()) {
                                            if (locationCursor.getCount() > 0) {
                                                ContentValues locationValues = new ContentValues();
                                                DatabaseUtils.copyCursorToContentValues(locationCursor, locationValues);
                                                boothWhere = locationValues.getAsString(EntityColumns.ROW_TOP);
                                                // An empty ROW_TOP appends "" with no separator,
                                                // which leaves the text unchanged.
                                                if (!TextUtils.isEmpty(boothWhere)) {
                                                    emailBody = emailBody.concat(", ");
                                                } else {
                                                    boothWhere = "";
                                                }
                                                emailBody = emailBody.concat(boothWhere);
                                            }
                                        }
                                        locationCursor.close();
                                    }
                                }
                            }

                        }
                    }
                    cursor.close();
                }


                // Each contact field is appended only when it is non-null; an empty string still
                // adds a bare separator.
                if (contactDetails != null) {

                    // Address
                    if (contactDetails.getAddress() != null) {
                        emailBody = emailBody.concat(", \n").concat(contactDetails.getAddress());
                    }

                    if (contactDetails.getCity() != null) {
                        emailBody = emailBody.concat(", ").concat(contactDetails.getCity());
                    }

                    if (contactDetails.getZip() != null) {
                        emailBody = emailBody.concat(", ").concat(contactDetails.getZip());
                    }

                    if (contactDetails.getCountry() != null) {
                        emailBody = emailBody.concat(", ").concat(contactDetails.getCountry());
                    }


                    // Phones
                    if (contactDetails.getPhones() != null && contactDetails.getPhones().size() > 0) {
                        for (Phone phone : contactDetails.getPhones()) {
                            emailBody = emailBody.concat(", \n").concat(phone.getNumber());
                        }
                    }

                    // Email
                    if (contactDetails.getEmail() != null && contactDetails.getEmail().size() > 0) {
                        for (Email email : contactDetails.getEmail()) {
                            emailBody = emailBody.concat(", \n").concat(email.getAddress());
                        }
                    }

                    // Websites
                    if (contactDetails.getWebSites() != null && contactDetails.getWebSites().size() > 0) {
                        for (String site : contactDetails.getWebSites()) {
                            emailBody = emailBody.concat(", \n").concat(site);
                        }
                    }


                }


            }
        }

        return emailBody;
    }

    /**
     * Builds the session text: header, then "<section> : <title>", then ", \n<date>, <start> -
     * <end>" when both times exist, then ", \n<ROW_TOP>" from the location. Example: "… Session :
     * Keynote, \n<date>, 09:00 - 10:00, \nHall A". Returns null without content values.
     */
    private String getSessionShareDetails(String emailBodyHeader, String sectionTitle) {
        String emailBody = null;
        if (contentValues != null) {
            String title = contentValues.getAsString(EntityColumns.TITLE);
            String boothTitle = LocalizationManager.getString(sectionTitle).concat(" : ").concat(title);
            emailBody = (!TextUtils.isEmpty(emailBodyHeader) ? emailBodyHeader.concat(" \n\n") : " \n\n").concat(boothTitle);
            String strStartTime = contentValues.getAsString(EntityColumns.SESSION.START_TIME_EPOCH);
            String strEndTime = contentValues.getAsString(EntityColumns.SESSION.END_TIME_EPOCH);
            String where;

            if (!TextUtils.isEmpty(strStartTime) && !TextUtils.isEmpty(strEndTime)) {
                String timeFormat;

                // The time pattern follows the device's 12/24-hour setting: "hh:mm a" gives for
                // example "09:00 AM", and "kk:mm" gives "09:00".
                if (DateTimeUtils.is12HoursFormat(context)) {
                    timeFormat = "hh:mm a";
                } else {
                    timeFormat = "kk:mm";
                }

                Calendar startTime = DateTimeUtils.parseDatabaseTimeToCalendar(contentValues.getAsString(EntityColumns.SESSION.START_TIME_EPOCH));
                Calendar endTime = DateTimeUtils.parseDatabaseTimeToCalendar(contentValues.getAsString(EntityColumns.SESSION.END_TIME_EPOCH));
                // The date comes from the start time alone, so a session that crosses midnight
                // shows only its first date.
                String date = DateTimeUtils.getFormattedDate(context, startTime.getTimeInMillis());

                String time = DateFormat.format(timeFormat, startTime) + " - " + DateFormat.format(timeFormat, endTime);

                emailBody = emailBody.concat(", \n").concat(date).concat(", ").concat(time);

            }

            // The session row's LOCATION uuid selects the location, and only the first matching
            // row supplies ROW_TOP.
            if (!TextUtils.isEmpty(contentValues.getAsString(EntityColumns.LOCATION))) {

                String locationUUID = contentValues.getAsString(EntityColumns.LOCATION);
                DBQuery locationQueryProvider = DBQueriesProvider.getLocationFirstRowQuery(context, locationUUID, EntityColumns.UUID, true);
                Cursor locationCursor = locationQueryProvider.toCursor(context);
                if (locationCursor != null) {
                    if (locationCursor.moveToFirst()) {
                        if (locationCursor.getCount() > 0) {
                            ContentValues locationValues = new ContentValues();
                            DatabaseUtils.copyCursorToContentValues(locationCursor, locationValues);
                            where = locationValues.getAsString(EntityColumns.ROW_TOP);
                            if (!TextUtils.isEmpty(where)) {
                                emailBody = emailBody.concat(", \n");
                            } else {
                                where = "";
                            }
                            emailBody = emailBody.concat(where);
                        }
                    }
                    locationCursor.close();
                }
            }

        }

        return emailBody;
    }

    /**
     * Starts from "" rather than null and runs no queries. The line is the full name, plus ",
     * <position>" when a position exists, for example "Person : Jane Doe, CTO".
     */
    private String getPersonShareDetails(String emailBodyHeader, String sectionTitle) {
        String emailBody = "";
        if (contentValues != null) {
            String title = contentValues.getAsString(EntityColumns.FULL_NAME);
            String position = contentValues.getAsString(EntityColumns.POSITION);
            // When there is no position, String.valueOf renders a missing full name as the text
            // "null".
            String boothTitle = LocalizationManager.getString(sectionTitle).concat(" : ").concat(TextUtils.isEmpty(position) ? String.valueOf(title) : TextUtils.join(", ", new String[]{title, position}));
            emailBody = (!TextUtils.isEmpty(emailBodyHeader) ? emailBodyHeader.concat(" \n\n") : " \n\n").concat(boothTitle);
        }

        return emailBody;
    }

    /**
     * Builds the product text: header, then "<section> : <title>", then ", \n<booth title>" when
     * the product's BOOTH uuid finds a booth whose title is non-empty. Returns null without
     * content values.
     */
    private String getProductShareDetails(String emailBodyHeader, String sectionTitle) {
        String emailBody = null;
        if (contentValues != null) {
            String title = contentValues.getAsString(EntityColumns.TITLE);
            String boothUUID = contentValues.getAsString(EntityColumns.PRODUCT.BOOTH);
            String productTitle = LocalizationManager.getString(sectionTitle).concat(" : ").concat(title);
            emailBody = (!TextUtils.isEmpty(emailBodyHeader) ? emailBodyHeader.concat(" \n\n") : " \n\n").concat(productTitle);

            String boothName = null;

            if (!TextUtils.isEmpty(boothUUID)) {
                boothUUID = contentValues.getAsString(EntityColumns.PRODUCT.BOOTH);
                DBQuery queryProvider = DBQueriesProvider.getBoothQuery(context, boothUUID, EntityColumns.UUID);
                Cursor cursor = queryProvider.toCursor(context);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        if (cursor.getCount() > 0) {
                            ContentValues locationValues = new ContentValues();
                            DatabaseUtils.copyCursorToContentValues(cursor, locationValues);
                            boothName = locationValues.getAsString(EntityColumns.TITLE);
                            if (!TextUtils.isEmpty(boothName)) {
                                emailBody = emailBody.concat(", \n");
                            } else {
                                boothName = "";
                            }
                            emailBody = emailBody.concat(boothName);
                        }
                    }
                    cursor.close();
                }
            }

        }

        return emailBody;
    }

    /**
     * Builds the event-news text: display date, title, description (or the summary when the
     * description is empty), link and enclosure list, each separated by a blank line. An empty
     * link or enclosure list is left out, but the date, title and body are always added. Returns
     * null without content values.
     */
    private String getEventNewsShareDetails() {
        String emailBody = null;
        if (contentValues != null) {
            String title = contentValues.getAsString(EntityColumns.TITLE);
            String summary = contentValues.getAsString(EntityColumns.EVENT_NEWS.SUMMARY);
            String description = contentValues.getAsString(EntityColumns.EVENT_NEWS.DESCRIPTION);
            String date = contentValues.getAsString(EntityColumns.EVENT_NEWS.PUB_DATE);
            String related_web_pages = contentValues.getAsString(EntityColumns.EVENT_NEWS.LINK);

            String enclosures = getEnclosureShareText();
            List<String> list = new ArrayList<>();
            list.add(NewsRSSUtils.getRssNewsDisplayDate(context, date));
            list.add(title);

            if (TextUtils.isEmpty(description)) {
                list.add(summary);
            } else {
                list.add(description);
            }
            if (!TextUtils.isEmpty(related_web_pages)) {
                list.add(related_web_pages);
            }
            if (!TextUtils.isEmpty(enclosures)) {
                list.add(enclosures);
            }
            // StringUtils.join writes null elements as empty strings, so a missing title or body
            // still leaves its blank-line gap.
            emailBody = StringUtils.join(list, "\n\n");
        }

        return emailBody;
    }

    /**
     * Lists the news item's enclosure file URLs one per line as "- <url>", for example "- a.pdf\n-
     * b.pdf"; with no rows the result is "". The query uses entityUuid, not the content values.
     */
    private String getEnclosureShareText() {
        // Pick up the enclosures of the event news.
        DBQuery queryProvider = DBQueriesProvider.getEventNewsEnclosureQuery(entityUuid);
        Cursor EnclosuresCursor = queryProvider.toCursor(context);

        List<String> stringList = new ArrayList<>();
        // moveToFirst comes before the count check so that the do-while reads the first row before
        // it advances.
        EnclosuresCursor.moveToFirst();

        if (EnclosuresCursor.getCount() > 0) {
            do {
                String enclosureURL = EnclosuresCursor.getString(EnclosuresCursor.getColumnIndex(EntityColumns.EVENT_NEWS_ENCLOSURES.FILE_URL));
                enclosureURL = "- " + enclosureURL;
                stringList.add(enclosureURL);
            }
            while (EnclosuresCursor.moveToNext());
        }

        return StringUtils.join(stringList, "\n");
    }

    /**
     * Receives the new favorite state despite the parameter name: true logs an add and creates the
     * session's reminders, and false logs a removal and deletes them.
     */
    private void configureReminders(boolean itemIsInFavorites) {
        if (itemIsInFavorites) {
            LoggingUtils.logEventInGA("Detail view", "Add to favorites", "(" + alias + "):" + entityUuid);
            SessionReminderManager.getInstance(context).createSessionReminders(entityUuid);
        } else {
            LoggingUtils.logEventInGA("Detail view", "Remove from favorites", "(" + alias + "):" + entityUuid);
            SessionReminderManager.getInstance(context).deleteSessionReminder(entityUuid);
        }
    }

    /**
     * Receives the prior state and flips it: false adds the item and true removes it, and the
     * analytics entry is named after the resulting action. The map shortest paths are then
     * recalculated for aliases the navigation manager supports, with a flag saying whether the
     * item was removed.
     */
    private void configureFavorites(boolean itemIsInFavorites) {
        String meglink = "meglink://" + alias + "/" + entityUuid;
        String logEntry = String.format(itemIsInFavorites ? "removed_from_favorites|%s" : "added_to_favorites|%s", meglink);
        LoggingUtils.logInAnalytics(logEntry);

        boolean removeItemFromFavorites = false;

        if (!itemIsInFavorites) {
            FavoritesManager manager = FavoritesManager.getInstance(context);
            manager.addItemToFavorites(alias, entityUuid);

        } else {
            FavoritesManager manager = FavoritesManager.getInstance(context);
            manager.removeItemFromFavorites(alias, entityUuid);
            removeItemFromFavorites = true;

        }

        MapFavoritesNavigationManager navigationManager = MapFavoritesNavigationManager
                .getInstance(context);

        if (navigationManager.canCalculateShortestPaths(alias)) {
            navigationManager.calculateMapFavoritesNavigationShortestPathsTask(removeItemFromFavorites, entityUuid);
        }


    }

    /**
     * Shows a chooser listing every location of the booth. It is built from a booth-location query
     * joined to the location table, so each row carries booth number, annotation, map location and
     * ROW_TOP. A non-null startingMeglink makes a choice start navigation to the annotation's
     * node, and null makes it open the map focused on the annotation.
     */
    private void launchLocationDialogue(String boothUuid, String startingMeglink) {
        String locationTable = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.LOCATION);
        String boothLocationTable = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.BOOTH_LOCATION);

        // Setup the List QueryProvider.
        ListQueryProvider queryProvider = new ListQueryProvider();
        queryProvider.entity = DatabaseEntityAliases.BOOTH_LOCATION;
        queryProvider.projection = new String[]{boothLocationTable + "." + "_id",
                boothLocationTable + "." + EntityColumns.UUID,
                boothLocationTable + "." + EntityColumns.BOOTH_NUMBER,
                boothLocationTable + "." + EntityColumns.ANNOTATION,
                boothLocationTable + "." + EntityColumns.LOCATION,
                locationTable + "." + EntityColumns.ROW_TOP
        };
        // The booth uuid is escaped as an SQL string literal.
        queryProvider.query = EntityColumns.BOOTH_LOCATION.BOOTH + "=" + android.database.DatabaseUtils.sqlEscapeString(String.valueOf(boothUuid));
        // The join matches the booth-location LOCATION column to the location table's UUID, which
        // is where the ROW_TOP column in the projection comes from.
        queryProvider.join = "JOIN " + locationTable + " ON " + EntityColumns.LOCATION + " = " + locationTable + "." + EntityColumns.UUID;

        // Configure the popup dialog.
        final CustomSimpleCursorAdapter adapter = AdapterFactory.getLocationDialogueAdapter(context, queryProvider);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Handle user selection here.
                Cursor cursor = (Cursor) adapter.getItem(which);

                String annotation = cursor.getString(cursor.getColumnIndex(EntityColumns.ANNOTATION));
                // The LOCATION column here holds the map passed to openMapAndFocusAnnotation, the
                // same value onShowBoothInMapClickListener uses for its single-row case.
                String mapLocation = cursor.getString(cursor.getColumnIndex(EntityColumns.LOCATION));

                if (startingMeglink != null) {
                    // Uses the same destination lookup as the single-row case of
                    // onNavigationClickListener, appending the node uuid to the given prefix.
                    String theRestOfMeglink = DatabaseUtils.getNodeForAnnotation(context, annotation).getUuid();
                    String meglink = startingMeglink + theRestOfMeglink;
                    FragmentLauncher.handleMeglink(context, null, meglink, 0, null);
                } else {
                    MapParentViewFragment
                            .openMapAndFocusAnnotation(context, annotation, mapLocation);
                }
            }
        };

        // Creating the popup dialog.
        AlertDialog alertDialog = new AlertDialog
                .Builder(context)
                .setAdapter(adapter, onClickListener)
                .create();

        // Show the actual dialog.
        alertDialog.show();
    }
}
