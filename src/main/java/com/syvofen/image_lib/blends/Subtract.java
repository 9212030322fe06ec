package com.syvofen.image_lib.blends;

import java.awt.CompositeContext;

//s.1 + t.1 - max
public class Subtract extends BaseComposite {

	@Override
	protected CompositeContext doGetCompositeContext() {
		return new BaseCompositeContext() {
			protected void doBlend(int[] source, int[] target, int[] result) {
				// Sum minus 255, floored at 0, so any pair summing to 255 or less gives black.
				result[0] = Math.max(0, source[0] + target[0] - 255);
				result[1] = Math.max(0, source[1] + target[1] - 255);
				result[2] = Math.max(0, source[2] + target[2] - 255);
				result[3] = Math.min(255, source[3] + target[3] - source[3] * target[3] / 255);
			}
		};
	}

}
