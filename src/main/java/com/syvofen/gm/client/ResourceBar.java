package com.syvofen.gm.client;

/**
 * Pure resource-bar math for the HUD HP/Mana/Move bars: the filled fraction of a value,
 * the low-resource threshold, and the flashing-state period. LibGDX-free and headless-safe
 * so it is fully unit-testable.
 */
public final class ResourceBar {
    /** The bar flashes (if flashing is on) at or below this fraction of its maximum. */
    public static final float LOW_THRESHOLD = 0.25f;

    private ResourceBar() {
    }

    /**
     * The filled fraction of a bar: {@code current / max}, clamped to {@code [0, 1]}. Zero
     * when {@code max <= 0} so a bar with no maximum renders empty rather than dividing by zero.
     */
    public static float fraction(int current, int max) {
        if (max <= 0) return 0f;
        // The cast must come before the division; integer division would give 0 for 48/60 instead
        // of 0.8.
        float f = (float) current / max;
        // A negative current shows an empty bar, and a current above max shows a full one.
        if (f < 0f) return 0f;
        if (f > 1f) return 1f;
        return f;
    }

    /**
     * Whether a bar is at or below {@link #LOW_THRESHOLD}. A bar with no maximum is never low.
     */
    public static boolean isLow(int current, int max) {
        // The threshold is inclusive: 15 of 60 is exactly 0.25 and counts as low.
        return max > 0 && fraction(current, max) <= LOW_THRESHOLD;
    }

    /**
     * Whether the flashing state is bright this frame: alternates between on and off every
     * {@code halfPeriodSeconds}, starting on. {@code clockSeconds} is a caller-supplied frame
     * clock. A non-positive period never flashes off (always on), so a degenerate period
     * simply pauses the blink.
     */
    public static boolean flashOn(float clockSeconds, float halfPeriodSeconds) {
        if (halfPeriodSeconds <= 0f) return true;
        // With a 0.5 s half period, clock 0.3 is on, 0.7 is off and 1.2 is on again.
        return ((int) (clockSeconds / halfPeriodSeconds)) % 2 == 0;
    }
}
