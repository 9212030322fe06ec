package com.syvofen.gm.client;

/**
 * GL-free calculator for the XP progress bar: the fill fraction and text readout for the current
 * level's slice of lifetime XP, between the current level's threshold and the next one.
 */
final class XpBar {

    private XpBar() {}

    /** True once {@code xp} has reached the next-level threshold {@code xpNext}. */
    static boolean atCap(long xp, long xpNext) {
        // Any xp past the threshold also counts as capped.
        return xp >= xpNext;
    }

    /**
     * Progress from {@code xpCurrent} (the current level's threshold) to {@code xpNext}, clamped to
     * {@code [0, 1]}. Returns 1 at the cap or when the span is not positive.
     */
    static float fraction(long xp, long xpCurrent, long xpNext) {
        long span = xpNext - xpCurrent;
        // The cap is tested first, so a capped xp reads 1 even when the span is not positive. The
        // span check prevents division by zero.
        if (atCap(xp, xpNext) || span <= 0) return 1f;
        // Example: xp 150 between 100 and 300 gives 50 / 200 = 0.25. An xp below xpCurrent clamps
        // to 0.
        float f = (float) (xp - xpCurrent) / (float) span;
        return f < 0f ? 0f : (f > 1f ? 1f : f);
    }

    /** The readout "<into> / <needed>" for the current level, or "MAX" at the cap. */
    static String readout(long xp, long xpCurrent, long xpNext) {
        if (atCap(xp, xpNext)) return "MAX";
        // This value is not clamped, so an xp below xpCurrent shows a negative amount, e.g. "-10 /
        // 200".
        long into = xp - xpCurrent;
        long needed = xpNext - xpCurrent;
        return into + " / " + needed;
    }
}
