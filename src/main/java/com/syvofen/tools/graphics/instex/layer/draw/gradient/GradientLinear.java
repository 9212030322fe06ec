/*
 * Fills the whole layer rectangle with a linear gradient whose colours come from the inherited
 * map, rebuilt from the foreground to the background control. doPreDrawInit first rebuilds that
 * map through the parent and then sets the start and end points from the orientation. doGetPaint
 * builds the paint from those points, so doPreDrawInit must run before any paint is requested.
 * Horizontal and vertical orientations start at the layer's middle and push the end outward by the
 * flair control; the two diagonal orientations ignore flair. Controls are saved as a flat
 * sequence, with the orientation stored as its enum ordinal.
 */
package com.syvofen.tools.graphics.instex.layer.draw.gradient;

import com.syvofen.image_lib.SeamlessOrientation;
import com.syvofen.tools.graphics.instex.layer.Layer;
import com.syvofen.tools.graphics.instex.node.ControlDetails;
import com.syvofen.tools.graphics.instex.node.Controls;
import com.syvofen.tools.graphics.instex.node.LayerControlsInterface;
import com.syvofen.tools.graphics.instex.utils.ByteUtils;

import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Paints a layer with a linear gradient of the same size.
 */
public class GradientLinear extends Gradient {

	/**
	 * Gradient endpoints in layer coordinates, written by doPreDrawInit and read by doGetPaint.
	 */
	private Point2D.Float start, end;
	private final static float FLAIR_MAX_SIZE = 100f;

	public GradientLinear() {
	}

	@Override
	protected boolean doGetFill() {
		return true;
	}

	@Override
	protected Shape doTransform(Shape shape) {
		return shape;
	}

	/**
	 * Returns the end coordinate: the centre-to-edge distance is divided by (100 - flair) / 100
	 * and then offset by the centre. For a height of 600 the centre is 300; flair 40 gives 300 /
	 * 0.6 + 300 = 800, while flair 0 lands on the edge at 600.
	 */
	private float doCalculateFlair(double center, double end) {
		boolean addBack = center < end;
		float dif = (float) Math.abs(center - end);
		float percent = (FLAIR_MAX_SIZE - getControls().doGetFlair()) / FLAIR_MAX_SIZE;
		float shiftBack = (float) (addBack ? center : center * -1);
		return Math.abs(dif / percent + shiftBack);
	}

	/**
	 * True only for the incline and decline orientations.
	 */
	protected boolean doMakeSeamless() {
		switch (getControls().doGetOrientationBlend()) {
		case INCLINE:
		case DECLINE:
			return true;
		default:
			return false;
		}
	}

	@Override
	protected void doPreDrawInit() {
		super.doPreDrawInit();
		// There is no default branch, so an orientation outside these four cases leaves start and
		// end unchanged.
		switch (getControls().doGetOrientationBlend()) {
		case INCLINE:
			// The gradient runs from the centre to three quarters across and down; 800 by 600
			// gives (400, 300) to (600, 450).
			start = new Point2D.Float(doGetWidth() / 2f, doGetHeight() / 2f);
			float midWidth = doGetWidth() - (doGetWidth() / 4f);
			float midHeight = doGetHeight() - (doGetHeight() / 4f);
			end = new Point2D.Float(midWidth, midHeight);
			break;
		case DECLINE:
			// Same start, but the end is three quarters across and one quarter down, e.g. (600,
			// 150).
			start = new Point2D.Float(doGetWidth() / 2f, doGetHeight() / 2f);
			midWidth = doGetWidth() - (doGetWidth() / 4f);
			midHeight = doGetHeight() / 4f;
			end = new Point2D.Float(midWidth, midHeight);
			break;
		case HORIZONTAL:
			double center = (doGetHeight() / 2.0);
			double edge = doCalculateFlair(center, doGetHeight());
			// Both points share x = 0, so colour varies only along y and forms horizontal bands.
			// REFLECT mirrors the ramp above the centre line.
			start = new Point2D.Float(0, (float) center);
			end = new Point2D.Float(0, (float) edge);
			break;
		case VERTICAL:
			center = (doGetWidth() / 2.0);
			edge = doCalculateFlair(center, doGetWidth());
			start = new Point2D.Float((float) center, 0f);
			end = new Point2D.Float((float) edge, 0f);
			break;
		}
	}

	@Override
	protected Paint doGetPaint() {
		// REFLECT repeats the ramp back and forth beyond both points, so the whole layer is
		// covered.
		return new LinearGradientPaint(start, end, getGradientShift(), getGradientColorMapping(), MultipleGradientPaint.CycleMethod.REFLECT);
	}

	@Override
	protected Shape doGetShape() {
		// The rectangle covers the full layer, and doTransform returns it unchanged.
		return new Rectangle(0, 0, doGetWidth(), doGetHeight());
	}

	@Override
	public Layer newLayer() {
		return new GradientLinear();
	}

	@Override
	public String doGetToolName() {
		return "Linear Gradient";
	}

	@Override
	protected Stroke doGetBrushStroke() {
		return null;
	}

	@Override
	protected List<ControlDetails> doGetControlRequirements() {
		List<ControlDetails> controls = new ArrayList<>();
		controls.add(new ControlDetails(Controls.ORIENTATION));
		controls.add(new ControlDetails(Controls.SHIFT).setLabel("Gradient Shift").setTooltip("Inverted: 0 = maximum shift, 100 = no shift"));
		controls.add(new ControlDetails(Controls.FLAIR, 0, 100, 80).setLabel("Size (horizontal/vertical use only)").setTooltip("Has no effect when Incline or Decline orientation is selected"));
		controls.add(new ControlDetails(Controls.BRIGHTNESS).setTooltip("Inverted: 0 = bright midpoint, 100 = dark midpoint"));
		controls.add(new ControlDetails(Controls.FOREGROUND_COLORS));
		controls.add(new ControlDetails(Controls.BACKGROUND_COLORS));
		controls.add(new ControlDetails(Controls.COMPOSITES));

		return controls;
	}

	@Override
	protected void doTweakControls(LayerControlsInterface controls) {
		// Shift 80 sets the middle stop at fraction 0.2. Brightness 0 makes the middle colour's
		// scale equal to the brightness maximum.
		controls.doSetShift(80);
		controls.doSetFlair(40);
		controls.doSetBrightness(0);
	}

	private final static int CURRENT_FILE_VERSION = 1;

	public GradientLinear(int version, InputStream in) throws IOException {
		switch (version) {
		case 1:
			// The orientation is an index into SeamlessOrientation.values(), so reordering that
			// enum changes how saved files load. An out-of-range number throws
			// ArrayIndexOutOfBoundsException.
			getControls().doSetOrientationBlend(SeamlessOrientation.values()[ByteUtils.inInt(in)]);
			getControls().doSetShift(ByteUtils.inInt(in));
			getControls().doSetFlair(ByteUtils.inInt(in));
			getControls().doSetBrightness(ByteUtils.inInt(in));
			getControls().doSetFgRed(ByteUtils.inInt(in));
			getControls().doSetFgGreen(ByteUtils.inInt(in));
			getControls().doSetFgBlue(ByteUtils.inInt(in));
			getControls().doSetFgFixed(ByteUtils.inBool(in));
			getControls().doSetBgRed(ByteUtils.inInt(in));
			getControls().doSetBgGreen(ByteUtils.inInt(in));
			getControls().doSetBgBlue(ByteUtils.inInt(in));
			getControls().doSetCompositeSelected(ByteUtils.inInt(in));
			break;

		default:
			throw new UnsupportedOperationException("Version not supported:" + version);
		}
	}

	@Override
	public void doSaveToStream(OutputStream out) throws IOException {
		// Values are written in exactly the order the version 1 case reads them, so any change
		// needs a new version and reader case.
		ByteUtils.outInt(out, getControls().doGetOrientationBlend().ordinal());
		ByteUtils.outInt(out, getControls().doGetShift());
		ByteUtils.outInt(out, getControls().doGetFlair());
		ByteUtils.outInt(out, getControls().doGetBrightness());
		ByteUtils.outInt(out, getControls().doGetFgRed());
		ByteUtils.outInt(out, getControls().doGetFgGreen());
		ByteUtils.outInt(out, getControls().doGetFgBlue());
		ByteUtils.outBool(out, getControls().doIsFgFixed());
		ByteUtils.outInt(out, getControls().doGetBgRed());
		ByteUtils.outInt(out, getControls().doGetBgGreen());
		ByteUtils.outInt(out, getControls().doGetBgBlue());
		ByteUtils.outInt(out, getControls().doGetCompositeSelected());
	}

	@Override
	public int doGetCurrentFileVersion() {
		return CURRENT_FILE_VERSION;
	}
}
