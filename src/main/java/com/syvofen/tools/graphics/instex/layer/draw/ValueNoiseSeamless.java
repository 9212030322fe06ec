/*
 * Fills the layer image with tiling value noise: a seeded square lattice of random values is
 * sampled with smootherstep-weighted bilinear blending, and its indices wrap so the right and
 * bottom edges meet the left and top. The Max control sets the lattice size, Min raises the lowest
 * palette index used, and the width and height controls set the size of the solid pixel blocks.
 * Each noise value picks a colour from a 256-entry lookup table built from the
 * foreground-to-background gradient. All pixels are collected in one array and written to the
 * image in a single call. Saving and loading write and read twelve integer controls in the same
 * fixed order.
 */
package com.syvofen.tools.graphics.instex.layer.draw;

import com.syvofen.image_lib.blends.CompositeList;
import com.syvofen.image_lib.palette.GradientMap;
import com.syvofen.tools.graphics.instex.layer.Layer;
import com.syvofen.tools.graphics.instex.node.ControlDetails;
import com.syvofen.tools.graphics.instex.node.Controls;
import com.syvofen.tools.graphics.instex.node.LayerControlsInterface;
import com.syvofen.tools.graphics.instex.utils.ByteUtils;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Seamless smooth value noise.
 *
 * The algorithm relies on seamless smoothed interpolation between a fixed,
 * wrapping random lattice.
 */
public class ValueNoiseSeamless extends Draw {

	/**
	 * Kept as a field and cleared and rebuilt on every draw, so colour changes in the controls are
	 * picked up on the next update.
	 */
	private GradientMap	gradient = new GradientMap();

	public ValueNoiseSeamless() {};

	@Override
	public Layer newLayer() {
		return new ValueNoiseSeamless();
	}

	@Override
	public String doGetToolName() {
		return "Value Noise";
	}

	@Override
	public boolean breaksTiling() {
		// Lattice indices wrap modulo the grid size, so the output repeats seamlessly across the
		// image edges.
		return false;
	}

	@Override
	protected List<ControlDetails> doGetControlRequirements() {
		List<ControlDetails> controls = new ArrayList<>();

		controls.add(new ControlDetails(Controls.RANDOMIZER));
		controls.add(new ControlDetails(Controls.DIMENTIONS));	// pixel block dimensions (width × height)
		controls.add(new ControlDetails(Controls.MIN_MAX, 10, 320, 80).setTooltip("Min must be less than Max; values too close together reduce contrast"));
		controls.add(new ControlDetails(Controls.FOREGROUND_COLORS));
		controls.add(new ControlDetails(Controls.BACKGROUND_COLORS));
		controls.add(new ControlDetails(Controls.COMPOSITES));

		return controls;
	}

	@Override
	protected void doTweakControls(LayerControlsInterface controls) {
		// New layers start with the ADD composite and 1×1 blocks, so each pixel gets its own noise
		// sample.
		controls.doSetCompositeSelected(CompositeList.ADD);
		controls.doSetWidth(1);
		controls.doSetHeight(1);
	}

	// -------------------------------------------------------------------------
	// Helpers
	// -------------------------------------------------------------------------

	/** Perlin fade / smootherstep */
	private static double fade(double t) {
		// Maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends, so blended values join
		// smoothly across lattice cells.
		return t * t * t * (t * (t * 6 - 15) + 10);
	}

	private static double lerp(double a, double b, double t) {
		return a + t * (b - a);
	}

	// -------------------------------------------------------------------------
	// Core draw
	// -------------------------------------------------------------------------

	@Override
	protected void doUpdateLayer(Graphics2D g2d) {

		// Lattice granularity derived from the Max control
		final int gridSize = Math.max(1, getControls().doGetMax() / 10);
		final int imgW = doGetWidth();
		final int imgH = doGetHeight();
		final int pixW = getControls().doGetWidth() ;
		final int pixH = getControls().doGetHeight();
		final int seed = getControls().doGetRandomizer();

		// --- 1. Build a (gridSize × gridSize) lattice of pseudo-random values in [0,1] ---
		double[][] grid = new double[gridSize][gridSize];
		// A fixed seed gives the same lattice every time, so redrawing with unchanged controls
		// reproduces the same image.
		Random rng = new Random(seed);
		for (int x = 0; x < gridSize; x++) {
			for (int y = 0; y < gridSize; y++) {
				grid[x][y] = rng.nextDouble();
			}
		}

		// --- 2. Build palette ---
		gradient.clearGradient();
		// The foreground colour is the first colour added, and the background is added with 256.
		gradient.addGradientColor(getControls().doGetForgroundColor());
		gradient.addGradientColor(getControls().doGetBackgroundColor(), 256);
		gradient.build();

		// Apply Min clip: raise the floor of the palette
		final int minPal = Math.max(0, Math.min(getControls().doGetMin() - 10, 255));
		final int maxPal = 255; // Max slider drives lattice granularity (gridSize above),
								// not range cutoff.
		final int palRange = maxPal - minPal;
		// Indexed by colorIdx, which the mapping below keeps within minPal..255.
		final int[] lut = buildLut(gradient);

		// --- 3. Render via direct pixel array ---
		final int[] pixels = new int[imgW * imgH];

		// Steps one block at a time; every pixel in a block shares the noise sample taken at the
		// block's top-left corner.
		for (int px = 0; px < imgW; px += pixW) {
			// Map pixel column into lattice coords
			double fx = (double) px / imgW * gridSize;
			// fx runs from 0 up to just under gridSize across the image. For example, with imgW
			// 512 and gridSize 8, px 448 gives fx 7.0, so ix is 7 and tx is 0.
			int    ix =  (int) Math.floor(fx);
			double tx = fx - ix;
			double ux = fade(tx);

			// With ix at gridSize - 1, ix1 wraps to 0, so the last cell blends back into the first
			// column and the tile joins its left edge.
			int ix0 = ix % gridSize;
			int ix1 = (ix + 1) % gridSize;

			for (int py = 0; py < imgH; py += pixH) {
				double fy = (double) py / imgH * gridSize;
				int    iy =  (int) Math.floor(fy);
				double ty = fy - iy;
				double uy = fade(ty);

				int iy0 = iy % gridSize;
				int iy1 = (iy + 1) % gridSize;

				// Bilinear blend of the four surrounding grid samples
				double v00 = grid[ix0][iy0];
				double v10 = grid[ix1][iy0];
				double v01 = grid[ix0][iy1];
				double v11 = grid[ix1][iy1];

				double bottom  = lerp(v00, v10, ux);
				double top     = lerp(v01, v11, ux);
				double value   = lerp(bottom, top, uy);    // [0, 1]

				// Map to palette range
				double gray = Math.min(Math.max(value, 0.0), 1.0); // clamp
				// Scales gray over palRange + 1 slots and caps the result at palRange, so gray 1.0
				// still lands on index 255. For example, Min 80 gives minPal 70 and palRange 185,
				// and gray 0.5 gives 70 + 93 = 163.
				int colorIdx = minPal + Math.min((int)(gray * (palRange + 1)), palRange);

				int argbPx = lut[colorIdx];
				// The edge checks clip blocks that extend past the right or bottom edge when the
				// image size is not a multiple of the block size.
				for (int dy = 0; dy < pixH; dy ++) {
					int fillY = py + dy;
					if (fillY >= imgH) break;
					for (int dx = 0; dx < pixW; dx ++) {
						int fillX = px + dx;
						if (fillX >= imgW) break;
						pixels[fillY * imgW + fillX] = argbPx;
					}
				}
			}
		}

		// Pixels are stored row by row with a stride of imgW, matching the scansize passed here.
		doGetImage().setRGB(0, 0, imgW, imgH, pixels, 0, imgW);
	}

	// =========================================================================
	// File I/O
	// =========================================================================

	private static final int CURRENT_FILE_VERSION = 1;

	/**
	 * Reads the same twelve integers that doSaveToStream writes, in the same order; any version
	 * other than 1 throws an exception.
	 */
	public ValueNoiseSeamless(int version, InputStream in) throws IOException {
		switch (version) {
			case 1:
				getControls().doSetRandomizer(ByteUtils.inInt(in));
				getControls().doSetWidth(ByteUtils.inInt(in));
				getControls().doSetHeight(ByteUtils.inInt(in));
				getControls().doSetMin(ByteUtils.inInt(in));
				getControls().doSetMax(ByteUtils.inInt(in));
				getControls().doSetFgRed(ByteUtils.inInt(in));
				getControls().doSetFgGreen(ByteUtils.inInt(in));
				getControls().doSetFgBlue(ByteUtils.inInt(in));
				getControls().doSetBgRed(ByteUtils.inInt(in));
				getControls().doSetBgGreen(ByteUtils.inInt(in));
				getControls().doSetBgBlue(ByteUtils.inInt(in));
				getControls().doSetCompositeSelected(ByteUtils.inInt(in));
				break;

			default:
				throw new UnsupportedOperationException("Version not supported: " + version);
		}
	}

	@Override
	public int doGetCurrentFileVersion() {
		return CURRENT_FILE_VERSION;
	}

	@Override
	public void doSaveToStream(OutputStream out) throws IOException {

		// This order must match the version 1 branch of the stream constructor, because values are
		// read back by position only.
		ByteUtils.outInt(out, getControls().doGetRandomizer());
		ByteUtils.outInt(out, getControls().doGetWidth());
		ByteUtils.outInt(out, getControls().doGetHeight());
		ByteUtils.outInt(out, getControls().doGetMin());
		ByteUtils.outInt(out, getControls().doGetMax());
		ByteUtils.outInt(out, getControls().doGetFgRed());
		ByteUtils.outInt(out, getControls().doGetFgGreen());
		ByteUtils.outInt(out, getControls().doGetFgBlue());
		ByteUtils.outInt(out, getControls().doGetBgRed());
		ByteUtils.outInt(out, getControls().doGetBgGreen());
		ByteUtils.outInt(out, getControls().doGetBgBlue());
		ByteUtils.outInt(out, getControls().doGetCompositeSelected());
	}
}
