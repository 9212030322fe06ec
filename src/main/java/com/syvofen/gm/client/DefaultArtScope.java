package com.syvofen.gm.client;

/**
 * Which default-art table the default-art grid edits.
 */
enum DefaultArtScope {
    /** The global table. */
    GLOBAL,
    /** The table of the current area. */
    AREA
}
