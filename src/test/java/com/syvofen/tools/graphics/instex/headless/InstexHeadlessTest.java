package com.syvofen.tools.graphics.instex.headless;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class InstexHeadlessTest {

	private static final String RECIPE = "{\"width\": 64, \"height\": 64, \"seed\": 3, \"layers\": ["
			+ "{\"type\": \"Seamless Perlin Noise\", \"randomizer\": 5, \"width\": 4, \"height\": 4, \"min\": 0, \"max\": 255, \"filter\": \"NORMAL\"},"
			+ "{\"type\": \"New Circle\", \"randomizer\": 9, \"count\": 6, \"filter\": \"SCREEN\"},"
			+ "{\"type\": \"Gaussian Blur\", \"radius\": 1}]}";
	private static final String BRICKS = "{\"width\": 64, \"height\": 48, \"layers\": [{\"type\": \"Brick Lattice\"}%s]}";

	@Test
	void aRecipeRendersTheSameForItsSeedAndDifferentlyForAnother() {
		int[] first = InstexHeadless.renderArgb(RECIPE);
		assertArrayEquals(first, InstexHeadless.renderArgb(RECIPE, 3), "the recipe's own seed is 3");
		assertArrayEquals(first, InstexHeadless.renderArgb(RECIPE));
		assertFalse(java.util.Arrays.equals(first, InstexHeadless.renderArgb(RECIPE, 4)));
		assertEquals(64 * 64, first.length);
	}

	@Test
	void badRecipesAreRefused() {
		IllegalArgumentException bad = assertThrows(IllegalArgumentException.class, () -> InstexHeadless.render("{\"layers\": [}"));
		assertTrue(bad.getMessage().startsWith("Invalid recipe"));
		assertThrows(IllegalArgumentException.class, () -> InstexHeadless.render("{\"width\": 0}"));
		assertThrows(IllegalArgumentException.class, () -> InstexHeadless.render("[1, 2]"));
		assertThrows(IllegalArgumentException.class, () -> InstexHeadless.render("{} trailing"));
		assertThrows(IllegalArgumentException.class, () -> InstexHeadless.render("{\"layers\": [{\"type\": \"No Such Layer\"}]}"));
	}

	@Test
	void glowBrightensAtItsDefaults() {
		assertTrue(meanBrightness(String.format(BRICKS, ", {\"type\": \"Glow\"}")) > meanBrightness(String.format(BRICKS, "")) + 20);
	}

	private static double meanBrightness(String recipe) {
		return java.util.Arrays.stream(InstexHeadless.renderArgb(recipe)).map(c -> (c >> 16 & 255) + (c >> 8 & 255) + (c & 255)).average().orElse(0) / 3;
	}
}
