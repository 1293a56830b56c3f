/*
 * Turns raw touches on a RecyclerView into row taps and long presses for a ClickListener. Each
 * touch passes through onInterceptTouchEvent, which lazily builds one GestureDetector, feeds it
 * the event and reports a tap when the detector signals a finished single tap over a row. Long
 * presses are reported from the detector's own callback, using the RecyclerView last seen.
 */
package com.meldavo.favorites;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports taps and long presses on the rows of "My Day". The row under the finger is looked up
 * from the RecyclerView the touch arrives on, so the listener may be built before the view exists.
 */
public class MyDayRecyclerViewTouchListener implements RecyclerView.OnItemTouchListener {

    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    private final ClickListener clickListener;
    private GestureDetector gestureDetector;
    private RecyclerView recyclerView;

    public MyDayRecyclerViewTouchListener(Context context, RecyclerView recyclerView, ClickListener clickListener) {
        this.clickListener = clickListener;
        this.recyclerView = recyclerView;
    }

    private GestureDetector getGestureDetector(RecyclerView rv) {
        // Updated on every call because onLongPress reads this field, not the view the detector
        // was built with.
        recyclerView = rv;
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(rv.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes onTouchEvent return true for the up event of a tap,
                    // which is what triggers onClick.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        // The position is NO_POSITION (-1) when the row has no adapter position
                        // yet.
                        clickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }
        return gestureDetector;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        if (getGestureDetector(rv).onTouchEvent(e) && child != null && clickListener != null) {
            clickListener.onClick(child, rv.getChildAdapterPosition(child));
        }
        // False leaves every event with the RecyclerView, so scrolling and row views still work.
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
