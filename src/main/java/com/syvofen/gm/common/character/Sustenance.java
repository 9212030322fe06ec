package com.syvofen.gm.common.character;

/**
 * Pure sustenance (hunger/thirst) gauge arithmetic.
 *
 * <p>Each gauge counts down by a flat amount per tick, floored at 0. Eating or
 * drinking adds an amount, capped at the gauge's maximum.
 */
public final class Sustenance {

    private Sustenance() {
    }

    /** A gauge counts down by {@code decayPerTick} per sustenance tick, floored at 0. */
    public static int decay(int current, int decayPerTick) {
        // Never below 0, even when decayPerTick exceeds current.
        return Math.max(0, current - decayPerTick);
    }

    /** A gauge gains {@code amount} from eating/drinking, capped at its {@code max}. */
    public static int gain(int current, int amount, int max) {
        // A gauge already above max is pulled down to max.
        return Math.min(max, current + amount);
    }

    /** True when the gauge has reached the cap. */
    public static boolean tooFull(int fullness, int cap) {
        return fullness >= cap;
    }

    /** A gauge ran dry — the character is starving / dehydrated. */
    public static boolean empty(int value) {
        // Negative values also count as empty.
        return value <= 0;
    }

    /** A gauge dropped to the given percentage (or below) of its maximum. */
    public static boolean low(int value, int max, int lowPercent) {
        // Integer division truncates. With max 30 at 25%, the limit is 7, so 7 is low and 8 is
        // not.
        return value <= max * lowPercent / 100;
    }

    /** A gauge reached the given percentage (or above) of its maximum. */
    public static boolean high(int value, int max, int highPercent) {
        // With max 30 at 90%, the limit is 27.
        return value >= max * highPercent / 100;
    }
}
