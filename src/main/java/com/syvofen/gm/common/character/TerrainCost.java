package com.syvofen.gm.common.character;

import com.syvofen.gm.common.world.Sector;

import java.util.EnumMap;
import java.util.Map;

/**
 * Pure movement terrain multipliers.
 *
 * <p>The table maps each {@link Sector} to a fixed multiplier:
 * CITY/INSIDE are easy (0.75), FIELD is neutral (1.0), FOREST/HILLS cost more
 * (1.5), MOUNTAIN/DESERT cost more still (2.0), and the water sectors are the
 * most draining (2.5). The table may be overridden via a comma-separated
 * {@code SECTOR=multiplier} string (parsed by {@link #parseOverrides}); a
 * {@code null} override map leaves the defaults in place.
 */
public final class TerrainCost {

    private TerrainCost() {
    }

    /** Built-in multipliers, one per listed sector (missing entries default to neutral). */
    private static final Map<Sector, Double> DEFAULT_TABLE = buildDefaultTable();

    /**
     * Sectors not put here get 1.0 via getOrDefault.
     */
    private static Map<Sector, Double> buildDefaultTable() {
        Map<Sector, Double> table = new EnumMap<>(Sector.class);
        table.put(Sector.CITY, 0.75);
        table.put(Sector.INSIDE, 0.75);
        table.put(Sector.FIELD, 1.0);
        table.put(Sector.FOREST, 1.5);
        table.put(Sector.HILLS, 1.5);
        table.put(Sector.MOUNTAIN, 2.0);
        table.put(Sector.DESERT, 2.0);
        table.put(Sector.WATER_SWIM, 2.5);
        table.put(Sector.UNDERWATER, 2.5);
        return table;
    }

    /**
     * Movement multiplier for a sector. A sector found in {@code overrides}
     * replaces its table entry; a {@code null} or unlisted sector falls back to
     * neutral 1.0.
     */
    public static double terrainMultiplier(Sector sector, Map<Sector, Double> overrides) {
        // A null sector gets 1.0 before overrides are consulted.
        if (sector == null) {
            return 1.0;
        }
        // Overrides replace only the sectors they list. Every other sector still comes from the
        // default table.
        if (overrides != null && overrides.containsKey(sector)) {
            return overrides.get(sector);
        }
        return DEFAULT_TABLE.getOrDefault(sector, 1.0);
    }

    /**
     * Parses a comma-separated {@code SECTOR=multiplier} string (e.g.
     * {@code "FOREST=1.6,DESERT=2"}) into an override map. Entries with an
     * unknown sector name, a missing {@code =}, or an unparseable number are
     * skipped. A {@code null}/blank string yields an empty map.
     */
    public static Map<Sector, Double> parseOverrides(String overrides) {
        // Always returns a map, possibly empty, never null.
        Map<Sector, Double> out = new EnumMap<>(Sector.class);
        if (overrides == null || overrides.isBlank()) {
            return out;
        }
        // Empty pieces from doubled or trailing commas are skipped below.
        for (String entry : overrides.split(",")) {
            String trimmed = entry.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            int eq = trimmed.indexOf('=');
            if (eq < 0) {
                continue;
            }
            // A null from fromName marks an unknown name, and the entry is dropped.
            Sector sector = Sector.fromName(trimmed.substring(0, eq));
            if (sector == null) {
                continue;
            }
            try {
                // A later entry for the same sector overwrites an earlier one, so
                // "FOREST=1.6,FOREST=3" leaves 3.0.
                double multiplier = Double.parseDouble(trimmed.substring(eq + 1).trim());
                out.put(sector, multiplier);
            } catch (NumberFormatException ignored) {
                // Unparseable number — skip this entry.
            }
        }
        return out;
    }
}
