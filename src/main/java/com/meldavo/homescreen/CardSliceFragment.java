/*
 * Draws one CardSliceDataModel into the card layout: the three text fields as HTML, the top bar in
 * the event's primary color, and an image chosen from the model. A rate badge is shown only for
 * cards flagged for rating, and a click opens the model's meglink. The model lives only in a field
 * set by newInstance, so a fragment rebuilt through the empty constructor has no model and returns
 * its view unbound.
 */
package com.meldavo.homescreen;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.utils.Utils;

public class CardSliceFragment extends BaseFragment {

    private CardSliceDataModel mCardSliceDataModel;

    /**
     * Instances are created through newInstance; the framework uses this constructor on recreation.
     */
    public CardSliceFragment(){

    }

    public static CardSliceFragment newInstance(CardSliceDataModel model){
        CardSliceFragment newFragment = new CardSliceFragment();
        newFragment.mCardSliceDataModel = model;
        newFragment.setLayout(R.layout.home_screen_card_slice_type);
        return newFragment;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Binding is skipped when either the view or the model is missing.
        if(rootView != null && mCardSliceDataModel != null){
            setTopBarColor(rootView.findViewById(R.id.top_bar));
            TextView endTextView = (TextView) rootView.findViewById(R.id.end_text_view);
            NetworkImageView rightImage = (NetworkImageView) rootView.findViewById(R.id.right_image);
            endTextView.setText(Html.fromHtml(mCardSliceDataModel.getEndText()));
            TextView contentTextView = (TextView) rootView.findViewById(R.id.content_text_view);
            // Cards without a meglink get no click listener.
            if (mCardSliceDataModel.getMeglink() != null) {
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The event's display name goes along with the link as the title.
                        FragmentLauncher.handleMeglink(getActivity(), CurrentEventConfigurationProvider.getEventDisplayName(), mCardSliceDataModel.getMeglink(), 0, null);
                    }
                });
            }
            ((TextView) rootView.findViewById(R.id.start_text_view)).setText(Html.fromHtml(mCardSliceDataModel.getStartText()));
            contentTextView.setText(Html.fromHtml(mCardSliceDataModel.getContent()));
            Drawable imageDrawable = mCardSliceDataModel.getImageDrawable();
            // A drawable, such as a meeting status image, comes first. Otherwise a non-null URL,
            // even an empty one, goes to the Volley image loader with the attendee initials as
            // placeholder, and with neither the image is hidden.
            if (imageDrawable != null) {
                rightImage.setVisibility(View.VISIBLE);
                rightImage.setDefaultImageDrawable(imageDrawable);
            } else {
                if (mCardSliceDataModel.getImageUrl() != null) {
                    Utils.setupItemImageUrlWithPlaceHolder(getVolley().getImageLoader(), rightImage, mCardSliceDataModel.getAttendeeInitial(),
                            mCardSliceDataModel.getImageUrl(), 12);
                } else
                    rightImage.setVisibility(View.GONE);
            }

            TextView rateMeTextView = (TextView) rootView.findViewById(R.id.rate_me_text_view);
            // The badge uses the event primary color and the localized rate_it text, and it is
            // hidden for other cards.
            if(mCardSliceDataModel.isRateMe()){
                rateMeTextView.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
                rateMeTextView.setText(LocalizationManager.getString("rate_it"));
                rateMeTextView.setVisibility(View.VISIBLE);
            } else {
                rateMeTextView.setVisibility(View.GONE);
            }
        }
        return rootView;
    }

    private void setTopBarColor(View topBarView){
        // A layout without a top bar view is allowed.
        if(topBarView != null) {
            topBarView.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
        }
    }
}
