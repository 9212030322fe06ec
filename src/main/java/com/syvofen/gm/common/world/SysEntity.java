package com.syvofen.gm.common.world;

import java.util.Locale;

/**
 * The seeded entities of the reserved system area ({@code sys}). One constant
 * per entity; each carries its {@link Kind}, its legacy constant id
 * ({@code MOB_*}/{@code OBJ_*}), and the stable {@link #key()} that names it.
 * <p>
 * The legacy numeric ids are unique per {@link Kind} only — a {@code mob}
 * constant and an {@code obj} constant may reuse the same number.
 */
public enum SysEntity {

    // -------------------------------------------------------------------------
    // MOB_*
    // -------------------------------------------------------------------------

    MOB_ANIMATED_CORPSE(Kind.MOB, 5),
    MOB_POLY_WOLF(Kind.MOB, 10),
    MOB_POLY_MIST(Kind.MOB, 11),
    MOB_POLY_BAT(Kind.MOB, 12),
    MOB_POLY_HAWK(Kind.MOB, 13),
    MOB_POLY_CAT(Kind.MOB, 14),
    MOB_POLY_DOVE(Kind.MOB, 15),
    MOB_POLY_FISH(Kind.MOB, 16),
    MOB_DEITY(Kind.MOB, 17),

    MOB_VAMPIRE(Kind.MOB, 80),
    MOB_SKELETON(Kind.MOB, 81),
    MOB_ZOMBIE(Kind.MOB, 82),

    MOB_FIRE_ELEMENTAL(Kind.MOB, 85),
    MOB_WATER_ELEMENTAL(Kind.MOB, 86),
    MOB_AIR_ELEMENTAL(Kind.MOB, 87),
    MOB_EARTH_ELEMENTAL(Kind.MOB, 88),

    /**
     * Ids must stay unique within a kind only. A second MOB with an existing mob id would silently
     * replace the first in the mob lookup.
     */
    MOB_CITYGUARD(Kind.MOB, 3060),

    // -------------------------------------------------------------------------
    // OBJ_*
    // -------------------------------------------------------------------------

    OBJ_MONEY_ONE(Kind.OBJ, 2),
    OBJ_MONEY_SOME(Kind.OBJ, 3),

    /**
     * Reuses 10, like MOB_POLY_WOLF. This is allowed because lookups are split by Kind.
     */
    OBJ_CORPSE_NPC(Kind.OBJ, 10),
    OBJ_CORPSE_PC(Kind.OBJ, 11),

    OBJ_SEVERED_HEAD(Kind.OBJ, 12),
    OBJ_TORN_HEART(Kind.OBJ, 13),
    OBJ_SLICED_ARM(Kind.OBJ, 14),
    OBJ_SLICED_LEG(Kind.OBJ, 15),
    OBJ_SPILLED_GUTS(Kind.OBJ, 16),
    OBJ_BLOOD(Kind.OBJ, 17),
    OBJ_BLOODSTAIN(Kind.OBJ, 18),
    OBJ_SCRAPS(Kind.OBJ, 19),

    OBJ_MUSHROOM(Kind.OBJ, 20),
    OBJ_LIGHT_BALL(Kind.OBJ, 21),
    OBJ_SPRING(Kind.OBJ, 22),
    OBJ_SKIN(Kind.OBJ, 23),
    OBJ_SLICE(Kind.OBJ, 24),
    OBJ_SHOPPING_BAG(Kind.OBJ, 25),
    OBJ_BLOODLET(Kind.OBJ, 26),

    OBJ_FIRE(Kind.OBJ, 30),
    OBJ_TRAP(Kind.OBJ, 31),
    OBJ_PORTAL(Kind.OBJ, 32),
    OBJ_BLACK_POWDER(Kind.OBJ, 33),
    OBJ_SCROLL_SCRIBING(Kind.OBJ, 34),
    OBJ_FLASK_BREWING(Kind.OBJ, 35),
    OBJ_NOTE(Kind.OBJ, 36),

    OBJ_DEITY(Kind.OBJ, 64),

    /**
     * Ids in this group are sparse (10309 and 10314 are unused), so do not infer one from its
     * neighbours.
     */
    OBJ_SCHOOL_VEST(Kind.OBJ, 10308),
    OBJ_SCHOOL_SHIELD(Kind.OBJ, 10310),
    OBJ_SCHOOL_BANNER(Kind.OBJ, 10311),
    OBJ_SCHOOL_DAGGER(Kind.OBJ, 10312),
    OBJ_SCHOOL_SWORD(Kind.OBJ, 10313),
    OBJ_SCHOOL_MACE(Kind.OBJ, 10315),
    ;

    /** Which constant family an entity belongs to. */
    public enum Kind {
        MOB,
        OBJ
    }

    private final Kind kind;
    private final int legacyId;

    SysEntity(Kind kind, int legacyId) {
        this.kind = kind;
        this.legacyId = legacyId;
    }

    public Kind kind() {
        return kind;
    }

    public int legacyId() {
        return legacyId;
    }

    /**
     * Stable key — the enum name lowercased.
     */
    public String key() {
        // The key comes from the constant name, so renaming a constant changes its key and slug.
        // For example, OBJ_SCHOOL_VEST gives obj_school_vest. Locale.ROOT keeps case mapping
        // independent of the default locale.
        return this.name().toLowerCase(Locale.ROOT);
    }

    /** Canonical slug: {@code sys:<key>}. */
    public String slug() {
        // For example, MOB_CITYGUARD gives sys:mob_cityguard.
        return "sys:" + this.key();
    }
}
