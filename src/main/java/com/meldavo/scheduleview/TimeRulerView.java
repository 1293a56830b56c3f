package com.meldavo.scheduleview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.meldavo.R;

/**
 * Hour labels along the timetable's time axis: vertical by default, horizontal with
 * android:orientation="horizontal". It draws the whole period and is moved with scrollTo by the
 * block area's scroll listener.
 */
public class TimeRulerView extends View {

	private final boolean horizontal;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();
	private boolean drawRuler;
	private int startHour;
	private int endHour;
	private int screenSize;

	public TimeRulerView(Context context) {
		this(context, null);
	}

	public TimeRulerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.orientation });
		horizontal = a.getInt(0, LinearLayout.VERTICAL) == LinearLayout.HORIZONTAL;
		a.recycle();
		textPaint.setColor(Color.DKGRAY);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
		linePaint.setColor(Color.LTGRAY);
	}

	/**
	 * Length in pixels of one hour, shared with BlocksLayout so blocks line up with the labels.
	 * Across the screen the hours fill at least the screen; down the screen they have a fixed size.
	 */
	static int getHourLength(Context context, boolean horizontal, int startHour, int endHour, int screenSize) {
		int hourLength = (int) context.getResources().getDimension(R.dimen.timetable_hour_length);
		int hours = endHour - startHour;
		if (horizontal && hours > 0) {
			hourLength = Math.max(hourLength, screenSize / hours);
		}
		return hourLength;
	}

	public void setDrawRuler(boolean drawRuler) {
		this.drawRuler = drawRuler;
		invalidate();
	}

	public void setTimePeriod(int startHour, int endHour, int screenSize) {
		this.startHour = startHour;
		this.endHour = endHour;
		this.screenSize = screenSize;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!drawRuler || endHour <= startHour) {
			return;
		}
		int hourLength = getHourLength(getContext(), horizontal, startHour, endHour, screenSize);
		float textOffset = textPaint.getTextSize();
		for (int hour = startHour; hour < endHour; hour++) {
			float offset = (hour - startHour) * hourLength;
			String label = String.format("%02d:00", hour % 24);
			if (horizontal) {
				canvas.drawLine(offset, 0, offset, getHeight(), linePaint);
				canvas.drawText(label, offset + 4, textOffset + 4, textPaint);
			} else {
				canvas.drawLine(0, offset, getWidth(), offset, linePaint);
				canvas.drawText(label, 4, offset + textOffset + 4, textPaint);
			}
		}
	}
}
