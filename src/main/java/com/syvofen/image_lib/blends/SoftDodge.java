/*
 * Same two-formula blend as the burn variant with source and target swapped: below a sum of 256 it
 * divides the target by the inverted source, otherwise it divides the inverted source by the
 * target; alpha merges as s + t - s*t/255.
 */
package com.syvofen.image_lib.blends;

import java.awt.CompositeContext;

public class SoftDodge extends BaseComposite {

	@Override
	protected CompositeContext doGetCompositeContext() {
		return new BaseCompositeContext() {
			@Override
			protected void doBlend(int [] source, int[] target, int[] result) {
				// Source 255 is caught before dividing, and a sum of 256 or more forces target to
				// at least 1. E.g. s = t = 100 gives 12800/155 = 82; s = 100, t = 200 gives 255 -
				// 19840/200 = 156.
				result[0] = (target[0] + source[0]) < 256 ?
						(source[0] == 0xff ? 0xff : Math.min(0xff, (target[0] << 7) / (255 - source[0]))) :
							Math.max(0, 255 - ((255 - source[0]) << 7) / (target[0]));
				result[1] = (target[1] + source[1]) < 256 ?
						(source[1] == 0xff ? 0xff : Math.min(0xff, (target[1] << 7) / (255 - source[1]))) :
							Math.max(0, 255 - ((255 - source[1]) << 7) / (target[1]));
				result[2] = (target[2] + source[2]) < 256 ?
						(source[2] == 0xff ? 0xff : Math.min(0xff, (target[2] << 7) / (255 - source[2]))) :
							Math.max(0, 255 - ((255 - source[2]) << 7) / (target[2]));
				result[3] = Math.min(255, source[3] + target[3] - source[3] * target[3] / 255);
			}
		};
	}
}
