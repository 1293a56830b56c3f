package com.meldavo.widget;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import androidx.collection.LruCache;

/**
 * Span that renders its text in a typeface loaded from the app's assets, using the constructor's
 * name as the asset path.
 */
public class TypefaceSpan extends MetricAffectingSpan {
	private Typeface mTypeface;

	/**
	 * Load the {@link Typeface} from the assets.
	 */
	public TypefaceSpan(Context context, String typefaceName) {
		/** An <code>LruCache</code> for loaded typefaces. */
		LruCache<String, Typeface> typefaceCache = new LruCache<String, Typeface>(
				12);

		mTypeface = typefaceCache.get(typefaceName);

		if (mTypeface == null) {
			mTypeface = Typeface.createFromAsset(context.getApplicationContext()
					.getAssets(), typefaceName);

			// Cache the loaded Typeface
			typefaceCache.put(typefaceName, mTypeface);
		}
	}

	@Override
	public void updateMeasureState(TextPaint p) {
		// Measuring and drawing both set the same typeface and add subpixel positioning, so
		// measured widths match what is drawn.
		p.setTypeface(mTypeface);
		p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		tp.setTypeface(mTypeface);
		tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}

}
