/*
 * Runs the per-iteration drawing loop for shape layers and computes the offsets that make a shape
 * wrap across the layer image's edges. Each render reseeds two random generators from the seed
 * control. It then calls doPreDrawInit once and, on each iteration, doIterationInit followed by
 * doGetDrawableItem, drawing every item returned. doGetMirroredShapesPoints turns a bounding box
 * into one translation per neighbouring tile the box reaches.
 */
package com.syvofen.tools.graphics.instex.layer.draw;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public abstract class DrawRepeatingShapes extends Draw {

	@Override
	protected void doUpdateLayer(Graphics2D image_graphics) {
		doInitRandomizers();
		doPreDrawInit();

		for (drawIteration = 0; drawIteration < doGetDrawCount(); drawIteration++) {
			doIterationInit();

			List<BasicDrawableItem> tiles = doGetDrawableItem();

			for (BasicDrawableItem tile : tiles) {
				tile.doDraw(image_graphics);
			}

		}
	}

	protected abstract BasicDrawableItem doGetBasicDrawableItem();

	protected abstract BasicDrawableItem doGetShape();

	protected abstract List<BasicDrawableItem> doGetDrawableItem();

	/**
	 * Each overlap counter is how many image widths or heights the box reaches past that edge. In
	 * a 100-wide image, a box at x = -30 gives west (int)(30/100)+1 = 1, and a box from x = 80 of
	 * width 50 ends at 130, giving east 1. A box fully inside returns an empty list.
	 */
	protected List<Point2D> doGetMirroredShapesPoints(Rectangle2D boundingBox) {

		ArrayList<Point2D> points = new ArrayList<Point2D>();

		int overlap_north = 0;
		int overlap_east = 0;
		int overlap_south = 0;
		int overlap_west = 0;

		double y = boundingBox.getY();
		double x = boundingBox.getX();

		double w = x + boundingBox.getWidth();
		double h = y + boundingBox.getHeight();

		if (y < 0) {
			overlap_north = (int) (-1 * y / doGetHeight()) + 1;
		}

		if (x < 0) {
			overlap_west = (int) (-1 * x / doGetWidth()) + 1;
		}

		if (w >= doGetWidth()) {
			overlap_east = (int) (w / doGetWidth());
		}

		if (h >= doGetHeight()) {
			overlap_south = (int) (h / doGetHeight());
		}

		int count_north = overlap_north;
		int count_east = overlap_east;
		int count_south = overlap_south;
		int count_west = overlap_west;

		// Each ring adds the edge cells for every side still overlapping. It adds the corner cells
		// of that ring that lie within the counts of both adjacent sides. All counters fall
		// together, so the loop runs as many rings as the largest count.
		int ring = 0;
		while (overlap_north > 0 || overlap_east > 0 || overlap_south > 0
				|| overlap_west > 0) {
			ring++;
			if (overlap_north > 0) {
				doParallelDraw(boundingBox, points, 0, ring);
			}
			doCornerRing(boundingBox, points, ring, count_east, count_north, 1);
			if (overlap_west > 0) {
				doParallelDraw(boundingBox, points, -1 * ring, 0);
			}
			doCornerRing(boundingBox, points, ring, count_west, count_north, 2);
			if (overlap_south > 0) {
				doParallelDraw(boundingBox, points, 0, -1 * ring);
			}
			doCornerRing(boundingBox, points, ring, count_west, count_south, 3);
			if (overlap_east > 0) {
				doParallelDraw(boundingBox, points, ring, 0);
			}
			doCornerRing(boundingBox, points, ring, count_east, count_south, 4);
			overlap_north--;
			overlap_east--;
			overlap_south--;
			overlap_west--;
		}

		return points;
	}

	private void doCornerRing(Rectangle2D boundingBox,
			ArrayList<Point2D> points, int ring, int x_count, int y_count, int quadrant) {
		// When the ring lies within both counts, the whole corner layer is added at once.
		// Otherwise only cells whose outer coordinate equals the ring and that lie inside both
		// counts are added. With east 1 and north 2, ring 1 adds (1,1) and ring 2 adds (1,2).
		if (x_count >= ring && y_count >= ring) {
			doParellelCornerDraw(boundingBox, points, ring, quadrant);
			return;
		}
		int x_sign = (quadrant == 2 || quadrant == 3) ? -1 : 1;
		int y_sign = (quadrant == 3 || quadrant == 4) ? -1 : 1;
		for (int i = 1; i <= Math.min(ring, x_count); i++) {
			for (int j = 1; j <= Math.min(ring, y_count); j++) {
				if (i == ring || j == ring) {
					doParallelDraw(boundingBox, points, i * x_sign, j * y_sign);
				}
			}
		}
	}

	private void doParellelCornerDraw(Rectangle2D boundingBox,
			ArrayList<Point2D> points, int step, int quadrant) {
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
			doParallelDraw(boundingBox, points, other_offset * x_quad_multi,
					step * y_quad_multi);
			doParallelDraw(boundingBox, points, step * x_quad_multi,
					other_offset * y_quad_multi);

		}
		doParallelDraw(boundingBox, points, step * x_quad_multi, step
				* y_quad_multi);
	}

	protected void doParallelDraw(Rectangle2D boundingBox,
			ArrayList<Point2D> points, int x, int y) {
		// Cell coordinates become pixel translations, with x negated. A box overflowing the east
		// edge gets a copy shifted left, and north cells shift down, matching a box above the top
		// edge.
		points.add(new Point2D.Double(-1 * x * doGetWidth(), y * doGetHeight()));
	}

	protected int doGetDrawCount() {
		return getControls().doGetDrawCount();
	}

	protected void doPreDrawInit() {

	}

	protected void doIterationInit() {

	}

	protected Point2D doGetRandomPoint() {
		int w = doGetWidth();
		int h = doGetHeight();

		// Java's % keeps the dividend's sign, so a negative offset can leave x negative: with w
		// 100, random 10 and offset -30 the result is -20, and adding w yields 80. w and h must be
		// positive or nextInt throws.
		int x = (Math.abs(position_randomizer.nextInt(w)) + getControls()
				.doGetOffsetX())
				% w;
		int y = (Math.abs(position_randomizer.nextInt(h)) + getControls()
				.doGetOffsetY())
				% h;

		if (x < 0) {
			x += w;
		}
		if (y < 0) {
			y += h;
		}

		return new Point2D.Double(x, y);
	}

	private int drawIteration = 0;

	/* Random number generators */
	private Random position_randomizer = null;
	private Random angle_randomizer = null;

	public Random doGetPositionRandomizer() {
		return position_randomizer;
	}

	public Random doGetAngleRandomizer() {
		return angle_randomizer;
	}

	private void doInitRandomizers() {
		position_randomizer = new Random(getControls().doGetRandomizer());
		// Each generator skips its first value before use; removing these calls would change every
		// pattern drawn from an existing seed.
		position_randomizer.nextBoolean();
		angle_randomizer = new Random(getControls().doGetRandomizer() + 1);
		angle_randomizer.nextBoolean();
	}
}
