package com.syvofen.gm.common.ai;

import com.syvofen.gm.common.protocol.OccupantView;
import com.syvofen.gm.common.world.Area;
import com.syvofen.gm.common.world.NpcTemplate;
import com.syvofen.gm.common.world.ObjectTemplate;

import java.util.Map;

/**
 * Stamps a body-plan BLANK default asset onto an {@link OccupantView} that has no real art of its own,
 * and resolves the DARK asset for an occupant.
 *
 * <p>An occupant is run through {@link #hasRealArt} (skip if it already has art), its body plan is
 * resolved via {@link #bodyPlanFor}, then {@link #stampBlank} resolves the area + global
 * {@code slot -> asset id} default maps and sets {@link OccupantView#fallbackAssetId}. The stamp is
 * best-effort: an empty defaults map or no configured slot leaves the fallback {@code null}.
 */
public final class DefaultArtStamp {

    private DefaultArtStamp() {
    }

    /**
     * Whether the occupant already carries real art, so it needs no blank default: an
     * {@code assetId}, a {@code sheetAssetId}, a {@code baseSheetAssetId} or an
     * {@code activitySheetAssetId}.
     *
     * @param occ the occupant, or {@code null}
     * @return {@code true} when the occupant has any real art field set
     */
    public static boolean hasRealArt(OccupantView occ) {
        if (occ == null) return false;
        // Any one of the four fields suffices. Blank strings do not count as art.
        return present(occ.assetId)
                || present(occ.sheetAssetId)
                || present(occ.baseSheetAssetId)
                || present(occ.activitySheetAssetId);
    }

    /**
     * The occupant's body plan: its own {@code bodyPlan} when set, {@link BodyPlan#HUMANOID} for a
     * player, otherwise the body plan of the NPC/object template its slug names in {@code area}.
     * Returns {@code null} when none applies.
     */
    public static BodyPlan bodyPlanFor(OccupantView occ, Area area) {
        if (occ == null) return null;
        // The occupant's own body plan wins over anything its template says.
        if (occ.bodyPlan != null) return occ.bodyPlan;
        // Players are always HUMANOID, whatever the area holds.
        if ("player".equals(occ.kind)) return BodyPlan.HUMANOID;
        if (area == null || occ.slug == null) return null;
        if ("npc".equals(occ.kind)) {
            // This path reads area.npcTemplates directly, so the area is expected to carry a
            // non-null map.
            NpcTemplate t = area.npcTemplates.get(occ.slug);
            return DefaultArtResolver.bodyPlanOf(t);
        }
        if ("object".equals(occ.kind)) {
            ObjectTemplate t = area.objectTemplates.get(occ.slug);
            return DefaultArtResolver.bodyPlanOf(t);
        }
        return null;
    }

    /**
     * Stamps the BLANK default using the body plan and defaults of {@code area} (which may be
     * {@code null}).
     */
    public static void stampBlank(OccupantView occ, Area area, Map<String, String> globalDefaults) {
        if (occ == null) return;
        // With no area, only the global layer can supply a default.
        Map<String, String> areaDefaults = area == null ? null : area.defaultAssets();
        stampBlank(occ, bodyPlanFor(occ, area), areaDefaults, globalDefaults);
    }

    /**
     * Resolve the BLANK default for {@code occ} and write it to
     * {@link OccupantView#fallbackAssetId} when the occupant has no real art. This is a no-op when
     * the occupant already renders its own art.
     *
     * @param occ           the occupant to stamp (mutated in place)
     * @param bodyPlan      the occupant's body plan bucket, or {@code null} if not body-plan-scoped
     * @param areaDefaults  the per-area {@code slot -> asset id} map, or {@code null}
     * @param globalDefaults the global {@code slot -> asset id} map, or {@code null}
     */
    public static void stampBlank(OccupantView occ,
                                  BodyPlan bodyPlan,
                                  Map<String, String> areaDefaults,
                                  Map<String, String> globalDefaults) {
        // An occupant with real art keeps whatever fallbackAssetId it already had.
        if (occ == null || hasRealArt(occ)) return;
        // Players skip the area layer during resolution.
        boolean isPlayer = "player".equals(occ.kind);
        // Kind strings match exactly and in lowercase. Any other value gives a null kind, which
        // means a coarse-only lookup.
        DefaultArtSlot.Kind kind = kindOf(occ);
        // BLANK never reads an override, so null is passed.
        String id = DefaultArtResolver.resolve(DefaultArtSlot.Purpose.BLANK, bodyPlan, kind, isPlayer,
                null, areaDefaults, globalDefaults);
        // The assignment happens even when id is null, so a miss overwrites any earlier fallback
        // with null.
        occ.fallbackAssetId = id;
    }

    /**
     * Resolve the DARK asset id using the body plan, per-template dark override and defaults of
     * {@code area} (which may be {@code null}).
     */
    public static String resolveDark(OccupantView unredacted, Area area, Map<String, String> globalDefaults) {
        if (unredacted == null) return null;
        Map<String, String> areaDefaults = area == null ? null : area.defaultAssets();
        // The template's darkAssetId travels as the override. It beats both default layers.
        return resolveDark(unredacted, bodyPlanFor(unredacted, area), darkAssetIdOf(unredacted, area),
                areaDefaults, globalDefaults);
    }

    /**
     * Resolve the DARK asset id for an occupant with no per-template override. Returns {@code null}
     * when the occupant is unknown or no {@code dark:<body_plan>} default matches.
     *
     * @param unredacted    the pre-redaction occupant
     * @param bodyPlan      its body plan bucket, or {@code null}
     * @param areaDefaults  the per-area {@code slot -> asset id} map, or {@code null}
     * @param globalDefaults the global {@code slot -> asset id} map, or {@code null}
     * @return the DARK asset id, or {@code null}
     */
    public static String resolveDark(OccupantView unredacted,
                                     BodyPlan bodyPlan,
                                     Map<String, String> areaDefaults,
                                     Map<String, String> globalDefaults) {
        // Passing a null override means only the area and global defaults can answer.
        return resolveDark(unredacted, bodyPlan, null, areaDefaults, globalDefaults);
    }

    /**
     * Overload that carries the per-template dark override explicitly; a non-blank override wins
     * over any default lookup.
     */
    public static String resolveDark(OccupantView unredacted,
                                     BodyPlan bodyPlan,
                                     String darkAssetIdOverride,
                                     Map<String, String> areaDefaults,
                                     Map<String, String> globalDefaults) {
        if (unredacted == null) return null;
        boolean isPlayer = "player".equals(unredacted.kind);
        DefaultArtSlot.Kind kind = kindOf(unredacted);
        // Players still get the global DARK layer, but the resolver skips their area layer.
        return DefaultArtResolver.resolve(DefaultArtSlot.Purpose.DARK, bodyPlan, kind,
                isPlayer, darkAssetIdOverride, areaDefaults, globalDefaults);
    }

    /**
     * The per-template {@code darkAssetId} for the NPC/object template the occupant points at, or
     * {@code null} — players have no template, and an unknown slug yields none.
     */
    public static String darkAssetIdOf(OccupantView occ, Area area) {
        // Players never match "npc" or "object" below, so they always end up with null.
        if (occ == null || area == null || occ.slug == null) return null;
        if ("npc".equals(occ.kind)) {
            // A missing template map or an unknown slug yields null, not an exception.
            NpcTemplate t = area.npcTemplates != null ? area.npcTemplates.get(occ.slug) : null;
            return t != null ? t.darkAssetId : null;
        }
        if ("object".equals(occ.kind)) {
            ObjectTemplate t = area.objectTemplates != null ? area.objectTemplates.get(occ.slug) : null;
            return t != null ? t.darkAssetId : null;
        }
        return null;
    }

    /** Maps the occupant's kind string to the {@link DefaultArtSlot.Kind} refinement. */
    private static DefaultArtSlot.Kind kindOf(OccupantView occ) {
        if ("npc".equals(occ.kind)) return DefaultArtSlot.Kind.NPC;
        if ("object".equals(occ.kind)) return DefaultArtSlot.Kind.OBJECT;
        return null;
    }

    private static boolean present(String assetId) {
        return assetId != null && !assetId.isBlank();
    }
}
