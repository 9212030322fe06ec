package com.syvofen.gm.common.character;

/**
 * Training costs for attribute points.
 */
public final class TrainCosts {

    private TrainCosts() {
    }

    /** Highest value an attribute can be trained to. */
    public static final int CAP = 25;

    /**
     * The cost of the next point above the current value: quadratic, so each
     * step above the neutral 13 costs more.
     */
    private static final int BASE_COST = 100;
    private static final int STEP_COST = 50;

    /**
     * At or below 13 a point costs 100. From 14 it costs 150, and from 20 it costs 100 + 50 × 49 =
     * 2550.
     */
    public static int costForNextPoint(int currentValue) {
        int above = Math.max(0, currentValue - StatEngine.ATTRIBUTE_BASELINE);
        return BASE_COST + STEP_COST * above * above;
    }

    /** True once an attribute has reached the training cap. */
    public static boolean atCap(int currentValue) {
        // Values above the cap also count as capped.
        return currentValue >= CAP;
    }
}
