package com.syvofen.gm.client.audio;

/**
 * Picks a footstep sound from the walked-onto tile's sector as a pure
 * function. No sector or an unknown sector → stone.
 */
public final class FootstepSfx {

    public static final String STONE = "step_stone";
    public static final String GRASS = "step_grass";
    public static final String SAND = "step_sand";
    public static final String SPLASH = "step_splash";
    public static final String SOFT = "step_soft";

    private FootstepSfx() {
    }

    /**
     * Sector names must match exactly, including case; anything else falls to stone.
     */
    public static String keyFor(String sector) {
        if (sector == null) {
            return STONE;
        }
        switch (sector) {
            case "field":
            case "forest":
            case "hills":
                return GRASS;
            case "desert":
                return SAND;
            case "water_swim":
            case "water_noswim":
            case "oceanfloor":
                return SPLASH;
            case "underwater":
            case "air":
            case "dunno":
                return SOFT;
            case "inside":
            case "city":
            case "underground":
            case "mountain":
            // The named stone sectors share the default branch, so listing them changes nothing
            // but documents them.
            default:
                return STONE;
        }
    }

    /**
     * Picks which of the sector's two variants step N uses ({@code _1} for
     * even indices, {@code _2} for odd) — deterministic, no randomness.
     */
    public static String recipeKeyFor(String sector, int stepIndex) {
        // The bit test keeps negative indices valid: -1 & 1 is 1, giving "_2". Example: "forest"
        // at step 4 gives "step_grass_1".
        return keyFor(sector) + ((stepIndex & 1) == 0 ? "_1" : "_2");
    }
}
