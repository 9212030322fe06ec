package com.syvofen.gm.client;

import com.syvofen.gm.common.ai.SizeClass;
import com.syvofen.gm.common.protocol.OccupantShape;
import com.syvofen.gm.common.protocol.OccupantView;
import com.syvofen.gm.common.world.ItemKind;

/**
 * World heights (and widths) for occupant billboards: a player is the humanoid
 * reference, an NPC takes its anatomy-shape baseline scaled by its size class,
 * and object items have fixed per-{@link ItemKind} heights.
 *
 * <p>Widths are {@code height × aspect} where aspect is shape-dependent for NPCs
 * (a serpent is much longer than tall; an amorphous blob is wider than tall).
 */
public final class OccupantSize {
    /** NPC / generic anatomy baselines. */
    public static final float HUMANOID_H = 2.2f;
    public static final float BEAST_H    = 1.4f;
    /** Fallback height for unlisted object kinds and no occupant. */
    public static final float DEFAULT_H  = 0.8f;

    /** Horizontal footprint multipliers applied to height. */
    private static final float HUMANOID_ASPECT = 0.5f;
    private static final float OBJECT_ASPECT   = 0.9f;

    /** Per-{@link SizeClass} height multipliers on the anatomical baseline. */
    private static final float TINY_FACTOR   = 0.35f;
    private static final float SMALL_FACTOR  = 0.65f;
    private static final float MEDIUM_FACTOR = 1.0f;
    private static final float LARGE_FACTOR  = 1.5f;
    private static final float HUGE_FACTOR   = 2.2f;

    private OccupantSize() {}

    public static float height(OccupantView occ) {
        if (occ == null) return DEFAULT_H;
        // Players ignore shape and size class: height is always 2.2 and width 2.2 × 0.5 = 1.1.
        if ("player".equals(occ.kind)) return HUMANOID_H;
        if ("npc".equals(occ.kind)) {
            OccupantShape shape = OccupantShape.classify(occ);
            // Worked: a LARGE serpentine NPC is 1.4 × 1.5 = 2.1 tall and 2.1 × 2.1 = 4.41 wide.
            return shapeHeight(shape) * sizeFactor(occ.size);
        }
        // Every kind other than player or npc lands here, including a null or unrecognised kind.
        return objectHeight(occ.itemKind);
    }

    /**
     * Anatomical-shape baseline: BEAST_H for beast-like, avian, serpentine, insectoid,
     * aquatic, amorphous and swarm shapes; HUMANOID_H for every other shape.
     */
    private static float shapeHeight(OccupantShape shape) {
        return switch (shape) {
            case BEAST, AVIAN, SERPENTINE, INSECTOID, AQUATIC, AMORPHOUS, SWARM -> BEAST_H;
            default -> HUMANOID_H;
        };
    }

    /** Scale factor for {@link SizeClass}; MEDIUM (the default) is the identity. */
    private static float sizeFactor(SizeClass size) {
        // A null size class is treated as MEDIUM, leaving the shape baseline unscaled.
        if (size == null) return MEDIUM_FACTOR;
        return switch (size) {
            case TINY   -> TINY_FACTOR;
            case SMALL  -> SMALL_FACTOR;
            case LARGE  -> LARGE_FACTOR;
            case HUGE   -> HUGE_FACTOR;
            default     -> MEDIUM_FACTOR;
        };
    }

    public static float width(OccupantView occ) {
        // A null occupant gives 0.8 × 0.9 = 0.72.
        if (occ == null || "object".equals(occ.kind)) {
            // Same OBJECT_ASPECT for all object kinds.
            return height(occ) * OBJECT_ASPECT;
        }
        if ("npc".equals(occ.kind)) {
            OccupantShape shape = OccupantShape.classify(occ);
            return height(occ) * shapeAspect(shape);
        }
        // Players and unrecognised kinds use the humanoid aspect. An unrecognised kind still takes
        // its height from objectHeight.
        return height(occ) * HUMANOID_ASPECT;
    }

    /**
     * Width-to-height ratio per shape. A serpent is much longer than tall; an
     * amorphous blob is wider than tall; a humanoid is taller than wide. Shapes
     * not listed use the humanoid aspect.
     */
    private static float shapeAspect(OccupantShape shape) {
        return switch (shape) {
            case AVIAN       -> 1.25f;   // wingspan > body length, more horizontal than HUMANOID
            case SERPENTINE  -> 2.1f;    // length >> width
            case INSECTOID   -> 0.95f;   // legs spread; near-square footprint
            case AQUATIC     -> 1.3f;    // length > height
            case AMORPHOUS   -> 1.55f;   // shapeless; wider than tall
            case SWARM       -> 0.9f;
            case PLANT       -> 0.9f;
            case CONSTRUCT   -> 0.75f;
            case ELEMENTAL   -> 0.65f;   // tall and narrow
            case INCORPOREAL -> 0.55f;
            default          -> HUMANOID_ASPECT;
        };
    }

    private static float objectHeight(ItemKind kind) {
        if (kind == null) return DEFAULT_H;
        return switch (kind) {
            // Worked: at OBJECT_ASPECT these are 1.8 tall and 1.62 wide.
            case FURNITURE, PORTAL, INTERACTABLE, FOUNTAIN -> 1.8f; // door, structure, fountain
            case CONTAINER -> 0.9f; // chest, sarcophagus
            case REMAINS -> 0.5f; // prone body — low
            case WEAPON, ARMOR, STAFF -> 0.7f; // waist/hand-carried
            case LIGHT, DRINK_CONTAINER, FOOD, POTION, SCROLL, WAND, TOOL, WRITING, SMOKING, AMMUNITION ->
                    0.45f; // hand-sized props
            case MONEY, KEY, VALUABLE, HERB, PILL -> 0.25f; // small loot
            default -> DEFAULT_H;
        };
    }
}
