/*
 * Builds two image-prompt paragraphs that ask for a sprite sheet on a flat #FF00FF background: an
 * eight-cell pose sheet whose cell count and grid shape come from SpriteSheetLayout, and a fixed
 * six-cell turntable reference sheet. Both methods first pick a set of pose phrases through
 * wordsFor, then splice those phrases into fixed sentence templates, so non-humanoid body plans
 * get their own wording for the same poses. The lookup table is filled once in the static block
 * and only read after that, and the class keeps no other state.
 */
package com.syvofen.gm.common.ai;

import java.util.EnumMap;
import java.util.Map;

/**
 * Builds the sheet-layout paragraph of an image prompt, with the pose wording chosen per body plan.
 */
public final class SheetLayoutPrompt {

    /**
     * The subject field opens pose sentences and identity follows "The" or "the" in the sentences
     * about keeping the subject the same. idleFront through walk fill the eight pose cells in
     * SpriteFrame index order (front, side, back, attack, then hit, block, dead, walk). baseFront
     * is used only for the first turntable cell.
     */
    private record PoseWords(String subject, String identity,
                             String idleFront, String idleSide, String idleBack,
                             String attack, String flinch, String block, String dead, String walk,
                             String baseFront) {
    }

    /** Default wording, used for any body plan without its own entry. */
    private static final PoseWords HUMANOID = new PoseWords(
            "the character", "identical character",
            "standing facing the viewer",
            "standing in side view facing right",
            "standing seen from behind",
            "attacking",
            "flinching from being hit",
            "blocking with a raised guard",
            "lying dead on the ground",
            "walking in side view facing right, mid-stride in a walk cycle",
            "standing facing the viewer head-on, front view");

    /**
     * Shared by AMORPHOUS and ELEMENTAL, so both body plans get identical prompt text.
     */
    private static final PoseWords FORMLESS = new PoseWords(
            "the same mass", "same mass",
            "spread flat and still, facing the viewer",
            "spread flat and still, seen in side view facing right",
            "spread flat and still, seen from behind",
            "surging forward, lunging",
            "recoiling and splashing",
            "drawing inward, thickened to brace against a blow",
            "collapsed into a thin inert pool",
            "flowing forward in side view facing right, mid-surge",
            "spread flat and still, facing the viewer head-on, front view");

    /**
     * Shared by INCORPOREAL and SWARM, so both body plans get identical prompt text.
     */
    private static final PoseWords DRIFTING = new PoseWords(
            "the same form", "same form",
            "hovering in place, facing the viewer",
            "hovering in place, seen in side view facing right",
            "hovering in place, seen from behind",
            "surging forward, drifting toward the viewer",
            "recoiling, scattering apart",
            "condensing inward, drawing together defensively",
            "dispersed and inert, faded to almost nothing",
            "drifting forward in side view facing right, in a steady drifting motion",
            "hovering in place, facing the viewer head-on, front view");

    /** Body plans missing here fall back to HUMANOID. */
    private static final Map<BodyPlan, PoseWords> BY_BODY_PLAN = new EnumMap<BodyPlan, PoseWords>(BodyPlan.class);

    static {
        // Only these four body plans get their own wording; getOrDefault in wordsFor sends every
        // other BodyPlan constant to HUMANOID.
        BY_BODY_PLAN.put(BodyPlan.AMORPHOUS, FORMLESS);
        BY_BODY_PLAN.put(BodyPlan.ELEMENTAL, FORMLESS);
        BY_BODY_PLAN.put(BodyPlan.INCORPOREAL, DRIFTING);
        BY_BODY_PLAN.put(BodyPlan.SWARM, DRIFTING);
    }

    private SheetLayoutPrompt() {
    }

    /**
     * A null body plan returns HUMANOID here, before the map lookup happens.
     */
    private static PoseWords wordsFor(BodyPlan bodyPlan) {
        return bodyPlan == null ? HUMANOID : BY_BODY_PLAN.getOrDefault(bodyPlan, HUMANOID);
    }

    /**
     * The 8-cell pose sheet paragraph: grid shape, the pose in each cell, and the flat #FF00FF background.
     */
    public static String sheetLayout(BodyPlan bodyPlan) {
        PoseWords w = wordsFor(bodyPlan);
        // With COLUMNS 4 and ROWS 2 this reads "exactly 8 cells in a 4-column, 2-row grid". The
        // top-row and bottom-row sentences always list four poses each, so changing those
        // constants changes only the numbers in the text and not the pose list.
        return "Render this subject as a sprite sheet of exactly " + SpriteSheetLayout.CELL_COUNT
                + " cells in a " + SpriteSheetLayout.COLUMNS + "-column, " + SpriteSheetLayout.ROWS
                + "-row grid, filled in row-major order (left to right, then top to bottom, never clockwise). "
                + "Top row left to right: " + w.subject + " " + w.idleFront + "; " + w.idleSide + "; "
                + w.idleBack + "; " + w.attack + ". "
                + "Bottom row left to right: " + w.flinch + "; " + w.block + "; " + w.dead + "; " + w.walk + ". "
                + "The " + w.identity + " appears in every cell — same armour, colours and proportions. "
                + "Each cell fully contains one pose with a margin; no pose bleeds across a cell boundary; "
                + "flat #FF00FF fills the space between and around cells.";
    }

    /**
     * The base reference sheet paragraph: a 3x2 grid whose first five cells turn the subject from 0 to 180 degrees
     * in 45 degree steps, with the sixth cell left empty.
     */
    public static String baseSheetLayout(BodyPlan bodyPlan) {
        PoseWords w = wordsFor(bodyPlan);
        // The 3-column, 2-row shape and the count of six are written into the text and do not come
        // from SpriteSheetLayout. For HUMANOID the first cell reads "the character standing facing
        // the viewer head-on, front view, 0 degrees". The sixth cell is asked to stay plain
        // magenta, so only five angles are drawn.
        return "Render this subject as a base reference sheet of exactly 6 cells in a 3-column, 2-row grid, "
                + "filled in row-major order (left to right, then top to bottom, never clockwise). "
                + "The five drawn cells are a turntable: " + w.subject
                + " rotating clockwise in 45 degree steps — 0, 45, 90, 135 and 180 degrees — one distinct angle "
                + "per cell; all five drawn cells show the " + w.identity
                + " at five different rotations, each cell clearly distinguishable from the other four, and no two "
                + "cells repeat the same angle. "
                + "Top row left to right: " + w.subject + " " + w.baseFront + ", 0 degrees; " + w.subject
                + " at a three-quarter front angle, rotated exactly 45 degrees to its right from the front view, "
                + "so both the front and the right side are visible; "
                + w.subject + " in full profile, side view, facing right, 90 degrees. "
                + "Bottom row left to right: " + w.subject
                + " at a three-quarter back angle, rotated exactly 135 degrees to its right from the front view, "
                + "so both its right side and its back are visible; "
                + w.subject + " seen directly from behind, back view, 180 degrees; "
                + "leave this sixth and final cell completely empty, flat #FF00FF, with no pose drawn in it at all. "
                + "The " + w.identity + " appears in every one of the five drawn cells — same armour, colours and "
                + "proportions. Each drawn cell fully contains one pose with a margin; no pose bleeds across a "
                + "cell boundary; flat #FF00FF fills the space between and around cells and the entire empty "
                + "sixth cell.";
    }
}
