/*
 * Supplies the fixed draw colour for each map sector type, keyed by a lowercase sector string.
 */
package com.syvofen.gm.client;

import com.badlogic.gdx.graphics.Color;

import java.util.HashMap;
import java.util.Map;

/**
 * Map sector-type colours.
 */
final class SectorPalette {

    private SectorPalette() {}

    /**
     * @return sector key → draw colour (including {@code dunno})
     */
    static Map<String, Color> colors() {
        // Each call builds a fresh map and fresh Color objects, so a caller may edit the result
        // without affecting other callers; a key not listed here gets null from get().
        Map<String, Color> m = new HashMap<>();
        m.put("city", new Color(0.55f, 0.52f, 0.48f, 1f));
        m.put("inside", new Color(0.45f, 0.40f, 0.35f, 1f));
        m.put("field", new Color(0.35f, 0.55f, 0.30f, 1f));
        m.put("forest", new Color(0.20f, 0.45f, 0.22f, 1f));
        m.put("mountain", new Color(0.50f, 0.48f, 0.46f, 1f));
        m.put("water_swim", new Color(0.25f, 0.40f, 0.65f, 1f));
        m.put("hills", new Color(0.48f, 0.44f, 0.36f, 1f));
        m.put("underground", new Color(0.28f, 0.26f, 0.24f, 1f));
        m.put("underwater", new Color(0.20f, 0.35f, 0.50f, 1f));
        m.put("oceanfloor", new Color(0.22f, 0.30f, 0.42f, 1f));
        m.put("water_noswim", new Color(0.30f, 0.38f, 0.48f, 1f));
        m.put("desert", new Color(0.72f, 0.62f, 0.40f, 1f));
        m.put("air", new Color(0.55f, 0.68f, 0.80f, 1f));
        // An equal-channel mid grey, set apart from the tinted terrain colours.
        m.put("dunno", new Color(0.50f, 0.50f, 0.50f, 1f));
        return m;
    }
}
