/*
 * Draws one ellipse per draw iteration at a random point inside the layer image, optionally shrunk
 * by a random factor and rotated about its centre. DrawRepeatingShapes runs the iteration loop,
 * and DrawSimpleRepeatingShapes takes the shape built here and adds wrapped copies wherever it
 * crosses an image edge, so the pattern tiles. Settings live in the shared layer controls. The
 * stream constructor and doSaveToStream read and write them in one fixed field order, and
 * doGetCurrentFileVersion reports which layout doSaveToStream produces.
 */
package com.syvofen.tools.graphics.instex.layer.draw;

import com.syvofen.tools.graphics.instex.layer.Layer;
import com.syvofen.tools.graphics.instex.node.ControlDetails;
import com.syvofen.tools.graphics.instex.node.Controls;
import com.syvofen.tools.graphics.instex.node.LayerControlsInterface;
import com.syvofen.tools.graphics.instex.utils.ByteUtils;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Circles extends DrawSimpleRepeatingShapes {

	public Circles() {

	}

	@Override
	protected BasicDrawableItem doGetShape() {
		int shape_w = getControls().doGetWidth();
		int shape_h = getControls().doGetHeight();

		// Both sides are scaled by the same factor in [0, 1) from the angle randomizer, so the
		// aspect ratio holds. The compound assignment truncates back to int: a width of 40 with a
		// factor of 0.37 gives 14.8, stored as 14.
		if (getControls().doGetSizeVariant()) {
			double rand_scale = doGetAngleRandomizer().nextDouble();
			shape_w *= rand_scale;
			shape_h *= rand_scale;
		}

		BasicDrawableItem item = doGetBasicDrawableItem();

		// The random location is the centre. The item's location moves to the top-left corner so
		// that the ellipse, built from that corner, is centred on it: a centre of (50, 50) with a
		// 20×10 shape gives a corner of (40, 45).
		Point2D.Double point = new Point2D.Double(item.getLocation().getX()
				- shape_w / 2.0, item.getLocation().getY() - shape_h / 2.0);
		Point2D.Double base = new Point2D.Double(item.getLocation().getX(),
				item.getLocation().getY());

		item.setLocation(point);

		Shape shape = new Ellipse2D.Double(item.getLocation().getX(),
				item.getLocation().getY(), shape_w, shape_h);

		// Rotation pivots on the saved centre, so the ellipse turns in place; the item's location
		// stays at the unrotated corner.
		AffineTransform transform = new AffineTransform();
		transform.rotate(
				getControls().doGetRotationInRadians(),
				base.getX(), base.getY());

		shape = transform.createTransformedShape(shape);
		item.setShape(shape);
		return item;
	}

	@Override
	public Layer newLayer() {
		return new Circles();
	}

	@Override
	public String doGetToolName() {
		return "New Circle";
	}

	@Override
	protected List<ControlDetails> doGetControlRequirements() {
		ArrayList<ControlDetails> controls = new ArrayList<ControlDetails>();
		controls.add(new ControlDetails(Controls.RANDOMIZER));
		controls.add(new ControlDetails(Controls.COUNT));
		controls.add(new ControlDetails(Controls.DIMENTIONS));
		controls.add(new ControlDetails(Controls.SIZE_VARIANT));
		controls.add(new ControlDetails(Controls.STROKE));
		controls.add(new ControlDetails(Controls.FILL_COLOR));
		controls.add(new ControlDetails(Controls.ROTATION));
		controls.add(new ControlDetails(Controls.POSITION_OFFSET));
		controls.add(new ControlDetails(Controls.FOREGROUND_COLORS));
		controls.add(new ControlDetails(Controls.BACKGROUND_COLORS));
		controls.add(new ControlDetails(Controls.COMPOSITES));
		return controls;
	}

	@Override
	protected void doTweakControls(LayerControlsInterface controls) {
		// Default shape size is a sixth of the layer image in each axis, by integer division, so
		// 600 becomes 100.
		controls.doSetWidth(doGetWidth() / 6);
		controls.doSetHeight(doGetHeight() / 6);
	}

	private static final int CURRENT_FILE_VERSION = 2;

	/**
	 * Reads fields in the exact order doSaveToStream writes them, so a change to one must be
	 * mirrored in the other. Version 1 layouts end before the two offsets, so those keep whatever
	 * value the controls start with. Any other version throws UnsupportedOperationException.
	 */
	public Circles(int version, InputStream in) throws IOException {
		switch (version) {
		case 1:
			getControls().doSetRandomizer(ByteUtils.inInt(in));
			getControls().doSetCount(ByteUtils.inInt(in));
			getControls().doSetWidth(ByteUtils.inInt(in));
			getControls().doSetHeight(ByteUtils.inInt(in));
			getControls().doSetSizeVariant(ByteUtils.inBool(in));
			getControls().doSetStrokeThickness(ByteUtils.inInt(in));
			getControls().doSetStrokeDash(ByteUtils.inInt(in));
			getControls().doSetFill(ByteUtils.inBool(in));
			getControls().doSetRotationInDegrees(ByteUtils.inInt(in));
			getControls().doSetFgRed(ByteUtils.inInt(in));
			getControls().doSetFgGreen(ByteUtils.inInt(in));
			getControls().doSetFgBlue(ByteUtils.inInt(in));
			getControls().doSetFgFixed(ByteUtils.inBool(in));
			getControls().doSetBgRed(ByteUtils.inInt(in));
			getControls().doSetBgGreen(ByteUtils.inInt(in));
			getControls().doSetBgBlue(ByteUtils.inInt(in));
			getControls().doSetCompositeSelected(ByteUtils.inInt(in));
			break;
		case CURRENT_FILE_VERSION:
			getControls().doSetRandomizer(ByteUtils.inInt(in));
			getControls().doSetCount(ByteUtils.inInt(in));
			getControls().doSetWidth(ByteUtils.inInt(in));
			getControls().doSetHeight(ByteUtils.inInt(in));
			getControls().doSetSizeVariant(ByteUtils.inBool(in));
			getControls().doSetStrokeThickness(ByteUtils.inInt(in));
			getControls().doSetStrokeDash(ByteUtils.inInt(in));
			getControls().doSetFill(ByteUtils.inBool(in));
			getControls().doSetRotationInDegrees(ByteUtils.inInt(in));
			getControls().doSetFgRed(ByteUtils.inInt(in));
			getControls().doSetFgGreen(ByteUtils.inInt(in));
			getControls().doSetFgBlue(ByteUtils.inInt(in));
			getControls().doSetFgFixed(ByteUtils.inBool(in));
			getControls().doSetBgRed(ByteUtils.inInt(in));
			getControls().doSetBgGreen(ByteUtils.inInt(in));
			getControls().doSetBgBlue(ByteUtils.inInt(in));
			getControls().doSetCompositeSelected(ByteUtils.inInt(in));
			getControls().doSetOffsetX(ByteUtils.inInt(in));
			getControls().doSetOffsetY(ByteUtils.inInt(in));

			break;
		default:
			throw new UnsupportedOperationException("Version not supported:"
					+ version);
		}
	}

	@Override
	public void doSaveToStream(OutputStream out) throws IOException {
		ByteUtils.outInt(out, getControls().doGetRandomizer());
		ByteUtils.outInt(out, getControls().doGetDrawCount());
		ByteUtils.outInt(out, getControls().doGetWidth());
		ByteUtils.outInt(out, getControls().doGetHeight());
		ByteUtils.outBool(out, getControls().doGetSizeVariant());
		ByteUtils.outInt(out, getControls().doGetStrokeThickness());
		ByteUtils.outInt(out, getControls().doGetStrokeDash());
		ByteUtils.outBool(out, getControls().doGetFill());
		ByteUtils.outInt(out, getControls().doGetRotationInDegrees());
		ByteUtils.outInt(out, getControls().doGetFgRed());
		ByteUtils.outInt(out, getControls().doGetFgGreen());
		ByteUtils.outInt(out, getControls().doGetFgBlue());
		ByteUtils.outBool(out, getControls().doIsFgFixed());
		ByteUtils.outInt(out, getControls().doGetBgRed());
		ByteUtils.outInt(out, getControls().doGetBgGreen());
		ByteUtils.outInt(out, getControls().doGetBgBlue());
		ByteUtils.outInt(out, getControls().doGetCompositeSelected());
		ByteUtils.outInt(out, getControls().doGetOffsetX());
		ByteUtils.outInt(out, getControls().doGetOffsetY());

	}

	@Override
	public int doGetCurrentFileVersion() {
		return CURRENT_FILE_VERSION;
	}

}
