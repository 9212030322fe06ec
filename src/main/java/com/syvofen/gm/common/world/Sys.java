package com.syvofen.gm.common.world;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Fixed-table accessors for the seeded entities of the reserved system area
 * ({@code sys}). The entities ARE the {@link SysEntity} enum; this class wraps
 * it in constant-id / key lookups.
 */
public final class Sys {

    /** Reserved area slug. */
    public static final String AREA_SLUG = "sys";

    /** Area code of the system area. */
    public static final String CODE = "SYS";

    /** Display name of the system area. */
    public static final String NAME = "System Entities";

    /**
     * Mobs and objects get separate maps because legacy ids repeat across kinds: 10 is both
     * MOB_POLY_WOLF and OBJ_CORPSE_NPC. A single id map would let one overwrite the other.
     */
    private static final Map<Integer, SysEntity> MOBS = new LinkedHashMap<>();
    private static final Map<Integer, SysEntity> OBJS = new LinkedHashMap<>();
    private static final Map<String, SysEntity> BY_KEY = new LinkedHashMap<>();

    static {
        // Declaration order fills every map, so the insertion order of each map follows the enum.
        // A repeated id within one kind keeps only the later constant.
        for (SysEntity e : SysEntity.values()) {
            (e.kind() == SysEntity.Kind.MOB ? MOBS : OBJS).put(e.legacyId(), e);
            BY_KEY.put(e.key(), e);
        }
    }

    private Sys() {
    }

    /** Look up a system mob by its legacy constant id ({@code MOB_*}). */
    public static SysEntity npc(int id) {
        return MOBS.get(id);
    }

    /** Look up a system object by its legacy constant id ({@code OBJ_*}). */
    public static SysEntity obj(int id) {
        return OBJS.get(id);
    }

    /** Look up any system entity by its stable key (e.g. {@code obj_school_vest}). */
    public static SysEntity byKey(String key) {
        // Keys are stored lowercased, so the lookup is case-insensitive. A null key returns null
        // instead of throwing.
        return key == null ? null : BY_KEY.get(key.toLowerCase(Locale.ROOT));
    }

    /** All seeded system entities, mobs first / objects second by declaration order. */
    public static Collection<SysEntity> all() {
        // Built from values() on each call and wrapped in an unmodifiable list, so callers cannot
        // change the table.
        return List.of(SysEntity.values());
    }

    /** Whether a slug names the protected system area. */
    public static boolean isSystemSlug(String slug) {
        return Slugs.equal(AREA_SLUG, slug);
    }

}
