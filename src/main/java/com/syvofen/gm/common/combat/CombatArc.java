package com.syvofen.gm.common.combat;

import com.syvofen.gm.common.world.Direction;

/**
 * Where a swing arrives from, relative to the defender's facing. A
 * flank is half-covered and a rear attack hits an unaware target:
 * both give a better chance to land and a heavier blow.
 */
public enum CombatArc {
    FRONT(1.0, 1.0),
    FLANK(0.5, 1.15),
    /**
     * A rear swing ignores all defense and multiplies the damage rating by 1.5.
     */
    REAR(0.0, 1.5);

    /** Scales the defender's defense to find how exposed they were —
     *  flank halves it, rear throws it away. */
    public final double defenseFactor;
    /**
     * Multiplies the damage rating before the variance band is applied.
     */
    public final double damageFactor;

    CombatArc(double defenseFactor, double damageFactor) {
        this.defenseFactor = defenseFactor;
        this.damageFactor = damageFactor;
    }

    /**
     * The arc of a swing given the defender's facing and the bearing
     * from the defender to the attacker (8-way compass). Identical or
     * adjacent bearings are front; two steps off is a flank; three or
     * more is the rear. A missing or non-horizontal direction reads front.
     */
    public static CombatArc of(Direction defenderFacing, Direction bearingToAttacker) {
        if (defenderFacing == null || bearingToAttacker == null
                || !defenderFacing.isHorizontal() || !bearingToAttacker.isHorizontal()) {
            return FRONT;
        }
        // This needs the eight horizontal directions to have consecutive ordinals in compass
        // order. Ordinals 0 and 7 give a difference of 7, which wraps to 1, so the swing is front.
        int diff = Math.abs(bearingToAttacker.ordinal() - defenderFacing.ordinal());
        diff = Math.min(diff, 8 - diff);
        if (diff <= 1) return FRONT;
        if (diff == 2) return FLANK;
        return REAR;
    }
}
