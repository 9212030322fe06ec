package com.syvofen.gm.common.world;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A loaded area: its rooms, templates, shops and the rest of its authored data.
 */
public class Area {
    public String id;
    public String name;
    /** File schema version; left out of the JSON when 0. */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int schemaVersion;
    public String slug;
    public String kind;
    /** Match words for this area. */
    public List<String> keywords = new ArrayList<>();
    public int idRangeLow, idRangeHigh; // id band
    /**
     * Stays 4 unless the loaded data sets it.
     */
    public int scale = 4;
    public String resetMsg;
    /** Named surface material groups, each a shared render recipe. */
    public Map<String, SurfaceRecipe> surfaceGroups;
    /** Default skybox asset id for this area; may be null. */
    public String skyboxAssetId;
    /** Per-area default slot fills (slot → asset id). Access via {@link #defaultAssets()} —
     *  never assume non-null. */
    public Map<String, String> defaultAssets = new LinkedHashMap<>();
    /** Area-level sky rotation override in degrees; null when not set. */
    public Float skyRotationDeg;
    /** Area-level vertical sky placement override; null when not set. */
    public Float skyYShift;
    /** Per-area art-style keyword; null when not set. */
    public String artStyle;
    /**
     * Keyed by room id and kept in insertion order; look up with room(String).
     */
    public Map<String, Room> rooms = new LinkedHashMap<>();
    public Map<String, NpcTemplate> npcTemplates = new LinkedHashMap<>();
    public Map<String, ObjectTemplate> objectTemplates = new LinkedHashMap<>();
    public List<com.syvofen.gm.common.world.ShopDef> shops = new ArrayList<>();
    /** Repair shops. */
    public List<com.syvofen.gm.common.world.RepairDef> repairShops = new ArrayList<>();
    /** Everything else in the JSON beyond the fields above, kept as plain data. */
    public Map<String, Object> raw = new LinkedHashMap<>();

    /** Never null (falls back to an empty map). */
    public Map<String, String> defaultAssets() {
        // Map.of() is immutable, so callers must not add to the empty fallback.
        return defaultAssets == null ? Map.of() : defaultAssets;
    }

    public Room room(String roomId) {
        // Returns null for an id this area does not contain.
        return rooms.get(roomId);
    }

    public com.syvofen.gm.common.world.ShopDef shopFor(String keeperSlug) {
        // Scans in list order and returns the first match. Every shop's keeperSlug must be
        // non-null, since equals is called on it; a null argument just finds nothing.
        for (com.syvofen.gm.common.world.ShopDef s : shops) if (s.keeperSlug.equals(keeperSlug)) return s;
        return null;
    }
}
