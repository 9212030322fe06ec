package com.syvofen.gm.common.combat;

public class AttackResult {
    public final boolean hit;
    public final int damage;
    /** Defender's HP after the swing. */
    public final int defenderHp;
    public final boolean fatal;
    /** Where the swing arrived from — FRONT by default, never null. */
    public final CombatArc arc;

    /**
     * For callers with no arc; the swing reads as FRONT.
     */
    public AttackResult(boolean hit, int damage, int defenderHp, boolean fatal) {
        this(hit, damage, defenderHp, fatal, CombatArc.FRONT);
    }

    public AttackResult(boolean hit, int damage, int defenderHp, boolean fatal, CombatArc arc) {
        this.hit = hit;
        this.damage = damage;
        this.defenderHp = defenderHp;
        this.fatal = fatal;
        // A null arc becomes FRONT, so readers never need to check arc for null.
        this.arc = arc == null ? CombatArc.FRONT : arc;
    }
}
