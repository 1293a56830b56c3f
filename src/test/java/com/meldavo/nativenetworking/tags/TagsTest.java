/*
 * Fetches the event's tags from the test server with FetchTagsFromServerTask, catches the raw
 * result from its BROADCAST_TAGS_FETCHED_FROM_SERVER broadcast, turns it into tag titles and lays
 * these out as chips in a TagViewWrapLayout. It also checks that the logged-in attendee's own tags
 * read "Logistics".
 */
package com.meldavo.nativenetworking.tags;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.meldavo.R;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NetworkingTestBase;

import org.junit.Test;

import java.util.ArrayList;

public class TagsTest extends NetworkingTestBase {

    @Test
    public void eventTagsAreFetchedAndShownAsChips() throws Exception {
        loginAs("anna.berger@example.com", "anna-secret");
        // Null until the broadcast arrives; the array lets the receiver write what the wait polls.
        final String[] fetched = {null};
        ContextCompat.registerReceiver(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                fetched[0] = intent.getStringExtra("BROADCAST_PARAM_RESULT");
            }
        }, new IntentFilter("BROADCAST_TAGS_FETCHED_FROM_SERVER"), ContextCompat.RECEIVER_NOT_EXPORTED);

        new FetchTagsFromServerTask(app).execute();
        waitFor(() -> fetched[0] != null);

        ArrayList<String> available = new ArrayList<>();
        for (Tag tag : TagsManager.retrieveAvailableTagsListFromJsonString(fetched[0])) available.add(tag.getTitle());
        TagViewWrapLayout chips = new TagViewWrapLayout(activity);
        // One chip per title, so the five fetched tags give five children, the first one "Design".
        TagsManager.addTagsToView(activity, chips, available, 12);

        assertEquals(5, chips.getChildCount());
        assertEquals("Design", ((TextView) chips.getChildAt(0).findViewById(R.id.tag_txt)).getText().toString());
        assertEquals("Logistics", EventsManager.getInstance().getLoggedAttendee().getTags());
    }
}
