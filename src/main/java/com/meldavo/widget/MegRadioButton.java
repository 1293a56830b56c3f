/*
 * Radio button that applies the app-wide font style from ApplicationManager to the text size and
 * typeface declared in its XML, using the same key and font-path rules as the other Meg widgets.
 */
package com.meldavo.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.meldavo.ApplicationManager;
import com.meldavo.utils.Utils;

public class MegRadioButton extends AppCompatRadioButton {

	/**
	 * Only this XML constructor exists, so the class can be created only with an AttributeSet,
	 * normally by layout inflation.
	 */
	public MegRadioButton( Context context, AttributeSet attrs) {
		super(context, attrs);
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

			// The "Default" style keeps the system font with the chosen style; any other style
			// loads an asset through Utils.setCustomTypeFace.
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
