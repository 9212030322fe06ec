/*
 * Checks the blur and sharpen filters on a hard black-to-white edge, reading the red channel of
 * row 8. Blurs must spread the step across columns 15 and 16 while leaving column 8 black. Unsharp
 * and glow are run on a softened edge, and the edge rules decide what is sampled past the image
 * border.
 */
package com.syvofen.image_lib.convolve;

import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;

import static org.junit.jupiter.api.Assertions.*;

class BlurFiltersTest {

	/** 32x32 image, black on the left half and white on the right. */
	private static BufferedImage edge() {
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 32; y++) {
			for (int x = 0; x < 32; x++) {
				image.setRGB(x, y, x < 16 ? 0xff000000 : 0xffffffff);
			}
		}
		return image;
	}

	private static int red(BufferedImage image, int x) {
		// The image is grey and every row is the same, so the red channel of row 8 stands for the
		// whole picture.
		return (image.getRGB(x, 8) >> 16) & 0xff;
	}

	@Test
	void blursSoftenTheEdgeAndSharpenersHardenIt() {
		// The straight motion blur gets its vertical angle of π/2 and distance 4 after
		// construction, while the others take their settings in the constructor.
		BufferedImageOp[] blurs = { new GaussianFilter(3), new BoxBlurFilter(2, 2, 2), new MotionBlurFilter(0, 4, 0, 0),
				new StraightMotionBlurFilter() };
		((StraightMotionBlurFilter) blurs[3]).doSetAngle((float) (Math.PI / 2));
		((StraightMotionBlurFilter) blurs[3]).doSetDistance(4);
		for (BufferedImageOp blur : blurs) {
			BufferedImage out = blur.filter(edge(), null);
			// Either side of the edge moving off its pure value counts as spreading.
			assertTrue(red(out, 15) > 0 || red(out, 16) < 255, blur.getClass().getSimpleName() + " spreads the edge");
			// Column 8 lies far enough from the step that every blur tested leaves it black.
			assertEquals(0, red(out, 8), blur.getClass().getSimpleName() + " leaves pixels far from the edge");
		}
		BufferedImage soft = new GaussianFilter(2).filter(edge(), null);
		UnsharpFilter unsharp = new UnsharpFilter(2, 1f, 0);
		BufferedImage sharp = unsharp.filter(soft, null);
		// Unsharp pushes the softened step back apart, making column 15 darker and column 16
		// lighter.
		assertTrue(red(sharp, 15) < red(soft, 15) && red(sharp, 16) > red(soft, 16), "unsharp widens the step again");
		BufferedImage glow = new GlowFilter(2, 0.5f).filter(soft, null);
		assertTrue(red(glow, 15) > red(soft, 15), "glow brightens");
	}

	@Test
	void thresholdBlurKeepsEdgesAboveItsThreshold() {
		ThresholdBlurFilter blur = new ThresholdBlurFilter();
		blur.doSetHorizontalRadius(3);
		blur.doSetVerticalRadius(3);
		blur.doSetThreshold(100);
		// The black-to-white difference of 255 is above threshold 100, so the pixel at the edge
		// stays 0.
		assertEquals(0, red(blur.filter(edge(), null), 15), "a 255 step is kept under threshold 100");
		blur.doSetThreshold(255);
		// With threshold 255, the 255 step is blurred, so a difference equal to the threshold does
		// not keep the edge.
		assertTrue(red(blur.filter(edge(), null), 15) > 0, "threshold 255 blurs everything");
	}

	@Test
	void edgeRulesDecideWhatLiesBeyondTheBorder() {
		GaussianFilter blur = new GaussianFilter(3);
		blur.doSetEdgeRule(BaseFilter.EdgeRule.CLAMP);
		// Under CLAMP, samples beyond the left border repeat the black border, so column 0 stays
		// 0.
		assertEquals(0, red(blur.filter(edge(), null), 0), "clamp repeats the black border");
		blur.doSetEdgeRule(BaseFilter.EdgeRule.WRAP);
		// Under WRAP, the left border samples the white right half.
		assertTrue(red(blur.filter(edge(), null), 0) > 0, "wrap brings in the white right side");
		BoxBlurFilter box = new BoxBlurFilter(2, 2, 0);
		// Zero iterations leave column 16 at full white.
		assertEquals(255, red(box.filter(edge(), null), 16), "no iterations leave the image as it is");
	}
}
