/*
 * Checks that StylesAndThemesUtils resolves layout resources from attributes of the app theme,
 * through a context wrapped with R.style.AppTheme so that the theme's styleable values can be
 * reached.
 */
package com.meldavo.utils;

import static org.junit.Assert.assertEquals;

import android.view.ContextThemeWrapper;

import com.meldavo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StylesAndThemesUtilsTest {

    @Test
    public void listLayoutsComeFromTheAppTheme() {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

        // getAppListResourceId takes only an index into MEGAppList, while getStyleableResourceId
        // takes the styleable array and then the index within it.
        assertEquals(R.layout.menu_list_item, StylesAndThemesUtils.getAppListResourceId(context, R.styleable.MEGAppList_MenuItemLayout));
        assertEquals(R.layout.detail_view_section_session_info_item, StylesAndThemesUtils.getStyleableResourceId(context,
                R.styleable.MEGAppDetail, R.styleable.MEGAppDetail_detailViewSessionInfoLayout));
    }
}
