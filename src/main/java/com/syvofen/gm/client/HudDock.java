package com.syvofen.gm.client;

/**
 * Screen edge a HUD window may be docked to; {@link #NONE} leaves it floating.
 */
@Deprecated
public enum HudDock {
    /**
     * Declaration order fixes ordinal(). Reordering changes any value that relies on ordinals.
     */
    NONE,
    LEFT,
    RIGHT,
    TOP,
    BOTTOM
}
