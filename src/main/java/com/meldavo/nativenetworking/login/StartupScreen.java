/*
 * Shows a tabbed start screen: a ViewPager holds three login-related fragments and a TabLayout
 * shows their titles. onCreateView sets the adapter before linking the tabs, because
 * setupWithViewPager reads the pager's adapter for the page count and titles. The page fragments
 * are created anew each time the view is built.
 */
package com.meldavo.nativenetworking.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.meldavo.R;
import com.meldavo.main.BaseFragment;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class StartupScreen extends BaseFragment {


    /**
     * Read by getCount: true exposes every added page, false only the first one (Validate).
     */
    private boolean showLogin = true;

    private View view;

    private ViewPager viewPager;

    private TabLayout tabLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = View.inflate(getActivity(), R.layout.startup_screen, null);

        viewPager = (ViewPager) view.findViewById(R.id.startup_screen_viewpager);
        setupViewPager(viewPager);

        tabLayout = (TabLayout) view.findViewById(R.id.startup_screen_tabs);
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }

    private void setupViewPager(ViewPager viewPager) {
        // Built on this fragment's child FragmentManager.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        // The order of these calls sets the tab order: Validate, Login, Register. Each page gets
        // its own redirect link.
        adapter.addFragment(AccessCodeAuthenticationFragment.newInstance("meglink://networking/login"), "Validate");
        adapter.addFragment(LoginSocialFragment.newInstance("meglink://home_screen/collection",true),"Login");
        adapter.addFragment(SignupFragment.newInstance("meglink://networking/login"),"Register");
        viewPager.setAdapter(adapter);
    }

    class ViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * Parallel lists: index i holds a page and its tab title, and addFragment keeps them the
         * same length.
         */
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();
        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }
        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }
        @Override
        public int getCount() {
            // With showLogin true and three pages added, this returns 3.
            if(showLogin) {
                return mFragmentList.size();
            } else {
                return 1;
            }
        }
        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

}
