package com.syvofen.gm.client;

/**
 * Makes an equirectangular panorama horizontally seamless by blending the texels on
 * both sides of the wrap-around seam toward each other. Pure CPU pixel math, GL-free.
 */
public final class SkyboxSeam {
  /** Default fraction of the texture width blended across each side of the seam. */
  public static final float DEFAULT_BLEND_FRACTION = 0.06f;

  private SkyboxSeam() {
  }

  /** Blend width in texels for a texture {@code width} wide: {@link #DEFAULT_BLEND_FRACTION}
   * of it, clamped to {@code [1, width/4]}. */
  public static int blendWidthFor(final int width) {
    // Example: width 1024 gives round(61.44)=61. For widths below 4 the cap width/4 is 0, and the
    // outer max still forces 1.
    final int b = Math.round(width * DEFAULT_BLEND_FRACTION);
    return Math.max(1, Math.min(b, width / 4));
  }

  /**
   * Linearly blends the texel rows of {@code pixels} (row-major {@code 0xRRGGBBAA}) across
   * the horizontal seam, in place. For row {@code y} and each {@code j} in
   * {@code [1..blend]}: the texel at {@code x = width-j} and the one at {@code x = j-1}
   * are each pulled toward the other by the weight {@code 0.5·(1 − (j−1)/(blend−1))} —
   * 0.5 at the seam, tapering to 0 deeper in. Both original values are read before either
   * is written, so the blend is symmetric. Rows never mix.
   *
   * @param pixels row-major RGBA, length {@code width*height}, mutated in place
   * @param width  texture width in texels
   * @param height texture height in texels
   * @param blend  blend width in texels per side, clamped to {@code width/2}; {@code <1} no-op
   */
  public static void makeHorizontallySeamless(final int[] pixels, final int width,
      final int height, final int blend) {
    if (pixels == null || width < 2 || height < 1 || blend < 1) {
      return;
    }
    // Capping at width/2 keeps the left range [0, b) and the right range [width-b, width) from
    // overlapping, so no texel is blended twice.
    final int b = Math.min(blend, width / 2);
    for (int y = 0; y < height; y++) {
      final int row = y * width;
      for (int j = 1; j <= b; j++) {
        final int right = row + width - j; // x = width - j
        final int left = row + j - 1; // x = j - 1
        // Both originals are read before either write, so the second lerp does not see an already
        // blended value.
        final int aR = pixels[right];
        final int aL = pixels[left];
        // b==1 avoids dividing by zero. Example: b=5 gives weights 0.5, 0.375, 0.25, 0.125, 0. At
        // j=1 the two seam texels both become their average.
        final float alpha = b == 1 ? 0.5f : 0.5f * (1f - (j - 1f) / (b - 1f));
        pixels[right] = lerpRgba(aR, aL, alpha);
        pixels[left] = lerpRgba(aL, aR, alpha);
      }
    }
  }

  /** Per-channel lerp of two {@code 0xRRGGBBAA} texels: {@code from} toward {@code to} by {@code t}. */
  private static int lerpRgba(final int from, final int to, final float t) {
    final int r = lerpChannel((from >>> 24) & 0xff, (to >>> 24) & 0xff, t);
    final int g = lerpChannel((from >>> 16) & 0xff, (to >>> 16) & 0xff, t);
    final int b = lerpChannel((from >>> 8) & 0xff, (to >>> 8) & 0xff, t);
    final int a = lerpChannel(from & 0xff, to & 0xff, t);
    // r<<24 can set the sign bit. That is harmless because the int is only used as packed bits.
    return (r << 24) | (g << 16) | (b << 8) | a;
  }

  private static int lerpChannel(final int from, final int to, final float t) {
    final int v = Math.round(from + (to - from) * t);
    return Math.max(0, Math.min(255, v));
  }
}
