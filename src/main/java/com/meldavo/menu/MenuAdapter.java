package com.meldavo.menu;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.favorites.NotesManager;
import com.meldavo.packagemanager.PackageManager;
import com.meldavo.utils.KMShortcutsManager;
import com.meldavo.utils.MenuIconUtils;
import com.meldavo.utils.StylesAndThemesUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;

/**
 * Expandable list adapter with MenuSection groups and MenuShortcutItem children. Every id is 0 and
 * hasStableIds is false, so the list cannot track rows by id across data changes.
 */
public class MenuAdapter extends BaseExpandableListAdapter {


    private int unreaditems = 0;
    private int groupPosition = -1;
    private int childPosition = -1;
    private FragmentActivity context;
    private List<MenuSection> menus;

    public MenuAdapter(FragmentActivity context, List<MenuSection> menus) {
        this.context = context;
        // Copied into a Vector, so later add() and clear() calls change only this adapter's list,
        // not the caller's.
        this.menus = new Vector<>(menus);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return ((MenuSection) this.getGroup(groupPosition)).getMenuItems().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        int layoutId = StylesAndThemesUtils.getAppListResourceId(context, R.styleable.MEGAppList_MenuItemLayout);
        // A fresh row is inflated on every call and convertView is ignored. No pressed, selected
        // or visibility state can carry over from a row shown at another position.
        convertView = View.inflate(context, layoutId, null);
        return getChildView((MenuShortcutItem)getChild(groupPosition,childPosition),convertView,groupPosition,childPosition);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return ((MenuSection) this.getGroup(groupPosition)).getMenuItems().size();
    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        return 0;
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.menus.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.menus == null ? 0 : this.menus.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        int layoutId = StylesAndThemesUtils.getAppListResourceId(context, R.styleable.MEGAppList_MenuHeaderLayout);
        // Headers are also inflated fresh each time, so a header hidden by the layout's defaults
        // never leaks into another section.
        convertView = View.inflate(context, layoutId, null);
        return getHeaderView((MenuSection) getGroup(groupPosition),convertView,isExpanded);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
    
    public void setUnreadEventNewsitems(int unreaditems) {
    	this.unreaditems = unreaditems;
    }

    public void add(MenuSection menuSection) {
        this.menus.add(menuSection);
    }

    public void clear() {
        if (this.menus != null) {
            this.menus.clear();
        }
        this.notifyDataSetChanged();
    }

    public void setSelected(int groupPosition, int childPosition) {
        this.groupPosition = groupPosition;
        this.childPosition = childPosition;
    }

    public int getSelectedGroupPosition() {
        return this.groupPosition;
    }

    public int getSelectedChildPosition() {
        return this.childPosition;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Reports that some items are disabled. Headers are disabled in getHeaderView, while every
        // child stays selectable.
        return false;
    }

    @Override
    public boolean isEmpty() {
        // Always false, so the list never switches to its empty view, even with no sections.
        return false;
    }

    private View getHeaderView(MenuSection menuSection, View convertView, boolean isExpanded){

        boolean displayHeader = menuSection.isHeaderVisible();
        String sectionTitle = menuSection.getTitle();

        // A hidden header or an empty title returns the inflated layout untouched, keeping
        // whatever visibility the layout itself declares.
        if (!displayHeader || TextUtils.isEmpty(sectionTitle)){
            return convertView;
        }

        convertView.setVisibility(View.VISIBLE);
        convertView.findViewById(R.id.menuHeaderLayout).setVisibility(View.VISIBLE);

        final TextView tvHeaderTitle=(TextView) convertView.findViewById(android.R.id.title);
        tvHeaderTitle.setGravity(Gravity.CENTER_VERTICAL);
        tvHeaderTitle.setText(LocalizationManager.getString(sectionTitle));

        // Disabled and not focusable, so the header takes neither clicks nor focus.
        convertView.setEnabled(false);
        convertView.setFocusable(false);

        if (convertView.findViewById(R.id.groupIndicator) != null){
            ImageView groupIndicator = (ImageView) convertView.findViewById(R.id.groupIndicator);
            groupIndicator.setImageResource(isExpanded?R.drawable.navigation_collapse:R.drawable.navigation_expand);
        }

        return convertView;
    }

    private View getChildView(MenuShortcutItem menuShortcutItem, final View convertView, int groupPosition, int childPosition) {

        // These tags let click handlers map the row back to its group and child positions.
        convertView.setTag(R.id.groupPosition, groupPosition);
        convertView.setTag(R.id.childPosition, childPosition);

        String title = LocalizationManager.getString(menuShortcutItem.getTitle());
		String style = menuShortcutItem.getStyle();
        String location = menuShortcutItem.getLocation();
        String normalImage = menuShortcutItem.getNormalImageFile();
        String highlightedImage = menuShortcutItem.getHighlightedImageFile();

        //Indicator
        configureMenuIndicator(convertView, location);
		
		//Icon
        configureMenuIcon(convertView, normalImage, highlightedImage,location);

        //Badge
        configureMenuBadge(convertView, style, location);
        
        //Title
        configureMenuTitle(convertView,title,location);

        //Background
        configureMenuItemBackground(convertView,location);

        // The pressed state is posted rather than set directly. It then applies after the list has
        // finished handling this row, which could otherwise reset it.
        if(groupPosition==this.groupPosition && childPosition==this.childPosition){
            final View v = convertView;
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    v.setPressed(true);
                }
            });
        }

        return convertView;
    }

    private void configureMenuItemBackground(View convertView, String location) {
        View cellHolder = convertView.findViewById(R.id.cell_holder);

        float pressedOpacity = 0.4f;
        int color = 0x888888;
        // 255 * 0.4 = 102 = 0x66, placed in the alpha byte, gives 0x66888888: grey at 40% opacity.
        int pressedColor =  ((int)(255.0f*pressedOpacity) << 24 ) | color;

        StateListDrawable cellHolderStateListDrawable = new StateListDrawable();

        cellHolderStateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        cellHolderStateListDrawable.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(pressedColor));
        cellHolderStateListDrawable.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(pressedColor));
        // The empty state set matches everything, and a StateListDrawable uses the first matching
        // entry, so this fallback must be added last.
        cellHolderStateListDrawable.addState(new int[]{},new ColorDrawable(convertView.getSolidColor()));

        cellHolder.setBackgroundDrawable(cellHolderStateListDrawable);

        setViewSelected(cellHolder,location);
    }

    private void configureMenuTitle(View convertView, String title, String location) {
        final TextView tvTitle=(TextView) convertView.findViewById(android.R.id.title);
        tvTitle.setText(title);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, getMenuItemTextSize());
    }

    private void configureMenuBadge(View convertView, String style, String location) {
        String badge = null;


        // Later assignments override earlier ones. A "badge" style wins over an update location,
        // which wins over news.
        if (style.equals("news") && unreaditems > 0){
            badge = getNewsMenuItemBadgeText();
        }

        if (location.contains("update")) {
            badge = getUpdatesMenuItemBadgeText();
        }

        if(style.equals("badge")){
            badge = getFavoritesMenuItemBadge(location);
        }

        if (!TextUtils.isEmpty(badge)){
            convertView.findViewById(R.id.badgeText).setVisibility(View.VISIBLE);
            ((TextView)convertView.findViewById(R.id.badgeText)).setText(badge);
        }else{
            convertView.findViewById(R.id.badgeText).setVisibility(View.GONE);
        }
    }

    private String getFavoritesMenuItemBadge(String location) {
        int total = 0;

        // The combined location sums favorites and notes. A location matching none of the patterns
        // leaves total at 0, so no badge is shown.
        if(location.contains("favoritesAndNotes/collection") || location.contains("favorites/collection")){
            FavoritesManager favoritesManager = FavoritesManager.getInstance(context);
            NotesManager notesManager = NotesManager.getInstance(context);

            total += favoritesManager.getFavoritesCount();
            total += notesManager.getNotesCount();

        }else{
            if(location.contains("favoritesOnly/collection")){
                FavoritesManager favoritesManager = FavoritesManager.getInstance(context);
                total = favoritesManager.getFavoritesCount();
            }else{
                if(location.contains("notesOnly/collection")){
                    NotesManager notesManager = NotesManager.getInstance(context);
                    total = notesManager.getNotesCount();
                }
            }
        }

        String badge = null;

        if(total > 0){
            // Values 1 to 99 are shown as the number, 100 and above as "99+". A total of 0 or less
            // gives null, which hides the badge.
            if (total<=99){
                badge = Integer.toString(total);
            }else{
                badge = "99+";
            }
        }

        return badge;
    }

    private String getUpdatesMenuItemBadgeText() {
        PackageManager packageManagerInstance = PackageManager.getInstance();

        Event event = EventsManager.getInstance().getCurrentEvent();

        if(event != null){
            String packageName = "android_data";
            File folder = packageManagerInstance.getSubpackageUpdateDirectory(event.getIdentifier(), packageName );
            // Shows "1" whenever an update directory exists for the current event's "android_data"
            // subpackage. With no current event there is no badge.
            if (folder != null && folder.exists() && folder.isDirectory()){
                return "1";
            }
        }

        return null;
    }

    private String getNewsMenuItemBadgeText() {
        // Called only when unreaditems > 0. For example, 42 gives "42" and 150 gives "99+".
        if (unreaditems < 100) {
            return Integer.toString(unreaditems);
        }
        else {
            return "99+";
        }
    }

    private void configureMenuIcon(View convertView, String normalImage, String highlightedImage, String location) {
        final StateListDrawable stateListDrawable = new StateListDrawable();
        try{

            // The icon is found by reflection: the file name without ".png" is mapped through
            // MenuIconUtils and then looked up as a field of R.drawable. A missing field throws,
            // and the catch leaves an empty StateListDrawable as the background.
            String menuIconName = normalImage.replace(".png","");
            String newIconName = MenuIconUtils.getIconFileName(menuIconName);

            final Field icon = R.drawable.class.getField(newIconName);

            // The field is static, so the argument passed to getInt is ignored.
            Drawable normalDrawable = ContextCompat.getDrawable(context,icon.getInt(icon));

            if(normalDrawable != null) {
                normalDrawable.setColorFilter(convertView.getContext().getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
            }

            Drawable selectedDrawable;
            try{
                // A second instance is fetched and mutate()d, so its primary-color filter lives in
                // its own state rather than shared resource state.
                selectedDrawable = ContextCompat.getDrawable(context, icon.getInt(icon)).mutate();
            }catch (Exception ex){
                selectedDrawable = null;
            }

            if(selectedDrawable != null){

                selectedDrawable.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);

                stateListDrawable.addState(new int[]{android.R.attr.state_focused}, selectedDrawable);
                stateListDrawable.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
            }

            // The default entry goes last because the empty set matches any state.
            stateListDrawable.addState(new int[]{},normalDrawable);

        } catch (Exception e) {
            e.printStackTrace();
        }

        ImageView menuIconView = (ImageView) convertView.findViewById(R.id.menu_icon);
        menuIconView.setBackgroundDrawable(stateListDrawable);
        setViewSelected(menuIconView,location);
    }

    private int getAttributeColor(int resId) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(resId, typedValue, true);
        // If the attribute does not resolve, data keeps its initial 0.
        return typedValue.data;
    }

    private void configureMenuIndicator(View convertView, String location) {
        ImageView menuIndicatorView = (ImageView) convertView.findViewById(R.id.menu_indicator);
        if (menuIndicatorView != null){

            StateListDrawable stateListDrawable = new StateListDrawable();

            int colorBack = CurrentEventConfigurationProvider.getEventPrimaryColor();
            stateListDrawable.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(colorBack));
            stateListDrawable.addState(new int[]{}, ContextCompat.getDrawable(context,android.R.color.transparent));
            menuIndicatorView.setBackgroundDrawable(stateListDrawable);
        }

        // setViewSelected accepts null, so layouts without a menu_indicator view still work.
        setViewSelected(menuIndicatorView,location);
    }

    /**
     * A view is marked selected when KMShortcutsManager says its selected meglink matches this
     * item's location. This drives the state_selected entries of the indicator, icon and cell
     * backgrounds.
     */
    private void setViewSelected(View menuIndicatorView, String location) {
        String shortcutMeglinkSelected = KMShortcutsManager.getInstance(context).getShortcutMeglinkSelected();
        if(menuIndicatorView != null){
            boolean isSelected = KMShortcutsManager.getInstance(context).isKMMeglinkSelected(shortcutMeglinkSelected, location);
            menuIndicatorView.setSelected(isSelected);
        }
    }

    private float getMenuItemTextSize(){
        // Fixed at 14, applied in sp units.
        return 14.0f;
    }
}
