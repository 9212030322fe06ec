package com.syvofen.gm.common.music;

/** Modality for an area theme. */
public enum Scale {
    /**
     * Code checks only for MINOR; any other value is treated as major.
     */
    MAJOR,
    MINOR
}
