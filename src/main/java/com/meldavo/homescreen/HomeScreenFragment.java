/*
 * Builds the home screen: a header with the logged-in attendee's name and picture above a
 * RecyclerView of cards. onCreateView inflates the layout, looks up the views and calls
 * configureViews, which destroys the card loaders, builds the card list and a new
 * HomeScreenAdaptor, and fills the header. A broadcast receiver registered in onResume and
 * unregistered in onDestroyView rebuilds the cards through updateFragment when one of three update
 * packages is installed. The rating card is added only when hasSomethingToRate finds an expired
 * meeting or a past session.
 */
package com.meldavo.homescreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.nativenetworking.database.MeetingQueries;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class HomeScreenFragment extends BaseFragment {

    private ViewGroup  parentView;
    private RecyclerView mRecyclerView;
    private ViewGroup myProfileViewParent;
    private TextView welcomeText;
    private TextView myFullNameText;
    private NetworkImageView    myProfileImage;
    /**
     * Acts only on the package-update action, and then only for the localization, home screen and
     * data packages; other package names are ignored.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && intent.getAction().equals("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED")) {
                String key = intent.getStringExtra("BROADCAST_PARAM_PACKAGE_NAME");
                if ("android_i18n".equals(key) || "android_home_screen".equals(key) || "android_data".equals(key)) {
                    updateFragment();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = (ViewGroup) inflater.inflate(R.layout.home_screen_fragment, container, false);

        initReferences();
        configureViews();
        // Runs after configureViews, once the views exist and are filled.
        Utils.setEventBlurredBackgroundImageToView(parentView);

        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens on each resume, and only while the fragment is attached to an
        // activity.
        registerBroadcastReceivers();
        setTitle();
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Destroying the card loaders here stops their results from reaching holders of a view
        // that is being torn down.
        cleanRecyclerView();
        unregisterBroadcastReceivers();
    }

    public void setTitle() {
        // An empty title falls back to the localized "home" string; otherwise the stored title is
        // used as a localization key and replaced by its localized text.
        if(TextUtils.isEmpty(title)) {
            title = LocalizationManager.getString("home");
        } else {
            title = LocalizationManager.getString(title);
        }

        if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    private void initReferences() {
        mRecyclerView = parentView.findViewById(R.id.home_screen_recycler_view);
        myProfileImage= parentView.findViewById(R.id.image);
        welcomeText = parentView.findViewById(R.id.home_screen_welcome_text);
        myFullNameText = parentView.findViewById(R.id.home_screen_my_full_name_text);
        myProfileViewParent = parentView.findViewById(R.id.home_screen_my_profile_parent);
    }

    private void cleanRecyclerView() {
        if(getActivity()!=null) {
            // Loaders 12, 123 and 1234 are destroyed in this fragment's LoaderManager, the one
            // every card shares; 123 is the agenda card's, so its next bind starts a fresh load.
            LoaderManager loaderManager = LoaderManager.getInstance(this);
            loaderManager.destroyLoader(12);
            loaderManager.destroyLoader(123);
            loaderManager.destroyLoader(1234);
        }
        if (mRecyclerView != null) {
            mRecyclerView.removeAllViews();
        }
    }

    private void configureViews() {
        mRecyclerView.removeAllViews();
        // Clearing the loaders before the new adapter is set means each card starts its loader
        // from scratch when the new adapter binds it.
        cleanRecyclerView();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // Every card shares this fragment's LoaderManager and the activity's fragment manager, and
        // the card list is rebuilt on each call, so the rating card appears or disappears as the
        // data changes.
        HomeScreenAdaptor mAdapter = new HomeScreenAdaptor(getActivity(), LoaderManager.getInstance(this), getFragmentManager(), getVolley(), getCardList());
        mRecyclerView.setAdapter(mAdapter);

        welcomeText.setText(LocalizationManager.getString("welcome_back"));
        String avatar = null;
        // Without a logged-in attendee the name and picture are left as they were.
        if(EventsManager.getInstance().getLoggedAttendee()!=null) {
            avatar = EventsManager.getInstance().getLoggedAttendee().getBestQualityImagePath();
            myFullNameText.setText(EventsManager.getInstance().getLoggedAttendee().getFullName());
        }
        if(EventsManager.getInstance().getLoggedAttendee()!=null) {
            // Loads the avatar through the Volley image loader, passing the attendee's initials
            // for the placeholder.
            Utils.setupItemImageUrlWithPlaceHolder(getVolley().getImageLoader(), myProfileImage, EventsManager.getInstance().getLoggedAttendee().getInitials(),
                    avatar, 18);
        }
        myProfileViewParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentUtils.openMyProfileScreen(getActivity());
            }
        });
    }

    /**
     * Cards appear in this order: meetings, the optional rating card, agenda, then messages.
     */
    private List<CardDataModel> getCardList() {
        List<CardDataModel> cardDataModels = new ArrayList<>();
        cardDataModels.add(new CardDataModel(LocalizationManager.getString("home_screen_upcoming_meetings_header"), CardType.MEETINGS));
        if(hasSomethingToRate()) {
            cardDataModels.add(new CardDataModel(LocalizationManager.getString("not_rated_items"), CardType.RATE));
        }
        cardDataModels.add(new CardDataModel(LocalizationManager.getString("home_screen_your_agenda_header"), CardType.AGENDA));
        cardDataModels.add(new CardDataModel(LocalizationManager.getString("home_screen_latest_messages_header"), CardType.MESSAGE));
        return cardDataModels;
    }

    /**
     * Each cursor opened here is closed before returning; the expired-meetings check runs first,
     * and a hit skips the session query.
     */
    private boolean hasSomethingToRate() {
        Cursor cursor = null;
        Cursor allExpiredMeetingsCursor = MeetingQueries.getInstance(getActivity()).getAllExpiredMeetingsCursor();
        boolean hasExpiredMeetings = allExpiredMeetingsCursor != null && !allExpiredMeetingsCursor.isClosed() && allExpiredMeetingsCursor.getCount() > 0;
        if (allExpiredMeetingsCursor != null) {
            allExpiredMeetingsCursor.close();
        }
        if (hasExpiredMeetings) {
            return true;
        }
        String [] projections = new String[] {
                EntityColumns.SESSION.END_TIME_EPOCH
        };
        // Only the end-time column is requested because only the row count is used.
        cursor = DBQueriesProvider.getPastSessionQuery(getActivity(), projections,
                String.valueOf(System.currentTimeMillis())).toCursor(getActivity());
        boolean hasPastSessions = cursor!= null && !cursor.isClosed() && cursor.getCount() > 0;
        if (cursor != null) {
            cursor.close();
        }
        return hasPastSessions;
    }

    @Override
    public void updateFragment() {
        // Skips the rebuild while the list is not on screen; onCreateView builds it again when the
        // view is recreated.
        if (mRecyclerView == null || !mRecyclerView.isShown()) {
            return;
        }
        Event event = EventsManager.getInstance().getCurrentEvent();
        if(event!=null) {
            // The home screen configuration is updated first, then configureViews rebuilds the
            // card list and header.
            event.getConfiguration("android_home_screen").update();
            configureViews();
        }
    }


    private void registerBroadcastReceivers(){
        if(getActivity() != null) {
            getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED"));
        }
    }

    private void unregisterBroadcastReceivers() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered; that lands in the catch and is only logged.
        try {
            if (broadcastReceiver != null && getActivity() != null) {
                getActivity().unregisterReceiver(broadcastReceiver);
            }
        } catch (Exception e) {
            LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
        }
    }
}
