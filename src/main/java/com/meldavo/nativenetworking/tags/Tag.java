/*
 * Immutable tag label carrying display colors and a text size, ordered by a locale-aware collation
 * of the titles.
 */
package com.meldavo.nativenetworking.tags;

import androidx.annotation.NonNull;

import com.meldavo.MultiEventsApplication;

import java.text.Collator;

public class Tag implements Comparable<Tag> {

    private int backgroundColor;
    private int textColor;
    private String title;
    private int textSize;

    /**
     * The default style is a black background, white text and size 14.
     */
    public Tag(String title) {
        this.title = title;
        this.backgroundColor = 0xFF000000; // black
        this.textColor = 0xFFFFFFFF; // white
        this.textSize = 14;
    }

    public Tag(String title, int backgroundColor, int textColor, int textSize) {
        this.title = title;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.textSize= textSize;
    }

    public String getTitle(){
        return title;
    }

    public int getBackgroundColor(){
        return backgroundColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getTextSize() {
        return textSize;
    }

    @Override
    public int compareTo(@NonNull Tag anotherTag) {
        // A collator is built for each comparison from the app's current locale; SECONDARY
        // strength ignores case but keeps accents, so "Apple" and "apple" compare equal while
        // "resume" and "résumé" do not.
        Collator c = Collator.getInstance(MultiEventsApplication.getAppContext().getResources().getConfiguration().locale);
        c.setStrength(Collator.SECONDARY);
        return c.compare(this.getTitle(), anotherTag.getTitle());
    }

}
