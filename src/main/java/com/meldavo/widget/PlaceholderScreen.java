/*
 * Holds the views of an empty-state placeholder, found by id under a root view: a container, a
 * text, an image and a button. The button is styled with the current event's primary color and
 * white text. Callers fill the text, image and button through the getters and switch visibility
 * with the show and hide methods.
 */
package com.meldavo.widget;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;

public class PlaceholderScreen {

    private View placeholderContainer;
    private TextView placeholderText;
    private ImageView placeholderImage;
    private TextView placeholderButton;

    public PlaceholderScreen(View view) {
        initProfileView(view);
    }

    /**
     * Leaves every view null; initProfileView must be called with a root before any show, hide or
     * getter use.
     */
    public PlaceholderScreen() {
    }

    public void initProfileView(View rootView) {
        // A null root returns with no change, keeping any views found earlier.
        if(rootView == null) return;
        placeholderContainer = rootView.findViewById(R.id.placeholder_screen_container);
        placeholderText = (TextView) rootView.findViewById(R.id.placeholder_screen_text);
        placeholderImage = (ImageView) rootView.findViewById(R.id.placeholder_screen_image);
        placeholderButton = (TextView) rootView.findViewById(R.id.placeholder_screen_button);
        // The button must exist under the root, since it is styled right after the lookup.
        placeholderButton.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
        placeholderButton.setTextColor(Color.WHITE);
    }

    public TextView getPlaceholderText() {
        return placeholderText;
    }

    public ImageView getPlaceholderImage() {
        return placeholderImage;
    }

    public TextView getPlaceholderButton() {
        return placeholderButton;
    }

    public void hidePlaceholder(){
        placeholderContainer.setVisibility(View.GONE);
    }

    public void showPlaceholder(){
        placeholderContainer.setVisibility(View.VISIBLE);
    }

    public void hideButton(){
        placeholderButton.setVisibility(View.GONE);
    }

    public void hideImage(){
        placeholderImage.setVisibility(View.GONE);
    }

    public void showImage(){
        placeholderImage.setVisibility(View.VISIBLE);
    }

    public void showButton(){
        placeholderButton.setVisibility(View.VISIBLE);
    }
}
