/*
 * Per channel, moves from the multiply value toward the screen value in proportion to the source
 * channel; alpha merges as s + t - s*t/255.
 */
package com.syvofen.image_lib.blends;

import java.awt.CompositeContext;

public class SoftLight extends BaseComposite {

	@Override
	protected CompositeContext doGetCompositeContext() {
		return new BaseCompositeContext() {
			protected void doBlend(int[] source, int[] target, int[] result) {
				int mRed = (source[0] * target[0]) / 0xff;
				int mGreen = (source[1] * target[1]) / 0xff;
				int mBlue = (source[2] * target[2]) / 0xff;
				// Screen value is 255 - (255-s)(255-t)/255. E.g. s = t = 128: m = 64, screen =
				// 192, result 64 + 128*128/255 = 128.
				result[0] = mRed + (source[0] * (0xff - (((0xff - source[0]) * (0xff - target[0])) / 0xff) - mRed) / 0xff);
				result[1] = mGreen + (source[1] * (0xff - (((0xff - source[1]) * (0xff - target[1])) / 0xff) - mGreen) / 0xff);
				result[2] = mBlue + (source[2] * (0xff - (((0xff - source[2]) * (0xff - target[2])) / 0xff) - mBlue) / 0xff);
				result[3] = Math.min(255, source[3] + target[3] - source[3] * target[3] / 255);
			}
		};
	}
}
