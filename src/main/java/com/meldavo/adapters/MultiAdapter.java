/*
 * Concatenates a list of MEGAdapters into one list. A position is mapped to a child by walking the
 * children in order and subtracting each child's count until the position falls inside one.
 * Counts, items, enabled state, views and nested lookups all use this walk. Recycled views are
 * tagged with their child's index, so only the child that produced a view reuses it. When ad views
 * are enabled and a list view was supplied, rows can show a banner that opens a configured link.
 */
package com.meldavo.adapters;

import android.content.ContentValues;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.imagesmanager.ImageServiceActivityComponent;
import com.meldavo.main.FragmentLauncher;

import java.util.ArrayList;
import java.util.Hashtable;

public class MultiAdapter extends MEGBaseAdapter implements View.OnClickListener {
	private boolean adViewEnabled;
	private ArrayList<MEGAdapter> adapterList;
	/**
	 * Set only by setImageServiceComponents while ads are enabled, so setAdViewEnabled(true) must
	 * come first for banners to appear.
	 */
	private AdapterView<?> listView;
	
	public MultiAdapter() {
		adapterList = new ArrayList<MEGAdapter>();
	}

	public void addAdapter(MEGAdapter adapter) {
		adapterList.add(adapter);
		// Listeners of the combined list are told that the total count changed.
		super.notifyDataSetChanged();
	}
	
	public MEGAdapter getAdapter(int index) {
		return adapterList.get(index);
	}
	
	public ArrayList<MEGAdapter> getAdapters() {
		return adapterList;
	}

	public void configureAdView(View view, int position) {
		// Does nothing when ads are off, no list view is known, or the row's layout lacks the ad
		// divider.
		if(adViewEnabled && listView != null && view.findViewById(R.id.adViewDivider) != null) {
			View divider = view.findViewById(R.id.adViewDivider);
			ImageView adView = (ImageView) view.findViewById(R.id.adView);
			adView.setImageBitmap(CurrentEventConfigurationProvider.getTableBannerAdsImage());
			int childCount = listView.getChildCount();
			
			// Position 0 of each child, and a list with no child views on screen, never show the
			// banner.
			if(childCount > 0 && position > 0) {
				int itemCount = listView.getCount();
				
				// When the list has more child views than items, no banner is shown. When it holds
				// more items than child views, a banner appears on child positions 6, 13, 20 and
				// so on, since (6+1) % 7 == 0.
				if(itemCount > 0 && itemCount < childCount) {
					divider.setVisibility(View.GONE);
					adView.setVisibility(View.GONE);
				} else if (childCount < itemCount && (position+1) % 7 == 0) {
					divider.setVisibility(View.VISIBLE);
					adView.setVisibility(View.VISIBLE);
				} else {
					divider.setVisibility(View.GONE);
					adView.setVisibility(View.GONE);
				}
			} else {
				divider.setVisibility(View.GONE);
				adView.setVisibility(View.GONE);
			}
			
			// Tapping the banner opens the configured ad link via onClick.
			adView.setOnClickListener(this);
		}
	}
	
	@Override
	public int getCount() {
		int count = 0;
		
		for (Adapter adapter : adapterList) {
			// The total is the sum of all child counts, so an empty list of children gives 0.
			count += adapter.getCount();
		}
		
		return count;
	}

	@Override
	public Object getItem(int position) {
		int adapterOffset = 0;
		
		for (Adapter adapter : adapterList) {
			// With children of 3 and 5 items, position 4 fails 4 < 3, the offset becomes 3, then 4
			// < 8 passes and the second child is asked for item 1.
			if (position < adapterOffset + adapter.getCount()) {
				return adapter.getItem(position - adapterOffset);
			}
			else {
				adapterOffset += adapter.getCount();
			}
		}
		
		// Positions past the last child have no item.
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, whatever its child.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int adapterIndex = 0;
		int adapterOffset = 0;
		
		for (Adapter adapter : adapterList) {
			if (position < adapterOffset + adapter.getCount()) {
				if (convertView != null) {
					Object tag = convertView.getTag(R.id.value);
					
					// A recycled view tagged for a different child, or not tagged, is dropped so
					// the child inflates its own layout.
					if (tag == null || !(((Integer) tag).intValue() == adapterIndex)) {
						convertView = null;
					}
				}
				
				int indexPosition = position - adapterOffset;
				View view = adapter.getView(indexPosition, convertView, parent);
				// Tags the view with its child's index so the check above can match it when it is
				// recycled.
				view.setTag(R.id.value, adapterIndex);
				
				// The ad check uses the position within the child, so each child counts its
				// seven-row steps from zero.
				configureAdView(view, indexPosition);
				
				return addMarginToView(position, view);
			}
			else {
				adapterIndex++;
				adapterOffset += adapter.getCount();
			}
		}
		
		// Positions past every child produce no view.
		return null;
	}
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Only children already added are registered; an adapter added afterwards does not receive
		// this observer.
		for (MEGAdapter adapter : adapterList) {
			adapter.registerDataSetObserver(observer);
		}
		super.registerDataSetObserver(observer);
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		for (MEGAdapter adapter : adapterList) {
			adapter.unregisterDataSetObserver(observer);
		}
		super.unregisterDataSetObserver(observer);
	}

	@Override
	public boolean isEnabled(int position) {
		int adapterOffset = 0;
		
		for (MEGAdapter adapter : adapterList) {
			if (position < adapterOffset + adapter.getCount()) {
				return adapter.isEnabled(position - adapterOffset);
			}
			else {
				adapterOffset += adapter.getCount();
			}
		}
		
		// Positions past every child fall back to the base implementation.
		return super.isEnabled(position);
	}

	@Override
	public void initFrom(ContentValues values, Hashtable<String, Object> hashMap) {
		super.initFrom(values, hashMap);
		for (MEGAdapter adapter : adapterList) {
			adapter.initFrom(values, hashMap);
		}
	}
	
	@Override
	public MEGAdapter getAdapterWithItemIndex(int itemIndex) {
		int adapterOffset = 0;
		
		for (MEGAdapter adapter : adapterList) {
			if (itemIndex < adapterOffset + adapter.getCount()) {
				// Delegates with the child-local index, so a child that itself combines adapters
				// can resolve further.
				return adapter.getAdapterWithItemIndex(itemIndex - adapterOffset);
			}
			else {
				adapterOffset += adapter.getCount();
			}
		}
		
		return null;
	}
	
	@Override
	public int decodeAdapterIndex(int adapterIndex) {
		int adapterOffset = 0;
		
		for (MEGAdapter adapter : adapterList) {
			if (adapterIndex < adapterOffset + adapter.getCount()) {
				return adapter.decodeAdapterIndex(adapterIndex - adapterOffset);
			}
			else {
				adapterOffset += adapter.getCount();
			}
		}
		
		// Indices past every child are returned unchanged.
		return adapterIndex;
	}
	
	@Override
	public void setImageServiceComponents(AdapterView<?> listView, ImageServiceActivityComponent imageServiceActivityComponent,
			int itemIndexOffset) {
		if(adViewEnabled) {
			// The list view is kept only if ads are enabled at the moment of this call.
			this.listView = listView;
		}
		
		for (MEGAdapter adapter : adapterList) {
			adapter.setImageServiceComponents(listView, imageServiceActivityComponent, itemIndexOffset);
			// Each child receives the overall index of its first item: with children of 3 and 5
			// items and an offset of 0, the second child gets 3.
			itemIndexOffset += adapter.getCount();
		}
	}

	@Override
	public void onClick(View v) {
		// The banner link opens only when one is configured, and the tapped view's context must be
		// a FragmentActivity for the cast.
		if(!TextUtils.isEmpty(CurrentEventConfigurationProvider.getTableBannerAdsLink())) {
			FragmentLauncher.handleMeglink((FragmentActivity) v.getContext(), null, CurrentEventConfigurationProvider.getTableBannerAdsLink(), 0, null);
		}
	}

	public void setAdViewEnabled(boolean enabled) {
		this.adViewEnabled = enabled; 
	}
	
}
