/*
 * Deprecated adapter that turns a list of menu shortcut items into horizontal home screen entries,
 * each with a tinted icon and a localized title. getView builds a fresh view on every call and
 * finds the icon resource by reflection from the item's image file name. It colors the icon and
 * title from the event's shortcut colors, and tags the view with its item so the shared onClick
 * can log the tap and open the item's location.
 */
package com.meldavo.homescreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.menu.MenuShortcutItem;
import com.meldavo.utils.ColorUtils;
import com.meldavo.utils.Utils;

import java.util.ArrayList;

@Deprecated
public class OldHomeScreenAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private ArrayList<MenuShortcutItem> homeScreenMenuItems;
    /**
     * When false, the rows get no click listener and tapping them does nothing.
     */
    private boolean onClickListenerEnabled;

    public OldHomeScreenAdapter(Context context, ArrayList<MenuShortcutItem> array, boolean onClickListenerEnabled) {
        this.context = context;
        homeScreenMenuItems = array;
        this.onClickListenerEnabled = onClickListenerEnabled;
    }

    @Override
    public int getCount() {
        return homeScreenMenuItems.size();
    }

    @Override
    public MenuShortcutItem getItem(int position) {
        return homeScreenMenuItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position also serves as the row id.
        return position;
    }

    @SuppressLint("HomeScreenViewHolder")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View newView;
        // The recycled view parameter is ignored, so each call inflates a new row.
        newView = View.inflate(context, R.layout.home_screen_list_horizontal_item, null);
        String text = LocalizationManager.getString(homeScreenMenuItems.get(position).getTitle());
        String imageName = homeScreenMenuItems.get(position).getNormalImageFile();

        StateListDrawable stateListDrawable = new StateListDrawable();
        // Stays 0 if the lookup below fails, and that 0 is still passed to the bitmap decoding
        // further down.
        int image = 0;
        // A name such as home.png maps to the field R.drawable.home. A missing field or a null
        // name is printed and skipped.
        try {
            // Resolve the drawable resource id from the configured image file name
            image = R.drawable.class.getField(imageName.replace(".png", "")).getInt(null);

            int[] state = new int[]{-android.R.attr.state_window_focused};
            Drawable myDrawable = ContextCompat.getDrawable(context, image);
            stateListDrawable.addState(state, myDrawable);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ImageView imageView = (ImageView) newView.findViewById(R.id.home_image);
        TextView titleView = (TextView) newView.findViewById(R.id.home_text);

        // An empty foreground color string means none was configured, so ColorUtils derives one
        // from the background color string instead.
        int foregroundColor = CurrentEventConfigurationProvider.getHomeScreenShortcutsForegroundColor();
        if (TextUtils.isEmpty(CurrentEventConfigurationProvider.getHomeScreenShortcutsForegroundColorString())) {
            String bgColor = CurrentEventConfigurationProvider.getHomeScreenShortcutsBackgroundColorString();
            foregroundColor = ColorUtils.getMatchingForegroundColorForBackgroundColor(bgColor);
        }
        Bitmap rIcon = Utils.getDecodedBitmapFromResources(context, image);

        Drawable bmpDrawable = new BitmapDrawable(context.getResources(), rIcon);
        // SRC_IN paints the icon's shape in the foreground color while keeping the icon's
        // transparency.
        bmpDrawable.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        imageView.setBackgroundDrawable(bmpDrawable);
        titleView.setText(text);
        titleView.setTextColor(foregroundColor);
        MenuShortcutItem item = homeScreenMenuItems.get(position);
        // onClick reads this tag back to know which item was tapped.
        newView.setTag(item);

        if (onClickListenerEnabled) {
            newView.setOnClickListener(this);

        }
        return newView;
    }

    @Override
    public void onClick(View v) {
        // Depends on the tag set in getView and on the adapter's context being a FragmentActivity,
        // since the cast below fails otherwise. The tap is logged with the localized title, while
        // the link handler receives the raw title key and the item's location.
        MenuShortcutItem item = (MenuShortcutItem) v.getTag();
        LoggingUtils.logEventInGA("Home screen",
                "Home Item",
                LocalizationManager.getString(item.getTitle()));
        FragmentLauncher.handleMeglink((FragmentActivity) context, item.getTitle(), item.getLocation(), 0, null);
    }
}
