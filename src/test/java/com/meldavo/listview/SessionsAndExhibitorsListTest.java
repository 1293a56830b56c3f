/*
 * Robolectric tests of the event's list screens. Each test opens the bundled event, moves to a
 * screen through Screens.open, and compares the row titles the list shows once its loaders finish.
 * They cover the day pager of sessions, exhibitor search by name and by description, a category
 * opening its exhibitors, and the first page of the lists screen's pager.
 */
package com.meldavo.listview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.meldavo.R;
import com.meldavo.main.MainActivity;
import com.meldavo.testing.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SessionsAndExhibitorsListTest {

    @Test
    public void listsSessionsByDayAndExhibitorsAndSearchesThem() throws Exception {
        MainActivity main = TestApp.openBundledEvent();

        Fragment sessions = Screens.open(main, "meglink://sessions/collection");
        ViewPager days = sessions.getView().findViewById(R.id.sessionsContainerPager);
        // The bundled event's sessions fall on two day pages.
        assertEquals(2, days.getAdapter().getCount());
        // instantiateItem gives each day's list fragment without swiping; assertRowTitles then
        // waits for its loader.
        SessionsListViewFragment firstDay = (SessionsListViewFragment) days.getAdapter().instantiateItem(days, 0);
        SessionsListViewFragment secondDay = (SessionsListViewFragment) days.getAdapter().instantiateItem(days, 1);
        // Day one: the recommended keynote on top, then the day's sessions by start time
        Screens.assertRowTitles(Arrays.asList("Opening keynote", "Opening keynote", "Fintech panel"), firstDay);
        Screens.assertRowTitles(Arrays.asList("Capital markets outlook"), secondDay);

        Fragment exhibitors = Screens.open(main, "meglink://exhibitors/collection");
        // Acme AG appears in two rows, and the description search below keeps both.
        Screens.assertRowTitles(Arrays.asList("Acme AG", "Acme AG", "Globex GmbH"), exhibitors);
        ((EditText) exhibitors.getView().findViewById(R.id.searchEditBox)).setText("glob");
        shadowOf(Looper.getMainLooper()).idle();
        Screens.assertRowTitles(Arrays.asList("Globex GmbH"), exhibitors);
        // Description search is on: "treasury" stands only in Acme's description
        ((EditText) exhibitors.getView().findViewById(R.id.searchEditBox)).setText("treasury");
        shadowOf(Looper.getMainLooper()).idle();
        Screens.assertRowTitles(Arrays.asList("Acme AG", "Acme AG"), exhibitors);

        // A tap on a category opens its exhibitors
        Fragment categories = Screens.open(main, "meglink://categories/collection");
        Screens.assertRowTitles(Arrays.asList("Software"), categories);
        ListView rows = categories.getView().findViewById(android.R.id.list);
        // Each row is built through the adapter so its title can be read. Only the row titled
        // Software is clicked, at its own position.
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            if ("Software".equals(((TextView) row.findViewById(R.id.rowTitle)).getText().toString())) {
                rows.performItemClick(row, i, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        Fragment category = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(category instanceof CategoriesListViewFragment);
        // The category screen lists its two exhibitors once each, unlike the full exhibitor list.
        Screens.assertRowTitles(Arrays.asList("Acme AG", "Globex GmbH"), category);
    }

    @Test
    public void theListsScreensPagerHasAPageForAList() throws Exception {
        MainActivity main = TestApp.openBundledEvent();
        Fragment lists = Screens.open(main, "meglink://list/collection");
        Screens.assertRowTitles(Arrays.asList("Highlights"), lists);

        ViewPager pages = lists.getView().findViewById(R.id.horizontalContainerPager);
        // Item 0 of the pager's adapter must be a SessionsTabViewFragment.
        assertTrue(((ViewPagerCursorAdaptor) pages.getAdapter()).getItem(0) instanceof SessionsTabViewFragment);
    }
}
