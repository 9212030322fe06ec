package com.syvofen.image_lib.convolve;

import java.awt.image.Kernel;
import java.util.Arrays;

/**
 * A box blur: each pass averages 2 * radius + 1 pixels along the rows, then along the columns,
 * with GaussianFilter's edge rules (WRAP unless set otherwise). Repeated passes approach a Gaussian blur.
 */
public class BoxBlurFilter extends GaussianFilter {
	private int h_radius;
	private int v_radius;
	private int iterations;

	public BoxBlurFilter(int h_radius, int v_radius, int iterations) {
		this.h_radius = h_radius;
		this.v_radius = v_radius;
		this.iterations = iterations;
		// Wraps by default so a tiling texture stays seamless and edges keep their full weight.
		doSetEdgeRule(EdgeRule.WRAP);
	}

	public void doSetHorizontalRadius(int radius) {
		h_radius = radius;
	}

	public void doSetVerticalRadius(int radius) {
		v_radius = radius;
	}

	public void doSetIterations(int iterations) {
		this.iterations = iterations;
	}

	private static Kernel doCreateBoxKernel(int radius) {
		float[] matrix = new float[2 * radius + 1];
		Arrays.fill(matrix, 1f / matrix.length);
		return new Kernel(matrix.length, 1, matrix);
	}

	@Override
	protected void doFilter(int[] src, int[] dst, int width, int height) {
		// As in GaussianFilter, each pass writes transposed, so the result ends in src.
		for (int i = 0; i < iterations; i++) {
			kernel = doCreateBoxKernel(h_radius);
			doFilter2D(src, dst, width, height);
			kernel = doCreateBoxKernel(v_radius);
			doFilter2D(dst, src, height, width);
		}
	}
}
