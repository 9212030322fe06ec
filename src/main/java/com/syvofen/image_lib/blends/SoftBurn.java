/*
 * Per channel, picks one of two formulas by whether source + target is below 256: a quotient over
 * the inverted target, or 255 minus a quotient over the source, each clamped to 0..255; alpha
 * merges as s + t - s*t/255.
 */
package com.syvofen.image_lib.blends;

import java.awt.CompositeContext;

public class SoftBurn extends BaseComposite {

	@Override
	protected CompositeContext doGetCompositeContext() {
		return new BaseCompositeContext() {
			@Override
			protected void doBlend(int [] source, int[] target, int[] result) {
				// Neither divisor can be zero: target 255 is caught first, and the second branch
				// needs a sum of 256 or more, so source is at least 1. E.g. s = t = 100 gives
				// 12800/155 = 82; s = 200, t = 100 gives 255 - 19840/200 = 156.
				result[0] = (target[0] + source[0]) < 256 ?
						(target[0] == 0xff ? 0xff : Math.min(0xff, (source[0] << 7) / (255 - target[0]))) :
							Math.max(0, 255 - ((255 - target[0]) << 7) / (source[0]));
				result[1] = (target[1] + source[1]) < 256 ?
						(target[1] == 0xff ? 0xff : Math.min(0xff, (source[1] << 7) / (255 - target[1]))) :
							Math.max(0, 255 - ((255 - target[1]) << 7) / (source[1]));
				result[2] = (target[2] + source[2]) < 256 ?
						(target[2] == 0xff ? 0xff : Math.min(0xff, (source[2] << 7) / (255 - target[2]))) :
							Math.max(0, 255 - ((255 - target[2]) << 7) / (source[2]));
				result[3] = Math.min(255, source[3] + target[3] - source[3] * target[3] / 255);
			}
		};
	}
}
