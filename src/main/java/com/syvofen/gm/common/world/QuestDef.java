package com.syvofen.gm.common.world;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One authored quest: a giver mob offers it; the player accepts, performs the steps, and turns
 * in at the giver for the reward(s).
 */
public class QuestDef {
    /** What a step asks for. */
    public enum StepKind { KILL, FETCH, VISIT, TALK }

    /**
     * Only one target field applies, chosen by kind: targetSlug for KILL, FETCH and TALK, roomId
     * for VISIT.
     */
    public static class QuestStep {
        public StepKind kind;
        /** NPC slug (kill/talk) or object slug (fetch). */
        public String targetSlug;
        /** Room id (visit). */
        public String roomId;
        /** Required count; defaults to 1. */
        public int count = 1;
        public String label;
    }

    /**
     * Other quests refer to this quest by this slug in requiresQuests.
     */
    public String slug;
    public String name;
    /** Offering mob's slug. */
    public String giverSlug;
    public String offerText;
    public String acceptText;
    public String turnInText;
    /**
     * Starts as an empty list rather than null, like the other list fields here.
     */
    public List<QuestStep> steps = new ArrayList<>();
    /** Character level gate for accepting. */
    public int minLevel;
    /** Slugs of quests that must already be completed to accept. */
    public List<String> requiresQuests = new ArrayList<>();
    public boolean repeatable;
    public long xpReward;
    public long goldReward;
    /** Object slugs given as rewards. */
    public List<String> itemRewardSlugs = new ArrayList<>();
    /**
     * Starts as an empty insertion-ordered map.
     */
    public Map<String, Object> raw = new LinkedHashMap<>();
}
