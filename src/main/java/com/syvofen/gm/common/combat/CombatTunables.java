package com.syvofen.gm.common.combat;

/**
 * The tuning surface of the combat rules — hit chance, damage variance, flee
 * and chase odds.
 *
 * <p>{@link #current()} is the process-wide set in force. It starts as
 * {@link #DEFAULTS} so the engine works with no setup at all;
 * {@link #install(CombatTunables)} replaces it.
 */
public final class CombatTunables {

    /** Percent to-hit when attack and defense match. */
    public final int hitBase;
    /** Percent of to-hit per point of (attack - defense) difference. */
    public final int hitPerPoint;
    /** The [hitMin..hitMax] band a swing's chance is clamped into. */
    public final int hitMin;
    public final int hitMax;

    /** Damage variance band as fractions of the rated damage. */
    public final double damageLow;
    public final double damageHigh;

    public final int fleeBase;
    /** Move-pool difference worth one percent of flee chance. */
    public final int fleePerMove;
    public final int fleeMin;
    public final int fleeMax;

    public final int chaseBase;
    public final int chasePerLevel;
    public final int chaseMin;
    public final int chaseMax;
    public final int chaseAggressiveBonus;

    /**
     * Values are stored without checks. If a min is above its max, every clamp returns the min.
     */
    public CombatTunables(int hitBase, int hitPerPoint, int hitMin, int hitMax,
                          double damageLow, double damageHigh,
                          int fleeBase, int fleePerMove, int fleeMin, int fleeMax,
                          int chaseBase, int chasePerLevel, int chaseMin, int chaseMax,
                          int chaseAggressiveBonus) {
        this.hitBase = hitBase;
        this.hitPerPoint = hitPerPoint;
        this.hitMin = hitMin;
        this.hitMax = hitMax;
        this.damageLow = damageLow;
        this.damageHigh = damageHigh;
        this.fleeBase = fleeBase;
        this.fleePerMove = fleePerMove;
        this.fleeMin = fleeMin;
        this.fleeMax = fleeMax;
        this.chaseBase = chaseBase;
        this.chasePerLevel = chasePerLevel;
        this.chaseMin = chaseMin;
        this.chaseMax = chaseMax;
        this.chaseAggressiveBonus = chaseAggressiveBonus;
    }

    /** The shipped tuning — what you get when nothing has been installed. */
    public static final CombatTunables DEFAULTS =
            new CombatTunables(70, 2, 5, 95, 0.8, 1.2, 50, 4, 10, 90, 35, 3, 5, 85, 25);

    /**
     * Volatile, so a set installed on one thread is seen by other threads on their next read.
     */
    private static volatile CombatTunables current = DEFAULTS;

    /** The tunables currently in force. */
    public static CombatTunables current() {
        return current;
    }

    /** Replaces the tunables in force. */
    public static void install(CombatTunables tunables) {
        // Must not be null: the rules use current() without checking it.
        CombatTunables.current = tunables;
    }
}
