/*
 * Robolectric tests of meeting requests and meeting handling, run signed in with attendees synced
 * from the fake server. An XMPP fake records the messages sent to each attendee. The request tests
 * open the create screen for one attendee and step through the date-time, location and message
 * choosers, which are DialogFragments found by tag. Sending must create a pending meeting on the
 * server and locally, and notify the invitee. Other tests cover rotation while a chooser is open,
 * the time picker opened on a date without slots, and accepting then cancelling a meeting seen in
 * the list, the detail screen and the tabs.
 */
package com.meldavo.nativenetworking.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import androidx.recyclerview.widget.RecyclerView;

import com.meldavo.R;
import com.meldavo.dialogs.CreateMeetingChooserDialog;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.database.MeetingQueries;
import com.meldavo.nativenetworking.list.AttendeesSyncManager;
import com.meldavo.nativenetworking.messaging.LoggedInTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

public class MeetingsTest extends LoggedInTestBase {

    /**
     * Event uuid put on the meeting seeded on the server.
     */
    private static final String EVENT = "11111111-aaaa-4bbb-8ccc-000000000001";

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return (T) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private View dialogView(String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Returns null while the tagged dialog fragment is absent or its dialog is not yet
        // created, so waitFor can poll it until the chooser is up. Otherwise it returns the
        // window's decor view, the root under which the chooser's views are found.
        return dialog == null || dialog.getDialog() == null ? null : dialog.getDialog().getWindow().getDecorView();
    }

    private boolean noticeTo(String uuid, String status) {
        // True when any XMPP message to that attendee is a meeting notice with the given status,
        // for example one containing <meeting and <status>pending</status>.
        return xmpp.messagesOf(uuid).stream().anyMatch(m -> m.contains("<meeting") && m.contains("<status>" + status + "</status>"));
    }

    /**
     * Signs in as Anna, waits for XMPP and syncs attendees. It returns once att-ben is in the
     * local table, because the create screen and later checks look that attendee up locally.
     */
    private void loggedInWithAttendees() throws Exception {
        loginAs("anna.berger@example.com", "anna-secret");
        waitForXmpp();
        AttendeesSyncManager.getInstance(app).sync();
        waitFor(() -> AttendeeQueries.getInstance(app).getAttendee("att-ben") != null);
    }

    @Test
    public void requestsAMeetingInAFreeSlotPendingOnBothSides() throws Exception {
        java.util.TimeZone deviceZone = java.util.TimeZone.getDefault();
        // With the default zone set to UTC, the test runs as a device outside the event's zone.
        // The device zone is saved first so it can be set back at the end.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("UTC")); // a phone outside the event's zone (Europe/Berlin)
        loggedInWithAttendees();
        open(activity, new MeetingsCreateRequestViewFragment("att-ben", false), "meglink://networking/create_meeting?attendee_uuid=att-ben");
        View send = view(R.id.meeting_details_send_btn);
        View dateTime = view(R.id.meeting_details_set_time_date);
        // Each poll calls advance(1) and then reads the date-time button, which starts disabled.
        // Send is still disabled when the button turns on.
        waitFor(() -> { advance(1); return dateTime.isEnabled(); });
        assertFalse(send.isEnabled());

        dateTime.performClick();
        waitFor(() -> dialogView("dateTimeChooser") != null && find(dialogView("dateTimeChooser"), GridView.class) != null);
        GridView slots = find(dialogView("dateTimeChooser"), GridView.class);
        // Picks the first slot in the grid; the submit button then closes the chooser with that
        // choice.
        slots.performItemClick(null, 0, 0);
        dialogView("dateTimeChooser").findViewById(R.id.submit_btn).performClick();
        // A time alone does not enable send; the location picked next does, as checked after its
        // submit.
        assertFalse(send.isEnabled());

        view(R.id.meeting_details_set_location).performClick();
        waitFor(() -> dialogView("locationChooser") != null);
        RecyclerView locations = dialogView("locationChooser").findViewById(R.id.location_list);
        // A zero spec is MeasureSpec UNSPECIFIED. The 400 px layout that follows makes the
        // RecyclerView create its rows, so the first one can be clicked.
        locations.measure(0, 0);
        locations.layout(0, 0, 400, 400);
        locations.getChildAt(0).findViewById(R.id.item).performClick();
        dialogView("locationChooser").findViewById(R.id.submit_btn).performClick();
        assertTrue(send.isEnabled());

        view(R.id.meeting_details_set_message).performClick();
        waitFor(() -> dialogView("messageChooser") != null);
        ((TextView) dialogView("messageChooser").findViewById(R.id.short_message_container)).setText("Let us talk payments");
        dialogView("messageChooser").findViewById(R.id.submit_btn).performClick();
        assertEquals("Let us talk payments", ((TextView) view(R.id.meeting_details_set_message)).getText().toString());
        send.performClick();

        // One entry on the server means the request arrived; it is read back to get its uuid for
        // the local lookup.
        waitFor(() -> server.meetings.size() == 1);
        JSONObject onServer = server.meetings.values().iterator().next();
        assertEquals("att-ben", onServer.getString("invitee"));
        assertEquals("pending", onServer.getString("state"));
        waitFor(() -> MeetingQueries.getInstance(app).getMeetingWithUUID(onServer.getString("uuid")) != null);
        // The local copy may arrive after the server call, hence the wait above. It must not be
        // marked as initiated by the remote attendee, since Anna sent it.
        Meeting mine = MeetingQueries.getInstance(app).getMeetingWithUUID(onServer.getString("uuid"));
        assertEquals(1, mine.getStatus());
        assertFalse(mine.isInitiatedByRemoteAttendee());
        waitFor(() -> noticeTo("att-ben", "pending"));
        // The text entered in the message chooser must reach the invitee as the body of an XMPP
        // message.
        assertTrue(xmpp.messagesOf("att-ben").stream().anyMatch(m -> m.contains("<body>Let us talk payments</body>")));
        java.util.TimeZone.setDefault(deviceZone);
    }

    @Test
    public void aRotationClosesTheOpenChooserAndKeepsTheRequestScreen() throws Exception {
        loggedInWithAttendees();
        open(activity, new MeetingsCreateRequestViewFragment("att-ben", false), "meglink://networking/create_meeting?attendee_uuid=att-ben");
        waitFor(() -> { advance(1); return view(R.id.meeting_details_set_time_date).isEnabled(); });
        view(R.id.meeting_details_set_time_date).performClick();
        waitFor(() -> dialogView("dateTimeChooser") != null && find(dialogView("dateTimeChooser"), GridView.class) != null);

        rotate();
        // Rotation keeps the request screen on top but leaves no chooser fragment under its tag.
        // The button is therefore pressed again, after the same wait, to show a fresh chooser.
        assertTrue(top() instanceof MeetingsCreateRequestViewFragment);
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("dateTimeChooser"));
        waitFor(() -> { advance(1); return view(R.id.meeting_details_set_time_date).isEnabled(); });
        view(R.id.meeting_details_set_time_date).performClick();
        waitFor(() -> dialogView("dateTimeChooser") != null && find(dialogView("dateTimeChooser"), GridView.class) != null);
        find(dialogView("dateTimeChooser"), GridView.class).performItemClick(null, 0, 0);
        dialogView("dateTimeChooser").findViewById(R.id.submit_btn).performClick();
        view(R.id.meeting_details_set_location).performClick();
        waitFor(() -> dialogView("locationChooser") != null);

        // The second rotation comes while the location chooser is open, after a slot was
        // submitted, and must close that chooser too.
        rotate();
        assertTrue(top() instanceof MeetingsCreateRequestViewFragment);
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("locationChooser"));
    }

    @Test
    public void theDateTimeAndLocationPickerOpenedOnADateWithoutSlotsOffersTheFirstDatesTimes() throws Exception {
        // Slots exist on one date only, at two times in one room. The chooser is opened on a later
        // date that has none.
        AvailabilitiesContainer slots = AvailabilitiesContainer.fromJsonObject(new JSONObject(
                "{\"2027-05-04\":{\"09:00\":[[\"Room 1\",\"loc-1\"]],\"10:00\":[[\"Room 1\",\"loc-1\"]]}}"));
        CreateMeetingChooserDialog chooser = new CreateMeetingChooserDialog(activity, null, null, slots, "2027-05-05", "09:00", null);
        chooser.show();
        NumberPicker times = chooser.findViewById(R.id.meeting_details_time_picker);
        // With no slots on the chosen date, the time picker lists the times of the date that has
        // slots, in order.
        assertEquals(Arrays.asList("09:00", "10:00"), Arrays.asList(times.getDisplayedValues()));
    }

    @Test
    public void acceptsAndCancelsAMeetingSeenInTheListAndInMyDay() throws Exception {
        // A pending meeting from att-ben to Anna exists only on the server. The sync must bring it
        // into the local table before the detail screen reads it.
        server.meetings.put("m-1", new JSONObject().put("uuid", "m-1").put("event_uuid", EVENT).put("initiator", "att-ben")
                .put("invitee", "att-anna").put("state", "pending").put("start_time", 1804667400L).put("end_time", 1804669200L)
                .put("location", "Hall A"));
        loggedInWithAttendees();
        show(new MeetingsTabFragment("meglink://networking/meetings"));
        waitFor(() -> MeetingQueries.getInstance(app).getMeetingWithUUID("m-1") != null);
        ListView all = activity.findViewById(R.id.listViewMeetings);
        waitFor(() -> all.getAdapter() != null && all.getAdapter().getCount() > 0);

        MeetingDetailViewFragment detail = new MeetingDetailViewFragment();
        // The detail screen reads the meeting uuid from its parameters, which are set before it is
        // shown.
        detail.getParameters().putString(MeetingDetailViewFragment.KEY_MEETING_UUID, "m-1");
        show(detail);
        waitFor(() -> ((TextView) view(R.id.meeting_details_location)).getText().toString().equals("Hall A"));
        // A pending meeting that Anna received shows an accept button. Accepting must update the
        // server state, the local status and the accepted-meetings query, and send a notice to the
        // initiator.
        assertEquals(View.VISIBLE, view(R.id.meeting_details_accept_btn).getVisibility());
        view(R.id.meeting_details_accept_btn).performClick();
        waitFor(() -> MeetingQueries.getInstance(app).getMeetingWithUUID("m-1").getStatus() == 2);
        assertEquals("accepted", server.meetings.get("m-1").getString("state"));
        assertEquals(1, MeetingQueries.getInstance(app).getAllAcceptedMeetings().size()); // My Day
        waitFor(() -> noticeTo("att-ben", "accepted"));

        view(R.id.meeting_details_cancel_btn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Cancelling first asks for confirmation. After it, the server state is cancelled and the
        // meeting leaves the accepted list.
        waitFor(() -> MeetingQueries.getInstance(app).getMeetingWithUUID("m-1").getStatus() == 4);
        assertEquals("cancelled", server.meetings.get("m-1").getString("state"));
        assertEquals(0, MeetingQueries.getInstance(app).getAllAcceptedMeetings().size());

        // A fresh tab screen is shown so its pages load from the updated table.
        show(new MeetingsTabFragment("meglink://networking/meetings"));
        ViewPager tabs = view(R.id.meetingsContainerPager);
        waitFor(() -> rowsOfTab(tabs, 3) == 1); // cancelled
        assertEquals(0, rowsOfTab(tabs, 1)); // accepted
    }

    private int rowsOfTab(ViewPager tabs, int tab) {
        // instantiateItem followed by finishUpdate commits the page fragment so its view can be
        // read. The method returns -1 while the page view, its list or the list's adapter is
        // missing, which keeps waitFor polling.
        Fragment page = (Fragment) tabs.getAdapter().instantiateItem(tabs, tab);
        tabs.getAdapter().finishUpdate(tabs);
        ListView list = page.getView() == null ? null : page.getView().findViewById(R.id.listViewMeetings);
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }
}
