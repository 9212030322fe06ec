package com.syvofen.gm.common.world;

import java.util.Locale;

/**
 * Helpers over sector names and their outdoor-ness. {@code inside},
 * {@code underwater}, {@code dunno}, {@code oceanfloor} and {@code underground}
 * are indoor, the rest are outdoor; unknown names count as indoor.
 */
public final class Sectors
{
    private Sectors() {}

    /** Normalize an authored sector name for lookup (lower-case, trimmed). */
    public static String normalize(String sector)
    {
        // Null becomes "", so callers can compare without a null check.
        return sector == null ? "" : sector.toLowerCase(Locale.ROOT).trim();
    }

    /** The palette entry behind a sector name, or null for unknown. */
    public static Sector classify(String sector)
    {
        return Sector.fromName(sector);
    }

    /** Default outdoor-ness from the sector palette (unknown → indoor). */
    public static boolean isOutdoor(String sector)
    {
        Sector s = Sector.fromName(sector);
        // Null and unknown names both count as indoor.
        return s != null && s.isOutdoor();
    }
}
