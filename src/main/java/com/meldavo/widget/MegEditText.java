/*
 * Edit text that applies the app-wide font style to the text size and typeface from its XML, in
 * the same steps as the other Meg widgets, and also reports the back key to a listener.
 * onKeyPreIme sees the key before the input method consumes it. That lets a listener set through
 * setOnEditTextImeBackListener receive the view and its current text when the user presses back
 * with the keyboard open.
 */
package com.meldavo.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.meldavo.ApplicationManager;
import com.meldavo.interfaces.EditTextImeBackListener;
import com.meldavo.utils.Utils;

public class MegEditText extends AppCompatEditText {
    private EditTextImeBackListener mOnImeBack;

    public MegEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        String mFontStyle = ApplicationManager.getInstance(context).getFontStyle();
        setupTextSize(attrs, mFontStyle);
        setupTextStyle(attrs, mFontStyle);
    }

    public MegEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        String mFontStyle = ApplicationManager.getInstance(context).getFontStyle();
        setupTextSize(attrs, mFontStyle);
        setupTextStyle(attrs, mFontStyle);
    }

    private void setupTextSize(AttributeSet attrs, String fontStyle) {
        String textSize = attrs.getAttributeValue(null,"textSize");
        if(textSize != null){
            // The raw attribute plus the style form the lookup key: textSize "medium" with style
            // "Large" gives "mediumLarge", and that integer resource becomes the size in sp.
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
                // For textStyle "bold" and style "Alt" this yields "fonts/boldAlt.ttf"; an
                // unrecognised textStyle keeps NORMAL but still names its own asset path.
                textStyle = "fonts/" + textStyle + fontStyle + ".ttf";
                setupFont(textStyle, typeFace);
            }
        }
    }

    private void setupFont(String fontName, int textStyle) {
        Utils.setCustomTypeFace(getContext(), this, fontName, textStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Acting only on ACTION_UP gives one listener call per back press instead of one for the
        // down event and one for the up event.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if(mOnImeBack != null) mOnImeBack.onImeBack(this, getText().toString());
        }
        // Returning super's result lets the event go on through normal handling after the listener
        // has been notified.
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnEditTextImeBackListener(EditTextImeBackListener listener){
        mOnImeBack = listener;
    }
}
