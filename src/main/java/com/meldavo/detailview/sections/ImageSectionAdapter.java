/*
 * Shows one item with an entry's detail image and, when a full-size image URL exists, makes a
 * second image view tappable to open a full-screen image fragment. The image path is chosen from
 * the first cursor row and passed to LoadImageManager along with a handler. The bitmap that
 * loadImage returns is also posted to that handler. The handler reaches the adapter through a weak
 * reference and sets the bitmap on the most recently bound holder's full image view. The click
 * listener reads the stored row and the meglink field to build the image fragment and push it onto
 * the back stack.
 */
package com.meldavo.detailview.sections;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.R;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.detailview.DetailImageViewFragment;
import com.meldavo.main.BaseFragment;
import com.meldavo.service.LoadImageManager;
import com.meldavo.utils.MeglinkUtils;
import com.meldavo.widget.TwoImageView;

import java.lang.ref.WeakReference;

/**
 * A detail view section which displays entry images.
 */
public class ImageSectionAdapter extends MegCursorAdapter {

	/**
	 * Created on the thread that builds the adapter and bound to that thread's Looper, so image
	 * updates run there.
	 */
	private WeakHandler handler;
	Context context;

	int layout;
	private int[] to;
	/**
	 * Holder from the most recent bind. With one item, the handler always targets the current
	 * view.
	 */
	ViewHolderItem viewHolderItem; //So the WeakHandler can access it
	String meglink;
	/**
	 * First-row copy made on each bind, which imageClickListener reads when the image is tapped.
	 */
	ContentValues contentValues;

	public ImageSectionAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		this.context = context;
		this.layout = layout;
		this.to = to;

		handler = new WeakHandler();
		// The handler holds the adapter only weakly, so pending messages do not keep the adapter
		// alive.
		handler.weakOuterInstance = new WeakReference<ImageSectionAdapter>(this);
	}

	@Override
	public int getCount() {
		Cursor cursor = getCursor();
		if (cursor != null && cursor.getCount() > 0) {
		  return 1;
		}
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(layout, null);
			viewHolderItem = new ViewHolderItem();
			// The first id in the constructor's to array marks the image that gets the loaded
			// bitmap path; R.id.image marks the tappable full image.
			viewHolderItem.img0 = (TwoImageView) v.findViewById(to[0]);
			viewHolderItem.image = (TwoImageView) v.findViewById(R.id.image);
			v.setTag(viewHolderItem);
		} else {
			viewHolderItem = (ViewHolderItem) v.getTag();
		}

		Cursor cursor = getCursor();
		if (cursor != null && !cursor.isClosed() && (cursor.getCount() > 0)) {
		  if (cursor.moveToFirst()) {
			  contentValues = new ContentValues();
			  DatabaseUtils.copyCursorToContentValues(cursor, contentValues);

			  configureImage(viewHolderItem.img0,contentValues);
			  configureFullImage(viewHolderItem.image, contentValues);
		  }
		}
		return v;
	}

	private void configureFullImage(TwoImageView image, ContentValues contentValues){
	    String imageFullUrl = contentValues.getAsString(EntityColumns.MEG_FULL_IMAGE_FULL_URL);
	    // With no full-size URL, the image gets no click listener and no enlarge button.
	    if (!TextUtils.isEmpty(imageFullUrl)) {
	        image.setOnClickListener(imageClickListener);
	        image.showEnlargeButton(true);
	    }
	}

	private void configureImage(ImageView image, ContentValues contentValues) {
		if (image != null) {
			String imagePath;

			// The alias comes from meglink. For MORE_TAB entries the image path is the MORE_TAB
			// value column; otherwise the detail image URL is used, falling back to the basic
			// detail image URL when it is empty.
			if( MeglinkUtils.getDatabaseEntityAliasFromMeglink(meglink).name().equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.MORE_TAB.name()) ){
				imagePath = contentValues.getAsString(EntityColumns.MORE_TAB.VALUE);
			}else{
				imagePath = contentValues.getAsString(EntityColumns.MEG_DETAIL_IMAGE_FULL_URL);
				if (TextUtils.isEmpty(imagePath)) {
					imagePath = contentValues.getAsString(EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL);
				}
			}

			if (!TextUtils.isEmpty(imagePath)) {
				// The handler is passed to the loader, and whatever loadImage returns is also sent
				// as a message. A null result fails the instanceof check in handleMessage, so it
				// is ignored.
				Bitmap b = LoadImageManager.loadImage(context,imagePath, handler,0,true);
				Message msg = Message.obtain();
				msg.obj = b;

				handler.sendMessage(msg);
			}
		}
	}

	private static class ViewHolderItem {
		TwoImageView img0;
		TwoImageView image;
	}

	private static class WeakHandler extends Handler {
		private WeakReference<ImageSectionAdapter> weakOuterInstance;

		@Override
		public void handleMessage(Message msg) {
			// Each link in the chain is checked because the adapter may have been collected or not
			// yet bound when the message arrives.
			if (weakOuterInstance != null && weakOuterInstance.get() != null && weakOuterInstance.get().viewHolderItem != null  && weakOuterInstance.get().viewHolderItem.image != null) {

				ImageView imageViewFull = (ImageView) weakOuterInstance.get().viewHolderItem.image.findViewById(R.id.image);

				if (imageViewFull != null) {
					Object object = msg.obj;

					// Only a Bitmap makes the view visible, so the view keeps its prior visibility
					// until an image arrives.
					if (object instanceof Bitmap) {
						imageViewFull.setVisibility(View.VISIBLE);
						Bitmap image = (Bitmap) msg.obj;
						imageViewFull.setImageBitmap(image);
					}
				}
			}
		}
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	private View.OnClickListener imageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Only acts on the view with id R.id.image, the one given this listener in
			// configureFullImage.
			if (view.getId() == R.id.image) {
				String fullImageUrl = contentValues.getAsString(EntityColumns.MEG_FULL_IMAGE_FULL_URL);

				if (fullImageUrl != null) {
					String uuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
					DatabaseEntityHelper.DatabaseEntityAliases entityAlias = MeglinkUtils.getDatabaseEntityAliasFromMeglink(meglink);
					// The UUID and entity alias come from meglink, and the fragment is pushed onto
					// the back stack with that meglink. The cast requires the context to be a
					// FragmentActivity.
					DetailImageViewFragment imageFragment = DetailImageViewFragment.newInstance(context, fullImageUrl, entityAlias, uuid, false, null);
					BaseFragment.pushDetailsFragmentToBackStack(((FragmentActivity)context).getSupportFragmentManager(), imageFragment, meglink, context);
				}
			}
		}
	};

}
