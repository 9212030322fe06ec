package com.syvofen.tools.graphics.instex.layer.draw;

import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * One shape with its own paint, stroke, fill flag and optional composite, drawn the way
 * BasicShape draws: filled, or outlined with the stroke.
 */
public class BasicDrawableItem {
	private Point2D location = new Point2D.Double();
	private Paint paint;
	private Stroke stroke;
	private boolean fill;
	private Composite composite;
	private Shape shape;

	public Point2D getLocation() {
		return location;
	}

	public void setLocation(Point2D location) {
		this.location = location;
	}

	public void setPaint(Paint paint) {
		this.paint = paint;
	}

	public void setStroke(Stroke stroke) {
		this.stroke = stroke;
	}

	public void setFill(boolean fill) {
		this.fill = fill;
	}

	public void setComposite(Composite composite) {
		this.composite = composite;
	}

	public Shape getShape() {
		return shape;
	}

	public void setShape(Shape shape) {
		this.shape = shape;
	}

	/**
	 * An outline's bounds include the stroke width.
	 */
	public Rectangle2D doGetBoundingBox() {
		return (stroke != null && !fill ? stroke.createStrokedShape(shape) : shape).getBounds2D();
	}

	/**
	 * The copy shares paint, stroke, composite and shape, which are never changed in place, but
	 * gets its own location.
	 */
	public BasicDrawableItem doDuplicate() {
		BasicDrawableItem copy = new BasicDrawableItem();
		copy.location = (Point2D) location.clone();
		copy.paint = paint;
		copy.stroke = stroke;
		copy.fill = fill;
		copy.composite = composite;
		copy.shape = shape;
		return copy;
	}

	/**
	 * A null composite or stroke keeps the one the graphics already has.
	 */
	public void doDraw(Graphics2D g) {
		if (composite != null) {
			g.setComposite(composite);
		}
		if (paint != null) {
			g.setPaint(paint);
		}
		if (fill) {
			g.fill(shape);
		} else {
			if (stroke != null) {
				g.setStroke(stroke);
			}
			g.draw(shape);
		}
	}
}
