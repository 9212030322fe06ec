/*
 * Blend whose doBlend writes nothing, so every channel of result keeps whatever it held when
 * passed in.
 */
package com.syvofen.image_lib.blends;

import java.awt.CompositeContext;

public class TemplateBaseComposite extends BaseComposite {

	@Override
	protected CompositeContext doGetCompositeContext() {
		return new BaseCompositeContext() {
			protected void doBlend(int[] source, int[] target, int[] result) {
			}
		};
	}

}
