/*
 * Builds the list adapters that the app's screens show for each database entity, plus a few
 * spinner and dialog adapters. adapterForId chooses a row layout, a column-to-view mapping and a
 * ListQueryProvider (projection, join, filter, sort, section column) per DatabaseEntityAliases
 * value. Where rows need more than plain text binding, it returns an anonymous
 * CustomSimpleCursorAdapter whose getView adjusts visibility, colours or text after the default
 * binding. The adapters start with no cursor except the location dialog one; the attached
 * ListQueryProvider describes the query that feeds them.
 */
package com.meldavo.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.listview.ListQueryProvider;
import com.meldavo.map.MapUtils;
import com.meldavo.news.NewsRSSUtils;
import com.meldavo.utils.DateTimeUtils;
import com.meldavo.utils.StylesAndThemesUtils;
import com.meldavo.utils.Utils;

import java.util.Calendar;

/**
 * Static factory only; it holds no state, so each call returns a new adapter with its own
 * ListQueryProvider.
 */
public class AdapterFactory {

	/**
	 * Each case fills the locals below and may build its own adapter. After the switch, a plain
	 * adapter is made for cases that left adapter null, and shared flags plus the query provider
	 * are applied to every result.
	 */
	public static CustomSimpleCursorAdapter adapterForId(FragmentActivity activityContext, DatabaseEntityAliases id) {
		
		int rowlayoutId = 0;
		String fromColumns[] = null;
		int toViews[] = null;
		boolean isDocument = false;
		// Defaults to true; only SESSION changes it, from the event configuration.
		boolean isStarInListEnabled = true;
		boolean isListItem = false;
        boolean displayRowBottom = false;
		CustomSimpleCursorAdapter adapter = null;
		// Entity defaults to the requested alias, so cases that set no projection or join query
		// that entity's own table.
		ListQueryProvider queryProvider = new ListQueryProvider();
		queryProvider.entity = id;
		switch (id) {
		case BOOTH: {
			rowlayoutId = R.styleable.MEGAppList_BoothListLayout;
			fromColumns = new String[] { EntityColumns.ROW_TOP };
			toViews = new int[] { R.id.rowTitle };
			String tableBooth = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.BOOTH);
			String tableAlistTrack = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.TRACK);
			// Aliased trackName and trackColor columns let booth rows read their track's short
			// title and colour without a second query.
			queryProvider.projection = new String[] { 
					tableBooth + ".*",
					tableAlistTrack + "." + EntityColumns.TRACK.SHORT_TITLE + " as trackName",
					tableAlistTrack + "." + EntityColumns.TRACK.COLOR + " as trackColor"
				};
			// A left join keeps booths that have no track; their trackName and trackColor come
			// back null.
			queryProvider.join = "left join " + tableAlistTrack + " on " + tableAlistTrack + ".uuid = " + tableBooth
					+ ".track_uuid";
			// Grouping by booth uuid leaves one row per booth even if the join matched more than
			// one track row.
			queryProvider.groupBy = tableBooth + "." + EntityColumns.UUID;
				queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.BOOTH);
				isDocument = false;
				displayRowBottom = true;
			break;
		}
		// No sort order is set here. The inner join keeps only booth locations whose location uuid
		// is found in the location table.
		case BOOTH_LOCATION: {
			rowlayoutId = StylesAndThemesUtils.getStyleableResourceId(activityContext, R.styleable.MEGAppDetail, R.styleable.MEGAppDetail_detailViewLocationSectionItemLayout);
			fromColumns = new String[] { EntityColumns.ROW_TOP, EntityColumns.BOOTH_LOCATION.BOOTH_NUMBER};
			toViews = new int[] { R.id.rowTitle, R.id.rowBottom};
			String tableLocation = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.LOCATION);
			String tableBoothLocation = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.BOOTH_LOCATION);
			queryProvider.entity = id;
			queryProvider.join = " join " + tableLocation + " on " + tableBoothLocation + "." + EntityColumns.BOOTH_LOCATION.LOCATION + "=" + tableLocation + "." + EntityColumns.UUID;
			adapter = new CustomSimpleCursorAdapter(activityContext, rowlayoutId, null, fromColumns, toViews) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					View holder = view.findViewById(R.id.location_holder); 
					Cursor cursor = (Cursor) this.getItem(position);
					// Both visibility branches are needed because convertView is recycled; a row
					// hidden for one booth would stay hidden for the next.
					if (cursor != null && !cursor.isClosed()) {
						View rowBottom = holder.findViewById(R.id.rowBottom);
						TextView rowTitle = (TextView) holder.findViewById(R.id.rowTitle);
						if (TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(EntityColumns.ROW_TOP)))) {
							rowTitle.setVisibility(View.GONE);
						} else {
							rowTitle.setVisibility(View.VISIBLE);
						}
						if (TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(EntityColumns.BOOTH_NUMBER)))) {
							rowBottom.setVisibility(View.GONE);
						} else {
							rowBottom.setVisibility(View.VISIBLE);
						}
					}
					return view;
				}
			};
			break;
		}
		// Lists locations joined to sessions; with an inner join, only locations that sessions
		// point at appear.
		case SESSION_LOCATION: {
			rowlayoutId = StylesAndThemesUtils.getStyleableResourceId(activityContext, R.styleable.MEGAppDetail, R.styleable.MEGAppDetail_detailViewLocationSectionItemLayout);
			fromColumns = new String[] { EntityColumns.ROW_TOP };
			toViews = new int[] { R.id.rowTitle };
			String tableLocation = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.LOCATION);
			String tableSession = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.SESSION);
			queryProvider.join = " join " + tableSession + " on " + tableSession + "." + EntityColumns.SESSION.LOCATION + "=" + tableLocation + "." + EntityColumns.UUID;
			queryProvider.entity = id;

			adapter = new CustomSimpleCursorAdapter(activityContext, rowlayoutId, null, fromColumns, toViews) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					View holder = view.findViewById(R.id.location_holder);
					Cursor cursor = (Cursor) this.getItem(position);
					// The holder may be absent from the themed layout, so every visibility change
					// is skipped in that case.
					if (holder != null) {
						if (cursor != null && !cursor.isClosed()) {
							if (TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(EntityColumns.ROW_TOP)))) {
								TextView rowTitle = ((TextView) holder.findViewById(R.id.rowTitle));
								rowTitle.setVisibility(View.GONE);
							} else {
								holder.findViewById(R.id.rowTitle).setVisibility(View.VISIBLE);
							}
						}
						// The bottom line is hidden for every session location row, whatever the
						// cursor holds.
						holder.findViewById(R.id.rowBottom).setVisibility(View.GONE);
					}
					return view;
				}
			};
			break;
		}
		// Session rows are sectioned by start time and show a star only when the event
		// configuration enables it.
		case SESSION: {
			rowlayoutId = StylesAndThemesUtils.getAppListResourceId(activityContext, R.styleable.MEGAppList_SessionListLayout);
			fromColumns = new String[] { EntityColumns.SESSION.ROW_TOP };
			toViews = new int[] { R.id.rowTitle };
			String tableSession = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.SESSION);
			String tableAlistTrack = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.TRACK);
			queryProvider.projection = new String[] { tableSession + ".*",
					tableAlistTrack + "." + EntityColumns.TRACK.SHORT_TITLE + " as trackName",
					tableAlistTrack + "." + EntityColumns.TRACK.COLOR + " as trackColor" };
			queryProvider.join = "left join " + tableAlistTrack + " on " + tableAlistTrack + "." + EntityColumns.UUID
					+ " = " + tableSession + "." + EntityColumns.TRACK_UUID;
			queryProvider.groupBy = tableSession + "." + EntityColumns.UUID;
			queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.SESSION);
			queryProvider.sectionColumnName = EntityColumns.SESSION.START_TIME_EPOCH;
			adapter = new CustomSimpleCursorAdapter(activityContext, rowlayoutId, null, fromColumns, toViews) {
				// Holds whatever setSectionValue last received, so getSectionValue returns the
				// same raw string to the base adapter.
				String sectionValueMillis;
				@Override
				public String convertSectionValue(String convertedValue) {
					// With the date selector on (and not in favourites), a day is already chosen,
					// so the section shows a time formatted with the session pattern; if parsing
					// yields null the raw value stays.
					if (CurrentEventConfigurationProvider.isShowDateSelectorEnabled() && !isFavoritesAdapter()) {
						Calendar parseDatabaseTimeToCalendar = DateTimeUtils.parseDatabaseTimeToCalendar(convertedValue);
						if (parseDatabaseTimeToCalendar != null) {
							String timePattern = DateTimeUtils.getSessionSectionTimePattern(activityContext);
							convertedValue = (String) DateFormat.format(timePattern, parseDatabaseTimeToCalendar);
						}
					} else {
						// section values that are not epoch millis are shown unchanged
						try {
							// Otherwise the value is read as epoch milliseconds and formatted as a
							// date; parse or format failures fall through to the catch, leaving
							// the value as it was.
							long timeInMilliseconds = Long.parseLong(convertedValue);
							convertedValue = DateTimeUtils.getFormattedDate(activityContext, timeInMilliseconds);
						} catch (Exception e) {
						}
					}
					return convertedValue;
				}

				@Override
				public void setSectionValue(String sectionValue) {
					this.sectionValueMillis = sectionValue;
				}

				@Override
				public String getSectionValue() {
					return sectionValueMillis;
				}

				@Override
				public void notifyDataSetChanged() {
					super.notifyDataSetChanged();
				}

			};
			// Turns sectioning on with the START_TIME_EPOCH column just stored in the query
			// provider, so both use the same column.
			adapter.setDisplaySection(true, queryProvider.sectionColumnName);
			isStarInListEnabled = CurrentEventConfigurationProvider.isShowStarInListEnabled();
			isDocument = false;
            displayRowBottom = true;
			break;
		}
		case PERSON:
		// PERSON and SPEAKER share one configuration and both sort by the PERSON sort order;
		// POSITION fills the second line.
		case SPEAKER: {
			rowlayoutId = R.styleable.MEGAppList_LocationListLayout;
			fromColumns = new String[] { EntityColumns.ROW_TOP, EntityColumns.POSITION };
			toViews = new int[] { R.id.rowTitle, R.id.rowBottom };
			queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.PERSON);
			isDocument = false;
            displayRowBottom = true;
			break;
		}
		case RELATED_MODERATORS: {
			rowlayoutId = StylesAndThemesUtils.getAppListResourceId(activityContext, R.styleable.MEGAppList_PersonListLayout);
			fromColumns= new String[] { EntityColumns.ROW_TOP, EntityColumns.POSITION };
			toViews = new int[] { R.id.rowTitle, R.id.rowBottom };
			String tableModerator = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.MODERATOR);
			String tablePerson = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.PERSON);
			// Each moderator row links a person to a session role; the inner join keeps only
			// people who have such a row.
			queryProvider.join = " join " + tableModerator + " on " + tablePerson + "."
					+ EntityColumns.UUID + "=" + tableModerator + "." + EntityColumns.PERSON;
			// FULL_NAME is aliased as ROW_TOP so the shared fromColumns mapping binds it to
			// rowTitle; CATEGORY feeds the section headers.
			queryProvider.projection = new String[] {
					tablePerson + "." + EntityColumns.POSITION,
					tablePerson + "." + EntityColumns._ID,
					tablePerson + "." + EntityColumns.UUID,
					tablePerson + "." + EntityColumns.MEG_TABLE_IMAGE_FULL_URL,
					tablePerson + "." + EntityColumns.FULL_NAME +" as " + EntityColumns.ROW_TOP,
					tableModerator + "." + EntityColumns.CATEGORY };
			queryProvider.sectionColumnName = EntityColumns.CATEGORY;
			adapter = new CustomSimpleCursorAdapter(activityContext, rowlayoutId, null, fromColumns, toViews) {
				
				// Maps singular or plural role names, in any case, to a localized header. For
				// example "Moderator" and "moderators" both give the "moderators" string, while
				// "chairs" gives the singular "chair" key. Any other value goes to the base
				// conversion.
				@Override
				public String convertSectionValue(String value) {
					String returnValue;
					if(value.equalsIgnoreCase("moderators") || value.equalsIgnoreCase("moderator")){
						returnValue = LocalizationManager.getString("moderators");
					}
					else if(value.equalsIgnoreCase("speakers") || value.equalsIgnoreCase("speaker")){
						returnValue = LocalizationManager.getString("speakers");
					}
					else if(value.equalsIgnoreCase("chairs") || value.equalsIgnoreCase("chair")){
						returnValue = LocalizationManager.getString("chair");
					}
					else if(value.equalsIgnoreCase("author") || value.equalsIgnoreCase("authors")){
						returnValue = LocalizationManager.getString("authors");
					}
					else {
						returnValue = super.convertSectionValue(value);
					}
					return returnValue;
				}

			};
			isDocument = false;
            displayRowBottom = true;
			break;
		}
		case NODE: {
			rowlayoutId = R.styleable.MEGAppList_LocationItemListLayout;
			fromColumns = new String[] { EntityColumns.NODE.LABEL };
			toViews = new int[] { R.id.rowTitle };
			queryProvider.entity = DatabaseEntityAliases.NODE;
			// Only entrance nodes are listed, sorted by label, and search filtering looks at the
			// label column.
			queryProvider.query = EntityColumns.NODE.NODE_TYPE + "='entrance'";
			queryProvider.sortOrder = EntityColumns.LABEL + " ASC";
			queryProvider.filterColumn = EntityColumns.LABEL;
			isListItem = true;
			adapter = new CustomSimpleCursorAdapter(activityContext, StylesAndThemesUtils.getAppListResourceId(activityContext, rowlayoutId), null, fromColumns, toViews) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					TextView rowTitle = (TextView) view.findViewById(R.id.rowTitle);
					Cursor cursor = (Cursor) this.getItem(position);
					if (cursor != null && !cursor.isClosed() && rowTitle != null) {
						// An entrance label holds "de|en|fr" titles; the row shows one, as Vertex.getLabel does.
						rowTitle.setText(MapUtils.getTitleForEntranceNode(cursor.getString(cursor.getColumnIndex(EntityColumns.NODE.LABEL))));
					}
					return view;
				}
			};
			break;
		}
		// Track rows get a colour swatch from the stored COLOR value next to the title.
		case TRACK: {
			rowlayoutId = StylesAndThemesUtils.getAppListResourceId(activityContext, R.styleable.MEGAppList_TracksListLayout);
			fromColumns = new String[] { EntityColumns.TRACK.TITLE };
			toViews = new int[] { R.id.rowTitle };
			queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.TRACK);
			// Projects every column of the track table so COLOR is present for getView.
			queryProvider.projection = new String[] { DatabaseEntityHelper.getTableName(queryProvider.entity) + ".*" };
			adapter = new CustomSimpleCursorAdapter(activityContext, rowlayoutId, null, fromColumns, toViews) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					View colorView = view.findViewById(R.id.color);
					Cursor cursor = (Cursor) this.getItem(position);
					if (cursor != null && !cursor.isClosed() && colorView != null) {
						// The column is read as an int and used as an ARGB colour directly, with
						// no parsing.
						colorView.setBackgroundColor(cursor.getInt(cursor.getColumnIndex(EntityColumns.TRACK.COLOR)));
					}
					return view;
				}
			};
			break;
		}
		// The only case that sets isDocument true.
		case DOCUMENT: {
			rowlayoutId = R.styleable.MEGAppList_DocumentListLayout;
			fromColumns = new String[] { EntityColumns.DOCUMENT.ROW_TOP };
			toViews = new int[] { R.id.rowTitle };
			queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.DOCUMENT);
			isDocument = true;
			break;
		}
		// News rows show the title and a formatted publication date, and change style once an item
		// is read.
		case EVENT_NEWS: {
			rowlayoutId = StylesAndThemesUtils.getAppListResourceId(activityContext, R.styleable.MEGAppList_EventNewsListLayout);
			fromColumns = new String[] { EntityColumns.EVENT_NEWS.TITLE, EntityColumns.EVENT_NEWS.PUB_DATE };
			toViews = new int[] { R.id.rowTitle, R.id.rowTop };
			queryProvider.sectionColumnName = EntityColumns.EVENT_NEWS.PUB_DATE;
			adapter = new CustomSimpleCursorAdapter(activityContext, rowlayoutId, null, fromColumns, toViews) {

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					View holder = view.findViewById(R.id.cell_holder);
					TextView rowTitle = (TextView) view.findViewById(R.id.rowTitle);
					String displayDate = "";
					boolean isNewsRead = false;
					Cursor listCursor = (Cursor) this.getItem(position);
					if (listCursor != null && !listCursor.isClosed()) {
						// Only a stored value of 1 counts as read; 0, other numbers or NULL (read
						// as 0) give the unread style.
						isNewsRead = listCursor.getInt(listCursor.getColumnIndex(EntityColumns.EVENT_NEWS.READ)) == 1;
						String pubDate = listCursor.getString(listCursor.getColumnIndex(EntityColumns.EVENT_NEWS.PUB_DATE));
						displayDate = NewsRSSUtils.getRssNewsDisplayDate(activityContext, pubDate);
						String description = listCursor.getString(listCursor.getColumnIndex(EntityColumns.EVENT_NEWS.DESCRIPTION));
						if (description != null) {
							description = description.replaceAll(System.getProperty("line.separator"), "").trim();
						}
					}
					// Both branches set background and text colour so a recycled row never keeps
					// the other state's look.
					if(rowTitle!=null && holder != null){
						if(isNewsRead){
							holder.setBackgroundColor(Color.parseColor("#D2D2D2"));
							rowTitle.setTextColor(Color.parseColor("#4c4c4c"));
						}else{
							// Unread rows use the selector drawable and keep press feedback; read
							// rows get a flat colour instead.
							holder.setBackgroundResource(R.drawable.standard_list_item_selector);
							rowTitle.setTextColor(Color.parseColor("#000000"));
						}
					}
					TextView rowTop = (TextView) view.findViewById(R.id.rowTop);
					// An empty display date leaves whatever text binding already put in rowTop.
					if (rowTop != null && !TextUtils.isEmpty(displayDate)) {
						rowTop.setText(displayDate);
					}
					return view;
				}

				// Sections follow PUB_DATE in the query provider, but every header label converts
				// to an empty string.
				@Override
				public String convertSectionValue(String value) {
					return "";
				}
			};
			// Image URLs are bound only when the configuration enables news icons; null is set
			// explicitly otherwise.
			if(CurrentEventConfigurationProvider.isNewsListIconsEnabled()){
				adapter.setImageUrlColumn(EntityColumns.EVENT_NEWS.IMAGE_URL);
			}else{
				adapter.setImageUrlColumn(null);
			}
			break;
		}
		// Download rows for news attachments; no columns are auto-bound, so getView sets every
		// text itself.
		case EVENT_NEWS_ENCLOSURES: {
			rowlayoutId = R.layout.detail_view_document_list_item;
			fromColumns = new String[] {};
			toViews = new int[] {};
			adapter = new CustomSimpleCursorAdapter(activityContext, R.layout.detail_view_document_list_item,
					null, fromColumns, toViews) {

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					Cursor c = (Cursor) this.getItem(position);
					// The cursor is not null-checked here, so the adapter needs an open cursor
					// before any row is drawn.
					String filename = Utils.splitAndGetLast(c.getString(c
							.getColumnIndex(EntityColumns.EVENT_NEWS_ENCLOSURES.FILE_URL)), "/");
					((TextView) view.findViewById(R.id.value)).setText(filename);
					ImageView uriPathView = (ImageView) view.findViewById(R.id.document_icon);
					uriPathView.setImageResource(R.drawable.km_detail_view_document_download_icon);
					uriPathView.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
					((TextView) view.findViewById(R.id.file_format)).setText(Utils.splitAndGetLast(c.getString(c
							.getColumnIndex(EntityColumns.EVENT_NEWS_ENCLOSURES.FILE_TYPE)), "/"));
					// The first row hides its divider; later rows set it visible again because
					// recycled views may carry GONE.
					if (position == 0) {
						view.findViewById(R.id.item_divider).setVisibility(View.GONE);
					} else {
						view.findViewById(R.id.item_divider).setVisibility(View.VISIBLE);
					}
					return view;
				}
			};
			// Marks the adapter as serving the enclosures section of a detail view.
			adapter.setDetailSectionEntity(id);
			break;
		}
		case BRAND: {
			rowlayoutId = R.styleable.MEGAppList_BrandListLayout;
			fromColumns = new String[] { EntityColumns.BRAND.TITLE };
			toViews = new int[] { R.id.rowTitle };
			break;
		}
		// Reuses the booth list layout for lists, with the title as the only bound column.
		case LISTS:{
            rowlayoutId = R.styleable.MEGAppList_BoothListLayout;
            fromColumns = new String[] { EntityColumns.TITLE };
            toViews = new int[] { R.id.rowTitle };
            break;
        }
		case MAP: {
			rowlayoutId = R.styleable.MEGAppList_LocationListLayout;
			fromColumns = new String[] { EntityColumns.ROW_TOP };
			toViews = new int[] { R.id.rowTitle };
			// Restricts rows to those flagged DISPLAY_AS_MAP = 1.
			queryProvider.query = EntityColumns.DISPLAY_AS_MAP + "=1";
			break;
		}
		case PRODUCT: {
			rowlayoutId = R.styleable.MEGAppList_ProductListLayout;
			fromColumns = new String[] { EntityColumns.TITLE };
			toViews = new int[] { R.id.rowTitle };
			queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.PRODUCT);
			break;
		}
		case PRODUCT_CATEGORY: {
			rowlayoutId = R.styleable.MEGAppList_CategoryListLayout;
			queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.PRODUCT_CATEGORY);
			fromColumns = new String[] { EntityColumns.PRODUCT_CATEGORY.ROW_TOP };
			toViews = new int[] { R.id.rowTitle };
			break;
		}
		case PRODUCT_SPECIAL: {
			rowlayoutId = R.styleable.MEGAppList_ProductSpecialListLayout;
			fromColumns = new String[] { EntityColumns.TITLE };
			toViews = new int[] { R.id.rowTitle };
			queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.PRODUCT_SPECIAL);
			break;
		}
		default:
			break;
		}
		// Reached by cases that built no custom adapter, including default, where rowlayoutId is
		// still 0 and the column arrays are null.
		if (adapter == null) {
			int arrangedId = StylesAndThemesUtils.getAppListResourceId(activityContext, rowlayoutId);
			adapter = new CustomSimpleCursorAdapter(activityContext, arrangedId, null, fromColumns, toViews);
		}
		// These flags are applied to every adapter built above, custom or plain.
		adapter.setIsDocument(isDocument);
		adapter.setStarInListEnabled(isStarInListEnabled);
		adapter.setIsLocationListItem(isListItem);
		// The search columns follow the entity, which is known only now.
		queryProvider.setFilterColumns();
		adapter.setQueryProvider(queryProvider);
		// Swipe is turned off for every adapter this method returns.
		adapter.setCellSwipeEnabled(false);
        adapter.setDisplayRowBottom(displayRowBottom);
		return adapter;
	}

	/**
	 * Spinner adapter whose rows use the event's primary colour as background and its font colour
	 * for text; the layout must contain android.R.id.text1.
	 */
	public static MEGArrayAdapter getArrayAdapterForFilterTitle(Context context, int resource, String[] objects) {
		return new MEGArrayAdapter(context, resource, android.R.id.text1, objects) {
			@NonNull
            @Override
			public View getView(int position, View convertView, @NonNull ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// Runs on every getView call, so recycled rows always get the current configured
				// colours.
				view.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
				TextView spinnerText = (TextView) view.findViewById(android.R.id.text1);
				spinnerText.setTextColor(CurrentEventConfigurationProvider.getEventFontColor());
				return view;
			}
		};
	}

	/**
	 * Like the title spinner adapter but without a coloured background; it shows the filter icon,
	 * so the layout must also contain spinnerColorContainer and spinnerColor.
	 */
	public static MEGArrayAdapter getArrayAdapterForSessionsFilterTitle(Context context, int resource, String[] objects) {
		return new MEGArrayAdapter(context, resource, android.R.id.text1, objects) {
			@NonNull
            @Override
			public View getView(int position, View convertView, @NonNull ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView spinnerText = (TextView) view.findViewById(android.R.id.text1);
				spinnerText.setTextColor(CurrentEventConfigurationProvider.getEventFontColor());
				view.findViewById(R.id.spinnerColorContainer).setVisibility(View.VISIBLE);
				ImageView spinnerColor = (ImageView) view.findViewById(R.id.spinnerColor);
				spinnerColor.setImageResource(R.drawable.we_sorting_filter);
				spinnerColor.setVisibility(View.VISIBLE);
				return view;
			}
		};
	}

	/**
	 * Builds a document list adapter with no cursor; it gets the DOCUMENT sort order but none of
	 * the flags adapterForId applies.
	 */
	public static CustomSimpleCursorAdapter getRelatedDocumentsKMAdapter(FragmentActivity activityContext) {
		String[] fromColumns = new String[] { EntityColumns.DOCUMENT.ROW_TOP };
		int[] toViews = new int[] { R.id.rowTitle };
		ListQueryProvider queryProvider = new ListQueryProvider();
		queryProvider.entity = DatabaseEntityAliases.DOCUMENT;
		queryProvider.sortOrder = DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.DOCUMENT);
		CustomSimpleCursorAdapter relatedDocumentsAdapter = new CustomSimpleCursorAdapter(activityContext,
				R.layout.detail_view_document_list_item, null, fromColumns, toViews) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				Cursor c = (Cursor) this.getItem(position);
				// The row shows TITLE and FILETYPE from the cursor in the value and file_format
				// views.
				String filename = c.getString(c.getColumnIndex(EntityColumns.TITLE));
				((TextView) view.findViewById(R.id.value)).setText(filename);
				ImageView uriPathView = (ImageView) view.findViewById(R.id.document_icon);
				uriPathView.setImageResource(R.drawable.km_detail_view_document_download_icon);
				uriPathView.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
				((TextView) view.findViewById(R.id.file_format)).setText(c.getString(c
						.getColumnIndex(EntityColumns.FILETYPE)));
				// Same divider rule as enclosures: hidden only for the first row, reset to visible
				// on others.
				if (position == 0) {
					view.findViewById(R.id.item_divider).setVisibility(View.GONE);
				} else {
					view.findViewById(R.id.item_divider).setVisibility(View.VISIBLE);
				}
				return view;
			}
		};
		relatedDocumentsAdapter.setQueryProvider(queryProvider);
		return relatedDocumentsAdapter;
	}
	
	/**
	 * Unlike the other builders, this one runs the query at once on the calling thread, so the
	 * adapter starts with a cursor.
	 */
	public static CustomSimpleCursorAdapter getLocationDialogueAdapter(FragmentActivity activityContext, ListQueryProvider queryProvider) {
		
		Cursor adapterCursor = DBQueriesProvider.getQueryForListQueryProvider(activityContext, queryProvider, null, null)
				.toCursor(activityContext);
		
		CustomSimpleCursorAdapter adapter = new CustomSimpleCursorAdapter(activityContext, R.layout.list_item_common_2, adapterCursor, new String[] { EntityColumns.ROW_TOP }, new int[] { R.id.rowTitle }) {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position,convertView,parent);
				
				hideDivider(view);
				// hideDivider runs before the title is set on every row, recycled or new.
				setTitle(position, view);
				
				return view;
			}
			
			private void setTitle(int position, View view){
				Cursor cursor = (Cursor) this.getItem(position);
				TextView titleTextView = ((TextView) view.findViewById(R.id.rowTitle));
				// Joins location name and booth number, so "Hall 1" and "A12" show as "Hall 1 /
				// A12"; a null number shows as the text "null".
				titleTextView.setText( cursor.getString(cursor.getColumnIndex(EntityColumns.ROW_TOP)) +  " / " + cursor.getString(cursor.getColumnIndex(EntityColumns.BOOTH_NUMBER)));
				titleTextView.setVisibility(View.VISIBLE);
				
			}
			
		};
		// Keeps the provider so the adapter can re-run the same query later.
		adapter.setQueryProvider(queryProvider);
		adapter.setIsLocationListItem(true);
		adapter.setStarInListEnabled(false);
		
		return adapter;

	}
	
	/**
	 * The context must be a FragmentActivity; the cast throws ClassCastException otherwise.
	 */
	public static CustomSimpleCursorAdapter getBoothsDialogueAdapter(Context activityContext, ListQueryProvider queryProvider, Cursor adapterCursor) {
        // Starts from the BOOTH configuration, then replaces its query provider and cursor with
        // the caller's.
        CustomSimpleCursorAdapter adapter = adapterForId((FragmentActivity) activityContext, DatabaseEntityAliases.BOOTH);
        adapter.setQueryProvider(queryProvider);
        adapter.changeCursor(adapterCursor);
        // Resets the two flags adapterForId set, so dialog rows show no star and use the normal
        // row mode.
        adapter.setIsLocationListItem(false);
        adapter.setStarInListEnabled(false);
		return adapter;
	}
}
