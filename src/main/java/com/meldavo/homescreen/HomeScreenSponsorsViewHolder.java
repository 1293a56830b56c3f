/*
 * Drives the home screen sponsor card, which rotates ad images in a ViewFlipper. initView binds
 * the title and flipper views and sets a tap handler that opens the link stored on whichever ad is
 * currently shown. Each bind rebuilds the ads from the current event configuration and restarts
 * their rotation.
 */
package com.meldavo.homescreen;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;

import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;

public class HomeScreenSponsorsViewHolder extends HomeScreenViewHolder {


    public HomeScreenSponsorsViewHolder(Context context, LoaderManager loaderManager, FragmentManager fragmentManager, VolleyNetworkQueue volleyNetworkQueue, CardView parent) {
        super(context, loaderManager, fragmentManager, volleyNetworkQueue, parent);
    }

    @Override
    void initView(final Context context) {
        mTitleText = mCardView.findViewById(R.id.title_text_view);
        mViewFlipper = mCardView.findViewById(R.id.card_view_flipper);
        mViewFlipper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The link comes from the TITLEBAR_LINK tag that configureAdsViewFlipper puts on
                // each ad image. An empty flipper, an empty or missing link, or a context that is
                // not a FragmentActivity all make the tap do nothing.
                View adView = mViewFlipper.getCurrentView();
                String link = (adView != null) ? (String) adView.getTag(TITLEBAR_LINK) : null;
                if (!TextUtils.isEmpty(link) && context instanceof FragmentActivity) {
                    FragmentLauncher.handleMeglink((FragmentActivity) context,
                            CurrentEventConfigurationProvider.getEventDisplayName(), link, 0, null);
                }
            }
        });
    }

    @Override
    void configureHolder(CardDataModel cardDataModel) {
        // cardDataModel is not read here. The ads come from the event configuration, and
        // configureAdsViewFlipper clears any previous rotation first, so rebinding does not stack
        // loops.
        configureAdsViewFlipper(mViewFlipper, mFlipHandler);
    }

}
