/*
 * Builds one row of up to four action buttons (favorite or contacts, calendar, note, share) for
 * the item in a detail view. getView inflates the layout once and caches its twelve child views in
 * a ViewHolderItem stored as the row's tag. configureViewAccordingToEntity then chooses the
 * buttons from the inherited entity value. Each setUp method fills one slot's icon, label and
 * click listener and makes it visible, or hides it when its icon can't be loaded. Clicks other
 * than note go to the inherited OnClickListenersManager; the note slot uses the listener passed to
 * the constructor.
 */
package com.meldavo.detailview.sections;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;

public class StaticButtonsAdapter extends MegCursorAdapter {

    private Context context;
    private int layout;

    /**
     * Set directly on the note slot, so the caller decides what tapping Note does.
     */
    private View.OnClickListener onNoteClickListener;

    public StaticButtonsAdapter(Context context, int layout, View.OnClickListener onNoteClickListener, String[] from, int[] to, int flags) {
        // The cursor is null; the row's content comes from entity, uuid and the managers, not from
        // cursor columns.
        super(context, layout, null, from, to, flags);
        this.context = context;
        this.layout = layout;
        this.onNoteClickListener = onNoteClickListener;
    }

    @Override
    public int getCount() {
        // Always exactly one row. getItem and getItemId return fixed values because nothing in the
        // row maps to a cursor position.
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        ViewHolderItem viewHolderItem;
        // On first use the twelve lookups run once and are cached in the tag, so later binds skip
        // findViewById.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            viewHolderItem = new ViewHolderItem();
            if (inflater != null) {
                convertView = inflater.inflate(layout, parent, false);
                viewHolderItem.parentViewFirstButton = (ViewGroup) convertView.findViewById(R.id.first_button);
                viewHolderItem.firstButtonImage = (ImageView) convertView.findViewById(R.id.first_button_image);
                viewHolderItem.firstButtonText = (TextView) convertView.findViewById(R.id.first_button_text);
                viewHolderItem.parentViewSecondButton = (ViewGroup) convertView.findViewById(R.id.second_button);
                viewHolderItem.secondButtonImage = (ImageView) convertView.findViewById(R.id.second_button_image);
                viewHolderItem.secondButtonText = (TextView) convertView.findViewById(R.id.second_button_text);
                viewHolderItem.parentViewThirdButton = (ViewGroup) convertView.findViewById(R.id.third_button);
                viewHolderItem.thirdButtonImage = (ImageView) convertView.findViewById(R.id.third_button_image);
                viewHolderItem.thirdButtonText = (TextView) convertView.findViewById(R.id.third_button_text);
                viewHolderItem.parentViewForthButton = (ViewGroup) convertView.findViewById(R.id.forth_button);
                viewHolderItem.forthButtonImage = (ImageView) convertView.findViewById(R.id.forth_button_image);
                viewHolderItem.forthButtonText = (TextView) convertView.findViewById(R.id.forth_button_text);
                convertView.setTag(viewHolderItem);
            }
        } else {
            // Every view reaching this branch must have been created by this adapter, carrying a
            // ViewHolderItem tag.
            viewHolderItem = (ViewHolderItem) convertView.getTag();
        }
        // Runs on every bind, so each slot's visibility and listener are set again for the current
        // entity and login state.
        configureViewAccordingToEntity(convertView, viewHolderItem);
        return convertView;
    }

    private void configureViewAccordingToEntity(View out, ViewHolderItem viewHolderItem) {
        // Slots per entity: MORE_TAB, BOOTH, PRODUCT and SESSION show favorite, calendar, note and
        // share. LOCATION shows only note. PERSON depends on login state. Any other entity hides
        // the whole row.
        switch (entity) {
            case MORE_TAB:
            case BOOTH:
            case PRODUCT:
                configureForProduct(viewHolderItem);
                break;

            case LOCATION:
                configureForLocation(viewHolderItem);
                break;

            case SESSION:
                configureForSession(viewHolderItem);
                break;

            case PERSON:
                configureForPerson(viewHolderItem);
                break;

            default:
                if (out != null) {
                    out.setVisibility(View.GONE);
                }
                break;

        }
    }

    private void configureForProduct(ViewHolderItem viewHolderItem) {
        // Favorite membership is read from FavoritesManager at bind time, so the star matches what
        // is stored.
        setUpFavoriteButton(viewHolderItem.parentViewFirstButton, viewHolderItem.firstButtonImage, viewHolderItem.firstButtonText, FavoritesManager.getInstance(viewHolderItem.parentViewFirstButton.getContext()).itemIsInFavorites(entity, uuid));
        setUpCalendarButton(viewHolderItem.parentViewSecondButton, viewHolderItem.secondButtonImage, viewHolderItem.secondButtonText);
        setUpNoteButton(viewHolderItem.parentViewThirdButton, viewHolderItem.thirdButtonImage, viewHolderItem.thirdButtonText);
        setUpShareButton(viewHolderItem.parentViewForthButton, viewHolderItem.forthButtonImage, viewHolderItem.forthButtonText);
    }

    private void configureForLocation(ViewHolderItem viewHolderItem) {
        // Only the third slot is used; the other three are hidden explicitly so that no earlier
        // setup of them stays visible.
        viewHolderItem.parentViewFirstButton.setVisibility(View.GONE);
        viewHolderItem.parentViewSecondButton.setVisibility(View.GONE);
        setUpNoteButton(viewHolderItem.parentViewThirdButton, viewHolderItem.thirdButtonImage, viewHolderItem.thirdButtonText);
        viewHolderItem.parentViewForthButton.setVisibility(View.GONE);

    }

    private void configureForSession(ViewHolderItem viewHolderItem) {
        setUpFavoriteButton(viewHolderItem.parentViewFirstButton, viewHolderItem.firstButtonImage, viewHolderItem.firstButtonText, FavoritesManager.getInstance(viewHolderItem.parentViewFirstButton.getContext()).itemIsInFavorites(entity, uuid));
        setUpCalendarButton(viewHolderItem.parentViewSecondButton, viewHolderItem.secondButtonImage, viewHolderItem.secondButtonText);
        setUpNoteButton(viewHolderItem.parentViewThirdButton, viewHolderItem.thirdButtonImage, viewHolderItem.thirdButtonText);
        setUpShareButton(viewHolderItem.parentViewForthButton, viewHolderItem.forthButtonImage, viewHolderItem.forthButtonText);
    }

    private void configureForPerson(ViewHolderItem viewHolderItem) {

        // When NativeNetworkingManager reports uuid as the logged attendee, the first two slots
        // are hidden and only note and share remain. Otherwise the second slot offers
        // add-to-contacts instead of calendar.
        if (uuid != null && NativeNetworkingManager.getInstance(context).isLoggedAttendee(uuid)) {
            viewHolderItem.parentViewFirstButton.setVisibility(View.GONE);
            viewHolderItem.parentViewSecondButton.setVisibility(View.GONE);
            setUpNoteButton(viewHolderItem.parentViewThirdButton, viewHolderItem.thirdButtonImage, viewHolderItem.thirdButtonText);
            setUpShareButton(viewHolderItem.parentViewForthButton, viewHolderItem.forthButtonImage, viewHolderItem.forthButtonText);
        } else {
            setUpFavoriteButton(viewHolderItem.parentViewFirstButton, viewHolderItem.firstButtonImage, viewHolderItem.firstButtonText, FavoritesManager.getInstance(viewHolderItem.parentViewFirstButton.getContext()).itemIsInFavorites(entity, uuid));
            setUpContactsButton(viewHolderItem.parentViewSecondButton, viewHolderItem.secondButtonImage, viewHolderItem.secondButtonText);
            setUpNoteButton(viewHolderItem.parentViewThirdButton, viewHolderItem.thirdButtonImage, viewHolderItem.thirdButtonText);
            setUpShareButton(viewHolderItem.parentViewForthButton, viewHolderItem.forthButtonImage, viewHolderItem.forthButtonText);
        }
    }

    private void shareClickListener() {
        getOnClickListenersManager().onShareClickListener();
    }

    private void addToContactsClickListener() {
        getOnClickListenersManager().onAddToContactsClickListener();
    }

    private void addToCalendarClickListener() {
        // Passes the current entity, so the manager receives which kind of item is being added.
        getOnClickListenersManager().onAddToCalendarClickListener(entity);
    }

    private void onFavoriteClick(ViewGroup parentView, ImageView image, TextView text) {
        // Uses the state after the toggle: an item not yet in favorites is drawn as a favorite
        // right away, before the manager handles the click.
        boolean favoriteFlag = !FavoritesManager.getInstance(context).itemIsInFavorites(entity, uuid);
        setUpFavoriteButton(parentView, image, text, favoriteFlag);
        getOnClickListenersManager().onFavoritesClickListener();
    }

    private void setUpFavoriteButton(final ViewGroup parentView, final ImageView image, final TextView text, boolean isFavorite) {
        // If the image or the text is missing, nothing changes, and the slot keeps its previous
        // visibility and listener.
        if (image != null && text != null) {
            Drawable drawable = ContextCompat.getDrawable(context, isFavorite ? R.drawable.we_star_selected : R.drawable.we_star_unselected);
            if (drawable != null) {
                // mutate gives this drawable its own state, so the MULTIPLY filter does not tint
                // other uses of the same resource.
                drawable = drawable.mutate();
                // Favorites use the event's primary color, others the system dark gray; the same
                // color is also applied as the ImageView's own filter.
                drawable.setColorFilter(new PorterDuffColorFilter(isFavorite ? CurrentEventConfigurationProvider.getEventPrimaryColor() : context.getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.MULTIPLY));
            }
            image.setImageDrawable(drawable);
            image.setColorFilter(isFavorite ? CurrentEventConfigurationProvider.getEventPrimaryColor() : context.getResources().getColor(android.R.color.darker_gray));

            text.setText(LocalizationManager.getString("Favorites"));
            // The listener captures these three views, so a click redraws the same slot.
            parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFavoriteClick(parentView, image, text);
                }
            });
            parentView.setVisibility(View.VISIBLE);
        }
    }

    private void setUpContactsButton(ViewGroup parentView, ImageView image, TextView text) {
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.we_add_contact);
        // Shown only when the listeners manager has contact details; otherwise the slot is hidden.
        if (drawable != null && getOnClickListenersManager().getContactDetails() != null) {
            // SRC_IN replaces the icon's colors with black while keeping its shape.
            drawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
            image.setBackground(drawable);
            text.setText(LocalizationManager.getString("contacts"));
            parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addToContactsClickListener();
                }
            });
            parentView.setVisibility(View.VISIBLE);
        } else {
            parentView.setVisibility(View.GONE);
        }
    }

    private void setUpShareButton(ViewGroup parentView, ImageView image, TextView text) {
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.we_share);
        // If the share icon cannot be loaded, the slot is hidden rather than shown empty.
        if (drawable != null) {
            drawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
            image.setBackground(drawable);
            text.setText(LocalizationManager.getString("share"));
            parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareClickListener();
                }
            });
            parentView.setVisibility(View.VISIBLE);
        } else {
            parentView.setVisibility(View.GONE);
        }
    }

    private void setUpNoteButton(ViewGroup parentView, ImageView image, TextView text) {
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.we_notes);
        if (drawable != null) {
            drawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
            image.setBackground(drawable);
            text.setText(LocalizationManager.getString("note"));
            // The constructor's listener is set as is, with no wrapper, unlike the other slots.
            parentView.setOnClickListener(onNoteClickListener);
            parentView.setVisibility(View.VISIBLE);
        } else {
            parentView.setVisibility(View.GONE);
        }

    }

    private void setUpCalendarButton(ViewGroup parentView, ImageView image, TextView text) {
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.we_add_calender);
        if (drawable != null) {
            drawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
            image.setBackground(drawable);
            text.setText(LocalizationManager.getString("add_to_calendar"));
            parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addToCalendarClickListener();
                }
            });
            parentView.setVisibility(View.VISIBLE);
        } else {
            parentView.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the container, icon and label of each of the four slots, in layout order from first to
     * forth.
     */
    private static class ViewHolderItem {
        ViewGroup parentViewFirstButton;
        ImageView firstButtonImage;
        TextView firstButtonText;
        ViewGroup parentViewSecondButton;
        ImageView secondButtonImage;
        TextView secondButtonText;
        ViewGroup parentViewThirdButton;
        ImageView thirdButtonImage;
        TextView thirdButtonText;
        ViewGroup parentViewForthButton;
        ImageView forthButtonImage;
        TextView forthButtonText;
    }
}
