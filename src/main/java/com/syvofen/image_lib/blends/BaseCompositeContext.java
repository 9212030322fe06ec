package com.syvofen.image_lib.blends;

import java.awt.CompositeContext;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Runs doBlend over every pixel. The arrays hold R, G, B and A on 0-255; a raster without an
 * alpha band reads as opaque.
 */
public abstract class BaseCompositeContext implements CompositeContext {

	@Override
	public void compose(Raster source, Raster target, WritableRaster result) {
		int[] s = new int[4];
		int[] t = new int[4];
		int[] r = new int[4];
		for (int y = 0; y < result.getHeight(); y++) {
			for (int x = 0; x < result.getWidth(); x++) {
				doRead(source, x, y, s);
				doRead(target, x, y, t);
				doBlend(s, t, r);
				result.setPixel(result.getMinX() + x, result.getMinY() + y, r);
			}
		}
	}

	private static void doRead(Raster raster, int x, int y, int[] pixel) {
		pixel[3] = 255;
		raster.getPixel(raster.getMinX() + x, raster.getMinY() + y, pixel);
	}

	@Override
	public void dispose() {
	}

	protected abstract void doBlend(int[] source, int[] target, int[] result);
}
