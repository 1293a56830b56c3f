package com.meldavo.menu;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import androidx.core.content.ContextCompat;

import com.meldavo.R;
import com.meldavo.utils.Utils;

/**
 * Shortcut data as parsed from JSON. All fields are set once in the constructor.
 */
public class MenuShortcutItem {

    private String uuid;
    private String title;
    private String location;
    private String style;
    private String normalImageFile;
    private String highlightedImageFile;

    public MenuShortcutItem(String uuid, String title, String location, String style, String normalImageFile, String highlightedImageFile) {
        this.uuid = uuid;
        this.title = title;
        this.location = location;
        this.style = style;
        this.normalImageFile = normalImageFile;
        this.highlightedImageFile = highlightedImageFile;
    }

    public String getUuid() {
        return uuid;
    }

    public String getTitle() {
        return title;
    }

    public String getLocation() {
        return location;
    }

    public String getStyle() {
        return style;
    }

    public String getNormalImageFile() {
        return normalImageFile;
    }

    public String getHighlightedImageFile() {
        return highlightedImageFile;
    }

    /**
     * Resolves the image as an R.drawable field named after the file without ".png". The result is
     * decoded from resourceId; if the field lookup throws, an empty drawable is returned instead.
     */
    public Drawable getShortcutNormalDrawable(Context context) {
        String fileName = getNormalImageFile();
        int resourceId = 0;


        StateListDrawable stateListDrawable = new StateListDrawable();

        try {
            String fileNameFiltered = fileName.replace(".png", "");
            // The field is static, so getInt needs no instance and accepts null.
            resourceId = R.drawable.class.getField(fileNameFiltered).getInt(null);
            stateListDrawable.addState(new int[]{-android.R.attr.state_window_focused}, ContextCompat.getDrawable(context,resourceId));

        } catch (Exception e) {
            e.printStackTrace();
            return stateListDrawable;
        }

        return new BitmapDrawable(context.getResources(), Utils.getDecodedBitmapFromResources(context, resourceId));
    }

}
