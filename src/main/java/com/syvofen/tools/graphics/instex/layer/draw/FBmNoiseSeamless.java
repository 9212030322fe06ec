/*
 * Renders tileable fractal noise. For every pixel it sums several octaves of 4D simplex noise,
 * normalizes the result and maps it through a 256-entry colour table built from the foreground and
 * background colours. The permutation table is rebuilt from the seed control on each render, so
 * the output depends only on the controls. The stream constructor and doSaveToStream read and
 * write the settings in one fixed order.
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

/**
 * Fractional Brownian Motion noise layer using Simplex noise.
 * 
 * Multiple octaves of simplex noise are summed with decreasing amplitude
 * (controlled by brightness/persistence) and increasing frequency, producing
 * the natural self-similar texture characteristic of fBm.
 * 
 * Seamless tiling is maintained by sampling 4D noise on a torus: each image
 * axis is mapped onto a circle so the output wraps at tile boundaries.
 */
public class FBmNoiseSeamless extends Draw {

	private GradientMap gradient = new GradientMap();

	private static final double LACUNARITY = 2.0;

	public FBmNoiseSeamless() {
		super();
	}

	private static final int CURRENT_FILE_VERSION = 1;

	/**
	 * Field order here must match doSaveToStream exactly. Only version 1 is accepted; any other
	 * throws UnsupportedOperationException.
	 */
	public FBmNoiseSeamless(int version, InputStream in) throws IOException {
		super();
		switch (version) {
		case 1:
			getControls().doSetRandomizer(ByteUtils.inInt(in));
			getControls().doSetWidth(ByteUtils.inInt(in));
			getControls().doSetHeight(ByteUtils.inInt(in));
			getControls().doSetMin(ByteUtils.inInt(in));
			getControls().doSetMax(ByteUtils.inInt(in));
			getControls().setIteration(ByteUtils.inInt(in));
			getControls().doSetBrightness(ByteUtils.inInt(in));
			getControls().doSetFgRed(ByteUtils.inInt(in));
			getControls().doSetFgGreen(ByteUtils.inInt(in));
			getControls().doSetFgBlue(ByteUtils.inInt(in));
			getControls().doSetBgRed(ByteUtils.inInt(in));
			getControls().doSetBgGreen(ByteUtils.inInt(in));
			getControls().doSetBgBlue(ByteUtils.inInt(in));
			getControls().doSetCompositeSelected(ByteUtils.inInt(in));
			break;
		default:
			throw new UnsupportedOperationException("Version not supported: "
					+ version);
		}
	}

	@Override
	public int doGetCurrentFileVersion() {
		return CURRENT_FILE_VERSION;
	}

	@Override
	public void doSaveToStream(OutputStream out) throws IOException {
		ByteUtils.outInt(out, getControls().doGetRandomizer());
		ByteUtils.outInt(out, getControls().doGetWidth());
		ByteUtils.outInt(out, getControls().doGetHeight());
		ByteUtils.outInt(out, getControls().doGetMin());
		ByteUtils.outInt(out, getControls().doGetMax());
		ByteUtils.outInt(out, getControls().doGetIteration());
		ByteUtils.outInt(out, getControls().doGetBrightness());
		ByteUtils.outInt(out, getControls().doGetFgRed());
		ByteUtils.outInt(out, getControls().doGetFgGreen());
		ByteUtils.outInt(out, getControls().doGetFgBlue());
		ByteUtils.outInt(out, getControls().doGetBgRed());
		ByteUtils.outInt(out, getControls().doGetBgGreen());
		ByteUtils.outInt(out, getControls().doGetBgBlue());
		ByteUtils.outInt(out, getControls().doGetCompositeSelected());
	}

	@Override
	public boolean breaksTiling() {
		/* This layer is seamless */
		return false;
	}

	@Override
	public String doGetToolName() {
		return "fBm Noise";
	}

	@Override
	public Layer newLayer() {
		return new FBmNoiseSeamless();
	}

	@Override
	protected List<ControlDetails> doGetControlRequirements() {
		ArrayList<ControlDetails> controls = new ArrayList<ControlDetails>();
		controls.add(new ControlDetails(Controls.RANDOMIZER));
		controls.add(new ControlDetails(Controls.DIMENTIONS, 1, 64, 4));
		controls.add(new ControlDetails(Controls.ITERATIONS));
		controls.add(new ControlDetails(Controls.BRIGHTNESS));
		controls.add(new ControlDetails(Controls.FOREGROUND_COLORS));
		controls.add(new ControlDetails(Controls.BACKGROUND_COLORS));
		controls.add(new ControlDetails(Controls.COMPOSITES));
		return controls;
	}

	@Override
	protected void doTweakControls(LayerControlsInterface controls) {
		// Defaults are additive blending, a noise scale of 4 on each axis, 4 octaves and
		// brightness 50, which becomes a persistence of 0.5.
		controls.doSetCompositeSelected(CompositeList.ADD);
		controls.doSetWidth(4);
		controls.doSetHeight(4);
		controls.setIteration(4);
		controls.doSetBrightness(50);
	}

	@Override
	protected void doUpdateLayer(Graphics2D g2d) {
		int[] perm = SimplexNoise4D.buildPerm(getControls().doGetRandomizer());

		gradient.clearGradient();
		gradient.addGradientColor(getControls().doGetForgroundColor());
		gradient.addGradientColor(getControls().doGetBackgroundColor(), 256);
		gradient.build();

		// Each axis maps onto a circle whose circumference equals the width or height control, so
		// that many noise units span the image. A width of 4 gives a radius of 4/(2π) ≈ 0.64. The
		// max with 1 keeps a zero control from collapsing the circle to a point.
		double baseRadiusX = (double) Math.max(1, getControls().doGetWidth())
				/ (2.0 * Math.PI);
		double baseRadiusY = (double) Math.max(1, getControls().doGetHeight())
				/ (2.0 * Math.PI);

		int octaves = getControls().doGetIteration();
		double persistence = (double) getControls().doGetBrightness() / 100.0;

		int imgW = doGetWidth();
		int imgH = doGetHeight();

		int[] lut = buildLut(gradient);

		int[] pixels = new int[imgW * imgH];

		// The x angle's sine and cosine are computed once per column. Because x and y each run one
		// full turn, the position just past the last pixel samples the same point as pixel 0,
		// which makes the image wrap.
		for (int x = 0; x < imgW; x++) {
			double angleX = 2.0 * Math.PI * x / (double) imgW;
			double cosX = Math.cos(angleX);
			double sinX = Math.sin(angleX);

			for (int y = 0; y < imgH; y++) {
				double angleY = 2.0 * Math.PI * y / (double) imgH;
				double cosY = Math.cos(angleY);
				double sinY = Math.sin(angleY);

				double value = 0.0;
				double amplitude = 1.0;
				double freqMul = 1.0;
				double totalAmp = 0.0;

				// Each octave doubles the circle radius and multiplies the amplitude by
				// persistence. With persistence 0.5 and 4 octaves the amplitudes are 1, 0.5, 0.25
				// and 0.125, and totalAmp is 1.875. Every octave's circle still closes, so each
				// one tiles.
				for (int oct = 0; oct < octaves; oct++) {
					double rx = baseRadiusX * freqMul;
					double ry = baseRadiusY * freqMul;
					double sample = SimplexNoise4D.noise4(perm, cosX * rx,
							sinX * rx, cosY * ry, sinY * ry);
					value += amplitude * sample;
					totalAmp += amplitude;
					amplitude *= persistence;
					freqMul *= LACUNARITY;
				}

				/* Normalize to roughly -1..1, then map to 0..1 */
				if (totalAmp > 0.0) {
					value = value / totalAmp;
				}
				double gray = (value + 1.0) / 2.0;
				gray = Math.min(Math.max(gray, 0.0), 1.0);

				// Noise of -1 maps to index 0 and +1 maps to 255; the min keeps the index inside
				// the table.
				int colorIdx = Math.min((int) (gray * 255.0), 255);
				pixels[y * imgW + x] = lut[colorIdx];
			}
		}

		// Pixels are stored row-major at y·imgW + x and written in one call with a scan size of
		// imgW.
		doGetImage().setRGB(0, 0, imgW, imgH, pixels, 0, imgW);
	}

}
