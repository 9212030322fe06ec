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

/**
 * Water generator using Simplex Noise 4D domain warping. Seamless by
 * construction (angular parameterization over the image plane onto a 4D torus).
 *
 * Sliders are repurposed labels and meanings are remapped:
 *
 * Randomizer -> Seed (drives simplex permutation).
 * Width -> number of chop bands (shown as Ripple Frequency).
 * Height -> number of swell bands (shown as Ripple Frequency).
 * Amount -> Choppiness (0..100 blends between swell and chop, scales the warp).
 * Angle -> Flow Direction (band direction).
 * Brightness -> Caustic Highlights (gamma exponent).
 * Shift -> Phase (offset).
 *
 * All four noise coordinates are computed from the angular parameterization:
 * cos(2*pi*U), sin(2*pi*U), cos(2*pi*V), sin(2*pi*V).
 */
public class Water extends Draw {

	private GradientMap	gradient = new GradientMap();

	// Fixed generation constants -- not user controls.
	private static final int	WARP_OCTAVES = 3;
	private static final double	WARP_PERSISTENCE = 0.5;
	private static final double	MAX_WARP = 6.0;	// maximum domain-warp displacement, radians
	private static final double	TWO_PI = 2.0 * Math.PI;

	public Water() {};

	@Override
	public Layer newLayer() {
		return new Water();
	}

	@Override
	public String doGetToolName() {
		return "Water";
	}

	@Override
	protected List<ControlDetails> doGetControlRequirements() {
		List<ControlDetails> controls = new ArrayList<ControlDetails>();

		controls.add(new ControlDetails(Controls.RANDOMIZER));
		controls.add(new ControlDetails(Controls.DIMENTIONS, 1, 64, 8).setLabel("Ripple Frequency"));
		controls.add(new ControlDetails(Controls.AMOUNT, 0, 100, 30).setLabel("Choppiness"));
		controls.add(new ControlDetails(Controls.ANGLE).setLabel("Flow Direction"));
		controls.add(new ControlDetails(Controls.BRIGHTNESS, 0, 100, 50).setLabel("Caustic Highlights"));
		controls.add(new ControlDetails(Controls.SHIFT, 0, 100, 0).setLabel("Phase"));
		controls.add(new ControlDetails(Controls.FOREGROUND_COLORS));
		controls.add(new ControlDetails(Controls.BACKGROUND_COLORS));
		controls.add(new ControlDetails(Controls.COMPOSITES));

		return controls;
	}

	@Override
	protected void doTweakControls(LayerControlsInterface controls) {
		controls.doSetCompositeSelected(CompositeList.NORMAL);
		controls.doSetWidth(8);
		controls.doSetHeight(6);
		controls.doSetAmount(30);
		controls.doSetAngle(0);
		controls.doSetBrightness(50);
		controls.doSetShift(0);
		// Deep blue base, sky-blue crests / foam.
		controls.doSetFgRed(220);
		controls.doSetFgGreen(245);
		controls.doSetFgBlue(255);
		controls.doSetBgRed(8);
		controls.doSetBgGreen(45);
		controls.doSetBgBlue(70);
	}

	@Override
	protected void doUpdateLayer(Graphics2D g2d) {

		// Build permutation table from seed.
		int[] perm = SimplexNoise4D.buildPerm(getControls().doGetRandomizer());

		// Palette.
		gradient.clearGradient();
		gradient.addGradientColor(getControls().doGetBackgroundColor());
		gradient.addGradientColor(getControls().doGetForgroundColor(), 256);
		gradient.build();
		final int[] lut = buildLut(gradient);

		final int imgW = doGetWidth();
		final int imgH = doGetHeight();
		final int[] pixels = new int[imgW * imgH];

		// --- Band counts ---
		final int alongBands  = Math.max(1, getControls().doGetHeight());	// swell
		// Counts below 1 are lifted to 1, so each direction vector below starts from a nonzero
		// length.
		final int acrossBands = Math.max(1, getControls().doGetWidth());	// chop

		// Swell band direction follows user Angle.
		final double theta = getControls().doGetAngleInRadians();
		// Components are rounded to whole numbers so each wave completes an integer number of
		// cycles across the image and meets itself at the wrap. Angle 0 with 6 swell bands gives
		// (0, 6): six cycles down the image and none across.
		int swellFx = (int) Math.round(-alongBands * Math.sin(theta));
		int swellFy = (int) Math.round( alongBands * Math.cos(theta));
		if (swellFx == 0 && swellFy == 0) swellFy = alongBands;

		// Chop band direction is ~90 degrees from swell.
		int chopFx = (int) Math.round(acrossBands * Math.cos(theta));
		// (cos, sin) is perpendicular to the swell's (-sin, cos), but rounding makes it only
		// approximately so. Angle 0 with 8 chop bands gives (8, 0).
		int chopFy = (int) Math.round(acrossBands * Math.sin(theta));
		if (chopFx == 0 && chopFy == 0) chopFx = acrossBands;

		// --- Chop blend & warp ---
		final double chopMix = clamp01(getControls().doGetAmount() / 100.0);	// Choppiness
		// Amount 30 gives chopMix 0.3 and scales the warp field by 1.8 radians.
		final double warpAmount = chopMix * MAX_WARP;		// warp grows with choppiness

		// --- Caustic highlights ---
		final double glow = getControls().doGetBrightness() / 100.0;
		// Brightness 0 gives gamma 2.0, which darkens mid-tones. Brightness 100 gives 0.3, which
		// raises them.
		final double gamma = 2.0 - 1.7 * glow;			// 50 -> 1.15

		// Phase slider shifts both ripple families together.
		final double shiftPhase = TWO_PI * (getControls().doGetShift() / 100.0);

		// --- Noise coordinate radii; the chop warp uses a finer scale. ---
		final int freqRef = Math.max(alongBands, acrossBands);
		// Dividing by TWO_PI makes each circle traced in noise space have a circumference equal to
		// the numerator. With freqRef 8, the swell warp circle spans about 2.67 noise units and
		// the chop warp circle spans 12, so the chop warp varies faster.
		final double warpRadius = Math.max(1.0, freqRef / 3.0) / TWO_PI;
		final double chopWarpRadius = Math.max(1.0, freqRef * 1.5) / TWO_PI;

		for (int x = 0; x < imgW; x++) {
			// u covers [0, 1) and never reaches 1, so the seam falls between the last column and
			// the first instead of repeating a column.
			double u = (double) x / imgW;
			double angleX = TWO_PI * u;
			double cosX = Math.cos(angleX);
			double sinX = Math.sin(angleX);

			for (int y = 0; y < imgH; y++) {
				double v = (double) y / imgH;
				double angleY = TWO_PI * v;
				double cosY = Math.cos(angleY);
				double sinY = Math.sin(angleY);

				// Each family warps at its own radius so swell and chop don't share
				// an identical warp field.
				double swellWarp = fbm(perm, cosX, sinX, cosY, sinY, warpRadius, WARP_OCTAVES, WARP_PERSISTENCE);
				double chopWarp  = fbm(perm, cosX, sinX, cosY, sinY, chopWarpRadius, WARP_OCTAVES, WARP_PERSISTENCE);

				// The warp comes from the same periodic angles, so adding it keeps the phase
				// continuous across the wrap.
				double swellPhase = TWO_PI * (swellFx * u + swellFy * v) + shiftPhase + warpAmount * swellWarp;
				double chopPhase  = TWO_PI * (chopFx * u + chopFy * v) + shiftPhase + warpAmount * chopWarp;

				double swellVal = 0.5 + 0.5 * Math.sin(swellPhase);
				double chopVal  = 0.5 + 0.5 * Math.sin(chopPhase);

				// Swell is the base; chop's texture is multiplied in where ripple crests
				// already are.
				double base = (1.0 - chopMix) * swellVal + chopMix * (swellVal * chopVal);

				// base stays in [0, 1]. chopMix 0 gives pure swell, and 1 gives swell times chop.
				double value = Math.pow(clamp01(base), gamma);
				// Value 0.5 gives index 127, and value 1.0 gives 255.
				int colorIdx = Math.min((int) (value * (double) 255), 255);

				pixels[y * imgW + x] = lut[colorIdx];
			}
		}

		doGetImage().setRGB(0, 0, imgW, imgH, pixels, 0, imgW);
	}

	/** Fractional Brownian Motion over 4D simplex noise (each octave fully seamless). */
	private static double fbm(int[] perm, double cosX, double sinX, double cosY, double sinY, double baseRadius, int octaves, double persistence) {
		double value = 0.0;
		double amplitude = 1.0;
		double freqMul = 1.0;
		double totalAmp = 0.0;

		for (int oct = 0; oct < octaves; oct++) {
			// Doubling the radius each octave doubles the detail around each circle while the
			// circles stay closed, which keeps every octave seamless.
			double r = baseRadius * freqMul;
			value += amplitude * SimplexNoise4D.noise4(perm, cosX * r, sinX * r, cosY * r, sinY * r);
			totalAmp += amplitude;
			amplitude *= persistence;
			freqMul *= 2.0;
		}

		// With 3 octaves at persistence 0.5 the weights are 1, 0.5 and 0.25, for a total of 1.75.
		// Dividing by the total keeps the sum in a single octave's range. Zero octaves returns 0.
		return totalAmp > 0.0 ? value / totalAmp : 0.0;
	}

	private static double clamp01(double v) {
		return v < 0.0 ? 0.0 : (v > 1.0 ? 1.0 : v);
	}

	// =========================================================================
	// File I/O
	// =========================================================================

	private static final int CURRENT_FILE_VERSION = 1;

	public Water(int version, InputStream in) throws IOException {
		switch (version) {
			case 1:
				// Field order must match doSaveToStream. Width holds the chop count and height the
				// swell count.
				getControls().doSetRandomizer(ByteUtils.inInt(in));	// seed
				getControls().doSetWidth(ByteUtils.inInt(in));		// chop bands
				getControls().doSetHeight(ByteUtils.inInt(in));		// swell bands
				getControls().doSetAmount(ByteUtils.inInt(in));		// choppiness
				getControls().doSetAngle(ByteUtils.inInt(in));		// flow direction
				getControls().doSetBrightness(ByteUtils.inInt(in));	// caustic highlights
				getControls().doSetShift(ByteUtils.inInt(in));		// phase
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

		// Order must match the version 1 reader in the stream constructor.
		ByteUtils.outInt(out, getControls().doGetRandomizer());	// seed
		ByteUtils.outInt(out, getControls().doGetWidth());		// chop bands
		ByteUtils.outInt(out, getControls().doGetHeight());		// swell bands
		ByteUtils.outInt(out, getControls().doGetAmount());		// choppiness
		ByteUtils.outInt(out, getControls().doGetAngle());		// flow direction
		ByteUtils.outInt(out, getControls().doGetBrightness());	// caustic highlights
		ByteUtils.outInt(out, getControls().doGetShift());		// phase
		ByteUtils.outInt(out, getControls().doGetFgRed());
		ByteUtils.outInt(out, getControls().doGetFgGreen());
		ByteUtils.outInt(out, getControls().doGetFgBlue());
		ByteUtils.outInt(out, getControls().doGetBgRed());
		ByteUtils.outInt(out, getControls().doGetBgGreen());
		ByteUtils.outInt(out, getControls().doGetBgBlue());
		ByteUtils.outInt(out, getControls().doGetCompositeSelected());
	}
}
