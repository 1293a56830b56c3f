/*
 * Shows one five-star rating row for a single entity and saves each change at once. The
 * constructor loads the stored Rating for the entity UUID, or starts a new one, and getView, the
 * change listener and submitRate all share that one object. getCount yields the row only after
 * setShowRate(true), so nothing is drawn until then. The listener stores stars times 20, which
 * getView divides back into stars and getTitleForRating maps to a localized caption.
 */
package com.meldavo.adapters;

import android.content.Context;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.nativenetworking.database.Rating;
import com.meldavo.nativenetworking.database.RatingQueries;

public class RatingDetailAdapter extends MegCursorAdapter{

    private Context context;
    private Rating rating;
    private boolean showRate;
    static class ViewHolderItem {
        RatingBar ratingBar;
        TextView textView;
    }

    public RatingDetailAdapter(Context context, String[] compatibleFromColumns, int[] compatibleToViews, int switchCase, String entityUUID, DatabaseEntityHelper.DatabaseEntityAliases databaseEntity) {
        super(context, 0, null, compatibleFromColumns, compatibleToViews, switchCase);

        this.context= context;
        this.rating = RatingQueries.getInstance(context).getRating(entityUUID);
        // Falls back to a new Rating for the UUID when none is stored, so the field is not null
        // after construction and getCount depends only on showRate.
        this.rating = (rating == null)?new Rating(entityUUID):rating;
        // entity is inherited from MegCursorAdapter; getTitleForRating needs it to choose session
        // or person captions.
        this.entity = databaseEntity;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolderItem viewHolderItem;
        if (convertView == null) {
            viewHolderItem = new ViewHolderItem();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.rate_me_layout, null);

            viewHolderItem.textView = (TextView) convertView.findViewById(R.id.rate_me_title);
            viewHolderItem.ratingBar = (RatingBar) convertView.findViewById(R.id.rate_me_bar);
          convertView.setTag(viewHolderItem);
        } else {
        viewHolderItem = (ViewHolderItem) convertView.getTag();
        }

        if (viewHolderItem.ratingBar != null) {
            viewHolderItem.ratingBar.setNumStars(5);
            // The cast expects the bar's progress drawable to be layered, and only its third layer
            // is tinted with the event's primary color.
            LayerDrawable stars = (LayerDrawable) viewHolderItem.ratingBar.getProgressDrawable();
            DrawableCompat.setTint(stars.getDrawable(2), CurrentEventConfigurationProvider.getEventPrimaryColor());
            // Converts the 0 to 100 scale to stars: a stored 60 shows 3 of 5 stars.
            viewHolderItem.ratingBar.setRating(rating.getRating()/20);
            viewHolderItem.ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    // The cast binds before the multiplication, so the star value is truncated
                    // first: 3.5 stars becomes 3 and is stored as 60.
                    RatingDetailAdapter.this.rating.setRating((int)rating * 20);
                    // Clearing the submitted flag before saving marks the new value as not yet
                    // sent; the caption is then refreshed from the same shared object and the
                    // rating is written at once.
                    RatingDetailAdapter.this.rating.setSubmitted(0);
                    viewHolderItem.textView.setText(getTitleForRating(RatingDetailAdapter.this.rating, entity));
                    submitRate();
                }
            });
        }

        if (viewHolderItem.textView != null) {
            viewHolderItem.textView.setText(getTitleForRating(this.rating, entity));
        }

        return convertView;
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
    public int getCount() {
        return (rating != null && showRate)?1:0;
    }

    private void submitRate() {
        RatingQueries.getInstance(context).insertOrUpdateRating(this.rating);
    }

    /**
     * Picks a localization key from the entity type and the stored value. SESSION uses
     * rating_session_N, and PEOPLE, PERSON, MODERATOR and SPEAKER use rating_person_N, where N is
     * the value divided by 20; PERSON with 80 gives rating_person_4. Other entity types, and
     * values that are not a multiple of 20 from 0 to 100, keep the default rating_session_0.
     * entityName must be non-null, since switching on a null enum throws.
     */
    public static String getTitleForRating(Rating rating, DatabaseEntityHelper.DatabaseEntityAliases entityName) {
        String key = "rating_session_0";
        switch (entityName) {
            case SESSION:
                switch (rating.getRating()) {
                    case 0: key = "rating_session_0";
                        break;
                    case 20: key = "rating_session_1";
                        break;
                    case 40: key = "rating_session_2";
                        break;
                    case 60: key = "rating_session_3";
                        break;
                    case 80: key = "rating_session_4";
                        break;
                    case 100: key = "rating_session_5";
                        break;
                }
                break;
            case PEOPLE:
            case PERSON:
            case MODERATOR:
            case SPEAKER:
                switch (rating.getRating()) {
                    case 0: key = "rating_person_0";
                        break;
                    case 20: key = "rating_person_1";
                        break;
                    case 40: key = "rating_person_2";
                        break;
                    case 60: key = "rating_person_3";
                        break;
                    case 80: key = "rating_person_4";
                        break;
                    case 100: key = "rating_person_5";
                        break;
                }
                break;
        }
        return LocalizationManager.getString(key);
    }

    /**
     * showRate starts false, so the row appears only after this is called with true; the method
     * does not notify the list itself.
     */
    public void setShowRate(boolean showRate) {
        this.showRate = showRate;
    }
}
