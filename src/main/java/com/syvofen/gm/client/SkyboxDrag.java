package com.syvofen.gm.client;

/**
 * Pure pixel-drag → skybox-offset maths. Uses only primitives, so it is testable in
 * isolation. The results are purely viewport-relative.
 */
public final class SkyboxDrag {
  private SkyboxDrag() {
  }

  /**
   * Rotation change (degrees) for a horizontal drag: the drag's fraction of the viewport
   * width times the horizontal FOV, negated.
   *
   * @param dxPixels               horizontal drag delta
   * @param viewportWidth          current viewport width ({@code <= 0} -> 0)
   * @param horizontalFovDegrees   the camera's current horizontal FOV in degrees
   * @return the signed turn in degrees
   */
  public static float rotationDelta(final float dxPixels, final float viewportWidth,
      final float horizontalFovDegrees) {
    // The guard avoids dividing by zero, which would give an infinite or NaN turn.
    if (viewportWidth <= 0f) {
      return 0f;
    }
    // Example: dx=100 on an 800-wide viewport with a 90° FOV gives -11.25°. A positive drag always
    // gives a turn of the opposite sign.
    return -(dxPixels / viewportWidth) * horizontalFovDegrees;
  }

  /**
   * Vertical drag → fractional vertical shift, as a pure viewport fraction.
   *
   * @param dyUpPixels     drag delta, positive = up
   * @param viewportHeight current viewport height ({@code <= 0} -> 0)
   * @return {@code dyUp / viewportHeight}
   */
  public static float yShiftDelta(final float dyUpPixels, final float viewportHeight) {
    // Same zero guard as rotationDelta.
    if (viewportHeight <= 0f) {
      return 0f;
    }
    return dyUpPixels / viewportHeight;
  }
}
