/*
 * Twists an image around a center point. filter places the center at fractions _x and _y of the
 * source width and height, and fills in a default radius, before it hands off to the base filter.
 * transformInverse then turns each coordinate about that center, by the full angle at the center
 * and by less toward the radius.
 */
package com.syvofen.image_lib.distortion;

import com.syvofen.image_lib.Functions;

import java.awt.image.BufferedImage;

public class TwirlTransformFilter extends BaseTransformFilter {
  private float _angle;
  private float _x = 0.5f;
  private float _y = 0.5f;
  private float _radius;
  private float _radius_squared;
  private float _ix;
  private float _iy;

  public BufferedImage filter(BufferedImage src, BufferedImage dst) {
    _ix = src.getWidth() * _x;
    _iy = src.getHeight() * _y;
    // A zero radius becomes the smaller center coordinate, so a 200x100 image centered at 0.5 gets
    // 50; the value is stored, so later calls keep it.
    if (_radius == 0)
      _radius = Math.min(_ix, _iy);
    _radius_squared = _radius * _radius;

    return super.filter(src, dst);
  }

  protected void transformInverse(int x, int y, float[] out) {
    float dx = x - _ix;
    float dy = y - _iy;
    float distance = dx * dx + dy * dy;
    // Coordinates outside the circle come back unchanged.
    if (distance > _radius_squared) {
      out[0] = x;
      out[1] = y;
    } else {
      distance = (float) Math.sqrt(distance);
      // The added rotation falls linearly to zero at the rim; at half the radius with a 90-degree
      // angle, 45 degrees are added.
      float angle = (float) Math.atan2(dy, dx) + _angle * (_radius - distance) / _radius;
      out[0] = _ix + distance * (float) Math.cos(angle);
      out[1] = _iy + distance * (float) Math.sin(angle);
    }
  }

  public void doSetRadius(float radius) {
    _radius = radius;
  }

  public void doSetAngle(int degrees) {
    _angle = Functions.doDegreesToRadians(degrees);
  }

  public void doSetXCenter(float x_center) {
    _x = x_center;
  }

  public void doSetYCenter(float y_center) {
    _y = y_center;
  }
}
