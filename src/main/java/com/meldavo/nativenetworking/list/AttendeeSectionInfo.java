/*
 * Describes one row of a sectioned attendee list: its original and decoded positions, view type,
 * section label and index, top count, and a cursor over the section's child rows. The decoded
 * position picks which child row the cursor is moved to, and clear resets every number to -1 and
 * both references to null so an instance can be reused.
 */
package com.meldavo.nativenetworking.list;

import android.database.Cursor;

@Deprecated
public class AttendeeSectionInfo {

    private int originalPosition;
    private Cursor childCursor;
    private int decodedPosition;
    private int viewType;
    private String sectionLabel;
    private int topCount;
    private int sectionIndex;

    protected AttendeeSectionInfo() {}

    @Override
    public AttendeeSectionInfo clone() {
        try {
            super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        final AttendeeSectionInfo sectionInfo = new AttendeeSectionInfo();
        sectionInfo.setChildCursor(childCursor);
        sectionInfo.setOriginalPosition(originalPosition);
        sectionInfo.setDecodedPosition(decodedPosition);
        sectionInfo.setViewType(viewType);
        sectionInfo.setSectionLabel(sectionLabel);
        sectionInfo.setTopCount(topCount);
        sectionInfo.setSectionIndex(sectionIndex);
        return sectionInfo;
    }

    public Cursor getChildCursor() {
        // The decoded position is 1-based and values of 0 or below mean the row is not a child, so
        // null is returned. For example, a decoded position of 3 moves the cursor to row 2, which
        // needs a count of at least 3.
        if (childCursor != null && getDecodedPosition() > 0) {
            if (!childCursor.isClosed() && childCursor.getCount() > getDecodedPosition() - 1) {
                childCursor.moveToPosition(getDecodedPosition() - 1);
                // Returns the shared cursor after moving it, not a separate copy.
                return childCursor;
            }
        }
        return null;
    }

    public int getChildCount() {
        // A missing or closed cursor counts as having no children.
        if (childCursor != null && !childCursor.isClosed()) {
            return childCursor.getCount();
        }
        return 0;
    }

    public void clear() {
        setDecodedPosition(-1);
        setOriginalPosition(-1);
        setChildCursor(null);
        setViewType(-1);
        setSectionLabel(null);
        setTopCount(-1);
        setSectionIndex(-1);
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public String getSectionLabel() {
        return sectionLabel;
    }

    public void setSectionLabel(String sectionLabel) {
        this.sectionLabel = sectionLabel;
    }

    public int getTopCount() {
        return topCount;
    }

    public void setTopCount(int topCount) {
        this.topCount = topCount;
    }

    public int getDecodedPosition() {
        return decodedPosition;
    }

    public void setDecodedPosition(int decodedPosition) {
        this.decodedPosition = decodedPosition;
    }

    public int getOriginalPosition() {
        return originalPosition;
    }

    public void setOriginalPosition(int originalPosition) {
        this.originalPosition = originalPosition;
    }

    public void setChildCursor(Cursor childCursor) {
        this.childCursor = childCursor;
    }

    public int getSectionIndex() {
        return sectionIndex;
    }

    public void setSectionIndex(int sectionIndex) {
        this.sectionIndex = sectionIndex;
    }
}
