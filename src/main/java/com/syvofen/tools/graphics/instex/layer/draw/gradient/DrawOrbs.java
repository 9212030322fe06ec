/*
 * Draws filled circles at random points, each with a radial gradient centred on its circle; the
 * gradient's stops and colours come from the inherited helpers. doGetShape picks a radius, stores
 * it in the shared radius field, builds the circle and then calls doGetPaint, which reads that
 * field, so a shape must be made before its paint. The parent's item builder calls doGetShape once
 * and then repaints each mirrored copy through doGetPaint, which reuses the same radius. Controls
 * are saved and loaded as a flat sequence of ints and booleans, and version 2 adds the position
 * offset.
 */
package com.syvofen.tools.graphics.instex.layer.draw.gradient;

import com.syvofen.tools.graphics.instex.layer.Layer;
import com.syvofen.tools.graphics.instex.layer.draw.BasicDrawableItem;
import com.syvofen.tools.graphics.instex.node.ControlDetails;
import com.syvofen.tools.graphics.instex.node.Controls;
import com.syvofen.tools.graphics.instex.node.LayerControlsInterface;
import com.syvofen.tools.graphics.instex.utils.ByteUtils;

import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws a series of radial gradient orbs of random sizes and colors.
 */
public class DrawOrbs extends DrawRepeatingShapesWithGradientPaint {

	public DrawOrbs() {
	}

	/**
	 * Radius of the orb being built. It starts from the radius control when the instance is
	 * created, and each doGetShape call overwrites it.
	 */
	double radius = getControls().doGetRadius();

	@Override
	protected BasicDrawableItem doGetShape() {
		if (getControls().doGetSizeVariant()) {
			// nextDouble returns a value in [0, 1), so with a radius control of 30 a draw of 0.5
			// gives 15. Small draws give radii below 1, and those are kept.
			radius = doGetAngleRandomizer().nextDouble() * getControls().doGetRadius();
		} else {
			radius = getControls().doGetRadius();
		}
		// Only an exact zero, from a zero draw or a zero radius control, is raised to 1.
		if (radius == 0) {
			radius = 1;
		}
		double diameter = radius * 2d;
		BasicDrawableItem item = doGetBasicDrawableItem();

		item.setComposite(getControls().doGetCompositeBlend());

		// The item's location is the random centre point. Moving it up and left by the radius
		// centres the ellipse's box there: point (100, 50) with radius 15 gives top-left (85, 35)
		// and a 30 by 30 box.
		Point2D topLeft = new Point2D.Double(item.getLocation().getX() - radius, item.getLocation().getY() - radius);
		// The centre is copied before setLocation replaces the location with the corner.
		Point2D center = new Point2D.Double(item.getLocation().getX(), item.getLocation().getY());
		item.setLocation(topLeft);

		Shape shape = new Ellipse2D.Double(item.getLocation().getX(), item.getLocation().getY(), diameter, diameter);

		item.setShape(shape);
		item.setPaint(doGetPaint(center));

		return item;
	}

	/**
	 * Stops come from getGradientShift and colours from getGradientColorMapping, which subclasses
	 * may override. Both arrays hold three entries, and the paint needs their lengths to match.
	 */
	@Override
	protected Paint doGetPaint(Point2D center) {
		// The gradient radius is flair percent of the orb radius, e.g. 30 * 40/100 = 12. The
		// default NO_CYCLE pads everything beyond it with the last colour.
		// The paint rejects a zero radius, so flair 0 keeps the smallest step above it.
		return new RadialGradientPaint(center, Math.max((float) radius * (getControls().doGetFlair() / 100f), Math.ulp((float) radius)), getGradientShift(),
				getGradientColorMapping());

	}

	@Override
	public Layer newLayer() {
		return new DrawOrbs();
	}

	@Override
	public String doGetToolName() {
		return "New Orbs";
	}

	@Override
	protected List<ControlDetails> doGetControlRequirements() {
		List<ControlDetails> controls = new ArrayList<>();
		controls.add(new ControlDetails(Controls.RANDOMIZER));
		controls.add(new ControlDetails(Controls.COUNT));
		controls.add(new ControlDetails(Controls.SHIFT).setLabel("Gradient Shift").setTooltip("Inverted: 0 = maximum shift, 100 = no shift"));
		controls.add(new ControlDetails(Controls.FLAIR));
		controls.add(new ControlDetails(Controls.BRIGHTNESS).setTooltip("Inverted: 0 = bright midpoint, 100 = dark midpoint"));
		// Radius ranges from 1 to half the larger layer side, with a default of 20; an 800 by 600
		// layer allows up to 400.
		controls.add(new ControlDetails(Controls.RADIUS, 1, Math.max(doGetHeight(), doGetWidth()) / 2, 20));
		controls.add(new ControlDetails(Controls.SIZE_VARIANT));
		controls.add(new ControlDetails(Controls.POSITION_OFFSET));
		controls.add(new ControlDetails(Controls.FOREGROUND_COLORS));
		controls.add(new ControlDetails(Controls.BACKGROUND_COLORS));
		controls.add(new ControlDetails(Controls.COMPOSITES));

		return controls;
	}

	@Override
	protected void doTweakControls(LayerControlsInterface controls) {
		controls.doSetCount(20);
		controls.doSetShift(96);
		controls.doSetFlair(40);
		controls.doSetBrightness(100);
		controls.doSetRadius(30);
		controls.doSetSizeVariant(true);
	}

	/**
	 * doSaveToStream always writes the version 2 layout, so this number and that method must
	 * change together.
	 */
	private final static int CURRENT_FILE_VERSION = 2;

	/**
	 * Controls are read in the order doSaveToStream writes them. Version 1 streams lack the two
	 * offsets, which keep the values the controls started with, and any other version throws.
	 */
	public DrawOrbs(int version, InputStream in) throws IOException {
		switch (version) {
		case 1:
			getControls().doSetRandomizer(ByteUtils.inInt(in));
			getControls().doSetCount(ByteUtils.inInt(in));
			getControls().doSetShift(ByteUtils.inInt(in));
			getControls().doSetFlair(ByteUtils.inInt(in));
			getControls().doSetBrightness(ByteUtils.inInt(in));
			getControls().doSetRadius(ByteUtils.inInt(in));
			getControls().doSetSizeVariant(ByteUtils.inBool(in));
			getControls().doSetFgRed(ByteUtils.inInt(in));
			getControls().doSetFgGreen(ByteUtils.inInt(in));
			getControls().doSetFgBlue(ByteUtils.inInt(in));
			getControls().doSetFgFixed(ByteUtils.inBool(in));
			getControls().doSetBgRed(ByteUtils.inInt(in));
			getControls().doSetBgGreen(ByteUtils.inInt(in));
			getControls().doSetBgBlue(ByteUtils.inInt(in));
			getControls().doSetCompositeSelected(ByteUtils.inInt(in));
			break;

		case 2: // adds the position offset
			getControls().doSetRandomizer(ByteUtils.inInt(in));
			getControls().doSetCount(ByteUtils.inInt(in));
			getControls().doSetShift(ByteUtils.inInt(in));
			getControls().doSetFlair(ByteUtils.inInt(in));
			getControls().doSetBrightness(ByteUtils.inInt(in));
			getControls().doSetRadius(ByteUtils.inInt(in));
			getControls().doSetSizeVariant(ByteUtils.inBool(in));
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
			throw new UnsupportedOperationException("Version not supported:" + version);
		}
	}

	@Override
	public void doSaveToStream(OutputStream out) throws IOException {
		// Seventeen values are written in the version 2 order. Adding one needs a new version
		// number and a matching reader case.
		ByteUtils.outInt(out, getControls().doGetRandomizer());
		ByteUtils.outInt(out, getControls().doGetDrawCount());
		ByteUtils.outInt(out, getControls().doGetShift());
		ByteUtils.outInt(out, getControls().doGetFlair());
		ByteUtils.outInt(out, getControls().doGetBrightness());
		ByteUtils.outInt(out, getControls().doGetRadius());
		ByteUtils.outBool(out, getControls().doGetSizeVariant());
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
