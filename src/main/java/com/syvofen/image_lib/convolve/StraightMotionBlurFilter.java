/*
 * Straight-line motion blur: each pixel becomes the average of steps + 1 samples spaced one pixel
 * apart along a line centred on it; distance below 1 copies the image unchanged.
 */
package com.syvofen.image_lib.convolve;

import com.syvofen.image_lib.Functions;

public class StraightMotionBlurFilter  extends BaseFilter {	
	private float distance = 1;
	private float angle = 0;
	
	public StraightMotionBlurFilter()	{}

	public void doSetAngle(float a) {
		this.angle = a;
	}

	/**
	 * Takes an int, stored in the float field; doFilter truncates it to steps.
	 */
	public void doSetDistance(int d) {
		this.distance = d;
	}

	@Override
	protected void doFilter(int[] src, int[] dst, int width, int height) {
		
		if (distance < 1)
		{
			for (int i = 0; i < src.length; i++)
			{
				dst[i] = src[i];
			}
			return;
		}
		
		int steps = (int)distance;
		// sin feeds x and cos feeds y, so angle 0 runs the line vertically; angles are in radians.
		float dx = (float)Math.sin(angle);
		float dy = (float)Math.cos(angle);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int a = 0, r = 0, g = 0, b = 0;
				int count = 0;
				for (int i = 0; i <= steps; i++) {
					// Offsets are symmetric about the pixel: steps 4 gives -2, -1, 0, 1, 2. The
					// int casts below truncate toward zero.
					float offset = i - steps * 0.5f;

					int sx = (int)(x + dx * offset);
					int sy = (int)(y + dy * offset);
				
					// WRAP and OPPOSITE wrap with doMod, CLAMP pins to the edge, and any other
					// rule skips just this sample.
					if (sx < 0 || sx >= width) {
                    	if (edge_rule == EdgeRule.WRAP || edge_rule == EdgeRule.OPPOSITE) sx = Functions.doMod(sx, width);
                    	else if (edge_rule == EdgeRule.CLAMP) sx = Functions.doClamp(sx, 0, width - 1);
                    	else continue;
					}
					if (sy < 0 || sy >= height) {
                    	if (edge_rule == EdgeRule.WRAP || edge_rule == EdgeRule.OPPOSITE) sy = Functions.doMod(sy, height);
                    	else if (edge_rule == EdgeRule.CLAMP) sy = Functions.doClamp(sy, 0, height - 1);
                    	else continue;
                    }
					int rgb = src[sy * width + sx];
					a += (rgb >> 24) & 0xff;
					r += (rgb >> 16) & 0xff;
					g += (rgb >> 8) & 0xff;
					b += rgb & 0xff;
					count++;
				}
 				if (count == 0) {
					dst[y * width + x] = src[y * width + x];
				} else {
					a = Functions.doBound(a/count);
					r = Functions.doBound(r/count);
					g = Functions.doBound(g/count);
					b = Functions.doBound(b/count);
					dst[y * width + x] = (a << 24) | (r << 16) | (g << 8) | b;
				}
			}
		}
	}

	@Override
	protected boolean doUseOutBuffer() {
		return true;
	}
}
