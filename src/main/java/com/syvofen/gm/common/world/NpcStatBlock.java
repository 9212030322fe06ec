package com.syvofen.gm.common.world;

import com.syvofen.gm.common.character.DerivedStats;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Composed combat stats for one spawned NPC: the {@link NpcSpec}-derived stats combined with the template's authored
 * combat data (damage modifiers, damage-taken percentages, behaviour flags, languages).
 */
public final class NpcStatBlock {

    public final DerivedStats derived;
    /** Damage-type multipliers authored on the template. Empty when the template has none. */
    public final Map<DamageType, DamageModifier> damageModifiers;
    /** Authored whole-percent damage-taken values, one per {@link DamageType}. Consulted before
     *  {@link #damageModifiers} by {@link #damageMultiplierFor}. Empty when the template has none. */
    public final Map<DamageType, Integer> damageTakenPct;
    public final EnumSet<NpcBehavior> behaviors;
    public final EnumSet<Language> speaks;
    public final EnumSet<Language> speaking;

    public NpcStatBlock(DerivedStats derived, Map<DamageType, DamageModifier> damageModifiers,
            Map<DamageType, Integer> damageTakenPct, EnumSet<NpcBehavior> behaviors,
            EnumSet<Language> speaks, EnumSet<Language> speaking) {
        this.derived = derived;
        this.damageModifiers = damageModifiers;
        this.damageTakenPct = damageTakenPct;
        this.behaviors = behaviors;
        this.speaks = speaks;
        this.speaking = speaking;
    }

    /** Compose the combat block for a template spawned at {@code spec}, copying the template's collections. */
    public static NpcStatBlock of(NpcTemplate template, NpcSpec spec) {
        DerivedStats derived = spec.derive();
        // The copies decouple this block from the template, so later template edits do not reach a
        // spawned NPC and changes here do not reach the template. Null collections become empty
        // ones, so lookups need no null checks.
        Map<DamageType, DamageModifier> mods = template.damageModifiers == null || template.damageModifiers.isEmpty()
                ? new EnumMap<>(DamageType.class) : new EnumMap<>(template.damageModifiers);
        Map<DamageType, Integer> pct = template.damageTakenPct == null || template.damageTakenPct.isEmpty()
                ? new EnumMap<>(DamageType.class) : new EnumMap<>(template.damageTakenPct);
        EnumSet<NpcBehavior> behaviors = template.behaviors == null
                ? EnumSet.noneOf(NpcBehavior.class) : EnumSet.copyOf(template.behaviors);
        // The isEmpty check is needed because EnumSet.copyOf throws on an empty collection that is
        // not itself an EnumSet.
        EnumSet<Language> speaks = template.speaks == null || template.speaks.isEmpty()
                ? EnumSet.noneOf(Language.class) : EnumSet.copyOf(template.speaks);
        EnumSet<Language> speaking = template.speaking == null || template.speaking.isEmpty()
                ? EnumSet.noneOf(Language.class) : EnumSet.copyOf(template.speaking);
        return new NpcStatBlock(derived, mods, pct, behaviors, speaks, speaking);
    }

    /** Authored modifier for a damage type, or null when none is set. */
    public DamageModifier modifierFor(DamageType type) {
        return damageModifiers.get(type);
    }

    /**
     * The damage multiplier for a {@link DamageType}. A {@link #damageTakenPct} entry takes priority and converts via
     * {@code 1 + pct/100}; otherwise the {@link #damageModifiers} entry applies; an untouched type is {@code 1.0}.
     */
    public double damageMultiplierFor(DamageType type) {
        // Precedence is per type. A type with only a legacy entry still uses it even when other
        // types have percentages.
        Integer pct = damageTakenPct.get(type);
        // Dividing by 100.0 forces floating-point division; pct / 100 would give 0 for -25.
        // Example: -25 gives 0.75 and 50 gives 1.5.
        if (pct != null) return 1.0 + pct / 100.0;
        DamageModifier legacy = damageModifiers.get(type);
        return legacy != null ? legacy.multiplier() : 1.0;
    }
}
