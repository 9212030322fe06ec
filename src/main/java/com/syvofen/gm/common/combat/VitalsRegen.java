package com.syvofen.gm.common.combat;

/**
 * Out-of-round vitals recovery, kept in one place so every caller shares
 * the same regen math.
 */
public final class VitalsRegen {

    private VitalsRegen() {
    }

    /**
     * One regen-interval tick on a health pool. A dead pool stays dead, so
     * the zero case never enters the regen (whose 1-floor would otherwise
     * heal the dead).
     */
    public static int tick(int hp, int maxHp, int hpRegen, double restBonus) {
        if (hp <= 0) {
            return hp; // dead stays dead
        }
        return regen(hp, maxHp, hpRegen, restBonus);
    }

    /**
     * One regen-interval tick on a single pool: advance {@code current} by
     * {@code rate} scaled by {@code restBonus}, gaining at least 1 and
     * ceilinged at {@code max} so recovery never overfills.
     */
    public static int regen(int current, int max, int rate, double restBonus) {
        // A pool already at or above max is returned unchanged; regen never lowers an overfilled
        // pool.
        if (current >= max) {
            return current;
        }
        // Floor the gain at 1 so a small rate or rest bonus still regenerates.
        long regenerated = Math.max(1, Math.round(rate * restBonus));
        // The gain is a long, so the sum cannot overflow before the min. For example, current 98
        // with max 100 and a gain of 5 stops at 100.
        return (int) Math.min(max, current + regenerated);
    }
}
