package com.syvofen.gm.common.world;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

/** Shared stat-block helpers for the resist/immune/suscept shield masks. */
public final class DamageModifiers {

    private DamageModifiers() {}

    /**
     * Collapse the three shield bitmasks into one modifier per represented
     * damage type. If a bit lands in more than one mask, the stronger verdict
     * wins: immune beats resist beats suscept.
     */
    public static Map<DamageType, DamageModifier> merge(long resist, long immune, long suscept) {
        // stronger() decides each clash, so the call order does not change the result. FIRE set in
        // both resist and immune ends as IMMUNE. Zero masks give an empty map.
        var out = new EnumMap<DamageType, DamageModifier>(DamageType.class);
        apply(out, DamageType.decode(suscept), DamageModifier.SUSCEPT);
        apply(out, DamageType.decode(resist), DamageModifier.RESIST);
        apply(out, DamageType.decode(immune), DamageModifier.IMMUNE);
        return out;
    }

    private static void apply(Map<DamageType, DamageModifier> out, Set<DamageType> types, DamageModifier modifier) {
        for (var t : types) out.merge(t, modifier, DamageModifier::stronger);
    }
}
