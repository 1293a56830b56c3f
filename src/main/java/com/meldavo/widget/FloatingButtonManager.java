/*
 * Shows, fills or hides one floating actions menu according to the tag of the fragment on screen.
 * setButtonsForFragmentTagIfNeeded turns the tag into a menu type and stores it, and
 * resetButtonsForFragmentTag applies the stored type again. Type 0 makes the menu visible, clears
 * it down to its add button and adds one button per item in the current event's home
 * configuration. Type -1 hides the menu. Each button carries its menu item as its tag, and a tap
 * collapses the menu and opens the item's link through FragmentLauncher.
 */
package com.meldavo.widget;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.menu.MenuShortcutItem;
import com.meldavo.utils.MenuIconUtils;

import java.lang.reflect.Field;

/**
 * This class is used to manage the floating menu buttons in
 * a centralized way for all fragments.
 */
public class FloatingButtonManager {

    private FloatingActionsMenu floatingActionsMenu;
    private int mAddButtonColorNormal;
    private int mAddButtonColorPressed;

    /**
     * Starts at -1, so calling resetButtonsForFragmentTag before any tag has been set hides the
     * menu.
     */
    private int menuType = -1;

    public FloatingButtonManager(FloatingActionsMenu floatingActionsMenu, int mAddButtonColorNormal, int mAddButtonColorPressed) {
        this.floatingActionsMenu = floatingActionsMenu;
        this.mAddButtonColorNormal = mAddButtonColorNormal;
        this.mAddButtonColorPressed = mAddButtonColorPressed;
    }

    public void setButtonsForFragmentTagIfNeeded(String fragmentTag) {
        this.menuType = getMenuTypeForFragmentTag(fragmentTag);
        resetButtonsForFragmentTag();
    }

    public void resetButtonsForFragmentTag() {
        addButtonsForType(this.menuType);
    }

    private void addDefaultFloatingMenuButtons(final FloatingActionsMenu floatingActionsMenu) {
        try {
            // An exception from reading the configuration or from building a button ends the loop,
            // and any buttons already added stay in the menu.
            for (MenuShortcutItem menuItem : CurrentEventConfigurationProvider.getHomeJson()) {
                // Items whose location contains "home_screen" are added as home buttons. Null and
                // other locations give regular buttons.
                if (menuItem.getLocation() != null && menuItem.getLocation().contains("home_screen")) {
                    addButtonForMenuItem(floatingActionsMenu, menuItem, true);
                } else {
                    addButtonForMenuItem(floatingActionsMenu, menuItem, false);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addButtonForMenuItem(final FloatingActionsMenu floatingActionsMenu, MenuShortcutItem menuItem, boolean isHomeButton) {
        // Initialise the button, set its size and colors.
        final FloatingActionButton button = new FloatingActionButton(floatingActionsMenu.getContext());
        // Home buttons use size 0, all others size 1.
        button.setSize(isHomeButton ? 0 : 1);
        button.setColorNormal(mAddButtonColorNormal);
        button.setColorPressed(mAddButtonColorPressed);

        button.setTitle(menuItem.getTitle());

        // Initialise the drawables
        if (menuItem.getNormalImageFile() != null) {
            String drawableName = menuItem.getNormalImageFile();
            Drawable buttonDrawable = null;
            Field drawable = null;
            int dr = 0;
            try {
                // For example, "home.png" becomes "home" before MenuIconUtils maps it to a field
                // name. That name is then read as a static int field of R.drawable. If any step
                // fails, dr stays 0 and the button gets no icon.
                drawableName = MenuIconUtils.getIconFileName(drawableName.replace(".png", ""));
                drawable = R.drawable.class.getField(drawableName);
                dr = drawable.getInt(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (dr != 0) {
                buttonDrawable = ContextCompat.getDrawable(floatingActionsMenu.getContext(), dr);
            }
            if (buttonDrawable != null) {
                // SRC_IN keeps the icon's shape but paints every visible pixel white.
                buttonDrawable.setColorFilter(floatingActionsMenu.getContext().getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                button.setIconDrawable(buttonDrawable);
            }
        }

        // Add the button in the floatingActionsMenu
        button.setTag(menuItem);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                floatingActionsMenu.collapse();
                // The item is read back from the tag set above rather than from the enclosing
                // method's variable.
                MenuShortcutItem item = (MenuShortcutItem) v.getTag();

                // Every "home_screen" item opens the same fixed home collection link, whatever the
                // rest of its location says. Other items open their own location.
                if (item.getLocation() != null && item.getLocation().contains("home_screen")) {
                    // The view's context is cast to FragmentActivity, so the menu must sit in one
                    // or the cast throws.
                    FragmentLauncher.handleMeglink((FragmentActivity) v.getContext(),
                            item.getTitle(),
                            "meglink://home_screen/collection",
                            0, null);
                } else {
                    FragmentLauncher.handleMeglink((FragmentActivity) v.getContext(),
                            item.getTitle(),
                            item.getLocation(),
                            0, null);
                }
            }
        });
        floatingActionsMenu.addButton(button);
    }

    private void addButtonsForType(int menuType) {
        if (menuType != -1) {
            floatingActionsMenu.setVisibility(View.VISIBLE);
            // Clearing first keeps repeated calls, such as one per fragment change, from stacking
            // duplicate buttons.
            floatingActionsMenu.removeAllExceptAddButton();
            addDefaultFloatingMenuButtons(floatingActionsMenu);
        } else {
            floatingActionsMenu.setVisibility(View.GONE);
        }
    }

    private int getMenuTypeForFragmentTag(String fragmentTag) {
        // A null tag counts as type 0, so the menu is shown.
        if (fragmentTag == null) {
            return 0;
        }

        // Matching is by substring anywhere in the tag. Since every excluded pattern returns -1,
        // the order of these checks does not change the result.
        if (fragmentTag.contains("/surveys/")) {
            return -1;
        }

        if (fragmentTag.contains("/match_making/")) {
            return -1;
        }

        if (fragmentTag.contains("/create_meeting")) {
            return -1;
        }

        if (fragmentTag.contains("/edit_profile")) {
            return -1;
        }

        if (fragmentTag.contains("/conversation")) {
            return -1;
        }
        return 0;
    }
}
