package com.meldavo.interfaces;

/**
 * Implemented by the activity hosting the title-bar ads: the fragments report the list scroll
 * direction so the ads bar can be shown (scrolling up) or hidden (scrolling down).
 */
public interface OnAdsTitleBarListener {
    void onUpScrolling();

    void onDownScrolling();
}
