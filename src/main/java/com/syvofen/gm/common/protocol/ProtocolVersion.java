package com.syvofen.gm.common.protocol;

/**
 * The game wire-protocol generation: an integer the client and server declare
 * and compare.
 *
 * <p>CURRENT is the generation this build speaks. MINIMUM_SUPPORTED is the oldest
 * generation this build accepts. A missing or non-positive announcement counts as
 * {@link #ASSUMED}.
 */
public final class ProtocolVersion {

	/** The generation this build speaks. */
	public static final int CURRENT = 1;

	/** The oldest generation this build accepts. */
	public static final int MINIMUM_SUPPORTED = 1;

	/** The generation assumed when none was announced. */
	public static final int ASSUMED = 0;

	private ProtocolVersion() {
	}

	/** The announced generation, or {@link #ASSUMED} when missing / non-positive. */
	public static int orAssumed(int announced) {
		// Zero or negative, for example -3, maps to ASSUMED, which is 0.
		return announced > 0 ? announced : ASSUMED;
	}

	/** True when the announced generation is older than {@link #MINIMUM_SUPPORTED}. */
	public static boolean updateRequired(int announced) {
		// 0 or -3 gives 0 < 1, so an update is required, while 1 passes. Only the lower bound is
		// checked; a generation above CURRENT is not rejected here.
		return orAssumed(announced) < MINIMUM_SUPPORTED;
	}
}
