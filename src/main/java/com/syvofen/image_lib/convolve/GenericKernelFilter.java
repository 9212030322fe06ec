package com.syvofen.image_lib.convolve;

import java.awt.image.Kernel;

/**
 * Base for filters that convolve with a one-row kernel.
 */
public abstract class GenericKernelFilter extends BaseFilter {
	protected Kernel kernel;
	/**
	 * Off by default, so the filters write opaque alpha.
	 */
	protected boolean blend_alpha;

	/**
	 * Builds, stores and returns a normalised Gaussian row of 2 * ceil(radius) + 1 weights with
	 * sigma radius / 3. A radius of 0 gives the single weight 1, which leaves pixels as they are.
	 */
	protected Kernel doCreateKernel(float radius) {
		int r = (int) Math.ceil(radius);
		float[] matrix = new float[2 * r + 1];
		float sigma = radius / 3;
		float total = 0;
		for (int i = -r; i <= r; i++) {
			matrix[i + r] = r == 0 ? 1 : (float) Math.exp(-(i * i) / (2 * sigma * sigma));
			total += matrix[i + r];
		}
		for (int i = 0; i < matrix.length; i++) {
			matrix[i] /= total;
		}
		kernel = new Kernel(matrix.length, 1, matrix);
		return kernel;
	}
}
