/*
 * Shows at most three adapter views at once, from currentIndex downward. Each lower card is
 * shifted by stackMargin and narrowed by 3% per level. loadCards rebuilds this set from scratch
 * and runs after every adapter, data, margin or index change. Views are cached by position in
 * cardViews so a card keeps its view as it rises; the cache is cleared when the adapter or its
 * data changes. A touch is intercepted only after it moves past the touch slop. The top card then
 * follows the finger and, on release, is either thrown out through discardTop or animated back to
 * rest.
 */
package com.meldavo.utils;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

/**
 * A stack of cards (views of an ArrayAdapter, first item on top) that the user swipes away.
 * Dragging the top card reports swipeStart/swipeContinue; on release swipeEnd(direction,
 * distance) decides: true throws the card out in that direction (then discarded(position,
 * direction) is called), false brings it back. A touch without a drag is topCardTapped().
 * Directions are the quadrant the card is dragged to: 0 up-left, 1 up-right, 2 down-left,
 * 3 down-right.
 */
public class CardStack extends FrameLayout {

    /**
     * The return values of swipeStart and swipeContinue are not read here; only swipeEnd's result
     * decides whether a card is discarded.
     */
    public interface CardEventListener {
        boolean swipeStart(int direction, float distance);

        boolean swipeContinue(int direction, float distanceX, float distanceY);

        boolean swipeEnd(int direction, float distance);

        void discarded(int position, int direction);

        void topCardTapped();
    }

    /**
     * Number of adapter positions, starting at currentIndex, that have views in the frame.
     */
    private static final int VISIBLE_CARDS = 3;
    private static final int ANIMATION_DURATION = 250;

    private ArrayAdapter<?> adapter;
    private CardEventListener listener;
    /**
     * Default offset between stacked cards, in px.
     */
    private int stackMargin = 20;
    /**
     * Advances by one for each discarded card and is reset to 0 only by setAdapter.
     */
    private int currentIndex;
    private View topCard;
    private float downX;
    private float downY;
    private boolean dragging;
    private final int touchSlop;

    /** Card views by adapter position: a card keeps the view it was bound to while it moves up the stack. */
    private final SparseArray<View> cardViews = new SparseArray<View>();

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Cached views are dropped so every card is rebuilt from the new data, while
            // currentIndex keeps its place.
            cardViews.clear();
            loadCards();
        }

        @Override
        public void onInvalidated() {
            cardViews.clear();
            loadCards();
        }
    };

    public CardStack(Context context) {
        this(context, null);
    }

    public CardStack(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(ArrayAdapter<?> adapter) {
        // The old adapter is unregistered so its data changes no longer reload this stack.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        currentIndex = 0;
        cardViews.clear();
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        loadCards();
    }

    public void setListener(CardEventListener listener) {
        this.listener = listener;
    }

    /** Offset (px) between a card and the one under it; negative values shift lower cards up. */
    public void setStackMargin(int margin) {
        stackMargin = margin;
        loadCards();
    }

    /** Adapter position of the card on top. */
    public int getCurrIndex() {
        return currentIndex;
    }

    /** Adapter item of the card on top, or null when every card is gone. */
    public Object getCurrObject() {
        // currentIndex reaches the count once the last card has been discarded.
        if (adapter == null || currentIndex >= adapter.getCount()) {
            return null;
        }
        return adapter.getItem(currentIndex);
    }

    /** Throws the top card out in the given direction (as if swiped). */
    public void discardTop(final int direction) {
        if (topCard == null) {
            return;
        }
        final View card = topCard;
        // topCard is cleared at once, so a second discardTop or a touch during the animation does
        // nothing.
        topCard = null;
        // Moving 1.5 widths sideways takes the card off screen. With width 400 and height 600,
        // direction 1 gives dx 600 and dy -200.
        float dx = (direction == 0 || direction == 2) ? -getWidth() * 1.5f : getWidth() * 1.5f;
        float dy = (direction == 0 || direction == 1) ? -getHeight() / 3f : getHeight() / 3f;
        card.animate().translationX(dx).translationY(dy).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                // The position is captured before the increment, so discarded reports the card
                // that was thrown, not the new top card.
                int position = currentIndex;
                currentIndex++;
                removeView(card);
                // Rebuilding after currentIndex moves brings the next card to the top and adds a
                // new card at the bottom if one exists.
                loadCards();
                if (listener != null) {
                    listener.discarded(position, direction);
                }
            }
        }).start();
    }

    private void loadCards() {
        removeAllViews();
        topCard = null;
        if (adapter == null) {
            return;
        }
        // With 5 items and currentIndex 3, last = min(5, 6) - 1 = 4, so two cards are shown. When
        // currentIndex is at or past the count, no card is added and topCard stays null.
        int last = Math.min(adapter.getCount(), currentIndex + VISIBLE_CARDS) - 1;
        // Lower cards first so that the current card ends up on top.
        for (int position = last; position >= currentIndex; position--) {
            View card = cardViews.get(position);
            if (card == null) {
                card = adapter.getView(position, null, this);
                cardViews.put(position, card);
            }
            // Depth 0 is the top card: no shift and full width. Depth 2 with margin 20 is shifted
            // 40 px and scaled to 0.94.
            int depth = position - currentIndex;
            card.setTranslationY(depth * stackMargin);
            card.setScaleX(1f - depth * 0.03f);
            // A view that already has FrameLayout params keeps them; any other view is added to
            // fill the stack.
            if (card.getLayoutParams() instanceof LayoutParams) {
                addView(card);
            } else {
                addView(card, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
            // Because the loop counts down, the last assignment is the card at currentIndex, which
            // is also added last and so drawn on top.
            topCard = card;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (topCard == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The down point is recorded here because onTouchEvent does not receive the DOWN
                // when a card's child handles it.
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                // Returning true takes the rest of the gesture from the card's children once the
                // finger has moved past the slop.
                return Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (topCard == null) {
            return false;
        }
        // Offsets are measured from the down point, so the card follows the finger's total
        // movement.
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        // The direction is recomputed from the total offset on every event, so it can change
        // during a drag.
        int direction = getDirection(dx, dy);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                    if (listener != null) {
                        listener.swipeStart(direction, (float) Math.hypot(dx, dy));
                    }
                }
                if (dragging) {
                    topCard.setTranslationX(dx);
                    topCard.setTranslationY(dy);
                    // The tilt grows with the horizontal offset: dx 80 px rotates the card 2
                    // degrees.
                    topCard.setRotation(dx / 40f);
                    if (listener != null) {
                        listener.swipeContinue(direction, dx, dy);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                // A release that never passed the slop counts as a tap, and the card is not moved.
                if (!dragging) {
                    if (listener != null) {
                        listener.topCardTapped();
                    }
                    return true;
                }
                dragging = false;
                if (listener != null && listener.swipeEnd(direction, (float) Math.hypot(dx, dy))) {
                    discardTop(direction);
                } else {
                    // With no listener, or when swipeEnd returns false, the card animates back to
                    // its resting place.
                    topCard.animate().translationX(0).translationY(0).rotation(0).setDuration(ANIMATION_DURATION).start();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // A cancelled gesture always returns the card and never discards it.
                topCard.animate().translationX(0).translationY(0).rotation(0).setDuration(ANIMATION_DURATION).start();
                return true;
            default:
                return true;
        }
    }

    private static int getDirection(float dx, float dy) {
        // Zero offsets count as right and down, so dx = 0 and dy = 0 give direction 3.
        boolean right = dx >= 0;
        boolean down = dy >= 0;
        if (!down) {
            return right ? 1 : 0;
        }
        return right ? 3 : 2;
    }
}
