package com.syvofen.image_lib.distortion;

import java.awt.image.BufferedImage;

/**
 * A glass ball lying on the image: inside the radius, each pixel shows the point a vertical ray
 * reaches after refracting through the sphere's surface. Positive refraction magnifies towards the
 * centre, negative pushes outward, 0 leaves the image as it is.
 */
public class SphereTransformFilter extends BaseTransformFilter {
  private float x_center = 0.5f;
  private float y_center = 0.5f;
  private int radius;
  private int refraction = 1;
  private float ix;
  private float iy;
  private float half_side;

  public void doSetXCenter(float x_center) {
    this.x_center = x_center;
  }

  public void doSetYCenter(float y_center) {
    this.y_center = y_center;
  }

  /**
   * 0 means half the smaller image side.
   */
  public void doSetRadius(int radius) {
    this.radius = radius;
  }

  /**
   * The index of refraction is 1 + |refraction| / 10, so 10 is 2.0.
   */
  public void doSetRefraction(int refraction) {
    this.refraction = refraction;
  }

  @Override
  public BufferedImage filter(BufferedImage src, BufferedImage dst) {
    ix = src.getWidth() * x_center;
    iy = src.getHeight() * y_center;
    half_side = Math.min(src.getWidth(), src.getHeight()) / 2f;
    return super.filter(src, dst);
  }

  @Override
  protected void transformInverse(int x, int y, float[] out) {
    float r = radius > 0 ? radius : half_side;
    float dx = x - ix;
    float dy = y - iy;
    double distance = Math.sqrt(dx * dx + dy * dy);
    out[0] = x;
    out[1] = y;
    if (distance >= r || distance == 0) {
      return;
    }
    // The ray meets the surface at height z with incidence angle a1 (sin a1 = d / r) and bends
    // to a2; it then travels z * tan(a1 - a2) sideways before reaching the image.
    double z = Math.sqrt(r * r - distance * distance);
    double a1 = Math.asin(distance / r);
    double a2 = Math.asin(Math.sin(a1) / (1 + Math.abs(refraction) / 10.0));
    double shift = Math.signum(refraction) * z * Math.tan(a1 - a2) / distance;
    out[0] = (float) (x - dx * shift);
    out[1] = (float) (y - dy * shift);
  }
}
