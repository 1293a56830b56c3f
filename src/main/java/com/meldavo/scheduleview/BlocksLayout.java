package com.meldavo.scheduleview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.meldavo.R;
import com.meldavo.utils.DateTimeUtils;

import java.util.Calendar;

/**
 * Lays out the timetable's BlockViews: one column (or row, with android:orientation="horizontal",
 * where time runs across) per location in header order, and along the time axis from the start to
 * the end of each block, with the same hour length as TimeRulerView. Hour lines and a "now" line
 * are drawn behind the blocks.
 */
public class BlocksLayout extends ViewGroup {

	private final boolean horizontal;
	private final Paint linePaint = new Paint();
	private final Paint nowPaint = new Paint();
	private int startHour;
	private int endHour;
	private int screenSize;
	private int columns;
	private int locationCount;
	private View locationBar;

	public BlocksLayout(Context context) {
		this(context, null);
	}

	public BlocksLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.orientation });
		horizontal = a.getInt(0, LinearLayout.VERTICAL) == LinearLayout.HORIZONTAL;
		a.recycle();
		setWillNotDraw(false);
		linePaint.setColor(Color.LTGRAY);
		nowPaint.setColor(Color.RED);
		nowPaint.setStrokeWidth(3);
	}

	public void removeAllBlocks() {
		removeAllViews();
	}

	public void addBlock(BlockView blockView) {
		addView(blockView);
	}

	public void setColumns(int columns) {
		this.columns = columns;
		requestLayout();
	}

	public void setLocationCount(int locationCount) {
		this.locationCount = locationCount;
	}

	public void setTimePeriod(int startHour, int endHour) {
		this.startHour = startHour;
		this.endHour = endHour;
	}

	public void setScreenSize(int screenSize) {
		this.screenSize = screenSize;
	}

	/**
	 * The header whose cells the columns line up with.
	 */
	public void setLocationBar(View locationBar) {
		this.locationBar = locationBar;
	}

	private int getHourLength() {
		return TimeRulerView.getHourLength(getContext(), horizontal, startHour, endHour, screenSize);
	}

	/**
	 * Size of a location cell along the location axis, the same as the header cells.
	 */
	private int getCellSize() {
		if (horizontal) {
			return (int) getResources().getDimension(R.dimen.YAxisHeight);
		}
		int minWidth = (int) getResources().getDimension(R.dimen.YAxisWidth);
		return locationCount > 0 ? Math.max(minWidth, screenSize / locationCount) : minWidth;
	}

	/**
	 * Pixel offset of a time along the time axis, from startHour of that time's day in the event's time zone.
	 */
	private int getTimeOffset(long millis) {
		Calendar origin = DateTimeUtils.parseDatabaseTimeToCalendar(millis);
		origin.set(Calendar.HOUR_OF_DAY, startHour);
		origin.set(Calendar.MINUTE, 0);
		origin.set(Calendar.SECOND, 0);
		origin.set(Calendar.MILLISECOND, 0);
		return (int) ((millis - origin.getTimeInMillis()) * getHourLength() / 3600000L);
	}

	/**
	 * Offset of the current time when the blocks are of today, else 0 (the start of the day).
	 */
	public int getNowViewOffset() {
		long now = System.currentTimeMillis();
		for (int i = 0; i < getChildCount(); i++) {
			Calendar day = Calendar.getInstance();
			day.setTimeInMillis(((BlockView) getChildAt(i)).getStartTime());
			Calendar today = Calendar.getInstance();
			if (day.get(Calendar.YEAR) == today.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
				return Math.max(0, getTimeOffset(now));
			}
		}
		return 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int locationExtent = columns * getCellSize();
		int timeExtent = Math.max(0, endHour - startHour) * getHourLength();
		int width = horizontal ? timeExtent : locationExtent;
		int height = horizontal ? locationExtent : timeExtent;
		for (int i = 0; i < getChildCount(); i++) {
			BlockView block = (BlockView) getChildAt(i);
			int blockLength = Math.max(1, getTimeOffset(block.getEndTime()) - getTimeOffset(block.getStartTime()));
			int cell = getCellSize();
			block.measure(MeasureSpec.makeMeasureSpec(horizontal ? blockLength : cell, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(horizontal ? cell : blockLength, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int cell = getCellSize();
		for (int i = 0; i < getChildCount(); i++) {
			BlockView block = (BlockView) getChildAt(i);
			int timeStart = getTimeOffset(block.getStartTime());
			int locationStart = block.getColumn() * cell;
			int left = horizontal ? timeStart : locationStart;
			int top = horizontal ? locationStart : timeStart;
			block.layout(left, top, left + block.getMeasuredWidth(), top + block.getMeasuredHeight());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int hourLength = getHourLength();
		for (int hour = 0; hour <= endHour - startHour; hour++) {
			int offset = hour * hourLength;
			if (horizontal) {
				canvas.drawLine(offset, 0, offset, getHeight(), linePaint);
			} else {
				canvas.drawLine(0, offset, getWidth(), offset, linePaint);
			}
		}
		int now = getNowViewOffset();
		if (now > 0) {
			if (horizontal) {
				canvas.drawLine(now, 0, now, getHeight(), nowPaint);
			} else {
				canvas.drawLine(0, now, getWidth(), now, nowPaint);
			}
		}
	}
}
