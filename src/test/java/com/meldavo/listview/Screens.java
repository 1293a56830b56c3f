package com.meldavo.listview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.meldavo.R;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.testing.TestApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens screens by meglink, as the menu does, and reads what their lists show (tests of the list,
 * detail and favourites screens).
 */
public final class Screens {

    public static Fragment open(FragmentActivity activity, String meglink) {
        FragmentLauncher.handleMeglink(activity, "", meglink, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Waits for the fragment's list loaders to show the expected row titles. */
    public static void assertRowTitles(List<String> expected, Fragment fragment) throws Exception {
        try {
            TestApp.waitFor(() -> expected.equals(rowTitles(fragment)));
        } catch (AssertionError timedOut) {
            // reported below with the titles shown
        }
        assertEquals(expected, rowTitles(fragment));
    }

    /** The row titles a fragment's list shows, in order (session rows show theirs below the time). */
    public static List<String> rowTitles(Fragment fragment) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView listView = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = listView.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listView);
            TextView title = row.findViewById(row.findViewById(R.id.rowBottom2).getVisibility() == View.VISIBLE ? R.id.rowBottom : R.id.rowTitle);
            if (title != null && title.getVisibility() == View.VISIBLE) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }
}
