package com.syvofen.gm.common.ai;

/** Relative size bucket of a subject. */
public enum SizeClass {
    /**
     * Declared smallest to largest, so ordinal() and compareTo follow size.
     */
    TINY,
    SMALL,
    MEDIUM,
    LARGE,
    HUGE
}
