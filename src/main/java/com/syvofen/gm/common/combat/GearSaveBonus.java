package com.syvofen.gm.common.combat;

import com.syvofen.gm.common.character.DerivedStats;
import com.syvofen.gm.common.character.EquipSlot;
import com.syvofen.gm.common.character.StatAxis;
import com.syvofen.gm.common.world.ItemApply;
import com.syvofen.gm.common.world.ObjectTemplate;

import java.util.Map;

/**
 * Saving-throw modifiers lifted from one wear-set. Save applies are
 * descending, so a negative {@code SAVE_*} apply improves that save; the
 * bonus is the inverted apply, clamped per item at ±10 and per axis at ±20.
 * Folds into the derived save mods, never into stored DerivedStats — same
 * discipline as GearStatBonus.
 */
public final class GearSaveBonus {

    /**
     * Every from() call over a null or empty wear-set returns this same instance, which lets
     * applySaves skip the copy.
     */
    public static final GearSaveBonus NONE = new GearSaveBonus(new int[StatAxis.values().length]);

    public final int[] saveMods;

    private GearSaveBonus(int[] saveMods) {
        this.saveMods = saveMods;
    }

    /** Sum every worn piece's save applies, clamping per item and total. */
    public static GearSaveBonus from(Map<EquipSlot, ObjectTemplate> worn) {
        if (worn == null || worn.isEmpty()) {
            return NONE;
        }
        int[] totals = new int[StatAxis.values().length];
        for (ObjectTemplate template : worn.values()) {
            if (template == null) {
                continue;
            }
            for (Map.Entry<ItemApply, Integer> apply : template.applies.entrySet()) {
                // SAVE_POISON and SAVE_BREATH both land on FORCE, so they share that axis's ±20
                // total.
                StatAxis axis = axisFor(apply.getKey());
                if (axis == null) {
                    continue;
                }
                // Save applies are descending: an apply of -15 inverts to 15, and the per-item
                // clamp cuts it to 10.
                int inverted = -apply.getValue();
                totals[axis.ordinal()] += clampItem(inverted);
            }
        }
        for (int i = 0; i < totals.length; i++) {
            totals[i] = clampTotal(totals[i]);
        }
        return new GearSaveBonus(totals);
    }

    /**
     * Apply worn-gear save shifts onto a derived snapshot's save mods; every
     * other field passes through untouched. The given snapshot is never
     * mutated.
     */
    public DerivedStats applySaves(DerivedStats stats) {
        // A wear-set with no save applies still gets a new all-zero instance, so this shortcut
        // only catches the shared NONE.
        if (this == NONE) {
            return stats;
        }
        int[] merged = new int[saveMods.length];
        for (int i = 0; i < merged.length; i++) {
            // This relies on the snapshot's saveMods having at least one slot per StatAxis, in
            // ordinal order.
            merged[i] = stats.saveMods[i] + saveMods[i];
        }
        return new DerivedStats(stats.maxHp, stats.maxMana, stats.maxMove,
                stats.attack, stats.damage, stats.defense,
                stats.hpRegen, stats.manaRegen, stats.moveRegen, merged);
    }

    /**
     * The axis whose derived mod a given save apply shifts. A non-save apply
     * resolves to null and is ignored.
     */
    private static StatAxis axisFor(ItemApply apply) {
        return switch (apply) {
            case SAVE_POISON, SAVE_BREATH -> StatAxis.FORCE;
            case SAVE_PARALYSIS -> StatAxis.ATHLETICS;
            case SAVE_ROD -> StatAxis.PRECISION;
            case SAVE_SPELL -> StatAxis.FATE;
            default -> null;
        };
    }

    private static int clampItem(int value) {
        return Math.max(-10, Math.min(10, value));
    }

    private static int clampTotal(int value) {
        return Math.max(-20, Math.min(20, value));
    }
}
