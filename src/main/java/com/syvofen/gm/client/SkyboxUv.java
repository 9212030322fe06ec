package com.syvofen.gm.client;

/**
 * Skybox yaw/pitch → panorama {@code u}/{@code v} maths. Pure float maths with no
 * GL/libGDX types, so it takes the vertical FOV and the viewport size as primitives.
 */
public final class SkyboxUv {
  private SkyboxUv() {
  }

  /** Yaw → left-edge u, {@code yaw/360}. */
  public static float uLeft(final float yawDegrees) {
    // The result is in whole turns and is not wrapped into [0,1), so yaw 450 gives 1.25.
    return yawDegrees / 360f;
  }

  /** Left-edge u with an extra rotation offset, {@code (yaw + rotation)/360}. */
  public static float uLeft(final float yawDegrees, final float rotationDegrees) {
    return (yawDegrees + rotationDegrees) / 360f;
  }

  /**
   * Horizontal window width as a fraction of the {@code 360} wrap: {@code hFov/360}, with
   * the horizontal FOV derived from the vertical FOV and the viewport aspect.
   *
   * @param verticalFovDegrees the camera's full vertical FOV in degrees
   */
  public static float uWidth(final float verticalFovDegrees, final float w,
      final float h) {
    return horizontalFov(verticalFovDegrees, w, h) / 360f;
  }

  /** The horizontal FOV (degrees) for a vertical FOV + viewport, from
   * {@code tan(hFov/2) = aspect * tan(vFov/2)}. Degenerate viewports fall back to the
   * vertical FOV. */
  public static float horizontalFov(final float verticalFovDegrees, final float w,
      final float h) {
    if (w <= 0f || h <= 0f) {
      return verticalFovDegrees;
    }
    // Example: vFov 60 on a 1920x1080 viewport gives aspect ≈1.778 and tan(30°)·1.778 ≈1.026, so
    // hFov ≈91.5° and uWidth ≈0.254.
    final float aspect = w / h;
    final double header = Math.toRadians(verticalFovDegrees) / 2.0;
    final double horizontalHalf = Math.atan(Math.tan(header) * aspect);
    return (float) Math.toDegrees(horizontalHalf * 2.0);
  }

  /** Pitch → top-row v, {@code -pitch/360}. */
  public static float vTop(final float pitchDegrees) {
    // Negated, so a higher pitch gives a smaller v.
    return -pitchDegrees / 360f;
  }

  /** As {@link #vTop(float)} plus a fractional vertical {@code yShift}; {@code yShift=0}
   * reduces to {@code -pitch/360}. */
  public static float vTop(final float pitchDegrees, final float yShift) {
    return -pitchDegrees / 360f + yShift;
  }
}
