package com.syvofen.gm.common.world;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A flavor-loot table: a tier-banded pool of existing weapons and armor that a
 * death draws occasional drops from.
 *
 * <ul>
 *   <li>Eligible templates are sorted weakest to strongest by power score, then
 *       cost, and split into ten equal positional bands, one per tier.</li>
 *   <li>A roll makes 2 attempts for an ordinary victim, 3 for a multiplier
 *       above 1, and 4 for a multiplier of 2.5 or more.</li>
 *   <li>Each attempt drops with probability {@code DROP_CHANCE}, and a drop
 *       comes from the band one tier above with probability
 *       {@code ABOVE_TIER_CHANCE}, when such a band exists.</li>
 * </ul>
 */
public final class LootTable {

    private static final int TIERS = 10;

    /** Per-attempt drop probability. */
    private static final double DROP_CHANCE = 0.5;

    /** Chance a drop is taken from the next tier's band. */
    private static final double ABOVE_TIER_CHANCE = 0.15;

    /**
     * Roll sizes: ordinary victim, elite (&gt;1×), boss (&gt;=2.5×).
     */
    private static final int NORMAL_ROLL_ATTEMPTS = 2;
    private static final int ELITE_ROLL_ATTEMPTS = 3;
    private static final int BOSS_ROLL_ATTEMPTS = 4;

    /** Per-tier slug bands, index 0 = tier 1 … index 9 = tier 10. */
    private final List<List<String>> bands;

    private LootTable(List<List<String>> bands) {
        this.bands = bands;
    }

    /** The slug band of a tier (clamped to 1–10). */
    List<String> band(int tier) {
        int clamped = Math.max(1, Math.min(TIERS, tier));
        // Tier 0 or below reads as tier 1; tier 15 reads as tier 10.
        return bands.get(clamped - 1);
    }

    /**
     * Builds the banded table from a slug→template pool. Only weapons and armor
     * that carry the take wear flag and not the inventory extra flag qualify.
     * The sorted pool is split into {@link #TIERS} equal positional slices.
     *
     * @param pool slug → template, may be null
     * @return the banded table
     */
    public static LootTable from(Map<String, ObjectTemplate> pool) {
        List<Scored> scored = new ArrayList<>();
        if (pool != null) {
            for (Map.Entry<String, ObjectTemplate> entry : pool.entrySet()) {
                ObjectTemplate template = entry.getValue();
                if (!eligible(template)) {
                    continue;
                }
                scored.add(new Scored(entry.getKey(), powerScore(template), ItemValues.cost(template)));
            }
        }
        // List.sort is stable, so templates tied on both power and cost keep the pool's entry
        // iteration order. That order decides which band they land in.
        scored.sort(Comparator.comparingInt((Scored s) -> s.power).thenComparingInt(s -> s.cost));

        List<List<String>> bands = new ArrayList<>(TIERS);
        for (int i = 0; i < TIERS; i++) {
            bands.add(new ArrayList<>());
        }
        int total = scored.size();
        for (int i = 0; i < total; i++) {
            // Equal positional split across the ascending-sorted pool.
            int bandIndex = Math.min(TIERS - 1, i * TIERS / total);
            bands.get(bandIndex).add(scored.get(i).slug);
        }
        return new LootTable(bands);
    }

    /**
     * Rolls the flavor drops for one death. Each attempt drops with probability
     * {@link #DROP_CHANCE}, from the victim's band or, with probability
     * {@link #ABOVE_TIER_CHANCE}, the band above. Duplicates are possible.
     *
     * @param tier           the victim's tier
     * @param bossMultiplier the multiplier that sets the number of attempts
     * @param rng            the random source
     * @return the dropped slugs, possibly empty
     */
    public List<String> roll(int tier, double bossMultiplier, Random rng) {
        int clampedTier = Math.max(1, Math.min(TIERS, tier));
        int attempts = attemptsFor(bossMultiplier);
        List<String> drops = new ArrayList<>();
        for (int i = 0; i < attempts; i++) {
            // Random draws happen in a fixed order per attempt: the drop test, then the above-tier
            // test, then the pick. A seeded Random reproduces a roll only if this order stays the
            // same.
            if (rng.nextDouble() >= DROP_CHANCE) {
                continue;
            }
            int bandIndex = clampedTier - 1;
            if (rng.nextDouble() < ABOVE_TIER_CHANCE) {
                // At tier 10 there is no band above, so a successful above-tier draw stays in band
                // 10.
                bandIndex = Math.min(TIERS - 1, bandIndex + 1);
            }
            List<String> band = bands.get(bandIndex);
            // An empty band costs the attempt; there is no fallback to a neighboring band.
            if (band.isEmpty()) {
                continue;
            }
            drops.add(band.get(rng.nextInt(band.size())));
        }
        return drops;
    }

    /** Number of attempts for a multiplier (elite = 3, boss = 4). */
    private static int attemptsFor(double bossMultiplier) {
        // Thresholds: 2.5 or more gives 4, above 1.0 gives 3 (1.01 counts), and 1.0 or less gives
        // 2. NaN fails both tests and gives 2.
        if (bossMultiplier >= 2.5) {
            return BOSS_ROLL_ATTEMPTS;
        }
        if (bossMultiplier > 1.0) {
            return ELITE_ROLL_ATTEMPTS;
        }
        return NORMAL_ROLL_ATTEMPTS;
    }

    /** A takeable weapon or armor without the inventory flag. */
    private static boolean eligible(ObjectTemplate template) {
        if (template == null || (template.kind != ItemKind.WEAPON && template.kind != ItemKind.ARMOR)) {
            return false;
        }
        if (template.extraFlags != null && template.extraFlags.contains(ItemExtraFlag.INVENTORY)) {
            return false;
        }
        // A null wear-flag set makes the template ineligible.
        return template.wearFlags != null && template.wearFlags.contains(ItemWearFlag.TAKE);
    }

    /**
     * A power scalar for ordering: the rounded mean of {@code minDamage} and
     * {@code maxDamage} for a weapon, {@code baseArmor} for armor; otherwise
     * the cost.
     */
    private static int powerScore(ObjectTemplate template) {
        if (template.kind == ItemKind.WEAPON) {
            Integer min = intValue(template, "minDamage");
            Integer max = intValue(template, "maxDamage");
            if (min != null && max != null) {
                // The float mean rounds half up: min 3 and max 6 give 4.5, which becomes 5.
                return Math.round((min + max) / 2.0f);
            }
        } else if (template.kind == ItemKind.ARMOR) {
            Integer base = intValue(template, "baseArmor");
            if (base != null) {
                return base;
            }
        }
        // This also covers a weapon or armor whose damage or armor values are missing or not
        // Integer.
        return ItemValues.cost(template);
    }

    private static Integer intValue(ObjectTemplate template, String field) {
        Object value = template.values.get(field);
        // Only an Integer counts. A Long or Double stored under the field falls back to cost.
        return value instanceof Integer n ? n : null;
    }

    private static final class Scored {
        final String slug;
        final int power;
        final int cost;

        Scored(String slug, int power, int cost) {
            this.slug = slug;
            this.power = power;
            this.cost = cost;
        }
    }
}
