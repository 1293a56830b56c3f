/*
 * Checks the discard path of CardStack: over an adapter of three names, with a listener that
 * records discards, discarding the top card reports its position and direction once and brings the
 * next item to the top.
 */
package com.meldavo.utils;

import static org.junit.Assert.assertEquals;

import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CardStackTest {

    @Test
    public void discardingTheTopCardReportsItAndShowsTheNextOne() {
        CardStack stack = new CardStack(RuntimeEnvironment.getApplication());
        stack.setAdapter(new ArrayAdapter<>(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1,
                Arrays.asList("anna", "ben", "carl")));
        final List<String> discarded = new ArrayList<>();
        // Each swipe callback returns true; only discarded calls are recorded, as
        // "position/direction".
        stack.setListener(new CardStack.CardEventListener() {
            public boolean swipeStart(int direction, float distance) { return true; }
            public boolean swipeContinue(int direction, float dx, float dy) { return true; }
            public boolean swipeEnd(int direction, float distance) { return true; }
            public void discarded(int position, int direction) { discarded.add(position + "/" + direction); }
            public void topCardTapped() { }
        });

        stack.discardTop(1);
        // Advances the main looper by one simulated second so that work the discard posts there
        // has run before the checks.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

        // One discard, of position 0 in direction 1, after which adapter index 1, "ben", is on
        // top.
        assertEquals(Arrays.asList("0/1"), discarded);
        assertEquals(1, stack.getCurrIndex());
        assertEquals("ben", stack.getCurrObject());
    }
}
