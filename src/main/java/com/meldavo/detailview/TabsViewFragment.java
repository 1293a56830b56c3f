/*
 * Base for a tabbed detail screen where a horizontal strip of radio-button tabs is kept in step
 * with a ViewPager whose pages come from the subclass's getFragment. TabsAdapter wraps an adapter
 * supplied through setTabsAdapter and adds the radio state, and ContentAdapter takes its page
 * count from that strip. Checking a tab moves the pager, and swiping the pager calls
 * onPageSelected, which checks the matching tab and records pageSelected. Each selection also
 * rebuilds the favorites filter adapter for the entity tagged on the tab view. A receiver
 * registered in onResume and unregistered in onPause and onDestroy refreshes both adapters when a
 * matching package update arrives.
 */
package com.meldavo.detailview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.devsmart.android.ui.HorizontalListView;
import com.meldavo.R;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.favorites.FavoritesFilterItem;
import com.meldavo.listview.ListViewFragmentUtils;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
 * The base class for fragments that will show a list of items tabs depend of a list
 */
public abstract class TabsViewFragment extends BaseFragment implements AdapterView.OnItemSelectedListener,
		ViewPager.OnPageChangeListener, ActionBar.OnNavigationListener {

	/**
	 * Current page index. It is saved and restored through the bundle, reset to 0 in onPause and
	 * onDestroy, and reapplied to the tabs in onResume and notifyDatasetChanged.
	 */
	private int pageSelected;
	private TabsAdapter tabsAdapter;
	/**
	 * Maps each page position to the fragment ContentAdapter.getItem last created for it, so a
	 * rebuilt page overwrites its entry; getCachedFragment reads it.
	 */
	LinkedHashMap<Integer, Fragment> selectedFragment;
	/**
	 * True only when it was requested and the event configuration allows it; see
	 * setFavoritesFilterEnabled.
	 */
	private boolean favoritesFilterEnabled;
	private ArrayAdapter<FavoritesFilterItem> favoritesFilterAdapter;
	/**
	 * Random id from 0 to Integer.MAX_VALUE - 1, given to the pager in onCreateView; every later
	 * pager lookup uses this id, not R.id.viewPager.
	 */
	private int viewPagerId = new Random().nextInt(Integer.MAX_VALUE);

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Reacts only to the package-update action, and only for the two package names below,
			// by refreshing tabs and pages.
			if (intent.getAction().equals("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED")) {
				String packageName = intent.getStringExtra("BROADCAST_PARAM_PACKAGE_NAME");
				if (packageName.equals("android_i18n") || packageName.equals("android_data")) {
					updateFragment();
				}
			}
		}
	};

	/**
	 * Public constructor that sets the tabs layout
	 */
	public TabsViewFragment() {
		// Created here so setTabsAdapter works before any view exists; onDestroy drops it and
		// setTabsAdapter recreates it when needed.
		tabsAdapter = new TabsAdapter();
		selectedFragment = new LinkedHashMap<Integer, Fragment>();
		// getViewPager and getHorizontalListView look up the viewPager and horizontalListView ids
		// inside this layout.
		setLayout(R.layout.detail_view_tabs_fragment);
	}

	/**
	 * @return The fragment that will appear in the tab at the given position
	 */
	abstract protected Fragment getFragment(int position);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewPager);
		if (viewPager != null) {
			// Removes a pager left in the activity with the same id by a previous view
			ViewPager oldviewPager = (ViewPager) getActivity().findViewById(viewPagerId);
			if (oldviewPager != null) {
				oldviewPager.setAdapter(null);
				ViewGroup parent = (ViewGroup) oldviewPager.getParent();
				if (parent != null) {
					parent.removeView(oldviewPager);
				}
			}

			// The pager is re-identified only after any stale view with this id is gone, so
			// findViewById(viewPagerId) resolves to this pager.
			viewPager.setId(viewPagerId);

			// Keeps one page on each side of the current one alive.
			viewPager.setOffscreenPageLimit(1);
		}
		setFragmentMegLink(getFragmentMegLink());
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		HorizontalListView horizontalListView = getHorizontalListView();
		horizontalListView.setAdapter(tabsAdapter);
		if (tabsAdapter != null) {
			tabsAdapter.notifyDataSetChanged();
		}
		horizontalListView.setOnItemSelectedListener(this);

		ViewPager viewPager = getViewPager();
		// A fresh ContentAdapter is created on the child fragment manager, so page fragments are
		// nested in this fragment; an existing adapter is only refreshed.
		if (viewPager.getAdapter() != null) {
			viewPager.getAdapter().notifyDataSetChanged();
		} else {
			viewPager.setAdapter(new ContentAdapter(getChildFragmentManager()));
		}

		// Pager changes call back into onPageSelected, the pager-to-tabs direction of the sync.
		viewPager.setOnPageChangeListener(this);
	}

	public void onResume() {
		super.onResume();
		registerBroadcastReceivers();

		// Reapplies the remembered page to the tab strip; after onPause has reset pageSelected
		// this is tab 0, unless restoreInstanceState or onPageSelected set it again.
		this.tabsAdapter.setSelectedIndex(getPageSelected());
		setFragmentMegLink(getFragmentMegLink());
	}

	public void onDestroyView() {
		// Detaches the pager found by its random id, so a later onCreateView of this instance does
		// not find it in the activity.
		ViewPager viewPager = (ViewPager) getActivity().findViewById(viewPagerId);
		if (viewPager != null) {
			ViewGroup parent = (ViewGroup) viewPager.getParent();
			if (parent != null) {
				parent.removeView(viewPager);
			}
		}

		super.onDestroyView();
	}

	public void onDestroy() {

		// setTabsAdapter recreates tabsAdapter if it is called after this.
		tabsAdapter = null;
		pageSelected = 0;
		selectedFragment = null;

		super.onDestroy();
		// The receiver was normally already unregistered in onPause; the resulting exception is
		// caught in unregisterBroadcastReceivers.
		unregisterBroadcastReceivers();
	}

	public void onPause() {
		pageSelected = 0;
		unregisterBroadcastReceivers();
		super.onPause();
	}

	public void saveInstanceState(Bundle bundle) {
		// The key must match the one read in restoreInstanceState.
		bundle.putInt("pageSelected", pageSelected);
		super.saveInstanceState(bundle);
	}

	protected void restoreInstanceState(Bundle savedInstanceState) {
		super.restoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			pageSelected = savedInstanceState.getInt("pageSelected");
		}
	}

	/**
	 * Returns null before the view is created and after it is gone.
	 */
	public ViewPager getViewPager() {
		if (getView() != null) {
			return (ViewPager) getView().findViewById(viewPagerId);
		}
		return null;
	}


	/**
	 * Page fragments come from getFragment, and fragmentVector holds those created since the last
	 * refresh.
	 */
	class ContentAdapter extends FragmentStatePagerAdapter {

		private Vector<Fragment> fragmentVector;

		public ContentAdapter(FragmentManager fm) {
			super(fm);
			this.fragmentVector = new Vector<Fragment>();
		}

		@Override
		public int getCount() {
			HorizontalListView horizontalListView = getHorizontalListView();

			// One page per tab; TabsAdapter reports 0 until setTabsAdapter has supplied a wrapped
			// adapter, giving an empty pager.
			return (horizontalListView != null && horizontalListView.getAdapter() != null) ? horizontalListView
					.getAdapter().getCount() : 0;
		}

		@Override
		public Fragment getItem(int position) {

			Fragment fragment = getFragment(position);

			// Recorded for getCachedFragment and for the refresh check in getItemPosition.
			selectedFragment.put(position, fragment);

			fragmentVector.add(fragment);

			return fragment;
		}

		@Override
		public int getItemPosition(Object object) {
			// Fragments created after the last refresh keep their place. Older ones get
			// POSITION_NONE, so the pager destroys them and calls getItem again.
			if (fragmentVector.contains(object)) {
				return super.getItemPosition(object);
			} else {
				return POSITION_NONE;
			}
		}

		@Override
		public void notifyDataSetChanged() {
			// Clearing before the super call means every page that exists during this refresh
			// reports POSITION_NONE and is rebuilt with current data.
			fragmentVector.clear();
			super.notifyDataSetChanged();
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Nothing to do here
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Nothing to do here
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Nothing to do here
	}

	@Override
	public void onPageSelected(int position) {
		tabsAdapter.setSelectedIndex(position);
		setPageSelected(position);

		// Builds a throwaway tab view only to read its entity tag; if that tag is null,
		// setFavoritesFilterAdapter falls back to the current tab's view.
		View selectedView = tabsAdapter.getView(position, null, null);
		if (selectedView != null) {
			setFavoritesFilterAdapter((DatabaseEntityHelper.DatabaseEntityAliases) selectedView.getTag());
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns null if no fragment has been created for that position yet.
	 */
	public BaseFragment getCachedFragment(int pageSelected) {
		return (BaseFragment) selectedFragment.get(pageSelected);
	}

	/**
	 * checkedPosition is the single record of which tab is checked; radio buttons are brought in
	 * line with it by getView and checkedChangeListener.
	 */
	public class TabsAdapter extends BaseAdapter {
		private BaseAdapter adapter;
		private int checkedPosition;

		@Override
		public int getCount() {
			return adapter == null ? 0 : adapter.getCount();
		}

		public DatabaseEntityHelper.DatabaseEntityAliases getCurrentEntity() {
			int currentItem = checkedPosition;
			// Returns null when no child exists at that index.
			View view = getHorizontalListView().getChildAt(currentItem);
			return view != null ? (DatabaseEntityHelper.DatabaseEntityAliases) view.getTag() : null;
		}

		public void setSelectedIndex(int pageSelected) {
			checkedPosition = pageSelected;
			// A null button with false skips reading a tag, so the listener only syncs the visible
			// radio buttons and the pager to checkedPosition.
			checkedChangeListener.onCheckedChanged(null, false);
			getHorizontalListView().setSelection(pageSelected);

			// Update the favorites filter spinner
			View view = findTabView(checkedPosition);
			if (view != null) {
				DatabaseEntityHelper.DatabaseEntityAliases entityAlias = (DatabaseEntityHelper.DatabaseEntityAliases) view
						.getTag();

				if (entityAlias != null) {
					setFavoritesFilterAdapter(entityAlias);
				}
			}

		}

		/**
		 * Tabs are matched by the position stored in the radio tag by getView, not by child index,
		 * since a visible child's index need not equal its adapter position.
		 */
		private View findTabView(int position) {
			HorizontalListView horizontalListView = getHorizontalListView();
			for (int index = 0; index < horizontalListView.getChildCount(); index++) {
				View child = horizontalListView.getChildAt(index);
				RadioButton rb = (RadioButton) child.findViewById(R.id.radio);
				if (rb != null && Integer.valueOf(position).equals(rb.getTag())) {
					return child;
				}
			}
			return null;
		}

		public void setTabsAdapter(BaseAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public Object getItem(int position) {
			return adapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return adapter.getItemId(position);
		}

		@Override
		public View getView(int newPositionSelected, View convertView, ViewGroup parent) {
			View view = adapter.getView(newPositionSelected, convertView, parent);
			RadioButton rb = (RadioButton) view.findViewById(R.id.radio);
			// A new selector is built for each view and fills the radio background from its
			// checked state.
			rb.setBackgroundDrawable(setRadioButtonSelector());

			rb.setTag(newPositionSelected);
			// The listener is detached around setChecked so a checked state set in code does not
			// fire checkedChangeListener and move the pager.
			rb.setOnCheckedChangeListener(null);
			rb.setChecked(checkedPosition == newPositionSelected);
			rb.setOnCheckedChangeListener(checkedChangeListener);

			if (rb.isChecked()) {
				DatabaseEntityHelper.DatabaseEntityAliases entityAlias = (DatabaseEntityHelper.DatabaseEntityAliases) view
						.getTag();
				if (entityAlias != null) {
					setFavoritesFilterAdapter(entityAlias);
				}
			}

			return view;
		}

		/**
		 * When a button is checked by the user, its tag becomes checkedPosition. Every visible
		 * button is then unchecked or checked to match, with the listener detached each time so
		 * these changes do not re-enter.
		 */
		private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (isChecked) {
					checkedPosition = Integer.valueOf((Integer) buttonView.getTag());
				}

				HorizontalListView horizontalListView = getHorizontalListView();

				int childCount = getHorizontalListView().getChildCount();
				for (int index = 0; index < childCount; index++) {
					View view = horizontalListView.getChildAt(index);
					RadioButton rb = (RadioButton) view.findViewById(R.id.radio);

					int tag = (Integer) rb.getTag();

					if (tag != checkedPosition) {
						if (rb.isChecked()) {
							rb.setOnCheckedChangeListener(null);
							rb.setChecked(false);
							rb.setOnCheckedChangeListener(checkedChangeListener);
						}
					} else {
						rb.setOnCheckedChangeListener(null);
						rb.setChecked(true);
						rb.setOnCheckedChangeListener(checkedChangeListener);

						ViewPager viewPager = getViewPager();

						// Compares with and moves the pager to the tab position held in the tag.
						if (viewPager.getCurrentItem() != tag) {
							// This triggers onPageSelected, then setSelectedIndex and this
							// listener again with a null button; that time getCurrentItem already
							// equals the tag, so the call chain stops.
							viewPager.setCurrentItem(tag, true);
						}
						horizontalListView.setSelection(checkedPosition);
					}
				}
			}
		};

	}

	HorizontalListView getHorizontalListView() {
		return (getView() != null) ? (HorizontalListView) getView().findViewById(R.id.horizontalListView) : null;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Fires when the strip's selection changes, including from setSelection calls made in this
		// class.
		getViewPager().setCurrentItem(position, true);

		// Update the favorites filter spinner
		setFavoritesFilterAdapter((DatabaseEntityHelper.DatabaseEntityAliases) view.getTag());
	}

	/**
	 * Checked tabs draw the event primary color with the top 41dp inset away, so only the area
	 * below it is colored; for a 48dp button that leaves a 7dp bar. Unchecked tabs are filled
	 * grey.
	 */
	@SuppressWarnings("deprecation")
	private Drawable setRadioButtonSelector() {
		// Converts 41dp to pixels, for example 82 px at a density of 2.0.
		int paddingBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 41,
			getResources().getDisplayMetrics());

		ShapeDrawable rect = new ShapeDrawable(new RectShape());
		rect.getPaint().setColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
		LayerDrawable selected = new LayerDrawable(new Drawable[] { rect });
		selected.setLayerInset(0, 0, paddingBottom, 0, 0);

		Drawable unselected = new ShapeDrawable(new RectShape());
		((ShapeDrawable) unselected).getPaint().setColor(Color.parseColor("#e1e1e1"));

		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[] { android.R.attr.state_checked }, selected);
		// The empty state set matches any state, and StateListDrawable uses the first match, so
		// this entry has to be added after the checked one.
		sld.addState(new int[] {}, unselected);

		return sld;
	}

	@Override
	public void updateFragment() {
		notifyDatasetChanged();
	}

	public void setPageSelected(int pageSelected) {
		this.pageSelected = pageSelected;
	}

	public int getPageSelected() {
		return pageSelected;
	}

	/**
	 * Notify to the adapters that the data has changed
	 */
	protected final void notifyDatasetChanged() {

		// The tab adapter is refreshed first because ContentAdapter.getCount reads the tab count
		// from the strip's adapter.
		ViewPager viewPager = getViewPager();
		if (getHorizontalListView() != null && getHorizontalListView().getAdapter() != null) {
			((BaseAdapter) getHorizontalListView().getAdapter()).notifyDataSetChanged();
		}
		if (viewPager != null && viewPager.getAdapter() != null) {
			viewPager.getAdapter().notifyDataSetChanged();

			// After the pager rebuilds its pages, it and the tab strip are moved back to the
			// remembered page.
			viewPager.setCurrentItem(getPageSelected());

			if ((getView() != null) && (getHorizontalListView() != null)) {
				tabsAdapter.setSelectedIndex(getPageSelected());
			}
		}
	}

	public void setTabsAdapter(BaseAdapter tabsAdapter) {
		// Null here after onDestroy has run.
		if (this.tabsAdapter == null) {
			this.tabsAdapter = new TabsAdapter();
		}
		this.tabsAdapter.setTabsAdapter(tabsAdapter);
		// Before a view exists, the view lookups return null and this refresh does nothing.
		notifyDatasetChanged();
	}

	/**
	 * Enables or disables the favorites filter. If the current event configuration does not enable the favorites
	 * filter, it stays disabled.
	 * 
	 * @param enabled
	 */
	public void setFavoritesFilterEnabled(boolean enabled) {
		try {
			boolean favoritesEnabled = CurrentEventConfigurationProvider.isFavoritesFilterEnabled();

			// For example, requested true with configuration false gives false; if the
			// configuration lookup throws, the requested value is used as is.
			this.favoritesFilterEnabled = enabled && favoritesEnabled;
		}
		catch (Exception e) {
			this.favoritesFilterEnabled = enabled;
		}

	}

	public boolean isFavoritesFilterEnabled() {
		return this.favoritesFilterEnabled;
	}

	private void setFavoritesFilterAdapter(DatabaseEntityHelper.DatabaseEntityAliases currentEntity) {
		// A null tag falls back to the entity on the currently checked tab's view.
		if (currentEntity == null) {
			currentEntity = tabsAdapter.getCurrentEntity();
		}

		// If the filter is disabled or no entity is found, the previous adapter is kept, not
		// cleared.
		if (currentEntity != null && isFavoritesFilterEnabled()) {
			List<FavoritesFilterItem> favvoritesFilters = ListViewFragmentUtils.getFavoritesFilterListForEntity(
				getActivity(), currentEntity);

			// Only add an adapter if the current entity has at least one filter item
			if (favvoritesFilters.size() > 0) {
				this.favoritesFilterAdapter = new ArrayAdapter<FavoritesFilterItem>(getActivity(),
					R.layout.favorite_filter_spinner_item, favvoritesFilters) {
					@Override
					public @NonNull View getView(int position, View convertView, @NonNull ViewGroup parent) {
						View view = super.getView(position, convertView, parent);
						// The cast requires the spinner item layout's root to be a TextView; its
						// text takes the event font color and is centered.
						TextView textView = (TextView) view;
						textView.setTextColor(CurrentEventConfigurationProvider.getEventFontColor());
						textView.setGravity(Gravity.CENTER);

						return view;
					}
				};
			} else {
				this.favoritesFilterAdapter = null;
			}
		}
	}

	protected ArrayAdapter<FavoritesFilterItem> getFavoritesFilterAdapter() {
		return this.favoritesFilterAdapter;
	}

	private void registerBroadcastReceivers() {
		// Registered in onResume and paired with the unregister in onPause.
		this.getActivity().registerReceiver(broadcastReceiver,
			new IntentFilter("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED"));
	}

	private void unregisterBroadcastReceivers() {
		// onDestroy unregisters again after onPause has already done so, and unregisterReceiver
		// throws for a receiver that is not registered; the catch logs that instead of crashing.
		try {
			if (broadcastReceiver != null) {
				this.getActivity().unregisterReceiver(broadcastReceiver);
			}
		}
		catch (Exception e) {
			LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
		}
	}
}
