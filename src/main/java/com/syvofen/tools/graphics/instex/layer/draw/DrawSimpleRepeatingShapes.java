/*
 * Builds the drawable items for layers that draw one shape per iteration: a base item with a
 * random position, paint, stroke and fill, plus translated copies so the shape wraps at the image
 * edges.
 */
package com.syvofen.tools.graphics.instex.layer.draw;

import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

public abstract class DrawSimpleRepeatingShapes extends DrawRepeatingShapes {

	@Override
	protected BasicDrawableItem doGetBasicDrawableItem() {
		BasicDrawableItem item = new BasicDrawableItem();

		Point2D point = doGetRandomPoint();

		item.setLocation(point);
		item.setPaint(doGetPaint());
		item.setStroke(doGetStroke());
		item.setFill(getControls().doGetFill());

		return item;
	}

	@Override
	protected List<BasicDrawableItem> doGetDrawableItem() {
		// Copies are made after doGetShape has moved the location, and each copy's shape and
		// location get the same wrap offset, so they stay consistent.
		BasicDrawableItem item = doGetShape();
		ArrayList<BasicDrawableItem> items = new ArrayList<BasicDrawableItem>();
		items.add(item);
		Point2D origin = item.getLocation();

		List<Point2D> mirroredPoints = doGetMirroredShapesPoints(item
				.doGetBoundingBox());

		for (Point2D point : mirroredPoints) {
			BasicDrawableItem dupe = item.doDuplicate();
			dupe.setLocation(new Point2D.Double(origin.getX() + point.getX(),
					origin.getY() + point.getY()));
			AffineTransform transform = new AffineTransform();
			transform.setToTranslation(point.getX(), point.getY());

			dupe.setShape(transform.createTransformedShape(dupe.getShape()));

			items.add(dupe);
		}

		return items;
	}

	protected Paint doGetPaint() {
		if (getControls().doIsFixedColor()) {
			return getControls().doGetFixedColor();
		} else {
			return getControls().doGetRandomColorClass();
		}
	}

	protected Stroke doGetStroke() {
		Stroke brush_stroke = null;
		if (!getControls().doGetFill()) {
			if (getControls().doGetStrokeDash() > 0) {
				// A zero-length on segment with round caps draws each dash as a dot of the stroke
				// thickness, spaced by the dash value. Filled shapes get a null stroke.
				float[] dash = { 0, getControls().doGetStrokeDash() };

				brush_stroke = new BasicStroke(
						(float) getControls().doGetStrokeThickness(),
						BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f,
						dash, 0.0f);
			} else {
				brush_stroke = new BasicStroke(
						(float) getControls().doGetStrokeThickness());
			}
		}

		return brush_stroke;
	}
}
