/*
 * Wraps a single MenuItem, forwarding each getter and setter to it, while setters return the
 * wrapper so calls chain as ActionBarMenuItem. Action-view calls, show-as-action and the Compat or
 * Compact variants go through MenuItemCompat rather than the item directly. Icon setters either
 * run the icon through ColorUtils.combinationColorImage or decode and tint it with a chosen color.
 * Title setters wrap the text in a TypefaceSpan whenever the application's font style is not
 * "Default". The stored resources and context serve only these icon and title paths.
 */
package com.meldavo.actionbar;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.core.view.MenuItemCompat;

import com.meldavo.ApplicationManager;
import com.meldavo.utils.ColorUtils;
import com.meldavo.utils.Utils;
import com.meldavo.widget.TypefaceSpan;

public class ActionBarMenuItem implements MenuItem {

  /**
   * Wrapped item holding all state; several wrappers around one item therefore stay consistent.
   */
  private MenuItem menuItem;

  private Resources resources;

  private Context context;

  /**
   * Constructor.
   * @param menuItem menu item.
   * @param resources resources.
   * @param context context.
   */
  public ActionBarMenuItem(MenuItem menuItem, Resources resources, Context context) {
    this.menuItem = menuItem;
    this.resources = resources;
    this.context = context;
  }

  @Override
  public boolean collapseActionView() {
    // Collapse, expand and the expanded check all use MenuItemCompat so they agree with the action
    // view set through setActionView below.
    return MenuItemCompat.collapseActionView(menuItem);
  }

  @Override
  public boolean expandActionView() {
    return MenuItemCompat.expandActionView(menuItem);
  }

  @Override
  public ActionProvider getActionProvider() {
    return menuItem.getActionProvider();
  }

  public androidx.core.view.ActionProvider getActionProviderCompat() {
    return MenuItemCompat.getActionProvider(menuItem);
  }

  @Override
  public View getActionView() {
    return MenuItemCompat.getActionView(menuItem);
  }

  @Override
  public char getAlphabeticShortcut() {
    return menuItem.getAlphabeticShortcut();
  }

  @Override
  public int getGroupId() {
    return menuItem.getGroupId();
  }

  @Override
  public Drawable getIcon() {
    return menuItem.getIcon();
  }

  @Override
  public Intent getIntent() {
    return menuItem.getIntent();
  }

  @Override
  public int getItemId() {
    return menuItem.getItemId();
  }

  @Override
  public ContextMenu.ContextMenuInfo getMenuInfo() {
    return menuItem.getMenuInfo();
  }

  @Override
  public char getNumericShortcut() {
    return menuItem.getNumericShortcut();
  }

  @Override
  public int getOrder() {
    return menuItem.getOrder();
  }

  @Override
  public SubMenu getSubMenu() {
    return menuItem.getSubMenu();
  }

  @Override
  public CharSequence getTitle() {
    return menuItem.getTitle();
  }

  @Override
  public CharSequence getTitleCondensed() {
    return menuItem.getTitleCondensed();
  }

  @Override
  public boolean hasSubMenu() {
    return menuItem.hasSubMenu();
  }

  @Override
  public boolean isActionViewExpanded() {
    return MenuItemCompat.isActionViewExpanded(menuItem);
  }

  @Override
  public boolean isCheckable() {
    return menuItem.isCheckable();
  }

  @Override
  public boolean isChecked() {
    return menuItem.isChecked();
  }

  @Override
  public boolean isEnabled() {
    return menuItem.isEnabled();
  }

  @Override
  public boolean isVisible() {
    return menuItem.isVisible();
  }

  @Override
  public ActionBarMenuItem setActionProvider(ActionProvider actionProvider) {
    menuItem.setActionProvider(actionProvider);
    return this;
  }

  public ActionBarMenuItem setActionProviderCompact(
      androidx.core.view.ActionProvider actionProvider) {
    // Takes an androidx provider and goes through MenuItemCompat, while setActionProvider above
    // hands a platform provider to the item directly.
    MenuItemCompat.setActionProvider(menuItem, actionProvider);
    return this;
  }

  @Override
  public ActionBarMenuItem setActionView(View view) {
    MenuItemCompat.setActionView(menuItem, view);
    return this;
  }

  @Override
  public ActionBarMenuItem setActionView(int resId) {
    MenuItemCompat.setActionView(menuItem, resId);
    return this;
  }

  @Override
  public ActionBarMenuItem setAlphabeticShortcut(char alphaChar) {
    menuItem.setAlphabeticShortcut(alphaChar);
    return this;
  }

  @Override
  public ActionBarMenuItem setCheckable(boolean checkable) {
    menuItem.setCheckable(checkable);
    return this;
  }

  @Override
  public ActionBarMenuItem setChecked(boolean checked) {
    menuItem.setChecked(checked);
    return this;
  }

  @Override
  public ActionBarMenuItem setEnabled(boolean enabled) {
    menuItem.setEnabled(enabled);
    return this;
  }

  @Override
  public ActionBarMenuItem setIcon(Drawable icon) {
    // Icons set as a Drawable or a resource id both pass through ColorUtils.combinationColorImage;
    // only setIcon(int, int) skips it and applies its own tint.
    menuItem.setIcon(ColorUtils.combinationColorImage(icon));
    return this;
  }

  /**
   * Setting the icon, tinted with the given color.
   * @param iconResId id.
   * @param color color.
   * 
   * @return this item.
   */
  public ActionBarMenuItem setIcon(int iconResId, int color) {

    Bitmap bitmap = Utils.getDecodedBitmapFromResources(context, iconResId);
    // A new BitmapDrawable built with the stored resources takes their screen density and is a
    // private object, so the color filter below changes only this item's icon.
    Drawable drawable = new BitmapDrawable(resources, bitmap);
    // SRC_IN keeps the bitmap's alpha and replaces its colors with the given one, so for example
    // color 0xFFFFFFFF yields an all-white icon of the same shape.
    drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    
    menuItem.setIcon(drawable);
    
    return this;
  }

  @Override
  public ActionBarMenuItem setIcon(int iconRes) {
    menuItem.setIcon(ColorUtils.combinationColorImage(context, iconRes));
    return this;
  }

  @Override
  public ActionBarMenuItem setIntent(Intent intent) {
    menuItem.setIntent(intent);
    return this;
  }

  @Override
  public ActionBarMenuItem setNumericShortcut(char numericChar) {
    menuItem.setNumericShortcut(numericChar);
    return this;
  }

  @Override
  public ActionBarMenuItem setOnActionExpandListener(OnActionExpandListener listener) {
    menuItem.setOnActionExpandListener(listener);
    return this;
  }

  public ActionBarMenuItem setOnActionExpandListenerCompact(
      MenuItemCompat.OnActionExpandListener onActionExpandListener) {
    MenuItemCompat.setOnActionExpandListener(menuItem, onActionExpandListener);
    return this;
  }

  @Override
  public ActionBarMenuItem setOnMenuItemClickListener(OnMenuItemClickListener listener) {
    menuItem.setOnMenuItemClickListener(listener);
    return this;
  }

  @Override
  public ActionBarMenuItem setShortcut(char numericChar, char alphaChar) {
    menuItem.setShortcut(numericChar, alphaChar);
    return this;
  }

  @Override
  public void setShowAsAction(int actionEnum) {
    // The interface requires void here; setShowAsActionFlags below makes the same call but returns
    // this for chaining.
    MenuItemCompat.setShowAsAction(menuItem, actionEnum);
  }

  @Override
  public ActionBarMenuItem setShowAsActionFlags(int actionEnum) {
    MenuItemCompat.setShowAsAction(menuItem, actionEnum);
    return this;
  }

  @Override
  public ActionBarMenuItem setTitle(CharSequence title) {
    // The font style is read on every call, so a style change affects titles set afterwards but
    // not titles already on the item.
    String fontStyle = ApplicationManager.getInstance(context).getFontStyle();
    // With "Default" the plain title is stored; any other value is embedded in the font path, e.g.
    // "Bold" gives "fonts/normalBold.ttf".
    if (fontStyle.equals("Default")) {
      menuItem.setTitle(title);
    } else {
      SpannableString s = new SpannableString(title);
      // The span covers 0 to s.length() with SPAN_EXCLUSIVE_EXCLUSIVE, so the whole title uses the
      // font, but text later inserted at either edge would not.
      s.setSpan(new TypefaceSpan(context,
          "fonts/normal".concat(fontStyle).concat(".ttf")), 0, s.length(),
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      menuItem.setTitle(s);
    }
    return this;
  }

  @Override
  public ActionBarMenuItem setTitle(int title) {
    String fontStyle = ApplicationManager.getInstance(context).getFontStyle();
    if (fontStyle.equals("Default")) {
      // Here the resource id is forwarded so the item resolves the string itself; the styled
      // branch must resolve it first, through the context's resources, because a span needs actual
      // text.
      menuItem.setTitle(title);
    } else {
      SpannableString s = new SpannableString(context.getResources().getString(title));
      s.setSpan(new TypefaceSpan(context,
          "fonts/normal".concat(fontStyle).concat(".ttf")), 0, s.length(),
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      menuItem.setTitle(s);
    }
    return this;
  }

  @Override
  public ActionBarMenuItem setTitleCondensed(CharSequence title) {
    menuItem.setTitleCondensed(title);
    return this;
  }

  @Override
  public ActionBarMenuItem setVisible(boolean visible) {
    menuItem.setVisible(visible);
    return this;
  }
}
