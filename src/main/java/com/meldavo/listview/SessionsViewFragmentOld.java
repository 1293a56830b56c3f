/*
 * Hosts the sessions screen and switches its single container between a list child in portrait and
 * a timetable child in landscape. onActivityCreated feeds the current configuration into
 * onConfigurationChanged, and that method does the switching. Each child is built once, kept in a
 * field, and reused whenever the orientation flips back. The first portrait visit can also show a
 * one-time help overlay, remembered through an event preference. Menu and action bar calls are
 * passed on to whichever child currently sits in the container.
 */
package com.meldavo.listview;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentTransaction;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.widget.MegTextView;

@Deprecated
public class SessionsViewFragmentOld extends BaseFragment {

    /**
     * Created lazily on the first portrait configuration and kept, so later rotations reuse the
     * same instance.
     */
    SessionsListViewFragmentOld sessionsListViewFragment;
    /**
     * Created lazily on the first landscape configuration and reused the same way as the list
     * child.
     */
    SessionsTimetableFragment sessionsTimetableFragment;

    /**
     * Help overlay. It stays null until showHelpOverLay runs, and is dismissed again on a rotation
     * to landscape.
     */
    Dialog dialog = null;

    String meglink;
    String query = null;

    /**
     * Stored by setTitle and copied into the list child only when that child is first built, so a
     * later title does not reach an existing child.
     */
    String title = null;

    /**
     * The layout must provide R.id.sessionsContainer, which every child transaction and menu
     * lookup in this class targets.
     */
    public static SessionsViewFragmentOld newInstance(String meglink, String query) {
        SessionsViewFragmentOld fragment = new SessionsViewFragmentOld();
        fragment.meglink = meglink;
        fragment.query = query;
        fragment.setLayout(R.layout.sessions_view_fragment_old);
        fragment.setFragmentMegLink(meglink);

        return fragment;
    }

    public SessionsViewFragmentOld() {
        // Required empty public constructor
    }

    @Override
    protected int getFragmentOrientation() {
        // The screen asks for landscape only when the timetable screen is enabled, because the
        // timetable child is reached only through the landscape branch.
        return CurrentEventConfigurationProvider.isSessionsTimetableScreenEnabled() ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs the orientation logic once with the current configuration, so a child is placed in
        // the container before any real configuration change arrives.
        onConfigurationChanged(getResources().getConfiguration());

    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Portrait shows the list child; every other orientation shows the timetable child.
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {

            if (sessionsListViewFragment == null) {
                sessionsListViewFragment = SessionsListViewFragmentOld.newInstance(true, this.meglink, this.query);
                sessionsListViewFragment.setEmptyListText(getEmptyListText());
                sessionsListViewFragment.setTitle(title);
                sessionsListViewFragment.setTitleUpdateAllowed(true);
                sessionsListViewFragment.setParameters(getParameters());

                // tracksQuery is read from the fragment parameters, so getParameters() must be set
                // before the first configuration pass.
                sessionsListViewFragment.setTracksQuery(getParameters().getString("tracksQuery"));
                sessionsListViewFragment.setEntity(DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
            }
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.sessionsContainer, sessionsListViewFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // Allowing state loss lets the swap run even after state has been saved, for example
            // during a late configuration callback, instead of throwing.
            transaction.commitAllowingStateLoss();

            // The overlay appears only if it has never been dismissed for this event and the
            // timetable exists for the user to rotate to.
            if (!EventsManager.getEventSharedPreferences(getActivity()).getBoolean("sessions_overlay_displayed", false) && CurrentEventConfigurationProvider.isSessionsTimetableScreenEnabled()) {
                // A new dialog is built only when none exists or the old one is hidden, so a
                // visible overlay is not duplicated on repeated portrait passes.
                if (dialog == null || !dialog.isShowing()) {
                    showHelpOverLay();
                }

                if (dialog != null && !dialog.isShowing()) {
                    dialog.show();
                }
            }

        } else {
            LoggingUtils.logInAnalytics("viewed_sessions_timeplan|");

            // Dismissing through dismissDialog also sets the shown flag, so rotating away from the
            // overlay counts as having seen it.
            if (dialog != null && dialog.isShowing()) {
                dismissDialog();
            }

            if (sessionsTimetableFragment == null) {
                sessionsTimetableFragment = SessionsTimetableFragment.newInstance();
                sessionsTimetableFragment.setParameters(getParameters());
                sessionsTimetableFragment.setTitleUpdateAllowed(false);
                sessionsTimetableFragment.setTracksQuery(getParameters().getString("tracksQuery"));
            }
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.sessionsContainer, sessionsTimetableFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onCreateOptionsMenu(ActionBarMenu actionBarMenu, MenuInflater inflater) {
        // Menu creation goes to the current child; with an empty container no items are added.
        BaseFragment fragment = (BaseFragment)getChildFragmentManager().findFragmentById(R.id.sessionsContainer);
        if (fragment != null) {
                fragment.onCreateOptionsMenu(actionBarMenu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Falls back to the base handling only while the container is empty.
        BaseFragment fragment = (BaseFragment)getChildFragmentManager().findFragmentById(R.id.sessionsContainer);
        if (fragment != null) {
            return fragment.onOptionsItemSelected(item);
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean shouldDisplayActionBar(){
        // The current child decides whether the action bar is visible, so the answer changes with
        // orientation.
        BaseFragment fragment = (BaseFragment)getChildFragmentManager().findFragmentById(R.id.sessionsContainer);
        if (fragment != null) {
            return fragment.shouldDisplayActionBar();
        } else {
            return super.shouldDisplayActionBar();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void setTitle(String text) {
        title = text;
    }


    /**
     * A translucent full-screen dialog shows the overlay layout. Tapping anywhere on it dismisses
     * it, and its text comes from the localization strings.
     */
    private void showHelpOverLay() {

        dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);

        dialog.setContentView(R.layout.sessions_list_overlay);

        RelativeLayout overlayLayout = (RelativeLayout)dialog.findViewById(R.id.sessions_overlay_layout);

        overlayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();

            }
        });

        MegTextView overlayText = (MegTextView) dialog.findViewById(R.id.sessions_overlay_text);
        overlayText.setText(LocalizationManager.getString("sessions_overlay_text"));

    }

    /**
     * Records the overlay as displayed before dismissing, so later portrait passes skip it. It
     * expects showHelpOverLay to have created the dialog first.
     */
    public void dismissDialog() {
        SharedPreferences.Editor editor = EventsManager.getEventSharedPreferences(getActivity()).edit();
        editor.putBoolean("sessions_overlay_displayed", true);
        editor.apply();
        dialog.dismiss();
    }


}
