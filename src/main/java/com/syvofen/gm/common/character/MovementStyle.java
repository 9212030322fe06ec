package com.syvofen.gm.common.character;

/**
 * How the player moves between sectors: walking or running.
 */
public enum MovementStyle {
    /**
     * Declaration order fixes each constant's ordinal.
     */
    WALK,
    RUN
}
