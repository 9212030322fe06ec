/*
 * Picks the finish recipe for one room surface and edits the per-surface maps it reads. Resolution
 * prefers a direct override, then the recipe of the group named by the surface's tag, then the
 * base; put and putTag write or clear entries for each concrete surface a target expands to.
 */
package com.syvofen.gm.common.world;

import java.util.EnumMap;
import java.util.Map;

/** Per-surface finish resolution. */
public final class RoomSurfaces {

    private RoomSurfaces() { }

    public static SurfaceRecipe resolve(SurfaceRecipe base, Map<Surface, SurfaceRecipe> overrides,
                                        Surface surface) {
        // With no tags or groups, only overrides and base can supply the result.
        return resolve(base, overrides, null, null, surface);
    }

    public static SurfaceRecipe resolve(SurfaceRecipe base,
                                        Map<Surface, SurfaceRecipe> overrides,
                                        Map<Surface, String> tags,
                                        Map<String, SurfaceRecipe> groups,
                                        Surface surface) {
        // A null map just skips its stage; for example, a tag id missing from groups falls through
        // to base.
        if (overrides != null) {
            SurfaceRecipe override = overrides.get(surface);
            if (override != null) return override;
        }
        if (tags != null && groups != null) {
            String tagId = tags.get(surface);
            if (tagId != null) {
                SurfaceRecipe group = groups.get(tagId);
                if (group != null) return group;
            }
        }
        return base;
    }

    /**
     * The map is created lazily only when a non-null recipe is stored, so callers must keep the
     * returned reference; a null recipe removes entries and can return null.
     */
    public static Map<Surface, SurfaceRecipe> put(Map<Surface, SurfaceRecipe> overrides,
                                                  Surface target, SurfaceRecipe recipe) {
        for (Surface s : target.concrete()) {
            if (recipe == null) {
                if (overrides != null) overrides.remove(s);
                continue;
            }
            if (overrides == null) overrides = new EnumMap<>(Surface.class);
            overrides.put(s, recipe);
        }
        return overrides;
    }

    /**
     * Tags follow the same lazy-creation and removal rules as put.
     */
    public static Map<Surface, String> putTag(Map<Surface, String> tags,
                                              Surface target, String tagId) {
        for (Surface s : target.concrete()) {
            if (tagId == null) {
                if (tags != null) tags.remove(s);
                continue;
            }
            if (tags == null) tags = new EnumMap<>(Surface.class);
            tags.put(s, tagId);
        }
        return tags;
    }
}
