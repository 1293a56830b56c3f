/*
 * Turns a tapped list row into a navigation action. onItemClick finds the sub-adapter behind the
 * composite adapter. For cursor-backed rows it reads the row's uuid and title, then chooses by the
 * query provider's entity: it may build a detail, list or web fragment, launch a meglink, open the
 * map or download a document. A built fragment is pushed to the back stack under the meglink
 * computed in that branch. The optional navigationMeglink switches booth-location rows from map
 * display to launching navigation. getRssNewsDescriptionInHtml wraps news text in an HTML page for
 * the web view.
 */
package com.meldavo.listview;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.ApplicationManager;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.adapters.MEGAdapter;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.detailview.DetailViewWithSectionsFragment;
import com.meldavo.fragments.WebviewFragment;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.map.MapParentViewFragment;
import com.meldavo.map.MapUtils;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.Utils;

public class ListViewItemClickListenerImpl implements ListViewItemClickListener {

	/**
	 * Prefix to which a node uuid is appended for BOOTH_LOCATION rows. It is null with the
	 * no-argument constructor.
	 */
	private String navigationMeglink = null;
	
	public ListViewItemClickListenerImpl() {
		
	}
	
	public ListViewItemClickListenerImpl(String navigationMeglink) {
		this.navigationMeglink = navigationMeglink;
	}

	@Override
	public void onItemClick(FragmentActivity activity, AdapterView<?> parent, final View view, int position, String[] extraData) {
		// The fallback requires the adapter view's context to be a FragmentActivity.
		if(activity == null) {
			activity = (FragmentActivity) parent.getContext();
		}
		MEGAdapter adapter = (MEGAdapter) parent.getAdapter();
		// The sub-adapter is looked up with the global position before position is rewritten to
		// its local index. getItem below uses that local index on this sub-adapter, so swapping
		// these two lines would break the lookup.
		final MEGAdapter adapterForItem = adapter.getAdapterWithItemIndex(position);
		position = adapter.decodeAdapterIndex(position);
		
		
		// Rows from other adapters, such as header adapters, are ignored.
		if(adapterForItem instanceof CustomSimpleCursorAdapter){
			ListQueryProvider queryProvider = ((CustomSimpleCursorAdapter)adapterForItem).getQueryProvider();
			// Any exception thrown in this block, including the one raised for LOCATION, is caught
			// and printed, and the tap then does nothing.
			try{
				Cursor itemCursor = (Cursor) adapterForItem.getItem(position);
				BaseFragment newFragment = null;
	            DatabaseEntityAliases alias = queryProvider.entity;
	            String uuid = itemCursor.getString(itemCursor.getColumnIndex(EntityColumns.UUID));
	            String title = itemCursor.getString(itemCursor.getColumnIndex(EntityColumns.TITLE));
	            String meglink = null;
	            switch (alias) {
					case EVENT:
					case MAP:
					case MORE_TAB:
					case SOCIAL_MEDIA:
					case MODERATOR:
					case PRODUCT_SPECIAL:
					case RELATED_MODERATORS:
					case PERSON:
					case SPEAKER:
					case PRODUCT:
					case SESSION:
					case BOOTH:
						meglink = "meglink://"+alias.name()+"/"+uuid;
						newFragment = DetailViewWithSectionsFragment.getInstance(meglink);
						break;
					case LISTS:
						meglink = "meglink://" + alias.name().toLowerCase() + "/" + uuid;
						// Launched directly, so newFragment stays null and nothing is pushed
						// below.
						FragmentLauncher.handleMeglink(activity, title, meglink, 0, null);
						break;
					case PRODUCT_CATEGORY:
						// The category gets a tag of its own; under the list's tag it would not be pushed.
						meglink = "meglink://categories/" + uuid;
						String oldQuery = queryProvider.query;
						// The category list's query is derived from the current list's query plus
						// extraData.
						String newQuery = DBQueriesProvider.getOnClickProductCategoryQuery(DatabaseEntityAliases.PRODUCT_CATEGORY, oldQuery, extraData);
						String productCategoryTitle = itemCursor.getString(itemCursor.getColumnIndex(EntityColumns.TITLE));
						newFragment = CategoriesListViewFragment.newInstance(meglink, newQuery, uuid, itemCursor.getString(itemCursor.getColumnIndex(EntityColumns.BOOTHS)));
						newFragment.setTitle(productCategoryTitle);
						break;
					case SESSION_LOCATION:
						// If the session location has a non-empty annotation, this case stops at
						// the inner break without pushing a fragment, and the map opens only if
						// the annotation row is found. A missing location row or an empty
						// annotation falls through to the detail fragment.
						ContentValues locationContentValues = DBQueriesProvider.getSessionLocationFirstRowQuery(activity, uuid).toContentValues(activity);
		                if(locationContentValues != null) {
							String annotationUuid = locationContentValues.getAsString(EntityColumns.ANNOTATION);
							if (!TextUtils.isEmpty(annotationUuid)) {
								ContentValues annotationContentValues = DBQueriesProvider.getAnnotationQuery(activity, annotationUuid, EntityColumns.UUID, false).toContentValues(activity);
								if (annotationContentValues != null) {
									String markerUuid = annotationContentValues.getAsString(EntityColumns.MAP_LOCATION);
									MapParentViewFragment.openMapAndFocusAnnotation(activity, annotationUuid, markerUuid);
								}
								break;
							}
		                }
		                meglink = "meglink://"+alias.name()+"/"+uuid;
		                newFragment = DetailViewWithSectionsFragment.getInstance(meglink);
		                break;
					case LOCATION:
						// Caught by the handler below, so LOCATION rows lead nowhere.
						throw new NullPointerException("No Detail View assinged to this view");
					case DOCUMENT: 
						String documentTitle = itemCursor.getString(itemCursor.getColumnIndex(EntityColumns.TITLE));
						LoggingUtils.logEventInGA("List view", "Show document", "("+alias+"):"+uuid);
						LoggingUtils.logInAnalytics("show_document|" + "meglink://"+alias+"/"+uuid);
						// Logs the tap to both analytics calls, then downloads; no fragment is
						// pushed.
						FragmentUtils.downloadDocumentFromUuid(activity,uuid);
			            break;
					case TRACK:
						// Selects session ids whose track uuid is set, only to decide which of the
						// two branches below applies.
						Cursor sessionInTrackCursor = DBQueriesProvider.getSessionQuery(activity, new String[]{EntityColumns._ID}, null, EntityColumns.SESSION.TRACK_UUID + " NOT NULL").toCursor(activity);
						
						// If no session has a track uuid, open the sessions screen filtered by this
						// track through its "tracksQuery" parameter, which it hands to its day lists.
						// Otherwise open a session list queried on this track's uuid.
						if(sessionInTrackCursor == null || !sessionInTrackCursor.moveToFirst() || sessionInTrackCursor.getCount() <= 0){
							newFragment = ListViewFragmentFactory.getListViewFragment(activity, DatabaseEntityAliases.SESSION, null, true,"meglink://session/collection");
							newFragment.getParameters().putString("tracksQuery", uuid);
							meglink = "meglink://session/collection";
						}else{
							String sessionQuery = null;
							if(!TextUtils.isEmpty(uuid)){
								sessionQuery = EntityColumns.SESSION.TRACK_UUID + "='" + uuid +"'";
							}else{
								// meglink is still null at this point, so an empty uuid passes a
								// null query.
								sessionQuery = meglink;
							}
								
							newFragment = ListViewFragmentFactory.getListViewFragment(activity, DatabaseEntityAliases.SESSION, sessionQuery, true, "meglink://types/collection");
                            meglink = "meglink://"+DatabaseEntityAliases.SESSION.toString().toLowerCase()+"/"+uuid;
						}
						 
						break;
					case BOOTH_LOCATION:
						ContentValues boothLocationContentValues = new ContentValues();
						// The full row is copied so showInMap receives all of its columns.
						DatabaseUtils.copyCursorToContentValues(itemCursor, boothLocationContentValues);
						
						// Without a navigation link, the booth location is shown on the map. With
						// one, the link with the uuid of the annotation's node appended is
						// launched; the field keeps the link for the next row.
						if (navigationMeglink == null) {
							LoggingUtils.logInAnalytics("tapped_detail_view_locate_in_map_button|");
							LoggingUtils.logEventInGA("List view", "Show in map", "("+alias+"):"+uuid);
							MapUtils.showInMap(activity, boothLocationContentValues, null);
							break; 
						}
						String annotationUuid = itemCursor.getString(itemCursor.getColumnIndex(EntityColumns.ANNOTATION));
						// The appended uuid is that of the node found for the row's annotation.
						FragmentLauncher.handleMeglink(activity, null, navigationMeglink + DatabaseUtils.getNodeForAnnotation(activity, annotationUuid).getUuid(), 0, null);
						break;
					case EVENT_NEWS:
						ContentValues eventNewsCurrentItem = new ContentValues();
						DatabaseUtils.copyCursorToContentValues(itemCursor, eventNewsCurrentItem);
						String eventNewsLink = eventNewsCurrentItem.getAsString(EntityColumns.EVENT_NEWS.LINK);
						String eventNewsContent = eventNewsCurrentItem.getAsString(EntityColumns.EVENT_NEWS.DESCRIPTION);
	
						String eventNewsUuid = eventNewsCurrentItem.getAsString(EntityColumns.EVENT_NEWS.UUID);
						ContentValues eventNewsContentValues = new ContentValues();
						// Marks the item read in the database, matched by its uuid, before it is
						// opened.
						eventNewsContentValues.put(EntityColumns.EVENT_NEWS.READ, 1);
						String whereClause = EntityColumns.UUID+"='"+eventNewsUuid+"'";
						activity.getContentResolver().update(DatabaseUtils.getContentUri(DatabaseEntityAliases.EVENT_NEWS), eventNewsContentValues, whereClause, null);
						// With a link, the web view loads that URL. Otherwise it shows the item's
						// title and its description wrapped as HTML.
						if(!TextUtils.isEmpty(eventNewsLink)){
							newFragment = WebviewFragment.newInstance(null, eventNewsLink, null);
						}else{
	                        String description = ListViewItemClickListenerImpl.getRssNewsDescriptionInHtml(activity, eventNewsContent);
							newFragment = WebviewFragment.newInstance(eventNewsCurrentItem.getAsString(EntityColumns.EVENT_NEWS.TITLE), null, description);
						}
						// The item gets a tag of its own; under the list's tag it would not be pushed.
						meglink = "meglink://news/" + eventNewsUuid;
						break;
					default:
						break;
	            }
	            // Only branches that built a fragment push one. Branches that launched a link,
	            // opened the map or downloaded a document leave it null.
	            if (newFragment != null) {
	            	BaseFragment.pushDetailsFragmentToBackStack(activity.getSupportFragmentManager(), newFragment, meglink, activity);
	            }
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * The font size, in pt, comes from an integer resource named "xsmall" followed by the
     * application's font style string. The description is inserted into the body as is, without
     * escaping.
     */
    public static String getRssNewsDescriptionInHtml(Context context, String description) {
        Resources res = context.getResources();	

        String formatDescriptionBody = "<!doctype html><html><head><meta charset='utf-8'>"+
                "<style>"+
                "@font-face { font-family: MEG-FONT; src: url(\"file:///android_asset/meg_font.ttf\") }"+
                "body{"+
                "font-size:"+res.getInteger(Utils.getResourcesInteger("xsmall".concat(ApplicationManager.getInstance(context).getFontStyle()))) + "pt;"+ 
                "font-family: \"MEG-FONT\", \"Verdana\", Helvetica, Arial, sans-serif;"+
                "}"+
                "div#meg_content {width: 95%;}"+
                "div#meg_content body {word-wrap: break-word;}"+
                "div#meg_content table {zoom: 0.8;}"+
                "</style></head><body> " + description + " </body></html>";
        
        return formatDescriptionBody;
    }
}
