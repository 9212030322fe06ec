package com.syvofen.gm.common.protocol;

/**
 * Server-enforced caps on area edits so oversized strings and out-of-range scales are rejected.
 */
public final class AreaEditLimits {
    /**
     * Caps for AreaEditSync's name, resetMsg and scale fields.
     */
    public static final int NAME_MAX_LEN            = 200;
    public static final int RESET_MSG_MAX_LEN       = 500;
    public static final int SCALE_MIN               = 1;
    public static final int SCALE_MAX               = 20;
    public static final int SURFACE_GROUP_TAG_ID_MAX_LEN = 200;

    /**
     * Constant holder that is never instantiated.
     */
    private AreaEditLimits() {}
}
