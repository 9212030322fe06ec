package com.syvofen.image_lib.blends;

import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;

/**
 * A blend mode: each use gets the context that its subclass builds.
 */
public abstract class BaseComposite implements Composite {

	@Override
	public CompositeContext createContext(ColorModel source, ColorModel target, RenderingHints hints) {
		return doGetCompositeContext();
	}

	protected abstract CompositeContext doGetCompositeContext();
}
