/*
 * Image view that can overlay one extra bitmap on its content: a zoom badge at the bottom-right
 * corner, or a "new" badge scaled into the top-left corner. The two show methods are mutually
 * exclusive, since each clears the other's flag and loads or drops the shared secondImage. onDraw
 * picks the overlay from those flags.
 */
package com.meldavo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.meldavo.R;

public class TwoImageView extends AppCompatImageView {
	private boolean showEnlargeImage;
	private boolean showNewIconImage;
	private RectF src;
	private RectF dst;
	private Bitmap secondImage;
	private Matrix matrix = new Matrix();
	private Paint paint = new Paint();
	private Paint paint2 = new Paint();


	public TwoImageView(Context context) {
		super(context);
	}

	public TwoImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TwoImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Only views built through this constructor get the lighting filter on paint; the other
		// constructors draw the zoom badge unfiltered.
		paint.setColorFilter(new LightingColorFilter(Color.LTGRAY, 1));
	}

	public void showEnlargeButton(boolean flag) {
		showEnlargeImage = flag;
		showNewIconImage = false;
		if (flag) {
			// The drawable must be a BitmapDrawable, or the cast throws. Passing false drops the
			// bitmap and so also turns off any "new" badge.
			secondImage = ((BitmapDrawable) ContextCompat.getDrawable(getContext(), R.drawable.we_zoom_in)).getBitmap();
			src = new RectF(0, 0, secondImage.getWidth(), secondImage.getHeight());
			dst = new RectF(0, 0, MeasureSpec.makeMeasureSpec(30, 1),
					MeasureSpec.makeMeasureSpec(30, 1));
		} else
			secondImage = null;
	}

	public void showNewIcon(boolean flag) {
		showEnlargeImage = false;
		showNewIconImage = flag;
		if (flag) {
			secondImage = ((BitmapDrawable) ContextCompat.getDrawable(getContext(), R.drawable.icon_new)).getBitmap();
			src = new RectF(0, 0, secondImage.getWidth(), secondImage.getHeight());
			dst = new RectF(0, 0, MeasureSpec.makeMeasureSpec(30, 1),
					MeasureSpec.makeMeasureSpec(30, 1));
		} else
			secondImage = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (secondImage != null) {
			if (showEnlargeImage) {
				canvas.drawBitmap(secondImage,
						getWidth() - secondImage.getWidth(),
						getHeight() - secondImage.getHeight(), paint);
			} else if (showNewIconImage) {
				// START scales the badge uniformly until it fits inside dst and aligns it to the
				// top-left corner, keeping its aspect ratio.
				matrix.setRectToRect(src, dst, Matrix.ScaleToFit.START);
				canvas.drawBitmap(secondImage, matrix, paint2);
			}

		}
	}
}
