/*
 * Hosts a ViewPager with four tabs of MeetingsListFragment, one per status filter: all, accepted,
 * pending, and a tab combining cancelled, rejected and cancelled_by_system. Tab titles come from
 * localized strings, and the sliding tab strip takes the event's primary colour. The deep-link
 * constructor reads a meeting_uuid query parameter; when it is present, the pager opens on the
 * pending tab. Menu, option-item and action-bar calls go to whichever BaseFragment occupies the
 * sessionsContainer child slot, with base behaviour when the slot is empty.
 */
package com.meldavo.nativenetworking.meeting;

import android.content.pm.ActivityInfo;
import android.net.Uri;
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
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.main.BaseFragment;
import com.meldavo.utils.SlidingTabLayout;

import java.util.ArrayList;

/**
 * Container fragment for the meetings tabs
 */
public class MeetingsTabFragment extends BaseFragment{

    private ViewPager meetingsViewPager;
    private MeetingPagerAdapter meetingPagerAdapter;
    private String selectedAttendeeUUID;
    /**
     * Index i lines up with pageViewResourceIds[i]. A null entry means no status filter, so tab 0
     * lists every meeting.
     */
    private final static String[][] pageViewItems = new String[][]{
                                        null,
                                        new String[]{"accepted"},
                                        new String[]{"pending"},
                                        new String[]{"cancelled",
                                                     "rejected",
                                                     "cancelled_by_system"}};
    /**
     * Entry 0 is already localized here, while the other entries are keys that are localized where
     * they are used.
     */
    private final static String[] pageViewResourceIds = {LocalizationManager.getString("all"),
                                                        "meeting_status_accepted",
                                                        "meeting_status_pending",
                                                        "meeting_status_cancelled"};

    /**
     * Required by the framework to recreate the fragment
     */
    public MeetingsTabFragment(){
    }

    /**
     * Deep linking
     * @param megLinkFpath
     */
    public MeetingsTabFragment(String megLinkFpath){
        // getQueryParameter returns null when meeting_uuid is absent, which leaves the pager on
        // its first tab.
        Uri parsedUri = Uri.parse(megLinkFpath);
        selectedAttendeeUUID = parsedUri.getQueryParameter("meeting_uuid");
        setFragmentMegLink(megLinkFpath);
    }

    @Override
    protected int getFragmentOrientation() {
        // Allow rotation if the sessions timetable screen is enabled
        if(CurrentEventConfigurationProvider.isSessionsTimetableScreenEnabled()){
            // USER lets the device and the user's rotation setting decide; otherwise the screen is
            // fixed to portrait.
            return ActivityInfo.SCREEN_ORIENTATION_USER;
        }
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.meetings_tab_list_view_fragment);
        // Using the child fragment manager makes the list pages belong to this fragment rather
        // than to the activity.
        meetingPagerAdapter = new MeetingPagerAdapter(getChildFragmentManager());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The pager is wired here because it needs getView(), which only returns a view once it
        // has been created.
        setViewPagerAdaptor(getView());
    }

    /**
     * Get a fragment instance of a MeetingsListFragment
     * @param meetingStatuses array of meeting statuses (like: pending, rejected)
     * @return fragment instance
     */
    private Fragment getListFragment(String[] meetingStatuses){
        MeetingsListFragment listFragment = MeetingsListFragment.newInstance(meetingStatuses);
        // Every page receives this fragment's empty-list text, title and parameters, so all tabs
        // share them.
        listFragment.setEmptyListText(getEmptyListText());
        listFragment.setTitle(title);
        listFragment.setTitleUpdateAllowed(true);
        listFragment.setParameters(getParameters());

        return listFragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle();
    }

    //Should set the title on the action bar on activity create, or in case of slider menu, now we set it on resume
    public void setTitle(){
        // The default title applies only when none was set through setTitle(String); a set one is
        // a text key (the drawer item's).
        if(TextUtils.isEmpty(title)){
            // Example: with no title set, the general meetings key is used. With a key set through
            // setTitle(String), the text for that key becomes the action bar title.
            title = LocalizationManager.getString("menu_section_general_meetings");
        } else {
            title = LocalizationManager.getString(title);
        }
        if(getActivity()!=null)
            getActivity().setTitle(title);
    }

    private Fragment getMeetingDetailViewFragment(String meetingUUID){
        // A blank UUID gives no detail page, and the caller receives null.
        if(TextUtils.isEmpty(meetingUUID))
            return null;
        MeetingDetailViewFragment detailViewFragment;
        detailViewFragment = new MeetingDetailViewFragment();
        // The UUID is passed through the fragment's parameters bundle under the key meetingUuid.
        detailViewFragment.getParameters().putString("meetingUuid", meetingUUID);
        return detailViewFragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The child in sessionsContainer handles the item. Base handling runs only when that slot
        // is empty.
        BaseFragment fragment = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.sessionsContainer);
        if (fragment != null) {
            return fragment.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(ActionBarMenu optionsMenu, MenuInflater inflater) {
        // There is no super call, so nothing is added to the menu when the slot is empty.
        BaseFragment fragment = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.sessionsContainer);
        if (fragment != null) {
            fragment.onCreateOptionsMenu(optionsMenu, inflater);
        }
    }

    @Override
    public boolean shouldDisplayActionBar() {
        BaseFragment fragment = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.sessionsContainer);
        if(fragment != null) {
            return fragment.shouldDisplayActionBar();
        }
        return super.shouldDisplayActionBar();
    }

    @Override
    public void setTitle(String title){
        // Stores a text key, not display text; setTitle() localizes it on resume.
        this.title = title;
    }

    private void setViewPagerAdaptor(View parent){
        if(parent == null)
            return;
        meetingsViewPager = (ViewPager) parent.findViewById(R.id.meetingsContainerPager);
        // The pager may be missing from the view
        if(meetingsViewPager == null)
            return;
        meetingsViewPager.setAdapter(meetingPagerAdapter);
        // A limit of 10 is larger than the four pages, so each page stays alive once it has been
        // created.
        meetingsViewPager.setOffscreenPageLimit(10);//Keep all the pages cached
        //show some other page depending on the deep linking option.
        if(selectedAttendeeUUID!=null)
            meetingsViewPager.setCurrentItem(2, true);

        SlidingTabLayout slidingTabLayout = (SlidingTabLayout)parent.findViewById(R.id.meeting_sliding_tabs);
        slidingTabLayout.setDistributeEvenly(true);
        // Titles are set by index from pageViewResourceIds, so that array and pageViewItems must
        // keep the same length and order.
        for(int i=0; i<pageViewResourceIds.length; i++) {
            slidingTabLayout.setCustomTitle(i, LocalizationManager.getString(pageViewResourceIds[i]));
        }
        slidingTabLayout.setViewPager((ViewPager) parent.findViewById(R.id.meetingsContainerPager));
        slidingTabLayout.setSelectedIndicatorColors(CurrentEventConfigurationProvider.getEventPrimaryColor());
    }

    /**
     * Pager adapter for the view pager
     */
    private class MeetingPagerAdapter extends FragmentStatePagerAdapter {

        MeetingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a new list fragment. FragmentStatePagerAdapter restores saved state
            // for pages it rebuilds.
            return getListFragment(pageViewItems[position]);
        }

        @Override
        public int getCount() {
            return pageViewItems.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return LocalizationManager.getString(pageViewResourceIds[position]);
        }

        /**
         * POSITION_NONE marks every existing page as stale, so notifyDataSetChanged recreates all
         * of them instead of keeping them.
         */
        @Override
        public int getItemPosition(Object object) {
            // Force to re-build the view
            return POSITION_NONE;
        }
    }

    /**
     * Pager adapter for attendee as we don't know their names beforehand
     */
    private class AttendeesPagerAdapter extends FragmentStatePagerAdapter {
        private ArrayList<String> meetingsTitles;
        private ArrayList<String> meetingsUUIDs;

        AttendeesPagerAdapter(FragmentManager fm, ArrayList<String> meetingsUUIDs, ArrayList<String> meetingsTitles) {
            super(fm);
            this.meetingsUUIDs = meetingsUUIDs;
            this.meetingsTitles = meetingsTitles;
        }

        @Override
        public Fragment getItem(int position) {
            // Pages and titles are taken from meetingsUUIDs and meetingsTitles at the same index,
            // so both lists must match in length. A blank UUID yields a null page.
            return getMeetingDetailViewFragment(meetingsUUIDs.get(position));
        }

        @Override
        public int getCount() {
            return meetingsUUIDs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return meetingsTitles.get(position);
        }
    }
}
