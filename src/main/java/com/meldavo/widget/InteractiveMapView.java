/*
 * Shows a map bitmap in an ImageViewTouchBase child and lays one button per MapAnnotation over it
 * inside a ScrollHandler child. Both children are looked up by id when setBitmap runs while
 * scrollHandler is still null. Touches pass through a GestureDetector: one-finger scrolls pan the
 * image and scroll the overlay by the same amount, while a second finger starts a pinch zoom
 * clamped to 1–3. During a pinch the overlay is hidden, and afterwards resizeAndReposition maps
 * every annotation rectangle through the image matrix again. Button clicks reach the
 * OnAnnotationClickListener only after a single tap with no zoom in between.
 */
package com.meldavo.widget;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.map.MapAnnotation;

import java.util.Vector;

/**
 * An interactive view for displaying maps that can pan and zoom and support annotations overlayed on top of the map
 * 
 */
public class InteractiveMapView extends FrameLayout implements View.OnClickListener {
	/**
	 * Image view whose matrix maps map-bitmap coordinates to view coordinates; every annotation
	 * position is derived from it.
	 */
	private ImageViewTouchBase ivt;
	/**
	 * Size of the last bitmap that had annotations; setBitmap compares it with the new bitmap to
	 * decide whether the overlay must be rebuilt.
	 */
	private int height;
	private int width;
	boolean buttonTouch = false;
	private GestureDetector gd;
	private ScrollHandler scrollHandler;
	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 2;
	private int mTouchState;
	PointF start = new PointF();
	/**
	 * Pinch focus point and finger distance captured when the second finger goes down.
	 */
	PointF mid = new PointF();
	float oldDist = 1f;
	float newDist;
	/**
	 * Value 1, distinct from TOUCH_STATE_REST (0) and TOUCH_STATE_SCROLLING (2).
	 */
	private int TOUCH_STATE_ZOOM = 1;
	/**
	 * Set when a second finger lands; it swallows the next annotation click and triggers
	 * repositioning on ACTION_UP.
	 */
	private boolean wasZooming;
	/**
	 * Set by onSingleTapUp and cleared by onScroll; onClick notifies the listener only while it is
	 * true.
	 */
	private boolean isTap;
	private OnAnnotationClickListener onAnnotaionClickListener;
	private String focusIdentifier;
	/**
	 * scale is the current zoom; lastScale is the zoom when the current pinch began, and the pinch
	 * adds its change onto it.
	 */
	float lastScale = 1.0f;
	float scale = 1.0f;

	public interface OnAnnotationClickListener {
		void onAnnotationClicked(MapAnnotation annotation, String pickedUUID);
	}

	public InteractiveMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public InteractiveMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InteractiveMapView(Context context) {
		super(context);
	}

	private void init() {
		ivt = (ImageViewTouchBase) findViewById(R.id.imageView);
		gd = new GestureDetector(getContext(), new MyGestureListener());
		scrollHandler = (ScrollHandler) findViewById(R.id.scrollHandler);
	}

	public ScrollHandler getScrollHandler() {
		return scrollHandler;
	}

	/**
	 * Set the map bitmap
	 * 
	 * @param bitmap
	 *            - bitmap to display
	 * @param annotations
	 *            - annotations to draw
	 * @param focusIdentifier
	 *            - identifier of the annotation to highlight, may be null
	 * @param scaleFirst
	 *            - passed on to the image view when its base is reset
	 */
	public void setBitmap(Bitmap bitmap, Vector<MapAnnotation> annotations, String focusIdentifier, boolean scaleFirst) {

		// The first call only initializes. Later calls whose bitmap matches the stored size keep
		// the overlay, zoom and scroll, and just swap the image.
		if (scrollHandler == null) {
			init();
		} else {
			if (bitmap.getWidth() == width && bitmap.getHeight() == height) { // same size: only swap the image
				ivt.setImageBitmap(bitmap, false);
				return;
			}
		}

		scrollHandler.removeAllViews(); // in case we have annotations laying around from previous sessions
		scrollHandler.scrollTo(0, 0);

		// Resetting the base zoom undoes any previous zoom, so both scale fields go back to 1 to
		// match.
		ivt.setImageBitmapResetBase(bitmap, true, false, scaleFirst);
		lastScale = scale = 1.0f;
		ivt.center(true, true, false); // center horizontally and vertically

		// With no annotations the overlay stays empty and the stored size is left unchanged.
		if (annotations != null && annotations.size() > 0) {
			width = bitmap.getWidth();
			height = bitmap.getHeight();
			this.focusIdentifier = focusIdentifier;

			Matrix imageMatrix = ivt.getImageMatrix();
			View pickedView = null; // the view that should be highlighted

			for (MapAnnotation mapAnnotation : annotations) {
				// Each annotation gets its own inflated layout holding a button and a label.
				View annotationView = View.inflate(getContext(), R.layout.interactive_map_layout, null);
				Button button = (Button) annotationView.findViewById(R.id.button);

				// The size passed here is replaced right away by params computed from the image
				// matrix.
				scrollHandler.addView(annotationView, mapAnnotation.x + mapAnnotation.right, mapAnnotation.y
						+ mapAnnotation.bottom);

				setButtonLayoutParams(annotationView, mapAnnotation, imageMatrix);
				// The tag carries the annotation so onClick, resizeAndReposition and
				// focusAnnotation can recover it from the view.
				button.setTag(mapAnnotation);
				button.setOnClickListener(this);
				button.setBackgroundDrawable(getListSelectorDrawable());

				// This is a substring match on either uuid; if several annotations match, the last
				// one wins.
				if (focusIdentifier != null // determine which annotation view should be highlighted
						&& ((mapAnnotation.locationUuid != null && mapAnnotation.locationUuid.contains(focusIdentifier)) || (mapAnnotation.boothUuid != null && mapAnnotation.boothUuid
								.contains(focusIdentifier)))) {
					pickedView = annotationView; // we just picked one out
				}
			}

			if (pickedView != null) {
				final View innerPickedView = pickedView;
				// Posted so that focusing happens after the new views are laid out.
				new Handler().post(new Runnable() { // run later
					@Override
					public void run() {
						focusAnnotation(innerPickedView);
					}
				});
			}
		}

	}

	/**
	 * Only the window-unfocused state has an entry, a rectangle whose fill and stroke colors are
	 * both 0.
	 */
	Drawable getListSelectorDrawable() {
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { -android.R.attr.state_window_focused },
				configureShapeDrawable(0, 0, 0));
		return drawable;
	}

	/**
	 * A missing or non-integer key yields 0.
	 */
	public static int getIntValue(ContentValues annotationData, String annotationTag) {
		Integer value = annotationData.getAsInteger(annotationTag);
		return value == null ? 0 : value;
	}

	/**
	 * Fills the rectangle with color, then strokes it with a paint copied from the fill paint on
	 * the first draw and cached afterwards.
	 */
	Drawable configureShapeDrawable(final int color, final int strokecolor, final int thickness) {
		ShapeDrawable shape = new ShapeDrawable(new RectShape()) {
			Paint strokepaint;

			@Override
			protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
				if (strokepaint == null) {
					strokepaint = new Paint(paint);
					strokepaint.setColor(strokecolor);
					strokepaint.setStrokeWidth(MeasureSpec.makeMeasureSpec(thickness, 1));
					strokepaint.setStyle(Paint.Style.STROKE);
				}
				paint.setColor(color);
				shape.draw(canvas, paint);
				shape.draw(canvas, strokepaint);
			}
		};
		return shape;
	}

	/**
	 * highlight an annotation
	 * 
	 * @param child
	 *            annotation view to highlight
	 */
	public void focusAnnotation(final View child) {
		Button pickedButton = (Button) child.findViewById(R.id.button);
		MapAnnotation tag = (MapAnnotation) pickedButton.getTag();
		// lp is the child's own params object, and resizeAndReposition updates it in place, so
		// later reads see sizes at the new zoom.
		AbsoluteLayout.LayoutParams lp = getLayoutParamsFor(child, tag, ivt.getImageMatrix());
		// A zero height before this view is laid out is retried on a later pass; afterwards the
		// integer division below uses at least one pixel.
		if (lp.height == 0 && getHeight() == 0) {
			new Handler().post(new Runnable() { // not laid out yet, try again later
				@Override
				public void run() {
					focusAnnotation(child);
				}
			});
			return;
		}

		int yOffset = Math.max(lp.height, 1);

		// Integer division gives whole zoom steps sized so the annotation fills about 70% of the
		// view height. Example: height 1000 and annotation 100 gives 700/100 = 7, capped to 3;
		// annotation 300 gives 2.
		scale = (int) (this.getHeight() * 0.7f) / yOffset;
		if (scale > 3)
			scale = 3;

		// zoomTo returns the zoom actually applied; storing it in lastScale makes the next pinch
		// start from it.
		lastScale = scale = ivt.zoomTo(scale);
		resizeAndReposition();

		final Matrix imageMatrix = ivt.getImageMatrix();
		int[] viewPoints = new int[2];
		// Target top-left that would center the annotation box. Example: view width 800 and box
		// width 200 gives x 300; if the box maps to x 500, xoffset is 200 and the image moves 200
		// left.
		viewPoints[0] = (this.getWidth() - lp.width) / 2;
		viewPoints[1] = (this.getHeight() - lp.height) / 2;

		final float[] recordPoints = new float[] { tag.x, tag.y };
		imageMatrix.mapPoints(recordPoints);

		float xoffset = recordPoints[0] - viewPoints[0];
		float yoffset = recordPoints[1] - viewPoints[1];
		ivt.postTranslate((int) -xoffset, (int) -yoffset);

		// center returns the correction it applied. The overlay scrolls by the translation minus
		// that correction, so the buttons stay over the map.
		float[] floatPoints = ivt.center(true, true, false); // we postTranslated - now center
		scrollHandler.scrollBy((int) (xoffset - floatPoints[0]), (int) (yoffset - floatPoints[1])); // scroll the view by
																									// the same amount
		final Button button = (Button) child.findViewById(R.id.button);
		// Cross-fades for 800 ms, fades back after 800 ms, and the plain selector background is
		// restored at 2000 ms.
		button.setBackgroundResource(R.drawable.annotation_transition);
		final TransitionDrawable transition = (TransitionDrawable) button.getBackground();
		transition.startTransition(800); // cross fade
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				transition.reverseTransition(800); // cross fade back to normal
			}
		}, 800);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				button.setBackgroundDrawable(getListSelectorDrawable());
			}
		}, 2000);

		// reposition again later
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				resizeAndReposition();
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// Before init there is no detector and events dispatch normally. Scrolls, second-finger
		// downs and events during a pinch go only to this view's onTouchEvent, so annotation
		// buttons never see them.
		if (gd != null) {
			if (gd.onTouchEvent(ev) || (ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN
					|| (mTouchState == TOUCH_STATE_ZOOM)) {
				onTouchEvent(ev);
				return true;
			} else {
				return super.dispatchTouchEvent(ev);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Scrolling is ignored during a pinch. Clearing isTap stops the release from counting
			// as a click.
			if (mTouchState != TOUCH_STATE_ZOOM) {
				ivt.postTranslate((int) -distanceX, (int) -distanceY);
				float[] floatPoints = ivt.center(true, true, false);
				scrollHandler.scrollBy((int) (distanceX - floatPoints[0]), (int) (distanceY - floatPoints[1]));
				isTap = false;
			}
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			isTap = true;
			// Returning false lets the up event still reach the buttons, so their click fires.
			return false;
		}
	}

	@SuppressLint("FloatMath")
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (ivt == null)
			return false;

		// Masking strips the pointer index so secondary-pointer actions match the switch cases.
		int action = event.getAction() & MotionEvent.ACTION_MASK;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mTouchState = TOUCH_STATE_SCROLLING;
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			lastScale = scale;
			wasZooming = true;
			mTouchState = TOUCH_STATE_ZOOM;
			oldDist = spacing(event);
			// Fingers 5 px apart or less keep the previous mid point.
			if (oldDist > 5f) {
				midPoint(mid, event);
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (mTouchState == TOUCH_STATE_ZOOM) {
				newDist = spacing(event);
				float zoomLevel = 1.05f;
				// The finger-distance ratio is added linearly to lastScale. Example: 200 → 300 px
				// gives 1.575, so from lastScale 1 the zoom is 1.575; 200 → 100 px gives 0.525, so
				// 1 − 0.475, clamped to 1.
				scale = (newDist * zoomLevel) / oldDist;

				if (scale >= 1) {
					scale = lastScale + (scale - 1);
				} else {
					scale = lastScale - (1 - scale);
				}

				if (scale < 1) {
					scale = 1;
				} else if (scale > 3) {
					scale = 3;
				}

				ivt.zoomTo(scale, mid.x, mid.y);
				// The overlay is not moved during a pinch, so it is hidden until release.
				scrollHandler.setVisibility(View.INVISIBLE);
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTouchState = TOUCH_STATE_REST;
			scrollHandler.setVisibility(View.VISIBLE);
			// Repositions now and again after the next layout pass.
			if (wasZooming) {
				wasZooming = false;
				resizeAndReposition();
				new Handler().post(new Runnable() { // run later
					@Override
					public void run() {
						resizeAndReposition();
					}
				});
			}
			break;

		case MotionEvent.ACTION_POINTER_UP:
			// Saving the zoom lets a new second finger continue from the current level.
			lastScale = scale;
			mTouchState = TOUCH_STATE_REST;
			buttonTouch = false;
			if (MotionEvent.ACTION_POINTER_UP == action) {
				new Handler().post(new Runnable() { // run later
					@Override
					public void run() {
						resizeAndReposition();
					}
				});
			}
			scrollHandler.setVisibility(View.VISIBLE);
			break;
		}

		return true;

	}

	/**
	 * Adjust the position of the annotations on the view. Accounts for:
	 * <ul>
	 * <li>screen orientaiton change
	 * <li>zoom change
	 * </ul>
	 */
	public void resizeAndReposition() {
		if (scrollHandler != null) { // may be null if no bitmap was set yet
			// The image matrix already includes every pan, so the overlay scroll is zeroed before
			// positions are taken from it.
			scrollHandler.scrollTo(0, 0);
			Matrix imageMatrix = ivt.getImageMatrix();
			for (int count = 0, numChildren = scrollHandler.getChildCount(); count < numChildren; count++) {
				View child = scrollHandler.getChildAt(count);
				MapAnnotation tag = (MapAnnotation) child.findViewById(R.id.button).getTag();
				setButtonLayoutParams(child, tag, imageMatrix);
			}
		}
	}

	private void setButtonLayoutParams(View child, MapAnnotation annotation, Matrix imageMatrix) {
		AbsoluteLayout.LayoutParams lp = getLayoutParamsFor(child, annotation, imageMatrix);
		TextView textView = (TextView) child.findViewById(R.id.label);

		// The label gets swapped dimensions at y = box height. Rotating it 270° about its own
		// top-left makes it cover the box exactly.
		if (lp.width < lp.height) { // taller than wide: show the label rotated
			annotation.rotated = true;
			textView.setLayoutParams(new AbsoluteLayout.LayoutParams(lp.height, lp.width, 0, lp.height));
			// The rotation is attached only once per label.
			if (textView.getAnimation() == null) {
				Animation rotateNow = getRoationAnimation(0, 0);
				textView.setAnimation(rotateNow);
				rotateNow.startNow();
			}
		}
		child.setLayoutParams(lp);
	}

	/**
	 * Both corners are mapped through the matrix, and the size is the absolute corner difference
	 * truncated to int. Example: x=10, y=20, right=60, bottom=40 at zoom 2 with no translation
	 * gives a 100×40 box at (20,40).
	 */
	private AbsoluteLayout.LayoutParams getLayoutParamsFor(View child, MapAnnotation annotation, Matrix imageMatrix) {
		float[] topLeftCorner = new float[] { annotation.x, annotation.y };
		float[] rightBottomCorner = new float[] { annotation.right, annotation.bottom };
		imageMatrix.mapPoints(topLeftCorner); // transform the annotation to the view
		imageMatrix.mapPoints(rightBottomCorner); // coordinates

		// Existing params are updated in place rather than replaced.
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) child.getLayoutParams();

		if (lp == null) {
			lp = new AbsoluteLayout.LayoutParams((int) Math.sqrt((rightBottomCorner[0] - topLeftCorner[0])
					* (rightBottomCorner[0] - topLeftCorner[0])),
					(int) Math.sqrt((rightBottomCorner[1] - topLeftCorner[1]) * (rightBottomCorner[1] - topLeftCorner[1])),
					(int) topLeftCorner[0], (int) topLeftCorner[1]);
		} else {
			lp.width = (int) Math.sqrt((rightBottomCorner[0] - topLeftCorner[0]) * (rightBottomCorner[0] - topLeftCorner[0]));
			lp.height = (int) Math.sqrt((rightBottomCorner[1] - topLeftCorner[1]) * (rightBottomCorner[1] - topLeftCorner[1]));

			lp.x = (int) topLeftCorner[0];
			lp.y = (int) topLeftCorner[1];
		}
		return lp;
	}

	private Animation getRoationAnimation(float pivotX, float pivotY) {
		// Zero duration with fillAfter holds the final 270° pose immediately.
		Animation rotateNow = new RotateAnimation(0, 270, pivotX, pivotY);
		rotateNow.setDuration(0);
		rotateNow.setRepeatCount(0);
		rotateNow.setRepeatMode(Animation.REVERSE);
		rotateNow.setFillAfter(true);
		return rotateNow;
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		// ignored; clicks are handled per annotation
	}

	@Override
	public void onClick(final View view) {
		// A click that ends a pinch is swallowed, and the flag is reset either way.
		if (!wasZooming) {
			final View innerView = view;
			view.setBackgroundDrawable(getListSelectorDrawable());
			if (isTap && onAnnotaionClickListener != null) {
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						// The listener receives the focusIdentifier from the last setBitmap, not
						// the clicked annotation's own uuid.
						onAnnotaionClickListener.onAnnotationClicked((MapAnnotation) innerView.getTag(), focusIdentifier);
					}
				});
			}
		}
		wasZooming = false;
	}

	/**
	 * sets the listener for annotation clicks.
	 * 
	 * @param onAnnotaionClickListener
	 *            listener
	 */
	public void setOnAnnotaionClickListener(OnAnnotationClickListener onAnnotaionClickListener) {
		this.onAnnotaionClickListener = onAnnotaionClickListener;
	}

	public void clear() {
		// Does nothing before the image view has been looked up.
		if (ivt != null) {
			ivt.clear();
		}
	}

	/**
	 * animate a zoom out
	 */
	public void zoomOut() {
		// Only the image view zooms here; annotation positions change only when
		// resizeAndReposition runs.
		ivt.zoomOut();
	}

	/**
	 * animate a zoom in
	 */
	public void zoomIn() {
		ivt.zoomIn();
	}
}
