package com.syvofen.gm.common.ai;

/**
 * A visual effect a builder can carry on an object or creature. It is purely presentational.
 */
public enum VisualEffect {
	/**
	 * Reordering constants changes ordinal() and values() order for any code relying on them.
	 */
	GLOW,
	EMBERS,
	DRIPS,
	SPARKS,
	AURA,
	/** See-through/ghostly. */
	TRANSLUCENT,
	/** Rising wisps of smoke. */
	SMOKE
}
