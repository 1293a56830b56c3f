/*
 * Robolectric tests of the attendee list, run after signing in through the logged-in base class.
 * The first test syncs from the fake server into the local section tables and waits for three
 * rows. On the same ListView it then searches, clears the search, switches the sort through the
 * popup and stars a row. The second test syncs first, opens a list fixed by a filter clause, then
 * rotates. Helpers read row text through the adapter and read avatar initials from rows that are
 * laid out and recycled.
 */
package com.meldavo.nativenetworking.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.meldavo.R;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.nativenetworking.database.AttendeeSectionQueries;
import com.meldavo.nativenetworking.messaging.LoggedInTestBase;
import com.meldavo.widget.TextDrawable;

import org.junit.Test;

public class AttendeeListTest extends LoggedInTestBase {

    /**
     * Depth-first search that returns the first ListView in child order, or null when the tree has
     * none. The popup's content view may wrap its list in other layouts.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = findList(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    /** Text of the row's view with the id (rows follow the list's header views). */
    private String rowText(ListView list, int row, int id) {
        // Passing a null convertView makes the adapter build a fresh row, so the text read is the
        // row's own and not that of a recycled view.
        View v = list.getAdapter().getView(row, null, list);
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The avatar initials of the rows the list lays out (recycling its row views). */
    private static String initials(ListView list) {
        // Exact 480 by 1600 px measurement and layout make the ListView create or reuse row views
        // for the visible rows. Calling this again after the data changes therefore reads recycled
        // views. The initials are the text of the TextDrawable set as each avatar's default image,
        // joined by spaces.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.append(((TextDrawable) ((NetworkImageView) list.getChildAt(i).findViewById(R.id.image)).getDefaultImageDrawable()).getText()).append(' ');
        }
        return shown.toString().trim();
    }

    @Test
    public void syncsSectionsListsSearchesSortsAndFavouritesAttendees() throws Exception {
        loginAs("anna.berger@example.com", "anna-secret");
        show(new AttendeesTabFragment("meglink://attendees/collection"));

        waitFor(() -> AttendeeSectionQueries.getInstance(app).getAllSection().size() == 3); // B, D, O
        ListView list = activity.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals("Dr. Anna Berger", rowText(list, 0, R.id.txtFirstLine));
        assertEquals("B", rowText(list, 0, R.id.txtSectionText));
        // Each row gives one initials pair, in the list's order; for example, Anna Berger's row
        // gives AB first.
        assertEquals("AB CD BO", initials(list));

        ((EditText) activity.findViewById(R.id.searchEditBox)).setText("okafor");
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertTrue(rowText(list, 0, R.id.txtFirstLine).contains("Ben Okafor"));
        assertEquals("BO", initials(list)); // in the row view that showed Anna
        ((EditText) activity.findViewById(R.id.searchEditBox)).setText("");
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("AB CD BO", initials(list));

        activity.findViewById(R.id.sort_button).performClick();
        // The sort button shows a popup window whose choices are the list inside its content view.
        // The click position is taken from the enum's value, so that value must match the choice's
        // position in the popup.
        ListView sortChoices = findList(org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        sortChoices.performItemClick(null, AttendeesListFragment.SortType.MATCHING.getValue(), 0);
        // by matching score: no letter headers
        waitFor(() -> list.getAdapter().getView(0, null, list).findViewById(R.id.txtSectionText).getVisibility() == View.GONE);

        // Row 2 is built fresh and its star is clicked. The attendee uuid kept under the
        // myPlanTagUuid tag is then expected in the favourites.
        View star = list.getAdapter().getView(2, null, list).findViewById(R.id.my_favorit_indicator);
        star.performClick();
        String uuid = (String) star.getTag(R.id.myPlanTagUuid);
        assertTrue(FavoritesManager.getInstance(app).itemIsInFavorites(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES, uuid));
    }

    @Test
    public void aFilteredListKeepsItsFilterAfterARotation() throws Exception {
        loginAs("anna.berger@example.com", "anna-secret");
        // Syncing before the filtered fragment opens fills the local tables that the filter clause
        // runs on.
        AttendeesSyncManager.getInstance(app).sync();
        waitFor(() -> AttendeeSectionQueries.getInstance(app).getAllSection().size() == 3);
        show(AttendeesListFragment.newInstance("LAST_NAME = 'Okafor'"));

        rotate();
        // The list is looked up only after the rotation, so the count and text come from the list
        // shown after it.
        ListView list = activity.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertTrue(rowText(list, 0, R.id.txtFirstLine).contains("Ben Okafor"));
    }
}
