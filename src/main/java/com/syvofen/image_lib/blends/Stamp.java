/*
 * Each colour channel is target + 2*source - 256, clamped to 0..255; alpha merges as s + t -
 * s*t/255.
 */
package com.syvofen.image_lib.blends;

import java.awt.CompositeContext;

public class Stamp extends BaseComposite {

	@Override
	protected CompositeContext doGetCompositeContext() {
		return new BaseCompositeContext() {
			protected void doBlend(int[] source, int[] target, int[] result) {
				// Source 128 leaves the target unchanged; source 0 gives 0, since t - 256 is
				// negative.
				result[0] = Math.max(0, Math.min(255, target[0] + 2 * source[0] - 256));
				result[1] = Math.max(0, Math.min(0xff, target[1] + 2 * source[1] - 256));
				result[2] = Math.max(0, Math.min(0xff, target[2] + 2 * source[2] - 256));
				result[3] = Math.min(255, source[3] + target[3] - source[3] * target[3] / 255);
			}
		};
	}

}
