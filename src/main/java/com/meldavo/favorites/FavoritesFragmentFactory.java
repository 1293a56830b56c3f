package com.meldavo.favorites;

import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.LocalizationManager;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.listview.ListViewFragmentFactory;
import com.meldavo.main.BaseFragment;

public class FavoritesFragmentFactory {

    /**
     * Determines which type of list fragment to create based on the entity type
     * <p/>
     *
     * @param activity the current fragment activity
     * @param listType favourites, notes or both (MY_FAVORITES_ONLY, MY_NOTES_ONLY, MY_NOTES_FAVORITES)
     * @return the fragment to launch
     */
    public static BaseFragment getFragmentForFavorite(FragmentActivity activity, MyEventPagerItem myEventPagerItem, DatabaseEntityAliases listType) {

        BaseFragment fragment = null;
        String type = myEventPagerItem.getType();

        // A null type throws NullPointerException here. Any type without a case leaves the
        // fragment null.
        switch (type) {
            case "MyDay":
                fragment = MyDayListFragment.newInstance(new String[]{"accepted"});
                break;
            // Persons and speakers share the PEOPLE table, so both open the same people favorites
            // list.
            case "PERSON":
            case "SPEAKER":
                DatabaseEntityAliases people_alias = DatabaseEntityAliases.PEOPLE;
                fragment = ListViewFragmentFactory.getFavoritesListFragment(activity, people_alias, EntityUtils.getListQuery(
                                activity, people_alias, listType),
                                false,
                                myEventPagerItem.getMeglink(),
                                null,
                                listType);
                break;
            case "SESSION":
            case "BOOTH":
            case "PRODUCT":
            case "BRAND":
            case "PRODUCT_CATEGORY":
            case "ATTENDEES":
            case "DOCUMENT":
                // Each case label must match a DatabaseEntityAliases constant name exactly, or
                // valueOf throws IllegalArgumentException.
                DatabaseEntityAliases entity_alias = DatabaseEntityAliases.valueOf(type);
                fragment = ListViewFragmentFactory.getFavoritesListFragment(activity, entity_alias, EntityUtils.getListQuery(activity, entity_alias, listType), false, myEventPagerItem.getMeglink(), null, listType);
                break;
            default:
                break;
        }

        // Unknown types return null without a title, so callers must check the result.
        if (fragment != null) {
            fragment.setTitle(LocalizationManager.getString("menu_section_my_event"));
        }

        return fragment;
    }

    /**
     * Returns the favorites list query for the given entity type
     *
     * @param context         the current application context
     * @param entityAlias     the entity type for the resulting query
     * @return the final favorites list query string
     */
    public static String getFavoritesListQuery(Context context, DatabaseEntityAliases entityAlias) {

        String tableName = DatabaseEntityHelper.getTableName(entityAlias);

        String favoritesQueryForEntity = FavoritesManager.getInstance(context).getFavoriteUuidsQueryForEntity(entityAlias);
        String noteQueryForEntity = NotesManager.getInstance(context).getAllNoteUuidsQueryForEntity(DatabaseEntityHelper.resolveToDatabaseEntity(tableName));

        // " or " is added only when both parts are non-empty, so no dangling operator remains. For
        // example, favorites "A" and notes "B" give "A or B", and favorites "" with notes "B" give
        // "B".
        if (!TextUtils.isEmpty(favoritesQueryForEntity) && !TextUtils.isEmpty(noteQueryForEntity)) {
            favoritesQueryForEntity = favoritesQueryForEntity.concat(" or ");
        }

        if (!TextUtils.isEmpty(noteQueryForEntity)) {
            favoritesQueryForEntity = favoritesQueryForEntity.concat(NotesManager.getInstance(context).getAllNoteUuidsQueryForEntity(DatabaseEntityHelper.resolveToDatabaseEntity(tableName)));
        }

        // Returns the favorites part alone when there are no notes. May be empty when the entity
        // has neither favorites nor notes.
        return favoritesQueryForEntity;
    }
}
