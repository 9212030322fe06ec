package com.syvofen.gm.common.world;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The terrain classification of a room, picked from a fixed 14-value palette;
 * {@code outdoor} is each sector's default outdoor-ness.
 *
 * <p>{@link #fromName} returns null for an unknown name rather than silently
 * defaulting; the caller decides what to do with null.</p>
 */
public enum Sector
{
    /**
     * code() is the ordinal, so inserting or reordering constants changes every numeric code after
     * that point. New sectors belong at the end.
     */
    INSIDE("inside", false),
    CITY("city", true),
    FIELD("field", true),
    FOREST("forest", true),
    HILLS("hills", true),
    MOUNTAIN("mountain", true),
    WATER_SWIM("water_swim", true),
    WATER_NOSWIM("water_noswim", true),
    UNDERWATER("underwater", false),
    AIR("air", true),
    DESERT("desert", true),
    DUNNO("dunno", false),
    OCEANFLOOR("oceanfloor", false),
    UNDERGROUND("underground", false);

    private final String terrain;
    private final boolean outdoor;

    Sector(String terrain, boolean outdoor)
    {
        this.terrain = terrain;
        this.outdoor = outdoor;
    }

    /** Canonical authoring name (e.g. {@code "water_swim"}). */
    public String terrain()
    {
        return terrain;
    }

    /** Default outdoor-ness of this sector. */
    public boolean isOutdoor()
    {
        return outdoor;
    }

    /** Numeric code — the declaration-order ordinal. */
    public int code()
    {
        return ordinal();
    }

    public static Sector fromCode(int code)
    {
        Sector[] values = values();
        // Negative or out-of-range codes give null, never an exception.
        return code >= 0 && code < values.length ? values[code] : null;
    }

    /**
     * Lookup of a sector name (case-insensitive, trimmed); null for an unknown name.
     */
    public static Sector fromName(String name)
    {
        if (name == null) return null;
        // Keys are the terrain names, so lookup is lower-cased and trimmed. "  Water_Swim " finds
        // WATER_SWIM.
        return BY_NAME.get(name.toLowerCase(Locale.ROOT).trim());
    }

    /**
     * Declared after the constants. Enum constants are initialised first, so values() is complete
     * when this map is built.
     */
    private static final Map<String, Sector> BY_NAME = byName();

    private static Map<String, Sector> byName()
    {
        Map<String, Sector> map = new LinkedHashMap<>();
        for (Sector s : values()) map.put(s.terrain, s);
        return map;
    }
}
