/*
 * Unsharp mask: blurs with the inherited Gaussian passes, then pushes each original channel away
 * from its blurred value by a factor of 1 + 4 * amount wherever the two differ by at least
 * threshold; alpha comes from the original.
 */
package com.syvofen.image_lib.convolve;

import com.syvofen.image_lib.Functions;

public class UnsharpFilter extends GaussianBaseFilter {
    private float amount;
    private int threshold;

	public UnsharpFilter()
	{
		this(0.5f, 1);
	}

	/**
	 * Leaves the radius at the GaussianFilter default of 2.
	 */
	public UnsharpFilter(float amount, int threshold)
	{
		this.amount = amount;
		this.threshold = threshold;
	}
	
    public UnsharpFilter(float radius, float amount, int threshold) {
		doSetRadius(radius);
		this.amount = amount;
		this.threshold = threshold;
}

    public void doSetAmount(float amount) {
        this.amount = amount;
    }
    
    public void doSetThreshold(int threshold) {
    	this.threshold = threshold;
    }
    
    protected void doGaussianAdditive(int[] inPixels, int[] outPixels, int width, int height) {
        float a = 4 * amount;
        int index = 0;
        for (int y = 0 ; y < height ; y++) {
            for (int x = 0 ; x < width ; x++) {
            	int rgb2 = inPixels[index];
            	int r2 = (rgb2 >> 16) & 0xff;
                int g2 = (rgb2 >> 8) & 0xff;
                int b2 = rgb2 & 0xff;
                int rgb1 = outPixels[index];
                int r1 = (rgb1 >> 16) & 0xff;
                int g1 = (rgb1 >> 8) & 0xff;
                int b1 = rgb1 & 0xff;
                // E.g. amount 0.5 gives a = 2: original 120 with blurred 100 becomes 3 * 20 + 100
                // = 160; a difference below threshold keeps the original.
                if (Math.abs(r1 - r2) >= threshold) {
                	r1 = Functions.doBound((int)(((a + 1) * (r1 - r2)) + r2));
                }
                if (Math.abs(g1 - g2) >= threshold) {
                	g1 = Functions.doBound((int)(((a + 1) * (g1 - g2)) + g2));
                }
                if (Math.abs(b1 - b2) >= threshold) {
                	b1 =  Functions.doBound((int)(((a + 1) * (b1 - b2)) + b2));
                }
                inPixels[index] = (rgb1 & 0xff000000) | (r1 << 16) | (g1 << 8) | b1;
                index++;
            }
        }
    }
}
