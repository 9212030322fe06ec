package com.syvofen.gm.common.combat;

import java.util.Random;

/**
 * Stateless combat math. Every input is explicit — callers decide whether they
 * are resolving a derived player swing or a spawn-derived monster swing.
 * All randomness flows through a caller-supplied {@link Random} so the rules
 * are deterministic under test.
 *
 * <p>Hit chance and damage are opposed resolution: a percent to-hit roll
 * against the defender's defense, then a variance band around the attacker's
 * damage rating. Both scale automatically as level and gear move the ratings.
 *
 * <p>Every number that shapes play lives in {@link CombatTunables}. The
 * {@code int} overloads take plain ratings, no {@link Combatant} required.
 */
public final class CombatRules {

    private CombatRules() {}

    /** Percent chance [hitMin..hitMax] for {@code attacker} to land on {@code defender}. */
    public static int hitChancePercent(Combatant attacker, Combatant defender) {
        return hitChancePercent(attacker.stats.attack, defender.stats.defense);
    }

    public static int hitChancePercent(int attackerAttack, int defenderDefense) {
        // current() is read once, so a single calculation uses one tuning set even if install()
        // runs at the same moment.
        CombatTunables t = CombatTunables.current();
        // With the defaults, attack 20 against defense 10 gives 70 + 2 * 10 = 90. Attack 10
        // against defense 40 gives 10. The 5..95 clamp means no swing is ever certain to hit or to
        // miss.
        int chance = t.hitBase + t.hitPerPoint * (attackerAttack - defenderDefense);
        return Math.max(t.hitMin, Math.min(t.hitMax, chance));
    }

    /** Hit chance against a defender presenting {@code arc} — the
     *  exposed fraction of their defense stands in for the full
     *  rating (flank half, rear none). */
    public static int hitChancePercent(int attackerAttack, int defenderDefense, CombatArc arc) {
        CombatArc a = arc == null ? CombatArc.FRONT : arc;
        // The scaled defense is rounded, so a flank against defense 15 uses 8 (7.5 rounds up). A
        // rear swing uses 0.
        return hitChancePercent(attackerAttack,
                (int) Math.round(defenderDefense * a.defenseFactor));
    }

    /**
     * Rolls a damage value around {@code attacker.stats.damage} using the
     * configured variance band (never below 1).
     */
    public static int rollDamage(Combatant attacker, Random rng) {
        return rollDamage(attacker.stats.damage, rng);
    }

    public static int rollDamage(int damageRating, Random rng) {
        return rollInBand(damageRating, rng);
    }

    /** Rolls damage for an attack arriving from {@code arc}; a rear hit
     *  is not just easier to land, it lands heavier. */
    public static int rollDamage(int damageRating, CombatArc arc, Random rng) {
        CombatArc a = arc == null ? CombatArc.FRONT : arc;
        // The arc is applied before the band. With the defaults, rating 10 from the rear becomes
        // 15 and rolls 12..18.
        return rollInBand(damageRating * a.damageFactor, rng);
    }

    /** A damage roll with the tuned variance band around {@code rating}. */
    public static int rollInBand(double rating, Random rng) {
        CombatTunables t = CombatTunables.current();
        // Both ends are clamped to at least 1, and high is never below low. A rating of 1 or less
        // always rolls 1, and nextInt never gets a bound below 1.
        int low = Math.max(1, (int) Math.round(rating * t.damageLow));
        int high = Math.max(low, (int) Math.round(rating * t.damageHigh));
        // Uniform and inclusive at both ends: rating 10 with the defaults rolls 8..12.
        return low + rng.nextInt(high - low + 1);
    }

    /**
     * Resolves a single full attack from {@code attacker} against {@code defender}
     * using the Combatants' own derived ratings.
     */
    public static AttackResult resolveAttack(Combatant attacker, Combatant defender, Random rng) {
        return resolveAttack(attacker, defender,
                attacker.stats.attack, defender.stats.defense, attacker.stats.damage, rng);
    }

    /**
     * Resolves an attack using explicitly supplied ratings. Mutates the defender
     * HP when the attack hits and returns the resolved swing summary.
     *
     * @param attackerAttack hit-chance stat for this swing
     * @param defenderDefense the defender's current defense stat
     * @param attackerDamage average-damage rating for this swing
     * @return the resolved swing, with {@code hit}/{@code damage}/{@code defenderHp}/{@code fatal}
     */
    public static AttackResult resolveAttack(Combatant attacker, Combatant defender,
                                             int attackerAttack, int defenderDefense,
                                             int attackerDamage, Random rng) {
        // No arc modifiers apply: defense is used in full and damage is not scaled.
        return resolveAttack(attacker, defender, attackerAttack, defenderDefense,
                attackerDamage, CombatArc.FRONT, rng);
    }

    /** Arc-aware swing: a flank or rear presentation halves/erases the
     *  defender's defense in the hit roll and raises the blow. */
    public static AttackResult resolveAttack(Combatant attacker, Combatant defender,
                                             int attackerAttack, int defenderDefense,
                                             int attackerDamage, CombatArc arc, Random rng) {
        CombatArc effectiveArc = arc == null ? CombatArc.FRONT : arc;
        int chance = hitChancePercent(attackerAttack, defenderDefense, effectiveArc);
        // nextInt(100) returns 0..99, so a chance of 95 hits on 95 of the 100 values.
        boolean hit = rng.nextInt(100) < chance;
        if (!hit) {
            // A miss leaves HP unchanged and reports the defender's current HP.
            return new AttackResult(false, 0, defender.hp, false, effectiveArc);
        }
        int damage = rollDamage(attackerDamage, effectiveArc, rng);
        // HP stops at 0. The damage reported is the full roll, which can be more than the HP
        // actually lost.
        defender.hp = Math.max(0, defender.hp - damage);
        return new AttackResult(true, damage, defender.hp, !defender.isAlive(), effectiveArc);
    }

    /** Percent chance [fleeMin..fleeMax] that {@code fleer} escapes {@code attacker}. */
    public static int fleeChancePercent(Combatant fleer, Combatant attacker) {
        CombatTunables t = CombatTunables.current();
        // Integer division truncates toward zero. With the defaults, a move difference of 10 gives
        // 52 and -10 gives 48. A fleePerMove of 0 throws ArithmeticException.
        int chance = t.fleeBase + (fleer.stats.maxMove - attacker.stats.maxMove) / t.fleePerMove;
        return Math.max(t.fleeMin, Math.min(t.fleeMax, chance));
    }

    /** Rolls whether {@code fleer} escapes {@code attacker}'s pursuit. */
    public static boolean attemptFlee(Combatant fleer, Combatant attacker, Random rng) {
        return rng.nextInt(100) < fleeChancePercent(fleer, attacker);
    }

    /** Percent chance [chaseMin..chaseMax] that {@code chaser} closes on {@code fleer}; aggressive chasers get a bonus. */
    public static int chaseChancePercent(Combatant chaser, Combatant fleer, boolean aggressive) {
        CombatTunables t = CombatTunables.current();
        // With the defaults, a chaser 5 levels above gives 35 + 15 = 50, or 75 if aggressive.
        int chance = t.chaseBase + (chaser.level - fleer.level) * t.chasePerLevel;
        if (aggressive) {
            chance += t.chaseAggressiveBonus;
        }
        // The aggressive bonus is added before the clamp, so it cannot push the chance past
        // chaseMax.
        return Math.max(t.chaseMin, Math.min(t.chaseMax, chance));
    }

    /** Rolls whether {@code chaser} catches up to a fleeing {@code fleer}. */
    public static boolean attemptChase(Combatant chaser, Combatant fleer, boolean aggressive, Random rng) {
        return rng.nextInt(100) < chaseChancePercent(chaser, fleer, aggressive);
    }

    /**
     * The consider verb. The tier is the target's share of the attacker's
     * derived power (hit points times the rating stats). Pure and
     * deterministic.
     */
    public static Consideration consider(Combatant attacker, Combatant target) {
        double mine = power(attacker);
        double theirs = power(target);
        // An attacker with zero or negative power gets MAX_VALUE and so sees every target as
        // SUICIDAL. A target with half the attacker's power reads EASY.
        double ratio = mine <= 0 ? Double.MAX_VALUE : theirs / mine;
        if (ratio < 0.4) return Consideration.TRIVIAL;
        if (ratio < 0.75) return Consideration.EASY;
        if (ratio < 1.3) return Consideration.FAIR;
        if (ratio < 2.2) return Consideration.TOUGH;
        if (ratio < 4.0) return Consideration.DANGEROUS;
        return Consideration.SUICIDAL;
    }

    private static double power(Combatant c) {
        // The +1 keeps power above 0 when all three stats are 0. For example, maxHp 100 with stats
        // 10/10/10 gives 3100.
        return c.maxHp() * (c.stats.attack + c.stats.damage + c.stats.defense + 1);
    }
}
