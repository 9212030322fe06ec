package com.syvofen.gm.client;

/**
 * Which screen the default-art menu is showing.
 */
enum DefaultArtScreen {
    /** The top-level grid (the slot picker). */
    GRID,
    /** The actions submenu for one slot. */
    ACTIONS,
    /** The refine-by-kind list for a coarse slot. */
    KINDS
}
