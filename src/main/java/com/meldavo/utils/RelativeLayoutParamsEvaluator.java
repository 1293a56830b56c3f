/*
 * Linearly interpolates the four margins of RelativeLayout params for property animations. On API
 * 19 and above it works on a copy of startValue; below that it changes and returns startValue
 * itself.
 */
package com.meldavo.utils;

import android.animation.TypeEvaluator;
import android.os.Build;
import android.widget.RelativeLayout;

public class RelativeLayoutParamsEvaluator implements TypeEvaluator<RelativeLayout.LayoutParams>{

	@Override
	public RelativeLayout.LayoutParams evaluate(float fraction, RelativeLayout.LayoutParams startValue, RelativeLayout.LayoutParams endValue) {
		
		RelativeLayout.LayoutParams layoutParams;
		if (Build.VERSION.SDK_INT >= 19) {
			layoutParams = new RelativeLayout.LayoutParams(startValue);
		} else {
			layoutParams = startValue;
		}
		
		// Example: start 0, end 100 and fraction 0.25 give 25. The int cast truncates any
		// fractional pixels.
		layoutParams.leftMargin   = (int) (layoutParams.leftMargin + (endValue.leftMargin - startValue.leftMargin) * fraction);
        layoutParams.rightMargin  = (int) (layoutParams.rightMargin + (endValue.rightMargin - startValue.rightMargin) * fraction);
        layoutParams.topMargin    = (int) (layoutParams.topMargin + (endValue.topMargin - startValue.topMargin) * fraction);
        layoutParams.bottomMargin = (int) (layoutParams.bottomMargin + (endValue.bottomMargin - startValue.bottomMargin) * fraction);
        return layoutParams;
   	}

}
