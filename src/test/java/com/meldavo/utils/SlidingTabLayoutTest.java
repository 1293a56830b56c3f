/*
 * Checks SlidingTabLayout over a ViewPager with a three-page adapter: the tab titles come from
 * getPageTitle unless setCustomTitle replaced one, and clicking a tab selects its page.
 */
package com.meldavo.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlidingTabLayoutTest {

    @Test
    public void tabsTakeCustomTitlesAndOpenTheirPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        // A minimal adapter: each page is a blank View added to the container, and each page
        // object is its own view.
        pager.setAdapter(new PagerAdapter() {
            public int getCount() { return 3; }
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) { return view == object; }
            public CharSequence getPageTitle(int position) { return "Day " + (position + 1); }
            @NonNull
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        SlidingTabLayout tabs = new SlidingTabLayout(activity);
        // Position 1 is titled "Workshops" in place of its adapter title "Day 2"; positions 0 and
        // 2 keep "Day 1" and "Day 3".
        tabs.setCustomTitle(1, "Workshops");
        tabs.setViewPager(pager);

        // The layout's first child is the strip, which holds one TextView per page in page order.
        LinearLayout strip = (LinearLayout) tabs.getChildAt(0);
        assertEquals("Day 1", ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals("Workshops", ((TextView) strip.getChildAt(1)).getText().toString());
        // Clicking the third tab moves the pager to index 2.
        strip.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
    }
}
