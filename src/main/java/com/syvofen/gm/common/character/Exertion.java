package com.syvofen.gm.common.character;

/**
 * Pure sustenance/movement rules, sibling of {@link Sustenance} and {@link Equipment} (same
 * shape — static-only helpers, no state). Computes which exertion band a character is in
 * and what a move costs; every rate is passed in as an argument rather than hardcoded here.
 */
public final class Exertion {
    private Exertion() {
    }

    /** Which exertion band a character is in; FINE means neither hunger nor thirst is low or empty. */
    public enum Band { FINE, LOW, EMPTY }

    public static Band band(int hunger, int thirst, int max, int lowThresholdPct) {
        // EMPTY is checked first, so one empty gauge outweighs the other being merely low.
        if (Sustenance.empty(hunger) || Sustenance.empty(thirst)) {
            return Band.EMPTY;
        }
        if (Sustenance.low(hunger, max, lowThresholdPct) || Sustenance.low(thirst, max, lowThresholdPct)) {
            return Band.LOW;
        }
        return Band.FINE;
    }

    /** The move-cost multiplier for a band: 1.0 when fine, the given multiplier otherwise. */
    public static double moveCostMultiplier(Band band, double lowMult, double emptyMult) {
        return switch (band) {
            case FINE -> 1.0;
            case LOW -> lowMult;
            case EMPTY -> emptyMult;
        };
    }

    /** The regen multiplier for a band, picked the same way as the move-cost multiplier. */
    public static double regenMultiplier(Band band, double lowMult, double emptyMult) {
        return switch (band) {
            case FINE -> 1.0;
            case LOW -> lowMult;
            case EMPTY -> emptyMult;
        };
    }

    /** Composes the multipliers into a final move cost, rounded to the nearest whole move, never below 1 for a nonzero base; a zero base costs nothing. */
    public static int moveCost(int base, double conditionMult, double styleMult, double terrainMult, double speedMult) {
        if (base == 0) {
            return 0;
        }
        // For example, base 2 at multipliers 1.5, 1, 1 and 0.8 costs 2.4, which rounds to 2.
        long cost = Math.round(base * conditionMult * styleMult * terrainMult * speedMult);
        // Any nonzero base, negative included, costs at least 1.
        return (int) Math.max(1, cost);
    }

    /**
     * Linear speed-vs-cost curve anchored at speed 13 = exactly base cost; faster characters
     * pay less, never below the given floor.
     */
    public static double speedCostMultiplier(int speed, double factor, double floor) {
        // For example, factor 0.05 at speed 18 gives 0.75. Speeds below 13 push the multiplier
        // above 1 with no ceiling.
        double mult = 1.0 - factor * (speed - 13);
        return Math.max(floor, mult);
    }

    /**
     * Escalating damage while out of exertion: the per-tick loss grows by ramp every
     * ticksPerRamp ticks spent empty, capped at cap.
     */
    public static int penaltyDamage(int base, int ramp, int cap, int ticksEmpty, int ticksPerRamp) {
        // Integer division makes the ramp step: base 2, ramp 1, 7 ticks empty and 3 ticks per ramp
        // give 4. A ticksPerRamp of zero throws ArithmeticException.
        int loss = base + ramp * (ticksEmpty / ticksPerRamp);
        return Math.min(loss, cap);
    }
}
