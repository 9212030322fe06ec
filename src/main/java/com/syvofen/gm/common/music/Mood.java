package com.syvofen.gm.common.music;

/** Emotional descriptors for an area theme. The fixed vocabulary keeps
 *  themes comparable. */
public enum Mood {
    /**
     * Kept in EnumSets, so iteration follows this declaration order.
     */
    BRIGHT,
    TRIUMPHANT,
    PEACEFUL,
    SERENE,
    ADVENTUROUS,
    MYSTERIOUS,
    OMINOUS,
    HAUNTING,
    TENSE,
    EXOTIC
}
