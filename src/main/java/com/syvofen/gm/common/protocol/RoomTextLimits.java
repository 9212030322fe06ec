package com.syvofen.gm.common.protocol;

/**
 * Maximum lengths for the room text fields.
 */
public final class RoomTextLimits {
    /**
     * Constants only. The private constructor blocks instances.
     */
    private RoomTextLimits() {}

    /** Room title length. */
    public static final int NAME_MAX_LEN = 200;

    /** Prose description length. */
    public static final int DESCRIPTION_MAX_LEN = 4000;
}
