/*
 * Pairs a step's icon with its localized instruction text, set through setters and read back
 * through getters.
 */
package com.meldavo.map.navigation;

import android.graphics.drawable.Drawable;

public class NavigationStep {

    /**
     * Stays null if the drawable lookup fails, since that exception is caught before the text is
     * set.
     */
    Drawable drawableIcon;
    String stepText;

    public void setDrawableIcon(Drawable drawableIcon) {
        this.drawableIcon = drawableIcon;
    }

    public void setStepText (String text) {
        this.stepText = text;
    }

    public String getStepText() { return this.stepText; }
    public Drawable getDrawableIcon() { return this.drawableIcon; }
}
