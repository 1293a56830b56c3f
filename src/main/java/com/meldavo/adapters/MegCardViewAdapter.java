/*
 * Wraps a MegCursorAdapter as a single-row adapter whose one row is a card. The card holds an
 * ExpandableHeightListView that shows the cursor adapter's rows, plus an optional footer with a
 * left and a right button. The section string read from the cursor adapter drives the card: its
 * margins and background, whether a footer or a bottom shadow is appended, and which labels and
 * icons the footer buttons get. Both footer buttons carry the section as their view tag, so
 * onClick reads it back to pick the action to forward. Row taps and button taps go to the
 * DetailViewActionListenerManager, which must be set before the card is tapped.
 */
package com.meldavo.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.detailview.DetailViewActionListenerManager;
import com.meldavo.detailview.DetailViewSectionManager;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.favorites.NotesManager;
import com.meldavo.utils.MeglinkUtils;
import com.meldavo.widget.ExpandableHeightListView;
import com.meldavo.widget.MegTextView;

public class MegCardViewAdapter extends BaseAdapter implements android.widget.AdapterView.OnItemClickListener,
        View.OnClickListener {
    private Context context;
    private MegCursorAdapter cursorAdapter;
    /**
     * Must be set through setOnClickListenersManager before any tap reaches onItemClick or
     * onClick, because both call it directly.
     */
    private DetailViewActionListenerManager onClickListenersManager;

    public MegCardViewAdapter(Context context, MegCursorAdapter MegCursorAdapter) {
        this.context = context;
        this.cursorAdapter = MegCursorAdapter;
    }

    @Override
    public int getCount() {
        // Always one row, the whole card; the real rows come from the cursor adapter inside the
        // card's embedded list.
        return 1;
    }

    @Override
    public Object getItem(int position) {
        // There is no backing item, so the single row has no item and its id is 0.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ExpandableHeightListView cardViewList;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The card is built only when no view is recycled. A recycled convertView is returned as
        // is and keeps the layout, footer and adapter it was built with.
        if (convertView == null){
            convertView = inflater.inflate(R.layout.detail_view_card_layout, null);
            // The section is read once here, and every later layout and footer choice for this
            // card depends on it.
            String section = cursorAdapter.getDetailSection();

            // configure layout
            configureSectionLayout((ViewGroup) convertView.findViewById(R.id.card_view), section);

            // inflate footer
            cardViewList = (ExpandableHeightListView) convertView.findViewById(R.id.card_view_list);

            // The footer goes in as the first footer view, so it sits directly below the cursor
            // adapter's rows.
            if (DetailViewSectionManager.isCardViewFooterEnabled(section)) {
                cardViewList.addFooterView(getCardViewFooterView(section));
            }

            // add shadow in bottom when needed
            if ((!DetailViewSectionManager.isCardViewFooterEnabled(section) && !DetailViewSectionManager.isCardViewLayoutBottomShadowEnabled(section)) || section.equals("header")) {
                // Reached when the section has neither a footer nor a background with a bottom
                // shadow, or when it is "header". A header that also has a footer gets this shadow
                // after the footer, so the card still ends with a shadow.
                LayoutInflater layoutInflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                cardViewList.addFooterView(layoutInflater.inflate(R.layout.detail_view_related_bottom_shadow, null));
            }

            // populate list
            cardViewList.setAdapter(cursorAdapter);
            // Row taps go to onItemClick, which forwards the tapped position.
            cardViewList.setOnItemClickListener(this);
            cardViewList.setExpanded(true);
        }
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Forwards the position within the embedded list together with the cursor adapter, so the
        // manager can read the tapped row from it.
        onClickListenersManager.onListChildClickListener(getMegCursorAdapter(),position);
    }

    public MegCursorAdapter getMegCursorAdapter() {
        return cursorAdapter;
    }

    public void setOnClickListenersManager(DetailViewActionListenerManager onClickListenersManager) {
        this.onClickListenersManager = onClickListenersManager;
    }

    /**
     * Configure the layout margins and background according to the card view section from DetailViewSectionManager
     */
    private void configureSectionLayout(ViewGroup sectionLayout, String section) {
        // configure margins

        // special case for share and related sections
        if(section.equals("share")
                || section.equals("related_sessions")
                || section.equals("related_people")) {
            // Share and the two related sections pass 18 as the second argument, where every other
            // section passes 0; all sections pass 12 as the third.
            sectionLayout.setLayoutParams(DetailViewSectionManager.getCardViewLayoutParams(section,18,12));
        }
        else {
            sectionLayout.setLayoutParams(DetailViewSectionManager.getCardViewLayoutParams(section,0,12));
        }

        // configure background drawable
        if(DetailViewSectionManager.isCardViewLayoutBottomShadowEnabled(section)) {
            // A background is set only for sections whose bottom shadow is enabled: share gets the
            // no-header drawable, and every other such section gets the body drawable.
            Drawable bg = null;

            if(section.equals("share")) {
                bg = ContextCompat.getDrawable(context, R.drawable.km_detail_section_no_header_background);
            }
            else {
                bg = ContextCompat.getDrawable(context,R.drawable.km_detail_section_body_background);
            }

            sectionLayout.setBackgroundDrawable(bg);
        }
    }

    /**
     * Get the footer view for the given card view section
     */
    private View getCardViewFooterView(String section) {
        // The event's primary color tints both button labels and the right button's icon.
        int primaryColor = CurrentEventConfigurationProvider.getEventPrimaryColor();
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerView = inflater.inflate(
                R.layout.detail_view_card_footer, null, false);
        View leftButton = footerView.findViewById(R.id.detail_view_card_footer_left_button);
        View rightButton = footerView.findViewById(R.id.detail_view_card_footer_right_button);
        ImageView rightButonIcon = (ImageView) footerView.findViewById(R.id.right_button_icon);
        MegTextView leftButtonText = (MegTextView) leftButton.findViewById(R.id.left_button_text);
        MegTextView rightButtonText = (MegTextView) rightButton.findViewById(R.id.right_button_text);
        View footerDivider = footerView.findViewById(R.id.detail_view_card_footer_divider);

        leftButtonText.setTextColor(primaryColor);
        rightButtonText.setTextColor(primaryColor);

        // Looks up the icon inside the right button, the same id as rightButonIcon, and tints it
        // with the primary color.
        ImageView imageLeftButton = (ImageView) rightButton.findViewById(R.id.right_button_icon);
        imageLeftButton.setColorFilter(primaryColor);

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        // The section tag lets the shared onClick handler know which card's button was pressed.
        leftButton.setTag(section);
        rightButton.setTag(section);

        // A section without a case here gets the footer exactly as inflated. Each case makes its
        // own buttons visible and sets their icons and labels.
        switch(section) {
            case "header":
                DatabaseEntityAliases entity = cursorAdapter.getDetailSectionEntity();

                // A null entity, or one FavoritesManager rejects, gets no favorite button.
                if (isFavoritable(entity)) {
                    addFavoriteButton(leftButton, leftButtonText, entity);
                }

                // Booths and products also get the divider and a "locate" right button. onClick
                // handles it under the header case by showing the booth on the map.
                if(entity == DatabaseEntityAliases.BOOTH || entity == DatabaseEntityAliases.PRODUCT) {
                    footerDivider.setVisibility(View.VISIBLE);
                    rightButton.setVisibility(View.VISIBLE);
                    rightButtonText.setText(LocalizationManager.getString("detail_view_button_locate"));
                }

                // For favoritable entities other than booths, the left label's RIGHT_OF and
                // CENTER_IN_PARENT rules are set with -1. This value equals RelativeLayout.TRUE,
                // so the label is centered in its parent.
                if(isFavoritable(entity) && entity != DatabaseEntityAliases.BOOTH) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) leftButtonText.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.RIGHT_OF,-1);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                    leftButtonText.setLayoutParams(layoutParams);
                }
                break;
            case "share":
                rightButton.setVisibility(View.VISIBLE);
                rightButonIcon.setImageResource(R.drawable.we_share);
                rightButtonText.setText(LocalizationManager.getString("share"));
                break;
            case "session_info":
                rightButton.setVisibility(View.VISIBLE);
                rightButonIcon.setImageResource(R.drawable.we_add_calender);
                rightButtonText.setText(LocalizationManager.getString("add_to_calendar"));
                break;
            case "note":
                // The entity and uuid identify the object the note belongs to.
                DatabaseEntityAliases noteEntity = cursorAdapter.getDetailSectionEntity();

                String uuid = cursorAdapter.getUuid();
                // Shows "view note" when NotesManager already holds a note for this entity and
                // uuid, and "add a note" otherwise. The choice is made only when the footer is
                // built.
                if (NotesManager.getInstance(context).objectHasNote(noteEntity, uuid)) {
                    rightButonIcon.setImageResource(R.drawable.km_view_note_icon);
                    rightButtonText.setText(LocalizationManager.getString("view_note"));
                } else {
                    rightButonIcon.setImageResource(R.drawable.we_add_contact);
                    rightButtonText.setText(LocalizationManager.getString("add_a_note"));
                }

                rightButton.setVisibility(View.VISIBLE);
                break;
            case "contact_details":
                rightButton.setVisibility(View.VISIBLE);
                rightButonIcon.setImageResource(R.drawable.we_add_contact);
                rightButtonText.setText(LocalizationManager.getString("add_to_contacts"));
                break;
            case "locations":
                // The navigate button appears only for booth locations, and only when the current
                // event enables map navigation.
                if (cursorAdapter.getDetailSectionEntity() == DatabaseEntityAliases.BOOTH_LOCATION) {
                    if(CurrentEventConfigurationProvider.isMapNavigationEnabled()) {
                        rightButton.setVisibility(View.VISIBLE);
                        rightButonIcon.setImageResource(R.drawable.navigate_icon);
                        rightButtonText.setText(LocalizationManager.getString("detail_view_button_navigate"));
                    }
                }
                break;
        }
        return footerView;
    }

    @Override
    public void onClick(View v) {
        // Both footer buttons carry their section as tag, set in getCardViewFooterView, and the
        // view id tells the left button from the right.
        String section = (String) v.getTag();

        // left button
        if (v.getId() == R.id.detail_view_card_footer_left_button) {
            switch (section) {
                case "header":
                    ImageView iv = (ImageView) v.findViewById(R.id.my_favorit_indicator);
                    TextView favoriteText = (TextView) v.findViewById(R.id.left_button_text);
                    // The manager returns the new favorite state. True shows the indicator with
                    // the "unfavorite" label; false hides the indicator and restores the add
                    // label.
                    if(onClickListenersManager.onFavoritesClickListener()) {
                        iv.setVisibility(View.VISIBLE);
                        favoriteText.setText(LocalizationManager.getString("unfavorite"));
                    }
                    else {
                        iv.setVisibility(View.GONE);
                        favoriteText.setText(LocalizationManager.getString("action_myplan_on"));
                    }
                    break;
            }
        }
        // right button
        else if (v.getId() == R.id.detail_view_card_footer_right_button) {
            switch (section) {
                case "session_info":
                    // The session_info card always adds a SESSION entity to the calendar.
                    onClickListenersManager.onAddToCalendarClickListener(DatabaseEntityAliases.SESSION);
                    break;
                case "contact_details":
                    onClickListenersManager.onAddToContactsClickListener();
                    break;
                case "locations":
                    Cursor cursor = cursorAdapter.getCursor();
                    String uuid = cursorAdapter.getUuid();

                    // Navigation is requested only when both the cursor and the uuid are present.
                    if(uuid != null && cursor != null) {
                        onClickListenersManager.onNavigationClickListener(cursor, uuid);
                    }

                    break;
                case "share":
                    onClickListenersManager.onShareClickListener();
                    break;
                case "note":
                    onClickListenersManager.onNotesClickListener();
                    break;
                case "header":
                    // The header's right button is shown only for booths and products. The booth
                    // uuid comes from the row's own UUID column for a booth, or from its BOOTH
                    // column for a product.
                    Cursor cursorEntity = cursorAdapter.getCursor();
                    // The first row is read as the detail entity's row.
                    cursorEntity.moveToFirst();
                    String entityUUID = null;
                    if(cursorAdapter.getDetailSectionEntity().equals(DatabaseEntityAliases.BOOTH)) {
                        entityUUID = cursorEntity.getString(cursorEntity.getColumnIndex(EntityColumns.UUID));
                    }
                    else if(cursorAdapter.getDetailSectionEntity().equals(DatabaseEntityAliases.PRODUCT)) {
                        entityUUID = cursorEntity.getString(cursorEntity.getColumnIndex(EntityColumns.BOOTH));
                    }

                    // invalid booth?
                    if(entityUUID != null) {
                        // Entities other than booth and product leave entityUUID null, so nothing
                        // is shown; a null column value has the same effect.
                        onClickListenersManager.onShowBoothInMapClickListener(entityUUID);
                    }
                    break;
            }
        }
    }

    private boolean isFavoritable(DatabaseEntityAliases entity) {
        // A null entity is never favoritable, so a header whose adapter has no entity gets no
        // favorite button.
        return entity != null && FavoritesManager.getInstance(context)
                .entityCanBeAddedToFavorites(entity);
    }

    private void addFavoriteButton(View favoriteButton, TextView favoriteButtonText, DatabaseEntityAliases entity) {
        ImageView iv = (ImageView) favoriteButton.findViewById(R.id.my_favorit_indicator);
        // Shows both the button and its inner favorite layout, then sets the indicator and label
        // from the current favorite state.
        favoriteButton.setVisibility(View.VISIBLE);
        favoriteButton.findViewById(R.id.favoriteLayout).setVisibility(View.VISIBLE);

        setIndicatorState(iv, entity, favoriteButtonText);
        iv.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
    }

    private void setIndicatorState(ImageView iv, DatabaseEntityAliases entity, TextView text) {
        // The uuid is parsed from the adapter's meglink here, not read from getUuid. When
        // setMeglink was used, both come from the same helper.
        String uuid = MeglinkUtils.getUuidFromDetailViewMeglink(cursorAdapter.getMeglink());
        // When the item is already a favorite, the indicator is shown with the "unfavorite" label.
        // Otherwise only the label is set, and the indicator keeps its inflated visibility.
        if (FavoritesManager.getInstance(context).itemIsInFavorites(entity, uuid)) {
            iv.setVisibility(View.VISIBLE);
            text.setText(LocalizationManager.getString("unfavorite"));
        }
        else {
            text.setText(LocalizationManager.getString("action_myplan_on"));
        }
    }
}
