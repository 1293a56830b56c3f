/*
 * Shows a filled triangle as the view's background, pointing up, down, left or right. Its colour
 * is the current event's primary colour, read once at construction. The XML constructors read the
 * direction from an unnamespaced "direction" attribute; the code-only constructor always points
 * up.
 */
package com.meldavo.widget;

import android.content.Context;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.AttributeSet;
import android.view.View;

import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;

public class TriangleView extends View {

	public TriangleView(Context context) {
		super(context);
		createTriangleDrawable("up");
	}
	
	public TriangleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createTriangleDrawable(attrs.getAttributeValue(null, "direction"));
	}

	public TriangleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		createTriangleDrawable(attrs.getAttributeValue(null, "direction"));
	}

	private void createTriangleDrawable(String direction) {
		// These measure-spec values serve directly as the path coordinates and as the PathShape's
		// standard size, which the shape then scales to the view's bounds.
		int width = MeasureSpec.makeMeasureSpec(30, 1);
		int height = MeasureSpec.makeMeasureSpec(20, 1);
		Path path = new Path();
		if (direction == null) direction = "up";
		switch (direction) {
		case "up":
				path.moveTo(0, height);
				path.lineTo(width / 2, 0);
				path.lineTo(width, height);
			break;
		case "down":
				path.moveTo(0, 0);
				path.lineTo(width / 2, height);
				path.lineTo(width, 0);

			break;
		case "right":
				path.moveTo(0, 0);
				path.lineTo(width, height / 2);
				path.lineTo(0, height);
			break;
		case "left":
				path.moveTo(width, 0);
				path.lineTo(0, height / 2);
				path.lineTo(width, height);
			break;
		// An unrecognised direction leaves the path empty, so nothing is filled.
		default:
			break;
		}
				
		path.close();		
		ShapeDrawable drawable = new ShapeDrawable(new PathShape(path, width, height));
		drawable.getPaint().setColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
		setBackgroundDrawable(drawable);
	}
}
