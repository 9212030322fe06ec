/*
 * Gaussian blur run as two one-dimensional passes with the row kernel held by the base class. Each
 * pass convolves rows and writes its output transposed, so the second pass, run with width and
 * height swapped, blurs the original columns and leaves the finished image back in the source
 * array. Off-image samples follow edge_rule.
 */
package com.syvofen.image_lib.convolve;

import com.syvofen.image_lib.Functions;

public class GaussianFilter extends GenericKernelFilter {

    private float radius;

    public GaussianFilter() {
        this(2);
}

    public GaussianFilter(float radius) {
        // Starting radius at radius + 1 makes doSetRadius see a change and build the kernel.
        this.radius = radius + 1;
        doSetRadius(radius);
    }

   public final void doSetRadius(float new_radius) {
        if (radius != new_radius) {
            radius = new_radius;
            doCreateKernel(radius);
        }
    }

    @Override
    protected void doFilter(int[] src, int[] dst, int width, int height) {
        // The second call reads dst and writes src, so the finished image ends up in src, not dst.
        doFilter2D(src, dst, width, height);
        doFilter2D(dst, src, height, width);
    }

    protected void doFilter2D(int[] src, int[] dst, int width, int height) {
        float[] matrix = kernel.getKernelData(null);
        int cols = kernel.getWidth();
        int cols2 = cols / 2;

        for (int y = 0; y < height; y++) {
        	// Output is stored transposed: pixel (x, y) goes to dst[x*height + y], e.g. with
        	// height 2, (2, 1) lands at 5.
        	int index = y;
            int ioffset = y * width;
            for (int x = 0; x < width; x++) {
            	float r = 0, g = 0, b = 0, a = 0;
                int moffset = cols2;
                for (int col = -cols2; col <= cols2; col++) {
                    float f = matrix[moffset + col];

                    if (f != 0) {
                        // Off-edge samples: CLAMP repeats the edge pixel, WRAP wraps with doMod,
                        // OPPOSITE shifts by one width, and any other rule skips the sample,
                        // dropping its weight from the sum.
                        int ix = x + col;
                        //  off the left edge
                        if (ix < 0) {
                        	if (edge_rule == EdgeRule.CLAMP) ix = 0;
                        	else if (edge_rule == EdgeRule.WRAP) ix = Functions.doMod(ix, width);
                        	else if (edge_rule == EdgeRule.OPPOSITE) ix += width;
                        	else continue;
                        }
                        //  off the right edge
                        else if (ix >= width) {
                        	if (edge_rule == EdgeRule.CLAMP) ix = width - 1;
                        	else if (edge_rule == EdgeRule.WRAP) ix = Functions.doMod(ix, width);
                        	else if (edge_rule == EdgeRule.OPPOSITE) ix -= width;
                        	else continue;
                        }
                        int rgb = src[ioffset + ix];
                        a += f * ((rgb >> 24) & 0xff);
                        r += f * ((rgb >> 16) & 0xff);
                        g += f * ((rgb >> 8) & 0xff);
                        b += f * (rgb & 0xff);
                    }
                }
                int ia, ir, ig, ib;
                // Alpha is convolved only when blend_alpha is set; otherwise the pixel is made
                // fully opaque. Adding 0.5 rounds to nearest before bounding.
                ia = (blend_alpha ? Functions.doBound((int)(a + 0.5)) : 0xff);
                ir = Functions.doBound((int)(r + 0.5));
                ig = Functions.doBound((int)(g + 0.5));
                ib = Functions.doBound((int)(b + 0.5));
                dst[index] = (ia << 24) | (ir << 16) | (ig << 8) | ib;
                index += height;
            }
        }
    }

	@Override
	protected boolean doUseOutBuffer() {
		return false;
	}
}
