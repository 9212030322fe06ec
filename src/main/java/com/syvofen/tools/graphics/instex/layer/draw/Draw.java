/*
 * Base for layers that paint into their own image and then blend it onto a shared merge buffer;
 * subclasses supply only doUpdateLayer.
 */
package com.syvofen.tools.graphics.instex.layer.draw;

import com.syvofen.image_lib.palette.GradientMap;
import com.syvofen.tools.graphics.instex.layer.Layer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public abstract class Draw extends Layer {

	/**
	 * Build a 256-entry int[] lookup table from a GradientMap.
	 */
	protected static int[] buildLut(GradientMap gradient) {
		int[] lut = new int[256];
		for (int i = 0; i < 256; i++) {
			lut[i] = gradient.get(i).getRGB();
		}
		return lut;
	}

	protected abstract void doUpdateLayer(Graphics2D image_graphics);

	@Override
	public void doRender(BufferedImage merge_buffer) {
		getControls().doRenderStart();

		Graphics2D image_graphics = doGetImage().createGraphics();
		doClearImage();

		doUpdateLayer(image_graphics);
		image_graphics.dispose();

		Graphics2D g2 = merge_buffer.createGraphics();
		g2.setComposite(getControls().doGetCompositeBlend());
		g2.drawImage(doGetImage(), 0, 0, null);
		g2.dispose();
	}

}
