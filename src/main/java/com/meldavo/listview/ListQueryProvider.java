/*
 * Holds the settings for one list query: the SQL parts, the entity, list and layout ids, and the
 * section and search options. The copy constructor copies these fields but recomputes
 * filterColumns from the copied entity, and it leaves filterColumn at its TITLE default.
 */
package com.meldavo.listview;

import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.main.OmniSearchUtils;

public class ListQueryProvider {
	public String query, sortOrder, join, groupBy, filterColumn = EntityColumns.TITLE, entityTitle;
	public String sectionColumnName;
	public boolean showSections;
	public boolean disableSearch;
	public int listId;
	public int listItemLayout;
	public String[] projection, filterColumns = new String[] { EntityColumns.TITLE };
	public DatabaseEntityHelper.DatabaseEntityAliases entity;

	public ListQueryProvider() {
		// Called while entity is still null, so this gives {TITLE}; AdapterFactory sets the
		// columns again once the entity is known.
		setFilterColumns();
	}

	/**
	 * A null source skips setFilterColumns, so every field keeps its default and filterColumns
	 * stays {TITLE}.
	 */
	public ListQueryProvider(ListQueryProvider listQueryProvider) {
		if (listQueryProvider != null) {
			query = listQueryProvider.query;
			entity = listQueryProvider.entity;
			sortOrder = listQueryProvider.sortOrder;
			projection = listQueryProvider.projection;
			showSections = listQueryProvider.showSections;
			sectionColumnName = listQueryProvider.sectionColumnName;
			listItemLayout = listQueryProvider.listItemLayout;
			listId = listQueryProvider.listId;
			entityTitle = listQueryProvider.entityTitle;
			disableSearch = listQueryProvider.disableSearch;
			groupBy = listQueryProvider.groupBy;
			join = listQueryProvider.join;
			setFilterColumns();
		}
	}

	public void setFilterColumns() {
		filterColumns = OmniSearchUtils.getFilterColumnsForEntity(entity);
	}

	public String getQuery() {
		return query;
	}

}
