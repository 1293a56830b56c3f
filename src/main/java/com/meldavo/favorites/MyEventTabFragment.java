/*
 * Shows the user's saved event content as a row of sliding tabs over a pager, with one page per
 * tab. The tab list is built from localized titles, and any tab whose title string is null or
 * empty is left out, so the pages and tab titles share one ordered list. Each page fragment comes
 * from FavoritesFragmentFactory, which receives the page's item and the list type given to
 * newInstance. Options menu creation and item clicks are forwarded to the list page currently
 * shown. When the activity is created, the pager is set up first and the window title is set after
 * it.
 */
package com.meldavo.favorites;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.listview.ListViewFragment;
import com.meldavo.main.BaseFragment;
import com.meldavo.utils.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

public class MyEventTabFragment extends BaseFragment {

    private ViewPager viewPager;
    private MyEventPagerAdapter myEventPagerAdapter;
    /**
     * Default list type, used when the fragment is created without newInstance.
     */
    private DatabaseEntityHelper.DatabaseEntityAliases listType = DatabaseEntityHelper.DatabaseEntityAliases.MY_NOTES_FAVORITES;
    /**
     * Captured from title on the first setTitle call and reused after that, so the localized text
     * later written into title never becomes the key.
     */
    private String titleKey;

    /**
     * Every instance uses the my_event_tab_layout layout. The link is handed on to each entity tab
     * built in getMyEventPageItems, the list type (favourites, notes or both) to each entity list.
     */
    public static MyEventTabFragment newInstance(String fragmentMegLink, DatabaseEntityHelper.DatabaseEntityAliases listType) {
        MyEventTabFragment myEventTabFragment = new MyEventTabFragment();
        myEventTabFragment.setLayout(R.layout.my_event_tab_layout);
        myEventTabFragment.setFragmentMegLink(fragmentMegLink);
        myEventTabFragment.listType = listType;
        return myEventTabFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onConfigurationChanged(getResources().getConfiguration());
        setViewPagerAdaptor(getView());
        setTitle();
    }

    /**
     * Example: a title of "my_agenda" becomes the key, and title becomes its localized text; later
     * calls localize "my_agenda" again. An empty or null title falls back to the
     * "menu_section_my_event" key.
     */
    public void setTitle() {
        if (titleKey == null) {
            titleKey = TextUtils.isEmpty(title) ? "" : title;
        }
        if (TextUtils.isEmpty(titleKey)) {
            title = LocalizationManager.getString("menu_section_my_event");
        } else {
            title = LocalizationManager.getString(titleKey);
        }
        // The activity can be null when the fragment is detached, and then only the field is
        // updated.
        if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    private void setViewPagerAdaptor(View view) {
        // With no view or no pager there is no adapter, so getShownPage later finds no page and
        // the menu falls back to the base behaviour.
        if (view == null) {
            return;
        }
        viewPager = (ViewPager) view.findViewById(R.id.my_event_sliding_viewpager);
        if (viewPager == null) {
            return;
        }

        List<MyEventPagerItem> myEventPageItems = getMyEventPageItems();
        myEventPagerAdapter = new MyEventPagerAdapter(getChildFragmentManager(), myEventPageItems);
        viewPager.setAdapter(myEventPagerAdapter);
        // The menu is the shown page's, so it is built again for the page selected.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                getActivity().supportInvalidateOptionsMenu();
            }
        });

        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.my_event_sliding_tabs);
        slidingTabLayout.setDistributeEvenly(true);
        for (int index = 0; index < myEventPageItems.size(); index++) {
            // Titles are set by index from the same list the adapter uses, so tab labels and pages
            // stay in the same order.
            slidingTabLayout.setCustomTitle(index, myEventPageItems.get(index).toString());
        }
        slidingTabLayout.setTabMinimumWidth(110);
        slidingTabLayout.setViewPager(viewPager);
        slidingTabLayout.setSelectedIndicatorColors(CurrentEventConfigurationProvider.getEventPrimaryColor());
    }

    @Override
    public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
        // Menu handling is delegated to the page shown, as SessionsTabViewFragment does for its
        // child.
        BaseFragment page = getShownPage();
        if (page != null) {
            page.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        BaseFragment page = getShownPage();
        if (page != null) {
            return page.onOptionsItemSelected(item);
        }
        // No list page is shown, for example when the My Day page is current, so the base handling
        // applies.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The list page shown: the pager makes the menu of the page it shows the visible one. The My
     * Day page is left out, as its menu asks for a sign-in each time it is built.
     */
    private BaseFragment getShownPage() {
        // The id check keeps only fragments hosted in the pager. FragmentStatePagerAdapter hides
        // the menu of every page except the current one, so isMenuVisible picks the shown page.
        for (Fragment page : getChildFragmentManager().getFragments()) {
            if (page.getId() == R.id.my_event_sliding_viewpager && page.isMenuVisible() && page instanceof ListViewFragment) {
                return (BaseFragment) page;
            }
        }
        return null;
    }

    /**
     * Tabs are added in a fixed order: My Day, sessions, partners, attendees, speakers, products,
     * documents. Skipped tabs shift the later ones left. My Day uses a constructor with no link or
     * entity alias.
     */
    private List<MyEventPagerItem> getMyEventPageItems() {
        String myDayTabTitle = LocalizationManager.getString("my_event_day_tab");
        String sessionTabTitle = LocalizationManager.getString("my_event_sessions_tab");
        String partnerTabTitle = LocalizationManager.getString("my_event_partners_tab");
        String attendeesTabTitle = LocalizationManager.getString("my_event_attendees_tab");
        String speakerTabTitle = LocalizationManager.getString("my_event_speakers_tab");
        String productTabTitle = LocalizationManager.getString("my_event_products_tab");
        String documentTabTitle = LocalizationManager.getString("my_event_documents_tab");

        List<MyEventPagerItem> items = new ArrayList<>();

        if (myDayTabTitle != null && myDayTabTitle.length() > 0) {
            items.add(new MyEventPagerItem(getContext(), myDayTabTitle, "MyDay"));
        }
        if (sessionTabTitle != null && sessionTabTitle.length() > 0) {
            items.add(new MyEventPagerItem(getContext(), sessionTabTitle,
                    DatabaseEntityHelper.DatabaseEntityAliases.SESSION.toString(), getFragmentMegLink(),
                    DatabaseEntityHelper.DatabaseEntityAliases.SESSION));
        }
        if (partnerTabTitle != null && partnerTabTitle.length() > 0) {
            items.add(new MyEventPagerItem(getContext(), partnerTabTitle,
                    DatabaseEntityHelper.DatabaseEntityAliases.BOOTH.toString(), getFragmentMegLink(),
                    DatabaseEntityHelper.DatabaseEntityAliases.BOOTH));
        }
        if (attendeesTabTitle != null && attendeesTabTitle.length() > 0) {
            items.add(new MyEventPagerItem(getContext(), attendeesTabTitle,
                    DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES.toString(), getFragmentMegLink(),
                    DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES));
        }

        if (speakerTabTitle != null && speakerTabTitle.length() > 0) {
            // The speaker tab is named with the SPEAKER alias but lists the PEOPLE entity.
            items.add(new MyEventPagerItem(getContext(), speakerTabTitle,
                    DatabaseEntityHelper.DatabaseEntityAliases.SPEAKER.toString(), getFragmentMegLink(),
                    DatabaseEntityHelper.DatabaseEntityAliases.PEOPLE));
        }

        if (productTabTitle != null && productTabTitle.length() > 0) {
            items.add(new MyEventPagerItem(getContext(), productTabTitle,
                    DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT.toString(), getFragmentMegLink(),
                    DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT));
        }

        if (documentTabTitle != null && documentTabTitle.length() > 0) {
            items.add(new MyEventPagerItem(getContext(), documentTabTitle,
                    DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT.toString(), getFragmentMegLink(),
                    DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT));
        }
        return items;
    }

    private class MyEventPagerAdapter extends FragmentStatePagerAdapter {

        List<MyEventPagerItem> pageViewItemList;

        MyEventPagerAdapter(FragmentManager fm, List<MyEventPagerItem> pageViewItemList) {
            super(fm);
            this.pageViewItemList = pageViewItemList;
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment is built each time the pager needs this position, and listType is
            // read from the outer fragment at that moment.
            return FavoritesFragmentFactory.getFragmentForFavorite(getActivity(), pageViewItemList.get(position), listType);
        }

        @Override
        public int getCount() {
            return pageViewItemList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageViewItemList.get(position).getName();
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager treat every page as changed when the data
            // set changes, so the pages are rebuilt instead of reused.
            return POSITION_NONE;
        }
    }
}
