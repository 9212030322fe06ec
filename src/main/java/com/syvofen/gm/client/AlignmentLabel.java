package com.syvofen.gm.client;

/**
 * Pure math for an alignment display: the position along the alignment axis
 * (0.0 at {@link #MIN}, 1.0 at {@link #MAX}, 0.5 at the Neutral center) and the
 * alignment <em>band</em> an integer score falls in. The thresholds: -1000
 * Evil ... +1000 Good, partitioned into five fixed-width (400-wide) bands.
 */
final class AlignmentLabel {
    /** Alignment scale floor — fully evil. */
    static final int MIN = -1000;
    /** Alignment scale ceiling — fully good. */
    static final int MAX = 1000;

    /** Band edges. Values below EVIL_MAX are {@code Evil}; from EVIL_MAX up
     *  to (but excluding) NEUTRAL_EVIL_MAX is {@code Neutral Evil}; the band
     *  around zero is {@code Neutral}; from NEUTRAL_MAX up to (but excluding)
     *  NEUTRAL_GOOD_MAX is {@code Neutral Good}; anything at or above
     *  NEUTRAL_GOOD_MAX is {@code Good}. Each band is a fixed 400 units wide. */
    static final int EVIL_MAX = -600;
    static final int NEUTRAL_EVIL_MAX = -200;
    static final int NEUTRAL_MAX = 200;
    static final int NEUTRAL_GOOD_MAX = 600;

    private AlignmentLabel() {}

    /**
     * The band name for an alignment score: Evil / Neutral Evil / Neutral
     * / Neutral Good / Good. Out-of-range scores are clamped into
     * {@link #MIN}..{@link #MAX} first.
     */
    static String label(int alignment) {
        int a = clamp(alignment);
        // Each band includes its lower edge. For example, -600 is "Neutral Evil", 199 is
        // "Neutral", 200 is "Neutral Good", and 1000 is "Good".
        if (a < EVIL_MAX) {
            return "Evil";
        }
        if (a < NEUTRAL_EVIL_MAX) {
            return "Neutral Evil";
        }
        if (a < NEUTRAL_MAX) {
            return "Neutral";
        }
        if (a < NEUTRAL_GOOD_MAX) {
            return "Neutral Good";
        }
        return "Good";
    }

    /**
     * How far along the alignment axis {@code alignment} sits as a 0.0..1.0
     * fraction — 0.0 fully evil ({@link #MIN}), 0.5 the Neutral center (0), 1.0
     * fully good ({@link #MAX}). Out-of-range scores are clamped first, so the
     * fraction never leaves 0.0..1.0.
     */
    static float barFraction(int alignment) {
        int a = clamp(alignment);
        // The float cast avoids integer division, which would give 0 everywhere except at MAX. For
        // example, -1000 gives 0.0, 0 gives 0.5, and 250 gives 1250 / 2000 = 0.625.
        return (a - MIN) / (float) (MAX - MIN);
    }

    /** {@code alignment} as a signed numeric label: an explicit {@code +} on a
     *  positive score, the bare {@code -} on a negative, none for 0. The value
     *  is clamped first. */
    static String signedNumeric(int alignment) {
        int a = clamp(alignment);
        // Clamping comes first, so 1500 shows as "+1000" and -5000 as "-1000".
        return a > 0 ? "+" + a : String.valueOf(a);
    }

    static int clamp(int alignment) {
        return alignment < MIN ? MIN : alignment > MAX ? MAX : alignment;
    }
}
