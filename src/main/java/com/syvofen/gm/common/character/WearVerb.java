package com.syvofen.gm.common.character;

/**
 * How an item is put on: worn on a body-part slot ({@link #WEAR}), wielded as
 * a weapon ({@link #WIELD}), or held in a hand ({@link #HOLD}).
 */
public enum WearVerb {
    /**
     * Declaration order fixes each constant's ordinal.
     */
    WEAR,
    WIELD,
    HOLD
}
