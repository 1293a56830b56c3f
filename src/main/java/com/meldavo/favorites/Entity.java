/*
 * Represents one row of a favorites summary: an entity kind, its display title and how many marked
 * items it has. The class maps each kind to a localized title and a drawable icon. Its natural
 * order puts larger counts first, and the count text is capped at "99+" for display.
 */
package com.meldavo.favorites;

import androidx.annotation.NonNull;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DatabaseEntityHelper;

class Entity implements Comparable<Entity> {

    private DatabaseEntityHelper.DatabaseEntityAliases databaseEntityAlias;
    private String name;
    private int entityCount;

    /**
     * Maps each listed alias to the localized string for its menu key and returns an empty string
     * for any other alias. EntityUtils uses the result as the entity's name.
     */
    public static String databaseEntityToTitle(DatabaseEntityHelper.DatabaseEntityAliases databaseEntity) {
        String title;
        switch(databaseEntity) {
            case BOOTH:
                title = LocalizationManager.getString("menu_section_your_event_exhibitors");
                break;
            case SESSION:
                title = LocalizationManager.getString("menu_section_your_event_sessions");
                break;
            case PRODUCT:
                title = LocalizationManager.getString("menu_section_your_event_products");
                break;
            case BRAND:
                title = LocalizationManager.getString("menu_section_your_event_brands");
                break;
            case DOCUMENT:
                title = LocalizationManager.getString("menu_section_your_event_documents");
                break;
            case PERSON:
                title = LocalizationManager.getString("menu_section_meg_persons");
                break;
            case ATTENDEES:
                title = LocalizationManager.getString("menu_section_networking_attendees");
                break;
                default:
                title = "";
        }
        return title;
    }

    public Entity(DatabaseEntityHelper.DatabaseEntityAliases databaseEntityAlias, String name, int entityCount) {
        this.databaseEntityAlias = databaseEntityAlias;
        this.name = name;
        this.entityCount = entityCount;
    }

    /**
     * Returns the drawable id for the alias, or 0 when the alias has no case here. PERSON and
     * ATTENDEES share the same icon.
     */
    public int getIconId() {
        int iconId = 0;
        switch (this.databaseEntityAlias) {
            case BOOTH:
                iconId = R.drawable.km_favorites_list_exhibitor_icon;
                break;
            case SESSION:
                iconId = R.drawable.km_favorites_list_session_icon;
                break;
            case PRODUCT:
                iconId = R.drawable.km_favorites_list_product_icon;
                break;
            case BRAND:
                iconId = R.drawable.km_favorites_list_brand_icon;
                break;
            case DOCUMENT:
                iconId = R.drawable.menu_icons_documents_normal;
                break;
            case PERSON:
                iconId = R.drawable.menu_icons_person_normal;
                break;
            case ATTENDEES:
                iconId = R.drawable.menu_icons_person_normal;
                break;
        }
        return iconId;
    }

    public String getName() {
        return name;
    }

    public DatabaseEntityHelper.DatabaseEntityAliases getDatabaseEntityAlias() {
        return databaseEntityAlias;
    }

    /**
     * Caps the displayed count so it stays short, for example 100 gives "99+" while 99 gives "99".
     */
    public String getEntityCountAsString() {
        return entityCount > 99? "99+":String.valueOf(entityCount);
    }

    public int getEntityCount() {
        return entityCount;
    }

    /**
     * Subtracting this count from the other's sorts in descending order. For counts 5 and 2,
     * comparing the 5 entity gives 2 - 5 = -3, so it comes first.
     */
    @Override
    public int compareTo(@NonNull Entity other) {
        return other.entityCount - this.entityCount;
    }
}
