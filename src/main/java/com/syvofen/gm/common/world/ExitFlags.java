/*
 * Lists the flags that an exit's doorFlags set can hold.
 */
package com.syvofen.gm.common.world;

/** Door and exit flags. */
public enum ExitFlags {
    IS_DOOR, CLOSED, LOCKED, SECRET, PICKPROOF, KEY_CONSUMED, SPELL_PROOF,
    HIDDEN, PORTAL, NOFLEE, BASHED, BASHPROOF, NO_NPC_TRAVEL, WINDOW
}
