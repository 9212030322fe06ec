package com.syvofen.gm.common.combat;

import com.syvofen.gm.common.character.DerivedStats;
import com.syvofen.gm.common.character.EquipSlot;
import com.syvofen.gm.common.character.Stats;
import com.syvofen.gm.common.world.ItemApply;
import com.syvofen.gm.common.world.ObjectTemplate;

import java.util.Map;

/**
 * Attribute shifts and pool bonuses lifted together from one wear-set. The
 * attribute applies (STR/DEX/INTEL/WIS/CON/CHA/LCK) shift the base stats for
 * derivation only — never persisted, so removing a piece immediately reverts.
 * The MAX_HP, MAX_MANA, and MAX_MOVE applies raise the health, mana, and move
 * pools. All clamp per item and per total so a worn set has a bounded
 * blast radius.
 */
public final class GearStatBonus {

    /** No single item can shift one attribute by more than this. */
    public static final int MAX_ITEM_ATTRIBUTE = 10;

    /** Total attribute shift capped per stat across the whole wear-set. */
    public static final int MAX_TOTAL_ATTRIBUTE = 20;

    /** Ceilings on additive pool bonuses, per item and per wear-set. */
    public static final int MAX_ITEM_POOL = 100;
    public static final int MAX_TOTAL_POOL = 200;

    public static final GearStatBonus NONE =
            new GearStatBonus(0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

    public final int str;
    public final int dex;
    public final int intel;
    public final int wis;
    public final int con;
    public final int cha;
    public final int lck;
    public final int maxHp;
    public final int maxMana;
    public final int maxMove;

    public GearStatBonus(int str, int dex, int intel, int wis, int con, int cha, int lck, int maxHp, int maxMana,
                         int maxMove) {
        this.str = str;
        this.dex = dex;
        this.intel = intel;
        this.wis = wis;
        this.con = con;
        this.cha = cha;
        this.lck = lck;
        this.maxHp = maxHp;
        this.maxMana = maxMana;
        this.maxMove = maxMove;
    }

    /** Sum every worn piece's apply contributions, clamping per item and total. */
    public static GearStatBonus from(Map<EquipSlot, ObjectTemplate> worn) {
        if (worn == null || worn.isEmpty()) {
            return NONE;
        }
        int str = 0;
        int dex = 0;
        int intel = 0;
        int wis = 0;
        int con = 0;
        int cha = 0;
        int lck = 0;
        int maxHp = 0;
        int maxMana = 0;
        int maxMove = 0;
        for (ObjectTemplate template : worn.values()) {
            if (template == null) {
                continue;
            }
            for (Map.Entry<ItemApply, Integer> apply : template.applies.entrySet()) {
                switch (apply.getKey()) {
                    // Attributes and pools use separate caps: ±10 per item and ±20 total for
                    // attributes, ±100 per item and ±200 total for pools.
                    case STR -> str += clampItemAttribute(apply.getValue());
                    case DEX -> dex += clampItemAttribute(apply.getValue());
                    case INTEL -> intel += clampItemAttribute(apply.getValue());
                    case WIS -> wis += clampItemAttribute(apply.getValue());
                    case CON -> con += clampItemAttribute(apply.getValue());
                    case CHA -> cha += clampItemAttribute(apply.getValue());
                    case LCK -> lck += clampItemAttribute(apply.getValue());
                    case MAX_HP -> maxHp += clampItemPool(apply.getValue());
                    case MAX_MANA -> maxMana += clampItemPool(apply.getValue());
                    case MAX_MOVE -> maxMove += clampItemPool(apply.getValue());
                    default -> {
                    }
                }
            }
        }
        return new GearStatBonus(clampTotalAttribute(str),
                clampTotalAttribute(dex),
                clampTotalAttribute(intel),
                clampTotalAttribute(wis),
                clampTotalAttribute(con),
                clampTotalAttribute(cha),
                clampTotalAttribute(lck),
                clampTotalPool(maxHp),
                clampTotalPool(maxMana),
                clampTotalPool(maxMove));
    }

    /**
     * Apply the attribute shifts to a base stat block for derivation. Every
     * field gear never touches passes through unmodified.
     */
    public Stats shift(Stats base) {
        // Only the shared NONE instance takes this shortcut; an all-zero bonus built by from()
        // still returns a new Stats with equal values.
        if (this == NONE) {
            return base;
        }
        // The arguments follow the Stats constructor's order (strength, intellect, wisdom,
        // dexterity, ...), not this class's field order, so keep them aligned when editing.
        return new Stats(base.strength + str,
                base.intellect + intel,
                base.wisdom + wis,
                base.dexterity + dex,
                base.constitution + con,
                base.charisma + cha,
                base.luck + lck,
                base.speed,
                base.endurance,
                base.accuracy,
                base.perception,
                base.focus,
                base.personality,
                base.will);
    }

    /**
     * Add the pool bonuses onto a derived snapshot's health/mana/move pools;
     * every other field (including the save mods) passes through untouched.
     * The given snapshot is never mutated.
     */
    public DerivedStats applyPools(DerivedStats stats) {
        if (this == NONE) {
            return stats;
        }
        // Only the three pool ceilings change here; gear attack, damage and defense are folded in
        // by GearBonus on the Combatant instead.
        return new DerivedStats(addPool(stats.maxHp, maxHp),
                addPool(stats.maxMana, maxMana),
                addPool(stats.maxMove, maxMove),
                stats.attack,
                stats.damage,
                stats.defense,
                stats.hpRegen,
                stats.manaRegen,
                stats.moveRegen,
                stats.saveMods);
    }

    /**
     * A non-positive ceiling stays as is (gear can't make an absent pool
     * usable); live ceilings floor at 1 so negative wear can't zero a pool.
     */
    private static int addPool(int base, int bonus) {
        if (base <= 0) {
            return base;
        }
        // For example, a base of 50 with a -80 bonus gives 1 rather than -30, and a base of 0
        // stays 0 whatever the bonus is.
        return Math.max(1, base + bonus);
    }

    private static int clampItemAttribute(int value) {
        return Math.max(-MAX_ITEM_ATTRIBUTE, Math.min(MAX_ITEM_ATTRIBUTE, value));
    }

    private static int clampTotalAttribute(int value) {
        return Math.max(-MAX_TOTAL_ATTRIBUTE, Math.min(MAX_TOTAL_ATTRIBUTE, value));
    }

    private static int clampItemPool(int value) {
        return Math.max(-MAX_ITEM_POOL, Math.min(MAX_ITEM_POOL, value));
    }

    private static int clampTotalPool(int value) {
        return Math.max(-MAX_TOTAL_POOL, Math.min(MAX_TOTAL_POOL, value));
    }
}
