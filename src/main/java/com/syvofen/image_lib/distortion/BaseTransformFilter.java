package com.syvofen.image_lib.distortion;

import com.syvofen.image_lib.Functions;
import com.syvofen.image_lib.convolve.BaseFilter;

/**
 * Base for geometric distortions: each target pixel takes the source colour at the point that
 * transformInverse maps it back to, interpolated between the four pixels around that point.
 * Points off the image follow the edge rule.
 */
public abstract class BaseTransformFilter extends BaseFilter {

  protected abstract void transformInverse(int x, int y, float[] out);

  @Override
  protected void doFilter(int[] src, int[] dst, int width, int height) {
    float[] out = new float[2];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        transformInverse(x, y, out);
        int sx = (int) Math.floor(out[0]);
        int sy = (int) Math.floor(out[1]);
        dst[y * width + x] = Functions.doBilinearInterpolate(out[0] - sx, out[1] - sy,
            doGetPixel(src, sx, sy, width, height), doGetPixel(src, sx + 1, sy, width, height),
            doGetPixel(src, sx, sy + 1, width, height), doGetPixel(src, sx + 1, sy + 1, width, height));
      }
    }
  }

  /**
   * WRAP and OPPOSITE tile the image, CLAMP repeats the border pixel, RGB_CLAMP repeats its colour
   * fully transparent and ZERO gives transparent black.
   */
  private int doGetPixel(int[] src, int x, int y, int width, int height) {
    if (x >= 0 && x < width && y >= 0 && y < height) {
      return src[y * width + x];
    }
    switch (edge_rule) {
      case WRAP:
      case OPPOSITE:
        return src[Functions.doMod(y, height) * width + Functions.doMod(x, width)];
      case CLAMP:
        return src[Functions.doClamp(y, 0, height - 1) * width + Functions.doClamp(x, 0, width - 1)];
      case RGB_CLAMP:
        return src[Functions.doClamp(y, 0, height - 1) * width + Functions.doClamp(x, 0, width - 1)] & 0xffffff;
      default:
        return 0;
    }
  }

  @Override
  protected boolean doUseOutBuffer() {
    return true;
  }
}
