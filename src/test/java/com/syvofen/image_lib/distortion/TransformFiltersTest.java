/*
 * Checks the sphere and twirl distortion filters on a horizontal red ramp. A pixel's red value
 * shows which source column it was sampled from, so a change in slope or value reveals the
 * distortion.
 */
package com.syvofen.image_lib.distortion;

import com.syvofen.image_lib.convolve.BaseFilter;
import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.*;

class TransformFiltersTest {

	/** 32x32 vertical stripes, each column's red value is 8 * x. */
	private static BufferedImage ramp() {
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 32; y++) {
			for (int x = 0; x < 32; x++) {
				// Red is 8 times x, running from 0 to 248, so neighbouring columns differ by 8.
				// The shift binds tighter than the OR, so alpha stays full.
				image.setRGB(x, y, 0xff000000 | (x * 8) << 16);
			}
		}
		return image;
	}

	private static int red(BufferedImage image, int x, int y) {
		return (image.getRGB(x, y) >> 16) & 0xff;
	}

	@Test
	void sphereMagnifiesTheMiddleAndNegativeRefractionShrinksIt() {
		SphereTransformFilter sphere = new SphereTransformFilter();
		sphere.doSetRadius(12);
		sphere.doSetRefraction(10);
		BufferedImage out = sphere.filter(ramp(), null);
		// On the plain ramp, columns four apart differ by 32. Under a magnifying lens fewer source
		// columns fit into that span, so the difference shrinks.
		int slope = red(out, 18, 16) - red(out, 14, 16);
		assertTrue(slope < 4 * 8, "the ramp is stretched under the lens");
		assertEquals(red(ramp(), 2, 2), red(out, 2, 2), "outside the radius nothing moves");
		sphere.doSetRefraction(-10);
		// Negative refraction squeezes more than four source columns into the span, so the
		// difference exceeds 32.
		assertTrue(red(sphere.filter(ramp(), null), 18, 16) - red(sphere.filter(ramp(), null), 14, 16) > 4 * 8);
		sphere.doSetRefraction(0);
		assertEquals(red(ramp(), 18, 16), red(sphere.filter(ramp(), null), 18, 16), "refraction 0 is flat glass");
	}

	@Test
	void twirlTurnsTheMiddleAndTheEdgeRuleFillsWhatComesFromOutside() {
		TwirlTransformFilter twirl = new TwirlTransformFilter();
		twirl.doSetAngle(90);
		twirl.doSetRadius(40);
		twirl.doSetEdgeRule(BaseFilter.EdgeRule.ZERO);
		BufferedImage out = twirl.filter(ramp(), null);
		assertNotEquals(red(ramp(), 16, 10), red(out, 16, 10), "the column above the centre is turned");
		// With ZERO, a sample falling off the image is transparent, which shows in the corner's
		// alpha.
		assertEquals(0, out.getRGB(0, 0) >>> 24, "under ZERO a corner sampled off the image is transparent");
		twirl.doSetEdgeRule(BaseFilter.EdgeRule.WRAP);
		// WRAP samples the opposite side instead, so the corner stays opaque.
		assertEquals(0xff, twirl.filter(ramp(), null).getRGB(0, 0) >>> 24, "under WRAP it is taken from the far side");
	}
}
