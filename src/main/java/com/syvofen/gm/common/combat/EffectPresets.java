package com.syvofen.gm.common.combat;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Predefined duration effects, built as {@link ActiveEffect} instances by id.
 */
public final class EffectPresets {

    /**
     * Preset ids are looked up case-sensitively, so callers must pass these exact strings.
     */
    public static final String SCORCH = "scorch";
    public static final String WEAKEN = "weaken";
    public static final String ENRAGE = "enrage";
    public static final String POISON = "poison";

    private static final Map<String, Preset> BY_ID = buildPresets();

    private EffectPresets() {
    }

    /**
     * Build an effect for {@code id} starting now and lasting
     * {@code seconds} real-time seconds (at least one), or null when
     * {@code id} is not a known preset.
     */
    public static ActiveEffect create(String id, long nowMillis, int seconds) {
        Preset p = id == null ? null : BY_ID.get(id);
        if (p == null) {
            return null;
        }
        // A seconds value of zero or less becomes 1. The 1000L keeps the multiply in long
        // arithmetic. For example, nowMillis 10_000 with 5 seconds expires at 15_000.
        long expiresAt = nowMillis + Math.max(1, seconds) * 1000L;
        return new ActiveEffect(p.id, p.name, expiresAt,
                p.attackDelta, p.defenseDelta, p.damageDelta, p.hpPerRound, p.beneficial);
    }

    public static boolean isKnown(String id) {
        return id != null && BY_ID.containsKey(id);
    }

    private static Map<String, Preset> buildPresets() {
        Map<String, Preset> m = new LinkedHashMap<>();
        // Scorched: brittle defense; a small residual burn.
        add(m, new Preset(SCORCH, "Scorched", 0, -4, 0, -3, false));
        // Weakened: attack and defense drop.
        add(m, new Preset(WEAKEN, "Weakened", -4, -4, 0, 0, false));
        // Enraged: hit harder, guard down.
        add(m, new Preset(ENRAGE, "Enraged", 6, -3, 4, 0, true));
        // Poisoned: damage over time with no stat swing.
        add(m, new Preset(POISON, "Poisoned", 0, 0, 0, -2, false));
        return m;
    }

    private static void add(Map<String, Preset> m, Preset p) {
        m.put(p.id, p);
    }

    private static final class Preset {
        final String id;
        final String name;
        final int attackDelta;
        final int defenseDelta;
        final int damageDelta;
        final int hpPerRound;
        final boolean beneficial;

        Preset(String id, String name, int attackDelta, int defenseDelta,
               int damageDelta, int hpPerRound, boolean beneficial) {
            this.id = id;
            this.name = name;
            this.attackDelta = attackDelta;
            this.defenseDelta = defenseDelta;
            this.damageDelta = damageDelta;
            this.hpPerRound = hpPerRound;
            this.beneficial = beneficial;
        }
    }
}
