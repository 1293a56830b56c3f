/*
 * Static color helpers: parsing color strings, deriving darker or alpha-scaled variants, choosing
 * a readable foreground for a background, and building event-tinted drawables and text.
 * Event-dependent helpers read the primary and font colors from CurrentEventConfigurationProvider.
 * The icon tinting also checks EventsManager for a current event and falls back to white when
 * there is none.
 */
package com.meldavo.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.meldavo.MultiEventsApplication;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;

import java.lang.reflect.Field;

public class ColorUtils {
	/**
	 * Cycle length for the section alpha helpers: positions repeat their fade every 4 steps.
	 */
	static int DETAIL_VIEW_SECTION_HEADER_BACKGROUND_MAX_ALPHA_STEPS = 4;

    // colorString accepts the following formats
    // 0xaarrggbb                     (0x + 8 hex digits)
    // #aarrggbb                       (# + 8 hex digits)
    // #rrggbb                         (# + 6 hex digits)
    // rrggbb                          (6 hex digits)
    // red,green,blue,alpha  (0-255, 0-255, 0-255, 0.0-1.0)
    public static int parseColor(String colorString) {
        // Null or empty input skips all branches and yields 0, i.e. fully transparent black.
        if (colorString != null && colorString.length() > 0) {
            // A "#" anywhere goes straight to Color.parseColor, which throws
            // IllegalArgumentException for malformed input rather than returning 0.
            if (colorString.contains("#")) {
                return Color.parseColor(colorString);
            } else if (colorString.startsWith("0x")) {
                return Color.parseColor(colorString.replace("0x", "#"));
            } else if (colorString.length() == 6 && !colorString.contains(",")) {
                return Color.parseColor("#" + colorString);
            } else {
                // Comma form: "255,0,0,0.5" gives a = (int) 127.5 = 127, so Color.argb(127, 255,
                // 0, 0); any count other than four parts falls through to 0.
                String[] rgbaColors = colorString.split(",");
                if (rgbaColors != null && rgbaColors.length == 4) {
                    int a = (int) (Float.parseFloat(rgbaColors[3]) * 255);
                    int r = Integer.parseInt(rgbaColors[0]);
                    int g = Integer.parseInt(rgbaColors[1]);
                    int b = Integer.parseInt(rgbaColors[2]);
                    return Color.argb(a, r, g, b);
                }
            }
        }
        return 0;
    }

    public static int darkerColor(int color, float factor) {
        float[] hsv = new float[3];
        // Only the HSV value component is scaled, so hue and saturation are kept;
        // Color.HSVToColor(float[]) returns an opaque color, dropping the input's alpha.
        Color.colorToHSV(color, hsv);
        hsv[2] *= factor;
        return Color.HSVToColor(hsv);
    }

    public static int getMatchingForegroundColorForBackgroundColor(String colorString) {
        // Strings without a leading "#" are parsed as a decimal int, so "-16777216" is opaque
        // black; null becomes 0, which takes the LTGRAY branch.
        int color = (colorString != null) ? (!colorString.startsWith("#") ? Integer.parseInt(colorString) : Color.parseColor(colorString)) : 0;

        // relative luminance of the background color
        float luminance = Color.red(color) / 255.0f * 0.2126f + Color.green(color) / 255.0f * 0.7152f + Color.blue(color) / 255.0f * 0.0722f;
        // Four luminance bands: white (1.0) gives DKGRAY, pure green (0.7152) gives BLACK, mid
        // tones give WHITE, near-black gives LTGRAY.
        if (luminance > 0.9f)
            return Color.DKGRAY;
        else if (luminance > 0.65f)
            return Color.BLACK;
        else if (luminance > 0.1f)
            return Color.WHITE;
        else
            return Color.LTGRAY;
    }

	public static int getDetailViewGroupBackgroundAlpha(int position, int activeSectionPosition) {
		// Adding the cycle length before the second modulo keeps negative differences in 0..3; a
		// difference of -2 wraps to step 2. Each step removes 0.2 of full opacity, so the active
		// section gets 255.
		return (int) ((1 - ((position - activeSectionPosition) % DETAIL_VIEW_SECTION_HEADER_BACKGROUND_MAX_ALPHA_STEPS + DETAIL_VIEW_SECTION_HEADER_BACKGROUND_MAX_ALPHA_STEPS) % DETAIL_VIEW_SECTION_HEADER_BACKGROUND_MAX_ALPHA_STEPS * 0.2f) * 255);
	}
	
	/**
	 * White base with the event primary color layered on top; the argument is applied directly as
	 * the overlay paint's alpha, in the 0-255 range the alpha helpers produce.
	 */
	public static LayerDrawable getDetailViewGroupBackground(int position) {
		ShapeDrawable backgroundDrawable = new ShapeDrawable(new RectShape());
		backgroundDrawable.getPaint().setColor(MultiEventsApplication.getAppContext().getResources().getColor(android.R.color.white));
		
		ShapeDrawable eventColorBackgroundDrawable = new ShapeDrawable(new RectShape());
		eventColorBackgroundDrawable.getPaint().setColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
		eventColorBackgroundDrawable.getPaint().setAlpha(position);
		
		Drawable[] layers = new Drawable[2];
		layers[0] = backgroundDrawable;
		layers[1] = eventColorBackgroundDrawable;
		return new LayerDrawable(layers);
	}

    public static Drawable combinationColorImage(Drawable drawable) {
        int color = (EventsManager.getInstance().getCurrentEvent() != null) ? CurrentEventConfigurationProvider.getEventFontColor() : Color.WHITE;
        // SRC_IN keeps the drawable's own alpha mask and replaces every visible pixel with the
        // chosen color.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    public static Drawable combinationColorImage(Context context, int drawableId) {
        // Decodes the resource to a bitmap first, then tints it the same way as the Drawable
        // overload.
        Drawable drawable = new BitmapDrawable(context.getResources(), Utils.getDecodedBitmapFromResources(context, drawableId));
        int color = (EventsManager.getInstance().getCurrentEvent() != null) ? CurrentEventConfigurationProvider.getEventFontColor() : Color.WHITE;
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

	public static int getGroupBackgroundAlpha(int position, int activeSectionPosition) {
		// Same wrapped alpha step calculation as getDetailViewGroupBackgroundAlpha.
		return (int) ((1 - ((position - activeSectionPosition) % DETAIL_VIEW_SECTION_HEADER_BACKGROUND_MAX_ALPHA_STEPS + DETAIL_VIEW_SECTION_HEADER_BACKGROUND_MAX_ALPHA_STEPS) % DETAIL_VIEW_SECTION_HEADER_BACKGROUND_MAX_ALPHA_STEPS * 0.2f) * 255);
	}
	
	/**
	 * Same white-plus-tinted-overlay layering as getDetailViewGroupBackground.
	 */
	public static LayerDrawable getGroupBackground(int position) {
		ShapeDrawable backgroundDrawable = new ShapeDrawable(new RectShape());
		backgroundDrawable.getPaint().setColor(MultiEventsApplication.getAppContext().getResources().getColor(android.R.color.white));
		
		ShapeDrawable eventColorBackgroundDrawable = new ShapeDrawable(new RectShape());
		eventColorBackgroundDrawable.getPaint().setColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
		eventColorBackgroundDrawable.getPaint().setAlpha(position);
		
		Drawable[] layers = new Drawable[2];
		layers[0] = backgroundDrawable;
		layers[1] = eventColorBackgroundDrawable;
		return new LayerDrawable(layers);
	}
	
	public static Spanned getEventFontColoredText(String text) {
		Spanned returnText = new SpannedString(text);

		int fontColor = CurrentEventConfigurationProvider.getEventFontColor();
		
		// A font color of 0 leaves the text as a plain SpannedString with no color markup.
		if(text != null && fontColor != 0) {
			// strip out leading color alpha
			String hexColorString = "#" + Integer.toHexString(fontColor).substring(2);
            // The text is inserted into HTML as is, so tags inside it are interpreted by
            // Html.fromHtml.
            returnText = Html.fromHtml("<font color='" + hexColorString + "'>" + text + "</font>");
		}
		
		return returnText;
	}
	
		
	@SuppressWarnings("deprecation")
	public static void setCursorDrawableColor(EditText editText, int color) {
	    try {
	        // Reads TextView's private cursor resource id and the editor's cursor drawable field
	        // by reflection; any missing field or access failure is swallowed by the catch,
	        // leaving the cursor unchanged.
	        Field fCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
	        fCursorDrawableRes.setAccessible(true);
	        int cursorDrawableRes = fCursorDrawableRes.getInt(editText);
	        Field fEditor = TextView.class.getDeclaredField("mEditor");
	        fEditor.setAccessible(true);
	        Object editor = fEditor.get(editText);
	        Field fCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
	        fCursorDrawable.setAccessible(true);
	        
	        // Two separately obtained copies of the cursor drawable are each tinted and stored
	        // together in the editor's field.
	        Drawable[] drawables = new Drawable[2];
	        drawables[0] = ContextCompat.getDrawable(editText.getContext(), cursorDrawableRes);
	        drawables[1] = ContextCompat.getDrawable(editText.getContext(), cursorDrawableRes);
	        drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
	        drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
	        fCursorDrawable.set(editor, drawables);
	    } catch (Throwable ignored) {
	    }
	}

    public static int getColorWithAlpha(int color, float alpha) {
        // Scales the existing alpha rather than replacing it: an opaque color with alpha 0.5 gives
        // Math.round(127.5) = 128.
        int a = Math.round(Color.alpha(color) * alpha);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(a, r, g, b);
    }
}
