/*
 * Supplies the pages of a survey pager: an optional HTML start page, one SurveyPageFragment per
 * survey page, and an optional HTML finish page. The constructor takes the page count from the
 * survey fragment and adds one for each HTML page present. getItem maps pager positions back to
 * survey page indexes. The adapter also tracks one broadcast receiver per page index, so receivers
 * can be unregistered from the fragment's activity one page at a time or all at once.
 */
package com.meldavo.nativenetworking.detail_view;

import android.content.BroadcastReceiver;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.meldavo.logging.LoggingUtils;

import java.util.HashMap;
import java.util.Map;

public class SurveyDetailViewAdapter extends FragmentStatePagerAdapter
{
    /**
     * Holds at most one receiver per page index.
     */
    private HashMap<Integer, BroadcastReceiver> receiversByPage;

    private SurveyDetailViewFragment mFragment;
    private int pageCount;
    private SurveyHtmlPageFragment startPage;
    private SurveyHtmlPageFragment lastPage;
    private PageChanger pageChanger;

    public SurveyDetailViewAdapter(FragmentManager fm, SurveyDetailViewFragment fragment, PageChanger pc)
    {
        super(fm);
        mFragment = fragment;
        pageChanger = pc;
        receiversByPage = new HashMap<>(); //pageIndex, broadcastReceiver

        // Must be read before addStartPage and addFinishPage, which each add one to it.
        pageCount = mFragment.pageCount;

        addStartPage();
        addFinishPage();
    }

    @Override
    public Fragment getItem(int position)
    {
        if (startPage != null && position == 0)
        {
            return startPage;
        }
        else if (lastPage != null && position == pageCount - 1)
        {
            return lastPage;
        }
        else
        {
            // A start page shifts survey indexes down by one; with 3 survey pages and both HTML
            // pages there are 5 positions: 0 is the start page, 4 the finish page, and 1 to 3 map
            // to survey indexes 0 to 2.
            int pageIndex = startPage == null ? position : position - 1;

            // A new fragment is built on every call and receives this adapter and the page
            // changer.
            SurveyPageFragment f = SurveyPageFragment.newInstance(mFragment.uuid,
                    pageIndex, this, pageChanger);

            return f;
        }
    }

    @Override
    public int getCount()
    {
        return pageCount;
    }

    @Override
    public int getItemPosition(@NonNull Object object)
    {
        // Returning POSITION_NONE makes the pager rebuild every page after notifyDataSetChanged.
        return POSITION_NONE;
    }

    public void addReceiver(BroadcastReceiver receiver, int pageIndex)
    {
        // A second receiver for an index already present is logged and dropped, and the first one
        // stays.
        if (receiversByPage.containsKey(pageIndex))
        {
            LoggingUtils.logi("REGISTERING receiver TWICE");
        }
        else
        {
            receiversByPage.put(pageIndex, receiver);
        }
    }

    public void unregisterReceiver(int pageIndex)
    {
        if (receiversByPage.containsKey(pageIndex))
        {
            try
            {
                // If the fragment has no activity, the NullPointerException is swallowed and the
                // entry stays in the map.
                mFragment.getActivity().unregisterReceiver(receiversByPage.get(pageIndex));
                receiversByPage.remove(pageIndex);
            }
            catch (NullPointerException e)
            {
                // Ignore
            }
        }
    }

    public void unregisterAllReceivers()
    {
        for (Map.Entry<Integer, BroadcastReceiver> entry : receiversByPage.entrySet())
        {
            // Each tracked receiver is unregistered before the map is emptied.
            mFragment.getActivity().unregisterReceiver(entry.getValue());
        }

        receiversByPage.clear();
    }

    private void addStartPage()
    {
        String html = mFragment.surveyState.getFirstPageHtml();
        // A null or empty HTML string means no start page and no extra position.
        if (html != null && html.length() > 0)
        {
            startPage = new SurveyHtmlPageFragment(html);
            pageCount += 1;
        }
    }

    private void addFinishPage()
    {
        String html = mFragment.surveyState.getLastPageHtml();
        if (html != null && html.length() > 0)
        {
            lastPage = new SurveyHtmlPageFragment(mFragment.surveyState.getLastPageHtml());
            pageCount += 1;
        }
    }
}
