package com.syvofen.gm.common.world;

import com.syvofen.gm.common.character.CharClass;
import com.syvofen.gm.common.character.DerivedStats;
import com.syvofen.gm.common.character.Race;
import com.syvofen.gm.common.character.Role;
import com.syvofen.gm.common.character.StatEngine;
import com.syvofen.gm.common.character.Stats;

/**
 * Per-instance NPC composition: race, class, level, role and a boss multiplier,
 * from which every stat is derived by {@link StatEngine}.
 *
 * <p>By default race and class are derived deterministically from a hash of the
 * NPC's slug; a template's {@link NpcStatOverride} can pin any of them.
 */
public class NpcSpec {

    public Race race = Race.HUMAN;
    public CharClass charClass = CharClass.WARRIOR;
    public int level = 1;
    public Role role = Role.MELEE;
    public double bossMultiplier = 1.0;

    public NpcSpec() {}

    public NpcSpec(Race race, CharClass charClass, int level, Role role, double bossMultiplier) {
        this.race = race;
        this.charClass = charClass;
        this.level = level;
        this.role = role;
        this.bossMultiplier = bossMultiplier;
    }

    public static NpcSpec normal(Race race, CharClass charClass, int level, Role role) {
        return new NpcSpec(race, charClass, level, role, 1.0);
    }

    /**
     * Compose an NPC for a mobile ({@code "M"}) reset by deferring to
     * {@link #forSlug}. Any other or incomplete reset yields {@code null}.
     */
    public static NpcSpec fromReset(SpawnDirective reset, int level) {
        // The command match is exact and case-sensitive.
        if (reset == null || !"M".equals(reset.command) || reset.mobSlug == null) return null;
        return forSlug(reset.mobSlug, level);
    }

    /** Derive a spec from the hash of {@code slug} (0 for a null slug). */
    public static NpcSpec forSlug(String slug, int level) {
        int id = Math.abs(slug != null ? slug.hashCode() : 0);
        return forId(id, level);
    }

    /**
     * Shared derivation shape: {@code id} picks the race directly and the class
     * from {@code id / 7}, so the two vary independently; the role follows the class.
     */
    public static NpcSpec forId(int id, int level) {
        Race[] races = Race.values();
        CharClass[] classes = CharClass.values();
        // floorMod keeps both indices in range even for a negative id. Example: id 15 picks race
        // index 15 mod races.length and class index (15 / 7 = 2) mod classes.length.
        Race race = races[Math.floorMod(id, races.length)];
        CharClass cc = classes[Math.floorMod(id / 7, classes.length)];
        return normal(race, cc, level, Role.forClass(cc));
    }

    public static NpcSpec forTemplate(NpcTemplate template, String slug, int level) {
        NpcSpec base = forSlug(slug, level);
        NpcStatOverride override = template != null ? template.statOverride : null;
        // The override has no level, so the level argument always applies.
        if (override == null) return base;

        Race race = override.race != null ? override.race : base.race;
        CharClass charClass = override.charClass != null ? override.charClass : base.charClass;
        Role role = override.role != null ? override.role : base.role;
        double bossMultiplier = override.bossMultiplier != null
                ? override.bossMultiplier : base.bossMultiplier;
        return new NpcSpec(race, charClass, level, role, bossMultiplier);
    }

    /**
     * The template's positive level if set, otherwise a level derived from the
     * slug hash; always clamped to 1..60.
     */
    public static int levelFor(NpcTemplate template, String slug) {
        // Template levels above 60 clamp to 60. Zero or a negative level falls through to the slug
        // hash.
        if (template != null && template.level > 0) return clampLevel(template.level);
        // Example: a hash of 13 gives level 1 + 13 % 8 = 6.
        int h = Math.abs(slug != null ? slug.hashCode() : 0);
        // Spread across levels 1..8 instead of a flat 1.
        return clampLevel(1 + (h % 8));
    }

    private static int clampLevel(int level) {
        return Math.max(1, Math.min(level, 60));
    }

    public DerivedStats derive() {
        return StatEngine.derive(race, charClass, level, role, bossMultiplier);
    }

    public DerivedStats derive(Stats baseStats) {
        return StatEngine.derive(baseStats, race, charClass, level, role, bossMultiplier);
    }

    public boolean isBoss() {
        // The comparison is strict, so a multiplier of exactly 1.0 or below is not a boss.
        return bossMultiplier > 1.0;
    }

    public long xpReward() {
        return StatEngine.xpReward(level, bossMultiplier);
    }

    public int lootTier() {
        return StatEngine.lootTier(level, bossMultiplier);
    }

    public long lootGold() {
        return StatEngine.lootGold(level, bossMultiplier);
    }
}
