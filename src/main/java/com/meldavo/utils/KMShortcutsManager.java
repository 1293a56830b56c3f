/*
 * Keeps one shared controller for a bar of up to five shortcut views. It binds them to menu items
 * from the current event configuration, styles each as default, pressed or selected, draws
 * separator lines between them and shows favorites and notes counts as badges.
 * setShortcutsLayoutView must come before customizeKMShortcutViews, which looks the views up by
 * generated ids, tags them and registers this object for their touch and click events. A click
 * selects the shortcut by its meglink, restyles every registered view, hides the lines beside the
 * selection and opens the target through FragmentLauncher. The activity is held weakly, and most
 * methods return early once it is gone.
 */
package com.meldavo.utils;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.favorites.NotesManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.map.MapUtils;
import com.meldavo.menu.MenuShortcutItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class KMShortcutsManager implements View.OnTouchListener, View.OnClickListener {
	/**
	 * Views keyed by meglink; a later view with the same meglink replaces the earlier one, and the
	 * map is emptied only by clearShortcutViews.
	 */
	private HashMap<String, View> shortcutViews = new HashMap<String, View>();
	private WeakReference<Activity> weakActivity;
	private View shortcutsLayoutView;
	/**
	 * One instance shared by every caller of getInstance, created on the first call.
	 */
	private static KMShortcutsManager sharedInstance;
	/**
	 * Set by setShortcutSelected to the view whose meglink matches; onTouch compares against it by
	 * identity.
	 */
	private View shortcutViewSelected = null;
	private String shortcutMeglinkSelected;
	/**
	 * Badge targets, each recorded by customizeFavoritesShortcuts; while one is null, its refresh
	 * method does nothing.
	 */
	private View shortcutFavoritesOnlyView;
	private View shortcutNotesOnlyView;
	private View shortcutFavoritesAndNotesView;
	private View shortcutFavoritesView;
	
	/**
	 * Each call points the shared instance at the given activity, so resources and view lookups
	 * use the most recent caller's activity.
	 */
	public static KMShortcutsManager getInstance(Activity context) {
		if (sharedInstance == null){
			sharedInstance = new KMShortcutsManager(context);
		}else{
			sharedInstance.setContext(context);
		}
		return sharedInstance;
	}

	private KMShortcutsManager(Activity context) {
		setContext(context);
	}
	
	public void setContext(Activity context){
		weakActivity =  new WeakReference<Activity>(context);
	}
	
	public void showShortcutsBar() {
		if (weakActivity.get() == null){
			return;
		}
		weakActivity.get().findViewById(R.id.shortcutsBarShadow).setVisibility(View.VISIBLE);
		weakActivity.get().findViewById(R.id.shortcutsBar).setVisibility(View.VISIBLE);
	}
	
	public void hideShortcutsBar() {
		if (weakActivity.get() == null){
			return;
		}
		weakActivity.get().findViewById(R.id.shortcutsBarShadow).setVisibility(View.GONE);
		weakActivity.get().findViewById(R.id.shortcutsBar).setVisibility(View.GONE);
	}
	
	public void setShortcutsLayoutView(View shortcutsLayoutView){
		this.shortcutsLayoutView = shortcutsLayoutView;
	}
	
	public void addShortcutView(View shortcutView, String meglink){
		shortcutViews.put(meglink, shortcutView);
	}
	
	public void setShortcutFavoritesOnlyView(View shortcutFavoritesOnlyView){
		this.shortcutFavoritesOnlyView = shortcutFavoritesOnlyView;
	}
	
	public void setShortcutNotesOnlyView(View shortcutNotesOnlyView){
		this.shortcutNotesOnlyView = shortcutNotesOnlyView;
	}
	
	public void setShortcutFavoritesAndNotesView(View shortcutFavoritesAndNotesView){
		this.shortcutFavoritesAndNotesView = shortcutFavoritesAndNotesView;
	}
	
	public void setShortcutFavoritesView(View shortcutFavoritesView){
		this.shortcutFavoritesView = shortcutFavoritesView;
	}
	
	public void setShortcutViewSelected(View shortcutViewSelected){
		this.shortcutViewSelected = shortcutViewSelected;
	}
	
	public View getShortcutViewSelected(){
		return shortcutViewSelected;
	}
	
	public void setShortcutMeglinkSelected(String shortcutMeglinkSelected){
		this.shortcutMeglinkSelected = shortcutMeglinkSelected;
	}
	
	public String getShortcutMeglinkSelected(){
		return shortcutMeglinkSelected;
	}
	
	/**
	 * True when both are non-null and equal, or when they differ only in letter case and the
	 * action taken from selectedMeglink is "collection", compared ignoring case.
	 */
	public boolean isKMMeglinkSelected(String meglink, String selectedMeglink) {
		final boolean isSpecialMeglink = meglink != null
				&& meglink.equalsIgnoreCase(selectedMeglink);
		final String menuType = MeglinkUtils
				.getActionFromMeglink(selectedMeglink);
		final boolean isCollectionMeglink = menuType.equalsIgnoreCase("collection");
		return selectedMeglink != null
				&& meglink != null
				&& (meglink.equals(selectedMeglink) || (isSpecialMeglink && isCollectionMeglink));
	}
	
	/**
	 * Order matters: all lines are shown first, then the loop finds the selection, and only then
	 * are the lines next to it hidden. Hiding before the loop would see the reset null selection
	 * and hide nothing. If no registered meglink matches, every view gets the default state and
	 * the selection stays null.
	 */
	public void setShortcutSelected(String meglink){
		setShortcutMeglinkSelected(meglink);
		setShortcutViewSelected(null);
		
		showKMShortcutLines();
		refreshKMShortcutsBarFavoritesItem();
		
		if (shortcutViews.size() > 0){
			final Iterator<Map.Entry<String, View>> iterator = shortcutViews.entrySet().iterator();
			while (iterator.hasNext()) {
				final Map.Entry<String, View> shortcut = iterator.next();
				final String shortcutKey = shortcut.getKey();
				final View shortcutValue = shortcut.getValue();
				final boolean isMeglinkSelected = isKMMeglinkSelected( shortcutKey, meglink);
				if (isMeglinkSelected){
					setShortcutViewSelected(shortcutValue);
					setShortcutSelectedState(shortcutValue);
				}else{
					setShortcutDefaultState(shortcutValue);
				}
			}
		}
		
		hideKMShortcutLines();
	
		// Sends the menu-refresh broadcast after the selection has changed.
		FragmentUtils.sendRefreshMenuBroadcast(weakActivity.get());
	}
	
	/**
	 * Returns at most the first five configured items; for example, seven items yield items 0 to
	 * 4. If the provider throws before returning, the initial empty list is returned.
	 */
	public ArrayList<MenuShortcutItem> getShortcuts(){
		ArrayList<MenuShortcutItem> shortcuts = new ArrayList<MenuShortcutItem>();
		try {
			shortcuts = CurrentEventConfigurationProvider.getHomeJson();
			if (shortcuts.size() > 5){
				List<MenuShortcutItem> items = shortcuts.subList(0, 5);
				shortcuts = new ArrayList<MenuShortcutItem>(items.size());
				shortcuts.addAll(items);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return shortcuts;
	}
	
	public void customizeKMShortcutViews(){
		try {
			// Item i is bound to the view with id "shortcut" plus i, so the layout needs ids
			// shortcut0 to shortcut4 to cover up to five items.
			ArrayList<MenuShortcutItem> shortcuts = getShortcuts();
			for (int i = 0; i < shortcuts.size(); i++) {
				MenuShortcutItem menuItem = shortcuts.get(i);
				customizeKMShortcut(menuItem, i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void customizeKMShortcut(MenuShortcutItem shortcut, int index){
		if (weakActivity.get() == null){
			return;
		}
		final String meglink = shortcut.getLocation();
		
		// Resolves the id by its name at run time, for example "shortcut2" for index 2, inside the
		// layout view that was set earlier.
		int shortcutRefId = weakActivity.get().getResources().getIdentifier("shortcut" + index, "id", weakActivity.get().getPackageName());
		final View shortcutView = shortcutsLayoutView.findViewById(shortcutRefId);
		// The item goes in the default tag, where configureShortcutIcon, configureShortcutText,
		// hideKMShortcutLines and onClick read it back; the index goes under R.id.shortcut.
		shortcutView.setTag(shortcut);
		shortcutView.setTag(R.id.shortcut, index);
		shortcutView.setOnTouchListener(this);
		shortcutView.setOnClickListener(this);
		shortcutView.setVisibility(View.VISIBLE);
		
		// Line i comes before shortcut i, so shortcut 0 has none; lines are shown here only while
		// nothing is selected.
		if (index != 0 && getShortcutViewSelected() == null){
			customizeShortcutLine(index, View.VISIBLE);
		}
		
		final String style = shortcut.getStyle();
		customizeFavoritesShortcuts(shortcutView, style, meglink);
		
		// Registered under its meglink so setShortcutSelected can match it later.
		addShortcutView(shortcutView, meglink);
		
		final int shortcutViewColor = weakActivity.get().getResources().getColor(R.color.km_shortcuts_font_color_normal); 
		int shortcutViewTransparentColor = ColorUtils.getColorWithAlpha(shortcutViewColor, 0.85f);
		// When a selection exists, colouring is left to setShortcutSelected and the state methods.
		if (getShortcutViewSelected() == null){
			configureShortcutIcon(shortcutView, shortcutViewTransparentColor);
			configureShortcutText(shortcutView, shortcutViewTransparentColor);
		}
	}
 
	/**
	 * Two layers: the black background colour passed through getColorWithAlpha with 0.35, then the
	 * event primary colour with 0.05 drawn over it.
	 */
	public Drawable getDefautlShortcutBackground(){
		if (weakActivity.get() == null) {
			return null;
		}
		int backgrondDefaultColor = weakActivity.get().getResources().getColor(R.color.km_shortcuts_black_background_color_normal); 
		int backgroundColor = ColorUtils.getColorWithAlpha(backgrondDefaultColor, 0.35f);
		ColorDrawable backgroundColorDrawable = new ColorDrawable(backgroundColor);
		ColorDrawable backgroundColorDrawable2 = new ColorDrawable(ColorUtils.getColorWithAlpha(CurrentEventConfigurationProvider.getEventPrimaryColor(), 0.05f));
		Drawable[] layers = new Drawable[2];
		layers[0] = backgroundColorDrawable;
		layers[1] = backgroundColorDrawable2;
		LayerDrawable layerDrawable = new LayerDrawable(layers);
		return layerDrawable;
	}
	
	/**
	 * Default look: icon and title in the normal font colour with factor 0.85, a transparent
	 * background, and white badge text on an oval in the event primary colour.
	 */
	public void setShortcutDefaultState(final View shortcutView) {
		if (weakActivity.get() == null){
			return;
		}
		int favoritesAndNotesItemColor = weakActivity.get().getResources().getColor(R.color.km_shortcuts_font_color_normal); 
		favoritesAndNotesItemColor = ColorUtils.getColorWithAlpha(favoritesAndNotesItemColor, 0.85f);
		configureShortcutIcon(shortcutView, favoritesAndNotesItemColor);
		configureShortcutText(shortcutView, favoritesAndNotesItemColor);
		
		shortcutView.setBackgroundColor(weakActivity.get().getResources().getColor(android.R.color.transparent));
		
		TextView textView = (TextView) shortcutView.findViewById(R.id.badgeText);
		textView.setTextColor(weakActivity.get().getResources().getColor(android.R.color.white));
		shortcutView.findViewById(R.id.shortcut_badge).setBackgroundDrawable(getBadgeBackground(CurrentEventConfigurationProvider.getEventPrimaryColor()));
	}
	
	/**
	 * Pressed look: the same tint as the default, a background of the black colour with factor
	 * 0.08 in a single-layer LayerDrawable, and the badge oval in the normal badge colour.
	 */
	public void setShortcutPressedState(final View shortcutView) {
		if (weakActivity.get() == null){
			return;
		}
		int favoritesAndNotesItemColor = weakActivity.get().getResources().getColor(R.color.km_shortcuts_font_color_normal); ;
		favoritesAndNotesItemColor = ColorUtils.getColorWithAlpha(favoritesAndNotesItemColor, 0.85f);
		configureShortcutIcon(shortcutView, favoritesAndNotesItemColor);
		configureShortcutText(shortcutView, favoritesAndNotesItemColor);
		
		int backgroundColor = weakActivity.get().getResources().getColor(R.color.km_shortcuts_black_background_color_normal); 
		backgroundColor = ColorUtils.getColorWithAlpha(backgroundColor, 0.08f);
		ColorDrawable background = new ColorDrawable(backgroundColor);
		shortcutView.setBackgroundDrawable(new LayerDrawable( new Drawable[] {background}));
		TextView textView = (TextView) shortcutView.findViewById(R.id.badgeText);
		textView.setTextColor(weakActivity.get().getResources().getColor(android.R.color.white));
		shortcutView.findViewById(R.id.shortcut_badge).setBackgroundDrawable(getBadgeBackground(weakActivity.get().getResources().getColor(R.color.km_shortcuts_badge_color_normal)));
	}
	
	/**
	 * Selected look: the normal font colour with no alpha factor, the event primary colour as
	 * background, and badge text in that same colour on the selected badge colour.
	 */
	public void setShortcutSelectedState(final View shortcutView) {
		if (weakActivity.get() == null){
			return;
		}
		
		int favoritesAndNotesItemColor = weakActivity.get().getResources().getColor(R.color.km_shortcuts_font_color_normal); 
		configureShortcutIcon(shortcutView, favoritesAndNotesItemColor);
		configureShortcutText(shortcutView, favoritesAndNotesItemColor);
		
		shortcutView.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
		TextView textView = (TextView) shortcutView.findViewById(R.id.badgeText);
		textView.setTextColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
		shortcutView.findViewById(R.id.shortcut_badge).setBackgroundDrawable(getBadgeBackground(weakActivity.get().getResources().getColor(R.color.km_shortcuts_badge_color_selected)));
	}
	
	/**
	 * The text is capped above 99: a count of 42 shows "42", and 150 shows "99+". Callers pass
	 * only counts above zero.
	 */
	public void refreshFavoritesBadge(View shortcutItemView, int count){
		View badgeView = shortcutItemView.findViewById(R.id.shortcut_badge);
		badgeView.setVisibility(View.VISIBLE);
		TextView badgeViewText = (TextView) shortcutItemView.findViewById(R.id.badgeText);
		if (count <= 99) {
			badgeViewText.setText(Integer.toString(count));
		} else {
			badgeViewText.setText("99+");
		}
		badgeViewText.setVisibility(View.VISIBLE);
	}
	
	/**
	 * favoritesAndNotes runs before favorites. The first clears the favorites badge when the
	 * combined count is zero, and the second recomputes the same sum, so both badges end
	 * consistent.
	 */
	public void refreshKMShortcutsBarFavoritesItem(){
		refreshShortcutsBarFavoritesOnly();
		refreshShortcutsBarFavoritesAndNotes();
		refreshShortcutsBarFavorites();
		refreshShortcutsBarNotesOnly();
	}
	
	public void clearShortcutViews(){
		shortcutViews.clear();
	}
	
	/**
	 * Only items with the "badge" style become badge targets. The first pattern the meglink
	 * contains decides which field takes the view, and all four badges are then refreshed so the
	 * new view shows its count at once.
	 */
	public void customizeFavoritesShortcuts(View shortcutView, String style, String meglink){
		if (style.equals("badge")){
			if (meglink.contains("favoritesAndNotes/collection")){
				setShortcutFavoritesAndNotesView(shortcutView);
			}else if (meglink.contains("favorites/collection")){
				setShortcutFavoritesView(shortcutView);
			}else if (meglink.contains("favoritesOnly/collection")){
				setShortcutFavoritesOnlyView(shortcutView);
			}else if (meglink.contains("notesOnly/collection")){
				setShortcutNotesOnlyView(shortcutView);
			}
			
			refreshKMShortcutsBarFavoritesItem();
		}
	}
	
	/**
	 * Single-colour oval used as the badge background in all three states.
	 */
	private GradientDrawable getBadgeBackground(int color) {
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(color);
		shape.setShape(GradientDrawable.OVAL);
		return shape;
	}

	private void removeFavoritesBadge(View shortcutItemView){
		View badgeView = shortcutItemView.findViewById(R.id.shortcut_badge);
		badgeView.setVisibility(View.GONE);
		shortcutItemView.findViewById(R.id.badgeText).setVisibility(View.GONE);
	}
	

	/**
	 * Shows notes plus favorites, the same sum as the combined shortcut; for example, 3 notes and
	 * 4 favorites show "7".
	 */
	private void refreshShortcutsBarFavorites() {
		if (weakActivity.get() == null) {
			return;
		}
		if (shortcutFavoritesView == null){
			return;
		}
		FavoritesManager favoritesMgr = FavoritesManager.getInstance(weakActivity.get());
		NotesManager notesMgr = NotesManager.getInstance(weakActivity.get());
		final int count = notesMgr.getNotesCount() + favoritesMgr.getFavoritesCount();
		if (count > 0) {
			refreshFavoritesBadge(shortcutFavoritesView, count);
		} else{
			removeFavoritesBadge(shortcutFavoritesView);
		}
	}
	
	/**
	 * Same capping as refreshFavoritesBadge but counting favorites only; a count of zero hides
	 * both the badge and its text.
	 */
	private void refreshShortcutsBarFavoritesOnly() {
		if (weakActivity.get() == null) {
			return;
		}
		if (shortcutFavoritesOnlyView == null){
			return;
		}
		FavoritesManager favoritesMgr = FavoritesManager.getInstance(weakActivity.get());
		final int count = favoritesMgr.getFavoritesCount();
		if (count > 0) {
			View badge = shortcutFavoritesOnlyView.findViewById(R.id.shortcut_badge);
			badge.setVisibility(View.VISIBLE);
			TextView badgeText = (TextView) shortcutFavoritesOnlyView.findViewById(R.id.badgeText);
			if (count <= 99) {
				badgeText.setText(Integer.toString(count));
			} else {
				badgeText.setText("99+");
			}
			badgeText.setVisibility(View.VISIBLE);
		} else {
			shortcutFavoritesOnlyView.findViewById(R.id.shortcut_badge).setVisibility(View.GONE);
			shortcutFavoritesOnlyView.findViewById(R.id.badgeText).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Notes counterpart of refreshShortcutsBarFavoritesOnly, with the same cap at 99 and hiding at
	 * zero.
	 */
	private void refreshShortcutsBarNotesOnly() {
		if (weakActivity.get() == null) {
			return;
		}
		if (shortcutNotesOnlyView == null){
			return;
		}
		NotesManager notesMgr = NotesManager.getInstance(weakActivity.get());
		final int count = notesMgr.getNotesCount();
		if (count > 0) {
			View badge = shortcutNotesOnlyView.findViewById(R.id.shortcut_badge);
			badge.setVisibility(View.VISIBLE);
			TextView badgeText = (TextView) shortcutNotesOnlyView.findViewById(R.id.badgeText);
			if (count <= 99) {
				badgeText.setText(Integer.toString(count));
			} else {
				badgeText.setText("99+");
			}
			badgeText.setVisibility(View.VISIBLE);
		} else {
			shortcutNotesOnlyView.findViewById(R.id.shortcut_badge).setVisibility(View.GONE);
			shortcutNotesOnlyView.findViewById(R.id.badgeText).setVisibility(View.GONE);
		}
	}
	
	private void refreshShortcutsBarFavoritesAndNotes() {
		if (weakActivity.get() == null){
			return;
		}
		if (shortcutFavoritesAndNotesView == null){
			return;
		}
		FavoritesManager favoritesMgr = FavoritesManager.getInstance(weakActivity.get());
		NotesManager notesMgr = NotesManager.getInstance(weakActivity.get());
		final int count = notesMgr.getNotesCount() + favoritesMgr.getFavoritesCount();
		if (count > 0) {
			refreshFavoritesBadge(shortcutFavoritesAndNotesView, count);
		} else {
			removeFavoritesBadge(shortcutFavoritesAndNotesView);
			// A zero combined count also clears the favorites shortcut's badge, which is computed
			// from the same sum.
			if (shortcutFavoritesView != null){
				removeFavoritesBadge(shortcutFavoritesView);
			}
		}
	}
	
	/**
	 * Looks up "lineshortcut" plus index inside the layout and paints it in the white colour with
	 * factor 0.36; it does nothing until setShortcutsLayoutView has been called.
	 */
	private void customizeShortcutLine(int index, int visibility) {
		if (weakActivity.get() == null){
			return;
		}
		int rowRefId = weakActivity.get().getResources().getIdentifier("lineshortcut" + index, "id", weakActivity.get().getPackageName());
		
		if (shortcutsLayoutView != null){
			final View shortcutLineView = shortcutsLayoutView.findViewById(rowRefId);
			ColorDrawable shortcutLineBackground = new ColorDrawable(ColorUtils.getColorWithAlpha(weakActivity.get().getResources().getColor(R.color.km_shortcuts_white_background_color_normal), 0.36f));
			shortcutLineView.setBackgroundDrawable(shortcutLineBackground);
			shortcutLineView.setVisibility(visibility);
		}
	}
	
	
	/**
	 * Returns the index of the first configured item whose location equals the meglink ignoring
	 * case, or -1 when none does or the meglink is null.
	 */
	private int getPositionOfKMSelectedShortcut(String selectedMeglink){
		int position = -1;
		if (selectedMeglink != null){
			ArrayList<MenuShortcutItem> shortcuts = this.getShortcuts();
			for (int i = 0; i < shortcuts.size(); i++) {
	 		    MenuShortcutItem menuItem = shortcuts.get(i);
	 		    if (menuItem.getLocation().equalsIgnoreCase(selectedMeglink)) {	
	 		    	position = i;
	 		    	break;
	 		    }
			}
		}
		
		return position;
	}
	
	// Hides the separator lines next to the selected shortcut
	private void hideKMShortcutLines(){
		// Position p hides lines p and p+1, one on each side; position 2, for example, hides
		// lineshortcut2 and lineshortcut3. The first shortcut has no line before it and the fifth
		// none after it, so positions 0 and 4 hide one line each, and -1 hides none.
		if (getShortcutViewSelected() != null){
			MenuShortcutItem shortcutSelected = (MenuShortcutItem) getShortcutViewSelected().getTag();
			int positionShortcutSelected = getPositionOfKMSelectedShortcut(shortcutSelected.getLocation());
			if (positionShortcutSelected == 0){
				customizeShortcutLine(positionShortcutSelected+1, View.INVISIBLE);
			}
			else if (positionShortcutSelected > 0 && positionShortcutSelected < 4){
				customizeShortcutLine(positionShortcutSelected, View.INVISIBLE);
				customizeShortcutLine(positionShortcutSelected+1, View.INVISIBLE);
			}
			else if (positionShortcutSelected == 4){
				customizeShortcutLine(positionShortcutSelected, View.INVISIBLE);
			}
		}
	}
	
	private void showKMShortcutLines(){
		for (int i = 1; i < getShortcuts().size(); i++) {
			customizeShortcutLine(i, View.VISIBLE);
		}
	}

	private void configureShortcutIcon(View shortcutView, int favoritesAndNotesItemColor){
		if (weakActivity.get() == null){
			return;
		}
		final MenuShortcutItem shortcut = (MenuShortcutItem)shortcutView.getTag();
		Drawable setIcon = shortcut.getShortcutNormalDrawable(weakActivity.get());
		// SRC_IN keeps the icon's shape from its alpha and paints it fully in the given colour.
		// The view's tag must be the MenuShortcutItem set in customizeKMShortcut.
		setIcon.setColorFilter(new PorterDuffColorFilter(favoritesAndNotesItemColor, PorterDuff.Mode.SRC_IN));
		shortcutView.findViewById(R.id.shortcut_image).setBackgroundDrawable(setIcon);
	}
	
	private void configureShortcutText(View shortcutView, int favoritesAndNotesItemColor){
		final MenuShortcutItem shortcut = (MenuShortcutItem)shortcutView.getTag();
		// Titles are localization keys, resolved through LocalizationManager before display.
		String shortcutTitle = LocalizationManager.getString(shortcut.getTitle());
		((TextView) shortcutView.findViewById(R.id.shortcut_text)).setText(shortcutTitle);
		((TextView) shortcutView.findViewById(R.id.shortcut_text)).setTextColor(favoritesAndNotesItemColor);
	}
	
	

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// On touch-down the selection lines are restored and the pressed look is applied. On
		// release or cancel the view goes back to selected or default, depending on whether it is
		// the current selection, and the lines around the selection are hidden again.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			showKMShortcutLines();
			setShortcutPressedState(view);
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			if (getShortcutViewSelected() == view){
				setShortcutSelectedState(view);
			}else{
				setShortcutDefaultState(view);
			}
			hideKMShortcutLines();
		}
		// Returning false leaves the event unconsumed, so the view still gets the click that
		// onClick handles.
		return false;
	}

	@Override
	public void onClick(final View view) 
	{
		if (weakActivity.get() == null){
			return;
		}
		// Reset on every shortcut click, before the new target is opened.
		MapUtils.highlightMaps = 0;
		MenuShortcutItem menuItem = (MenuShortcutItem)view.getTag();
		final String meglink = menuItem.getLocation();
		final String itemTitle = menuItem.getTitle();
		
		// Selection and restyling run before logging and navigation. The activity must be a
		// FragmentActivity for the cast passed to handleMeglink.
		setShortcutSelected(meglink);
		String localizedTitle = LocalizationManager
				.getString(itemTitle);
		// Logs the localized title, not the raw key.
		LoggingUtils.logEventInGA("Shortcut",
				"Shortcut Item", localizedTitle);
		FragmentLauncher.handleMeglink((FragmentActivity)weakActivity.get(),
				itemTitle,
				meglink,
				0,null);
	}
}
