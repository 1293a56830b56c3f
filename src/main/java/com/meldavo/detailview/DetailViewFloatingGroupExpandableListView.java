/*
 * An expandable list that reports scroll direction to an optional listener and, when enabled,
 * draws a copy of the current top group's header over the top of the list. onScroll compares the
 * first visible position and its top offset with the values from the previous call to decide
 * between up and down. It then invalidates so that dispatchDraw can paint the pinned header after
 * the children. The header view comes from the adapter's getGroupView and is cached together with
 * its group position for reuse.
 */
package com.meldavo.detailview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.meldavo.interfaces.OnAdsTitleBarListener;

/**
 * The detail screens' expandable list. With the floating group enabled the header of the group
 * at the top stays pinned while its children scroll; the scroll direction is reported to the ads
 * title bar listener.
 */
public class DetailViewFloatingGroupExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener {

	private Context context;
	private OnAdsTitleBarListener onAdsTitleBarListener;
	private boolean floatingGroupEnabled;
	private View floatingGroupView;
	/**
	 * -1 means no header has been built yet, so the first dispatchDraw passes no convert view to
	 * the adapter.
	 */
	private int floatingGroupPosition = -1;
	private int oldFirstVisibleItem;
	private int oldTop;

	public DetailViewFloatingGroupExpandableListView(Context context) {
		this(context, null);
	}

	public DetailViewFloatingGroupExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setOnScrollListener(this);
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setFloatingGroupEnabled(boolean floatingGroupEnabled) {
		this.floatingGroupEnabled = floatingGroupEnabled;
		invalidate();
	}

	public void setOnAdsTitleBarListener(OnAdsTitleBarListener onAdsTitleBarListener) {
		this.onAdsTitleBarListener = onAdsTitleBarListener;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		View first = getChildAt(0);
		int top = first == null ? 0 : first.getTop();
		if (onAdsTitleBarListener != null && (firstVisibleItem != oldFirstVisibleItem || top != oldTop)) {
			// With the same first item, a larger top offset means the content moved down, so the
			// user scrolls up (a top of -40 becoming -20 reports up). With a different first item,
			// a smaller index means up.
			boolean up = firstVisibleItem == oldFirstVisibleItem ? top > oldTop : firstVisibleItem < oldFirstVisibleItem;
			if (up) {
				onAdsTitleBarListener.onUpScrolling();
			} else {
				onAdsTitleBarListener.onDownScrolling();
			}
		}
		oldFirstVisibleItem = firstVisibleItem;
		oldTop = top;
		if (floatingGroupEnabled) {
			invalidate();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		ExpandableListAdapter adapter = getExpandableListAdapter();
		if (!floatingGroupEnabled || adapter == null || getChildCount() == 0) {
			return;
		}
		long packed = getExpandableListPosition(getFirstVisiblePosition());
		int group = getPackedPositionGroup(packed);
		// Only pinned while the group's own header has scrolled out of sight
		if (group < 0 || getPackedPositionType(packed) != PACKED_POSITION_TYPE_CHILD) {
			return;
		}
		// The cached header is passed back as the convert view only for the same group, letting
		// the adapter rebind it rather than build a new one.
		floatingGroupView = adapter.getGroupView(group, true, group == floatingGroupPosition ? floatingGroupView : null, this);
		floatingGroupPosition = group;
		if (floatingGroupView == null) {
			return;
		}
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		floatingGroupView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// The header is laid out at the origin and drawn after translating by the padding, so it
		// sits flush with the list's top content edge.
		floatingGroupView.layout(0, 0, width, floatingGroupView.getMeasuredHeight());
		canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop());
		floatingGroupView.draw(canvas);
		canvas.restore();
	}
}
