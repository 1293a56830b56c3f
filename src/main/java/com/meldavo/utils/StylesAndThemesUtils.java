package com.meldavo.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;

/**
 * Layouts and icons chosen by the theme (styleables MEGAppDetail and MEGAppList of the app theme)
 * and tinted drawables.
 */
public class StylesAndThemesUtils {

    /**
     * Style applied to every activity on top of the manifest theme, or -1 for none: the
     * manifest's AppTheme already carries every app attribute.
     */
    public static int getApplicationStyle() {
        return -1;
    }

    /**
     * Resource id (layout or drawable) that the current theme gives the attribute at index of
     * the styleable; 0 when the theme sets none.
     */
    public static int getStyleableResourceId(Context context, int[] styleable, int index) {
        TypedArray attributes = context.getTheme().obtainStyledAttributes(styleable);
        try {
            return attributes.getResourceId(index, 0);
        } finally {
            attributes.recycle();
        }
    }

    /**
     * Same as getStyleableResourceId for an index of MEGAppList.
     */
    public static int getAppListResourceId(Context context, int index) {
        return getStyleableResourceId(context, R.styleable.MEGAppList, index);
    }

    /**
     * The drawable filled with the event's primary colour.
     */
    public static Drawable getDrawableWithEventColorFilling(Context context, int drawableResId) {
        return getDrawableWithColorFilling(context, drawableResId, CurrentEventConfigurationProvider.getEventPrimaryColor());
    }

    /**
     * A copy of the drawable filled with color (shape kept, colours replaced); the shared
     * drawable of the resource is left untouched.
     */
    public static Drawable getDrawableWithColorFilling(Context context, int drawableResId, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableResId);
        if (drawable == null) {
            return null;
        }
        drawable = drawable.mutate();
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        return drawable;
    }
}
