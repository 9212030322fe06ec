/*
 * Checks each CompositeList blend by drawing one opaque pixel onto another through Java2D with the
 * blend's Composite, then reading the result back channel by channel.
 */
package com.syvofen.image_lib.blends;

import org.junit.jupiter.api.Test;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.*;

class CompositeListTest {

	/** Draws one opaque source pixel over one opaque target pixel with the blend; returns R, G, B. */
	private static int[] blend(CompositeList mode, int source, int target) {
		BufferedImage dst = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		// Both pixels are made opaque by OR-ing full alpha into the given RGB.
		dst.setRGB(0, 0, 0xff000000 | target);
		BufferedImage src = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		src.setRGB(0, 0, 0xff000000 | source);
		Graphics2D g = dst.createGraphics();
		g.setComposite(mode.doGetComposite());
		g.drawImage(src, 0, 0, null);
		g.dispose();
		int p = dst.getRGB(0, 0);
		// Every blend call checks the result's alpha before returning the colour.
		assertEquals(0xff, p >>> 24, mode + " keeps the pixel opaque");
		return new int[] { (p >> 16) & 0xff, (p >> 8) & 0xff, p & 0xff };
	}

	@Test
	void eachBlendMixesTheWayItsNameSays() {
		int mid = 0x808080, light = 0xc8c8c8, dark = 0x404040;
		// Per channel, red is 0xc8 + 0x50 = 200 + 80 = 280, which clamps to 255. Green is 100 +
		// 100 = 200, and blue is 64 + 64 = 128.
		assertArrayEquals(new int[] { 255, 200, 128 }, blend(CompositeList.ADD, 0xc86440, 0x506440), "add sums and clamps");
		// Screen of 128 with 128 is 255 − 127·127/255 ≈ 192.
		assertEquals(192, blend(CompositeList.SCREEN, mid, mid)[0], "screen lightens");
		// The result is 128 + 128 − 255 = 1.
		assertEquals(1, blend(CompositeList.SUBTRACT, mid, mid)[0], "subtract takes 255 off the sum");
		// A mid-grey stamp leaves the dark 0x40 target unchanged.
		assertEquals(0x40, blend(CompositeList.STAMP, mid, dark)[0], "a mid stamp leaves the target");
		assertTrue(blend(CompositeList.OVERLAY, dark, dark)[0] < 0x40 && blend(CompositeList.OVERLAY, light, light)[0] > 0xc8,
				"overlay deepens darks and brightens lights");
		assertTrue(blend(CompositeList.SOFT_LIGHT, dark, mid)[0] < 0x80 && blend(CompositeList.SOFT_LIGHT, light, mid)[0] > 0x80,
				"soft light darkens with a dark source and lightens with a light one");
		assertTrue(blend(CompositeList.SOFT_BURN, dark, mid)[0] < 0x80, "soft burn darkens");
		assertTrue(blend(CompositeList.SOFT_DODGE, light, mid)[0] > 0x80, "soft dodge lightens");
		int[] sat = blend(CompositeList.SATURATION, 0x808080, 0xc04040);
		// With a grey source, red and green come out equal, so the reddish target loses its
		// saturation.
		assertEquals(sat[0], sat[1], "a grey source takes the target's saturation away");
	}
}
