/*
 * Abstract base fragment that screens extend to share lifecycle handling, action bar menus, a
 * styled search box, navigation between fragments and title bar reactions to list scrolling.
 * Subclasses set their layout, parameters and hint before onCreate. onCreate then takes the
 * network queue and image component, restores the saved parameters and picks the layout from them,
 * and the image component is driven through onResume, onPause and onDestroy. Two static helpers
 * put fragments into R.id.fragment_container, tagging each with its meglink. Scroll handling keeps
 * the previous first visible item and its top offset, which onPause clears, to tell the ads title
 * bar listener whether the list moved up or down.
 */
package com.meldavo.main;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meldavo.ApplicationManager;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.actionbar.ActionBarMenuItem;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.homescreen.HomeScreenFragment;
import com.meldavo.imagesmanager.ImageServiceActivityComponent;
import com.meldavo.interfaces.OnAdsTitleBarListener;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.NetworkStateManager;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;
import com.meldavo.permissions.ContentPermissionsUpdateListener;
import com.meldavo.utils.ColorUtils;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.KMShortcutsManager;
import com.meldavo.utils.MemoryCache;
import com.meldavo.utils.Utils;
import com.meldavo.widget.TypefaceSpan;

import java.util.Hashtable;

public abstract class BaseFragment extends DialogFragment implements View.OnClickListener, DrawerLayout.DrawerListener, View.OnKeyListener, MenuItemCompat.OnActionExpandListener, SearchView.OnQueryTextListener, Response.ErrorListener, Response.Listener, ContentPermissionsUpdateListener {
	/**
	 * Minimum gap in milliseconds between two title bar direction callbacks; onDetectedListScroll
	 * ignores direction changes inside this window.
	 */
	private static final long SUSPEND_TITLE_BAR_DURATION = 1000;
	/**
	 * Fragment arguments. The constructor starts them as an empty Bundle, restoreInstanceState
	 * replaces them with the whole saved bundle, and saveInstanceState copies all their entries
	 * out.
	 */
	private Bundle parameters;
	/**
	 * Resource inflated by onCreateView; onCreate overwrites it with the parameters' "layout" int
	 * when that is non-zero.
	 */
	private int layout;
	public DatabaseEntityHelper.DatabaseEntityAliases entity;
	private String searchBoxHint;
	private String emptyListText;
	protected String title;
	public Drawable listDrawable;
	protected ImageServiceActivityComponent activityComponent;
	protected MemoryCache memoryCache;
	private Hashtable<String, String> megLinkParameters;
	private String meglink;
	private int navigationMode;
	/**
	 * Survives recreation: onCreate ORs in the saved value, so a true set before creation is never
	 * turned back to false by a restore.
	 */
	private boolean titleUpdateAllowed;
	private String redirectMeglink;
	private VolleyNetworkQueue volley;
	public SearchView searchView;
	protected ActionBarMenuItem searchMenuItem;
	/**
	 * Assigned only in onAttach and only for a MainActivity host; every scroll and pause path
	 * checks it for null.
	 */
	OnAdsTitleBarListener onAdsTitleBarListener;
	/**
	 * Per-fragment switch, combined with the event configuration in isTitleBarAdsEnabled.
	 */
	boolean titleBarAdsEnabled = true;
	/**
	 * Time of the last title bar callback; starting at 0 lets the first scroll react at once.
	 */
	private long lastTitleBarAnimation = 0l;
	private boolean drawerIndicatorVisibility = true;
	/**
	 * Top pixel offset of the first visible child at the previous scroll event, used to find the
	 * direction while the first item stays the same.
	 */
	private int oldTop;
	/**
	 * Adapter position of the first visible item at the previous scroll event.
	 */
	private int oldFirstVisibleItem;

	/**
	 * An empty Bundle keeps getParameters non-null until a restore replaces it.
	 */
	public BaseFragment() {
		setParameters(new Bundle());
		navigationMode = ActionBar.NAVIGATION_MODE_STANDARD;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		volley = VolleyNetworkQueue.getInstance(getActivity().getApplicationContext());
		if (TextUtils.isEmpty(searchBoxHint)) {
			searchBoxHint = LocalizationManager.getString("search");
		}
		// Borrows the default divider of a throwaway ListView built with the activity's theme, so
		// subclasses can give their lists the same divider.
		listDrawable = new ListView(getActivity()).getDivider();
		memoryCache = new MemoryCache();
		// Image component backed by this fragment's own memory cache; its lifecycle calls come
		// from onCreate, onResume, onPause and onDestroy here.
		activityComponent = new ImageServiceActivityComponent(getActivity().getApplicationContext(), memoryCache);
		activityComponent.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// The OR keeps a true flag that a navigation helper set before the fragment was
			// recreated.
			titleUpdateAllowed = titleUpdateAllowed || savedInstanceState.getBoolean("titleUpdateAllowed");
		}
		// Must run before the layout is read below, because it may swap in the saved bundle, which
		// holds the "layout" entry copied by saveInstanceState.
		restoreInstanceState(savedInstanceState);
		// Example: parameters holding "layout" set to a resource id replace the field; a missing
		// key reads as 0 and keeps the value given to setLayout.
		int lay = (getParameters() != null) ? getParameters().getInt("layout") : 0;
		if (lay != 0) {
			layout = lay;
		}
		
		// Passes the current flag back through the overridable setter, so a subclass override sees
		// it at creation time.
		configureDrawerIndicatorVisibility(drawerIndicatorVisibility);
	}

	/**
	 * Check if the fragment displays actionbar or not
	 * @return true if it should display
	 */
	public boolean shouldDisplayActionBar(){
		return true;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// On first creation inflates the layout. Otherwise the existing view is reused and first
		// taken out of its old parent, since a view can have only one parent.
		if (getView() == null) {
			return View.inflate(getActivity(), layout, null);
		}
		View view = getView();
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Registered here and unregistered in onDestroyView, so network changes reach the fragment
		// only while its view exists; the action string must match the one the sender broadcasts.
		getActivity().registerReceiver(networkStateBroadcastReceiver, new IntentFilter("BROADCAST_NETWORK_STATE_CHANGED"));
	}

	@Override
	public void onResume() {
		// Locks the activity to the subclass's orientation, portrait unless overridden.
		getActivity().setRequestedOrientation(getFragmentOrientation());
		// Only the fragment in the main container rebuilds the options menu, so fragments hosted
		// elsewhere leave the action bar items alone.
		if (getId() == R.id.fragment_container) {
			getActivity().supportInvalidateOptionsMenu();
		}
		activityComponent.onResume();
		
		// Highlights the shortcut that matches this fragment's meglink, which the navigation
		// helpers set from the tag.
		if (getFragmentMegLink() != null) {
			KMShortcutsManager.getInstance(getActivity()).setShortcutSelected(getFragmentMegLink());
		}
		super.onResume();
	}

	protected int getFragmentOrientation() {
		return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}

	private BroadcastReceiver networkStateBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			handledNetworkStateChange();
		}
	};

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// unregisterReceiver throws when the receiver is not registered, for example if
		// onViewCreated never ran; the error is only logged.
		try {
			if (networkStateBroadcastReceiver != null) {
				getActivity().unregisterReceiver(networkStateBroadcastReceiver);
			}
		} catch (Exception e) {
			LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
		}

	}

	@Override
	public void onDestroy() {
		activityComponent.onDestroy();
		super.onDestroy();
		// After this getVolley returns null, so requests must not be started once the fragment is
		// destroyed.
		volley = null;
	}

	@Override
	public void onPause() {
		activityComponent.onPause();
		// reset these values
		// when we display listview again we will start from scratch
		oldTop = 0;
		oldFirstVisibleItem = 0;
		// Leaving the screen sends the same callback as scrolling toward the top of the list, but
		// only when title bar ads are enabled.
		if (onAdsTitleBarListener != null && isTitleBarAdsEnabled()) {
			onAdsTitleBarListener.onUpScrolling();
		}
		super.onPause();
	}

	public void onAttach(Context activity) {
		super.onAttach(activity);
		// Other hosts leave the listener null. A MainActivity that lacks the interface fails with
		// a message naming the host.
		if (activity instanceof MainActivity) {
			try {
				onAdsTitleBarListener = (OnAdsTitleBarListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString() + " must implement OnAdsTitleBarListener");
			}
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		try {
			outState.putBoolean("titleUpdateAllowed", titleUpdateAllowed);
			saveInstanceState(outState);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onSaveInstanceState(outState);
	}

	public void configureDrawerIndicatorVisibility(boolean configureDrawerIndicatorVisibility) {
		this.drawerIndicatorVisibility = configureDrawerIndicatorVisibility;
	}

	/**
	 * Replaces the current screen. This does nothing when the top back stack entry already has the
	 * same tag. A null fragment falls back to the home screen, which gets no meglink. The replace
	 * takes the shown fragments off; one under the tag that only the back stack holds stays there,
	 * so that popping does not add it twice. The commit allows state
	 * loss, so a change made after state is saved may be lost on restore.
	 */
	public static void replaceFragmentInBackStack(FragmentManager fm, BaseFragment fragment, String tag, Context ctx) {
		FragmentTransaction ft = fm.beginTransaction();
		String lastTag = null;
		// The top entry's name is the tag that the previous helper call passed to addToBackStack.
		if (fm.getBackStackEntryCount() >= 1) {
			lastTag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
		}
		if (lastTag != null && lastTag.equals(tag)) {
			return; // return here for we are already here
		}
		if (fragment == null) {
			fragment = new HomeScreenFragment();
		} else {
			// The tag doubles as the meglink that onResume uses to select the matching shortcut.
			fragment.setFragmentMegLink(tag);
			fragment.setTitleUpdateAllowed(true);
		}
		// Naming the back stack entry after the tag is what lets the next call compare against it.
		ft.replace(R.id.fragment_container, fragment, tag).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(tag);
		ft.commitAllowingStateLoss();
	}

	public static void pushDetailsFragmentToBackStack(FragmentManager fm, BaseFragment fragment, String tag, Context ctx) {
		FragmentTransaction ft = fm.beginTransaction();
		if (fragment == null) {
			fragment = new HomeScreenFragment();
		} else {
			fragment.setFragmentMegLink(tag);
			fragment.setTitleUpdateAllowed(true);
		}

		// in order to restore correctly the collection pages we need to
		// identify that we are navigating inside the home screen
		if (tag != null && tag.contains("home_screen")) {
			tag = "meglink://home_screen/collection";
		}
		String lastTag = null;
		if (fm.getBackStackEntryCount() >= 1) {
			lastTag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
		}
		if (lastTag == null || !lastTag.equals(tag)) {
			// A fragment already added under the same tag is removed in the same transaction, so
			// the container holds at most one fragment per tag; popping the entry brings it back.
			if (fm.findFragmentByTag(tag) != null && fm.findFragmentByTag(tag).isAdded()) {
				ft.remove(fm.findFragmentByTag(tag));
			}
			ft.add(R.id.fragment_container, fragment, tag).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(tag);
		}
		ft.commitAllowingStateLoss();
	}

	public final Bundle getParameters() {
		return parameters;
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public View getBottomActionBar() {
		return getActivity().findViewById(R.id.bottomActionBar);
	}

	public void saveInstanceState(Bundle outState) {
		// The saved bundle gets every parameter, and restoreInstanceState turns that bundle back
		// into the parameters.
		outState.putAll(getParameters());
	}

	protected void restoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// The whole saved bundle becomes the parameters, including "titleUpdateAllowed" and
			// whatever the superclass stored, not only the copied entries.
			setParameters(savedInstanceState);
		}
	}

	public boolean isTitleUpdateAllowed() {
		return titleUpdateAllowed;
	}

	public void setTitleUpdateAllowed(boolean allowed) {
		this.titleUpdateAllowed = allowed;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public final int getLayout() {
		return layout;
	}

	public final void setLayout(int layout) {
		this.layout = layout;
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Hook for subclasses to fill the custom action bar menu; by default the menu goes to the
	 * framework method.
	 */
	public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {

			// The up arrow behaves exactly like the back key.
			getActivity().onBackPressed();

			return true;

		} else if (item.getItemId() == R.id.home_image) {
			// Logs the switch before opening home, and the screen opens only while the fragment is
			// attached.
			LoggingUtils.logEventInGA("Base screen", "Home", null);
			LoggingUtils.logInAnalytics("switched_to_screen|meglink://home_screen/");
			FragmentActivity activity = getActivity();
			if (activity != null) {
				FragmentUtils.openHomeScreeenFragment(activity);
			}
			return true;

		} else if (item.getItemId() == R.id.search_icon) {
			// Empty by default; subclasses that show search override it.
			toggleSearchBoxVisibility();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	public void addHomeMenuItem(ActionBarMenu menu) {
		// The "Home" title given here is replaced at once by the localized one, and the item
		// always shows in the bar.
		menu.add(1, R.id.home_image, 1, "Home").setIcon(R.drawable.we_home).setTitle(LocalizationManager.getString("home"))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	public void addSearchView(ActionBarMenu menu) {
		Context ctx = getContext();
		if (ctx != null) {
			// The styled search view is built and wired for query callbacks before the menu item
			// exists.
			searchView = getCustomizedSearchView(getSearchBoxHint());
			searchView.setOnQueryTextListener(this);

			searchMenuItem = menu.add(1, R.id.search_icon, 1, LocalizationManager.getString("search"))
					.setIcon(ContextCompat.getDrawable(ctx, R.drawable.action_search)).setTitle(LocalizationManager.getString("search"));

			// show if there is room, with a collapsible action view
			searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}

	}

	public SearchView getCustomizedSearchView(String hint) {
		Context ctx = getContext();
		if (ctx != null) {
			searchView = new SearchView(ctx);
			// Starts with an empty query.
			searchView.setQuery("", true);

			// change the icon color
			ImageView closeButton = searchView.findViewById(R.id.search_close_btn);
			Drawable crossDrawable = new BitmapDrawable(ctx.getResources(), Utils.getDecodedBitmapFromResources(ctx, R.drawable.action_cancel));
			// SRC_IN keeps the close icon's shape and alpha but paints it in the event font color.
			crossDrawable.setColorFilter(CurrentEventConfigurationProvider.getEventFontColor(), PorterDuff.Mode.SRC_IN);
			closeButton.setImageDrawable(crossDrawable);

			// change the text hint and color
			String searchStr = LocalizationManager.getString("search");
			// Falls back to the localized "search" text whenever the fragment's own hint is empty,
			// even when a hint argument is passed.
			String text = TextUtils.isEmpty(getSearchBoxHint()) ? searchStr : hint;
			SpannableString ss = new SpannableString(text);
			String fontStyle = ApplicationManager.getInstance(ctx).getFontStyle();
			// Any style other than "Default", case ignored, loads an asset font by name; for
			// example style "Bold" loads "fonts/normalBold.ttf".
			if (!fontStyle.equalsIgnoreCase("Default")) {
				ss.setSpan(new TypefaceSpan(ctx, "fonts/normal" + fontStyle + ".ttf"), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			EditText searchEditText = searchView.findViewById(R.id.search_src_text);
			int color = CurrentEventConfigurationProvider.getEventFontColor();
			// The hint keeps the font color's RGB at alpha 115 of 255, about 45% opacity; for
			// example 0xFF336699 becomes 0x73336699.
			int hintColor = Color.argb(115, Color.red(color), Color.green(color), Color.blue(color));
			searchEditText.setTextColor(color);
			searchEditText.setHintTextColor(hintColor);
			searchEditText.setHint(ss);
			ColorUtils.setCursorDrawableColor(searchEditText, color);

			// remove the line from below search edittext
			View searchPlate = searchView.findViewById(R.id.search_plate);
			// The plate view is looked up by id and only cleared when found.
			if (searchPlate != null) {
				searchPlate.setBackgroundColor(Color.TRANSPARENT);
			}

			TextView searchSrcText = searchView.findViewById(R.id.search_src_text);
			searchSrcText.setTextColor(CurrentEventConfigurationProvider.getEventFontColor());

		}
		// Returns the field, so with no context it returns the view built earlier, or null.
		return searchView;
	}

	public void enableTitleBarAds(boolean enabled) {
		this.titleBarAdsEnabled = enabled;
	}

	public boolean isTitleBarAdsEnabled() {
		// Ads react only when both the event configuration and this fragment allow them.
		return CurrentEventConfigurationProvider.isTitleBarAdsEnabled() && titleBarAdsEnabled;
	}

	public OnAdsTitleBarListener getAdsTitleBarListener() {
		return onAdsTitleBarListener;
	}

	/**
	 * Called by subclasses from their list scroll events. An empty list gives a top of 0. The
	 * stored position is updated even when the callback is throttled, so the next comparison uses
	 * the latest position.
	 */
	public void onDetectedListScroll(AbsListView view, int firstVisibleItem) {
		View currentFirstVisibleItem = view.getChildAt(0);
		int newTop = currentFirstVisibleItem == null ? 0 : currentFirstVisibleItem.getTop();
		// only react to scrolling once the previous title bar animation is old enough
		long timeToAllowLayoutAnimation = System.currentTimeMillis() - SUSPEND_TITLE_BAR_DURATION;
		// Example: last callback at 5000 ms and now 5800 gives a threshold of 4800, so it is
		// skipped; at 6000 the threshold is 5000 and it reacts.
		if (lastTitleBarAnimation <= timeToAllowLayoutAnimation) {
			triggerScrollingDirection(firstVisibleItem, newTop);
		}

		oldTop = newTop;
		oldFirstVisibleItem = firstVisibleItem;
	}

	private void triggerScrollingDirection(int firstVisibleItem, int newTop) {
		// With no listener the timestamp is not updated either.
		if (onAdsTitleBarListener == null) {
			return;
		}
		// The timestamp is taken before direction is decided, so an event with the same item and
		// the same top still starts a new quiet window.
		lastTitleBarAnimation = System.currentTimeMillis();
		if (firstVisibleItem == oldFirstVisibleItem) {
			// Same first item: a growing top means the content moved down, i.e. the user scrolled
			// toward the start of the list.
			if (newTop > oldTop) {
				onAdsTitleBarListener.onUpScrolling();
			} else if (newTop < oldTop) {
				onAdsTitleBarListener.onDownScrolling();
			}
		} else {
			// A different first item: a smaller position means up, and any larger position means
			// down.
			if (firstVisibleItem < oldFirstVisibleItem) {
				// UP
				onAdsTitleBarListener.onUpScrolling();

			} else {
				// DOWN
				onAdsTitleBarListener.onDownScrolling();
			}
		}
	}

	/**
	 * No-op hook for subclasses that accept updated values.
	 */
	public void setValues(String query, ContentValues updatedValues) {
		// DO nothing here
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		Context ctx = getContext();
		if (ctx != null) {
			// Hides the keyboard and clears the query; returning false leaves the submit to the
			// SearchView's default handling.
			Utils.hideKeyBoard(ctx, this.getView().getWindowToken());
			if (searchView != null) {
				searchView.setQuery("", true);
			}
		}
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Typing non-empty text expands the search item's action view; returning true marks the
		// change as handled.
		if (!TextUtils.isEmpty(newText)) {
			searchMenuItem.expandActionView();
		}

		return true;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		// Returning true lets the action view expand.
		return true;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		// Returning true lets the action view collapse.
		return true;
	}

	@Override
	public void onDrawerClosed(View drawerView) {

	}

	@Override
	public void onDrawerOpened(View drawerView) {

	}

	@Override
	public final void onDrawerSlide(View drawerView, float slideOffset) {

	}

	@Override
	public final void onDrawerStateChanged(int newState) {

	}

	@Override
	public void onErrorResponse(Request request, VolleyError error) {
	}

	@Override
	public void onResponse(Request request, Object response, com.android.volley.Response responseObject) {
	}

	public int getNavigationMode() {
		return navigationMode;
	}

	public void setNavigationMode(int mode) {
		this.navigationMode = mode;
	}

	public void updateFragment() {
		try {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			// Detach then attach rebuilds the view through onCreateView; failures such as a
			// missing fragment manager are only printed.
			ft.detach(this).attach(this).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setEmptyListText(String message) {
		emptyListText = message;
	}

	public String getEmptyListText() {
		return emptyListText;
	}

	private void handledNetworkStateChange() {

		// Both states are reduced to online or not, so every state other than Online counts as
		// offline.
		NetworkStateManager.NetworkState currentNetworkState = NetworkStateManager.getInstance().getCurrentNetworkState();

		boolean oldState = NetworkStateManager.getInstance().getPreviousNetworkState() == NetworkStateManager.NetworkState.Online;
		boolean newState = currentNetworkState == NetworkStateManager.NetworkState.Online;
		handleNetworkStateChange(oldState, newState);
	}

	/**
	 * Hook for subclasses; the default ignores network changes.
	 */
	protected void handleNetworkStateChange(boolean oldStateOnline, boolean newStateOnline) {

	}

	public void setRedirectMeglink(String redirectMeglink) {
		this.redirectMeglink = redirectMeglink;
	}

	public String getRedirectMeglink() {
		return redirectMeglink;
	}

	/**
	 * Set some parameter to this fragment.
	 * 
	 * @param megLinkParameters
	 */
	public void setMegLinkParameters(Hashtable<String, String> megLinkParameters) {
		this.megLinkParameters = megLinkParameters;
	}

	public Hashtable<String, String> getMegLinkParameters() {
		return megLinkParameters;
	}

	public void setFragmentMegLink(String mLink) {
		this.meglink = mLink;
	}

	public String getFragmentMegLink() {
		return meglink;
	}

	public void showNavigationUI() {
		// Requires a MainActivity host because of the cast.
		if (getActivity() != null) {
			((MainActivity) getActivity()).showNavigationUI();
		}
	}

	/**
	 * Empty hook, called when the search icon is selected.
	 */
	public void toggleSearchBoxVisibility() {

	}

	/**
	 * Fills an existing bar element: the icon tint and the localized text both take the given
	 * color, and then the container is made visible. The string argument is a localization key.
	 */
	public void configureActionBarElement(View parentView, int layoutId, int iconViewId, int resourceId, int textViewId, String string, int color) {
		ImageView actionbarIcon = parentView.findViewById(iconViewId);
		actionbarIcon.setImageResource(resourceId);
		actionbarIcon.setColorFilter(color);
		TextView title = parentView.findViewById(textViewId);
		title.setText(LocalizationManager.getString(string));
		title.setTextColor(color);
		((RelativeLayout) parentView.findViewById(layoutId)).setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			// Only views tagged true under R.id.up dismiss the fragment, such as the back icon
			// built in getLayoutLikeActionBarWithUpIcon.
			Boolean goBack = (Boolean) v.getTag(R.id.up);
			if (goBack != null && goBack) {
				this.dismiss();
			}
		}
	}

	/**
	 * Builds a bar that looks like an action bar, for use when the fragment shows as a dialog. It
	 * has the event's primary color as background, a back arrow in the font color that dismisses
	 * on click, and a centered title whose color is chosen to match the primary color.
	 */
	public LinearLayout getLayoutLikeActionBarWithUpIcon(String title) {
		LinearLayout bar = new LinearLayout(getActivity());
		LinearLayout.LayoutParams barLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		bar.setLayoutParams(barLayoutParams);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());

		Drawable back = new BitmapDrawable(getActivity().getResources(),
				Utils.getDecodedBitmapFromResources(getActivity(), R.drawable.abc_ic_ab_back_mtrl_am_alpha));
		// SRC_ATOP keeps the arrow's alpha and paints it in the event font color.
		back.setColorFilter(CurrentEventConfigurationProvider.getEventFontColor(), PorterDuff.Mode.SRC_ATOP);

		ImageView backIV = new ImageView(getActivity());
		// This tag is what makes onClick dismiss the fragment.
		backIV.setTag(R.id.up, true);
		backIV.setOnClickListener(this);
		backIV.setImageDrawable(back);
		LinearLayout.LayoutParams backIVLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// 15 dp margins on every side around the back arrow.
		backIVLayoutParams.setMargins(Utils.dpToPx(15, getActivity()), Utils.dpToPx(15, getActivity()), Utils.dpToPx(15, getActivity()),
				Utils.dpToPx(15, getActivity()));
		backIV.setLayoutParams(backIVLayoutParams);

		TextView titleTV = new TextView(getActivity());
		titleTV.setTextSize(20f);
		titleTV.setText(title);
		titleTV.setTextColor(ColorUtils.getMatchingForegroundColorForBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColorString()));
		titleTV.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams titleTVLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The title has no left margin because the arrow's right margin already spaces it.
		titleTVLayoutParams.setMargins(0, Utils.dpToPx(15, getActivity()), Utils.dpToPx(15, getActivity()), Utils.dpToPx(15, getActivity()));
		titleTV.setLayoutParams(titleTVLayoutParams);

		bar.addView(backIV);
		bar.addView(titleTV);

		return bar;
	}

	/**
	 * Gets the volley which will be used to perform network operations. It will be instantiated in the on create method.
	 * 
	 * @return the volley queue which should be used for network operations
	 */
	public VolleyNetworkQueue getVolley() {
		// Null before onCreate and after onDestroy.
		return volley;
	}

	/**
	 * The text which will be displayed in the search box hint. If it is not set, then it will default to the localized "search" string
	 * 
	 * @return hint to be displayed
	 */
	public String getSearchBoxHint() {
		return searchBoxHint;
	}

	public void setSearchBoxHint(String searchBoxHint) {
		this.searchBoxHint = searchBoxHint;
	}

}
