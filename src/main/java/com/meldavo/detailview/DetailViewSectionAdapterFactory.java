/*
 * Builds the list adapters that fill the sections of an entity's detail screen.
 * getDetailViewSectionAdapter maps a section key to an adapter that lists records related to the
 * shown entity. The other factory methods build header, title, description, button, note, rating
 * and survey sections directly. Each method parses the meglink with MeglinkUtils into an entity
 * alias and a uuid, then builds SQL condition and join fragments as strings, quoting every uuid
 * through sqlLiteral. The related-record builders share relatedEntitySection, which fetches a base
 * adapter from AdapterFactory; callers then change its query provider and hand it back with
 * setQueryProvider.
 */
package com.meldavo.detailview;

import android.content.Context;
import android.database.DatabaseUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.R;
import com.meldavo.adapters.AdapterFactory;
import com.meldavo.adapters.ContactDetailAdapter;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.adapters.RatingDetailAdapter;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.detailview.sections.ButtonsAdapter;
import com.meldavo.detailview.sections.DescriptionInTextViewSectionAdapter;
import com.meldavo.detailview.sections.DescriptionInWebviewSectionAdapter;
import com.meldavo.detailview.sections.FeedEntryAdapter;
import com.meldavo.detailview.sections.ImageSectionAdapter;
import com.meldavo.detailview.sections.ImageTitleSectionAdapter;
import com.meldavo.detailview.sections.NetworkingButtonsAdapter;
import com.meldavo.detailview.sections.NetworkingTagsAdapter;
import com.meldavo.detailview.sections.NoteSectionAdapter;
import com.meldavo.detailview.sections.SessionInfoSectionAdapter;
import com.meldavo.detailview.sections.SingleButtonAdapter;
import com.meldavo.detailview.sections.StaticButtonsAdapter;
import com.meldavo.detailview.sections.SurveySectionAdapter;
import com.meldavo.detailview.sections.TitleSectionAdapter;
import com.meldavo.detailview.sections.TopicsSectionAdapter;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.favorites.NotesManager;
import com.meldavo.listview.ListQueryProvider;
import com.meldavo.utils.MeglinkUtils;
import com.meldavo.utils.StylesAndThemesUtils;
import com.meldavo.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A stateless factory: it has no fields and every method is static, so callers never need an
 * instance or a call order.
 */
public class DetailViewSectionAdapterFactory {

    /**
     * Dispatches on the section key and returns null when the key is not one of the related-list
     * sections handled here, so callers must check the result before adding it.
     */
    @SuppressWarnings("boxing")
    public static MegCursorAdapter getDetailViewSectionAdapter(FragmentActivity activity, String detailViewSection,
                                                                     String meglink) {
        MegCursorAdapter adapter = null;
        // Keys are compared with equalsIgnoreCase and the first match wins, so "Related_Products"
        // selects the same branch as RELATED_PRODUCTS; a null key throws NullPointerException at
        // this first comparison.
        if (detailViewSection.equalsIgnoreCase(DetailViewSections.RELATED_PRODUCTS)) {
            adapter = getRelatedProductsSectionAdapter(activity);
        } else if (detailViewSection.equalsIgnoreCase(DetailViewSections.CONTACT_PERSON)) {
            adapter = getContactPersonSectionAdapter(activity, meglink);
        } else if (detailViewSection.equalsIgnoreCase(DetailViewSections.BRANDS)) {
            adapter = getBrandsSectionAdapter(activity);
        } else if (detailViewSection.equalsIgnoreCase(DetailViewSections.RELATED_DOCUMENTS)) {
            adapter = getRelatedDocumentsSectionAdapter(activity);
        } else if (detailViewSection.equalsIgnoreCase(DetailViewSections.RELATED_CATEGORIES)) {
            adapter = getRelatedCategoriesSectionAdapter(activity, meglink);
        } else if (detailViewSection.equalsIgnoreCase(DetailViewSections.RELATED_COMPANIES)) {
            adapter = getRelatedCompaniesSectionAdapter(activity, meglink);
        } else if (detailViewSection.equalsIgnoreCase(DetailViewSections.RELATED_SESSIONS)) {
            adapter = getRelatedSessionsSectionAdapter(activity, meglink);
        } else if (detailViewSection.equalsIgnoreCase(DetailViewSections.RELATED_PEOPLE)) {
            adapter = getRelatedPeopleSectionAdapter(activity, meglink);
        } else if (detailViewSection.equalsIgnoreCase(DetailViewSections.SURVEY_SECTION)) {
        	adapter = getSurveySectionAdapter(activity);
		} else if (detailViewSection.equalsIgnoreCase(DetailViewSections.LOCATIONS)) {
			adapter = getLocationsSectionAdapter(activity, meglink);
		} else if (detailViewSection.equalsIgnoreCase(DetailViewSections.FEED_ENCLOSURES)){
            adapter = getFeedEnclosuresSectionAdapter(activity);
        }
        // Keys such as DESCRIPTION or NOTE reach this line with adapter still null, because those
        // sections are built by the dedicated factory methods further down.
        return adapter;
    }

	/**
	 * Lists the locations of the shown entity. Products and booths both use the booth-location
	 * list and sessions use the session-location list, each with a null query.
	 */
	private static CustomSimpleCursorAdapter getLocationsSectionAdapter(Context context, String meglink) {
		DatabaseEntityAliases entity = MeglinkUtils.getDatabaseEntityAliasFromMeglink(meglink);
		CustomSimpleCursorAdapter adapter = null;
		// Switching on a null enum throws NullPointerException, so the meglink must resolve to an
		// entity alias; any alias other than the three cases leaves adapter null.
		switch (entity) {
		case PRODUCT:
			adapter = relatedEntitySection(context, DatabaseEntityAliases.BOOTH_LOCATION, null);
			adapter.setDetailSectionEntity(DatabaseEntityAliases.BOOTH_LOCATION);
			break;
		case BOOTH:
			adapter = relatedEntitySection(context, DatabaseEntityAliases.BOOTH_LOCATION, null);
			adapter.setDetailSectionEntity(DatabaseEntityAliases.BOOTH_LOCATION);
			break;
		case SESSION:
			adapter = relatedEntitySection(context, DatabaseEntityAliases.SESSION_LOCATION, null);
			adapter.setDetailSectionEntity(DatabaseEntityAliases.SESSION_LOCATION);
			break;
		}
		// The location flag is set only when one of the cases built an adapter, which keeps the
		// null result for other entities from being dereferenced.
		if(adapter != null){
			adapter.setIsLocationListItem(true);
		}
		return adapter;
	}

	/**
	 * Lists the people linked to a booth or a session. Any other entity returns null before the
	 * shared setup at the end of the method runs.
	 */
	private static CustomSimpleCursorAdapter getRelatedPeopleSectionAdapter(Context context, String meglink) {
        String uuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
        DatabaseEntityAliases entity =  MeglinkUtils.getDatabaseEntityAliasFromMeglink(meglink);
        CustomSimpleCursorAdapter adapter = null;
        ListQueryProvider queryProvider = null;
        switch (entity) {
            case BOOTH:
                // The uuid goes through sqlLiteral, so a uuid "ab'c" becomes the literal 'ab''c'
                // and cannot end the quoted value early.
                String query = DatabaseEntityAliases.BOOTH + "." + EntityColumns.UUID + " = " + sqlLiteral(uuid);
                adapter = relatedEntitySection(context, DatabaseEntityAliases.PERSON, query);
                queryProvider = adapter.getQueryProvider();
                // The join attaches each booth whose contact-person column holds the person's
                // uuid; together with the booth uuid condition, only that booth's contact person
                // is listed.
                queryProvider.join = " join " + DatabaseEntityAliases.BOOTH + "  on " + DatabaseEntityAliases.BOOTH + "."
                        + EntityColumns.CONTACT_PERSON + " = " + DatabaseEntityAliases.PERSON + "." + EntityColumns.UUID;
                break;
            case SESSION:
                // For sessions the people come from the related-moderators list, filtered on the
                // moderator table's session uuid column, so no extra join is set.
                query = DatabaseEntityAliases.MODERATOR + "." + EntityColumns.SESSIONUUID + " = " + sqlLiteral(uuid);
                adapter = relatedEntitySection(context, DatabaseEntityAliases.RELATED_MODERATORS, query);
                queryProvider = adapter.getQueryProvider();
                adapter.setDisplaySection(true, queryProvider.sectionColumnName);
                break;
            // Returning here skips the shared calls below, which would otherwise dereference the
            // still-null adapter and query provider.
            default:
                return null;
        }
        // Section headers are grouped by whatever section column the chosen entity's query
        // provider carries, and the changed provider is stored back before the entity tag is set.
        adapter.setDisplaySection(true, queryProvider.sectionColumnName);
        adapter.setQueryProvider(queryProvider);
        adapter.setDetailSectionEntity(DatabaseEntityAliases.PERSON);
        return adapter;
    }

    /**
     * Lists sessions related to the shown entity. The condition depends on the entity type, and
     * headers are grouped by start time.
     */
    @SuppressWarnings("boxing")
    private static CustomSimpleCursorAdapter getRelatedSessionsSectionAdapter(Context context, String meglink) {
        String uuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
        DatabaseEntityAliases entity =  MeglinkUtils.getDatabaseEntityAliasFromMeglink(meglink);
        CustomSimpleCursorAdapter adapter = relatedEntitySection(context, DatabaseEntityAliases.SESSION, null);
        // Grouping on START_TIME_EPOCH gives one header for each distinct start time in the
        // session list.
        adapter.setDisplaySection(true, EntityColumns.SESSION.START_TIME_EPOCH);
        ListQueryProvider queryProvider = adapter.getQueryProvider();
        switch (entity) {
            case SESSION:
                // The pattern is wrapped in % before quoting: for uuid "abc" the condition reads
                // PARENT like '%abc%', which matches any value that contains that text anywhere.
                queryProvider.query = EntityColumns.SESSION.PARENT + " like " + sqlLiteral("%" + uuid + "%");
                break;
            case BOOTH:
                queryProvider.query = EntityColumns.SESSION.SPONSORED_BY + "=" + sqlLiteral(uuid);
                break;
            // People and related moderators share one condition on the session moderator column,
            // so a person opened through either alias lists the same sessions.
            case PERSON:
            case RELATED_MODERATORS:
                queryProvider.query = EntityColumns.SESSION.MODERATOR + " like " + sqlLiteral("%" + uuid + "%");
                break;
            case SESSION_LOCATION:
            case LOCATION:
                // With sub-sessions shown in locations, every session at the location matches;
                // otherwise "PARENT is null" keeps only sessions that have no parent session.
                if (CurrentEventConfigurationProvider.isShowSubsessionsInLocationEnabled()) {
                    queryProvider.query = EntityColumns.SESSION.LOCATION + " like " + sqlLiteral("%" + uuid + "%");
                }
                else {
                    queryProvider.query = EntityColumns.SESSION.LOCATION + " like " + sqlLiteral("%" + uuid + "%") + " and "
                            + EntityColumns.SESSION.PARENT + " is null";
                }
                break;
            // Entities without a case keep the null query that relatedEntitySection set, rather
            // than returning null like the other related-list builders.
            default:
            break;
        }
        adapter.setQueryProvider(queryProvider);
        // The star shown in each row follows the current event configuration at the moment the
        // adapter is built.
        adapter.setStarInListEnabled(CurrentEventConfigurationProvider.isShowStarInListEnabled());
        adapter.setDetailSectionEntity(DatabaseEntityAliases.SESSION);

        return adapter;
    }

    /**
     * Lists the companies (booths) linked to a session or a product; other entities return null.
     */
    @SuppressWarnings("boxing")
    private static CustomSimpleCursorAdapter getRelatedCompaniesSectionAdapter(Context context, String meglink) {
        String uuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
        DatabaseEntityAliases entity =  MeglinkUtils.getDatabaseEntityAliasFromMeglink(meglink);
        CustomSimpleCursorAdapter adapter = relatedEntitySection(context, DatabaseEntityAliases.BOOTH, null);
        ListQueryProvider queryProvider = adapter.getQueryProvider();
        switch (entity) {
            case SESSION:
                // Clearing the projection while adding a session join leaves column selection to
                // code beyond this method once the joined session columns are present.
                queryProvider.projection = null;
                // Booths are joined to sessions through the session's sponsored-by column, and the
                // condition keeps the row for the shown session uuid, so its sponsor is listed.
                queryProvider.join = " join " + DatabaseEntityAliases.SESSION + " on " + DatabaseEntityAliases.SESSION + "." +
                        EntityColumns.SPONSORED_BY + " = " + DatabaseEntityAliases.BOOTH + "." + EntityColumns.UUID;
                queryProvider.query = DatabaseEntityAliases.SESSION + "." + EntityColumns.UUID + " = " + sqlLiteral(uuid);
                break;
            case PRODUCT_SPECIAL:
            case PRODUCT:
                // Real table names from DatabaseEntityHelper are used here instead of aliases, so
                // the join and the condition must name the same tables.
                String track = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.TRACK);
                String booth = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.BOOTH);
                String product = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.PRODUCT);
                // The left join keeps booths without a track in the result, while the inner join
                // on product.booth = booth.uuid keeps only booths that own a product.
                queryProvider.join = " left join " + track + " on " + track + "." + EntityColumns.TRACK.UUID + " = " + booth + "."
                        + EntityColumns.TRACK_UUID + " join " + product + " on " + product + "." + EntityColumns.PRODUCT.BOOTH + " = "
                        + booth + "." + EntityColumns.UUID;
                // Filtering on the product uuid narrows the joined rows to the booth that owns the
                // shown product.
                queryProvider.query = product + "." + EntityColumns.PRODUCT.UUID + " = " + sqlLiteral(uuid);
                break;
            default:
               return null;
        }
        adapter.setQueryProvider(queryProvider);
        adapter.setDetailSectionEntity(DatabaseEntityAliases.BOOTH);
        return adapter;
    }

    /**
     * Lists product categories whose BOOTHS column contains the meglink's uuid as a substring. The
     * entity type is not checked, so any meglink produces a query.
     */
    private static CustomSimpleCursorAdapter getRelatedCategoriesSectionAdapter(Context context, String meglink) {
        String uuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
        String query = EntityColumns.BOOTHS + " like " + sqlLiteral("%" + uuid + "%");
        CustomSimpleCursorAdapter adapter = relatedEntitySection(context, DatabaseEntityAliases.PRODUCT_CATEGORY, query);
        adapter.setDetailSectionEntity(DatabaseEntityAliases.PRODUCT_CATEGORY);
        return adapter;
    }

    /**
     * Documents come straight from AdapterFactory with no query set here, so whatever filtering
     * the base adapter applies is kept; the document flag changes how rows are shown.
     */
    private static CustomSimpleCursorAdapter getRelatedDocumentsSectionAdapter(FragmentActivity activity) {
        CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(activity, DatabaseEntityAliases.DOCUMENT);
        adapter.setIsDocument(true);
        adapter.setDetailSectionEntity(DatabaseEntityAliases.DOCUMENT);
        return adapter;
    }

    private static CustomSimpleCursorAdapter getBrandsSectionAdapter(FragmentActivity activity) {
        CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(activity, DatabaseEntityAliases.BRAND);
        adapter.setDetailSectionEntity(DatabaseEntityAliases.BRAND);

        return adapter;
    }

    /**
     * Builds the contact-person section with the same booth join and moderator queries as the
     * related-people section, returning null for entities other than booth and session.
     */
    private static CustomSimpleCursorAdapter getContactPersonSectionAdapter(Context context, String meglink) {
        DatabaseEntityAliases entity =  MeglinkUtils.getDatabaseEntityAliasFromMeglink(meglink);
        String uuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
        CustomSimpleCursorAdapter adapter = null;
        ListQueryProvider queryProvider = null;
        switch (entity) {
        case BOOTH:
            String query = DatabaseEntityAliases.BOOTH + "." + EntityColumns.UUID + " = " + sqlLiteral(uuid);
            adapter = relatedEntitySection(context, DatabaseEntityAliases.PERSON, query);
            queryProvider = adapter.getQueryProvider();
            queryProvider.join = " join " + DatabaseEntityAliases.BOOTH + "  on " + DatabaseEntityAliases.BOOTH + "."
                    + EntityColumns.CONTACT_PERSON + " = " + DatabaseEntityAliases.PERSON + "." + EntityColumns.UUID;
            break;
        case SESSION:
            query = DatabaseEntityAliases.MODERATOR + "." + EntityColumns.SESSIONUUID + " = " + sqlLiteral(uuid);
            adapter = relatedEntitySection(context, DatabaseEntityAliases.RELATED_MODERATORS, query);
            queryProvider = adapter.getQueryProvider();
            adapter.setDisplaySection(true, queryProvider.sectionColumnName);
            break;
        default:
            return null;
        }
        adapter.setDisplaySection(true, queryProvider.sectionColumnName);
        adapter.setQueryProvider(queryProvider);
        adapter.setDetailSectionEntity(DatabaseEntityAliases.PERSON);
        return adapter;
    }

    @SuppressWarnings("boxing")
    private static CustomSimpleCursorAdapter getRelatedProductsSectionAdapter(Context context) {
        // The cast requires the context to be a FragmentActivity; the dispatcher passes its
        // activity here, so that holds on this path.
        CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId((FragmentActivity) context, DatabaseEntityAliases.PRODUCT);
        adapter.setDetailSectionEntity(DatabaseEntityAliases.PRODUCT);
        return adapter;
    }

    /**
     * Empty from and to arrays mean no cursor column is bound to a view; the adapter gets its
     * content through the meglink argument.
     */
    static DescriptionInWebviewSectionAdapter getDescriptionInWebViewSectionAdapter(Context context, final String meglink) {
        int detailViewSectionDescription = R.layout.detail_view_section_description_item;
        DescriptionInWebviewSectionAdapter adapter = new DescriptionInWebviewSectionAdapter(context,
                detailViewSectionDescription, null, new String[] {}, new int[] {}, 0, meglink);
        return adapter;
    }

    public static DescriptionInTextViewSectionAdapter getDescriptionInTextViewSectionAdapter(Context context, final String meglink) {
        int detailViewSectionDescriptionTextview = R.layout.detail_view_section_description_textview_item;
        // The meglink itself sits in the from array, paired with txtDescription in the to array,
        // so that single view is the one mapped for this section.
        DescriptionInTextViewSectionAdapter adapter = new DescriptionInTextViewSectionAdapter(context,
                detailViewSectionDescriptionTextview, null, new String[] { meglink },
                new int[] { R.id.txtDescription }, 0, meglink);
        return adapter;
    }

    /**
     * Topics reuse the text-view description layout and the same meglink-to-txtDescription mapping
     * as the description section.
     */
    public static TopicsSectionAdapter getTopicsSectionAdapter(Context context, String meglink) {
        int detailViewSectionDescriptionTextview = R.layout.detail_view_section_description_textview_item;
        TopicsSectionAdapter adapter = new TopicsSectionAdapter(context, detailViewSectionDescriptionTextview,
                null, new String[] { meglink }, new int[] { R.id.txtDescription }, 0, meglink);
        return adapter;
    }

    public static NetworkingButtonsAdapter getNetworkingButtonsSection(Context context,
                                                                       View.OnClickListener networkingActionsListener) {
        // The caller's listener is passed into the adapter so the networking buttons report clicks
        // to the screen that owns them.
        int detailViewNetworkingButtons = R.layout.detail_view_section_networking_buttons;
        NetworkingButtonsAdapter adapter = new NetworkingButtonsAdapter(context, detailViewNetworkingButtons,
                networkingActionsListener, null, new String[] {}, new int[] {}, 0);
        return adapter;
    }

    public static StaticButtonsAdapter getStaticButtonsSection(Context context, String meglink,
                                                               View.OnClickListener staticActionsListener) {
        int detailViewNetworkingButtons = R.layout.detail_view_section_static_action_buttons;
        // The meglink is set after construction because this constructor takes only the listener
        // and empty mappings.
        StaticButtonsAdapter adapter = new StaticButtonsAdapter(context, detailViewNetworkingButtons,
                staticActionsListener, new String[] {}, new int[] {}, 0);
        adapter.setMeglink(meglink);
        return adapter;
    }

    public static NetworkingTagsAdapter getNetworkingTagsSectionAdapter(Context context, String meglink) {
        int detaiViewNetworkingTags = R.layout.detail_view_section_networking_tags;
        NetworkingTagsAdapter adapter = new NetworkingTagsAdapter(context, detaiViewNetworkingTags, null,
                new String[] { meglink }, new int[] {}, 0);
        return adapter;
    }

    /**
     * The adapter is created with layout 0 and empty mappings; its elements are chosen by the
     * entity type parsed from the meglink.
     */
    public static ContactDetailAdapter getContactDetailsSection(FragmentActivity activity, String meglink) {
        ContactDetailAdapter adapter = new ContactDetailAdapter(activity, 0, null, new String[] {}, new int[] {}, 0);
        DatabaseEntityAliases meglinkEntity = MeglinkUtils.getDatabaseEntityAliasFromMeglink(meglink);
        final String uuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
        final DatabaseEntityAliases entity = MeglinkUtils.getDatabaseEntityAliasFromMeglink(meglink);
        // A DetailViewActionListenerManager built for this entity and uuid supplies the click
        // listeners the contact rows use.
        DetailViewActionListenerManager manager = new DetailViewActionListenerManager(activity, entity, uuid);
        adapter.setOnClickListenersManager(manager);
        adapter.setMeglink(meglink);
        adapter.setContactDetailElements(meglinkEntity);
        return adapter;
    }

    /**
     * The rating adapter gets the uuid and entity parsed from the meglink, so ratings are bound to
     * the shown record.
     */
    public static RatingDetailAdapter getRatingSection(FragmentActivity activity, String meglink) {
        final String uuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
        final DatabaseEntityAliases entity = MeglinkUtils.getDatabaseEntityAliasFromMeglink(meglink);
        RatingDetailAdapter adapter = new RatingDetailAdapter(activity, new String[] {}, new int[] {}, 0, uuid, entity);
        return adapter;
    }
    /**
     * Short form used inside the package: default layout without margins and no action bar
     * callbacks.
     */
    static ImageTitleSectionAdapter getImageTitleSection(Context context, final String meglink) {
        return getImageTitleSection(context, meglink, false, null);
    }

	public static ImageTitleSectionAdapter getImageTitleSection(Context context, final String meglink,
			boolean withMargins, ActionBarCallbacks callbacks) {
        // withMargins only picks the layout, profile header with margins versus the plain
        // image-title item; the column mapping below is independent of it.
        int detailViewImageTitleLayout = withMargins ? R.layout.profile_header_view_with_margins : R.layout.detail_view_image_title_section_item;
        String[] from = new String[] {};
        int[] to = new int[] {};
        DatabaseEntityAliases entity = MeglinkUtils.getDatabaseEntityAliasFromMeglink(meglink);
        // from and to are parallel arrays, so column i fills view i; for PERSON the four columns
        // fill image, title and the two bottom title lines.
        switch (entity) {
        case MORE_TAB:
            from = new String[] { EntityColumns.MORE_TAB.VALUE, EntityColumns.TITLE };
            to = new int[] { R.id.image, R.id.title };
            break;
        case BOOTH:
        case PRODUCT:
            from = new String[] { EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL, EntityColumns.TITLE };
            to = new int[] { R.id.image, R.id.title };
            break;
        case SESSION:
            from = new String[] { EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL, EntityColumns.TITLE };
            to = new int[] { R.id.image, R.id.title };
            break;
        case PERSON:
            from = new String[] { EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL, EntityColumns.FULL_NAME,
                    EntityColumns.POSITION, EntityColumns.COMPANY };
            to = new int[] { R.id.image, R.id.title, R.id.title_bottom11, R.id.title_bottom12 };
            break;
        case LOCATION:
            from = new String[] { EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL, EntityColumns.DETAIL_TITLE };
            to = new int[] { R.id.image, R.id.title };
            break;
        // Attendees use literal upper-case column names and map them onto the profile header views
        // rather than the title views.
        case ATTENDEES:
            from = new String[] { "DETAIL_IMAGE_URL", 
            		"FIRST_NAME", "LAST_NAME", "POSITION",
                    "COMPANY" };
            to = new int[] { R.id.image, R.id.profile_header_first_name, R.id.profile_header_last_name, R.id.profile_header_position, R.id.profile_header_company_text };
            break;

        }
        // Entities without a case keep empty arrays, so no column is bound and the adapter has
        // only the entity and meglink to work with.
        ImageTitleSectionAdapter adapter = new ImageTitleSectionAdapter(context, detailViewImageTitleLayout, null, from, to, 0,
				callbacks, meglink);
        adapter.setEntity(entity);
        return adapter;
    }

    /**
     * Binds one image view, reading the detail image URL column for most entities.
     */
    static ImageSectionAdapter getImageSection(Context context, final String meglink) {
        int detailViewImageLayout = R.layout.detail_view_image_section_item;
        DatabaseEntityAliases entity = MeglinkUtils.getDatabaseEntityAliasFromMeglink(meglink);
        String[] from = new String[] { EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL };
        String moreTabEntityName = DatabaseEntityAliases.MORE_TAB.name();
        // For the more-tab entity, the image comes from the MORE_TAB value column instead, matched
        // by enum name ignoring case; a null entity throws here.
        if (entity.name().equalsIgnoreCase(moreTabEntityName)) {
            from = new String[] { EntityColumns.MORE_TAB.VALUE };
        }
        int[] to = new int[] { R.id.image };
        ImageSectionAdapter adapter = new ImageSectionAdapter(context, detailViewImageLayout, null, from, to, 0);
        adapter.setMeglink(meglink);
        return adapter;
    }

    /**
     * Chooses the title layout and the title column for the resolved entity type.
     */
    static TitleSectionAdapter getTitleSection(Context context, final String meglink) {
        String[] from = new String[] {};
        int[] to = new int[] { };;

        int detailViewSectionLayout = R.layout.detail_view_title_section_common_item;
        DatabaseEntityAliases entityAlias = MeglinkUtils.getDatabaseEntityAliasFromMeglink(meglink);
        // resolveEntity maps the meglink's alias to the entity the switch handles, so alias
        // variants share the case of their base entity.
        switch (DatabaseEntityHelper.resolveEntity(entityAlias)) {
        case MORE_TAB:
        case BOOTH:
        case PRODUCT:
            detailViewSectionLayout = R.layout.detail_view_title_section_common_item;
            from = new String[] { EntityColumns.TITLE };
            to = new int[] { R.id.title };
            break;
        case LOCATION:
            detailViewSectionLayout = R.layout.detail_view_title_section_common_item;
            from = new String[] { EntityColumns.DETAIL_TITLE };
            to = new int[] { R.id.title };
            break;
        // Sessions are the only case with their own title layout; other cases keep the common
        // layout, and unhandled entities also keep empty mappings.
        case SESSION:
            detailViewSectionLayout = R.layout.detail_view_section_session_title_item;
            from = new String[] { EntityColumns.TITLE };
            to = new int[] { R.id.title };
            break;
        }
        TitleSectionAdapter adapter = new TitleSectionAdapter(context, detailViewSectionLayout, null, from, to, 0);
        adapter.setMeglink(meglink);
        return adapter;
    }

    /**
     * The share section is a single button on a blank layout with no column mapping; the meglink
     * tells it what to share.
     */
    static SingleButtonAdapter getShareSection(Context context, final String meglink) {
        String[] from = new String[] {};
        int[] to = new int[] {};
        int detailViewShareLayout = R.layout.detail_view_section_blank_item;
        SingleButtonAdapter adapter = new SingleButtonAdapter(context, detailViewShareLayout, null, from, to, 0);
        adapter.setMeglink(meglink);
        return adapter;
    }

    /**
     * Notes are read and stored through the shared NotesManager instance, keyed by the entity type
     * and uuid from the meglink.
     */
    public static NoteSectionAdapter getNoteSection(Context context, final String meglink) {
        NotesManager notesManager = NotesManager.getInstance(context);
        DatabaseEntityAliases entity = MeglinkUtils.getDatabaseEntityAliasFromMeglink(meglink);
        String uuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
        NoteSectionAdapter adapter = new NoteSectionAdapter(context, notesManager, uuid, entity);
        adapter.setMeglink(meglink);
        return adapter;
    }

    public static SurveySectionAdapter getSurveySection(FragmentActivity activity, String surveyUuid, String meglink) {
    	// The adapter gets both the app's default survey uuid and the uuid passed in, plus the
    	// meglink.
    	SurveySectionAdapter adapter = new SurveySectionAdapter(activity, Utils.getDefaultSurveyUUID(activity), surveyUuid, meglink);
    	return adapter;
	}

    @SuppressWarnings("boxing")
    static SessionInfoSectionAdapter getSessionInfoSection(Context context, final String meglink) {
    
        String[] from = new String[] {};
        int[] to = new int[] {};
        
        // layout is taken from the app's detail view style
    	int detailViewSessionInfoLayout = StylesAndThemesUtils.getStyleableResourceId(context, R.styleable.MEGAppDetail,
    			R.styleable.MEGAppDetail_detailViewSessionInfoLayout);
     	
     	// The layout id comes from the theme attribute resolved above, so a different theme can
     	// swap the session info layout without changes here.
     	SessionInfoSectionAdapter adapter = new SessionInfoSectionAdapter(context, detailViewSessionInfoLayout, null, from, to,
                0);
        adapter.setMeglink(meglink);
        return adapter;
    }
    
    /**
     * The feed header adapter needs only a context; it takes no meglink or column mapping.
     */
    static FeedEntryAdapter getFeedHeaderSection(Context context) {
        return new FeedEntryAdapter(context);
    }
    
    /**
     * Backs the survey key of the dispatcher with a buttons section rather than a survey adapter.
     */
    private static MegCursorAdapter getSurveySectionAdapter(Context context) {
    	int detailViewButtonsAdapterLayout = R.layout.detail_view_buttons_section_item;
        String[] from = {};
        int[] to = {};
    	ButtonsAdapter buttonsAdapter = new ButtonsAdapter(context, detailViewButtonsAdapterLayout, null, from, to, 0);
    	// The buttons come from three link columns, survey, question and voting, passed in that
    	// order.
    	buttonsAdapter.setEntityColumnsForButtonsSection(new ArrayList<String>(Arrays.asList(EntityColumns.SURVEY_LINK,
    			EntityColumns.QUESTION_LINK, EntityColumns.VOTING_LINK)));
    	return buttonsAdapter;
	}
  
    @SuppressWarnings("boxing")
    private static CustomSimpleCursorAdapter relatedEntitySection(Context context, DatabaseEntityAliases entity, String query) {
        // The cast throws ClassCastException if the context is not a FragmentActivity, so every
        // caller must pass an activity.
        CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId((FragmentActivity) context, entity);
        adapter.setIsInDetailView(true);
        // The query is always overwritten, even with null, so callers passing null get whatever
        // filtering the base provider applies to a null query.
        adapter.getQueryProvider().query = query;
        // The sort order comes from DatabaseEntityHelper for the listed entity, not for the entity
        // whose detail screen is shown.
        adapter.getQueryProvider().sortOrder = DatabaseEntityHelper.getSortOrder(entity);
        return adapter;
    }
    
    private static CustomSimpleCursorAdapter getFeedEnclosuresSectionAdapter(FragmentActivity activity) {
        return null;
    }

    /**
     * sqlEscapeString wraps the text in single quotes and doubles every quote inside it;
     * String.valueOf turns a null uuid into the text null, so the result is 'null' rather than an
     * exception.
     */
    private static String sqlLiteral(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }
    
    /**
     * Section keys that detail configurations use to name sections. The dispatcher above matches
     * eleven of them, ignoring case, and returns null for the rest.
     */
    public interface DetailViewSections {
        public static final String RELATED_PRODUCTS = "related_products";
        public static final String CONTACT_PERSON = "contact_person";
        public static final String BRANDS = "brands";
        public static final String RELATED_DOCUMENTS = "related_documents";
        public static final String RELATED_CATEGORIES = "related_categories";
        public static final String RELATED_COMPANIES = "related_companies";
        public static final String RELATED_SESSIONS = "related_sessions";
        public static final String RELATED_PEOPLE = "related_people";
        public static final String DESCRIPTION = "description";
        public static final String STATIC_BUTTONS = "static_buttons";
        public static final String KM_DOZENT = "km_dozent";
        public static final String KM_ART = "km_art";
        public static final String KM_THEMENSCHWERPUNKT = "km_themenschwerpunkt";
        public static final String TOPICS = "topics";
        public static final String NETWORKING_BUTTONS = "NetworkingButtons";
        public static final String TAGS = "Tags";
        public static final String ABOUT_ME = "AboutMe";
        public static final String ABOUT_MY_COMPANY = "AboutMyCompany";
        public static final String RATE_ME = "rate_me";
        public static final String CONTACT_DETAILS = "contact_details";
        public static final String ATTENDEE_CONTACT_DETAILS = "AttendeeContactDetails";
        public static final String IMAGE_AND_TITLE = "ImageAndTitle";
        public static final String IMAGE_TITLE = "image_title";
        public static final String IMAGE = "image";
        public static final String TITLE = "title";
        public static final String SHARE = "share";
        public static final String NOTE = "note";
        public static final String SURVEY_SECTION = "survey";
		public static final String LOCATIONS = "locations";
        public static final String FEED_HEADER = "feed_header";
        public static final String FEED_ENCLOSURES = "feed_enclosures";
		public static final String KM_HEADER = "header";
        public static final String SESSION_INFO = "session_info";
        public static final String PORTRAIT = "portrait";
    }
    
}
