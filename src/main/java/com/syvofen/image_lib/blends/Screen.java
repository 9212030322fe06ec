/*
 * Screen-blends each colour channel by inverting both inputs, multiplying, scaling down with >> 8
 * and inverting again; alpha merges as s + t - s*t/255.
 */
package com.syvofen.image_lib.blends;

import java.awt.CompositeContext;

//s.1 + t.1 - s.1 * t.1 / max
public class Screen extends BaseComposite {

	@Override
	protected CompositeContext doGetCompositeContext() {
		return new BaseCompositeContext() {
			protected void doBlend(int[] source, int[] target, int[] result) {
				// E.g. s = t = 128: 255 - (127*127 >> 8) = 255 - 63 = 192.
				result[0] = 255 - ((255 - source[0]) * (255 - target[0]) >> 8);
				result[1] = 255 - ((255 - source[1]) * (255 - target[1]) >> 8);
				result[2] = 255 - ((255 - source[2]) * (255 - target[2]) >> 8);
				result[3] = Math.min(255, source[3] + target[3] - source[3] * target[3] / 255);
			}
		};
	}
}
