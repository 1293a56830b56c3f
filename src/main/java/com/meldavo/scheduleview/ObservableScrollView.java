/*
 * Two-axis scroll container for the timetable. It measures its child without size limits, starts a
 * drag once a touch moves past the system touch slop on either axis, and flings with an
 * OverScroller when the finger lifts. Dragging, flinging and outside callers all set the offset
 * through the overridden scrollTo, which keeps it inside the child's bounds. Each actual change is
 * then passed to the listener from onScrollChanged. computeScroll advances a running fling one
 * frame at a time.
 */
package com.meldavo.scheduleview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * Scroll container of the timetable blocks. It scrolls in both directions, since the time axis and
 * the locations may both exceed the screen, and reports every scroll to its listener.
 */
public class ObservableScrollView extends FrameLayout {

	private OnScrollListener onScrollListener;
	private final OverScroller scroller;
	private final int touchSlop;
	private final int minFlingVelocity;
	private VelocityTracker velocityTracker;
	private float lastX;
	private float lastY;
	private boolean dragging;

	public ObservableScrollView(Context context) {
		this(context, null);
	}

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new OverScroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	@Override
	protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
		// Both axes are UNSPECIFIED, so the child takes its full natural size, and the maximum
		// scroll offsets below depend on that size.
		child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}

	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
		measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec);
	}

	private int getMaxScrollX() {
		// Only the first child counts. If the child is 1200 px wide and this view is 800 px wide,
		// the maximum is 400; a child narrower than the view gives 0.
		return getChildCount() == 0 ? 0 : Math.max(0, getChildAt(0).getWidth() - getWidth());
	}

	private int getMaxScrollY() {
		return getChildCount() == 0 ? 0 : Math.max(0, getChildAt(0).getHeight() - getHeight());
	}

	@Override
	public void scrollTo(int x, int y) {
		// Every offset is clamped to 0..max: with a maximum of 400, x = -30 becomes 0 and x = 500
		// becomes 400.
		super.scrollTo(Math.max(0, Math.min(x, getMaxScrollX())), Math.max(0, Math.min(y, getMaxScrollY())));
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollListener != null) {
			onScrollListener.onScrollChanged(this);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = ev.getX();
				lastY = ev.getY();
				// A down during a running fling intercepts at once, so the touch stops the fling
				// and continues as a drag instead of reaching a block.
				dragging = !scroller.isFinished();
				scroller.forceFinished(true);
				break;
			case MotionEvent.ACTION_MOVE:
				// The slop is checked on each axis separately, so a purely horizontal or purely
				// vertical move is enough to start dragging.
				if (Math.abs(ev.getX() - lastX) > touchSlop || Math.abs(ev.getY() - lastY) > touchSlop) {
					dragging = true;
					lastX = ev.getX();
					lastY = ev.getY();
				}
				break;
			default:
				break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = ev.getX();
				lastY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// The offset moves opposite to the finger: moving the finger 20 px to the left
				// raises scrollX by 20.
				scrollTo(getScrollX() + (int) (lastX - ev.getX()), getScrollY() + (int) (lastY - ev.getY()));
				lastX = ev.getX();
				lastY = ev.getY();
				break;
			case MotionEvent.ACTION_UP:
				velocityTracker.computeCurrentVelocity(1000);
				int vx = (int) velocityTracker.getXVelocity();
				int vy = (int) velocityTracker.getYVelocity();
				if (Math.abs(vx) > minFlingVelocity || Math.abs(vy) > minFlingVelocity) {
					// The velocity is negated for the same reason, and the fling is limited to the
					// same bounds that scrollTo enforces.
					scroller.fling(getScrollX(), getScrollY(), -vx, -vy, 0, getMaxScrollX(), 0, getMaxScrollY());
					postInvalidateOnAnimation();
				}
				// fall through
			case MotionEvent.ACTION_CANCEL:
				// Reached by both UP, which falls through, and CANCEL. The tracker is recycled and
				// cleared so the next gesture obtains a new one.
				dragging = false;
				velocityTracker.recycle();
				velocityTracker = null;
				break;
			default:
				break;
		}
		return true;
	}

	@Override
	public void computeScroll() {
		// Returns true while the fling is running; each frame moves the view and requests the next
		// frame until the scroller finishes.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidateOnAnimation();
		}
	}
}
