package com.syvofen.gm.common.combat;

import com.syvofen.gm.common.character.EquipSlot;
import com.syvofen.gm.common.world.ItemApply;
import com.syvofen.gm.common.world.ItemKind;
import com.syvofen.gm.common.world.ItemValues;
import com.syvofen.gm.common.world.ObjectTemplate;

import java.util.Map;

/**
 * Combat-facing bonuses lifted together from one wear-set: every worn piece's
 * HITROLL apply contributes to {@code attack}, DAMROLL to {@code damage}, and
 * ARMOR_CLASS to {@code defense}. Worn ARMOR adds its base armor (or a
 * cost-derived value when authored with zero) to {@code defense}, and a WEAPON
 * in the WIELD slot adds its average damage (or a cost-derived value when
 * authored with zero dice) to {@code damage}.
 *
 * <p>Each item contributes at most ±{@link #MAX_ITEM_CONTRIBUTION} per stat,
 * and the final per-stat totals are clamped to {@link #MAX_TOTAL_ATTACK} /
 * {@link #MAX_TOTAL_DAMAGE} / {@link #MAX_TOTAL_DEFENSE}.
 */
public final class GearBonus {
    /** No item contributes more than this many points to a single combat stat. */
    public static final int MAX_ITEM_CONTRIBUTION = 50;

    /** Ceiling on attack coming from gear. */
    public static final int MAX_TOTAL_ATTACK = 100;

    /** Ceiling on damage stats coming from gear. Mirrors {@link #MAX_TOTAL_ATTACK}. */
    public static final int MAX_TOTAL_DAMAGE = 100;

    /** Ceiling on defense stats coming from gear. */
    public static final int MAX_TOTAL_DEFENSE = 100;

    /** Floor of any cost-derived damage or defense value. */
    public static final int DERIVED_MIN = 2;

    /** Derived damage of a zero-dice weapon = weapon cost / this. */
    public static final int DERIVED_DAMAGE_COST_DIVISOR = 150;

    /** Derived defense of a zero-baseArmor armor = armor cost / this. */
    public static final int DERIVED_DEFENSE_COST_DIVISOR = 1500;

    public static final GearBonus NONE = new GearBonus(0, 0, 0);

    public final int attack;
    public final int damage;
    public final int defense;

    public GearBonus(int attack, int damage, int defense) {
        this.attack = attack;
        this.damage = damage;
        this.defense = defense;
    }

    /** Sum every worn piece's contribution, clamping per item and total. */
    public static GearBonus from(Map<EquipSlot, ObjectTemplate> worn) {
        if (worn == null || worn.isEmpty()) {
            return NONE;
        }
        int attack = 0;
        int damage = 0;
        int defense = 0;
        for (Map.Entry<EquipSlot, ObjectTemplate> entry : worn.entrySet()) {
            ObjectTemplate template = entry.getValue();
            if (template == null) {
                continue;
            }
            for (Map.Entry<ItemApply, Integer> apply : template.applies.entrySet()) {
                switch (apply.getKey()) {
                    // The per-item cap is applied to each apply before adding, then the sum is
                    // capped again at the end.
                    case HITROLL -> attack += clampItem(apply.getValue());
                    case DAMROLL -> damage += clampItem(apply.getValue());
                    // AC_APPLY is descending AC: a negative apply is the
                    // bonus, a positive apply is a penalty.
                    case ARMOR_CLASS -> defense += clampItem(-apply.getValue());
                    default -> {} // other applies never move combat stats
                }
            }
            // Armor with zero baseArmor derives its defense from cost; either
            // way the contribution goes through the per-item cap.
            if (template.kind == ItemKind.ARMOR) {
                // A value stored as anything other than an Integer reads as 0 and takes the
                // cost-derived path.
                int baseArmor = intValue(template.values.get("baseArmor"));
                defense += clampItem(isZeroBaseArmor(template) ? derivedDefense(template) : baseArmor);
            }
            // Only a weapon in the WIELD slot adds damage from its dice; a weapon worn in any
            // other slot contributes only through its applies.
            if (template.kind == ItemKind.WEAPON && entry.getKey() == EquipSlot.WIELD) {
                int minDamage = intValue(template.values.get("minDamage"));
                int maxDamage = intValue(template.values.get("maxDamage"));
                // Flat-stat analogue of the weapon's damage range.
                int diceAverage = Math.round((minDamage + maxDamage) / 2.0f);
                damage += clampItem(isZeroDiceWeapon(template) ? derivedDamage(template) : diceAverage);
            }
        }
        return new GearBonus(clampTotal(attack, MAX_TOTAL_ATTACK),
                clampTotal(damage, MAX_TOTAL_DAMAGE),
                clampTotal(defense, MAX_TOTAL_DEFENSE));
    }

    /** A weapon authored with zero dice has derived damage. */
    public static boolean isZeroDiceWeapon(ObjectTemplate template) {
        return template != null && template.kind == ItemKind.WEAPON
                && intValue(template.values.get("minDamage")) == 0
                && intValue(template.values.get("maxDamage")) == 0;
    }

    /**
     * An armor authored with zero baseArmor has derived defense, by the same
     * two-gate shape as {@link #isZeroDiceWeapon}.
     */
    public static boolean isZeroBaseArmor(ObjectTemplate template) {
        return template != null && template.kind == ItemKind.ARMOR
                && intValue(template.values.get("baseArmor")) == 0;
    }

    public static int derivedDamage(ObjectTemplate template) {
        return derivedFromCost(template, DERIVED_DAMAGE_COST_DIVISOR);
    }

    public static int derivedDefense(ObjectTemplate template) {
        return derivedFromCost(template, DERIVED_DEFENSE_COST_DIVISOR);
    }

    private static int derivedFromCost(ObjectTemplate template, int costDivisor) {
        int cost = ItemValues.cost(template);
        // For example, a weapon costing 3000 derives 20 damage, and an armor costing 4500 derives
        // 3 defense. A cost of 100 gives 1 from the division, which the floor lifts to 2.
        return Math.max(DERIVED_MIN, Math.round((float) cost / costDivisor));
    }

    private static int intValue(Object value) {
        return value instanceof Integer i ? i : 0;
    }

    private static int clampItem(int value) {
        return Math.max(-MAX_ITEM_CONTRIBUTION, Math.min(MAX_ITEM_CONTRIBUTION, value));
    }

    private static int clampTotal(int value, int max) {
        return Math.max(-max, Math.min(max, value));
    }
}
