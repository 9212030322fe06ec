package com.syvofen.gm.common.ai;

/**
 * Visible features of a mob's appearance, combinable with any {@link BodyPlan}.
 */
public enum AppearanceFeature {
    /**
     * In an EnumSet, iteration follows this declaration order.
     */
    FACE, EYES, MOUTH, ARMS, LEGS, WINGS, TAIL, HORNS, TENTACLES, SHELL
}
