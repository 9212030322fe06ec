package com.syvofen.gm.client;

import com.syvofen.gm.common.ai.SpriteSheetLayout;
import com.syvofen.gm.common.world.NpcActivity;

/**
 * Maps between the activity vocabularies the client keys off:
 * <ul>
 *   <li>the wire {@link NpcActivity} (sleep / sit / work / drink + none);</li>
 *   <li>the activity-asset keys ({@code "sit"}, {@code "attack"}, …);</li>
 *   <li>the {@link SpriteSheetLayout.SpriteFrame} a 2D combat pose targets.</li>
 * </ul>
 */
final class OccupantActivityKey {
    /** Activity-asset keys for the combat poses. */
    static final String ATTACK = "attack";
    static final String BLOCK = "block";
    static final String HIT = "hit";
    static final String DIE = "die";

    /** Activity-asset keys for the NPC activities. */
    static final String SLEEP = "sleep";
    static final String SIT = "sit";
    static final String WORK = "work";
    static final String DRINK = "drink";

    private OccupantActivityKey() {
    }

    /**
     * Maps an activity-asset key to the 2D combat pose it represents, or null when the key has no 2D
     * combat counterpart (e.g. {@code "sit"}). Inverse of {@link #forCombatPose}.
     */
    static SpriteSheetLayout.SpriteFrame combatPoseFor(String activityKey) {
        if (activityKey == null) return null;
        // DIE has no 2D combat pose and maps to null here. This makes the round trip with
        // forCombatPose exact only for attack, hit and block. Keys are case-sensitive.
        return switch (activityKey) {
            case ATTACK -> SpriteSheetLayout.SpriteFrame.ATTACK;
            case HIT -> SpriteSheetLayout.SpriteFrame.HIT;
            case BLOCK -> SpriteSheetLayout.SpriteFrame.BLOCK;
            default -> null;
        };
    }

    /**
     * Maps a wire activity to its activity-asset key, or null for {@link NpcActivity#NONE} (use the
     * mob's default asset).
     */
    static String forNpcActivity(NpcActivity activity) {
        // No default branch, so a new NpcActivity constant fails compilation until it is mapped. A
        // null activity throws NullPointerException.
        return switch (activity) {
            case NONE -> null;
            case SLEEP -> SLEEP;
            case SIT -> SIT;
            case WORK -> WORK;
            case DRINK -> DRINK;
        };
    }

    /**
     * Maps a combat {@link SpriteSheetLayout.SpriteFrame} to its activity-asset key. Idle, walk and dead
     * frames map to null because they are not combat poses.
     */
    static String forCombatPose(SpriteSheetLayout.SpriteFrame frame) {
        // Every SpriteFrame is listed, so a new frame fails compilation until it is mapped. A null
        // frame throws NullPointerException.
        return switch (frame) {
            case ATTACK -> ATTACK;
            case HIT -> HIT;
            case BLOCK -> BLOCK;
            case IDLE_FRONT, IDLE_SIDE, IDLE_BACK, DEAD, WALK_SIDE -> null;
        };
    }

    /**
     * Maps an activity-asset key back to the wire {@link NpcActivity} it represents. Falls back to
     * {@link NpcActivity#NONE} for null or unknown keys. Inverse of {@link #forNpcActivity}.
     */
    static NpcActivity npcActivityFor(String activityKey) {
        if (activityKey == null) return NpcActivity.NONE;
        return switch (activityKey) {
            case SLEEP -> NpcActivity.SLEEP;
            case SIT -> NpcActivity.SIT;
            case WORK -> NpcActivity.WORK;
            case DRINK -> NpcActivity.DRINK;
            default -> NpcActivity.NONE;
        };
    }
}
