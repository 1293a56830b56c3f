package com.meldavo.listview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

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
        assertEquals(2, days.getAdapter().getCount());
        SessionsListViewFragment firstDay = (SessionsListViewFragment) days.getAdapter().instantiateItem(days, 0);
        SessionsListViewFragment secondDay = (SessionsListViewFragment) days.getAdapter().instantiateItem(days, 1);
        // Day one: the recommended keynote on top, then the day's sessions by start time
        Screens.assertRowTitles(Arrays.asList("Opening keynote", "Opening keynote", "Fintech panel"), firstDay);
        Screens.assertRowTitles(Arrays.asList("Capital markets outlook"), secondDay);

        Fragment exhibitors = Screens.open(main, "meglink://exhibitors/collection");
        Screens.assertRowTitles(Arrays.asList("Acme AG", "Acme AG", "Globex GmbH"), exhibitors);
        ((EditText) exhibitors.getView().findViewById(R.id.searchEditBox)).setText("glob");
        shadowOf(Looper.getMainLooper()).idle();
        Screens.assertRowTitles(Arrays.asList("Globex GmbH"), exhibitors);
    }
}
