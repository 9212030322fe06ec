/*
 * Glow: blurs the image with the inherited Gaussian passes, then adds 4 * amount times each
 * blurred channel onto the original one, keeping the original alpha.
 */
package com.syvofen.image_lib.convolve;

import com.syvofen.image_lib.Functions;

public class GlowFilter extends GaussianBaseFilter {

	private float amount;
	
	public GlowFilter() {
        this(0.5f);
	}
	
	public GlowFilter(float amount) {
    	this(5, amount);
    }
    
    public GlowFilter(float radius, float amount) {
		// Runs after the default GaussianFilter constructor has built a radius-2 kernel, so a
		// different radius rebuilds it.
		doSetRadius(radius);
		this.amount = amount;
	}
	
	public void doSetAmount(float amount) {
		this.amount = amount;
	}
   
    /**
     * inPixels holds the blur and outPixels the original. E.g. amount 0.5 gives a = 2: red 100
     * with blurred 50 becomes 200.
     */
    protected void doGaussianAdditive(int[] inPixels, int[] outPixels, int width, int height) {		        
		float a = 4 * amount;
		int index = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int rgb2 = inPixels[index];
 				int r2 = (rgb2 >> 16) & 0xff;
                int g2 = (rgb2 >> 8) & 0xff;
                int b2 = rgb2 & 0xff;
                int rgb1 = outPixels[index];
                int r1 = (rgb1 >> 16) & 0xff;
                int g1 = (rgb1 >> 8) & 0xff;
                int b1 = rgb1 & 0xff;
                r1 = Functions.doBound((int)(r1 + (a * r2)));
                g1 = Functions.doBound((int)(g1 + (a * g2)));
                b1 = Functions.doBound((int)(b1 + (a * b2)));
                inPixels[index] = (rgb1 & 0xff000000) | (r1 << 16) | (g1 << 8) | b1;
 				index++;
			}
		}
    }
}
