/*
 * Drawable that fills the canvas with a background color and draws one line of text centered in
 * its bounds, using a Paint sized from an sp value.
 */
package com.meldavo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.annotation.NonNull;

public class TextDrawable extends Drawable {
    private final Paint paint;
    private String text;
    private int backgroundColor;
    private final int textHeight;

    public TextDrawable(Context context, String text, int backgroundColor, Typeface typeface, float textSize, int colorText) {
        setText(text);

        this.backgroundColor = backgroundColor;

        paint = new Paint();
        paint.setColor(colorText);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(typeface);

        float fontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize,
                context.getResources().getDisplayMetrics());
        paint.setTextSize(fontSize);
        float typedMetricsExtra = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 4f,
                context.getResources().getDisplayMetrics());
        // Subtracting 4 sp gives an approximate glyph height. Where one sp is 2 px, textSize 16
        // gives fontSize 32 px, an extra of 8 px and a textHeight of 24, so draw puts the baseline
        // 12 px below the center of the bounds.
        textHeight = (int) (fontSize - typedMetricsExtra);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        // drawColor fills the whole clip region, not just the bounds.
        canvas.drawColor(backgroundColor);
        canvas.drawText(text, 0, text.length(), bounds.centerX(),
                bounds.centerY() + textHeight / 2, paint);
    }

    @Override
    public int getOpacity() {
        // Only alpha 0 reports TRANSLUCENT; any other alpha, even a partial one, reports OPAQUE.
        return (paint.getAlpha() < 1) ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE;
    }

    @Override
    public void setAlpha(int i) {
        paint.setAlpha(i);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    public void setText(String text) {
        this.text = text;
        // Invalidating asks the host to redraw with the new text.
        invalidateSelf();
    }

    public String getText() {
        return this.text;
    }

}
