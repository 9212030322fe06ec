package com.syvofen.gm.common.world;

/** The verdict on a single damage type for a shield. */
public enum DamageModifier {
    /**
     * Precedence follows immune > resist > suscept. Susceptible doubles damage, resistant halves
     * it, immune zeroes it.
     */
    SUSCEPT(1, 2.0),
    RESIST(2, 0.5),
    IMMUNE(3, 0.0);

    private final int precedence;
    private final double multiplier;

    DamageModifier(int precedence, double multiplier) {
        this.precedence = precedence;
        this.multiplier = multiplier;
    }

    /** Damage multiplier for this verdict. */
    public double multiplier() {
        return multiplier;
    }

    /** Higher values win when one type appears on multiple shield fields. */
    public int precedence() {
        return precedence;
    }

    public static DamageModifier stronger(DamageModifier a, DamageModifier b) {
        if (a == null) return b;
        if (b == null) return a;
        // Either argument may be null; two nulls give null.
        return a.precedence >= b.precedence ? a : b;
    }
}
