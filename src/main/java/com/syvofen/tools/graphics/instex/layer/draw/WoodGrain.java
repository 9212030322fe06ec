/*
 * Renders a tileable wood-grain texture into the layer image as sinusoidal ring bands. The phase
 * of each band follows a blend of a straight, angled coordinate and a wrapped distance from a
 * seeded centre. That phase is bent by layered 4D noise sampled on circles, so the pattern repeats
 * at the image edges. doUpdateLayer builds a two-colour gradient lookup from the foreground and
 * background colours, computes a band value per pixel and writes the whole buffer at once. The
 * stream constructor and doSaveToStream read and write the same thirteen controls in the same
 * order, keyed by CURRENT_FILE_VERSION.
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

public class WoodGrain extends Draw {
    /**
     * Cleared and rebuilt from the current colours on every doUpdateLayer call, so it carries
     * nothing from one render to the next.
     */
    private GradientMap gradient = new GradientMap();

    private static final int WARP_OCTAVES = 3;
    private static final double WARP_PERSISTENCE = 0.5;
    /**
     * Radians of phase shift per unit of warp noise at a Warp Amount of 100; the default amount 35
     * gives 0.35 × 8 = 2.8.
     */
    private static final double MAX_WARP = 8.0;
    private static final double FINE_STRENGTH = 0.6;
    /**
     * Exponent applied to each band value; being below 1 it lifts middle values, e.g. 0.25 becomes
     * 0.5, so more of each ring cycle maps to the high end of the lookup table.
     */
    private static final double RING_SHARPNESS = 0.5;

    public WoodGrain() {
        super();
    }

    /**
     * Reads the fields in exactly the order doSaveToStream writes them; changing that order or
     * adding a field needs a new version case here and a new CURRENT_FILE_VERSION, or older saves
     * load into the wrong controls. Unknown versions throw rather than guess.
     */
    public WoodGrain(int version, InputStream in) throws IOException {
        switch(version) {
            case 1:
                getControls().doSetRandomizer(ByteUtils.inInt(in));
                getControls().doSetWidth(ByteUtils.inInt(in));
                getControls().doSetHeight(ByteUtils.inInt(in));
                getControls().doSetAmount(ByteUtils.inInt(in));
                getControls().doSetAngle(ByteUtils.inInt(in));
                getControls().doSetShift(ByteUtils.inInt(in));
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

    private static final int CURRENT_FILE_VERSION = 1;
    @Override
    public int doGetCurrentFileVersion() {
        return CURRENT_FILE_VERSION;
    }

    @Override
    public void doSaveToStream(OutputStream out) throws IOException {
        ByteUtils.outInt(out, getControls().doGetRandomizer());
        ByteUtils.outInt(out, getControls().doGetWidth());
        ByteUtils.outInt(out, getControls().doGetHeight());
        ByteUtils.outInt(out, getControls().doGetAmount());
        ByteUtils.outInt(out, getControls().doGetAngle());
        ByteUtils.outInt(out, getControls().doGetShift());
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
        return "Wood Grain";
    }

    @Override
    public Layer newLayer() {
        return new WoodGrain();
    }

    @Override
    protected List<ControlDetails> doGetControlRequirements() {
        ArrayList<ControlDetails> controls = new ArrayList<ControlDetails>();
        controls.add(new ControlDetails(Controls.RANDOMIZER));
        // doUpdateLayer reads the width value of this control as the ring count.
        controls.add(new ControlDetails(Controls.DIMENTIONS, 1, 64, 12).setLabel("Ring Frequency"));
        controls.add(new ControlDetails(Controls.AMOUNT, 0, 100, 35).setLabel("Warp Amount"));
        controls.add(new ControlDetails(Controls.ANGLE).setLabel("Grain Direction"));
        // The shift value, divided by 100 in doUpdateLayer, is the mix from straight rings at 0 to
        // concentric rings at 100.
        controls.add(new ControlDetails(Controls.SHIFT, 0, 100, 0).setLabel("Ring Centers"));
        controls.add(new ControlDetails(Controls.FOREGROUND_COLORS));
        controls.add(new ControlDetails(Controls.BACKGROUND_COLORS));
        controls.add(new ControlDetails(Controls.COMPOSITES));
        return controls;
    }

    @Override
    protected void doTweakControls(LayerControlsInterface controls) {
        controls.doSetCompositeSelected(CompositeList.NORMAL);
        controls.doSetWidth(12);
        controls.doSetHeight(12);
        controls.doSetAmount(35);
        controls.doSetAngle(0);
        controls.doSetShift(0);
        controls.doSetFgRed(60);
        controls.doSetFgGreen(35);
        controls.doSetFgBlue(18);
        controls.doSetBgRed(170);
        controls.doSetBgGreen(120);
        controls.doSetBgBlue(70);
    }

    @Override
    protected void doUpdateLayer(Graphics2D g2d) {
        // Seeded from the same randomizer as the ring centre below, so both the noise and the
        // centre follow the seed.
        int[] perm = SimplexNoise4D.buildPerm(getControls().doGetRandomizer());

        gradient.clearGradient();
        gradient.addGradientColor(getControls().doGetForgroundColor());
        gradient.addGradientColor(getControls().doGetBackgroundColor(), 256);
        gradient.build();
        int[] lut = buildLut(gradient);

        int imgW = doGetWidth(), imgH = doGetHeight();
        int[] pixels = new int[imgW * imgH];

        // Clamped so a zero or negative width still gives at least one ring.
        int rings = Math.max(1, getControls().doGetWidth());
        double theta = getControls().doGetAngleInRadians();

        // Integer grain direction — exact integer period along tileable axis
        int fx = (int) Math.round(-rings * Math.sin(theta));
        // Rounding makes fx and fy whole cycle counts, so the linear coordinate changes by an
        // integer from edge to edge and sin matches across the wrap; e.g. rings 12 at angle 0
        // gives fx 0 and fy 12, twelve bands stacked down the image.
        int fy = (int) Math.round( rings * Math.cos(theta));
        // Fallback so the linear coordinate never stays constant over the whole image.
        if (fx == 0 && fy == 0) fy = rings;

        double warpStrength = (getControls().doGetAmount() / 100.0) * MAX_WARP;
        double ringMix = getControls().doGetShift() / 100.0;

        // Noise radii are cycles / 2π so the noise sampled on a circle is periodic in angle
        double rWarp  = Math.max(1, rings / 3.0) / (2.0 * Math.PI);
        double rFine  = Math.max(1, rings * 2.0) / (2.0 * Math.PI);

        // Random ring centre for the radial grain mode
        Random r2 = new Random(getControls().doGetRandomizer() * 2654435761L);
        double cx = r2.nextDouble() * imgW;
        double cy = r2.nextDouble() * imgH;
        // Each wrapped offset is at most half the image size, so this is the largest possible
        // distance and dividing by it keeps the radial coordinate between 0 and rings.
        final double halfDiag = 0.5 * Math.sqrt((double) imgW * imgW + (double) imgH * imgH);

        for (int x = 0; x < imgW; x++) {
            // Each axis maps to a full turn of angle, so cos and sin come back to their starting
            // values at the opposite edge, which makes every noise sample tile.
            double angleX = 2.0 * Math.PI * x / imgW;
            double cosAx = Math.cos(angleX), sinAx = Math.sin(angleX);
            for (int y = 0; y < imgH; y++) {
                double angleY = 2.0 * Math.PI * y / imgH;
                double cosAy = Math.cos(angleY), sinAy = Math.sin(angleY);

                // Periodic noise: all feature radii are cycles/2π as required for seamless
                double warp = fbm(perm, cosAx, sinAx, cosAy, sinAy, rWarp, WARP_OCTAVES, WARP_PERSISTENCE);
                double fine = SimplexNoise4D.noise4(perm, cosAx * rFine, sinAx * rFine, cosAy * rFine, sinAy * rFine);

                // Linear coordinate: x/W and y/H are already in [0,1] — periodic in (x,y)
                double linear = fx * ((double) x / imgW) + fy * ((double) y / imgH);

                // Radial coordinate: distance from the (random) ring centre, normalised to [0,1]
                // toroidal (wrapping) distance avoids a seam when the centre is near an edge
                double ddx = Math.abs(x - cx);
                // Takes the shorter way round the wrapped image; e.g. width 256, centre 250 and x
                // 10 give 240 directly but 16 across the edge.
                if (ddx > imgW - ddx) ddx = imgW - ddx;
                double ddy = Math.abs(y - cy);
                if (ddy > imgH - ddy) ddy = imgH - ddy;
                double radial = rings * Math.sqrt(ddx * ddx + ddy * ddy) / halfDiag;

                // Blend between linear (straight rings) and radial (concentric bullseye) grain modes
                double coord = (1.0 - ringMix) * linear + ringMix * radial;
                // Warp and fine noise are added as phase offsets in radians, so they bend the ring
                // boundaries without changing the ring count.
                double phase = 2.0 * Math.PI * coord + warpStrength * warp + FINE_STRENGTH * fine;

                // Maps sin from -1..1 onto 0..1 before sharpening.
                double band = 0.5 + 0.5 * Math.sin(phase);
                band = Math.pow(band, RING_SHARPNESS);

                // The band value stays within 0..1, so the index runs from 0 up to at most 255.
                int colorIdx = Math.min((int) (band * 255), 255);
                pixels[y * imgW + x] = lut[colorIdx];
            }
        }

        // Every pixel is written in one call after the loop, not one by one.
        doGetImage().setRGB(0, 0, imgW, imgH, pixels, 0, imgW);
    }

    /**
     * Sums octaves whose circle radius doubles and whose weight halves each time, then divides by
     * the total weight. With three octaves the weights 1, 0.5 and 0.25 sum to 1.75, so the result
     * is a weighted average of the samples. Returns 0 when octaves is zero or negative.
     */
    private static double fbm(int[] perm,
                               double cosAx, double sinAx,
                               double cosAy, double sinAy,
                               double baseRadius, int octaves, double persistence) {
        double value = 0.0, amplitude = 1.0, freqMul = 1.0, totalAmp = 0.0;
        for (int oct = 0; oct < octaves; oct++) {
            double r = baseRadius * freqMul;
            value += amplitude * SimplexNoise4D.noise4(
                    perm, cosAx * r, sinAx * r, cosAy * r, sinAy * r);
            totalAmp += amplitude;
            amplitude *= persistence;
            freqMul *= 2.0;
        }
        return totalAmp > 0.0 ? value / totalAmp : 0.0;
    }
}
