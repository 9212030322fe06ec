/*
 * Recolours each pixel with the target's hue and brightness and the source's saturation, using
 * java.awt.Color's HSB conversions, and merges alpha as s + t - s*t/255.
 */
package com.syvofen.image_lib.blends;

import java.awt.Color;
import java.awt.CompositeContext;

public class Saturation extends BaseComposite {

	@Override
	protected CompositeContext doGetCompositeContext() {
		return new BaseCompositeContext() {
			protected void doBlend(int[] source, int[] target, int[] result) {
				float[] sourceHSL = new float[3];
				Color.RGBtoHSB(source[0], source[1], source[2], sourceHSL);
				float[] targetHSL = new float[3];
				Color.RGBtoHSB(target[0], target[1], target[2], targetHSL);
				Color color = new Color(Color.HSBtoRGB(targetHSL[0], sourceHSL[1], targetHSL[2]));
				result[0] = color.getRed();
				result[1] = color.getGreen();
				result[2] = color.getBlue();
				// E.g. s = t = 128: 256 - 16384/255 = 256 - 64 = 192.
				result[3] = Math.min(255, source[3] + target[3] - source[3] * target[3] / 255);
			}
		};
	}
}
