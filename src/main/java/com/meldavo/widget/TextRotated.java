/*
 * Draws a caller-supplied string vertically, centred in the view and reading bottom to top, on top
 * of whatever the parent text view draws. setText stores the string and colour and requests a
 * redraw. onDraw then builds a paint from the app-wide font style, measures the string and lays it
 * along a vertical path.
 */
package com.meldavo.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.meldavo.ApplicationManager;
import com.meldavo.utils.Utils;

public class TextRotated extends MegTextView {
		private TextPaint paint;
		private String text;
		private int color;
		private Context context;

		public TextRotated(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			this.context = context;
		}

		public TextRotated(Context context, AttributeSet attrs) {
			super(context, attrs);
			this.context = context;
		}

		@SuppressLint("DrawAllocation")
		@Override
		protected void onDraw(Canvas canvas) {
		    Paint paint = new Paint();
		    paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		    paint.setStyle(Paint.Style.FILL_AND_STROKE);
		    paint.setColor(color);
		    
            paint.setTextAlign(Paint.Align.CENTER);

			// Only "Default" and "Style1" change the typeface; any other style keeps the paint's
			// default typeface, but it still selects the size resource below.
			String fontStyle = ApplicationManager.getInstance(context).getFontStyle();
			if(fontStyle.equals("Default")) {
				paint.setTypeface(Typeface.DEFAULT_BOLD);
			}else if (fontStyle.equals("Style1")) {
				Typeface tf = Typeface.createFromAsset(context.getAssets(),
						"fonts/bold"+fontStyle+".ttf");
				paint.setTypeface(tf);
			}

			int textSize = getContext().getResources().getInteger(
			        Utils.getResourcesInteger("xsmall" + fontStyle));
			
		    paint.setTextSize(Utils.dpToPx(textSize, context));
		    paint.setStrokeWidth((float) 0.01);

		    if(text != null) {
                canvas.save();
                super.onDraw(canvas);

                int x = this.getHeight();
                int y = this.getWidth();

                Rect rectText = new Rect();
        	    paint.getTextBounds(text, 0, text.length(), rectText);

        	    // Because the path runs upward, the glyphs extend to the left of it, so placing
        	    // the baseline half the text height right of centre centres them across the width.
        	    // Example: a 100×300 view with 120×20 text bounds gives x 60 and a path from y 210
        	    // up to y 90, exactly the text's width.
        	    int startingX = y/2 + rectText.height()/2;
        	    int startingY = x/2;
        	    int endingY = rectText.width()/2 + startingY;

                // vertical path, drawn bottom to top so the text reads rotated
                Path path1 = new Path();
                path1.moveTo(startingX, endingY);
                path1.lineTo(startingX, startingY - rectText.width()/2);

                canvas.drawTextOnPath(text, path1, 0, 0, paint);

                canvas.restore();
            }
		}

		public void setText(String text,int color) {
			this.text = text;
			this.color = color;
			invalidate();
		}

	}
