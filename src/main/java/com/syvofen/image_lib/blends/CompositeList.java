package com.syvofen.image_lib.blends;

import java.awt.Composite;
import java.awt.CompositeContext;
import java.util.function.IntBinaryOperator;

/**
 * The blend modes a layer can merge with. The index (the ordinal) is stored in .istx files and the
 * name in recipes, so constants are only ever appended. NORMAL has no composite: callers then copy
 * the layer over with AlphaComposite.Src.
 */
public enum CompositeList {
	NORMAL((Composite) null),
	ADD((s, t) -> Math.min(255, s + t)),
	OVERLAY((s, t) -> t < 128 ? (s * t) >> 7 : 255 - ((255 - s) * (255 - t) >> 7)),
	SATURATION(new Saturation()),
	SCREEN(new Screen()),
	SOFT_BURN(new SoftBurn()),
	SOFT_DODGE(new SoftDodge()),
	SOFT_LIGHT(new SoftLight()),
	STAMP(new Stamp()),
	SUBTRACT(new Subtract());

	private final Composite composite;

	private CompositeList(Composite composite) {
		this.composite = composite;
	}

	/**
	 * Blends R, G and B each by the same rule (source, target); alpha is their union.
	 */
	private CompositeList(IntBinaryOperator channel) {
		this(new BaseComposite() {
			@Override
			protected CompositeContext doGetCompositeContext() {
				return new BaseCompositeContext() {
					protected void doBlend(int[] source, int[] target, int[] result) {
						for (int i = 0; i < 3; i++) {
							result[i] = channel.applyAsInt(source[i], target[i]);
						}
						result[3] = Math.min(255, source[3] + target[3] - source[3] * target[3] / 255);
					}
				};
			}
		});
	}

	public Composite doGetComposite() {
		return composite;
	}

	public int getIndex() {
		return ordinal();
	}

	/**
	 * Null for an index outside the list.
	 */
	public static CompositeList getByIndex(int index) {
		return index < 0 || index >= values().length ? null : values()[index];
	}
}
