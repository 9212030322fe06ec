package com.syvofen.gm.common.character;

/**
 * Pure, stateless combat-progression engine.
 *
 * <p>Pools grow from a per-level base, scaled by the class and role weights,
 * by the offset of the relevant attribute from {@link #ATTRIBUTE_BASELINE},
 * and by the mob multiplier.
 *
 * <p>Effective attributes always include {@link #ATTRIBUTE_BASELINE}, with the
 * race modifier added and the class's prime given a {@link #PRIME_BONUS}.
 */
public final class StatEngine {

    /** A neutral attribute: no bonus and no penalty. */
    public static final int ATTRIBUTE_BASELINE = 13;
    /** Starting bonus on a class's prime attribute. */
    public static final int PRIME_BONUS = 2;

    /** Per-point attribute bonus; ~30% per 10 above, -30% per 10 below baseline. */
    private static final double ATTRIBUTE_FACTOR = 0.03;

    // Base pools: base + perLevel*level, scaled by weight and bonused by attribute.
    private static final double HP_BASE = 20, HP_PER_LEVEL = 10;
    private static final double MANA_BASE = 10, MANA_PER_LEVEL = 8;
    private static final double MOVE_BASE = 30, MOVE_PER_LEVEL = 4;
    private static final double ATTACK_BASE = 2, ATTACK_PER_LEVEL = 1;
    private static final double DAMAGE_BASE = 2, DAMAGE_PER_LEVEL = 0.8;
    private static final double DEFENSE_BASE = 5, DEFENSE_PER_LEVEL = 1;

    // Regeneration: base + perLevel*level, scaled by the relevant attribute (focus->mana, endurance->move, con->hp).
    private static final double REGEN_BASE = 2, REGEN_PER_LEVEL = 0.5;
    private static final double REGEN_FACTOR = 0.05;

    // XP curve: xp = XP_PER_LEVEL*lvl + XP_QUADRATIC*lvl^2, times mob multiplier.
    private static final double XP_PER_LEVEL = 10, XP_QUADRATIC = 5;

    // Gold per kill: scales linearly with level times the mob multiplier.
    private static final double GOLD_PER_LEVEL = 8;

    // Loot tier: climbs one tier per 10 levels.
    private static final int LOOT_LEVELS_PER_TIER = 10;
    /** The highest loot tier. */
    public static final int MAX_LOOT_TIER = 10;

    // XP scaling around mob level. A mob below the killer by more than the flat
    // band pays down toward FLOOR over the under-gap; above the band, up toward
    // CAP over the over-gap.
    private static final int XP_SCALE_FLAT_BAND = 2;
    private static final int XP_SCALE_UNDER_GAP = 8;
    private static final double XP_SCALE_FLOOR = 0.05;
    private static final int XP_SCALE_OVER_GAP = 8;
    private static final double XP_SCALE_OVER_CAP = 1.5;

    /** Common (non-boss) mob: full damage and full XP. */
    public static final double NORMAL = 1.0;
    /** Elite mob: tougher and rewards more XP. */
    public static final double ELITE = 1.5;
    /** Boss mob: boss-tier stats and rewards. */
    public static final double BOSS = 2.5;

    /** Highest level on the XP curve. */
    public static final int MAX_LEVEL = 60;

    /** Kills of a normal mob of the previous level needed to gain a level. */
    private static final int KILLS_PER_LEVEL = 12;

    /** XP required to reach each level, index = level; level 1 starts at 0. */
    private static final long[] XP_THRESHOLDS = buildXpThresholds();

    /**
     * The curve is cumulative, so each level's threshold adds the previous one. For example, level
     * 2 = 12 × xpReward(1) = 12 × 15 = 180, and level 3 = 180 + 12 × 40 = 660.
     */
    private static long[] buildXpThresholds() {
        // Derived from xpReward() so the curve follows the per-kill reward.
        long[] thresholds = new long[MAX_LEVEL + 1];
        // Starts at 2 because levels 0 and 1 both need 0 XP.
        for (int lvl = 2; lvl <= MAX_LEVEL; lvl++) {
            thresholds[lvl] = thresholds[lvl - 1]
                + KILLS_PER_LEVEL * xpReward(lvl - 1, 1);
        }
        return thresholds;
    }

    private StatEngine() {
    }

    /** Derive stats for a character from its own stats, race, class, level and class role, as a normal mob. */
    public static DerivedStats derive(Character character) {
        // Always uses the class's default role and the NORMAL multiplier.
        return derive(character.stats, character.race, character.charClass,
            character.level, Role.forClass(character.charClass), NORMAL);
    }

    /** Derive stats from baseline attributes plus race/class, with an explicit role and mob type. */
    public static DerivedStats derive(Race race, CharClass cls, int level, Role role,
                                      double bossMultiplier) {
        // Uses baseline attributes instead of a character's own stats.
        return derive(effectiveAttributes(race, cls), cls, level, role, bossMultiplier);
    }

    /**
     * Derive stats from a character's own primary stats plus race/class. Race
     * mods and the class prime bonus apply on top of the stats.
     */
    public static DerivedStats derive(Stats stats, Race race, CharClass cls, int level,
                                      Role role, double bossMultiplier) {
        return derive(effectiveAttributes(stats, race, cls), cls, level, role, bossMultiplier);
    }

    private static DerivedStats derive(int[] attrs, CharClass cls, int level, Role role,
                                       double bossMultiplier) {
        // Levels below 1 count as 1. A multiplier that is not positive falls back to NORMAL.
        int lvl = Math.max(1, level);
        double boss = bossMultiplier > 0 ? bossMultiplier : NORMAL;
        // The spell attribute is the higher of Int/Wis.
        int spellAttr = Math.max(attrs[BaseStat.INTEL.ordinal()],
                                 attrs[BaseStat.WIS.ordinal()]);

        // Class coefficients scaled by the role's.
        double hpW = cls.hpWeight() * role.hpWeight();
        // Class and role weights multiply, so a zero class mana weight stays zero under any role.
        double manaW = cls.manaWeight() * role.manaWeight();
        double moveW = cls.moveWeight() * role.moveWeight();
        double atkW = cls.attackWeight() * role.attackWeight();
        double defW = cls.defenseWeight() * role.defenseWeight();

        // Example at level 1 with weight 1.0 and NORMAL: CON 13 gives (20 + 10) × 1.0 = 30 HP, and
        // CON 23 gives 30 × 1.3 = 39.
        int maxHp = pool(HP_BASE, HP_PER_LEVEL, lvl, hpW, attrs[BaseStat.CON.ordinal()], boss);
        // A zero-mana class gets no mana pool.
        int maxMana = manaW > 0 ? pool(MANA_BASE, MANA_PER_LEVEL, lvl, manaW, spellAttr, boss) : 0;
        int maxMove = pool(MOVE_BASE, MOVE_PER_LEVEL, lvl, moveW, attrs[BaseStat.ENDURANCE.ordinal()], boss);
        int attack = pool(ATTACK_BASE, ATTACK_PER_LEVEL, lvl, atkW, attrs[BaseStat.ACCURACY.ordinal()], boss);
        // Damage reuses the attack weight but scales with STR, not accuracy.
        int damage = pool(DAMAGE_BASE, DAMAGE_PER_LEVEL, lvl, atkW, attrs[BaseStat.STR.ordinal()], boss);
        int defense = pool(DEFENSE_BASE, DEFENSE_PER_LEVEL, lvl, defW, attrs[BaseStat.DEX.ordinal()], boss);

        int hpRegen = regen(lvl, attrs[BaseStat.CON.ordinal()]);
        // Mana regen is tied to the pool: a positive weight whose pool rounds to 0 also gets no
        // regen.
        int manaRegen = maxMana > 0 ? regen(lvl, attrs[BaseStat.FOCUS.ordinal()]) : 0;
        int moveRegen = regen(lvl, attrs[BaseStat.ENDURANCE.ordinal()]);
        int[] saveMods = saveMods(attrs, lvl);
        return new DerivedStats(maxHp, maxMana, maxMove, attack, damage, defense, hpRegen, manaRegen, moveRegen,
                saveMods);
    }

    /**
     * Per-axis saving-throw modifier: +1 per 2 points of the axis score above the
     * 13 neutral, plus one more per 5 levels.
     */
    private static int[] saveMods(int[] attrs, int lvl) {
        int[] mods = new int[StatAxis.values().length];
        for (StatAxis axis : StatAxis.values()) {
            // Integer division truncates toward zero. Axis 16 gives +1, axis 14 gives 0, and axis
            // 10 gives -1 rather than -2. Levels add one per full 5, so level 4 adds 0 and level 5
            // adds 1.
            mods[axis.ordinal()] = (axis.score(attrs) - ATTRIBUTE_BASELINE) / 2 + lvl / 5;
        }
        return mods;
    }

    /** Effective attributes: baseline + race modifier + prime bonus. */
    public static int[] effectiveAttributes(Race race, CharClass cls) {
        // attributeMods() returns a copy, so adding the baseline in place leaves Race untouched.
        int[] attrs = race.attributeMods();
        for (int i = 0; i < attrs.length; i++) {
            attrs[i] += ATTRIBUTE_BASELINE;
        }
        return withPrimeBonus(attrs, cls);
    }

    /**
     * Effective attributes with all base stats taken from the character's own
     * {@link Stats}, plus race modifier + prime bonus.
     */
    public static int[] effectiveAttributes(Stats stats, Race race, CharClass cls) {
        // The character's stats replace the baseline rather than adding to it. Stats already
        // default to the baseline.
        int[] attrs = race.attributeMods();
        for (BaseStat stat : BaseStat.values()) {
            attrs[stat.ordinal()] += stat.get(stats);
        }
        return withPrimeBonus(attrs, cls);
    }

    private static int[] withPrimeBonus(int[] attrs, CharClass cls) {
        // Mutates the given array and returns that same array.
        attrs[cls.primeAttribute().ordinal()] += PRIME_BONUS;
        return attrs;
    }

    /** XP gained for killing a mob of the given level and multiplier. */
    public static long xpReward(int mobLevel, double mobMultiplier) {
        int lvl = Math.max(1, mobLevel);
        double mult = mobMultiplier > 0 ? mobMultiplier : NORMAL;
        // Example: a level 10 boss gives (100 + 500) × 2.5 = 1500 XP.
        return Math.round((XP_PER_LEVEL * lvl + XP_QUADRATIC * lvl * lvl) * mult);
    }

    /**
     * Level-relative XP weight. Within {@link #XP_SCALE_FLAT_BAND} of the killer
     * it pays flat; for weaker mobs the weight falls to {@link #XP_SCALE_FLOOR}
     * by {@link #XP_SCALE_UNDER_GAP} levels below; for stronger mobs it climbs
     * to {@link #XP_SCALE_OVER_CAP} by {@link #XP_SCALE_OVER_GAP} levels above.
     * Linear in between.
     */
    public static double xpScale(int killerLevel, int mobLevel) {
        int diff = killerLevel - mobLevel;
        // The band is inclusive: a level 10 killer gets 1.0 for mobs of level 8 through 12.
        if (diff >= -XP_SCALE_FLAT_BAND && diff <= XP_SCALE_FLAT_BAND) {
            return 1.0;
        }
        if (diff > 0) {
            if (diff >= XP_SCALE_UNDER_GAP) {
                return XP_SCALE_FLOOR;
            }
            double t = (diff - XP_SCALE_FLAT_BAND)
                / (double) (XP_SCALE_UNDER_GAP - XP_SCALE_FLAT_BAND);
            // Interpolates from the band edge. A gap of 5 gives t = 0.5, so 1 − 0.5 × 0.95 =
            // 0.525. A gap of 8 or more gives 0.05.
            return 1.0 - t * (1.0 - XP_SCALE_FLOOR);
        }
        // Mob above the killer: up to +50%.
        int over = -diff;
        if (over >= XP_SCALE_OVER_GAP) {
            return XP_SCALE_OVER_CAP;
        }
        double t = (over - XP_SCALE_FLAT_BAND)
            / (double) (XP_SCALE_OVER_GAP - XP_SCALE_FLAT_BAND);
        // A mob 5 above gives t = 0.5, so 1.25. A mob 8 or more above gives 1.5.
        return 1.0 + t * (XP_SCALE_OVER_CAP - 1.0);
    }

    /** The total XP a character needs to have earned to reach a given level (clamped to [1, {@link #MAX_LEVEL}]). */
    public static long xpForLevel(int level) {
        // Levels above MAX_LEVEL get the MAX_LEVEL threshold. Zero or negative levels get 0.
        int lvl = Math.max(1, Math.min(MAX_LEVEL, level));
        return XP_THRESHOLDS[lvl];
    }

    /** Loot tier for a mob of a given level: one tier per level band, +1 for elites and +2 for bosses. */
    public static int lootTier(int mobLevel, double mobMultiplier) {
        int lvl = Math.max(1, mobLevel);
        // Levels 1–10 are tier 1 and 11–20 are tier 2. A level 55 boss is 6 + 2 = 8. Any
        // multiplier above NORMAL but below BOSS counts as elite.
        int tier = 1 + (lvl - 1) / LOOT_LEVELS_PER_TIER;
        if (mobMultiplier >= BOSS) {
            tier += 2;
        } else if (mobMultiplier > NORMAL) {
            tier += 1;
        }
        return Math.min(MAX_LOOT_TIER, tier);
    }

    /** Gold dropped for killing a mob of the given level and multiplier. */
    public static long lootGold(int mobLevel, double mobMultiplier) {
        int lvl = Math.max(1, mobLevel);
        double mult = mobMultiplier > 0 ? mobMultiplier : NORMAL;
        // Example: a level 10 elite drops 8 × 10 × 1.5 = 120 gold.
        return Math.round(GOLD_PER_LEVEL * lvl * mult);
    }

    /**
     * XP lost on death: {@code pct} of the XP earned <em>this level</em>
     * (total minus the level threshold, never negative).
     */
    public static long deathXpLoss(long xp, int level, double pct) {
        // XP below the current level's threshold costs nothing. For example, 1000 XP at level 3
        // (threshold 660) with pct 0.1 loses 34.
        long intoLevel = Math.max(0, xp - xpForLevel(level));
        return Math.round(intoLevel * pct);
    }

    /** A single growing pool: (base + perLevel*level) scaled by weight, the attribute and the multiplier. */
    private static int pool(double base, double perLevel, int level, double weight,
                            int attribute, double bossMultiplier) {
        double value = (base + perLevel * level) * weight * attributeBonus(attribute) * bossMultiplier;
        // Results that would be negative are floored at 0 rather than going below zero.
        return Math.max(0, (int) Math.round(value));
    }

    private static int regen(int level, int attribute) {
        // Example at level 1: attribute 13 gives 2.5, which rounds to 3. Attribute 23 gives 3.75,
        // which rounds to 4.
        double value = (REGEN_BASE + REGEN_PER_LEVEL * level) * (1.0 + REGEN_FACTOR * (attribute - ATTRIBUTE_BASELINE));
        return Math.max(0, (int) Math.round(value));
    }

    /** 1.0 at the neutral baseline, rising/falling {@link #ATTRIBUTE_FACTOR} per point above/below. */
    private static double attributeBonus(int attribute) {
        // Attribute 23 gives 1.3 and attribute 3 gives 0.7. The bonus reaches 0 or below at
        // attribute -21 or lower.
        return 1.0 + ATTRIBUTE_FACTOR * (attribute - ATTRIBUTE_BASELINE);
    }
}
