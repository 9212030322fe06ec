/*
 * Checks the headless texture renderer, which parses a JSON recipe of layers and draws it into
 * ARGB pixels without a display. The tests cover repeatability for a seed and the refusal of
 * malformed recipes. Several layers are checked by comparing their output with an expected
 * filtered image, with a pixel roll, or with continuity across the tile's wrap.
 */
package com.syvofen.tools.graphics.instex.headless;

import com.syvofen.image_lib.convolve.BaseFilter;
import com.syvofen.image_lib.convolve.MotionBlurFilter;
import com.syvofen.tools.graphics.instex.store.v1.Recipe;
import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.*;

class InstexHeadlessTest {

	/**
	 * The recipe has seed 3 and stacks noise, circles blended with SCREEN and a Gaussian blur, so
	 * a change of seed can show in more than one layer.
	 */
	private static final String RECIPE = "{\"width\": 64, \"height\": 64, \"seed\": 3, \"layers\": ["
			+ "{\"type\": \"Seamless Perlin Noise\", \"randomizer\": 5, \"width\": 4, \"height\": 4, \"min\": 0, \"max\": 255, \"filter\": \"NORMAL\"},"
			+ "{\"type\": \"New Circle\", \"randomizer\": 9, \"count\": 6, \"filter\": \"SCREEN\"},"
			+ "{\"type\": \"Gaussian Blur\", \"radius\": 1}]}";
	/**
	 * A 64 by 48 brick pattern, where %s takes any extra layers, each beginning with a comma.
	 */
	private static final String BRICKS = "{\"width\": 64, \"height\": 48, \"layers\": [{\"type\": \"Brick Lattice\"}%s]}";

	@Test
	void aRecipeRendersTheSameForItsSeedAndDifferentlyForAnother() {
		int[] first = InstexHeadless.renderArgb(RECIPE);
		// Passing seed 3 explicitly matches the recipe's own seed, so both renders agree pixel for
		// pixel.
		assertArrayEquals(first, InstexHeadless.renderArgb(RECIPE, 3), "the recipe's own seed is 3");
		assertArrayEquals(first, InstexHeadless.renderArgb(RECIPE));
		// Seed 4 must give different pixels.
		assertFalse(java.util.Arrays.equals(first, InstexHeadless.renderArgb(RECIPE, 4)));
		// renderArgb returns one int per pixel, so 64 × 64 = 4096.
		assertEquals(64 * 64, first.length);
	}

	@Test
	void badRecipesAreRefused() {
		IllegalArgumentException bad = assertThrows(IllegalArgumentException.class, () -> InstexHeadless.render("{\"layers\": [}"));
		// Malformed JSON surfaces as IllegalArgumentException with a message beginning Invalid
		// recipe.
		assertTrue(bad.getMessage().startsWith("Invalid recipe"));
		// Zero width, a top-level array, trailing text and an unknown layer type are all refused
		// with the same exception.
		assertThrows(IllegalArgumentException.class, () -> InstexHeadless.render("{\"width\": 0}"));
		assertThrows(IllegalArgumentException.class, () -> InstexHeadless.render("[1, 2]"));
		assertThrows(IllegalArgumentException.class, () -> InstexHeadless.render("{} trailing"));
		assertThrows(IllegalArgumentException.class, () -> InstexHeadless.render("{\"layers\": [{\"type\": \"No Such Layer\"}]}"));
	}

	@Test
	void glowBrightensAtItsDefaults() {
		// Glow at its default settings must raise mean brightness by more than 20 over the bare
		// bricks.
		assertTrue(meanBrightness(String.format(BRICKS, ", {\"type\": \"Glow\"}")) > meanBrightness(String.format(BRICKS, "")) + 20);
	}

	private static double meanBrightness(String recipe) {
		// Sums R, G and B per pixel, averages over all pixels and divides by 3, which gives a mean
		// channel value from 0 to 255. An empty array gives 0.
		return java.util.Arrays.stream(InstexHeadless.renderArgb(recipe)).map(c -> (c >> 16 & 255) + (c >> 8 & 255) + (c & 255)).average().orElse(0) / 3;
	}

	@Test
	void slowMotionBlurTakesItsZoomPercentAsAFraction() {
		// Zoom 0.5 given to the filter directly must match zoom 50 in the recipe, so the recipe's
		// percent becomes a fraction.
		MotionBlurFilter half = new MotionBlurFilter(0, 0, 0.5f, 0);
		// The expected filter uses WRAP, and the recipe layer has to produce the same pixels for
		// the arrays to match.
		half.doSetEdgeRule(BaseFilter.EdgeRule.WRAP);
		BufferedImage expected = half.filter(InstexHeadless.renderToImage(Recipe.fromJson(String.format(BRICKS, ""))), null);
		assertArrayEquals(expected.getRGB(0, 0, 64, 48, null, 0, 64), InstexHeadless.renderArgb(String.format(BRICKS,
				", {\"type\": \"Motion Blur (slow)\", \"angle\": 0, \"distance\": 0, \"rotate\": 0, \"zoom\": 50}")));
	}

	@Test
	void shiftingTheOffsetRollsTheTileWithoutASeam() {
		// Rectangles 64 wide in a 16-wide image run across its width, and format fills in offsetx.
		String recipe = "{\"width\": 16, \"height\": 64, \"layers\": [{\"type\": \"New Rectangles\", \"randomizer\": 9, \"count\": 8,"
				+ " \"width\": 64, \"height\": 6, \"rotate\": 20, \"fill\": true, \"offsetx\": %d}]}";
		int[] plain = InstexHeadless.renderArgb(String.format(recipe, 0));
		int[] shifted = InstexHeadless.renderArgb(String.format(recipe, 3));
		for (int i = 0; i < plain.length; i++) {
			// Plain column x reappears in shifted column (x + 3) mod 16 of the same row. The
			// content moves right by 3, and what leaves the right side comes back on the left.
			assertEquals(plain[i], shifted[i / 16 * 16 + (i % 16 + 3) % 16], "pixel " + i);
		}
	}

	@Test
	void dippingStrataStillTileAcrossTheWidth() {
		int[] p = InstexHeadless.renderArgb("{\"width\": 64, \"height\": 64, \"layers\": [{\"type\": \"Strata\", \"count\": 12, \"angle\": 30,"
				+ " \"fgred\": 255, \"fggreen\": 255, \"fgblue\": 255, \"bgred\": 0, \"bggreen\": 0, \"bgblue\": 0}]}");
		int widest = 0;
		// Records the largest summed red change between neighbouring columns inside the image.
		for (int x = 0; x < 63; x++) widest = Math.max(widest, columnStep(p, x, x + 1));
		// The step from column 63 back to column 0 must be no larger, so the dipping strata carry
		// on across the wrap.
		assertTrue(columnStep(p, 63, 0) <= widest, "the right edge runs on into the left one");
	}

	/** Summed red difference between two columns of a 64x64 image. */
	private static int columnStep(int[] p, int a, int b) {
		int sum = 0;
		// Rows are 64 pixels wide, so pixel (x, y) sits at y * 64 + x.
		for (int y = 0; y < 64; y++) sum += Math.abs((p[y * 64 + a] >> 16 & 255) - (p[y * 64 + b] >> 16 & 255));
		return sum;
	}
}
