/*
 * Draws its background as two oval GradientDrawables in a StateListDrawable, rebuilt whenever
 * either colour changes. Its measured size comes only from the size constant and the screen
 * density, ignoring the parent's measure specs. The constructor already installs a background from
 * the default colours, so colours and size may be set in any order afterwards.
 */
package com.meldavo.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * Round action button of a FloatingActionsMenu: an icon on a circle of the normal colour (the
 * pressed colour while touched), in normal (56 dp) or mini (40 dp) size.
 */
public class FloatingActionButton extends AppCompatImageButton {

    public static final int SIZE_NORMAL = 0;
    public static final int SIZE_MINI = 1;

    /**
     * SIZE_NORMAL or SIZE_MINI; any other value is measured as normal, since onMeasure tests only
     * for SIZE_MINI.
     */
    private int size = SIZE_NORMAL;
    private int colorNormal = 0xFF2196F3;
    private int colorPressed = 0xFF1976D2;
    private String title;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateBackground();
    }

    public void setSize(int size) {
        this.size = size;
        // A layout pass, not just a redraw, because the size only changes the measured dimensions.
        requestLayout();
    }

    public void setColorNormal(int color) {
        colorNormal = color;
        updateBackground();
    }

    public void setColorPressed(int color) {
        colorPressed = color;
        updateBackground();
    }

    /** Label of the button (read out by accessibility services). */
    public void setTitle(String title) {
        this.title = title;
        setContentDescription(title);
    }


    public void setIconDrawable(Drawable icon) {
        setImageDrawable(icon);
    }

    private void updateBackground() {
        StateListDrawable background = new StateListDrawable();
        // The pressed entry must come before the empty state set: StateListDrawable picks the
        // first matching entry, and the empty set matches every state.
        background.addState(new int[]{android.R.attr.state_pressed}, circle(colorPressed));
        background.addState(new int[]{}, circle(colorNormal));
        setBackground(background);
    }

    private static Drawable circle(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Dp to px; for example, a mini button at density 2.0 measures 40 * 2 = 80 px square, and
        // the cast drops any fraction.
        int px = (int) ((size == SIZE_MINI ? 40 : 56) * getResources().getDisplayMetrics().density);
        setMeasuredDimension(px, px);
    }
}
