/*
 * Button that, when inflated from XML, replaces its text size and typeface with values chosen by
 * the app-wide font style from ApplicationManager. Each XML constructor reads that style once and
 * passes it to setupTextSize and then setupTextStyle. setupTextSize turns the textSize attribute
 * into an integer resource key. setupTextStyle maps textStyle to a Typeface constant and then
 * either keeps the system font or loads a font asset named after the style.
 */
package com.meldavo.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatButton;

import com.meldavo.ApplicationManager;
import com.meldavo.utils.Utils;

public class MegButton extends AppCompatButton {

    /**
     * Creating the button in code skips the font-style setup, because there are no XML attributes
     * to read.
     */
    public MegButton(Context context) {
        super(context);
    }

    public MegButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        String mFontStyle = ApplicationManager.getInstance(context).getFontStyle();
        setupTextSize(attrs, mFontStyle);
        setupTextStyle(attrs, mFontStyle);
        // Clears the transformation method so the label is drawn exactly as set, not transformed,
        // for example to capitals by a button style.
        setTransformationMethod(null);
    }

    public MegButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        String mFontStyle = ApplicationManager.getInstance(context).getFontStyle();
        setupTextSize(attrs, mFontStyle);
        setupTextStyle(attrs, mFontStyle);
        setTransformationMethod(null);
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
