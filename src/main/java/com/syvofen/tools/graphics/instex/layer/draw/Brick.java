/*
 * Fills the layer pixel by pixel with a staggered brick pattern, writing straight into the layer
 * image rather than painting through the supplied Graphics2D. The generic width, height,
 * brightness and shift controls serve as column count, course count, mortar percentage and row
 * stagger. The stream constructor and doSaveToStream keep those values in one fixed order, with
 * the two position offsets added from file version 2 on.
 */
package com.syvofen.tools.graphics.instex.layer.draw;

import com.syvofen.image_lib.blends.CompositeList;
import com.syvofen.tools.graphics.instex.layer.Layer;
import com.syvofen.tools.graphics.instex.node.ControlDetails;
import com.syvofen.tools.graphics.instex.node.Controls;
import com.syvofen.tools.graphics.instex.node.LayerControlsInterface;
import com.syvofen.tools.graphics.instex.utils.ByteUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Mathematical brick-course / lattice tiling.
 * <p>Each pixel is tested against nearest-line distance: horizontal lines occur every
 * {@code brickH} pixels (giving {@code height} rows) and vertical lines every {@code brickW}
 * pixels (giving {@code width} columns per course). The mortar thickness is a percentage of
 * the smaller brick dimension.
 * Each row is shifted horizontally by 'shift' percent of a brick width relative to the row above
 * to create a brick-bond look.
 * <p><b>File version 1</b> omits {@code OFFSET_X}/{@code OFFSET_Y}; {@link #CURRENT_FILE_VERSION}
 * is 2 so position offsets are stored as well.
 */
public class Brick extends Draw {
	/**
	 * doSaveToStream always writes this layout; the stream constructor reads it and version 1 as
	 * well.
	 */
	private static final int CURRENT_FILE_VERSION = 2;

	public Brick() {
		super();
	}

	@Override
	public int doGetCurrentFileVersion() {
		return CURRENT_FILE_VERSION;
	}

	/**
	 * Fields must be read in exactly the order doSaveToStream writes them; version 1 stops before
	 * the offsets, leaving them at their starting values, and any other version throws.
	 */
	public Brick(int version, InputStream in) throws IOException {
		switch (version) {
			case 1:
				// Version 1 layout has no position offsets.
				getControls().doSetRandomizer(ByteUtils.inInt(in));
				getControls().doSetWidth(ByteUtils.inInt(in));          // columns
				getControls().doSetHeight(ByteUtils.inInt(in));         // rows
				getControls().doSetBrightness(ByteUtils.inInt(in));     // mortar thickness
				getControls().doSetShift(ByteUtils.inInt(in));          // staggered %
				getControls().doSetFgRed(ByteUtils.inInt(in));
				getControls().doSetFgGreen(ByteUtils.inInt(in));
				getControls().doSetFgBlue(ByteUtils.inInt(in));
				getControls().doSetBgRed(ByteUtils.inInt(in));
				getControls().doSetBgGreen(ByteUtils.inInt(in));
				getControls().doSetBgBlue(ByteUtils.inInt(in));
				getControls().doSetCompositeSelected(ByteUtils.inInt(in));
				break;
			case CURRENT_FILE_VERSION:
				getControls().doSetRandomizer(ByteUtils.inInt(in));
				getControls().doSetWidth(ByteUtils.inInt(in));          // columns
				getControls().doSetHeight(ByteUtils.inInt(in));         // rows
				getControls().doSetBrightness(ByteUtils.inInt(in));     // mortar thickness
				getControls().doSetShift(ByteUtils.inInt(in));          // staggered %
				getControls().doSetFgRed(ByteUtils.inInt(in));
				getControls().doSetFgGreen(ByteUtils.inInt(in));
				getControls().doSetFgBlue(ByteUtils.inInt(in));
				getControls().doSetBgRed(ByteUtils.inInt(in));
				getControls().doSetBgGreen(ByteUtils.inInt(in));
				getControls().doSetBgBlue(ByteUtils.inInt(in));
				getControls().doSetCompositeSelected(ByteUtils.inInt(in));
				getControls().doSetOffsetX(ByteUtils.inInt(in));
				getControls().doSetOffsetY(ByteUtils.inInt(in));
				break;
			default:
				throw new UnsupportedOperationException("Version not supported: " + version);
		}
	}

	/**
	 * Writes fourteen ints in version-2 order, so older files are upgraded when they are saved
	 * again.
	 */
	@Override
	public void doSaveToStream(OutputStream out) throws IOException {
		ByteUtils.outInt(out, getControls().doGetRandomizer());
		ByteUtils.outInt(out, getControls().doGetWidth());
		ByteUtils.outInt(out, getControls().doGetHeight());
		ByteUtils.outInt(out, getControls().doGetBrightness());
		ByteUtils.outInt(out, getControls().doGetShift());
		ByteUtils.outInt(out, getControls().doGetFgRed());
		ByteUtils.outInt(out, getControls().doGetFgGreen());
		ByteUtils.outInt(out, getControls().doGetFgBlue());
		ByteUtils.outInt(out, getControls().doGetBgRed());
		ByteUtils.outInt(out, getControls().doGetBgGreen());
		ByteUtils.outInt(out, getControls().doGetBgBlue());
		ByteUtils.outInt(out, getControls().doGetCompositeSelected());
		ByteUtils.outInt(out, getControls().doGetOffsetX());
		ByteUtils.outInt(out, getControls().doGetOffsetY());
	}

	@Override
	public String doGetToolName() {
		return "Brick Lattice";
	}

	@Override
	public Layer newLayer() {
		return new Brick();
	}

	@Override
	protected List<ControlDetails> doGetControlRequirements() {
		ArrayList<ControlDetails> controls = new ArrayList<ControlDetails>();
		controls.add(new ControlDetails(Controls.RANDOMIZER));
		controls.add(new ControlDetails(Controls.DIMENTIONS, 1, 64, 6).setLabel("Bricks"));
		controls.add(new ControlDetails(Controls.BRIGHTNESS, 0, 40, 8).setLabel("Mortar"));
		controls.add(new ControlDetails(Controls.SHIFT, 0, 100, 50).setLabel("Row Offset"));
		controls.add(new ControlDetails(Controls.POSITION_OFFSET));
		controls.add(new ControlDetails(Controls.FOREGROUND_COLORS));
		controls.add(new ControlDetails(Controls.BACKGROUND_COLORS));
		controls.add(new ControlDetails(Controls.COMPOSITES));
		return controls;
	}

	@Override
	protected void doTweakControls(LayerControlsInterface controls) {
		// These defaults give 6 columns, 8 courses, mortar of 8% of the smaller brick side and a
		// half-brick stagger.
		controls.doSetCompositeSelected(CompositeList.NORMAL);
		controls.doSetWidth(6);   // columns
		controls.doSetHeight(8);  // courses
		controls.doSetBrightness(8);
		controls.doSetShift(50);
		controls.doSetFgRed(150);
		controls.doSetFgGreen(60);
		controls.doSetFgBlue(45);
		controls.doSetBgRed(200);
		controls.doSetBgGreen(195);
		controls.doSetBgBlue(185);
	}

	@Override
	protected void doUpdateLayer(Graphics2D g2d) {
		// Clamping to at least 1 keeps the brick sizes below finite when a control holds zero or a
		// negative value.
		int cols = Math.max(1, getControls().doGetWidth());    // bricks across
		int rows = Math.max(1, getControls().doGetHeight());   // courses down
		int imgW = doGetWidth();
		int imgH = doGetHeight();

		// For example, a 600x400 image with 6 columns and 8 courses gives bricks of 100x50 pixels.
		double brickW = (double) imgW / cols;
		double brickH = (double) imgH / rows;

		// mortar thickness (pixels) relative to smaller brick dimension
		double mortarPx = (getControls().doGetBrightness() / 100.0) * Math.min(brickW, brickH);
		double half = mortarPx / 2.0;

		// fractional horizontal offset for staggered rows
		double offsetFrac = getControls().doGetShift() / 100.0; // 0..1

		Color brick = getControls().doGetForgroundColor();
		Color mortar = getControls().doGetBackgroundColor();
		int brickArgb = brick.getRGB();
		int mortarArgb = mortar.getRGB();

		int[] pixels = new int[imgW * imgH];
		int pxOffsetX = getControls().doGetOffsetX();
		int pxOffsetY = getControls().doGetOffsetY();
		for (int yLoop = 0; yLoop < imgH; yLoop++) {
			// The double modulo wraps negative offsets: with imgH=400, yLoop=10 and offset -30,
			// -20 % 400 is -20, and adding 400 and wrapping again gives 380.
			int ySample = ((yLoop + pxOffsetY) % imgH + imgH) % imgH;
			double yMod = ySample % brickH;
			// Distance to the nearest horizontal line; with brickH=50, ySample=49 gives yMod 49
			// and distH 1, which is under half, so the pixel is mortar.
			double distH = Math.min(yMod, brickH - yMod);

			int rowIndex = (int) (ySample / brickH);
			// The shift grows with the row index: at 50%, row 1 moves 50 pixels and row 2 moves
			// 100, which equals 0 modulo brickW, so rows alternate.
			double rowShift = rowIndex * offsetFrac * brickW;

			for (int xLoop = 0; xLoop < imgW; xLoop++) {
				int xSample = ((xLoop + pxOffsetX) % imgW + imgW) % imgW;
				// Subtracting rowShift can go negative, so the same double-modulo wrap keeps
				// xShift within 0..brickW.
				double xShift = ((xSample - rowShift) % brickW + brickW) % brickW;
				double distV = Math.min(xShift, brickW - xShift);

				// Each pixel takes one of two solid colours with no blending; a pixel near either
				// kind of line counts as mortar.
				boolean isMortar = distH < half || distV < half;
				pixels[yLoop * imgW + xLoop] = isMortar ? mortarArgb : brickArgb;
			}
		}

		// The whole buffer is written in one call, which replaces every pixel of the layer image.
		doGetImage().setRGB(0, 0, imgW, imgH, pixels, 0, imgW);
	}
}
