package com.syvofen.gm.common.world;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One directive in a v2 {@code spawns[]} array. Optional numeric fields
 * default to -1 = absent.
 */
public class SpawnDirective
{
    /** The raw one-letter command as authored. */
    public String command;
    /** The parsed directive kind. */
    public SpawnKind kind;

    /** Mob/object/container slugs; null when the directive has no such field. */
    public String mobSlug;
    public String objSlug;
    public String containerSlug;

    // Optional fields; -1 = absent (so 0 stays a meaningful value, e.g. wearLoc 0).
    public int wearLoc = -1;
    public int doorDir = -1;
    public int doorState = -1;
    public int limit = -1;
    public int tile = -1;

    /** Raw directive fields. */
    public Map<String, Object> raw = new LinkedHashMap<>();
}
