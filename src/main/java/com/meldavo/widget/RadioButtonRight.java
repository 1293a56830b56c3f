/*
 * Radio button that hides the standard indicator and instead draws the radio_check_selector
 * drawable near the right edge of the screen, placed vertically according to the view's gravity.
 */
package com.meldavo.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.meldavo.R;
import com.meldavo.utils.Utils;

public class RadioButtonRight extends AppCompatRadioButton {

    Drawable buttonDrawable;
    private DisplayMetrics displayMetrics = new DisplayMetrics();

    @SuppressLint("ResourceType")
    public RadioButtonRight(Context context, AttributeSet attrs) {
        super(context, attrs);
        buttonDrawable = context.getResources().getDrawable(R.drawable.radio_check_selector);
        setButtonDrawable(android.R.color.transparent);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        if (buttonDrawable != null) {
            // Copying the view's drawable state lets the selector show checked, pressed and
            // similar states.
            buttonDrawable.setState(getDrawableState());
            final int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
            final int height = buttonDrawable.getIntrinsicHeight();

            int y = 0;

            // Top or any other gravity keeps y at 0; for a 100 px view and a 40 px drawable,
            // CENTER_VERTICAL gives y = 30 and BOTTOM gives y = 60.
            switch (verticalGravity) {
                case Gravity.BOTTOM:
                    y = getHeight() - height;
                    break;
                case Gravity.CENTER_VERTICAL:
                    y = (getHeight() - height) / 2;
                    break;
            }

            if(getActivity() != null) getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int screenWidth = displayMetrics.widthPixels;
            int buttonWidth = buttonDrawable.getIntrinsicWidth();
            // The x position uses the display width, not the view's width: with a 1080 px display,
            // a 48 px drawable and Utils.dpToPx(30) returning 90, x = 942.
            int x = screenWidth - buttonWidth - Utils.dpToPx(30);

            buttonDrawable.setBounds(x, y, x + buttonWidth, y + height);
            buttonDrawable.draw(canvas);

        }
    }


    private Activity getActivity() {
        Context context = getContext();

        // Walks down the chain of wrapped base contexts until it finds an Activity, and returns
        // null if there is none.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }

        return null;
    }
}
