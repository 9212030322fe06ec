package com.syvofen.image_lib.convolve;

import com.syvofen.image_lib.Functions;

/**
 * A Gaussian blur that only mixes in neighbours whose channel lies within the threshold of the
 * centre pixel's, so flat areas soften while edges stay sharp. Rows are blurred by the horizontal
 * radius, then columns by the vertical one.
 */
public class ThresholdBlurFilter extends GenericKernelFilter {
	private int h_radius = 5;
	private int v_radius = 5;
	private int threshold = 10;

	public void doSetHorizontalRadius(int radius) {
		h_radius = radius;
	}

	public void doSetVerticalRadius(int radius) {
		v_radius = radius;
	}

	/**
	 * 0 blurs only equal values together, 255 blurs everything.
	 */
	public void doSetThreshold(int threshold) {
		this.threshold = threshold;
	}

	@Override
	protected void doFilter(int[] src, int[] dst, int width, int height) {
		// Each pass writes transposed, so the second one returns the result to src.
		doFilterRows(src, dst, width, height, doCreateKernel(h_radius).getKernelData(null));
		doFilterRows(dst, src, height, width, doCreateKernel(v_radius).getKernelData(null));
	}

	private void doFilterRows(int[] src, int[] dst, int width, int height, float[] matrix) {
		int radius = matrix.length / 2;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int centre = src[y * width + x];
				int rgb = 0;
				// Channels from alpha (shift 24) down to blue (shift 0).
				for (int shift = 24; shift >= 0; shift -= 8) {
					int c = (centre >> shift) & 0xff;
					float sum = 0;
					float weight = 0;
					for (int col = -radius; col <= radius; col++) {
						int ix = doEdge(x + col, width);
						int v = ix < 0 ? -1 : (src[y * width + ix] >> shift) & 0xff;
						if (v >= 0 && Math.abs(v - c) <= threshold) {
							sum += matrix[col + radius] * v;
							weight += matrix[col + radius];
						}
					}
					int value = (shift == 24 && !blend_alpha) ? 0xff : Functions.doBound((int) (sum / weight + 0.5f));
					rgb |= value << shift;
				}
				dst[x * height + y] = rgb;
			}
		}
	}

	/**
	 * The column for an index off the row under the edge rule, or -1 to skip the sample.
	 */
	private int doEdge(int i, int size) {
		if (i >= 0 && i < size) {
			return i;
		}
		if (edge_rule == EdgeRule.CLAMP) {
			return Functions.doClamp(i, 0, size - 1);
		}
		if (edge_rule == EdgeRule.WRAP || edge_rule == EdgeRule.OPPOSITE) {
			return Functions.doMod(i, size);
		}
		return -1;
	}

	@Override
	protected boolean doUseOutBuffer() {
		return false;
	}
}
