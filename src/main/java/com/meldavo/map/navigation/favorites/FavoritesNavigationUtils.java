/*
 * Supports the map's favorites navigation list and the favorite star shown on attendee rows.
 * getMapNavigationFavoritesListFragment builds a list fragment whose adapter queries favorite
 * booths joined with their locations and annotations. That list is ordered either by the user's
 * saved route order or by title. saveShortestPathInDB turns a ShortestPath into ContentValues and
 * inserts it through the content resolver, keyed by getShortestPathUuidForVertexes. The star
 * helpers store the attendee UUID in view tags; the shared click listener reads it back, toggles
 * the favorite, broadcasts the change and redraws the star.
 */
package com.meldavo.map.navigation.favorites;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.R;
import com.meldavo.adapters.MapFavoriteNavigationAdapter;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.listview.ListQueryProvider;
import com.meldavo.listview.ListViewFragment;
import com.meldavo.listview.MapFavoritesNavigationListViewFragment;
import com.meldavo.map.Vertex;
import com.meldavo.map.navigation.ShortestPath;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.utils.FragmentUtils;

import java.util.ArrayList;

public class FavoritesNavigationUtils {

	/**
	 * These are column aliases used in the booth projection. The CASE in
	 * getSortOrderForMapFavorites writes the literal boothLocationUuid, which must stay equal to
	 * BOOTH_LOCATION_UUID_COLUMN.
	 */
	public static String BOOTH_LOCATION_UUID_COLUMN = "boothLocationUuid";
	public static String LOCATION_UUID_COLUMN = "locationUuid";
	public static String ANNOTATION_UUID_COLUMN = "annotationUuid";

	/**
	 * The context is cast to FragmentActivity, so callers must pass one. With shouldFilter, the
	 * saved order from MapFavoritesNavigationManager drives the sort; without it the list falls
	 * back to title order. The fragment receives the inverse flag.
	 */
	public static ListViewFragment getMapNavigationFavoritesListFragment(Context context, boolean shouldFilter, boolean enabled, boolean showPosition){

		ArrayList<String> orderedBoothLocationUuidList=MapFavoritesNavigationManager.getInstance(context).getFavoritesBoothLocationUuidList();

		MapFavoriteNavigationAdapter mapNavigationFavoriteExhibitorsAdapter = getMapNavigationFavoriteExhibitorsAdapter((FragmentActivity)context,shouldFilter?orderedBoothLocationUuidList:null);
		mapNavigationFavoriteExhibitorsAdapter.setEnabled(enabled);
		mapNavigationFavoriteExhibitorsAdapter.showPosition(showPosition);

		ListViewFragment listViewFragment = MapFavoritesNavigationListViewFragment.newInstance(null,!shouldFilter);

		listViewFragment.addListQueryProvider(mapNavigationFavoriteExhibitorsAdapter);
		listViewFragment.addAdapter(mapNavigationFavoriteExhibitorsAdapter);

		return listViewFragment;
	}

	/**
	 * A null path is ignored; otherwise the row is inserted exactly as
	 * getContentValuesForShortestPathItem builds it.
	 */
	public static void saveShortestPathInDB(Context context, ShortestPath shortestPath) {

		if (shortestPath != null) {
			ContentValues cv = getContentValuesForShortestPathItem(shortestPath);
			insertShortestPathInDatabase(context, cv);
		}
	}

	/**
	 * Joins the two vertex UUIDs with a pipe, so source a1 and destination b2 give "a1|b2".
	 * Swapping the vertices gives a different key, so each direction is a separate entry.
	 */
	public static String getShortestPathUuidForVertexes(Vertex source, Vertex destination) {
		String available_characters = "|";
		String sourceUuid = source.getUuid();
		String destinationUuid = destination.getUuid();

		return sourceUuid.concat(available_characters).concat(destinationUuid);
	}

	/**
	 * The query keeps only booths that FavoritesManager lists as favorites. The joins add each
	 * booth's location row, its annotation (aliased annot) and the location that annotation points
	 * to. Each result row then carries the booth location UUID, booth number, location UUID and
	 * annotation UUID under the aliases above, plus all booth columns.
	 */
	private static MapFavoriteNavigationAdapter getMapNavigationFavoriteExhibitorsAdapter(FragmentActivity context, ArrayList<String> orderedBoothLocationUuidList) {

		String queryForUuids = null;
		queryForUuids = FavoritesManager.getInstance(context).getFavoriteUuidsQueryForEntity(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);

		ListQueryProvider listQueryProvider = new ListQueryProvider();

		listQueryProvider.entity = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH;
		listQueryProvider.query = queryForUuids;
		listQueryProvider.projection = new String[]{
				DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION + "." + EntityColumns.BOOTH_LOCATION.UUID + " as " + BOOTH_LOCATION_UUID_COLUMN,
				DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION + "." + EntityColumns.BOOTH_LOCATION.BOOTH_NUMBER,
				DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION + "." + EntityColumns.BOOTH_LOCATION.LOCATION + " as " + LOCATION_UUID_COLUMN,
				"annot." + EntityColumns.UUID + " as " + ANNOTATION_UUID_COLUMN,
				EntityColumns.BOOTH + ".*"
		};

		String closedContentJoin =
				"  JOIN " + DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION + " ON " + DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION + "." + EntityColumns.BOOTH + "=" + DatabaseEntityHelper.DatabaseEntityAliases.BOOTH + "." + EntityColumns.UUID +
						"  JOIN " + DatabaseEntityHelper.DatabaseEntityAliases.LOCATION + " ON " + "annot." + EntityColumns.MAP_LOCATION + "=" + EntityColumns.LOCATION + "." + EntityColumns.UUID +
						"  JOIN " + DatabaseEntityHelper.DatabaseEntityAliases.ANNOTATION + " annot ON annot." + EntityColumns.UUID + "=" + DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION + "." + EntityColumns.ANNOTATION;

		listQueryProvider.join = closedContentJoin;
		// A null or empty order list uses alphabetical title order, so no empty CASE expression is
		// ever built.
		if (orderedBoothLocationUuidList != null && orderedBoothLocationUuidList.size() > 0) {
			listQueryProvider.sortOrder = getSortOrderForMapFavorites(orderedBoothLocationUuidList);
		} else {
			listQueryProvider.sortOrder = EntityColumns.TITLE + " ASC";
		}

		MapFavoriteNavigationAdapter adapter = new MapFavoriteNavigationAdapter(context, R.layout.map_favorite_navigation_list_item, null, new String[]{}, new int[]{});
		adapter.setQueryProvider(listQueryProvider);
		adapter.setDisplaySection(false, null);
		adapter.setHideFirstSectionTopShadow(false);

		return adapter;
	}

    private static ContentValues getContentValuesForShortestPathItem(ShortestPath shortestPath) {
        ContentValues cv = new ContentValues();

        cv.put(EntityColumns.SHORTEST_PATH.UUID, shortestPath.getUuid());
        cv.put(EntityColumns.SHORTEST_PATH.SOURCE, shortestPath.getSource().getUuid());
        cv.put(EntityColumns.SHORTEST_PATH.DESTINATION, shortestPath.getDestination().getUuid());
        cv.put(EntityColumns.SHORTEST_PATH.WEIGHT, shortestPath.getWeight());
        cv.put(EntityColumns.SHORTEST_PATH.EDGES, shortestPath.getCommaSeparatedListString());
        // Every saved row gets an access value of 1.
        cv.put(EntityColumns.SHORTEST_PATH.ACCESS, 1);

        return cv;
    }

	private static void insertShortestPathInDatabase(Context context, ContentValues cv) {

		// The insert goes to the shortest-path entity URI, and the URI it returns is not used.
		context.getContentResolver().insert(DatabaseUtils.getContentUri(DatabaseEntityHelper.DatabaseEntityAliases.SHORTEST_PATH), cv);
	}

	/**
	 * Builds an ORDER BY expression that maps each saved booth location UUID to its index, so rows
	 * follow the saved order. For ["x","y"] the result is " CASE boothLocationUuid  when 'x' then
	 * 0 when 'y' then 1 END ". Booth locations missing from the list match no branch and yield
	 * NULL.
	 */
	private static String getSortOrderForMapFavorites(ArrayList<String> orderedSavedFavorites) {
		StringBuilder builder = new StringBuilder();
		builder.append(" CASE boothLocationUuid ");

		for (int i = 0; i < orderedSavedFavorites.size(); i++) {
			// StringBuilder writes a null entry as the four characters null, so it ends up as the
			// quoted text 'null'.
			String uuid = orderedSavedFavorites.get(i);
			builder.append(" when ");
			builder.append("'");
			// escape single quotes so the value stays a SQL string literal
			builder.append(uuid == null ? null : uuid.replace("'", "''"));
			builder.append("'");
			builder.append(" then ");
			builder.append(i);
		}

		builder.append(" END ");
		return builder.toString();
	}

	/**
	 * Looks up the star inside a row view; if the row has no such child, the overload below
	 * receives null and does nothing.
	 */
	public static void configureMyPlanForItem(View v, String uuid, final View.OnClickListener onClickListener) {
		ImageView myPlaIndicator = (ImageView) v.findViewById(R.id.my_favorit_indicator);
		configureMyPlanForItem(myPlaIndicator, uuid, onClickListener);
	}

	/**
	 * The tags hold the UUID and entity, so the listener from getFavoritesOnClickListener can act
	 * on the tapped star alone. The star is shown first and then hidden again when
	 * NativeNetworkingManager reports the UUID as the logged attendee.
	 */
	public static void configureMyPlanForItem(final ImageView myPlaIndicator, final String uuid, View.OnClickListener onClickListener) {

		if (myPlaIndicator != null) {
			myPlaIndicator.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
			setMyPlanIcon(myPlaIndicator, FavoritesManager.getInstance(myPlaIndicator.getContext()).itemIsInFavorites(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES, uuid));
			myPlaIndicator.setOnClickListener(onClickListener);
			myPlaIndicator.setTag(R.id.myPlanTagUuid, uuid);
			myPlaIndicator.setTag(R.id.myPlanTagEntity, DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES);
			myPlaIndicator.setVisibility(View.VISIBLE);

			if (NativeNetworkingManager.getInstance(myPlaIndicator.getContext()).isLoggedAttendee(uuid)) {
				myPlaIndicator.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * mutate gives this view its own drawable state, so the color filter does not spread to other
	 * views that share the same resource drawable. Active items use the event's primary color and
	 * others dark gray; a view with no drawable keeps none.
	 */
	private static void setMyPlanIcon(ImageView imageView, boolean active) {

		Drawable myPlanDrawable = imageView.getDrawable();

		if (myPlanDrawable != null) {
			myPlanDrawable = myPlanDrawable.mutate();
			myPlanDrawable.setColorFilter(active ? CurrentEventConfigurationProvider.getEventPrimaryColor() : imageView.getContext().getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.SRC_IN);
		}

		imageView.setImageDrawable(myPlanDrawable);
	}

	/**
	 * Handles two views: the star itself, and the row image two levels inside the row layout. In
	 * both cases it flips the favorite state of the attendee UUID read from the star's tag and
	 * broadcasts the change. It then reconfigures the star, passing itself back so the same
	 * listener stays attached.
	 */
	public static View.OnClickListener getFavoritesOnClickListener() {

		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Context context = v.getContext();

				if (v.getId() == R.id.my_favorit_indicator) {

					//in cazul in care am dat click pe imaginea steluta am stiloul uuid-ul si entitatea in tag
					String uuid = (String) v.getTag(R.id.myPlanTagUuid);

					//daca elementul nu este in favorite
					if (!FavoritesManager.getInstance(context).itemIsInFavorites(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES, uuid)) {
						FavoritesManager.getInstance(context).addItemToFavorites(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES, uuid);
					}
					//daca elementul este in favorite
					else {
						FavoritesManager.getInstance(context).removeItemFromFavorites(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES, uuid);
					}

					FragmentUtils.sendFavoritesBroadcast(context);
					// Here v is the star itself; the View overload still finds it because
					// findViewById returns the view itself when its id matches.
					configureMyPlanForItem(v, uuid, this);
				}
				// in cazul in care am dat click pe imaginea asociata listitem-ului,
				// trebuie sa obtinem starea actuala a steluteii.
				else if (v.getId() == R.id.image) {
					// The image's grandparent must be a RelativeLayout; any other layout makes
					// this cast throw ClassCastException.
					RelativeLayout clickedView = (RelativeLayout) v.getParent().getParent();

					if (clickedView != null) {

						ImageView myPlaIndicator = (ImageView) clickedView.findViewById(R.id.my_favorit_indicator);
						if (myPlaIndicator != null) {
							//stim uuid ul si tipul entitatii deoarece le am stocate in tag uri
							String uuid = (String) myPlaIndicator.getTag(R.id.myPlanTagUuid);

							//daca elementul nu este in favorite
							if (!FavoritesManager.getInstance(context).itemIsInFavorites(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES, uuid)) {
								FavoritesManager.getInstance(context).addItemToFavorites(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES, uuid);
							}
							//daca elementul este in favorite
							else {
								FavoritesManager.getInstance(context).removeItemFromFavorites(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES, uuid);
							}

							FragmentUtils.sendFavoritesBroadcast(context);

							configureMyPlanForItem(clickedView, uuid, this);
						}
					}
				}
			}
		};
	}
}
