/*
 * Wraps an Android Menu so that items created through any of the four add overloads come back as
 * ActionBarMenuItem wrappers carrying the resources and context they need for icons and titles.
 * Every other Menu call, including sub-menu creation, lookup and removal, is forwarded unchanged
 * to the wrapped menu. As a result, items obtained from findItem or getItem are the underlying
 * platform items rather than wrappers.
 */
package com.meldavo.actionbar;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

public class ActionBarMenu implements Menu {

  /**
   * Underlying menu that owns every item; the wrapper keeps no item state of its own.
   */
  private Menu menu;

  /**
   * Resources and context are not used by the menu itself; they are only passed to each
   * ActionBarMenuItem created by add so its icon and title setters can load bitmaps and fonts.
   */
  private Resources resources;

  private Context context;

  /**
   * Constructor.
   * @param menu menu.
   * @param resources resources.
   * @param context context.
   */
  public ActionBarMenu(Menu menu, Resources resources, Context context) {
    this.menu = menu;
    this.resources = resources;
    this.context = context;
  }

  @Override
  public ActionBarMenuItem add(CharSequence title) {
    MenuItem item = menu.add(title);
    // A new wrapper is built on every call unless the menu already returned one, which is handed
    // back as is to avoid wrapping a wrapper.
    if (item instanceof ActionBarMenuItem) {
      return ((ActionBarMenuItem) item);
    } else {
      return new ActionBarMenuItem(item, resources, context);
    }
  }

  @Override
  public ActionBarMenuItem add(int titleRes) {
    MenuItem item = menu.add(titleRes);
    if (item instanceof ActionBarMenuItem) {
      return ((ActionBarMenuItem) item);
    } else {
      return new ActionBarMenuItem(item, resources, context);
    }
  }

  @Override
  public ActionBarMenuItem add(int groupId, int itemId, int order, CharSequence title) {
    // groupId, itemId and order go straight to the wrapped menu, so findItem(itemId) later returns
    // the platform item, not this wrapper.
    MenuItem item = menu.add(groupId, itemId, order, title);
    if (item instanceof ActionBarMenuItem) {
      return ((ActionBarMenuItem) item);
    } else {
      return new ActionBarMenuItem(item, resources, context);
    }
  }

  @Override
  public ActionBarMenuItem add(int groupId, int itemId, int order, int titleRes) {
    MenuItem item = menu.add(groupId, itemId, order, titleRes);
    if (item instanceof ActionBarMenuItem) {
      return ((ActionBarMenuItem) item);
    } else {
      return new ActionBarMenuItem(item, resources, context);
    }
  }

  @Override
  public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller,
      Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems) {
    return menu.addIntentOptions(groupId, itemId, order, caller, specifics, intent, flags, 
        outSpecificItems);
  }

  /**
   * Sub-menus are not wrapped: items added to the returned SubMenu do not get the icon or title
   * handling of ActionBarMenuItem.
   */
  @Override
  public SubMenu addSubMenu(CharSequence title) {
    return menu.addSubMenu(title);
  }

  @Override
  public SubMenu addSubMenu(int titleRes) {
    return menu.addSubMenu(titleRes);
  }

  @Override
  public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
    return menu.addSubMenu(groupId, itemId, order, title);
  }

  @Override
  public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
    return menu.addSubMenu(groupId, itemId, order, titleRes);
  }

  @Override
  public void clear() {
    menu.clear();
  }

  @Override
  public void close() {
    menu.close();
  }

  @Override
  public MenuItem findItem(int id) {
    return menu.findItem(id);
  }

  @Override
  public MenuItem getItem(int index) {
    return menu.getItem(index);
  }

  @Override
  public boolean hasVisibleItems() {
    return menu.hasVisibleItems();
  }

  @Override
  public boolean isShortcutKey(int keyCode, KeyEvent event) {
    return menu.isShortcutKey(keyCode, event);
  }

  @Override
  public boolean performIdentifierAction(int id, int flags) {
    return menu.performIdentifierAction(id, flags);
  }

  @Override
  public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
    return menu.performShortcut(keyCode, event, flags);
  }

  @Override
  public void removeGroup(int groupId) {
    menu.removeGroup(groupId);
  }

  @Override
  public void removeItem(int id) {
    menu.removeItem(id);
  }

  @Override
  public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
    menu.setGroupCheckable(group, checkable, exclusive);
  }

  @Override
  public void setGroupEnabled(int id, boolean checkable) {
    // The boolean is forwarded as the enabled state of every item in the group.
    menu.setGroupEnabled(id, checkable);
  }

  @Override
  public void setGroupVisible(int id, boolean checkable) {
    menu.setGroupVisible(id, checkable);
  }

  @Override
  public void setQwertyMode(boolean isQwerty) {
    menu.setQwertyMode(isQwerty);
  }

  @Override
  public int size() {
    return menu.size();
  }
}
