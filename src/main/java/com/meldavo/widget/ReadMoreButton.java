/*
 * Layout that switches a read-more control between a collapsed and an expanded look, working on
 * child views with ids read_more_text and read_more_symbol that must come from its XML content.
 * Expanding shows the localized read-less label, moves the symbol to the top with the text below
 * it, and turns the symbol upside down. Collapsing restores the read-more label, puts the symbol
 * below the text and resets its rotation.
 */
package com.meldavo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;

public class ReadMoreButton extends RelativeLayout {

    public ReadMoreButton(Context context) {
        super(context);
    }

    public ReadMoreButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReadMoreButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setContentExpanded(){
        getReadMoreText().setText(LocalizationManager.getString("news_read_less"));
        RelativeLayout.LayoutParams readMoreImageParams = (RelativeLayout.LayoutParams) getReadMoreSymbol().getLayoutParams();
        // A value of 0 removes a rule, so each state clears the rule the other state set before
        // adding its own.
        readMoreImageParams.addRule(RelativeLayout.BELOW, 0);
        readMoreImageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
        RelativeLayout.LayoutParams readMoreTextParams = (RelativeLayout.LayoutParams) getReadMoreText().getLayoutParams();
        readMoreTextParams.addRule(RelativeLayout.BELOW, R.id.read_more_symbol);
        getReadMoreSymbol().setRotation(180);
    }

    public void setContentCollapsed(){
        getReadMoreText().setText(LocalizationManager.getString("news_read_more"));
        RelativeLayout.LayoutParams readMoreImageParams = (RelativeLayout.LayoutParams) getReadMoreSymbol().getLayoutParams();
        readMoreImageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        readMoreImageParams.addRule(RelativeLayout.BELOW, R.id.read_more_text);
        RelativeLayout.LayoutParams readMoreTextParams = (RelativeLayout.LayoutParams) getReadMoreText().getLayoutParams();
        readMoreTextParams.addRule(RelativeLayout.BELOW, 0);
        getReadMoreSymbol().setRotation(0);
    }

    public TextView getReadMoreText() {
        // The child is looked up on each call, so the result is null until that child exists.
        return (TextView) findViewById(R.id.read_more_text);
    }

    public ImageView getReadMoreSymbol() {
        return (ImageView) findViewById(R.id.read_more_symbol);
    }
}
