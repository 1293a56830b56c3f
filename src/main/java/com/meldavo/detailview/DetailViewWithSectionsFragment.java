/*
 * Shows one database entity, named by a meglink, as an expandable list where each group is a
 * section adapter. When the view is created, the list of section names for the entity's alias is
 * built, and static sections are inserted at fixed indices. On every resume, one loader fetches
 * the entity's own row, and each cursor-backed section gets a loader whose id is its index in that
 * list. In onLoadFinished that index becomes the group position of the new adapter. Static
 * sections such as share, note, static_buttons and rate_me are added directly without a query. The
 * entity row feeds contact details, content values and rate-me visibility into the shared listener
 * manager and rating adapter.
 */
package com.meldavo.detailview;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.adapters.ContactDetailAdapter;
import com.meldavo.adapters.DetailViewAdapter;
import com.meldavo.adapters.DetailViewWrapperExpandableListAdapter;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.adapters.RatingDetailAdapter;
import com.meldavo.database.ContactDetail;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.detailview.sections.DescriptionInTextViewSectionAdapter;
import com.meldavo.detailview.sections.DescriptionInWebviewSectionAdapter;
import com.meldavo.detailview.sections.FeedEntryAdapter;
import com.meldavo.detailview.sections.ImageSectionAdapter;
import com.meldavo.detailview.sections.ImageTitleSectionAdapter;
import com.meldavo.detailview.sections.NoteSectionAdapter;
import com.meldavo.detailview.sections.PortraitAdapter;
import com.meldavo.detailview.sections.SessionInfoSectionAdapter;
import com.meldavo.detailview.sections.SingleButtonAdapter;
import com.meldavo.detailview.sections.StaticButtonsAdapter;
import com.meldavo.detailview.sections.TitleSectionAdapter;
import com.meldavo.detailview.sections.TopicsSectionAdapter;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.listview.ListQueryProvider;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.utils.DateTimeUtils;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.MeglinkUtils;
import com.meldavo.utils.StylesAndThemesUtils;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

public class DetailViewWithSectionsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnChildClickListener{

	/**
	 * Loader id for the entity's own row. Section loaders use their list index as the id, so the
	 * two only stay apart while the section list has fewer than 1001 entries.
	 */
	int LOAD_CURSOR_VALUES_FOR_ENTITY = 1000;
    /**
     * Custom expandable list that also takes the ads title bar listener and the activity context
     * in onCreateView.
     */
    DetailViewFloatingGroupExpandableListView listView;

    /**
     * Source of uuid and alias. The same meglink is also passed to every section adapter and to
     * the section query factory.
     */
    String meglink;
	String uuid;
    private ContentValues contentValues;
    /**
     * Filled by setContactDetails once the entity row has loaded, and shared with
     * onClickListenersManager.
     */
    ContactDetail contactDetails = null;
    /**
     * Entity type. It picks the section list, the entity query and the title, and onStart and
     * saveInstanceState call name() on it, so it must not be null by then.
     */
    DatabaseEntityHelper.DatabaseEntityAliases alias;
    int locationCount = 0;

    /**
     * Shared by every section adapter and by onChildClick. It is given the content values and
     * contact details after the entity row loads.
     */
    DetailViewActionListenerManager onClickListenersManager;
    private String title;
    /**
     * Set to the note adapter whenever a note section is built, so scrollToNoteListener can
     * forward clicks to the latest one.
     */
    private View.OnClickListener onNoteClickListener;
    private Cursor locationCursor;

    /**
     * Kept so setRateMeVisibility can update the rating section whether it was built before or
     * after the entity row arrived.
     */
    RatingDetailAdapter ratingDetailAdapter;
    int noteSectionPosition = 0;
    DetailViewAdapter detailViewAdapter;
    /**
     * Ordered section names. An entry's index is both its loader id and the group position passed
     * to addGroup.
     */
    List<String> detailViewSectionTitlesList;
    DetailViewWrapperExpandableListAdapter wrapperAdapter;

    /**
     * The title and topics sections are skipped in onLoadFinished when these flags are false. The
     * setters must run before the loaders finish.
     */
    boolean titleShown = true;
    boolean topicsShown = true;
    /**
     * Starts hidden and is recalculated from the entity's end time each time the entity row loads.
     */
    boolean rateMeShown = false;

    /**
     * Only read in onCreate, so setDrawerIndicatorVisibility has to be called before the fragment
     * is created.
     */
    boolean isDrawerIndicatorVisibile = false;

    /**
     * Always true in the code shown, so groups cannot be collapsed and onGroupClick is never
     * registered as a listener.
     */
    private boolean isCollapseDisabled = true;

    /**
     * No-argument constructor for framework re-creation. The meglink, uuid and alias stay null
     * until restoreInstanceState fills them from the saved bundle.
     */
    public DetailViewWithSectionsFragment() {
        super();
    }

    /**
     * Extracts the uuid and the entity alias from the meglink.
     */
    public DetailViewWithSectionsFragment(String meglink) {
        this.meglink = meglink;
        this.uuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
        this.alias = MeglinkUtils.getDatabaseEntityAliasFromMeglink(meglink);
    }

    public static DetailViewWithSectionsFragment getInstance(String meglink) {
        DetailViewWithSectionsFragment newFragment = new DetailViewWithSectionsFragment(meglink);
        newFragment.uuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
        newFragment.alias = MeglinkUtils.getDatabaseEntityAliasFromMeglink(meglink);
        return newFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureDrawerIndicatorVisibility(isDrawerIndicatorVisibile);
    }

    @Override
    public void onStart() {
        super.onStart();
        LoggingUtils.logViewInGA("Detail view (" + alias.name() + "):" + uuid);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so no container layout params apply to the root
        // view.
        View view = View.inflate(getActivity(), R.layout.detail_view_fragment, null);

        onClickListenersManager = new DetailViewActionListenerManager(getActivity(), alias, uuid);
        // The section list is taken for the alias and then changed in place by addStaticSections,
        // so the returned list must accept insertions.
        detailViewSectionTitlesList = DetailViewSectionManager.getDetailViewSectionTitlesList(alias);
        addStaticSections();
        detailViewAdapter = new DetailViewAdapter(getActivity());
        detailViewAdapter.setOnClickListenersManager(onClickListenersManager);
        // The list sees detailViewAdapter only through this wrapper, so groups added to
        // detailViewAdapter appear in the list after notifyDataSetChanged.
        wrapperAdapter = new DetailViewWrapperExpandableListAdapter(detailViewAdapter);
        listView = (DetailViewFloatingGroupExpandableListView) view.findViewById(R.id.detail_view_list);
        // A zero cache color hint turns off the solid scrolling cache background of the list.
        listView.setCacheColorHint(0);
        listView.setAdapter(wrapperAdapter);
        listView.setFastScrollEnabled(true);
        listView.setOnChildClickListener(this);
        
        // With collapsing disabled, the group indicator is removed and group clicks fall back to
        // the list's default handling. Otherwise a tinted indicator is shown and onGroupClick
        // toggles groups.
        if (isCollapseDisabled) {
	        listView.setGroupIndicator(null);
	        listView.setOnGroupClickListener(null);
        } else {
        	listView.setGroupIndicator(StylesAndThemesUtils.getDrawableWithColorFilling(getContext(), R.drawable.detail_view_group_indicator_selector, CurrentEventConfigurationProvider.getEventPrimaryColor()));
        	listView.setOnGroupClickListener(this);
        }
        listView.setOnAdsTitleBarListener(getAdsTitleBarListener());
        listView.setContext(getActivity());
        return view;
    }
    
    @Override
	public void onResume() {
		super.onResume();
        // restartLoader rather than initLoader, so the entity row is queried again on every resume
        // and setContentValues sees current data.
        getLoaderManager().restartLoader(LOAD_CURSOR_VALUES_FOR_ENTITY, null, this);
        // Rebuilds every section from scratch on each resume, because startLoadersForSections
        // first clears all child adapters.
        startLoadersForSections();
        registerBroadcastReceivers();
        // Uses the title stored by setTitle, which has already been passed through
        // getTitleForEntity once.
        getActivity().setTitle(MeglinkUtils.getTitleForEntity(alias, this.title));
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterBroadcastReceivers();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		//the id param is the position in the adapter of each section
		if (id == LOAD_CURSOR_VALUES_FOR_ENTITY) {
	        // Queries the first row of the alias's table whose UUID column matches uuid. It
	        // becomes the entity row handled in onLoadFinished.
	        return DBQueriesProvider.getFirstRowQueryForEntity(getActivity(),
                    alias,
                    EntityColumns.UUID,
                    uuid,
                    true).toCursorLoader(getActivity());
		} else {
			// Any id other than the entity one is an index into detailViewSectionTitlesList, as
			// set in startLoadersForSections.
			String section = detailViewSectionTitlesList.get(id);
			// Contact details come from their own query for this uuid and alias instead of the
			// section query factory.
			if (section.equalsIgnoreCase("contact_details")) {
				return ContactDetail.getContactDetailDBQueryForEntity(getActivity(), uuid, alias).toCursorLoader(getActivity());
			}
			ListQueryProvider sectionQueryProvider = DetailViewSectionQueryFactory.getQueryForDetailViewSection(getActivity(), section, meglink);
		
	        // When the factory has no query for a section, this method returns null and the
	        // section gets no cursor.
	        if (sectionQueryProvider != null) {
                return DBQueriesProvider.getQueryForListQueryProvider(getActivity(),
                                sectionQueryProvider, null, null).toCursorLoader(getActivity());
	        }

		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Empty or null cursors add no section, but the sections already present are still
		// expanded and the options menu is still invalidated below.
		if (cursor != null && cursor.getCount() > 0) {
			int id = loader.getId();
			if (id == LOAD_CURSOR_VALUES_FOR_ENTITY) {
				// Only the first row is used. From it the content values and contact details are
				// built, and rate-me visibility is decided.
				if (cursor.moveToFirst()) {
					setContentValues(cursor);
					setContactDetails();
					setRateMeVisibility(cursor);
				}
			} else {
				try {
					String section = detailViewSectionTitlesList.get(id);
					// The display title is looked up by localization key. For example, the section
					// "description" looks up "tab_title_description".
					String sectionTitle = LocalizationManager.getString("tab_title_" + section);
					if (section.equalsIgnoreCase("image_title")) {
						addImageTitleSectionAdapterInDetailViewAdapter(cursor, section, id, sectionTitle);
					} else if (section.equalsIgnoreCase("image")) {
						addImageSectionAdapterInDetailViewAdapter(cursor, section, id, sectionTitle);
					} else if (section.equalsIgnoreCase("topics") && topicsShown) {
						addTopicsSectionAdapterInDetailViewAdapter(cursor, section, id, sectionTitle);
					} else if (section.equalsIgnoreCase("title") && titleShown) {
						addTitleSectionAdapterInDetailViewAdapter(cursor, section, id, sectionTitle);
					} else if (section.equalsIgnoreCase("header") && titleShown) {
						addImageTitleSectionAdapterInDetailViewAdapter(cursor, section, id, sectionTitle);
					} else if (section.equalsIgnoreCase("session_info")) {
						addSessionInfoSectionAdapterInDetailViewAdapter(cursor, section, id, sectionTitle);
					} else if (section.equalsIgnoreCase("description")) {
						// An event-wide setting chooses whether the description is shown in a
						// WebView or a TextView.
						if (CurrentEventConfigurationProvider.isShowDescriptionInWebviewEnabled()) {
							addDescriptionInWebviewSectionAdapterInDetailViewAdapter(cursor, section, id, sectionTitle);
						} else {
							addDescriptionInTextViewSectionAdapterInDetailViewAdapter(cursor, section, id, sectionTitle);
						}
					} else if (section.equalsIgnoreCase("contact_details")) {
						addContactDetailsSectionAdapterInDetailViewAdapter(cursor, section, id, sectionTitle);
					} else if (section.equalsIgnoreCase("feed_header")) {
						addFeedHeaderSection(cursor, section, id);
					} else if (section.equalsIgnoreCase("portrait")) {
						addPortraitSection(cursor, section, id, sectionTitle);
					} else if (section.equalsIgnoreCase("km_dozent")) {
						addKMDozentSectionAdapterInDetailViewAdapter(cursor, section, id, sectionTitle);
					} else if (section.equalsIgnoreCase("km_art")) {
						addKMArtSectionAdapterInDetailViewAdapter(cursor, section, id, sectionTitle);
					} else if (section.equalsIgnoreCase("km_themenschwerpunkt")) {
						addKMThemenschwerpunktSectionAdapterInDetailViewAdapter(cursor, section, id, sectionTitle);
					} else if (section.equalsIgnoreCase("note")) {
						addNoteSectionAdapterInDetailViewAdapter(sectionTitle, id, LocalizationManager.getString("tab_title_note"));
					} else if (section.equalsIgnoreCase("rate_me")) {
						addRatingSectionAdapterInDetailViewAdapter(sectionTitle, id, "rate_me");
					} else {
						// Any other section name gets the factory's generic cursor adapter. Only
						// feed_enclosures swaps its title for the related-documents one.
						addSimpleCursorSectionAdapterInDetailViewAdapter(cursor, section, id, section.equalsIgnoreCase("feed_enclosures") ? LocalizationManager.getString("tab_title_related_documents") : sectionTitle);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
        // Runs after every load, so groups added by any loader end up expanded, including the
        // static ones added earlier.
        expandSections();
		getActivity().supportInvalidateOptionsMenu();
	}

    @Override
    public boolean onGroupClick( ExpandableListView parent, View v, int groupPosition, long id ) {
        if (!isCollapseDisabled) {
            if ( parent.isGroupExpanded( groupPosition ) ) {
                parent.collapseGroup( groupPosition );
            } else {
                parent.expandGroup( groupPosition );
            }
            return true;
        } else {
            return true;
        }
    }

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
			long id) {
        // The group position maps straight to a child adapter of detailViewAdapter, which the
        // listener manager uses to resolve the clicked row.
        MegCursorAdapter adapter = detailViewAdapter.getGroup(groupPosition);
        return onClickListenersManager.onListChildClickListener(adapter, childPosition);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	
	/**
	 * Stores the title already passed through getTitleForEntity for this alias. The title and
	 * image-title adapters only get it if this runs before their loaders finish.
	 */
	@Override
	public void setTitle(String title) {
		this.title = MeglinkUtils.getTitleForEntity(alias, title);
	}
	
	public String getUuid() {
		return uuid;
	}
		
	public void setTitleShown(boolean visible) {
		this.titleShown = visible;
	}
	
	public void setTopicsShown(boolean visible) {
		this.topicsShown = visible;
	}
	
	public void setDrawerIndicatorVisibility(boolean visibile) {
		this.isDrawerIndicatorVisibile = visibile;
	}

    private void setContactDetails() {
		// Contact details are only fetched for a non-empty uuid. Otherwise the previous value
		// stays, which may be null.
		if (!TextUtils.isEmpty(uuid)) {
			contactDetails = ContactDetail.getContactDetailsForEntity(getActivity(), uuid, alias);
            onClickListenersManager.setContactDetails(contactDetails);
		}
	}

	private void setContentValues(Cursor cursor) {
		// A new ContentValues is built on each load, so the manager never holds values from an
		// earlier row.
		contentValues = new ContentValues();
		DatabaseUtils.copyCursorToContentValues(cursor, contentValues);
        onClickListenersManager.setContentValues(contentValues);
	}
	
	private void setRateMeVisibility(Cursor cursor) {
		// getColumnIndex returns -1 when the entity has no end-time column. Such entities always
		// show the rating section.
		int endTimePosition = cursor.getColumnIndex(EntityColumns.SESSION.END_TIME_EPOCH);
		if (endTimePosition > -1) {
			String endTime = cursor.getString(endTimePosition);
			// An empty end time leaves rateMeShown unchanged. Otherwise rating is shown only once
			// the end time has passed. For example, an end time one hour ago gives a smaller epoch
			// than now, so the value is true.
			if (!TextUtils.isEmpty(endTime)) {
				Calendar endTimeCalendar = DateTimeUtils.parseDatabaseTimeToCalendar(endTime);
				rateMeShown = endTimeCalendar.getTime().getTime() < System.currentTimeMillis();
			}
		} else {
			rateMeShown = true;
		}
		// The rating adapter exists only if the rate_me section was already built. If it was not,
		// addRatingSectionAdapterInDetailViewAdapter picks up rateMeShown later.
		if (ratingDetailAdapter != null) {
			ratingDetailAdapter.setShowRate(rateMeShown);
		}
		if (ratingDetailAdapter != null) {
			ratingDetailAdapter.notifyDataSetChanged();
		}
	}

	private void addStaticSections() {
		// The map is a LinkedHashMap, so sections are inserted in the order they were put into it,
		// and each insert shifts later entries.
		LinkedHashMap<String, Integer> staticSectionsMap = DetailViewSectionManager.getDetailViewStaticSectionTitlesList(alias);
        for (String staticSection : staticSectionsMap.keySet()) {
            Integer positionInDetailView = staticSectionsMap.get(staticSection);
            // Sections already in the list are left at their existing index. For example, [title,
            // description] with {share: 1} becomes [title, share, description].
            if (!detailViewSectionTitlesList.contains(staticSection)) {
                // add(index, ...) throws IndexOutOfBoundsException when the index is past the
                // current list size, which aborts view creation.
                detailViewSectionTitlesList.add(positionInDetailView, staticSection);
            }
        }
	}
	
	private void startLoadersForSections() {
        // Clearing first keeps repeated calls from onResume and updateFragment from stacking
        // duplicate groups.
        detailViewAdapter.clearAllChildAdapters();
		if (detailViewSectionTitlesList != null) {
			for (String sectionTitle : detailViewSectionTitlesList) {
				try {
					// indexOf returns the first match, so two equal names would share one position
					// and one loader id.
					int sectionPosition = detailViewSectionTitlesList.indexOf(sectionTitle);
					// These static sections need no query and are added at once. Every other name
					// starts a loader that ends in onLoadFinished.
					switch (sectionTitle) {
						case "share":
							addShareSectionAdapterInDetailViewAdapter(sectionTitle, sectionPosition, LocalizationManager.getString("tab_title_share"));
							break;
						case "note":
							addNoteSectionAdapterInDetailViewAdapter(sectionTitle, sectionPosition,LocalizationManager.getString("tab_title_note"));
							break;
                        case "static_buttons":
                            // The static buttons get scrollToNoteListener, so one of their buttons
                            // can jump to the note section.
                            addStaticButtonsSectionAdapterInDetailViewAdapter(sectionTitle, sectionPosition, LocalizationManager.getString("tab_title_actions"), scrollToNoteListener);
                            break;
						case "rate_me":
							addRatingSectionAdapterInDetailViewAdapter(sectionTitle, sectionPosition, "rate_me");
							break;
						default:
							// restartLoader rather than initLoader, so each section re-queries and
							// is re-added after the adapters were cleared.
							getLoaderManager().restartLoader(sectionPosition, null, this);
							break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

    private void expandSections() {
        // Expands every group currently in detailViewAdapter, so sections appear open even though
        // they cannot be collapsed.
        for (int i = 0; i < detailViewAdapter.getGroupCount(); i++) {
            listView.expandGroup(i);
        }
    }
	
	@Override
	public void updateFragment() {
		// When the meglink can still be reached, all sections reload. When it cannot, this
		// fragment is popped, but only if the top fragment in the container is a detail view.
		if (DatabaseUtils.isMeglinkAccessible(getActivity(), meglink)) {
			try {
				startLoadersForSections();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
            BaseFragment lastFragment = ((BaseFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_container));
            if (lastFragment instanceof DetailViewWithSectionsFragment) {
                FragmentUtils.removeLastFragmentFromStack(getActivity());
            }
		}
	}

    View.OnClickListener scrollToNoteListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (listView != null) {
                // Moves the list selection to its last row, then forwards the click to the note
                // adapter stored when the note section was built.
                listView.setSelection(listView.getCount() - 1);
            }
            if (onNoteClickListener != null) {
                onNoteClickListener.onClick(v);
            }

        }
    };

	private void addRatingSectionAdapterInDetailViewAdapter(String section, int position, String sectionTitle) {
		// The built adapter is kept in ratingDetailAdapter so later entity loads can update
		// whether it shows rating.
		ratingDetailAdapter = DetailViewSectionAdapterFactory.getRatingSection(getActivity(), meglink);
		ratingDetailAdapter.setDetailSectionTitle(sectionTitle);
		ratingDetailAdapter.setDetailSection(section);
		ratingDetailAdapter.setMeglink(meglink);
		// Uses whatever rateMeShown holds now. If the entity row has not loaded yet, this is the
		// initial false, and setRateMeVisibility updates it later.
		ratingDetailAdapter.setShowRate(rateMeShown);
		detailViewAdapter.addGroup(position, ratingDetailAdapter);
		detailViewAdapter.notifyDataSetChanged();
	}

	private void addContactDetailsSectionAdapterInDetailViewAdapter(Cursor cursor, String section, int position, String sectionTitle) {
		ContactDetailAdapter contactDetailAdapter = DetailViewSectionAdapterFactory.getContactDetailsSection(getActivity(), meglink);
		// The adapter builds its contact rows from the loaded cursor for this alias, and is marked
		// as the contact-detail entity type, not the page's alias.
		contactDetailAdapter.initContactDetails(cursor, alias);
		contactDetailAdapter.setDetailSectionTitle(sectionTitle);
        contactDetailAdapter.setDetailSection(section);
        contactDetailAdapter.setMeglink(meglink);
        contactDetailAdapter.setDetailSectionEntity(DatabaseEntityHelper.DatabaseEntityAliases.CONTACT_DETAIL);
		detailViewAdapter.addGroup(position, contactDetailAdapter);
		detailViewAdapter.notifyDataSetChanged();
	}

	private void addDescriptionInWebviewSectionAdapterInDetailViewAdapter(Cursor cursor, String section, int position, String sectionTitle) {
		// Both description adapters are built for the DESCRIPTION column. The three km_ sections
		// reuse the TextView adapter with their own columns.
		DescriptionInWebviewSectionAdapter cardAdapter = DetailViewSectionAdapterFactory.getDescriptionInWebViewSectionAdapter(getActivity(), EntityColumns.DESCRIPTION);
		cardAdapter.swapCursor(cursor);
        cardAdapter.setDetailSectionTitle(sectionTitle);
        cardAdapter.setDetailSection(section);
        cardAdapter.setMeglink(meglink);
		detailViewAdapter.addGroup(position, cardAdapter);
		detailViewAdapter.notifyDataSetChanged();
	}
	
	private void addDescriptionInTextViewSectionAdapterInDetailViewAdapter(Cursor cursor, String section, int position, String sectionTitle) {
		DescriptionInTextViewSectionAdapter adapter = DetailViewSectionAdapterFactory.getDescriptionInTextViewSectionAdapter(getActivity(), EntityColumns.DESCRIPTION);
		adapter.swapCursor(cursor);
		adapter.setDetailSectionTitle(sectionTitle);
        adapter.setDetailSection(section);
        adapter.setMeglink(meglink);
		detailViewAdapter.addGroup(position, adapter);
		detailViewAdapter.notifyDataSetChanged();
	}

	private void addTitleSectionAdapterInDetailViewAdapter(Cursor cursor, String section, int position, String sectionTitle) {
		TitleSectionAdapter adapter = DetailViewSectionAdapterFactory.getTitleSection(getActivity(), meglink);
		adapter.swapCursor(cursor);
        // Gets the title stored by setTitle at the moment this section loads, which may be null if
        // setTitle was never called.
        adapter.setTitle(title);
        adapter.setDetailSectionTitle(sectionTitle);
        adapter.setDetailSection(section);
        adapter.setMeglink(meglink);
		detailViewAdapter.addGroup(position, adapter);
		detailViewAdapter.notifyDataSetChanged();
	}

    private void addStaticButtonsSectionAdapterInDetailViewAdapter(String section, int position, String sectionTitle, View.OnClickListener scrollToNoteListener) {
        StaticButtonsAdapter adapter = DetailViewSectionAdapterFactory.getStaticButtonsSection(getActivity(), meglink, scrollToNoteListener);
        adapter.setDetailSectionTitle(sectionTitle);
        adapter.setDetailSection(section);
        detailViewAdapter.addGroup(position, adapter);
    }

	private void addSessionInfoSectionAdapterInDetailViewAdapter(Cursor cursor, String section, int position, String sectionTitle) {
		SessionInfoSectionAdapter adapter = DetailViewSectionAdapterFactory.getSessionInfoSection(getActivity(), meglink);
		adapter.swapCursor(cursor);
		adapter.setDetailSectionTitle(sectionTitle);
		adapter.setDetailSection(section);
		adapter.setMeglink(meglink);
		detailViewAdapter.addGroup(position, adapter);
		detailViewAdapter.notifyDataSetChanged();
	}

	private void addImageSectionAdapterInDetailViewAdapter(Cursor cursor, String section, int position, String sectionTitle) {
		ImageSectionAdapter adapter = DetailViewSectionAdapterFactory.getImageSection(getActivity(), meglink);
		adapter.swapCursor(cursor);
		adapter.setDetailSectionTitle(sectionTitle);
        adapter.setDetailSection(section);
        adapter.setDetailSectionEntity(alias);
        adapter.setMeglink(meglink);
		detailViewAdapter.addGroup(position, adapter);
		detailViewAdapter.notifyDataSetChanged();
	}
	
	private void addTopicsSectionAdapterInDetailViewAdapter(Cursor cursor, String section, int position, String sectionTitle) {
		TopicsSectionAdapter adapter = DetailViewSectionAdapterFactory.getTopicsSectionAdapter(getActivity(), section);
        adapter.swapCursor(cursor);
        adapter.setDetailSectionTitle(sectionTitle);
        adapter.setDetailSection(section);
        adapter.setDetailSectionEntity(alias);
        adapter.setMeglink(meglink);
        detailViewAdapter.addGroup(position, adapter);
        detailViewAdapter.notifyDataSetChanged();
	}

	private void addImageTitleSectionAdapterInDetailViewAdapter(Cursor cursor, String section, int position, String sectionTitle){
		ImageTitleSectionAdapter adapter = DetailViewSectionAdapterFactory.getImageTitleSection(getActivity(), meglink);
		adapter.swapCursor(cursor);
        adapter.setTitle(title);
        adapter.setDetailSectionTitle(sectionTitle);
        adapter.setDetailSection(section);
        adapter.setDetailSectionEntity(alias);
        adapter.setMeglink(meglink);
		detailViewAdapter.addGroup(position, adapter);
		detailViewAdapter.notifyDataSetChanged();
	}
	
	private void addShareSectionAdapterInDetailViewAdapter(String section, int position, String sectionTitle) {
		SingleButtonAdapter shareSectionAdapter = DetailViewSectionAdapterFactory.getShareSection(getActivity(), meglink);
        shareSectionAdapter.setDetailSectionTitle(sectionTitle);
        shareSectionAdapter.setDetailSection(section);
        shareSectionAdapter.setMeglink(meglink);
        detailViewAdapter.addGroup(position, shareSectionAdapter);
        detailViewAdapter.notifyDataSetChanged();
	}

    private void addNoteSectionAdapterInDetailViewAdapter(String section, int position, String sectionTitle) {
        NoteSectionAdapter noteSectionAdapter = DetailViewSectionAdapterFactory.getNoteSection(getActivity(), meglink);
        noteSectionAdapter.setDetailSectionTitle(sectionTitle);
        noteSectionAdapter.setDetailSection(section);
        noteSectionAdapter.setMeglink(meglink);
        // Records the note's group position and keeps the adapter as the click listener
        // scrollToNoteListener forwards to.
        noteSectionPosition = position;
        onNoteClickListener = noteSectionAdapter;
        detailViewAdapter.addGroup(position, noteSectionAdapter);
        detailViewAdapter.notifyDataSetChanged();
    }
	
	private void addFeedHeaderSection(Cursor cursor, String section, int groupPosition) {
		FeedEntryAdapter adapter = DetailViewSectionAdapterFactory.getFeedHeaderSection(getActivity());
        adapter.swapCursor(cursor);
        // Feed header sections always act as the EVENT_NEWS entity type, whatever this page's
        // alias is.
        adapter.setDetailSectionEntity(DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS);
        adapter.setDetailSection(section);
        adapter.setMeglink(meglink);
        detailViewAdapter.addGroup(groupPosition, adapter);
        detailViewAdapter.notifyDataSetChanged();
	}
	
	private void addPortraitSection(Cursor cursor, String section, int position, String sectionTitle) {
		// Unlike the other sections, it is built directly with a reference to detailViewAdapter.
		// The group position returned by addGroup is then given back to it.
		PortraitAdapter adapter = new PortraitAdapter(getActivity(), detailViewAdapter);
        adapter.swapCursor(cursor);
        adapter.setDetailSectionTitle(sectionTitle);
        adapter.setDetailSection(section);
        adapter.setMeglink(meglink);
        int groupPosition = detailViewAdapter.addGroup(position, adapter);
        adapter.setGroupPosition(groupPosition);
        detailViewAdapter.notifyDataSetChanged();
	}

    private void addKMThemenschwerpunktSectionAdapterInDetailViewAdapter(Cursor cursor, String section, int position, String sectionTitle) {
        DescriptionInTextViewSectionAdapter adapter = DetailViewSectionAdapterFactory.getDescriptionInTextViewSectionAdapter(getActivity(), EntityColumns.KM_THEMENSCHWERPUNKT);
        adapter.swapCursor(cursor);
        adapter.setDetailSectionTitle(sectionTitle);
        adapter.setDetailSection(section);
        adapter.setMeglink(meglink);
        detailViewAdapter.addGroup(position, adapter);
        detailViewAdapter.notifyDataSetChanged();
    }

    private void addKMArtSectionAdapterInDetailViewAdapter(Cursor cursor, String section, int position, String sectionTitle) {
        DescriptionInTextViewSectionAdapter adapter = DetailViewSectionAdapterFactory.getDescriptionInTextViewSectionAdapter(getActivity(), EntityColumns.KM_ART);
        adapter.swapCursor(cursor);
        adapter.setDetailSectionTitle(sectionTitle);
        adapter.setDetailSection(section);
        adapter.setMeglink(meglink);
        detailViewAdapter.addGroup(position, adapter);
        detailViewAdapter.notifyDataSetChanged();
    }

    private void addKMDozentSectionAdapterInDetailViewAdapter(Cursor cursor, String section, int position, String sectionTitle) {
		DescriptionInTextViewSectionAdapter adapter = DetailViewSectionAdapterFactory.getDescriptionInTextViewSectionAdapter(getActivity(), EntityColumns.KM_DOZENT);
		adapter.swapCursor(cursor);
        adapter.setDetailSectionTitle(sectionTitle);
        adapter.setDetailSection(section);
        adapter.setMeglink(meglink);
		detailViewAdapter.addGroup(position, adapter);
		detailViewAdapter.notifyDataSetChanged();
	}

    private void addSimpleCursorSectionAdapterInDetailViewAdapter(Cursor cursor, String section, int position, String sectionTitle) {
    	// The factory may return null for an unknown section name. The section is then left out
    	// and the group count does not change.
    	MegCursorAdapter detailSectionAdapter = DetailViewSectionAdapterFactory.getDetailViewSectionAdapter(getActivity(), section, meglink);
    	if (detailSectionAdapter != null) {
    		// changeCursor is used here, while the other sections use swapCursor.
    		detailSectionAdapter.changeCursor(cursor);
    		detailSectionAdapter.setDetailSectionTitle(sectionTitle);
            detailSectionAdapter.setDetailSection(section);
            detailSectionAdapter.setQueryProvider(detailSectionAdapter.getQueryProvider());
    		detailSectionAdapter.setUuidFromMeglink(meglink);
    		detailViewAdapter.addGroup(position, detailSectionAdapter);
    		detailViewAdapter.notifyDataSetChanged();
    	}
	}

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reacts only when the updated package is android_i18n, reloading the sections so
			// localized titles and texts are fetched again.
			if (intent.getAction().equals("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED")) {
				String packageName = intent.getStringExtra("BROADCAST_PARAM_PACKAGE_NAME");
				if (packageName.equals("android_i18n")) {
					updateFragment();
				}
			}
		}
    	
    };

    private void registerBroadcastReceivers() {
		// Registered on each resume and unregistered in onDestroy.
		getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED"));
	}

    private void unregisterBroadcastReceivers() {
    	// Any failure to unregister is caught and logged, so onDestroy does not throw.
    	try {
    		if (broadcastReceiver != null) {
    			getActivity().unregisterReceiver(broadcastReceiver);
    		}
    	} catch (Exception e) {
			LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
		}
    }

    @Override
    public void saveInstanceState(Bundle outState) {
        // Saves meglink, the alias name and uuid, which is what restoreInstanceState needs to
        // rebuild the fragment without constructor arguments.
        outState.putString("meglink", meglink);
        outState.putString("alias", alias.name());
        outState.putString("uuid", uuid);
        super.saveInstanceState(outState);
    }

    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {
        super.restoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            meglink = savedInstanceState.getString("meglink");
            uuid = savedInstanceState.getString("uuid");
            // The alias is turned back from its saved name with resolveToDatabaseEntity, the
            // reverse of alias.name() in saveInstanceState.
            alias = DatabaseEntityHelper.resolveToDatabaseEntity(savedInstanceState.getString("alias"));
        }
    }
}
