/*
 * Averages, for each pixel, samples along a path that shifts the point by up to distance pixels at
 * angle, scales it about the image centre by down to 1 - zoom and rotates it by up to rotation
 * radians. Each sample takes the truncated nearest pixel, and results go to a separate dst array
 * because src is read throughout.
 */
package com.syvofen.image_lib.convolve;

import com.syvofen.image_lib.Functions;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

public class MotionBlurFilter extends BaseFilter {
	
	private float angle = 0;
	private float distance = 1;
	private float zoom = 0;
	private float rotation = 0;

	public MotionBlurFilter() {
	}

	public MotionBlurFilter(float angle, float distance, float zoom, float rotation) {
		this.angle = angle;
		this.distance = distance;
		this.zoom = zoom;
		this.rotation = rotation;
	}

	public void doSetAngle(float a) {
		this.angle = a;
	}

	public void doSetDistance(float d) {
		this.distance = d;
	}

	public void doSetZoom(float z) {
		this.zoom = z;
	}

	public void doSetRotation(float r) {
		this.rotation = r;
	}
	
	@Override
	protected void doFilter(int[] src, int[] dst, int width, int height) {
		int cx = width/2;
		int cy = height/2;
		int index = 0;

		float image_radius = (float)Math.sqrt(cx*cx + cy*cy);
		float translateX = (float)(distance * Math.cos(angle));
		float translateY = (float)(distance * -Math.sin(angle));
		// Step count grows with how far the path reaches: a 100x100 image (radius about 70.7) with
		// distance 1, zoom 0.1 and no rotation gives 1 + 7.07, truncated to 8.
		int repetitions = (int)(distance + Math.abs(rotation * image_radius) + zoom * image_radius);

		AffineTransform t = new AffineTransform();
		Point2D.Float p = new Point2D.Float();

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int a = 0, r = 0, g = 0, b = 0;
				int count = 0;
				for (int i = 0; i < repetitions; i++) {
					// At i = 0, f is 0 and the transform is the identity, so the first sample is
					// the pixel itself; count stays 0 only when repetitions is 0 or less, and then
					// the pixel is copied.
					float f = (float)i/repetitions;

					p.setLocation(x, y);
					t.setToIdentity();
					t.translate(cx+f*translateX, cy+f*translateY);
					float s = 1-zoom*f;
					t.scale(s, s);
					if (rotation != 0)
						t.rotate(-rotation*f);
					t.translate(-cx, -cy);
					t.transform(p, p);

					int newX = (int)p.x;
					int newY = (int)p.y;
					// Outside the image, WRAP and OPPOSITE both wrap with doMod; any other rule
					// stops this pixel's remaining samples.
					if (newX < 0 || newX >= width) {
						if (edge_rule == EdgeRule.WRAP || edge_rule == EdgeRule.OPPOSITE) newX = Functions.doMod(newX, width);
						else break;
					}
					if (newY < 0 || newY >= height) {
						if (edge_rule == EdgeRule.WRAP || edge_rule == EdgeRule.OPPOSITE) newY = Functions.doMod(newY, height);
						else break;
					}
					count++;
					int rgb = src[newY*width+newX];
					a += (rgb >> 24) & 0xff;
					r += (rgb >> 16) & 0xff;
					g += (rgb >> 8) & 0xff;
					b += rgb & 0xff;
				}
				if (count == 0) {
					dst[index] = src[index];
				} else {
					a = Functions.doBound(a/count);
					r = Functions.doBound(r/count);
					g = Functions.doBound(g/count);
					b = Functions.doBound(b/count);
					dst[index] = (a << 24) | (r << 16) | (g << 8) | b;
				}
				index++;
			}
		}
	}

	@Override
	protected boolean doUseOutBuffer() {
		return true;
	}
}
