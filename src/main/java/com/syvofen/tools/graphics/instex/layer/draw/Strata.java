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
 * Strata: horizontal sedimentary rock bands that tile seamlessly in both directions.
 *
 * Mapping:
 *   phase(x,y)  = bands * v + dipBands * u + warp * turbulence(cos x, sin x, cos y, sin y)
 *   phase      += thickness ripple built from a few harmonics of the phase
 *                 (Zoom% scales its amplitude up to THICKNESS_MAX_BANDS)
 * The dip is a whole multiple of the band count, so every band wraps seamlessly horizontally.
 * Each band has a random palette level with a small shade gradient across it.
 * Angle is used as a dip slope, clamped to +/-DIP_SLOPE_CLAMP.
 */
public class Strata extends Draw {

  private GradientMap gradient = new GradientMap();

  private static final double WARP_FEATURES_X = 4.d;   // turbulence feature count per width
  private static final double WARP_FEATURES_Y = 2.d;
  private static final double WARP_MAX_BANDS = 1.5d;   // Amount 100% max band offset
  private static final double THICKNESS_MAX_BANDS = 0.45d; // Zoom 100% max harmonic ripple
  private static final double BAND_SHADE = 0.12d;      // full range of the per-band shade gradient
  private static final double LACUNARITY = 2.d;        // turbulence octave frequency multiplier
  private static final double PERSISTENCE = 0.5d;      // turbulence octave amplitude decay
  private static final int THICKNESS_HARMONICS = 3;    // number of harmonics in the thickness ripple
  private static final double DIP_SLOPE_CLAMP = 2.d;   // limits the dip slope
  private static final int CURRENT_FILE_VERSION = 1;

  public Strata() {
    super();
  }

  /**
   * Field order must match doSaveToStream. Any other version throws.
   */
  public Strata(int version, InputStream in) throws IOException {
    switch (version) {
      case 1:
        getControls().doSetRandomizer(ByteUtils.inInt(in));
        getControls().doSetCount(ByteUtils.inInt(in));
        getControls().setIteration(ByteUtils.inInt(in));
        getControls().doSetAmount(ByteUtils.inInt(in));
        getControls().doSetZoom(ByteUtils.inInt(in));
        getControls().doSetAngle(ByteUtils.inInt(in));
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
    ByteUtils.outInt(out, getControls().doGetRandomizer());
    // Read back through doSetCount.
    ByteUtils.outInt(out, getControls().doGetDrawCount());
    ByteUtils.outInt(out, getControls().doGetIteration());
    ByteUtils.outInt(out, getControls().doGetAmount());
    ByteUtils.outInt(out, getControls().doGetZoom());
    ByteUtils.outInt(out, getControls().doGetAngle());
    ByteUtils.outInt(out, getControls().doGetFgRed());
    ByteUtils.outInt(out, getControls().doGetFgGreen());
    ByteUtils.outInt(out, getControls().doGetFgBlue());
    ByteUtils.outInt(out, getControls().doGetBgRed());
    ByteUtils.outInt(out, getControls().doGetBgGreen());
    ByteUtils.outInt(out, getControls().doGetBgBlue());
    ByteUtils.outInt(out, getControls().doGetCompositeSelected());
  }

  @Override
  public String doGetToolName() {
    return "Strata";
  }

  @Override
  public Layer newLayer() {
    return new Strata();
  }

  @Override
  protected List<ControlDetails> doGetControlRequirements() {
    ArrayList<ControlDetails> controls = new ArrayList<>();
    controls.add(new ControlDetails(Controls.RANDOMIZER));
    controls.add(new ControlDetails(Controls.COUNT));
    controls.add(new ControlDetails(Controls.ITERATIONS));
    controls.add(new ControlDetails(Controls.AMOUNT));
    controls.add(new ControlDetails(Controls.ZOOM));
    controls.add(new ControlDetails(Controls.ANGLE));
    controls.add(new ControlDetails(Controls.FOREGROUND_COLORS));
    controls.add(new ControlDetails(Controls.BACKGROUND_COLORS));
    controls.add(new ControlDetails(Controls.COMPOSITES));

    return controls;
  }

  @Override
  protected void doTweakControls(LayerControlsInterface controls) {
    controls.doSetCompositeSelected(CompositeList.NORMAL);
    controls.doSetCount(12);      // band count across the height
    controls.setIteration(4);     // turbulence octaves for the horizontal waviness
    controls.doSetAmount(30);     // warp depth
    controls.doSetZoom(40);       // thickness amplitude
    controls.doSetAngle(0);       // no dip
  }

  @Override
  protected void doUpdateLayer(Graphics2D g2d) {
    int seed = getControls().doGetRandomizer();
    int[] perm = SimplexNoise4D.buildPerm(seed);

    // At least one band, so that phase / bands, the modulo and bandLevel all stay valid.
    int bands = Math.max(1, getControls().doGetDrawCount());
    int octaves = Math.max(1, getControls().doGetIteration());

    // Amount 0..100 -> small, subtle sinuous shifts (rock isn't very twisted).
    double warpAmount = clamp01(getControls().doGetAmount() / 100.d) * WARP_MAX_BANDS;
    // Zoom 0..100 -> slower, larger harmonic thickness variation.
    double thicknessAmp = clamp01(getControls().doGetZoom() / 100.d) * THICKNESS_MAX_BANDS;
    // Angle as a dip slope clamped to +/-DIP_SLOPE_CLAMP; rounding to a whole multiple of the
    // band count keeps x=0 and x=W on the same band phase.
    double slope = Math.tan(getControls().doGetAngleInRadians());
    slope = Math.max(-DIP_SLOPE_CLAMP, Math.min(DIP_SLOPE_CLAMP, slope));
    // For example, 12 bands at slope 0.6 rounds to 1, giving 12 bands of dip across the
    // width.
    int dipBands = bands * (int)Math.round(slope);

    // Random per-band palette level in [0,1).
    Random rng = new Random(seed);
    double[] bandLevel = new double[bands];
    // Levels are drawn before the harmonics from the same generator. Changing the count or order
    // here changes the harmonics for the same seed.
    for (int b = 0; b < bands; b++) bandLevel[b] = rng.nextDouble();

    // Thickness ripple: a few harmonics of the phase, each with a random amplitude
    // and phase offset.
    double[] harmonicAmp = new double[THICKNESS_HARMONICS];
    double[] harmonicPhase = new double[THICKNESS_HARMONICS];
    double harmonicNorm = 0.d;
    for (int k = 0; k < THICKNESS_HARMONICS; k++) {
      harmonicAmp[k] = 0.3d + 0.7d * rng.nextDouble();   // amplitude in [0.3, 1.0)
      harmonicPhase[k] = rng.nextDouble() * 2.d * Math.PI;
      harmonicNorm += harmonicAmp[k];
    }
    // The amplitudes are at least 0.3 each, so this only matters if THICKNESS_HARMONICS is 0.
    if (harmonicNorm <= 0.d) harmonicNorm = 1.d;

    gradient.clearGradient();
    gradient.addGradientColor(getControls().doGetForgroundColor());
    gradient.addGradientColor(getControls().doGetBackgroundColor(), 256);
    gradient.build();
    int[] lut = buildLut(gradient);

    int imgW = doGetWidth();
    int imgH = doGetHeight();
    int[] pixels = new int[imgW * imgH];

    // The column's angle is computed once and reused for every row.
    for (int xLoop = 0; xLoop < imgW; xLoop++) {
      double u = xLoop / (double)imgW;
      double angleX = 2.d * Math.PI * u;
      double cosX = Math.cos(angleX);
      double sinX = Math.sin(angleX);

      for (int yLoop = 0; yLoop < imgH; yLoop++) {
        double v = yLoop / (double)imgH;
        double angleY = 2.d * Math.PI * v;
        double cosY = Math.cos(angleY);
        double sinY = Math.sin(angleY);

        double turbulence = sampleTurbulence(perm, cosX, sinX, cosY, sinY, octaves);

        // Whole bands down the height, integer dip across the width, plus waviness,
        // then the harmonic thickness ripple on top.
        double phase = bands * v + dipBands * u + warpAmount * turbulence;
        double thicknessWarp = 0.d;
        for (int k = 0; k < THICKNESS_HARMONICS; k++) {
          thicknessWarp += harmonicAmp[k]
              * Math.sin(2.d * Math.PI * (k + 1) * phase / bands + harmonicPhase[k]);
        }
        // Dividing by the amplitude sum keeps the ripple within -1..1. The band shift is therefore
        // at most thicknessAmp, i.e. 0.45 bands at Zoom 100.
        phase += thicknessAmp * (thicknessWarp / harmonicNorm);

        // Java % keeps the sign of the dividend, so adding bands and taking % again folds negative
        // phases into [0, bands). For example, phase -0.5 with 12 bands gives 11.5.
        double bandPos = (phase % bands + bands) % bands;
        int band = (int)bandPos;
        // Keeps the index inside bandLevel if rounding ever lands exactly on bands.
        if (band >= bands) band = bands - 1;
        // A continuous gradient inside each band from BAND_SHADE/2 darker (band start)
        // to BAND_SHADE/2 lighter (band end), centered on the band's level.
        double frac = bandPos - band;
        // For example, a level of 0.5 runs from 0.44 at the band start to 0.56 at its end.
        double value = bandLevel[band] + (frac - 0.5d) * BAND_SHADE;
        value = clamp01(value);
        // The min keeps value 1.0 at index 255, the last lut entry used.
        int colorIdx = Math.min((int)(value * 255.d), 255);

        pixels[yLoop * imgW + xLoop] = lut[colorIdx];
      }
    }

    doGetImage().setRGB(0, 0, imgW, imgH, pixels, 0, imgW);
  }

  // Normalized 4D simplex turbulence sampled on the torus embedding, so opposite
  // image edges match.
  private static double sampleTurbulence(int[] perm, double cosX, double sinX,
                                         double cosY, double sinY, int octaves) {
    double value = 0.d;
    double amplitude = 1.d;
    double freqMul = 1.d;
    double totalAmp = 0.d;
    for (int oct = 0; oct < octaves; oct++) {
      // A radius of features / 2π gives each circle a circumference equal to the feature count:
      // about 4 noise features across the width and 2 down the height. The count doubles with each
      // octave.
      double rx = WARP_FEATURES_X / (2.d * Math.PI) * freqMul;
      double ry = WARP_FEATURES_Y / (2.d * Math.PI) * freqMul;
      double sample = SimplexNoise4D.noise4(perm, cosX * rx, sinX * rx, cosY * ry, sinY * ry);
      value += amplitude * sample;
      totalAmp += amplitude;
      amplitude *= PERSISTENCE;
      freqMul *= LACUNARITY;
    }
    // Dividing by the summed amplitudes keeps the result in about -1..1 whatever the octave count.
    // With 4 octaves the sum is 1.875.
    if (totalAmp > 0.d) value /= totalAmp;
    return value; // normalized to roughly [-1, 1]
  }

  /**
   * Pins the value into 0..1. NaN falls through unchanged.
   */
  private static double clamp01(double value) {
    if (value < 0.d) return 0.d;
    if (value > 1.d) return 1.d;
    return value;
  }

}
