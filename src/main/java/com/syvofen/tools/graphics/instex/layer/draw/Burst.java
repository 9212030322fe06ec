/*
 * Builds a star or saw-tooth polygon from the controls and hands it, rotated and positioned, to
 * DrawSimpleRepeatingShapes as a drawable item. makeBurstShape traces points around the origin,
 * doGetShape rotates the polygon about the centre of its own bounds and then moves it to the
 * item's location. The width and height controls act as the two radii, spokes sets the number of
 * points and saw switches the outline style. The stream constructor and doSaveToStream keep the
 * control values in matching order, adding the position offsets from version 2 on.
 */
package com.syvofen.tools.graphics.instex.layer.draw;

import com.syvofen.tools.graphics.instex.layer.Layer;
import com.syvofen.tools.graphics.instex.node.ControlDetails;
import com.syvofen.tools.graphics.instex.node.Controls;
import com.syvofen.tools.graphics.instex.node.LayerControlsInterface;
import com.syvofen.tools.graphics.instex.utils.ByteUtils;

import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Burst extends DrawSimpleRepeatingShapes {
	private static final int CURRENT_FILE_VERSION = 2;
	public Burst() {
		super();
	}

	/**
	 * Each step is half a spoke: with 4 spokes the increment is 45 degrees. Unchecked saw
	 * alternates a Height point at 0, a Width point at 45, a Height point at 90 and so on, giving
	 * 8 points. Checked saw puts a Height point and a Width point at the same angle and then
	 * advances two steps, so each tooth has a slanted edge and a radial drop.
	 */
	private Shape makeBurstShape() {
		Polygon burst = null;
		burst = new Polygon();
		double rads_in_circle = 2 * Math.PI;
		double rad_increment = rads_in_circle / (this.getControls().doGetSpokes() * 2);
		double rad_angle = 0;
		while (rad_angle < rads_in_circle) {
			int length = this.getControls().doGetHeight();
			// x comes from sin and y from cos, so angle 0 points along +y, which is downward in
			// Java2D; the int casts truncate toward zero.
			int x = (int) (Math.sin(rad_angle) * length);
			int y = (int) (Math.cos(rad_angle) * length);
			burst.addPoint(x, y);
			if (!this.getControls().doIsSaw()) {
				rad_angle += rad_increment;
				// In star mode, an inner point whose half step would overshoot the full circle is
				// skipped.
				if (rad_angle > rads_in_circle) {
					break;
				}
			}
			length = this.getControls().doGetWidth();
			x = (int) (Math.sin(rad_angle) * length);
			y = (int) (Math.cos(rad_angle) * length);
			burst.addPoint(x, y);
			if (this.getControls().doIsSaw()) {
				rad_angle += rad_increment;
			}
			// Together with the saw-only advance above, every pass moves two increments, so the
			// loop makes one pass per spoke.
			rad_angle += rad_increment;
		}
		return burst;
	}

	@Override
	protected BasicDrawableItem doGetShape() {
		BasicDrawableItem item = doGetBasicDrawableItem();
		Shape shape = makeBurstShape();

		// Rotating about the bounds centre spins the polygon in place before it is moved; rotating
		// after the translation would swing it around the image origin.
		Rectangle2D bounds = shape.getBounds2D();

		// Rotate around the center of the shape's bounds
		AffineTransform transform = new AffineTransform();
		transform.rotate(this.getControls().doGetRotationInRadians(),
				bounds.getCenterX(), bounds.getCenterY());
		shape = transform.createTransformedShape(shape);

		transform = new AffineTransform();
		// The location comes from the item supplied by doGetBasicDrawableItem, so placement and
		// repetition are left to the parent class.
		transform.translate(item.getLocation().getX(), item.getLocation()
				.getY());
		shape = transform.createTransformedShape(shape);
		item.setShape(shape);
		return item;
	}

	@Override
	public Layer newLayer() {
		return new Burst();
	}

	@Override
	public String doGetToolName() {
		return "New Burst";
	}

	@Override
	protected List<ControlDetails> doGetControlRequirements() {
		ArrayList<ControlDetails> controls = new ArrayList<ControlDetails>();
		controls.add(new ControlDetails(Controls.RANDOMIZER));
		controls.add(new ControlDetails(Controls.COUNT));
		controls.add(new ControlDetails(Controls.DIMENTIONS));
		controls.add(new ControlDetails(Controls.STROKE));
		controls.add(new ControlDetails(Controls.FILL_COLOR));
		controls.add(new ControlDetails(Controls.ROTATION));
		controls.add(new ControlDetails(Controls.SPOKES).setTooltip(
				"Number of outer points; interacts with Saw \u2014 see Saw tooltip"));
		controls.add(new ControlDetails(Controls.SAW).setTooltip(
				"Checked: saw-tooth shape (Spoke Count outer points, no inner ring); unchecked: star alternating outer (Height) and inner (Width) radius"));
		controls.add(new ControlDetails(Controls.POSITION_OFFSET));
		controls.add(new ControlDetails(Controls.FOREGROUND_COLORS));
		controls.add(new ControlDetails(Controls.BACKGROUND_COLORS));
		controls.add(new ControlDetails(Controls.COMPOSITES));
		return controls;
	}

	@Override
	protected void doTweakControls(LayerControlsInterface controls) {
		// The defaults use a sixth of the image width and a quarter of the image height as the
		// radii, one copy and a fixed seed value.
		controls.doSetWidth(this.doGetWidth() / 6);
		controls.doSetHeight(this.doGetHeight() / 4);
		controls.doSetCount(1);
		controls.doSetRandomizer(2708);
	}

	/**
	 * Booleans and ints are read in exactly the order doSaveToStream writes them, so any
	 * reordering corrupts every later field; version 1 stops before the offsets.
	 */
	public Burst(int version, InputStream in) throws IOException {
		switch (version) {
			case 1:
				// Version 1 layout has no position offsets.
				getControls().doSetRandomizer(ByteUtils.inInt(in));
				getControls().doSetCount(ByteUtils.inInt(in));
				getControls().doSetWidth(ByteUtils.inInt(in));
				getControls().doSetHeight(ByteUtils.inInt(in));
				getControls().doSetStrokeThickness(ByteUtils.inInt(in));
				getControls().doSetStrokeDash(ByteUtils.inInt(in));
				getControls().doSetFill(ByteUtils.inBool(in));
				getControls().doSetRotationInDegrees(ByteUtils.inInt(in));
				getControls().doSetSpokes(ByteUtils.inInt(in));
				getControls().doSetSaw(ByteUtils.inBool(in));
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
				getControls().doSetStrokeThickness(ByteUtils.inInt(in));
				getControls().doSetStrokeDash(ByteUtils.inInt(in));
				getControls().doSetFill(ByteUtils.inBool(in));
				getControls().doSetRotationInDegrees(ByteUtils.inInt(in));
				getControls().doSetSpokes(ByteUtils.inInt(in));
				getControls().doSetSaw(ByteUtils.inBool(in));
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

	/**
	 * The draw count written here is read back through doSetCount in the same position.
	 */
	@Override
	public void doSaveToStream(OutputStream out) throws IOException {
		ByteUtils.outInt(out, this.getControls().doGetRandomizer());
		ByteUtils.outInt(out, this.getControls().doGetDrawCount());
		ByteUtils.outInt(out, this.getControls().doGetWidth());
		ByteUtils.outInt(out, this.getControls().doGetHeight());
		ByteUtils.outInt(out, this.getControls().doGetStrokeThickness());
		ByteUtils.outInt(out, this.getControls().doGetStrokeDash());
		ByteUtils.outBool(out, this.getControls().doGetFill());
		ByteUtils.outInt(out, this.getControls().doGetRotationInDegrees());
		ByteUtils.outInt(out, this.getControls().doGetSpokes());
		ByteUtils.outBool(out, this.getControls().doIsSaw());
		ByteUtils.outInt(out, this.getControls().doGetFgRed());
		ByteUtils.outInt(out, this.getControls().doGetFgGreen());
		ByteUtils.outInt(out, this.getControls().doGetFgBlue());
		ByteUtils.outBool(out, this.getControls().doIsFgFixed());
		ByteUtils.outInt(out, this.getControls().doGetBgRed());
		ByteUtils.outInt(out, this.getControls().doGetBgGreen());
		ByteUtils.outInt(out, this.getControls().doGetBgBlue());
		ByteUtils.outInt(out, this.getControls().doGetCompositeSelected());
		ByteUtils.outInt(out, this.getControls().doGetOffsetX());
		ByteUtils.outInt(out, this.getControls().doGetOffsetY());
	}

	@Override
	public int doGetCurrentFileVersion() {
		return CURRENT_FILE_VERSION;
	}
}
