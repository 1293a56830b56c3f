/*
 * Keeps the "+" FloatingActionButton as the last child of the vertical layout; every other child
 * is a menu button whose visibility follows the expanded flag. A click on "+" toggles between
 * expand and collapse. Both walk all children and skip only the "+" button, so any child added by
 * other means is toggled too.
 */
package com.meldavo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Column of FloatingActionButtons above a "+" button: tapping "+" shows (expands) or hides
 * (collapses) the buttons added with addButton.
 */
public class FloatingActionsMenu extends LinearLayout {

    private final FloatingActionButton addButton;
    private boolean expanded;

    public FloatingActionsMenu(Context context) {
        this(context, null);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END | Gravity.BOTTOM);
        addButton = new FloatingActionButton(context);
        addButton.setTitle("+");
        addButton.setImageResource(android.R.drawable.ic_input_add);
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expanded) {
                    collapse();
                } else {
                    expand();
                }
            }
        });
        addView(addButton);
    }

    /** Adds a button above the others (hidden while collapsed). */
    public void addButton(FloatingActionButton button) {
        button.setVisibility(expanded ? VISIBLE : GONE);
        // Index getChildCount() - 1 inserts just before the "+" button, keeping "+" at the bottom;
        // with only "+" present the index is 0.
        addView(button, getChildCount() - 1);
    }

    public void removeAllExceptAddButton() {
        // Walks backwards so that each removal does not shift the indices still to be visited.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (getChildAt(i) != addButton) {
                removeViewAt(i);
            }
        }
    }

    public void expand() {
        setButtonsVisibility(VISIBLE);
        expanded = true;
    }

    public void collapse() {
        setButtonsVisibility(GONE);
        expanded = false;
    }

    private void setButtonsVisibility(int visibility) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != addButton) {
                child.setVisibility(visibility);
            }
        }
    }
}
