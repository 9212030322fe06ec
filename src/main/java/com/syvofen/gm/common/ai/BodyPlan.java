package com.syvofen.gm.common.ai;

/**
 * The creature's body plan, used to pick its image-prompt fragments in
 * {@link AppearancePrompt}.
 */
public enum BodyPlan {
    /**
     * Constant names are override keys such as "bodyPlan.HUMANOID", matched by valueOf. Renaming a
     * constant invalidates existing override text.
     */
    HUMANOID,
    BEAST,
    AVIAN,
    SERPENTINE,
    INSECTOID,
    AQUATIC,
    AMORPHOUS,
    ELEMENTAL,
    SWARM,
    INCORPOREAL,
    CONSTRUCT,
    PLANT
}
