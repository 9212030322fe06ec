package com.syvofen.image_lib.convolve;

import java.awt.image.BufferedImage;

public abstract class GaussianBaseFilter extends GaussianFilter {
	public BufferedImage filter(BufferedImage src, BufferedImage dst) {
		int width = src.getWidth();
		int height = src.getHeight();

		int[] inPixels = new int[width * height];
		int[] outPixels = new int[width * height];

		if (dst == null)
			dst = createCompatibleDestImage(src, null);

		doGetRGB(src, 0, 0, width, height, inPixels);
		// The second pass lands back in inPixels and overwrites the source. outPixels, left with the
		// first, transposed pass, is refilled with the source so the two line up pixel for pixel.
		super.doFilter(inPixels, outPixels, width, height);
		doGetRGB(src, 0, 0, width, height, outPixels);
		doGaussianAdditive(inPixels, outPixels, width, height);
		// doGaussianAdditive leaves its result in inPixels.
		doSetRGB(dst, 0, 0, width, height, inPixels);
		return dst;
	}
	
	abstract protected void doGaussianAdditive(int[] inPixels, int[] outPixels, int width, int height);
}
