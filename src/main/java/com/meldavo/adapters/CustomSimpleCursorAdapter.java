/*
 * Binds database cursor rows to list cells for an event app. The base adapter inflates and binds
 * each cell, and getView then runs a fixed chain of configure steps: section headers, titles,
 * favorite stars, icons, track strips, row-bottom details, note indicators and attachment
 * indicators. setDisplaySection resolves the column indices those steps read, and changeCursor
 * re-runs it so the indices follow the current cursor. getView stores the cell in the shared
 * currentView field and section steps store the section value, and later steps read both, so those
 * helpers work only while getView is running. Taps on a favorite star reach onClick, which updates
 * the favorites store and related services and then calls notifyDataSetChanged to redraw.
 */
package com.meldavo.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.toolbox.ImageLoader;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DBQuery;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.favorites.NotesManager;
import com.meldavo.favorites.SessionReminderManager;
import com.meldavo.imagesmanager.ImageServiceActivityComponent;
import com.meldavo.imagesmanager.ImageServiceAdapterComponent;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.map.navigation.favorites.MapFavoritesNavigationManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.ngn.services.SyncMyplanService;
import com.meldavo.service.LoadImageManager;
import com.meldavo.utils.ColorUtils;
import com.meldavo.utils.CustomCursorAdapterUtils;
import com.meldavo.utils.DateTimeUtils;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.KMShortcutsManager;
import com.meldavo.utils.StylesAndThemesUtils;
import com.meldavo.utils.Utils;
import com.meldavo.widget.HtmlToTextViewTagHandler;
import com.meldavo.widget.TextRotated;
import com.meldavo.widget.URLImageParser;

import java.util.Calendar;
import java.util.Hashtable;

/**
 * The adapter is its own View.OnClickListener. The same instance is attached to stars, icons and
 * favorite layouts in every cell, and onClick tells them apart by view id and reads the row
 * position from the view tag.
 */
public class CustomSimpleCursorAdapter extends MegCursorAdapter implements View.OnClickListener, MEGAdapter {

    // vars
    private int myplanOnDrawableResource;
    /**
     * Together with the on-state field above, this holds a star drawable id resolved once from
     * theme attributes in the constructor; setMyPlanIcon picks between the two.
     */
    private int myplanOffDrawableResource;
    private FragmentActivity fragmentActivity;
    /**
     * Set from outside through setScrollSectionInMillis. configureSessionTitleForItem formats it
     * as a section date to decide whether the current-time line belongs in the section being
     * drawn.
     */
    private long scrollSectionInMillis;
    private boolean cellSwipeEnabled;
    /**
     * When false, configureSectionForItem hides the section layout of every cell and computes no
     * header.
     */
    private boolean displaySection;
    private ImageLoader imageLoader;
    private boolean isLocationListItem;
    private boolean isDocument;
    /**
     * Column index of the section column in the current cursor, or -1 when none is resolved;
     * headers are computed only when it is zero or more.
     */
    private int sectionColumnIndex = -1;
    /**
     * Bound to the main looper in the constructor and passed to LoadImageManager.loadImage.
     */
    protected Handler mHandler;
    private ImageServiceActivityComponent activityComponent;
    /**
     * Created lazily by the first setImageServiceComponents call with a non-null component. While
     * it exists, icons are drawn through the Utils placeholder helpers instead of the local bitmap
     * cache.
     */
    private ImageServiceAdapterComponent adapterComponent;
    private boolean isStarInListEnabled;
    private boolean isFavoritesAdapter;
    private String sectionColumnName;
    /**
     * Decoded thumbnails keyed by image URL, used only on the path without an adapterComponent, so
     * a recycled cell showing the same URL reuses the drawable instead of loading it again.
     */
    private Hashtable<String, BitmapDrawable> bitmapdrawableTable;
    /**
     * Index of the thumbnail URL column, or -1; when negative the icon is put into its hidden
     * state.
     */
    private int thumbImageColumnIndex = -1;
    /**
     * Index of the documents column, or -1; when negative the attachment indicator is always
     * hidden.
     */
    private int documentsColumnIndex = -1;
    private boolean hideFirstSectionTopShadow = true;
    /**
     * Last section value seen. configureSectionForItem writes it from the row's start-time column
     * and then from the section column, and configureSessionTitleForItem reads it. getView
     * configures the section before the title, so the title sees the current row's value.
     */
    private String sectionValue;
    /**
     * Defaults to the full image URL column. A change through setImageUrlColumn takes effect only
     * at the next setDisplaySection or changeCursor, when the index is looked up again.
     */
    private String imageUrlColumn = EntityColumns.MEG_TABLE_IMAGE_FULL_URL;
    /**
     * Gates configureRowBottom; while false no entity-specific bottom text is bound.
     */
    private boolean displayRowBottom = false;
    private boolean isInDetailView = false;
    /**
     * The cell being built by the current getView call. addMarginsInTextCellLayout, the session
     * time line and getBottomRowText read it instead of taking the view as a parameter.
     */
    private View currentView;
    /**
     * Looked up by the literal column name "trackColor". configureTrack treats any value of 0 or
     * less as absent, so a column at index 0 counts as missing.
     */
    private int trackColorColumnIndex;
    /**
     * Looked up by the literal column name "trackName", with the same rule that an index of 0 or
     * less counts as missing.
     */
    private int trackNameColumnIndex;
    /**
     * Mirrors sectionColumnName in setDisplaySection. It is shown as header text on row 0 when no
     * other header was computed for that row.
     */
    private String sectionName;
    private OnViewListener onViewListener;

    /**
     * Called at the end of every getView that completes without an exception, with the finished
     * cell, so a caller can adjust the cell after all default styling.
     */
    public interface OnViewListener {
        void onGetView(int position, View view);
    }

    /**
     * Passes flags 0 to the base adapter. It keeps the activity for resources, services and
     * toasts, creates a main-looper handler for image loading, and resolves the on and off star
     * drawables from the app list theme.
     */
    public CustomSimpleCursorAdapter(FragmentActivity context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to, 0);

        this.fragmentActivity = context;
        this.bitmapdrawableTable = new Hashtable<>();
        this.mHandler = new Handler(context.getMainLooper());

        this.myplanOnDrawableResource = StylesAndThemesUtils.getAppListResourceId(this.fragmentActivity, R.styleable.MEGAppList_listMyplanIconOn);
        this.myplanOffDrawableResource = StylesAndThemesUtils.getAppListResourceId(this.fragmentActivity, R.styleable.MEGAppList_listMyplanIconOff);
    }

    /**
     * Any exception from the base lookup, for example on an invalid cursor, is printed and the id
     * 0 is returned instead of crashing the list.
     */
    @Override
    public long getItemId(final int position) {
        long result = 0;
        try {
            result = super.getItemId(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public Object getItem(int position) {
        Object result = null;
        // Returns null unless the base adapter reports valid data and its cursor exists and is
        // open; otherwise delegates to the base.
        if (mDataValid && mCursor != null && !mCursor.isClosed()) {
            result = super.getItem(position);
        }
        return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // Stored before any step runs, because several helpers find child views through
            // currentView rather than through the parameter they receive.
            currentView = super.getView(position, convertView, parent);

            setAlternatingGrayBackground(currentView, position);

            // Runs before the title step because it sets sectionValue, which the session time-line
            // logic compares against.
            configureSectionForItem(currentView, position);

            configureTitleForItem(currentView, position);

            configureMyPlanForItem(currentView, position);

            // Document file-type icons are used only when the adapter is flagged for documents and
            // the event configuration enables document icons; otherwise the thumbnail path runs.
            if (getIsDocument() && CurrentEventConfigurationProvider.isDocumentListIconsEnabled()) {
                configureIconImageForDocument(currentView, position);
            } else {
                configureIconImageForItem(currentView, position);
            }

            if (getIsLocationListItem()) {
                configureLocationListIconForItem(currentView);
            }

            configureTrackListBackgroundForItem(currentView);

            configureTrack(currentView, position);

            configureRowBottom(currentView, position);

            configureNote(currentView, position);

            configureAttachments(currentView, position);

            // The listener runs last, so it sees the cell after every default adjustment.
            if(onViewListener != null){
                onViewListener.onGetView(position, currentView);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(fragmentActivity, "Exception occurred when loading SimpleCursorAdaptor Row", Toast.LENGTH_SHORT).show();
            // A bare View has no content, so a failed row is drawn empty rather than
            // half-configured.
            return new View(fragmentActivity);
        }
        return currentView;
    }

    @Override
    public void setImageServiceComponents(AdapterView<?> adapterView, ImageServiceActivityComponent component, int position) {
        this.activityComponent = component;
        if (component != null) {
            if (adapterComponent == null) {
                adapterComponent = new ImageServiceAdapterComponent(component, adapterView, R.id.icon, position);
            } else {
                adapterComponent.setTopViews(position, adapterView);
            }
        }
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        setDisplaySection(displaySection, sectionColumnName);
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void initFrom(ContentValues values, Hashtable<String, Object> extras) {
    }

    /**
     * The adapter is flat: positions map to themselves and every index resolves to this adapter;
     * the title and initFrom hooks above do nothing.
     */
    @Override
    public int decodeAdapterIndex(int position) {
        return position;
    }

    @Override
    public MEGAdapter getAdapterWithItemIndex(int i) {
        return this;
    }

    /**
     * Toggles the favorite state of the tapped row. Only the star and favorite layout ids are
     * handled; taps on other views that share this listener do nothing here. The current state
     * decides the direction: an item already in favorites is removed, otherwise it is added.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.my_favorit_indicator || v.getId() == R.id.favoriteLayout) {
            // The position tag is set by configureMyPlanForItem on each bind, so it matches the
            // row currently shown in the recycled cell.
            Integer position = (Integer) v.getTag();
            if(getQueryProvider() != null && getQueryProvider().entity != null && position != null) {
                Cursor cursor = (Cursor) getItem(position);

                if(cursor != null && cursor.getCount() > 0) {
                    try{
                        String uuid = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));

                        // True means the item is currently a favorite, so this tap removes it.
                        boolean removeFromFavorites = FavoritesManager.getInstance(fragmentActivity).itemIsInFavorites(getQueryProvider().entity, uuid);

                        // The star is found through the parent of the clicked view instead of
                        // using v itself, since v may be the surrounding favorite layout. The star
                        // is flipped to its new state before the store is changed.
                        ImageView imageView = (ImageView) ((ViewGroup) v.getParent()).findViewById(R.id.my_favorit_indicator);
                        setMyPlanIcon(imageView, !removeFromFavorites);

                        String entityName = DatabaseUtils.getContentUri(getQueryProvider().entity).toString();

                        LoggingUtils.logInAnalytics(String.format("%s|meglink://%s/%s", !removeFromFavorites ? "added_to_favorites" : "removed_from_favorites", entityName.split("/")[entityName.split("/").length - 1], uuid));

                        if(!removeFromFavorites) {

                            LoggingUtils.logEventInGA("List view", "Add to favorites", "(" + getQueryProvider().entity + "):" + uuid);
                        } else {

                            LoggingUtils.logEventInGA("List view", "Remove from favorites", "(" + getQueryProvider().entity + "):" + uuid);
                        }

                        if (!removeFromFavorites) {
                            FavoritesManager.getInstance(fragmentActivity).addItemToFavorites(getQueryProvider().entity, uuid);

                            boolean sessionRemindersEnabled = SessionReminderManager.getInstance(fragmentActivity).isSessionRemindersEnabled();
                            // Reminders are created only when the entity alias text contains the
                            // SESSION alias and reminders are enabled in settings.
                            if(getQueryProvider().entity.toString().contains(DatabaseEntityHelper.DatabaseEntityAliases.SESSION.toString()) && sessionRemindersEnabled) {
                                SessionReminderManager.getInstance(fragmentActivity).createSessionReminders(uuid);
                            }
                        }

                        if(removeFromFavorites) {
                            FavoritesManager.getInstance(fragmentActivity).removeItemFromFavorites(getQueryProvider().entity, uuid);

                            boolean sessionRemindersEnabled = SessionReminderManager.getInstance(fragmentActivity).isSessionRemindersEnabled();
                            // Mirrors the add branch: reminders for the session are removed only
                            // under the same alias and setting checks.
                            if(getQueryProvider().entity.toString().contains(DatabaseEntityHelper.DatabaseEntityAliases.SESSION.toString()) && sessionRemindersEnabled) {
                                SessionReminderManager.getInstance(fragmentActivity).deleteSessionReminder(uuid);
                            }
                        }

                        // Shortest map paths are recalculated only for entities the navigation
                        // manager supports, with the removal flag telling it which way the
                        // favorites set changed.
                        if(MapFavoritesNavigationManager.getInstance(fragmentActivity).canCalculateShortestPaths(getQueryProvider().entity)) {
                            MapFavoritesNavigationManager.getInstance(fragmentActivity).calculateMapFavoritesNavigationShortestPathsTask(removeFromFavorites, uuid);
                        }

                        SyncMyplanService.executePostMyPlanIfLoggedIn(fragmentActivity);

                        KMShortcutsManager.getInstance(fragmentActivity).refreshKMShortcutsBarFavoritesItem();
                        // Redraws every visible cell so all stars reflect the updated store, not
                        // just the tapped one.
                        notifyDataSetChanged();
                        FragmentUtils.sendFavoritesBroadcast(fragmentActivity);
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Only session lists alternate colors: even positions are white and odd ones light gray, so
     * rows 0, 1 and 2 come out white, gray, white. Other entities keep the background from the
     * layout.
     */
    private void setAlternatingGrayBackground(View cellLayout, int position) {
        if(getQueryProvider() != null) {
            switch (getQueryProvider().entity) {
                case SESSION:
                    cellLayout.setBackgroundColor(ContextCompat.getColor(cellLayout.getContext(), (position % 2 == 0) ? R.color.white : R.color.light_gray));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Chooses the bottom-text binder by entity; PERSON and RELATED_MODERATORS share the person
     * binder, and other entities get no bottom text.
     */
    private void configureRowBottom(View v, int position) {
        if(displayRowBottom) {
            Cursor cursor = (Cursor) getItem(position);
            DatabaseEntityHelper.DatabaseEntityAliases entity = getQueryProvider().entity;
            switch (entity) {
                case SESSION:
                    configureRowBottomForSession(v, cursor);
                    break;
                case PERSON:
                case RELATED_MODERATORS:
                    configureRowBottomForPerson(v, cursor);
                    break;
                case PRODUCT:
                    configureRowBottomForProduct(v, cursor);
                    break;
                case BOOTH:
                    configureRowBottomForBooth(v, cursor);
                    break;
                case BRAND:
                    configureRowBottomForBrand(v, cursor);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows where a brand is exhibited. Every part is hidden first so a recycled cell starts
     * clean. Then each booth of the brand is visited: a booth with a title shows the exhibitor
     * label, with the last such booth's title winning. Locations are counted across all booths,
     * and the first booth that has a location supplies the location text.
     */
    private void configureRowBottomForBrand(View view, Cursor cursor) {
        int rowBottomLocationId = R.id.rowBottomLocation;
        View locationLayoutContainer = view.findViewById(R.id.km_list_location);
        TextView rowBottomLocation = (TextView) view.findViewById(rowBottomLocationId);
        TextView rowBottomLocationSubtext = (TextView) view.findViewById(R.id.rowBottomLocationSubtext);

        View brandLabelExhibitor2 = view.findViewById(R.id.km_list_exhibitor);
        ImageView exhibitorIconImageView = (ImageView) view.findViewById(R.id.exhibitor_icon);
        TextView exhibitorEvent2 = (TextView) view.findViewById(R.id.rowBottomExhibitor);

        if(rowBottomLocationSubtext != null) {
            rowBottomLocationSubtext.setText(LocalizationManager.getString("more_locations"));
            rowBottomLocationSubtext.setVisibility(View.GONE);
        }
        if(locationLayoutContainer != null) {
            locationLayoutContainer.setVisibility(View.GONE);
        }
        if(brandLabelExhibitor2 != null) {
            brandLabelExhibitor2.setVisibility(View.GONE);
        }
        if(exhibitorIconImageView != null) {
            // Tints the exhibitor icon's drawable with the exhibitor list color.
            exhibitorIconImageView.getDrawable().setColorFilter(fragmentActivity.getResources().getColor(R.color.km_list_exhibitor_color), PorterDuff.Mode.SRC_IN);
        }

        if (rowBottomLocation != null) {
            rowBottomLocation.setVisibility(View.GONE);

            String brandUuid = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));

            DBQuery query = DBQueriesProvider.getBoothsForBrandQuery(fragmentActivity, brandUuid);

            Cursor boothCursor = query.toCursor(fragmentActivity);


            // Ensures only the first booth with a location fills the location text; later booths
            // only add to the count.
            boolean firstComplete = false;
            if(boothCursor != null && boothCursor.moveToFirst()) {
                int locationsCount = 0;
                try {
                    // moveToFirst above only confirmed the cursor has rows; rewinding to -1 lets
                    // the loop below visit the first row as well.
                    boothCursor.moveToPosition(-1);
                    while (boothCursor.moveToNext()) {

                        ContentValues boothTypeContentValues = new ContentValues();
                        DatabaseUtils.copyCursorToContentValues(boothCursor, boothTypeContentValues);

                        String boothUuid = boothTypeContentValues.getAsString(EntityColumns.UUID);

                        String boothTitle = boothTypeContentValues.getAsString(EntityColumns.TITLE);
                        if (exhibitorEvent2 != null && brandLabelExhibitor2 != null && !TextUtils.isEmpty(boothTitle)) {
                            brandLabelExhibitor2.setVisibility(View.VISIBLE);
                            exhibitorEvent2.setText(boothTitle);
                        }


                        String[] rowBottomLocationProjection = {EntityColumns._ID, EntityColumns.BOOTH_NUMBER, EntityColumns.LOCATION};
                        query = DBQueriesProvider.getBoothLocationQuery(fragmentActivity, boothUuid, EntityColumns.BOOTH, rowBottomLocationProjection);

                        Cursor locationsCursor = query.toCursor(fragmentActivity);
                        if (locationsCursor != null && locationsCursor.moveToFirst()) {
                            // Counts every location row of every booth. For example, two booths
                            // with one location each give 2, which later shows the "more
                            // locations" subtext.
                            locationsCount += locationsCursor.getCount();
                            if (!firstComplete) {
                                ContentValues locationValues = query.fromCursorToContentValues(locationsCursor);
                                configureLocationRowBottomText(locationValues, rowBottomLocation, locationLayoutContainer, cursor);
                                firstComplete = true;
                            }
                        }
                        if (locationsCursor != null) {
                            locationsCursor.close();
                        }
                    }
                } finally {
                    if(boothCursor != null) {
                        boothCursor.close();
                    }
                }

                // The subtext appears only when the brand has more than one location in total.
                if (rowBottomLocationSubtext != null && locationsCount > 1) {
                    rowBottomLocationSubtext.setVisibility(View.VISIBLE);
                }
                boothCursor.close();
            } else if (boothCursor != null) {
                boothCursor.close();
            }
        }
    }

    /**
     * Looks up the location row by its uuid and combines its ROW_TOP with the booth number through
     * getLocationString. Only a non-empty result is shown. It then stores the entity, the booth
     * values and the row's uuid as tags on the text view under the end, booth_type and title ids,
     * for code that reads those tags later.
     */
    private void configureLocationRowBottomText(ContentValues boothValues, TextView rowBottom, View locationLayoutContainer, Cursor cursor) {
        if(boothValues != null) {
            String boothNumber = boothValues.getAsString(EntityColumns.BOOTH_NUMBER);
            String locationUuid = boothValues.getAsString(EntityColumns.LOCATION);

            DBQuery query = DBQueriesProvider.getLocationFirstRowQuery(fragmentActivity, locationUuid, EntityColumns.UUID, false);
            ContentValues cellLocationValues = query.toContentValues(fragmentActivity);
            if(cellLocationValues != null) {
                String rowTop = cellLocationValues.getAsString(EntityColumns.ROW_TOP);
                String rowBottomLocationText = getLocationString(rowTop, boothNumber);
                if (rowBottomLocationText.length() > 0) {
                    rowBottom.setText(rowBottomLocationText);
                    rowBottom.setVisibility(View.VISIBLE);
                    if (locationLayoutContainer != null) {
                        locationLayoutContainer.setVisibility(View.VISIBLE);
                    }

                    rowBottom.setTag(R.id.end, getQueryProvider().entity);

                    rowBottom.setTag(R.id.booth_type, boothValues);

                    rowBottom.setTag(R.id.title, cursor.getString(cursor.getColumnIndex(EntityColumns.UUID)));
                }
            }
        }
    }

    /**
     * Joins the two parts with " / " when both are present. For example, "Hall A" and "12" give
     * "Hall A / 12", null and "12" give "12", and two empty parts give an empty string, which
     * callers treat as nothing to show.
     */
    public String getLocationString(String rowTop, String boothNumber) {
        StringBuilder rowBottomLocationBuilder = new StringBuilder();
        if (rowTop != null && !TextUtils.isEmpty(rowTop)) {
            rowBottomLocationBuilder.append(rowTop);
        }
        if (boothNumber != null && !TextUtils.isEmpty(boothNumber)) {
            if (!TextUtils.isEmpty(rowTop)) {
                rowBottomLocationBuilder.append(" / ");
                rowBottomLocationBuilder.append(boothNumber);
            } else {
                rowBottomLocationBuilder.append(boothNumber);
            }
        }
        return rowBottomLocationBuilder.toString();
    }

    /**
     * Has two modes set by event configuration. With speakers in the list, rowBottom shows the
     * session title and rowBottom2 the moderator titles. Otherwise rowBottom2 shows the ROW_BOTTOM
     * column rendered as HTML. Missing text makes a view INVISIBLE rather than GONE, so the cell
     * keeps its height.
     */
    private void configureRowBottomForSession(View view, Cursor cursor) {
        String rowBottomTitle = null;
        String rowBottom = null;

        if(cursor != null && !cursor.isClosed()) {
            if (CurrentEventConfigurationProvider.isShowSpeakersInListEnabled()) {
                rowBottomTitle = cursor.getString(cursor.getColumnIndex(EntityColumns.SESSION.TITLE));
                rowBottom = cursor.getString(cursor.getColumnIndex(EntityColumns.SESSION.MODERATOR_TITLES));
            } else {
                rowBottom = cursor.getString(cursor.getColumnIndex(EntityColumns.SESSION.ROW_BOTTOM));
            }
        }

        TextView rowBottomTitleTV =  view.findViewById(R.id.rowBottom);
        if (rowBottomTitleTV != null) {
            if(rowBottomTitle != null) {
                rowBottomTitleTV.setVisibility(View.VISIBLE);
                rowBottomTitleTV.setText(rowBottomTitle);
            } else {
                rowBottomTitleTV.setVisibility(View.INVISIBLE);
            }
        }

        TextView rowBottomTV =  view.findViewById(R.id.rowBottom2);
        if (rowBottomTV != null) {
            // The second line always takes the event's primary color, whether or not it has text.
            rowBottomTV.setTextColor(CurrentEventConfigurationProvider.getEventPrimaryColor());

            if(rowBottom != null) {
                rowBottomTV.setVisibility(View.VISIBLE);
                rowBottomTV.setText(Html.fromHtml(rowBottom));
            } else {
                rowBottomTV.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Returns an empty string for null input. Commas are first turned into semicolons so both
     * separators work, for example "a,b;c" splits into "a", "b" and "c". Each part that passes the
     * UUID format check is queried for contact details, and a row found appends a fragment with a
     * bold HTML part, ending in "; ". It reads its context from currentView, so it works only
     * during getView.
     */
    private String getBottomRowText(String moderatorIds) {
        String value = "";
        if(moderatorIds == null) {
            return value;
        }
        StringBuilder bottomRowText = new StringBuilder();
        String moderatorUuidSeparator = ";";
        String moderatorUuidSeparatorWithoutRegex = ",";
        moderatorIds = moderatorIds.replaceAll(moderatorUuidSeparatorWithoutRegex,moderatorUuidSeparator);
        String[] moderatorUUIDs = moderatorIds.split(moderatorUuidSeparator);
        for (String moderatorUuid: moderatorUUIDs) {
            if (Utils.isUUIDFormat(moderatorUuid)) {
                DBQuery sessionOrganizerContactDetailsQuery = DBQueriesProvider.getSessionOrganizerContactDetailsQuery(moderatorUuid);
                Cursor cursorContactInfo = sessionOrganizerContactDetailsQuery.toCursor(currentView.getContext());
                if (cursorContactInfo != null && cursorContactInfo.moveToFirst()) {
                    bottomRowText.append(cursorContactInfo.getColumnIndex(EntityColumns.FULL_NAME));
                    bottomRowText.append(", <b>");
                    bottomRowText.append(cursorContactInfo.getColumnIndex(EntityColumns.COMPANY));
                    bottomRowText.append("</b>");
                    bottomRowText.append("; ");
                }
            }
        }
        value = bottomRowText.toString();
        return value;
    }

    /**
     * Turns the product description into plain text for the list. The description is converted to
     * the supported HTML form and stripped of styles, then parsed with an image parser and tag
     * handler, flattened to a string and trimmed. Non-empty text is shown on up to two lines with
     * an extra top margin; empty text clears the view and removes it from the layout.
     */
    private void configureRowBottomForProduct(View view, Cursor cursor) {
        TextView rowBottom = view.findViewById(R.id.rowBottom);
        String productShortDescription = null;

        if(cursor != null && !cursor.isClosed()) {
            String productDescription = cursor.getString(cursor.getColumnIndex(EntityColumns.DESCRIPTION));

            if(productDescription != null) {
                productDescription = Utils.getDescriptionToSupportedHtmlFormat(this.fragmentActivity, productDescription);
                productDescription = Utils.removeStyleFromDescription(productDescription);

                URLImageParser mUrlImageParser = new URLImageParser(this.fragmentActivity, rowBottom);
                Spanned html = Html.fromHtml(productDescription, mUrlImageParser, new HtmlToTextViewTagHandler());
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(html);
                productShortDescription = spannableStringBuilder.toString().trim();
            }
        }

        if (rowBottom != null) {
            if(!TextUtils.isEmpty(productShortDescription)) {
                if(!TextUtils.isEmpty(productShortDescription)) {
                    rowBottom.setVisibility(View.VISIBLE);
                    rowBottom.setText(productShortDescription);
                    rowBottom.setSingleLine(false);
                    rowBottom.setMaxLines(2);
                    addTopMarginInRowBottomLayout(view);
                }
            } else {
                rowBottom.setText(null);
                rowBottom.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the person's position and company on two lines. The first line is only ever shown here
     * when it has text, while the second is explicitly shown or hidden.
     */
    private void configureRowBottomForPerson(View view, Cursor cursor) {
        String rowBottomText = "";
        String rowBottomText2 = "";
        if(cursor != null && !cursor.isClosed()) {
            rowBottomText = cursor.getString(cursor.getColumnIndex(EntityColumns.POSITION));
            rowBottomText2 = cursor.getString(cursor.getColumnIndex(EntityColumns.COMPANY));
        }

        TextView rowBottom =  view.findViewById(R.id.rowBottom);
        if (rowBottom != null && !TextUtils.isEmpty(rowBottomText)) {
            rowBottom.setVisibility(View.VISIBLE);
            rowBottom.setText(rowBottomText);
        }

        TextView rowBottom2 =  view.findViewById(R.id.rowBottom2);
        if (rowBottom2 != null && !TextUtils.isEmpty(rowBottomText2)) {
            rowBottom2.setVisibility(View.VISIBLE);
            rowBottom2.setText(rowBottomText2);
        } else if (rowBottom2 != null) {
            rowBottom2.setVisibility(View.GONE);
        }
    }

    /**
     * Shows one booth's location. The subtext is hidden first and shown only when the booth has
     * more than one location row. The location text is built from the location's ROW_TOP and the
     * booth number, in the same way getLocationString does. The view is shown and tagged only when
     * that text is non-empty.
     */
    private void configureRowBottomForBooth(View view, Cursor cursor) {
        int rowBottomId = R.id.rowBottom;
        View locationLayoutContainer = view.findViewById(R.id.km_list_location);
        TextView rowBottom = (TextView) view.findViewById(rowBottomId);

        TextView rowBottomLocationSubtext = (TextView) view.findViewById(R.id.rowBottomLocationSubtext);

        if(rowBottomLocationSubtext != null) {
            rowBottomLocationSubtext.setText(LocalizationManager.getString("more_locations"));
            rowBottomLocationSubtext.setVisibility(View.GONE);
        }

        if(locationLayoutContainer != null) {
            locationLayoutContainer.setVisibility(View.GONE);
        }
        if (rowBottom != null) {
            rowBottom.setVisibility(View.GONE);

            String boothUuid = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));

            String[] projection = new String[]{EntityColumns._ID, EntityColumns.BOOTH_NUMBER, EntityColumns.LOCATION};
            DBQuery query = DBQueriesProvider.getBoothLocationQuery(fragmentActivity, boothUuid, EntityColumns.BOOTH, projection);
            Cursor cellLocationsCursor = query.toCursor(fragmentActivity);

            boolean hasMultiLocation = false;
            if(cellLocationsCursor != null && cellLocationsCursor.moveToFirst()) {
                if(cellLocationsCursor.getCount() > 1) {
                    hasMultiLocation = true;
                }

                if(rowBottomLocationSubtext != null && hasMultiLocation) {
                    rowBottomLocationSubtext.setVisibility(View.VISIBLE);
                }
            }

            // A null result skips the location text, leaving the row bottom hidden.
            ContentValues boothValues = query.fromCursorToContentValues(cellLocationsCursor);

            if(boothValues != null) {
                String boothNumber = boothValues.getAsString(EntityColumns.BOOTH_NUMBER);
                String locationUuid = boothValues.getAsString(EntityColumns.LOCATION);

                query = DBQueriesProvider.getLocationFirstRowQuery(fragmentActivity, locationUuid, EntityColumns.UUID, false);
                ContentValues cellLocationValues = query.toContentValues(fragmentActivity);
                if(cellLocationValues != null) {

                    String rowTop = cellLocationValues.getAsString(EntityColumns.ROW_TOP);
                    StringBuilder rowBottomLocationBuilder = new StringBuilder();
                    if (rowTop != null && !TextUtils.isEmpty(rowTop)) {
                        rowBottomLocationBuilder.append(rowTop);
                    }
                    if (boothNumber != null && !TextUtils.isEmpty(boothNumber)) {
                        if (!TextUtils.isEmpty(rowTop)) {
                            rowBottomLocationBuilder.append(" / ");
                            rowBottomLocationBuilder.append(boothNumber);
                        } else {
                            rowBottomLocationBuilder.append(boothNumber);
                        }
                    }

                    if (rowBottomLocationBuilder.length() > 0) {
                        rowBottom.setText(rowBottomLocationBuilder.toString());
                        rowBottom.setVisibility(View.VISIBLE);

                        if (locationLayoutContainer != null) {
                            locationLayoutContainer.setVisibility(View.VISIBLE);
                        }

                        rowBottom.setTag(R.id.end, getQueryProvider().entity);

                        rowBottom.setTag(R.id.booth_type, boothValues);

                        rowBottom.setTag(R.id.title, cursor.getString(cursor.getColumnIndex(EntityColumns.UUID)));
                    }
                }
            }
        }
    }

    /**
     * Tints the location icon with the event's primary color when the cell has one.
     */
    private void configureLocationListIconForItem(View cellView) {
        ImageView imageView = cellView.findViewById(R.id.location_image);
        if (imageView != null) {
            imageView.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
        }
    }

    /**
     * Paints the track item with the event's primary color when the cell layout includes it.
     */
    private void configureTrackListBackgroundForItem(View cellView) {
        View view = cellView.findViewById(R.id.track_list_item);
        if (view != null) {
            view.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
        }
    }

    /**
     * The attachment indicator is tinted with the primary color. It is visible only when a
     * documents column exists and this row's value in it is non-empty; otherwise it is hidden.
     */
    private void configureAttachments(View view, int position) {
        ImageView imageView = view.findViewById(R.id.attachment_indicator);
        if(imageView != null) {
            imageView.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
            if(documentsColumnIndex >= 0) {
                Cursor cursor = (Cursor) getItem(position);
                String documents = cursor.getString(documentsColumnIndex);
                if(!TextUtils.isEmpty(documents)) {
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.GONE);
                }
            } else {
                imageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The note indicator is shown when NotesManager reports a note for this entity and uuid, and
     * hidden when it does not. With no entity its visibility is left unchanged.
     */
    private void configureNote(View view, int position) {
        ImageView imageView = view.findViewById(R.id.note_indicator);
        if(imageView != null) {
            imageView.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());

            Cursor cursor = (Cursor) getItem(position);
            String objectUUID = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));

            DatabaseEntityHelper.DatabaseEntityAliases entity = getQueryProvider().entity;
            if(entity != null) {
                boolean hasNote = NotesManager.getInstance(fragmentActivity).objectHasNote(entity, objectUUID);
                if(hasNote) {
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Draws the track strip. The color column holds a color int written as a decimal string and is
     * used as ARGB, so "-65536" becomes 0xFFFF0000, opaque red. An empty color hides the strip. If
     * either track column is missing, the strip is hidden at the end, overriding anything set
     * before.
     */
    private void configureTrack(View view, int position) {

        View trackColorLayout = view.findViewById(R.id.trackColor);
        if (trackColorLayout != null) {
            Cursor cursor = (Cursor) getItem(position);

            String trackColor = null;
            if (trackColorColumnIndex > 0) {
                trackColor = cursor.getString(trackColorColumnIndex);
                if (TextUtils.isEmpty(trackColor)) {
                    configureTrackHiddenState(trackColorLayout);
                } else {
                    trackColorLayout.setVisibility(View.VISIBLE);
                    trackColorLayout.setBackgroundColor(Integer.parseInt(trackColor));
                }
            }

            if (trackNameColumnIndex > 0) {
                String trackName = cursor.getString(trackNameColumnIndex);
                if (TextUtils.isEmpty(trackName)) {
                    trackName = "";
                }
                // The name is shortened to fit the view. This cast requires the strip to be an
                // AppCompatTextView whenever the name column exists; otherwise the exception ends
                // up in getView's handler.
                trackName = Utils.getTruncatedString((AppCompatTextView) trackColorLayout, trackName);
                if(trackColorLayout instanceof TextRotated) {
                    if(trackColor != null) {
                        // The text color is derived from the track color so the label stays
                        // readable on it; a rotated label is set only when the color is known.
                        int textColor = ColorUtils.getMatchingForegroundColorForBackgroundColor(trackColor);
                        ((TextRotated) trackColorLayout).setText(trackName, textColor);
                    }
                } else if (trackColorLayout instanceof TextView) {
                    ((TextView) trackColorLayout).setText(trackName);
                }
            }

            if(trackNameColumnIndex <= 0 || trackColorColumnIndex <= 0) {
                configureTrackHiddenState(trackColorLayout);
            }
        }
    }

    /**
     * For entities FragmentUtils reports as having recurring sessions, the strip is shown in the
     * primary color with the localized recurring label in white, which requires the strip to be a
     * TextRotated. Otherwise the strip is hidden.
     */
    private void configureRecurringSessionState(Cursor cursor, View trackColorLayout) {
        if(FragmentUtils.entityHasRecurringSessions(getQueryProvider().entity, cursor)) {
            trackColorLayout.setVisibility(View.VISIBLE);
            trackColorLayout.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
            ((TextRotated) trackColorLayout).setText(LocalizationManager.getString("recurring_session"), fragmentActivity.getResources().getColor(android.R.color.white));
        } else {
            configureTrackHiddenState(trackColorLayout);
        }
    }

    /**
     * Every entity currently gets INVISIBLE rather than GONE, so the strip keeps its width and the
     * text columns stay aligned across rows.
     */
    private void configureTrackHiddenState(View trackColorLayout) {
        DatabaseEntityHelper.DatabaseEntityAliases entity = getQueryProvider().entity;
        switch (entity) {
            case SESSION:
                trackColorLayout.setVisibility(View.INVISIBLE);
                break;
            default:
                trackColorLayout.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Maps the file type to an icon: "pdf", "video", "image" and "audio" each get a drawable
     * tinted with the primary color. Any other type, or none, falls back to a 24-size placeholder
     * built from the row's initials.
     */
    private void configureIconImageForDocument(View cellView, int position) {
        ImageView icon = cellView.findViewById(R.id.icon);
        if (icon != null) {
            Cursor cursor = (Cursor) getItem(position);
            String fileType = cursor.getString(getCursor().getColumnIndex(EntityColumns.FILETYPE));

            int iconSourceID = 0;

            if(fileType != null) {
                switch (fileType) {
                    case "pdf":
                        iconSourceID = R.drawable.menu_icons_pdf;
                        break;
                    case "video":
                        iconSourceID = R.drawable.menu_icons_video;
                        break;
                    case "image":
                        iconSourceID = R.drawable.menu_icons_image;
                        break;
                    case "audio":
                        iconSourceID = R.drawable.menu_icons_audio;
                        break;
                }

                if(iconSourceID != 0) {
                    icon.setVisibility(View.VISIBLE);
                    icon.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
                    icon.setImageResource(iconSourceID);
                } else {
                    Utils.setupItemImagePlaceHolder(icon, getInitials(cursor), 24, true);
                }
            } else {
                Utils.setupItemImagePlaceHolder(icon, getInitials(cursor), 24, true);
            }
        }
    }

    /**
     * Resets the icon first (icon GONE, layout INVISIBLE) so a recycled cell never shows a
     * previous row's image. Without a thumbnail column, the hidden state is delegated to
     * CustomCursorAdapterUtils. With an adapter component, non-session rows get either an initials
     * placeholder or an image with a placeholder. Without one, the local cache and then
     * LoadImageManager are tried, and the icon is shown only if a drawable results.
     */
    private void configureIconImageForItem(View cellView, int position) {
        ImageView itemIcon = cellView.findViewById(R.id.icon);
        ImageView itemIconMask = cellView.findViewById(R.id.icon_circular_mask);
        View iconLayout = cellView.findViewById(R.id.icon_layout);

        if (itemIcon != null) {

            itemIcon.setVisibility(View.GONE);
            if(iconLayout != null) {
                iconLayout.setVisibility(View.INVISIBLE);
            }

            DatabaseEntityHelper.DatabaseEntityAliases entity = getQueryProvider().entity;
            if (thumbImageColumnIndex >= 0) {
                Cursor cursor = (Cursor) getItem(position);
                String thumbImageUrl = cursor.getString(thumbImageColumnIndex);

                if (adapterComponent != null) {
                    // Sessions show no list image
                    if (getQueryProvider().entity != DatabaseEntityHelper.DatabaseEntityAliases.SESSION) {
                        itemIcon.setVisibility(View.VISIBLE);
                        if(iconLayout != null) {
                            iconLayout.setVisibility(View.VISIBLE);
                        }
                        // Only a null URL gets the plain placeholder; any other value goes to the
                        // image-with-placeholder path.
                        if (thumbImageUrl == null) {
                            Utils.setupItemImagePlaceHolder(itemIcon, getInitials(cursor), 24, true);
                        } else {
                            Utils.setupItemImageWithPlaceholder(itemIcon, getInitials(cursor), 24, thumbImageUrl);
                        }
                    }
                } else {

                    BitmapDrawable iconBitmapDrawable = null;
                    if (!TextUtils.isEmpty(thumbImageUrl)) {
                        iconBitmapDrawable = bitmapdrawableTable.get(thumbImageUrl);
                    }
                    if (iconBitmapDrawable == null) {

                        // When this returns no bitmap, the icon stays hidden for this bind and
                        // nothing is cached.
                        Bitmap bitmap = LoadImageManager.loadImage(fragmentActivity, thumbImageUrl, mHandler, 0, true);
                        if (bitmap != null) {
                            iconBitmapDrawable = new BitmapDrawable(bitmap);
                            bitmapdrawableTable.put(thumbImageUrl, iconBitmapDrawable);
                        }
                    }

                    if (iconBitmapDrawable != null) {
                        itemIcon.setVisibility(View.VISIBLE);
                        if(iconLayout != null) {
                            iconLayout.setVisibility(View.VISIBLE);
                        }
                        itemIcon.setImageDrawable(iconBitmapDrawable);
                    }
                }
            } else {
                CustomCursorAdapterUtils.configureListIconHiddenState(itemIcon, iconLayout, entity);
            }
        }
    }

    /**
     * Margins are set before the entity switch. Session rows get their time range as the title
     * plus a location line. Other entities only get black title text, keeping the text the base
     * adapter bound.
     */
    private void configureTitleForItem(View cellView, int position) {
        TextView titleTextView = (TextView) cellView.findViewById(R.id.rowTitle);
        TextView subTextView = null;

        if (titleTextView != null) {
            DatabaseEntityHelper.DatabaseEntityAliases entity = getQueryProvider().entity;

            configureTextCellLayout(entity);

            switch (entity) {
                case SESSION:
                    configureSessionTitleForItem(position, titleTextView);

                    subTextView = cellView.findViewById(R.id.rowLocation);
                    configureSessionLocationForItem(position, subTextView);
                    break;
                default:
                    titleTextView.setTextColor(fragmentActivity.getResources().getColor(android.R.color.black));
                    break;
            }
        }
    }

    /**
     * Formats the start and end epochs with the session time pattern and joins them with " - ". If
     * either is missing, the title is cleared. The same start time then decides whether this cell
     * shows the current-time line.
     */
    private void configureSessionTitleForItem(int position, TextView titleTextView) {
        Cursor cursor = (Cursor) getItem(position);

        Calendar startCalendar = null;
        Calendar endCalendar;

        String startTime = cursor.getString(cursor.getColumnIndex(EntityColumns.SESSION.START_TIME_EPOCH));
        String endTime = cursor.getString(cursor.getColumnIndex(EntityColumns.SESSION.END_TIME_EPOCH));

        if (startTime != null && !TextUtils.isEmpty(startTime) && endTime != null && !TextUtils.isEmpty(endTime)) {
            startCalendar = DateTimeUtils.parseDatabaseTimeToCalendar(startTime);
            endCalendar = DateTimeUtils.parseDatabaseTimeToCalendar(endTime);

            CharSequence start = DateFormat.format(DateTimeUtils.getSessionTimePattern(fragmentActivity), startCalendar);
            CharSequence end = DateFormat.format(DateTimeUtils.getSessionTimePattern(fragmentActivity), endCalendar);

            startTime = start + " - " + end;
        } else {
            startTime = null;
        }

        if (titleTextView != null) {
            titleTextView.setText(startTime);
        }

        // Any failure here, including a missing section value, silently skips the time-line step;
        // the title has already been set above.
        try {
            // Compare the session's day with today to place the current time line
            long currentDate = System.currentTimeMillis();
            String todayDate = DateTimeUtils.getFormattedDate(fragmentActivity, currentDate);
            if (startCalendar != null) {
                long startDate = startCalendar.getTimeInMillis();
                String sessionItemDate = DateTimeUtils.getFormattedDate(fragmentActivity, startDate);

                String scrollSection = getSectionValue();
                if (scrollSection == null) {
                    // Thrown only to jump straight to the empty catch when no section value has
                    // been recorded.
                    throw new Exception();
                }
                // Both the recorded section value and the scrolled section time are formatted with
                // the section pattern, so they compare at the section's granularity.
                String scrollSectionDateFormatted = (String) DateFormat.format(DateTimeUtils.getSessionSectionTimePattern(fragmentActivity), DateTimeUtils.parseDatabaseTimeToCalendar(getSectionValue()));

                String sessionItemDateSection = (String) DateFormat.format(DateTimeUtils.getSessionSectionTimePattern(fragmentActivity), DateTimeUtils.parseDatabaseTimeToCalendar(Long.toString(getScrollSectionInMillis())));

                /* Set timeline if necessary */
                View line = currentView.findViewById(R.id.currentTimeIndicator);

                if (line != null) {
                    line.setVisibility(View.GONE);

                    // Show the line on a session of today that has not started yet, when its section is the scrolled section
                    if (currentDate < startDate && todayDate.equals(sessionItemDate) && scrollSectionDateFormatted.equals(sessionItemDateSection)) {
                        line.setVisibility(View.VISIBLE);
                        line.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Session rows show LOCATION_TITLE in the rowLocation view; a null value clears it.
     */
    private void configureSessionLocationForItem(int position, TextView locationTextView) {
        Cursor cursor = (Cursor) getItem(position);
        String location = cursor.getString(cursor.getColumnIndex(EntityColumns.SESSION.LOCATION_TITLE));

        if (locationTextView != null) {
            locationTextView.setText(location);
        }

    }

    /**
     * Uses margins of 18, 20, 18 and 20 dp when the star is disabled. With the star enabled, only
     * PRODUCT_CATEGORY and EVENT_NEWS get those margins, and other entities keep the layout's own
     * margins.
     */
    private void configureTextCellLayout(DatabaseEntityHelper.DatabaseEntityAliases entity) {
        if(!isStarInListEnabled()) {
            addMarginsInTextCellLayout(18, 20, 18, 20);
        } else {
            switch (entity) {
                case PRODUCT_CATEGORY:
                case EVENT_NEWS:
                    addMarginsInTextCellLayout(18, 20, 18, 20);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Adds a 6 dp top margin above the row-bottom block. The cast requires its parent to be a
     * LinearLayout.
     */
    public void addTopMarginInRowBottomLayout(View parentLayout) {
        View rowBottomLayout = parentLayout.findViewById(R.id.row_bottom_item);
        if(rowBottomLayout != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rowBottomLayout.getLayoutParams();
            layoutParams.setMargins(0, Utils.dpToPx(6, fragmentActivity), 0, 0);
            rowBottomLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * Arguments are in dp and converted to pixels. The cast requires the text block to sit in a
     * RelativeLayout, and the view is found through currentView, so this runs only during getView.
     */
    private void addMarginsInTextCellLayout(int left, int top, int right, int bottom) {
        View cellTextLayout = currentView.findViewById(R.id.cell_text_layout);
        if(cellTextLayout != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cellTextLayout.getLayoutParams();
            layoutParams.setMargins(Utils.dpToPx(left, fragmentActivity), Utils.dpToPx(top, fragmentActivity), Utils.dpToPx(right, fragmentActivity), Utils.dpToPx(bottom, fragmentActivity));
            cellTextLayout.setLayoutParams(layoutParams);
        }

    }

    /**
     * Wires this adapter as click listener on the favorite layout, star and icon, with the row
     * position as tag for onClick. The star is shown only when the entity can be favorited and
     * stars are enabled, and it reflects the store's state. It is hidden again when
     * NativeNetworkingManager reports the row's uuid as the logged-in attendee.
     */
    private void configureMyPlanForItem(View cellView, int position) {
        View layoutContainer = cellView.findViewById(R.id.favoriteLayout);
        if (layoutContainer != null) {
            layoutContainer.setOnClickListener(this);
            layoutContainer.setTag(position);
        }

        ImageView imageView = cellView.findViewById(R.id.my_favorit_indicator);
        ImageView backgroundView = cellView.findViewById(R.id.myplanIndicatorBackground);
        ImageView iconView = cellView.findViewById(R.id.icon);

        if(getQueryProvider() != null && getQueryProvider().entity != null) {
            boolean entityCanBeAddedToFavorites = FavoritesManager.getInstance(fragmentActivity).entityCanBeAddedToFavorites(getQueryProvider().entity);

            if (imageView != null) {
                Cursor cursor = (Cursor) getItem(position);
                String uuid = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));
                if(entityCanBeAddedToFavorites && isStarInListEnabled()) {

                    imageView.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());

                    boolean removeFromFavorites = FavoritesManager.getInstance(fragmentActivity).itemIsInFavorites(getQueryProvider().entity, uuid);

                    imageView.setVisibility(View.VISIBLE);

                    // Passes the current state, so a row already in favorites shows the on icon.
                    setMyPlanIcon(imageView, removeFromFavorites);

                    iconView.setOnClickListener(this);
                    iconView.setTag(position);

                    imageView.setOnClickListener(this);
                    imageView.setTag(position);
                } else {
                    imageView.setVisibility(View.GONE);
                    if(layoutContainer != null) {
                        layoutContainer.setVisibility(View.GONE);
                    }
                }

                NativeNetworkingManager nativeNetworkingManager = NativeNetworkingManager.getInstance(cellView.getContext());
                boolean isLoggedSpeaker = nativeNetworkingManager.isLoggedAttendee(uuid);
                if (isLoggedSpeaker) {
                    imageView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Decides whether this row starts a new section. With the recommended column, only row 0 gets
     * a header, with product-specific wording for products. Otherwise a header appears when the
     * converted section value differs, ignoring case, from the previous row's; rows "A", "A", "B"
     * get headers at 0 and 2. A header hides the divider.
     */
    private void configureSectionForItem(View cellView, int position) {
        View sectionLayout = cellView.findViewById(R.id.list_category_item);
        View divider = cellView.findViewById(R.id.km_list_divider);

        Cursor cursor = (Cursor) getItem(position);

        if(cursor != null) {
            int columnIndex = cursor.getColumnIndex(EntityColumns.SESSION.START_TIME_EPOCH);
            // The start time is recorded even when sections are off; an index of 0 is skipped
            // along with -1.
            if (columnIndex > 0) {
                String sectionTitle = cursor.getString(columnIndex);
                setSectionValue(sectionTitle);
            }
        }

        if (sectionLayout != null) {
            if (divider != null) {
                divider.setVisibility(View.VISIBLE);
            }

            sectionLayout.setBackgroundColor(ContextCompat.getColor(sectionLayout.getContext(), R.color.gray));

            if(!displaySection) {
                // With sections off, the header is hidden but the divider keeps the visible state
                // set above.
                sectionLayout.setVisibility(View.GONE);
            }

            if (displaySection && !TextUtils.isEmpty(sectionColumnName) && sectionColumnIndex >= 0) {
                String sectionHeader = null;
                if (EntityColumns.SESSION.RECOMMENDED.equals(sectionColumnName)) {
                    if (position == 0) {
                        if(getQueryProvider().entity == DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT) {
                            sectionHeader = LocalizationManager.getString("recommendation_products");
                        } else {
                            sectionHeader = LocalizationManager.getString("recommendation");
                        }
                    } else {
                        sectionHeader = null;
                    }
                } else {
                    String currentSection = cursor.getString(sectionColumnIndex);
                    if(!TextUtils.isEmpty(currentSection)) {
                        setSectionValue(currentSection);
                        currentSection = convertSectionValue(currentSection);
                        String prevSection = "";

                        if (position > 0) {
                            prevSection = ((Cursor) getItem(position - 1)).getString(sectionColumnIndex);
                            if(!TextUtils.isEmpty(prevSection)) {
                                prevSection = convertSectionValue(prevSection);
                            }
                        }

                        if (!currentSection.equalsIgnoreCase(prevSection)) {
                            sectionHeader = currentSection;
                        }
                    } else {
                        // An empty section value leaves the header empty, so the fallback branch
                        // below decides the row's look.
                        sectionHeader = currentSection;
                    }

                }

                if (TextUtils.isEmpty(sectionHeader)) {
                    // With no computed header, row 0 still gets a header from sectionName when one
                    // is set. Other rows hide the header, and row 0 in a detail view also hides
                    // its divider.
                    if (!TextUtils.isEmpty(sectionName) && position == 0) {
                        sectionLayout.setVisibility(View.VISIBLE);
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        TextView sectionTV = sectionLayout.findViewById(android.R.id.text1);
                        sectionTV.setText(convertSectionValue(sectionName));
                        setSectionTextColor(sectionLayout);
                    } else {
                        sectionLayout.setVisibility(View.GONE);
                        if (divider != null) {
                            if(getIsInDetailView() && position == 0) {
                                divider.setVisibility(View.GONE);
                            } else {
                                divider.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else {
                    sectionLayout.setVisibility(View.VISIBLE);

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    TextView sectionTextView = sectionLayout.findViewById(android.R.id.text1);
                    sectionTextView.setText(sectionHeader);
                    setSectionTextColor(sectionLayout);
                }
            }
        }
    }

    /**
     * Section text always takes the event font color.
     */
    private void setSectionTextColor(View sectionLayout) {
        TextView sectionTV = sectionLayout.findViewById(android.R.id.text1);
        int eventFontColor = CurrentEventConfigurationProvider.getEventFontColor();
        sectionTV.setTextColor(eventFontColor);
    }

    /**
     * True shows the on icon tinted with the primary color; false shows the off icon tinted dark
     * gray.
     */
    private void setMyPlanIcon(ImageView imageView, boolean value) {
        if (value) {
            imageView.setImageResource(myplanOnDrawableResource);
            imageView.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
        } else {
            imageView.setImageResource(myplanOffDrawableResource);
            imageView.setColorFilter(fragmentActivity.getResources().getColor(android.R.color.darker_gray));
        }
    }

    /**
     * Stores the section settings, copies the column name into sectionName, and resolves all
     * cached indices from the current cursor. EVENT_NEWS reads thumbnails from IMAGE_URL, and
     * other entities from imageUrlColumn. The section index is updated only when sections are on
     * with a non-empty name, otherwise it keeps its last value. With no cursor every index is
     * reset to -1.
     */
    public void setDisplaySection(boolean displaySection, String sectionColumnName) {
        this.displaySection = displaySection;
        this.sectionColumnName = sectionColumnName;
        this.sectionName = sectionColumnName;

        if (getCursor() != null) {
            if (displaySection && !TextUtils.isEmpty(sectionColumnName)) {

                sectionColumnIndex = getCursor().getColumnIndex(sectionColumnName);

            }

            if (getQueryProvider() != null) {
                if (getQueryProvider().entity.toString().equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS.toString())) {
                    thumbImageColumnIndex = getCursor().getColumnIndex(EntityColumns.IMAGE_URL);
                } else {
                    thumbImageColumnIndex = getCursor().getColumnIndex(imageUrlColumn);
                }
            } else {
                thumbImageColumnIndex = getCursor().getColumnIndex(imageUrlColumn);
            }

            documentsColumnIndex = getCursor().getColumnIndex(EntityColumns.DOCUMENTS);

            trackColorColumnIndex = getCursor().getColumnIndex("trackColor");
            trackNameColumnIndex = getCursor().getColumnIndex("trackName");
        } else {
            sectionColumnIndex = -1;
            thumbImageColumnIndex = -1;
            documentsColumnIndex = -1;
            trackColorColumnIndex = -1;
            trackNameColumnIndex = -1;
        }


    }

    public void setIsDocument(boolean isDocument) {
        this.isDocument = isDocument;
    }

    private boolean getIsDocument() {
        return isDocument;
    }

    public void setIsLocationListItem(boolean isLocationListItem) {
        this.isLocationListItem = isLocationListItem;
    }

    private boolean getIsLocationListItem() {
        return isLocationListItem;
    }

    public void setCellSwipeEnabled(boolean cellSwipeEnabled) {
        this.cellSwipeEnabled = cellSwipeEnabled;
    }

    public boolean isCellSwipeEnabled() {
        return cellSwipeEnabled;
    }

    /**
     * getView overwrites this value while binding each row, so a value set from outside lasts only
     * until the next bind.
     */
    public void setSectionValue(String sectionValue) {
        this.sectionValue = sectionValue;
    }

    public String getSectionValue() {
        return sectionValue;
    }

    /**
     * Read by the session time-line check in configureSessionTitleForItem.
     */
    public void setScrollSectionInMillis(long sectionScrollValue) {
        this.scrollSectionInMillis = sectionScrollValue;
    }

    private long getScrollSectionInMillis() {
        return scrollSectionInMillis;
    }

    public void setOnViewListener(OnViewListener onViewListener){
        this.onViewListener = onViewListener;
    }

    public OnViewListener getOnViewListener(){
        return onViewListener;
    }


    void setDisplayRowBottom(boolean displayRowBottom) {
        this.displayRowBottom = displayRowBottom;
    }

    public ImageServiceActivityComponent getActivityComponent() {
        return activityComponent;
    }

    /**
     * Takes effect at the next setDisplaySection or changeCursor, when the thumbnail index is
     * looked up again.
     */
    void setImageUrlColumn(String imageUrlColumn) {
        this.imageUrlColumn = imageUrlColumn;
    }

    /**
     * Affects both star visibility and the text margins chosen in configureTextCellLayout.
     */
    public void setStarInListEnabled(boolean showStarInList) {
        this.isStarInListEnabled = showStarInList;
    }

    private boolean isStarInListEnabled() {
        return isStarInListEnabled;
    }

    public void setIsFavoritesAdapter(boolean isFavoritesAdapter) {
        this.isFavoritesAdapter = isFavoritesAdapter;
    }

    boolean isFavoritesAdapter() {
        return isFavoritesAdapter;
    }

    public void setHideFirstSectionTopShadow(boolean hide) {
        this.hideFirstSectionTopShadow = hide;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * In a detail view, row 0 hides its divider when it has no section header.
     */
    public void setIsInDetailView(boolean inDetailView) {
        isInDetailView = inDetailView;
    }

    boolean getIsInDetailView() {
        return isInDetailView;
    }

    void hideDivider(View cellLayout) {
        View divider = cellLayout.findViewById(R.id.km_list_divider);
        if(divider != null) {
            divider.setVisibility(View.GONE);
        }
    }

    void showDivider(View cellLayout) {
        View divider = cellLayout.findViewById(R.id.km_list_divider);
        if(divider != null) {
            divider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds placeholder text. When both name columns exist it takes their first letters, so "Ada"
     * and "Lovelace" give "AL". Otherwise it takes the first two characters of the title, so
     * "Keynote" gives "Ke". With neither, it returns null. A null or too-short value throws, which
     * is printed, and the empty string is returned.
     */
    private String getInitials(Cursor cursor) {
        String initials = "";
        int titleIndex = cursor.getColumnIndex(EntityColumns.TITLE);
        int firstNameIndex = cursor.getColumnIndex(EntityColumns.FIRST_NAME);
        int lastNameIndex = cursor.getColumnIndex(EntityColumns.LAST_NAME);

        try {
            String firstNameInitial = null;
            String lastNameInitial = null;
            if (firstNameIndex > -1) {
                firstNameInitial = cursor.getString(firstNameIndex).substring(0, 1);
            }
            if (lastNameIndex > -1) {
                lastNameInitial = cursor.getString(lastNameIndex).substring(0, 1);
            }

            if (firstNameInitial != null && lastNameInitial != null) {
                initials = firstNameInitial.concat(lastNameInitial);
            } else if (titleIndex > -1) {
                initials = cursor.getString(titleIndex).substring(0, 2);
            } else {
                initials = null;
            }

        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        return initials;
    }

    /**
     * Returns the value unchanged. It is public and not final, so a subclass can override it, and
     * configureSectionForItem compares and shows section values only after passing them through
     * it.
     */
    public String convertSectionValue(String sectionValue) {
        return sectionValue;
    }
}
