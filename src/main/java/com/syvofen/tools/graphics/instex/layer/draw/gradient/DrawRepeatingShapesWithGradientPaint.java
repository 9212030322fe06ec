package com.syvofen.tools.graphics.instex.layer.draw.gradient;

import com.syvofen.image_lib.palette.GradientMap;
import com.syvofen.tools.graphics.instex.layer.draw.BasicDrawableItem;
import com.syvofen.tools.graphics.instex.layer.draw.DrawRepeatingShapes;
import com.syvofen.tools.graphics.instex.node.Controls;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Base for repeated shapes that each carry their own gradient paint. The gradient map is rebuilt
 * at the start of every iteration.
 */
public abstract class DrawRepeatingShapesWithGradientPaint extends DrawRepeatingShapes {

	private final GradientMap gradient;

	public DrawRepeatingShapesWithGradientPaint() {
		gradient = new GradientMap();
	}

	public GradientMap doGetGradientMap() {
		return gradient;
	}

	private int max = 256;

	@Override
	protected BasicDrawableItem doGetBasicDrawableItem() {
		BasicDrawableItem item = new BasicDrawableItem();
		Point2D point = doGetRandomPoint();
		item.setLocation(point);
		item.setFill(true);
		return item;
	}

	protected abstract Paint doGetPaint(Point2D point);

	@Override
	protected List<BasicDrawableItem> doGetDrawableItem() {
		// Each mirrored copy is translated by its offset. Its paint is then rebuilt around the
		// copy's bounds centre, because translating the shape does not move the paint.
		BasicDrawableItem item = doGetShape();
		List<BasicDrawableItem> items = new ArrayList<>();
		items.add(item);
		List<Point2D> mirroredPoints = doGetMirroredShapesPoints(item.doGetBoundingBox());

		for (Point2D point : mirroredPoints) {
			BasicDrawableItem dupe = item.doDuplicate();
			dupe.setLocation(new Point2D.Double(item.getLocation().getX() + point.getX(), item.getLocation().getY() + point.getY()));
			AffineTransform transform = new AffineTransform();
			transform.setToTranslation(point.getX(), point.getY());
			dupe.setShape(transform.createTransformedShape(dupe.getShape()));
			dupe.setPaint(doGetPaint(new Point2D.Double(dupe.getShape().getBounds2D().getCenterX(), dupe.getShape().getBounds2D()
					.getCenterY())));
			items.add(dupe);
		}
		return items;
	}

	/**
	 * Returns a 3 element float map of gradient fractions with the middle fraction calculated from the Shift parameter.
	 * <p>
	 * 
	 * @return float[] representing the start, middle, and end gradient intensities
	 */
	protected float[] getGradientShift() {
		float shiftAmount = .001f;
		// Shift control 96 gives 0.04, 100 gives 0, and 0 gives 1.
		float shift = Math.abs(getControls().doGetShift() - 100f) / 100f;

		// prevent shift from being set to an endpoint value; this prevents first or last color from being skipped
		if (shift == .0) {
			shift += shiftAmount;
		} else if (shift == 1.0f) {
			shift -= shiftAmount;
		}

		return new float[] { 0f, shift, 1.0f };
	}

	/**
	 * Returns a 3 element Color array of gradient color endpoints with the middle color calculated from the Brightness parameter.
	 * <p>
	 * 
	 * @return Color[] representing the start, middle, and end gradient colors
	 */
	protected Color[] getGradientColorMapping() {
		// Reads the first and last map entries, so the map must have been built and must be
		// non-empty.
		return new Color[] { doGetGradientMap().get(0), doGetGradientMap().getColorByScale(Math.abs(getControls().doGetBrightness() - Controls.BRIGHTNESS.getMax())), doGetGradientMap().get(doGetGradientMap().size() - 1) };
	}

	/**
	 * A fixed or random start colour is paired with the background colour at the end.
	 */
	protected void doResetGradient() {
		Color color;
		if (getControls().doIsFixedColor()) {
			color = getControls().doGetFixedColor();
		} else {
			color = getControls().doGetRandomColorClass();
		}
		gradient.clearGradient();
		gradient.addGradientColor(color);
		gradient.addGradientColor(getControls().doGetBackgroundColor(), max);
		gradient.build();
	}

	@Override
	protected void doIterationInit() {
		// Rebuilt per iteration so that non-fixed colours change between iterations.
		doResetGradient();
	}
}
