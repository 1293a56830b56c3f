package com.meldavo.menu;

import java.util.ArrayList;

/**
 * One menu group: header flags plus its ordered shortcut items.
 */
public class MenuSection {

    private String uuid;
    private String title;
    private boolean expandable;
    private boolean expanded;
    private boolean headerVisible;
    private ArrayList<MenuShortcutItem> menuItems;

    public MenuSection(String uuid, String title, boolean isExpandable, boolean isOpen, boolean isHeaderVisible) {
        this.uuid = uuid;
        this.title = title;
        this.expandable = isExpandable;
        this.expanded = isOpen;
        this.headerVisible = isHeaderVisible;
        this.menuItems = new ArrayList<>();
    }

    public String getUuid() {
        return uuid;
    }

    public String getTitle() {
        return title;
    }

    public boolean isExpandable() {
        return expandable;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isHeaderVisible() {
        return headerVisible;
    }

    /**
     * Does nothing for non-expandable sections, so they keep their initial expanded value.
     */
    public void toggleExpanded(){
        if (expandable){
            expanded=!expanded;
        }
    }

    /**
     * Returns the live list, so changes to it are visible to the adapter.
     */
    public ArrayList<MenuShortcutItem> getMenuItems(){
        return menuItems;
    }

    public void addMenuItem(MenuShortcutItem menuItem){
        menuItems.add(menuItem);
    }

    /**
     * Skips items already present. MenuShortcutItem does not override equals, so this compares
     * identity, not content.
     */
    public void addItems(ArrayList<MenuShortcutItem> items) {
        for (MenuShortcutItem item: items){
            if (!menuItems.contains(item)){
                menuItems.add(item);
            }
        }
    }
}
