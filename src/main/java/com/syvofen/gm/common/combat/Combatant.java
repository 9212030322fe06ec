package com.syvofen.gm.common.combat;

import com.syvofen.gm.common.character.DerivedStats;

import java.util.ArrayList;
import java.util.List;

/**
 * Live combat state for an entity being mutated every round: current health,
 * mana, and movement, alongside the active buff/debuff effects it carries.
 * This is a runtime handle that wraps an immutable {@link DerivedStats} snapshot
 * (base stats) and adds worn-gear bonuses and active effects on top of it.
 *
 * <p>Active {@link ActiveEffect}s stay in the list until pruned; only
 * unexpired ones count toward the effective stats.
 */
public class Combatant {

    /** Stable id of the wrapped character/NPC. */
    public final String id;
    public final String name;
    public final boolean npc;
    public final int level;
    public final double bossMultiplier;
    /** Immutable upstream snapshot of the base stats. */
    public final DerivedStats stats;
    /** Worn-gear bonuses folded into {@link #effAttack}/{@link #effDefense}/{@link #effDamage}. */
    public GearBonus gear = GearBonus.NONE;
    /**
     * Current pools are plain mutable fields written directly by callers; nothing here stops hp
     * going below zero.
     */
    public int hp;
    public int mana;
    public int move;
    /**
     * Expired effects stay in this list until pruneExpiredEffects runs, so every reader must
     * filter by expiry itself.
     */
    public final List<ActiveEffect> effects = new ArrayList<>();
    /**
     * Carried over by rederive and cleared to null by restore.
     */
    public String facingTargetId;

    public Combatant(String id, String name, boolean npc, int level,
                     double bossMultiplier, DerivedStats stats) {
        this.id = id;
        this.name = name;
        this.npc = npc;
        this.level = level;
        this.bossMultiplier = bossMultiplier;
        this.stats = stats;
        // A new combatant always starts with every pool full at the snapshot's maxima; rederive
        // then lowers them from a previous instance if one is given.
        this.hp = stats.maxHp;
        this.mana = stats.maxMana;
        this.move = stats.maxMove;
    }

    /**
     * Build a fresh combatant from a re-derived snapshot while carrying over
     * the round-to-round transient state — current pools (each preserved but
     * clamped to the new ceiling so a drop in gear or level-down can't strand
     * a combatant above their new max), facing target, gear bonus, and active
     * effects — from {@code previous}. Pass {@code null} for {@code previous}
     * on first spawn for a fresh set of full pools and an empty effect list.
     */
    public static Combatant rederive(Combatant previous, String id, String name,
                                     boolean npc, int level, double bossMultiplier,
                                     DerivedStats stats) {
        Combatant fresh = new Combatant(id, name, npc, level, bossMultiplier, stats);
        if (previous != null) {
            // Each pool keeps its old value but never exceeds the new ceiling: previous hp 80 with
            // a new maxHp of 60 gives 60, while previous hp 40 stays 40 and is not refilled.
            fresh.hp = Math.min(previous.hp, fresh.stats.maxHp);
            fresh.mana = Math.min(previous.mana, fresh.stats.maxMana);
            fresh.move = Math.min(previous.move, fresh.stats.maxMove);
            fresh.facingTargetId = previous.facingTargetId;
            fresh.gear = previous.gear;
            // The new list holds the same effect entries as the previous one, so later adds or
            // removals on either list do not affect the other.
            fresh.effects.addAll(previous.effects);
        }
        return fresh;
    }

    public int maxHp() { return stats.maxHp; }

    /**
     * Zero hp counts as dead, the same rule VitalsRegen.tick uses to stop regenerating.
     */
    public boolean isAlive() { return hp > 0; }

    /** Fully restore health, mana, and movement. Does not touch active effects. */
    public void restore() {
        this.hp = stats.maxHp;
        this.mana = stats.maxMana;
        this.move = stats.maxMove;
        // Clearing the facing target is part of a full restore, even though active effects are
        // left alone.
        this.facingTargetId = null;
    }

    /**
     * Spend mana if enough is available. Returns false and leaves the
     * reserve untouched if the character does not have enough mana.
     */
    public boolean spendMana(int amount) {
        // A negative amount is rejected so spending cannot be used to add mana; an amount of zero
        // always succeeds.
        if (amount < 0 || mana < amount) return false;
        mana -= amount;
        return true;
    }

    /**
     * Incrementally spend movement if enough is available. Returns false and leaves the
     * reserve untouched if the character does not have enough movement.
     */
    public boolean spendMove(int amount) {
        // Same rules as spendMana: a negative amount fails and an amount of zero succeeds.
        if (amount < 0 || move < amount) return false;
        move -= amount;
        return true;
    }

    /**
     * Attach or refresh an effect. If an effect with the same id is already
     * active, it is replaced so re-casting an affect refreshes rather than stacks.
     */
    public void applyEffect(ActiveEffect effect) {
        // An existing entry with the same id is removed even if it has already expired, and the
        // new one goes to the end of the list.
        effects.removeIf(e -> e.id.equals(effect.id));
        effects.add(effect);
    }

    /** Drop any effects whose duration has elapsed. */
    public void pruneExpiredEffects(long nowMillis) {
        effects.removeIf(e -> e.expired(nowMillis));
    }

    /**
     * An entry that has expired but has not been pruned yet does not count.
     */
    public boolean hasEffect(String effectId, long nowMillis) {
        for (ActiveEffect e : effects) {
            if (e.id.equals(effectId) && !e.expired(nowMillis)) return true;
        }
        return false;
    }

    /** Base attack + gear attack + currently-unexpired effect attackDelta. */
    public int effAttack(long nowMillis) {
        return stats.attack + gear.attack + sumUnexpiredDeltas(nowMillis, true, false, false);
    }

    /** Base defense + gear defense + currently-unexpired effect defenseDelta. */
    public int effDefense(long nowMillis) {
        return stats.defense + gear.defense + sumUnexpiredDeltas(nowMillis, false, true, false);
    }

    /** Base damage + gear damage + currently-unexpired effect damageDelta. */
    public int effDamage(long nowMillis) {
        return stats.damage + gear.damage + sumUnexpiredDeltas(nowMillis, false, false, true);
    }

    /**
     * Net HP/round from currently-unexpired effects (positive = regen, negative = DoT).
     * Callers apply this themselves; it is surfaced here so the logic lives in one place.
     */
    public int periodicHpDelta(long nowMillis) {
        int total = 0;
        for (ActiveEffect e : effects) {
            if (!e.expired(nowMillis)) total += e.hpPerRound;
        }
        return total;
    }

    private int sumUnexpiredDeltas(long nowMillis, boolean attack, boolean defense, boolean damage) {
        int total = 0;
        for (ActiveEffect e : effects) {
            if (e.expired(nowMillis)) continue;
            // The flags are checked in the order attack, defense, damage and only the first true
            // one is summed, so each caller sets exactly one.
            if (attack) total += e.attackDelta;
            else if (defense) total += e.defenseDelta;
            else if (damage) total += e.damageDelta;
        }
        return total;
    }
}
