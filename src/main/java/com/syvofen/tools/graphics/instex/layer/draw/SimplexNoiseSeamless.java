/*
 * Fills the layer with gradient-colored 4D simplex noise that matches across opposite edges.
 * doUpdateLayer maps each image axis onto a circle, samples noise at the resulting 4D point, and
 * turns the value into an index into a color table built from the foreground and background
 * colors. Max sets the circle radius, Min limits which part of the table is used, and width and
 * height set the size of flat pixel blocks. The stream constructor and doSaveToStream read and
 * write the same twelve integers in the same order.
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

public class SimplexNoiseSeamless extends Draw {

  /**
   * Shared across doUpdateLayer calls. Each call clears it and rebuilds it from the current
   * colors.
   */
  private GradientMap gradient = new GradientMap();
  private static final int CURRENT_FILE_VERSION = 1;

  public SimplexNoiseSeamless() {
    super();
  }

  /**
   * Field order must match doSaveToStream exactly. Any version other than 1 throws
   * UnsupportedOperationException.
   */
  public SimplexNoiseSeamless(int version, InputStream in) throws IOException {
    switch (version) {
      case 1:
        getControls().doSetRandomizer(ByteUtils.inInt(in));
        getControls().doSetWidth(ByteUtils.inInt(in));
        getControls().doSetHeight(ByteUtils.inInt(in));

        getControls().doSetMin(ByteUtils.inInt(in));
        getControls().doSetMax(ByteUtils.inInt(in));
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
    ByteUtils.outInt(out, getControls().doGetWidth());
    ByteUtils.outInt(out, getControls().doGetHeight());

    ByteUtils.outInt(out, getControls().doGetMin());
    ByteUtils.outInt(out, getControls().doGetMax());

    ByteUtils.outInt(out, getControls().doGetFgRed());
    ByteUtils.outInt(out, getControls().doGetFgGreen());
    ByteUtils.outInt(out, getControls().doGetFgBlue());

    ByteUtils.outInt(out, getControls().doGetBgRed());
    ByteUtils.outInt(out, getControls().doGetBgGreen());
    ByteUtils.outInt(out, getControls().doGetBgBlue());

    ByteUtils.outInt(out, getControls().doGetCompositeSelected());
  }

  /**
   * Tiling holds because doUpdateLayer wraps both axes through full circles.
   */
  @Override
  public boolean breaksTiling() { return false; }

  @Override
  public String doGetToolName() {
    return "Simplex Noise";
  }

  @Override
  public Layer newLayer() {
    return new SimplexNoiseSeamless();
  }

  @Override
  protected List<ControlDetails> doGetControlRequirements() {
    ArrayList<ControlDetails> controls = new ArrayList<>();
    controls.add(new ControlDetails(Controls.RANDOMIZER));
    controls.add(new ControlDetails(Controls.DIMENTIONS));
    controls.add(new ControlDetails(Controls.MIN_MAX, 10, 320, 80)
        .setTooltip("Min must be less than Max; values too close together reduce contrast"));

    controls.add(new ControlDetails(Controls.FOREGROUND_COLORS));
    controls.add(new ControlDetails(Controls.BACKGROUND_COLORS));
    controls.add(new ControlDetails(Controls.COMPOSITES));

    return controls;
  }

  @Override
  protected void doTweakControls(LayerControlsInterface controls) {
    controls.doSetCompositeSelected(CompositeList.ADD);
    // A 1 by 1 block means one noise sample per pixel.
    controls.doSetWidth(1);
    controls.doSetHeight(1);
  }

  @Override
  protected void doUpdateLayer(Graphics2D g2d) {
    int[] perm = SimplexNoise4D.buildPerm(getControls().doGetRandomizer());

    gradient.clearGradient();
    gradient.addGradientColor(getControls().doGetForgroundColor());
    gradient.addGradientColor(getControls().doGetBackgroundColor(), 256);
    gradient.build();

    // Radius of both sampling circles. Max 80 gives a radius of 1 and Max 160 gives 2, which puts
    // more noise features across the image.
    double r = getControls().doGetMax() / 80.d;
    int pixW = getControls().doGetWidth();
    int pixH = getControls().doGetHeight();
    int imgW = doGetWidth();
    int imgH = doGetHeight();

    // Min minus 10, kept within 0 to 255, is the lowest table index used. Min 10 uses indexes 0 to
    // 255, and Min 138 uses 128 to 255.
    int minPal = Math.max(0, Math.min(getControls().doGetMin() - 10, 255));
    int palRange = 255 - minPal;
    int[] lut = buildLut(gradient);
    int[] pixels = new int[imgW * imgH];

    // Steps by block size and samples each block at its top-left pixel. Because x becomes an
    // angle, x = imgW would land on the same 4D point as x = 0, so the left and right edges meet;
    // y does the same for top and bottom.
    for (int xLoop = 0; xLoop < imgW; xLoop += pixW) {
      double angleX = 2.d * Math.PI * xLoop / imgW;
      double sx = Math.cos(angleX) * r;
      double tx = Math.sin(angleX) * r;
      for (int yLoop = 0; yLoop < imgH; yLoop += pixH) {
        double angleY = 2.d * Math.PI * yLoop / imgH;
        double uy = Math.cos(angleY) * r;
        double vy = Math.sin(angleY) * r;
        double raw = SimplexNoise4D.noise4(perm, sx, tx, uy, vy);
        double gray = Math.min(Math.max((raw + 1.d) / 2.d, 0.d), 1.d);
        // Scaling by palRange + 1 and capping at palRange splits 0 to 1 into equal bins. With
        // minPal 128, gray 0.5 gives 128 + 64 = 192, and gray 1.0 gives 256, which is capped to
        // 255.
        int colorIdx = minPal + Math.min((int)(gray * (palRange + 1)), palRange);
        int argbPx = lut[colorIdx];
        for (int dy = 0; dy < pixH; dy++) {
          int row = yLoop + dy;
          // Blocks at the bottom or right edge are clipped when the image size is not a multiple
          // of the block size.
          if (row >= imgH) break;
          for (int dx = 0; dx < pixW; dx++) {
            int col = xLoop + dx;
            if (col >= imgW) break;
            pixels[row * imgW + col] = argbPx;
          }
        }
      }

    }
    // Writes the whole buffer in one call, row by row with a scan width of imgW.
    doGetImage().setRGB(0, 0, imgW, imgH, pixels, 0, imgW);
  }
}
