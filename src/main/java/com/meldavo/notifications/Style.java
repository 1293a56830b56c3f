/*
 * Immutable set of banner appearance values built through a chained Builder: each setter stores
 * one value and returns the same builder, and build() copies the builder's current values into a
 * new Style, so changing the builder afterwards leaves styles already built unchanged.
 */
package com.meldavo.notifications;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;

/**
 * Look of a Crouton banner: colours, text gravity, icon and height (px).
 */
public class Style {

    /**
     * Package-private and final, so only classes in this package can read them and nothing can
     * change them after construction.
     */
    final int backgroundColorValue;
    final int textColorValue;
    final int gravity;
    final int imageResId;
    final int heightInPixels;

    private Style(Builder builder) {
        backgroundColorValue = builder.backgroundColorValue;
        textColorValue = builder.textColorValue;
        gravity = builder.gravity;
        imageResId = builder.imageResId;
        heightInPixels = builder.heightInPixels;
    }

    public static class Builder {
        /**
         * Defaults apply to any value whose setter is never called: dark grey background, white
         * text, centred gravity, no image resource and wrap-content height.
         */
        private int backgroundColorValue = Color.DKGRAY;
        private int textColorValue = Color.WHITE;
        private int gravity = Gravity.CENTER;
        private int imageResId = 0;
        /**
         * WRAP_CONTENT is a negative layout constant, so this field holds either a pixel count or
         * that flag.
         */
        private int heightInPixels = ViewGroup.LayoutParams.WRAP_CONTENT;

        public Builder setBackgroundColorValue(int color) {
            backgroundColorValue = color;
            return this;
        }

        public Builder setTextColorValue(int color) {
            textColorValue = color;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setImageResource(int imageResId) {
            this.imageResId = imageResId;
            return this;
        }

        public Builder setHeight(int heightInPixels) {
            this.heightInPixels = heightInPixels;
            return this;
        }

        public Style build() {
            return new Style(this);
        }
    }
}
