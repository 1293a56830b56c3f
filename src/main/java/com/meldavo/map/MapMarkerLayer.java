/*
 * Draws marker views over a map, each pinned to a point given as a fraction of the layer's width
 * and height and turned into pixels at every layout pass. Annotation markers come from database
 * rows: a location row if one exists, otherwise the booth rows for the annotation, poured into a
 * layout chosen by EventsManager.isKMApp() and filled in by the setup helpers.
 * setNavigationRouteAnnotations clears the layer and places route node icons, floor labels, a
 * destination pin and the end annotation. Clicks come back to onClick, which either opens a
 * navigation link or passes the view to the listener. Every child must be added through addMarker,
 * because layoutChildren reads the point tag it sets.
 */
package com.meldavo.map;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.PointF;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.map.navigation.MapNavigationRouteView;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.Vector;

public class MapMarkerLayer extends AbsoluteLayout implements View.OnClickListener{
	
	/**
	 * Receives every click except the navigate button; it gets the clicked view, whose tags carry
	 * the annotation and, for booths, the query clause.
	 */
	private View.OnClickListener listener;
	
	/**
	 * Tag keys for views: the AnnotationWrapper, the normalized PointF and the booth UUID filter
	 * clause.
	 */
	public static int MAP_ANNOTATION = R.id.map_annotation;
	public static int MAP_ANNOTATION_POINT = R.id.map_annotation_point;
	public static int MAP_ANNOTATION_MULTIPLE_BOOTHS_QUERY = R.id.map_annotation_multiple_booths_query;
	/**
	 * Used to inflate route node layouts and as the FragmentActivity that onClick launches from.
	 */
	private Context context;

	public MapMarkerLayer(Context context) {
		super(context);
		this.context = context;
		setBackgroundDrawable(MapUtils.getLayoutBackgroundColor(getResources().getColor(android.R.color.transparent)));
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t,
			int r, int b) {
		// Positions are written into the LayoutParams before super.onLayout, so AbsoluteLayout
		// places the children at the new x and y in this same pass.
		layoutChildren(r - l, b - t);
		super.onLayout(changed, l, t, r, b);
	}
	
	// Interface 

	public void setOnAnnotationClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}
	
	public void addAnnotationFromHotSpots(FragmentActivity activity, Vector<HotSpot> annotationList) {
		// This changes the caller's Vector. With three entries two markers are drawn; a single
		// entry is kept and drawn; an empty list draws nothing.
		if (annotationList.size() > 1) {
			// The first entry is not rendered
			annotationList.remove(0);
		}
		for (HotSpot anotation : annotationList) {
			View annotationView = getAnnotationViewFromAnnotation(activity, anotation.getAnnotation());
			// A null view means the database had neither a location row nor booth rows, so no
			// marker is added.
			if (annotationView != null) {
				LoggingUtils.logInAnalytics("switched_to_screen|meglink://maps_view_company_annotation/" + anotation.getAnnotation().getUuid());
				addMarker(annotationView, anotation.getAnnotation().getCentroidNormalizedPoint());
			}
		}
	}
	
	public void addAnnotationFromAnnotation(FragmentActivity activity, AnnotationWrapper annotation) {
		View annotationView = getAnnotationViewFromAnnotation(activity, annotation);
		if (annotationView != null) {
			LoggingUtils.logInAnalytics("switched_to_screen|meglink://maps_view_company_annotation/" + annotation.getUuid());
			addMarker(annotationView, annotation.getCentroidNormalizedPoint());		
		}
	}
	
	// Layout

	private void layoutChildren(int parentWidth, int parentHeight) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Android's findViewById also matches the view itself, which is why route markers set
			// their own id to annotationLayout; a child that has neither would fail here.
			View annotationLayout = child.findViewById(R.id.annotationLayout);
			PointF normalizedPoint = (PointF) child.getTag(MAP_ANNOTATION_POINT);
			float x = normalizedPoint.x * parentWidth;
			float y = normalizedPoint.y * parentHeight;
			// The marker is anchored at its bottom centre. On a 1000x800 layer, point (0.5, 0.25)
			// and a 120x60 annotation layout give x=500, y=200, left=440 and top=140.
			int left = (int) (x - (annotationLayout.getMeasuredWidth() * 0.5f));
			int top = (int) (y - (annotationLayout.getMeasuredHeight() * 1.0f));
			LayoutParams params = (LayoutParams) child.getLayoutParams();	
			params.x = left;
			params.y = top;
			child.setLayoutParams(params);
		}
	}
	
	private void addMarker(View annotation, PointF normalizedPoint) {
		// x and y start at 0 and are set by layoutChildren once the marker has been measured.
		LayoutParams params = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT,
				0,
				0);		
		addView(annotation, params);
		// The point tag must be set before the layout pass that requestLayout schedules, because
		// layoutChildren casts it without a null check.
		annotation.setTag(MAP_ANNOTATION_POINT, normalizedPoint);
		requestLayout();
	}
	
	// Annotation View
	
	
	private View getAnnotationView(FragmentActivity activity, AnnotationWrapper annotation, String top, String bottom, String iconURL, boolean isMore) {

		View annotationView;
		// The KM layout has separate top and bottom sections; the other layout has a background
		// graphic that changes for multiple booths.
		if (EventsManager.getInstance().isKMApp()) {
			annotationView = View.inflate(activity, R.layout.map_annotation_button_2, null);
		} else {
			annotationView = View.inflate(activity, R.layout.map_annotation_button, null);
			
		}
		View annotationViewLayout = annotationView.findViewById(R.id.annotationLayout);
		View kmLayout = annotationView.findViewById(R.id.km_map_annotation_top_layout);
		// The tap target is the KM top section only when navigation is enabled, so that the bottom
		// section can serve as the navigate button. In every other case it is annotationLayout.
		if ((kmLayout != null && EventsManager.getInstance().isKMApp()) && CurrentEventConfigurationProvider.isMapNavigationEnabled()) {
			setupAnnotationLayout(kmLayout, annotation);
		} else if (annotationViewLayout != null){
			setupAnnotationLayout(annotationViewLayout, annotation);	
		}
				
		setupBackgroundView(annotationView, isMore);
		setupAnnotationBottomLayout(activity, annotationView, annotation);
		
		setupAnnotationIcon(activity, annotationView, iconURL, isMore);
		setupTopLabel(annotationView, top, isMore);
		setupBottomLabel(annotationView, bottom, isMore);

		return annotationView;
	}

	private void setupAnnotationLayout(View annotationViewLayout, AnnotationWrapper annotation) {
		annotationViewLayout.setTag(MAP_ANNOTATION, annotation);
		// This layer handles the click itself, so onClick can route it by view id.
		annotationViewLayout.setOnClickListener(this);
	}

	private void setupBackgroundView(View annotationView, boolean isMore) {
		ImageView backgroundImage = (ImageView) annotationView.findViewById(R.id.backgroundImage);
		// Only the non-KM layout gets the graphic, picked by whether the marker stands for several
		// booths.
		if (backgroundImage != null && EventsManager.getInstance().isKMApp() == false) {
			if (isMore) {
				backgroundImage.setImageResource(R.drawable.map_annotation_graphic_more);
			} else {
				backgroundImage.setImageResource(R.drawable.map_annotation_graphic_logo);
			}
		}
	}

	private void setupAnnotationBottomLayout(FragmentActivity activity, View annotationView, AnnotationWrapper annotation) {
		View kmLayoutBottom = annotationView.findViewById(R.id.km_map_annotation_bottom_layout);
		if (EventsManager.getInstance().isKMApp() && (kmLayoutBottom != null)) {
			kmLayoutBottom.setVisibility(View.VISIBLE);

			// With navigation on, the bottom section becomes the navigate button and is tagged
			// with the annotation for onClick. With it off, it only gets a selector background and
			// no click listener.
			if (CurrentEventConfigurationProvider.isMapNavigationEnabled()) {
				kmLayoutBottom.setOnClickListener(this);
				kmLayoutBottom.setTag(MAP_ANNOTATION, annotation);
				TextView txtNavigate = (TextView) kmLayoutBottom.findViewById(R.id.txt_map_annotation_navigate);
				ImageView imgNavigate = (ImageView) kmLayoutBottom.findViewById(R.id.img_map_annotation_navigate);
				int primaryColor = CurrentEventConfigurationProvider.getEventPrimaryColor();
				imgNavigate.setVisibility(View.VISIBLE);
				imgNavigate.setColorFilter(primaryColor);
				txtNavigate.setVisibility(View.VISIBLE);
				txtNavigate.setTextColor(primaryColor);
				txtNavigate.setText(LocalizationManager.getString("annotation_button_navigate"));
			} else {
				kmLayoutBottom.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.km_map_annotation_selector));
			}
		}
	}

	private void setupAnnotationIcon(FragmentActivity activity, View annotationView, String iconURL, boolean isMore) {
		ImageView icon = (ImageView) annotationView.findViewById(R.id.map_annotation_icon);
		// A remote icon is loaded only for a single-entry marker with a non-empty URL; location
		// markers pass null, so they show no icon. For multiple booths on the non-KM layout, the
		// icon view is shown with whatever image the layout gives it.
		if (icon != null && !TextUtils.isEmpty(iconURL) && !isMore) {
			icon.setVisibility(View.VISIBLE);
			Picasso.get().load(iconURL).noPlaceholder().into(icon);
		}
		if (icon != null && isMore && EventsManager.getInstance().isKMApp() == false) {
			icon.setVisibility(View.VISIBLE);			
		}
	}

	private void setupTopLabel(View annotationView, String top, boolean isMore) {
		TextView title = (TextView) annotationView.findViewById(R.id.labelTop);
		// A null label leaves the view as the layout defines it; multi-booth labels are centred
		// only in the KM layout.
		if (title != null && top != null) {
			title.setText(top);
			title.setVisibility(View.VISIBLE);
			if (isMore) {
				if (EventsManager.getInstance().isKMApp()) {
					title.setGravity(Gravity.CENTER);
				}
			}
		}
	}

	private void setupBottomLabel(View annotationView, String bottom, boolean isMore) {
		TextView location = (TextView) annotationView.findViewById(R.id.labelBottomLocation);
		if (location != null && bottom != null) {
			location.setText(bottom);
			location.setVisibility(View.VISIBLE);
			if (isMore) {
				if (EventsManager.getInstance().isKMApp()) {
					location.setGravity(Gravity.CENTER);
				}
			}

		}
	}

	// Booth location : one or more booths for the annotation
	private View getAnnotationViewForBoothLocation(FragmentActivity activity, AnnotationWrapper annotation) {
		StringBuilder uuidInClause = new StringBuilder();
		View annotationView;
		// Columns are read by position from the booth query: 0 is the annotation UUID, 1 its name,
		// 2 each row's UUID, 3 the booth code and 4 the icon URL. The first row supplies the
		// labels.
		Cursor cursor = DBQueriesProvider.getBoothAnnotationQuery(annotation.getUuid()).toCursor(activity);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			String annotationUUID = cursor.getString(0);
			String annotationName = cursor.getString(1);
			String boothCode      = cursor.getString(3);
			String boothIconURL   =  cursor.getString(4);
			// Bottom label is "name / uuid" of the annotation, for example "Hall A / 123".
			String location = annotationName.concat(" / ").concat(annotationUUID);
			// With more than one row, the top label becomes a localized text instead of the first
			// booth code.
			if (cursor.getCount() != 1) {
				boothCode = LocalizationManager.getString("map_view_annotation_multiple_companies");
			} 
			do {
				String uuid = cursor.getString(2);
				// Empty UUIDs are skipped, so rows 'a', '' and 'b' give "'a','b',".
				if (!TextUtils.isEmpty(uuid)) {
					uuidInClause.append("'").append(uuid).append("'").append(",");
				}
			} while (cursor.moveToNext()); 
			cursor.close();
			if (uuidInClause.length() > 0) {
				// The trailing comma is dropped and the list wrapped, giving UUID in ('a','b'). If
				// no row had a UUID, the tag is an empty string.
				uuidInClause.deleteCharAt(uuidInClause.length() - 1);
				uuidInClause.insert(0, EntityColumns.UUID + " in (").append(")");
			}
			annotationView = getAnnotationView(activity, annotation, boothCode, location, boothIconURL, cursor.getCount() > 1);
			// The clause is stored on the tap target so the click listener can query all booths of
			// this annotation.
			annotationView.findViewById(R.id.annotationLayout).setTag(MAP_ANNOTATION_MULTIPLE_BOOTHS_QUERY, uuidInClause.toString());
			
			//KM Map Annotation
			View kmLayout = annotationView.findViewById(R.id.km_map_annotation_top_layout);
			if (kmLayout != null) {
				annotationView.findViewById(R.id.km_map_annotation_top_layout).setTag(MAP_ANNOTATION_MULTIPLE_BOOTHS_QUERY, uuidInClause.toString());
			}
		} else {
			if (cursor != null) {
				cursor.close();
			}
			// A null or empty cursor yields no view, and callers skip the marker.
			annotationView = null;
		}
		return annotationView;
	}
	
	// Labels for simple annotation
	private View getAnnotationViewForLocation(FragmentActivity activity, AnnotationWrapper annotation, ContentValues rowLocation) {
		String labelTop      = rowLocation.getAsString(EntityColumns.ROW_TOP);
		String labelBottom   = rowLocation.getAsString(EntityColumns.ROW_BOTTOM);
		// Location markers take both labels from the row, have no icon and are never treated as
		// multiple.
		return getAnnotationView(activity, annotation, labelTop, labelBottom, null, false);
	}

	// Single selected annotation
	private View getAnnotationViewFromAnnotation(FragmentActivity activity, AnnotationWrapper annotation) {
		View annotationView;
		// We have a location annotation
		ContentValues rowLocation = DBQueriesProvider.getLocationFirstRowQuery(activity, annotation.getUuid(), EntityColumns.ANNOTATION, true).toContentValues(activity);
		if (rowLocation != null) {
			annotationView = getAnnotationViewForLocation(activity, annotation, rowLocation);
		} else {
			// Try to get data from booth location
			annotationView = getAnnotationViewForBoothLocation(activity, annotation);
		}
		return annotationView;
	}

	// Hot Spots Annotation 
	private View getAnnotationViewFromHotSpots(FragmentActivity activity, Vector<HotSpot> annotationList) {
		// The location lookup uses the first hot spot, but the booth fallback uses the second when
		// there is one, matching the entry that addAnnotationFromHotSpots drops.
		if (annotationList.size() == 0) {
			return null;
		}
		// We have a location annotation
		ContentValues rowLocation = DBQueriesProvider.getLocationFirstRowQuery(null, annotationList.get(0).getAnnotation().getUuid(), EntityColumns.ANNOTATION, true).toContentValues(activity);
		if (rowLocation != null) {
			return getAnnotationViewForLocation(activity, annotationList.get(0).getAnnotation(), rowLocation);
		} else {
			int position = 0;
			if (annotationList.size() > 1) {
				position = 1;
			}
			// Try to get data from booth location
			return getAnnotationViewForBoothLocation(activity, annotationList.get(position).getAnnotation());
		}
	}

	// Navigation Annotations

	public void setNavigationRouteAnnotations(String currentLocation, MapNavigationRouteView mapNavigationRouteView)
	{
		if (mapNavigationRouteView != null && mapNavigationRouteView.getNavigationEdges() != null) {
			// Every call replaces all markers on the layer, annotation markers included, with the
			// route markers for currentLocation.
			removeAllViews();
			for (Edge edge : mapNavigationRouteView.getNavigationEdges()) {
				Vertex node = edge.getSource();
				// Only each edge's source vertex is considered, and only typed vertices other than
				// "default" and "entrance" that lie on the current floor.
				if (node.nodeType != null && !node.nodeType.equals("default") && !node.nodeType.equals("entrance")) {
					if (currentLocation.equals(node.getLocationUuid())) {
						Float x = (Float.parseFloat(node.getXNormalized()));
						Float y = (Float.parseFloat(node.getYNormalized()));
						RelativeLayout nodeLayout = (RelativeLayout)View.inflate(context, R.layout.map_node_annotation, null);
						// The id lets layoutChildren find this layout as its own annotationLayout.
						nodeLayout.setId(R.id.annotationLayout);
						try {
							String name = node.nodeType.toLowerCase();
							// The icon is found by name through reflection; a type "Stair" looks
							// up R.drawable.map_icon_stair. If there is no such field, the
							// exception is printed and the layout's own image stays.
							Field field = R.drawable.class.getField("map_icon_" + name);
							int drawableId = field.getInt(null);
							ImageView imageView = (ImageView) nodeLayout.findViewById(R.id.map_node_annotation_icon);
							imageView.setImageResource(drawableId);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (node.nodeType.equals("stair")
								|| node.nodeType.equals("escalator")
								|| node.nodeType.equals("elevator")){
							String floorUuid = null;
							if (mapNavigationRouteView != null && mapNavigationRouteView.getCurrentEdge() != null) {
								String edgePrevFloor = mapNavigationRouteView.getCurrentEdge().getSource().getLocationUuid();
								String edgeNextFloor = mapNavigationRouteView.getCurrentEdge().getDestination().getLocationUuid();
								String mapPrevFloor = edge.getSource().getLocationUuid();
								String mapNextFloor = edge.getDestination().getLocationUuid();
								String mapCurrentFloorId = node.getLocationUuid();

								// A floor label appears only when the current edge stays on this
								// floor and this edge starts on this floor but ends on another.
								// With current floor F1, current edge F1→F1 and this edge F1→F2,
								// the label shows F2's floor name.
								if (currentLocation.equalsIgnoreCase(edgePrevFloor)) {
									if (currentLocation.equalsIgnoreCase(edgeNextFloor)) {
										if (!currentLocation.equalsIgnoreCase(mapNextFloor)) {
											if (currentLocation.equalsIgnoreCase(mapPrevFloor)) {
												if (currentLocation.equalsIgnoreCase(mapCurrentFloorId)) {
													// show the floor this edge leads to
													floorUuid = mapNextFloor;
												}
											}
										}
									}
								}
							}

							if (floorUuid != null) {
								String floorName = MapUtils.getFloorLabel(context, floorUuid);
								// An empty floor name leaves the text view hidden.
								if (!TextUtils.isEmpty(floorName)) {
									TextView textView = (TextView) nodeLayout.findViewById(R.id.map_node_annotation_text);
									textView.setText(floorName);
									textView.setVisibility(View.VISIBLE);
								}
							}
						}
						addMarker(nodeLayout, new PointF(x, y));
					}
				}
			}
			// destination marker when the end node is on this floor
			if (mapNavigationRouteView.getEndVertex() != null) {
				if (currentLocation.equals(mapNavigationRouteView.getEndVertex().getLocationUuid())) {
					// The destination pin gets the annotationLayout id, so it is anchored
					// bottom-centre like the other markers.
					ImageView annotationImage = new ImageView(getContext());
					annotationImage.setImageResource(R.drawable.map_annotation_destination);
					annotationImage.setId(R.id.annotationLayout);
					addMarker(annotationImage, mapNavigationRouteView.getEndVertex().getCentroidNormalizedPoint());
				}
				/**
				 * Show the end node's annotation when the current edge leads to it
				 */
				if (mapNavigationRouteView.getEndVertex().getAnnotationUuid() != null &&
						mapNavigationRouteView.getCurrentEdge() != null &&
                        mapNavigationRouteView.getCurrentEdge().getDestination() != null &&
                        mapNavigationRouteView.getEndVertex().getAnnotationUuid().equals(mapNavigationRouteView.getCurrentEdge().getDestination().getAnnotationUuid())) {
					// This early return skips the end annotation only; the destination pin has
					// already been added.
					if (TextUtils.isEmpty(mapNavigationRouteView.getEndVertex().getAnnotationUuid())) {
						return;
					}
					String annotationUuid = mapNavigationRouteView.getEndVertex().getAnnotationUuid();
					ContentValues cv = DBQueriesProvider.getAnnotationQuery(getContext(), annotationUuid, EntityColumns.UUID, true).toContentValues(getContext());
					if (cv != null) {
						AnnotationWrapper annotationWrapper = new AnnotationWrapper(cv);
						// This needs the layer's context to be a FragmentActivity, as do the
						// launch in onClick and the cast of the context field there.
						addAnnotationFromAnnotation((FragmentActivity) getContext(), annotationWrapper);
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.km_map_annotation_bottom_layout) {
			AnnotationWrapper selectedAnnotation = (AnnotationWrapper) v.getTag(MAP_ANNOTATION);
			if (selectedAnnotation != null) {
				String url =  "meglink://navigation";
				url += "?origin=none";
				url += "&destination=" + DatabaseUtils.getNodeForAnnotation(context, selectedAnnotation.getUuid()).getUuid();
				FragmentLauncher.handleMeglink((FragmentActivity) context, null, url, 0, null);
			}
		} else if (v.getId() == R.id.km_map_annotation_top_layout) {
			if (this.listener != null ){
				this.listener.onClick(v);
			}
		} else {
			// Any other tap target is forwarded unchanged; nothing happens when no listener is
			// set.
			if (this.listener != null) {
				this.listener.onClick(v);
			}
		}
	}
}
