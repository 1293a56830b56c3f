/*
 * Text view whose XML text size and typeface are replaced by values for the app-wide font style,
 * read from ApplicationManager in each constructor and passed to setupTextSize and then
 * setupTextStyle. The size comes from an integer resource named by the textSize attribute plus the
 * style. The typeface either keeps the system font or loads fonts/<textStyle><style>.ttf.
 */
package com.meldavo.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.meldavo.ApplicationManager;
import com.meldavo.utils.Utils;

public class MegTextView extends AppCompatTextView{

	public MegTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In the layout editor's preview the setup is skipped, so the app singleton and the font
		// assets are not touched and the plain XML attributes show.
		if(isInEditMode()) return;
		String mFontStyle = ApplicationManager.getInstance(context).getFontStyle();
		setupTextSize(attrs, mFontStyle);
		setupTextStyle(attrs, mFontStyle);
	}

	public MegTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if(isInEditMode()) return;
		String mFontStyle = ApplicationManager.getInstance(context).getFontStyle();
		setupTextSize(attrs, mFontStyle);
		setupTextStyle(attrs, mFontStyle);
	}

    private void setupTextSize(AttributeSet attrs, String fontStyle) {
		String textSize = attrs.getAttributeValue(null,"textSize");
		if(textSize != null){
			textSize = textSize.concat(fontStyle);
			setTextSize(TypedValue.COMPLEX_UNIT_SP, getContext().getResources().getInteger(Utils.getResourcesInteger(textSize)));
		}
    }

    /**
     * Views with no textStyle attribute keep whatever typeface the superclass set.
     */
    private void setupTextStyle(AttributeSet attrs, String fontStyle) {
		String textStyle = attrs.getAttributeValue(null,"textStyle");
		if(textStyle != null){
			int typeFace = Typeface.NORMAL;
			switch (textStyle){
				case "normal":
					typeFace = Typeface.NORMAL;
					break;
				case "bold":
					typeFace = Typeface.BOLD;
					break;
				case "italic":
					typeFace = Typeface.ITALIC;
					break;
				case "bold_italic":
					typeFace = Typeface.BOLD_ITALIC;
					break;
			}

			if(fontStyle.equals("Default"))
				setTypeface(null, typeFace);
			else {
				textStyle = "fonts/" + textStyle + fontStyle + ".ttf";
				setupFont(textStyle, typeFace);
			}
		}
    }

    private void setupFont(String fontName, int textStyle) {
    	Utils.setCustomTypeFace(getContext(), this, fontName, textStyle);
    }
}
