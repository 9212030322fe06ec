package com.syvofen.gm.common.ai;

import com.syvofen.gm.common.world.NpcTemplate;
import com.syvofen.gm.common.world.ObjectTemplate;

import java.util.Map;
import java.util.Objects;

/**
 * Pure resolver for a mob's default art: maps (purpose, body plan, kind, player-or-not, per-mob
 * dark override, area defaults, global defaults) → the asset id to use, or {@code null} (no
 * default for that slot — the caller falls through to the next layer).
 *
 * <p>It holds no state and does no I/O: every piece of configuration arrives as an argument, and
 * the two scopes' maps arrive already loaded. That keeps the resolution order auditable in one
 * place and unit-testable.
 *
 * <p>Resolution order:
 * <ol>
 *   <li>for {@link DefaultArtSlot.Purpose#DARK}, a non-blank per-mob dark override wins;</li>
 *   <li>with no body plan there is no default ({@code null});</li>
 *   <li>for a non-player, the <em>area</em> layer's {@link DefaultArtSlot}, <em>fine then
 *       coarse</em> — the {@code (purpose, body_plan, kind)} key before the coarse
 *       {@code (purpose, body_plan)} key. Players skip the area layer;</li>
 *   <li>the <em>global</em> layer's {@link DefaultArtSlot}, fine then coarse.</li>
 * </ol>
 * When every layer misses, the return is {@code null}; this class never fabricates an id.
 */
public final class DefaultArtResolver {

    private DefaultArtResolver() {
    }

    /**
     * Resolve the default asset id for one purpose/body-plan, walking the override → area → global
     * layers, or {@code null} for no default (caller falls through).
     *
     * @param purpose          {@code BLANK} or {@code DARK}
     * @param bodyPlan         caller-supplied body plan bucket, or {@code null} if not body-plan-scoped
     * @param kind             NPC vs object (fine-slot refinement), or {@code null} (coarse-only)
     * @param isPlayer         {@code true} when the mob is a player — the area layer is skipped
     * @param darkAssetIdOverride a per-template dark override (DARK only); honored before any
     *                         default lookup, or {@code null}
     * @param areaDefaults     the per-area {@code slot → asset id} map, or {@code null}
     * @param globalDefaults   the global {@code slot → asset id} map, or {@code null}
     */
    public static String resolve(DefaultArtSlot.Purpose purpose,
                                 BodyPlan bodyPlan,
                                 DefaultArtSlot.Kind kind,
                                 boolean isPlayer,
                                 String darkAssetIdOverride,
                                 Map<String, String> areaDefaults,
                                 Map<String, String> globalDefaults) {
        // Only purpose is mandatory; every other argument may be null.
        Objects.requireNonNull(purpose, "purpose");

        // The override is consulted only for DARK. A BLANK resolve ignores darkAssetIdOverride
        // entirely.
        if (purpose == DefaultArtSlot.Purpose.DARK) {
            // Per-mob override wins over any default lookup.
            String override = present(darkAssetIdOverride);
            if (override != null) return override;
        }

        // This check comes after the override, so a DARK override still resolves for a mob with no
        // body plan.
        if (bodyPlan == null) return null;

        if (!isPlayer) {
            // (a) area layer: specific key first, coarse fallback.
            String areaHit = lookupScope(areaDefaults, purpose, bodyPlan, kind);
            if (areaHit != null) return areaHit;
        }

        // (b) global layer: same fine-then-coarse order.
        return lookupScope(globalDefaults, purpose, bodyPlan, kind);
    }

    /**
     * The body plan of an NPC template: its stored appearance when present, otherwise the
     * classifier's result, or {@code null}.
     */
    public static BodyPlan bodyPlanOf(NpcTemplate template) {
        if (template == null) return null;
        if (template.appearance != null) return template.appearance.bodyPlan;
        // The classifier runs only when there is no stored appearance. A stored appearance whose
        // bodyPlan is null returns null unclassified.
        MobAppearance classified = AppearanceClassifier.classify(template);
        return classified == null ? null : classified.bodyPlan;
    }

    /** The body plan of an object template's stored appearance, or {@code null}. */
    public static BodyPlan bodyPlanOf(ObjectTemplate template) {
        if (template == null) return null;
        if (template.appearance != null) return template.appearance.bodyPlan;
        return null;
    }

    private static String lookupScope(Map<String, String> defaults, DefaultArtSlot.Purpose purpose,
                                      BodyPlan bodyPlan, DefaultArtSlot.Kind kind) {
        // An empty map is a miss for this layer, the same as a null one.
        if (defaults == null || defaults.isEmpty()) return null;
        // With no kind, only the coarse key is tried.
        if (kind != null) {
            // The lookup uses the exact text from format(), e.g. "blank:humanoid:npc". Map keys
            // must use that lowercase form, since no case folding happens here.
            String fine = present(defaults.get(DefaultArtSlot.of(purpose, bodyPlan, kind).format()));
            if (fine != null) return fine;
        }
        // A blank fine value counts as missing, so the lookup falls through to this coarse key.
        return present(defaults.get(DefaultArtSlot.of(purpose, bodyPlan).format()));
    }

    private static String present(String assetId) {
        return (assetId == null || assetId.isBlank()) ? null : assetId;
    }

}
