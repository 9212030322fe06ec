package com.syvofen.gm.common.protocol;

import com.syvofen.gm.common.world.SurfaceRecipe;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Server &rarr; client: an area's named surface groups.
 *
 * {@link #surfaceGroups} is never null after {@link #of} &mdash; empty means no groups.
 */
public class SurfaceGroupsSync {
    public static final String TYPE = "SURFACE_GROUPS_SYNC";
    public String type = TYPE;

    public String areaSlug;
    public Map<String, SurfaceRecipe> surfaceGroups = new LinkedHashMap<>();

    public static SurfaceGroupsSync of(String areaSlug, Map<String, SurfaceRecipe> groups) {
        SurfaceGroupsSync s = new SurfaceGroupsSync();
        s.areaSlug = areaSlug;
        // A shallow copy into a LinkedHashMap keeps the caller's iteration order, and later
        // changes to the caller's map don't reach it. Null or empty input keeps the empty default.
        if (groups != null && !groups.isEmpty()) s.surfaceGroups = new LinkedHashMap<>(groups);
        return s;
    }
}
