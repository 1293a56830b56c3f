/*
 * Fills one cached header view, holding an image, title texts, a matching score and action
 * buttons, from the first row of the adapter's cursor. getView copies that row into ContentValues
 * and hands it to the configure methods in turn; button clicks are passed on to the
 * ActionBarCallbacks given to the constructor. The setters for the image loader, placeholder text,
 * title and entity alias feed fields that getView reads, so they take effect on the next getView.
 * Local image files are loaded on the calling thread and then posted through a handler that holds
 * the adapter only weakly.
 */
package com.meldavo.detailview.sections;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.detailview.ActionBarCallbacks;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.service.LoadImageManager;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.MatchingScoreUtils;
import com.meldavo.utils.MeglinkUtils;
import com.meldavo.utils.StylesAndThemesUtils;
import com.meldavo.utils.Utils;
import com.meldavo.widget.TextRotated;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public class ImageTitleSectionAdapter extends MegCursorAdapter
{
    /**
     * Size passed to the placeholder image setup for network images.
     */
    private static final int DEFAULT_IMAGE_SIZE = 42;
    private String imagePlaceHolderText;
    private Context context;
    private int layout;
    /**
     * Column names paired by index with the view ids in to: index 0 is the image, and every later
     * index is a text view filled by configureTitle.
     */
    private String[] from;
    private int[] to;
    /**
     * Favorite state shown by the star icon; it is re-read from FavoritesManager on each
     * configureActionBar and flipped locally on each click.
     */
    private boolean isFavorite;
    private ActionBarCallbacks actionBarCallbacks;
    private DatabaseEntityHelper.DatabaseEntityAliases alias;
    /**
     * Created with the no-argument Handler constructor, so it delivers messages on the looper of
     * the thread that built this adapter.
     */
    private WeakHandler handler;
    private String meglink;
    /**
     * When non-empty, replaces the cursor value in every text view that configureTitle fills.
     */
    private String title;

    private ImageLoader imageLoader;

    /**
     * The single row view, inflated once and returned from every getView call whatever convertView
     * is passed.
     */
    View view;

    public ImageTitleSectionAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags,
                                    ActionBarCallbacks actionBarCallbacks, String meglink) {
        super(context, layout, c, from, to, flags);
        this.context = context;
        this.layout = layout;
        this.from = from;
        this.to = to;
        this.actionBarCallbacks = actionBarCallbacks;
        this.meglink = meglink;
        handler = new WeakHandler();
        // The handler is static and reaches the adapter only through this weak reference, so a
        // queued bitmap message does not keep the adapter alive.
        handler.weakOuterInstance = new WeakReference<>(this);
    }

    @Override
    public int getCount() {
        // The section shows at most one row, whatever the cursor holds.
        return super.hasDataToDisplay() ? 1 : 0;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // Inflation and progress bar styling run only on the first call; later calls just rebind
        // the cached view.
        if (view == null)
        {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (layoutInflater != null)
            {
                view = layoutInflater.inflate(layout, null);
            }
            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
            TextView progressBarText = (TextView) view.findViewById(R.id.progress_text);
            Utils.setProgressBarStyle(progressBar);
        }
        final Cursor cursor = getCursor();
        // Only the first row is read; with a closed, missing or empty cursor the view is returned
        // as it was last bound.
        if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0 && cursor.moveToFirst())
        {
            ContentValues contentValues = new ContentValues();
            // Copying the row lets the configure methods read columns by name without depending on
            // the cursor position.
            DatabaseUtils.copyCursorToContentValues(cursor, contentValues);
            configureImage(view, contentValues);
            configureProgressBar(view, contentValues);
            configureTitle(view, contentValues, title);
            configureActionBar(view);
        }
        return view;
    }

    /**
     * Binds the view at to[0]: a NetworkImageView gets a URL request through imageLoader, while
     * any other ImageView gets a bitmap loaded from a local file name.
     */
    private void configureImage(View view, ContentValues contentValues)
    {
        ImageView viewImage = (ImageView) view.findViewById(to[0]);
        if (viewImage != null)
        {
            if (viewImage instanceof NetworkImageView)
            {
                String profilePicturePath = contentValues.getAsString(from[0]);
                String companyLogoPath = contentValues.getAsString("TABLE_IMAGE_URL");
                ImageLoader.ImageUrl companyLogo;
                // When the row has a logo URL, the logo becomes the main image and the profile
                // picture, if present, is layered over it; otherwise the profile picture path is
                // requested alone.
                if (!TextUtils.isEmpty(companyLogoPath))
                {
                    List<ImageLoader.ImageUrl> imageOverlays = null;
                    // The stored path is also checked against the literal text "null", ignoring
                    // case, as well as for being empty.
                    if (!TextUtils.isEmpty(profilePicturePath) && !profilePicturePath.equalsIgnoreCase("null"))
                    {
                        imageOverlays = Collections.singletonList(new ImageLoader.ImageUrl(profilePicturePath, null, 20, 20, true));
                    }
                    companyLogo = new ImageLoader.ImageUrl(companyLogoPath, imageOverlays, 5, 5, true);
                }
                else
                {
                    companyLogo = new ImageLoader.ImageUrl(profilePicturePath, true);
                }

                String imagePlaceHolderText = this.imagePlaceHolderText;
                // imageLoader comes from setImageLoader, so that setter has to run before the
                // first getView for this branch.
                Utils.setupItemImageUrlWithPlaceHolder(imageLoader, ((NetworkImageView) viewImage), imagePlaceHolderText,
                                                       companyLogo, DEFAULT_IMAGE_SIZE);
            }
            else
            {
                String fileName = contentValues.getAsString(from[0]);
                if (!TextUtils.isEmpty(fileName) && !fileName.equalsIgnoreCase("null"))
                {
                    // The bitmap is not set here directly; it is posted to the handler, whose
                    // handleMessage puts it into the view with id R.id.image once the message is
                    // handled.
                    Bitmap bitmap = LoadImageManager.loadImage(context, fileName, handler, 0, true);
                    Message message = Message.obtain();
                    message.obj = bitmap;
                    // A null bitmap is still sent, but handleMessage ignores anything that is not
                    // a Bitmap.
                    handler.sendMessage(message);
                }
            }

        }
    }

    /**
     * Shows the row's MATCHING_SCORE in the small progress bar and its text, and hides both when
     * the row's UUID belongs to the logged-in attendee.
     */
    private void configureProgressBar(View view, ContentValues contentValues)
    {
        ProgressBar matchingScore = (ProgressBar) view.findViewById(R.id.progress_bar);
        TextView progressText = (TextView) view.findViewById(R.id.progress_text);
        MatchingScoreUtils.setSmallProgress(matchingScore, progressText, contentValues.getAsInteger("MATCHING_SCORE"),
                                            16, true);
        if (matchingScore != null)
        {
            final String uuid = contentValues.getAsString("UUID");
            if (NativeNetworkingManager.getInstance(context).isLoggedAttendee(uuid))
            {
                matchingScore.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tints, shows and wires each action button found in the layout; a button missing from the
     * layout is skipped, and a click does nothing while actionBarCallbacks is null.
     */
    private void configureActionBar(View view)
    {
        if (view == null)
        {
            return;
        }

        ImageButton addToContacts = (ImageButton) view.findViewById(R.id.btnAddToContacts);
        ImageButton sendEmail = (ImageButton) view.findViewById(R.id.btnSendMessage);
        ImageButton notes = (ImageButton) view.findViewById(R.id.btnNotes);
        ImageButton share = (ImageButton) view.findViewById(R.id.btnShare);
        TextView addToFavorites = (TextView) view.findViewById(R.id.textAddToFavorites);

        if (addToContacts != null)
        {
            addToContacts.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
            addToContacts.setVisibility(View.VISIBLE);
            addToContacts.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (actionBarCallbacks != null)
                    {
                        actionBarCallbacks.addToContacts();
                    }
                }
            });
        }

        if (sendEmail != null)
        {
            sendEmail.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
            sendEmail.setVisibility(View.VISIBLE);
            sendEmail.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (actionBarCallbacks != null)
                    {
                        actionBarCallbacks.emailContact();
                    }
                }
            });
        }

        if (notes != null)
        {
            notes.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
            notes.setVisibility(View.VISIBLE);
            notes.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (actionBarCallbacks != null)
                    {
                        actionBarCallbacks.notes();
                    }
                }
            });
        }

        if (share != null)
        {
            share.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
            share.setVisibility(View.VISIBLE);
            share.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (actionBarCallbacks != null)
                    {
                        actionBarCallbacks.shareContact();
                    }
                }
            });
        }

        // Don't show favorites in case of logged attendee
        if (addToFavorites != null)
        {
            // The favorite check uses the UUID taken from the meglink given to the constructor,
            // not the UUID column of the cursor row.
            if (!NativeNetworkingManager.getInstance(context).isLoggedAttendee(
                    MeglinkUtils.getUuidFromDetailViewMeglink(meglink)))
            {
                addToFavorites.setVisibility(View.VISIBLE);
                FavoritesManager favoritesManager = FavoritesManager.getInstance(context);
                // alias must be set through setEntity before this lookup so that it names the
                // right entity type.
                isFavorite = favoritesManager.itemIsInFavorites(alias, MeglinkUtils.getUuidFromDetailViewMeglink(meglink));
                Drawable drawable;
                if (isFavorite)
                {
                    // Selected and unselected stars differ in the drawable and in the MULTIPLY
                    // tint: event primary color when favorite, darker gray otherwise.
                    drawable = StylesAndThemesUtils.getDrawableWithEventColorFilling(context, R.drawable.we_star_selected);
                }
                else
                {
                    drawable = ContextCompat.getDrawable(context, R.drawable.we_star_unselected);
                }

                if (drawable != null)
                {
                    drawable.setColorFilter(new PorterDuffColorFilter(
                            isFavorite ? CurrentEventConfigurationProvider.getEventPrimaryColor()
                                    : context.getResources().getColor(android.R.color.darker_gray),
                            PorterDuff.Mode.MULTIPLY));
                    addToFavorites.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
                }

                addToFavorites.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (actionBarCallbacks != null)
                        {
                            actionBarCallbacks.addToFavorites();
                            // After the callback the local flag is flipped without asking
                            // FavoritesManager again; for example, a favorite item turns to the
                            // gray unselected star at once, and the next getView re-reads the real
                            // state.
                            isFavorite = !isFavorite;
                            Drawable drawable1;
                            if (isFavorite)
                            {
                                drawable1 = StylesAndThemesUtils.getDrawableWithEventColorFilling(context, R.drawable.we_star_selected);
                            }
                            else
                            {
                                drawable1 = ContextCompat.getDrawable(context, R.drawable.we_star_unselected);
                            }

                            if (drawable1 != null)
                            {
                                drawable1.setColorFilter(new PorterDuffColorFilter(
                                        isFavorite ? CurrentEventConfigurationProvider.getEventPrimaryColor()
                                                : ContextCompat.getColor(context, android.R.color.darker_gray),
                                        PorterDuff.Mode.MULTIPLY));

                                addToFavorites.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable1, null, null, null);
                            }
                        }
                    }
                });
            }
            else
            {
                // INVISIBLE rather than GONE keeps the space the favorites text takes in the
                // layout.
                addToFavorites.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Fills the text views at to[1] and later, each from the column at the same index in from,
     * unless a title was set.
     */
    private void configureTitle(View view, ContentValues contentValues, String title)
    {

        View viewTitle = null;
        String text = null;
        // Index 0 is skipped because it belongs to the image view; from must therefore be at least
        // as long as to.
        for (int i = 1; i < to.length; i++)
        {
            TextView textView = (TextView) view.findViewById(to[i]);
            viewTitle = textView;
            if (textView != null)
            {
                // An explicitly set title overrides the cursor value
                if(TextUtils.isEmpty(title))
                {
                    text = contentValues.getAsString(from[i]);
                }
                else
                {
                    text = title;
                }

                // An empty value leaves the view's earlier text and visibility unchanged, so a
                // view stays hidden unless some bind gave it text.
                if(!TextUtils.isEmpty(text))
                {
                    viewTitle.setVisibility(View.VISIBLE);
                    textView.setText(text);
                }

                // The position line additionally takes the event primary color.
                if (to[i] == R.id.profile_header_position)
                {
                    configurePositionStyle(textView);
                }
            }
        }
    }

    private void configurePositionStyle(TextView viewTitle)
    {
        if (viewTitle == null)
        {
            return;
        }
        viewTitle.setTextColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
    }

    /**
     * Shows a rotated "recurring_session" label in white on the event primary color when the
     * entity named by alias has recurring sessions in the cursor, and hides the label otherwise.
     */
    private void configureTrack(View view, Cursor cursor)
    {
        TextRotated textRotated = (TextRotated) view.findViewById(R.id.trackColor);
        if (textRotated != null)
        {
            final boolean isRecurring = FragmentUtils.entityHasRecurringSessions(alias, cursor);
            if (isRecurring)
            {
                textRotated.setVisibility(View.VISIBLE);
                textRotated.setText(LocalizationManager.getString("recurring_session"),
                                    mContext.getResources().getColor(android.R.color.white));
                textRotated.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
            }
            else
            {
                textRotated.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public Object getItem(int i) {
        // No row object is exposed; callers read data through the cursor.
        return null;
    }

    /**
     * Text handed to the placeholder of network images; it is read on the next getView.
     */
    public void setImagePlaceHolderText(String imagePlaceHolderText)
    {
        this.imagePlaceHolderText = imagePlaceHolderText;
    }

    /**
     * Puts bitmaps from configureImage into the cached view's R.id.image, doing nothing once the
     * adapter has been collected or before the view exists.
     */
    private static class WeakHandler extends Handler
    {
        private WeakReference<ImageTitleSectionAdapter> weakOuterInstance;

        @Override
        public void handleMessage(Message msg)
        {
            if (weakOuterInstance != null)
            {
                ImageTitleSectionAdapter outer = weakOuterInstance.get();
                if (outer == null)
                {
                    return;
                }
                View view = outer.view;
                if (view != null)
                {
                    ImageView image = (ImageView) view.findViewById(R.id.image);
                    if (image != null)
                    {
                        if (msg.obj instanceof Bitmap)
                        {
                            image.setVisibility(View.VISIBLE);
                            image.setImageBitmap((Bitmap) msg.obj);
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes effect on the next getView, where configureTitle uses it in place of the cursor
     * columns.
     */
    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setImageLoader(ImageLoader imageLoader)
    {
        this.imageLoader = imageLoader;
    }

    /**
     * Entity type alias, used for the favorites lookup and by configureTrack.
     */
    public void setEntity(DatabaseEntityHelper.DatabaseEntityAliases alias) {
        this.alias = alias;
    }
}
