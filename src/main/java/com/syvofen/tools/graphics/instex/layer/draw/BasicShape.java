/*
 * Scatters a subclass-supplied shape across the layer image a configured number of times, and
 * repeats each copy on the far side of any edge it crosses so the result tiles without seams.
 * doUpdateLayer reseeds the generators and then, for each iteration, takes a shape from the
 * subclass, picks paint and stroke from the controls, places the shape with doTransform, paints it
 * and passes its bounds to doMakeSeamless. doMakeSeamless works outward ring by ring, and every
 * wrapped copy is painted through doParallelDraw. Subclasses can hook doPreDrawInit,
 * doIterationInit and doGetComposite, and can read doGetDrawIteration while the loop runs.
 */
package com.syvofen.tools.graphics.instex.layer.draw;

import java.awt.BasicStroke;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Random;

public abstract class BasicShape extends Draw {
	/**
	 * Stays null until doInitRandomizers runs, and doTransform dereferences it, so placement only
	 * works after doUpdateLayer has reseeded it.
	 */
	private Random position_randomizer = null;
	private Random angle_randomizer = null;
	/**
	 * Index of the copy being drawn, valid only while the doUpdateLayer loop runs; subclasses read
	 * it through doGetDrawIteration.
	 */
	private int drawIteration;

	public Random doGetPositionRandomizer() {
		return position_randomizer;
	}

	public Random doGetAngleRandomizer() {
		return angle_randomizer;
	}

	/**
	 * (re)init the randomizers by picking a seed value
	 */
	public void doInitRandomizers() {
		// Reseeding from the control value at the start of each update makes the sequences restart
		// instead of continuing from the previous render.
		position_randomizer = new Random(getControls().doGetRandomizer());
		position_randomizer.nextBoolean(); // burn the first value
		angle_randomizer = new Random(getControls().doGetRandomizer());
		angle_randomizer.nextBoolean(); // burn the first value
	}

	/**
	 * override this to set up the shape to be drawn
	 */
	protected abstract Shape doGetShape();

	/**
	 * override this to prepare state before drawing begins
	 */
	protected void doPreDrawInit() {

	}

	/**
	 * If this is true , shapes are filled in otherwise they are outlined
	 */
	protected boolean doGetFill() {
		return getControls().doGetFill();
	}

	/**
	 * Rotation is applied about the chosen location, so the shape's origin lands on that point and
	 * the shape spins around it rather than around the image origin.
	 */
	protected Shape doTransform(Shape shape) {
		AffineTransform transformer = new AffineTransform();
		int w = doGetWidth();
		int h = doGetHeight();
		// For example, with w=100, a drawn value of 30 and offset -50, the sum is -20 and -20 %
		// 100 stays -20, which the check below turns into 80.
		int x_location = (Math.abs(position_randomizer.nextInt(w)) + getControls()
				.doGetOffsetX()) % w;
		int y_location = (Math.abs(position_randomizer.nextInt(h)) + getControls()
				.doGetOffsetY()) % h;
		// Java's % keeps the sign of the dividend, so a negative offset needs one more wrap to
		// land inside 0..w-1.
		if (x_location < 0) {
			x_location += w;
		}
		if (y_location < 0) {
			y_location += h;
		}
		if (getControls().doRotation()) {
			transformer.rotate(getControls().doGetRotationInRadians(), x_location,
					y_location);
		}
		transformer.translate(x_location, y_location);
		return transformer.createTransformedShape(shape);
	}

	protected Paint doGetPaint() {
		if (getControls().doIsFixedColor()) {
			return getControls().doGetFixedColor();
		} else {
			return getControls().doGetRandomColorClass();
		}
	}

	/**
	 * Returns null when shapes are filled, so doUpdateLayer leaves the current stroke untouched
	 * and measures bounds from the bare shape.
	 */
	protected Stroke doGetBrushStroke() {
		Stroke brush_stroke = null;
		if (!getControls().doGetFill()) {
			if (getControls().doGetStrokeDash() > 0) {
				// Zero-length dashes with round caps draw dots of stroke-thickness diameter,
				// spaced by the dash value.
				float[] dash = { 0, getControls().doGetStrokeDash() };
				brush_stroke = new BasicStroke(getControls().doGetStrokeThickness(),
						BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f, dash, 0f);
			} else {
				brush_stroke = new BasicStroke(getControls().doGetStrokeThickness());
			}
		}
		return brush_stroke;
	}

	protected int doGetDrawCount() {
		return getControls().doGetDrawCount();
	}

	protected int doGetDrawIteration() {
		return this.drawIteration;
	}

	/**
	 * Counts how many whole tiles the bounds spill past each edge, then draws shifted copies in
	 * growing rings until every spill is covered; it always returns true.
	 */
	protected boolean doMakeSeamless(Graphics2D g, Shape shape, Rectangle2D boundingBox) {
		int overlap_north = 0;
		int overlap_east = 0;
		int overlap_south = 0;
		int overlap_west = 0;
		double y = boundingBox.getY();
		double x = boundingBox.getX();
		double w = x + boundingBox.getWidth();
		double h = y + boundingBox.getHeight();
		if (y < 0) {
			// With an image height of 100, y=-30 gives 0+1=1 copy and y=-130 gives 1+1=2 copies.
			overlap_north = (int) (-1 * y / doGetHeight()) + 1;
		}
		if (x < 0) {
			overlap_west = (int) (-1 * x / doGetWidth()) + 1;
		}
		if (w >= doGetWidth()) {
			// With an image width of 100, a right edge at 150 gives 1 copy and one at 250 gives 2.
			overlap_east = (int) (w / doGetWidth());
		}
		if (h >= doGetHeight()) {
			overlap_south = (int) (h / doGetHeight());
		}
		int count_north = overlap_north;
		int count_east = overlap_east;
		int count_south = overlap_south;
		int count_west = overlap_west;
		int ring = 0;
		while (overlap_north > 0 || overlap_east > 0 || overlap_south > 0
				|| overlap_west > 0) {
			ring++;
			if (overlap_north > 0) {
				this.doParallelDraw(0, 0 + ring, shape, g);
			}
			// Quadrants 1 to 4 pair east/north, west/north, west/south and east/south, so diagonal
			// copies are drawn only where both adjoining edges spill.
			this.doCornerRing(ring, count_east, count_north, 1, shape, g);
			if (overlap_west > 0) {
				this.doParallelDraw(0 - ring, 0, shape, g);
			}
			this.doCornerRing(ring, count_west, count_north, 2, shape, g);
			if (overlap_south > 0) {
				this.doParallelDraw(0, 0 - ring, shape, g);
			}
			this.doCornerRing(ring, count_west, count_south, 3, shape, g);
			if (overlap_east > 0) {
				this.doParallelDraw(0 + ring, 0, shape, g);
			}
			this.doCornerRing(ring, count_east, count_south, 4, shape, g);
			overlap_north--;
			overlap_east--;
			overlap_south--;
			overlap_west--;
		}
		return true;
	}

	protected void doIterationInit() {

	}

	/**
	 * A null return keeps whatever composite the Graphics2D already has.
	 */
	protected Composite doGetComposite() {
		return null;
	}

	@Override
	protected void doUpdateLayer(Graphics2D g) {
		// Reseeding must come before doPreDrawInit and the loop, so that all position draws start
		// from the same point in the sequence.
		doInitRandomizers();
		doPreDrawInit();
		Composite layerComposite = this.doGetComposite();
		if (layerComposite != null) {
			g.setComposite(layerComposite);
		}

		int loop_end = this.doGetDrawCount();
		for (this.drawIteration = 0; this.drawIteration < loop_end; this.drawIteration++) {
			this.doIterationInit();
			g.setPaint(doGetPaint());
			Shape shape = doGetShape();
			if (shape != null) {
				Stroke brush_stroke = this.doGetBrushStroke();
				if (brush_stroke != null) {
					g.setStroke(brush_stroke);
				}
				shape = doTransform(shape);
				if (this.doGetFill()) {
					g.fill(shape);
				} else {
					g.draw(shape);
				}
				Rectangle2D boundingBox;
				// The stroked outline is wider than the geometric shape, so its bounds decide when
				// a thick line crossing an edge needs a copy.
				if (brush_stroke != null) {
					boundingBox = brush_stroke.createStrokedShape(shape).getBounds2D();
				} else {
					boundingBox = shape.getBounds2D();
				}
				doMakeSeamless(g, shape, boundingBox);
			}

		}
	}

	/**
	 * When one side runs out before this ring, only the cells inside both counts are drawn; with
	 * x_count=2 and y_count=1, ring 1 draws (1,1) and ring 2 draws just (2,1).
	 */
	private void doCornerRing(int ring, int x_count, int y_count, int quadrant, Shape shape, Graphics2D g) {
		if (x_count >= ring && y_count >= ring) {
			this.doParellelCornerDraw(ring, quadrant, shape, g);
			return;
		}
		int x_sign = (quadrant == 2 || quadrant == 3) ? -1 : 1;
		int y_sign = (quadrant == 3 || quadrant == 4) ? -1 : 1;
		for (int i = 1; i <= Math.min(ring, x_count); i++) {
			for (int j = 1; j <= Math.min(ring, y_count); j++) {
				if (i == ring || j == ring) {
					this.doParallelDraw(i * x_sign, j * y_sign, shape, g);
				}
			}
		}
	}

	/**
	 * Draws the L-shaped band at distance step: cells (k, step) and (step, k) for k below step,
	 * plus the diagonal cell (step, step).
	 */
	private void doParellelCornerDraw(int step, int quadrant, Shape shape, Graphics2D g) {
		int x_quad_multi = 1;
		int y_quad_multi = 1;
		if (quadrant == 2) {
			x_quad_multi = -1;
		} else if (quadrant == 3) {
			x_quad_multi = -1;
			y_quad_multi = -1;
		} else if (quadrant == 4) {
			y_quad_multi = -1;
		}
		for (int other_offset = 1; other_offset < step; other_offset++) {
			this.doParallelDraw(other_offset * x_quad_multi, step * y_quad_multi, shape, g);
			this.doParallelDraw(step * x_quad_multi, other_offset * y_quad_multi, shape, g);
		}
		this.doParallelDraw(step * x_quad_multi, step * y_quad_multi, shape, g);
	}

	/**
	 * x is negated so that a positive x shifts the copy left by whole image widths, while a
	 * positive y shifts it down by whole heights.
	 */
	protected void doParallelDraw(int x, int y, Shape shape, Graphics2D g) {
		AffineTransform shifter = new AffineTransform();
		x *= -1;
		x *= this.doGetWidth();
		y *= this.doGetHeight();
		shifter.setToTranslation(x, y);
		Shape temp = shifter.createTransformedShape(shape);
		if (this.doGetFill()) {
			g.fill(temp);
		} else {
			g.draw(temp);
		}
	}
}
