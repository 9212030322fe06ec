/*
 * Holds fixed maximum lengths for mob edit text fields as constants. The private constructor stops
 * anyone from creating an instance.
 */
package com.syvofen.gm.common.protocol;

/**
 * Server-enforced caps on mob edit string fields.
 */
public final class EditMobLimits {
    private EditMobLimits() {}

    public static final int MOB_KEYWORDS_MAX_LEN = 200;
    public static final int MOB_SHORT_DESCR_MAX_LEN = 200;
    public static final int MOB_LONG_DESCR_MAX_LEN = 2000;
    public static final int MOB_DESCRIPTION_MAX_LEN = 4000;
    public static final int MOB_PROGRAM_SCRIPT_MAX_LEN = 8000;
    public static final int MOB_DARK_ASSET_ID_MAX_LEN = 200;
}
