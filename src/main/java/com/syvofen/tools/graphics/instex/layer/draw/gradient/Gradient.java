package com.syvofen.tools.graphics.instex.layer.draw.gradient;

import com.syvofen.image_lib.palette.GradientMap;
import com.syvofen.tools.graphics.instex.layer.draw.BasicShape;
import com.syvofen.tools.graphics.instex.node.Controls;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Base for layers drawn as one shape filled with a gradient. It has no save support, so persistent
 * subclasses must override doSaveToStream and doGetCurrentFileVersion.
 */
public abstract class Gradient extends BasicShape {

	private final GradientMap gradient;

	public Gradient() {
		gradient = new GradientMap();
	}

	public GradientMap doGetGradientMap() {
		return gradient;
	}

	private int max = 256;

	@Override
	protected boolean doGetFill() {
		return true;
	}

	/**
	 * Returns a 3 element float map of gradient fractions with the middle fraction calculated from the Shift parameter.
	 * <p>
	 * 
	 * @return float[] representing the start, middle, and end gradient intensities
	 */
	protected float[] getGradientShift() {
		float shiftAmount = .001f;
		// Inverted percentage, e.g. shift 80 puts the middle fraction at 0.2.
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
		return new Color[] { doGetGradientMap().get(0), doGetGradientMap().getColorByScale(Math.abs(getControls().doGetBrightness() - Controls.BRIGHTNESS.getMax())), doGetGradientMap().get(doGetGradientMap().size() - 1) };
	}

	/**
	 * The gradient always runs from the foreground colour to the background colour.
	 */
	protected void doResetGradient() {
		Color color;
		color = getControls().doGetFixedColor();
		gradient.clearGradient();
		gradient.addGradientColor(getControls().doGetForgroundColor());
		gradient.addGradientColor(getControls().doGetBackgroundColor(), max);
		gradient.build();
	}

	@Override
	protected void doPreDrawInit() {
		// The map is rebuilt before every draw so that colour control changes take effect.
		doResetGradient();
	}

	@Override
	public String doGetToolName() {
		return "Gradient";
	}

	@Override
	public void doSaveToStream(OutputStream out) throws IOException {
		// Saving is unsupported here, so callers get an exception unless a subclass overrides
		// this.
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public int doGetCurrentFileVersion() {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
