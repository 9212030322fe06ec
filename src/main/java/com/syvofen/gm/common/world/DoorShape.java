package com.syvofen.gm.common.world;

/** Per-exit door shape. */
public enum DoorShape {
    /** Rectangular door. */
    RECT,
    /** Arched door. */
    ARCH,
    /** Double door. */
    DOUBLE;

    /** Parses a shape name, falling back to RECT on null or unknown names. */
    public static DoorShape of(String name) {
        if (name == null) {
            return RECT;
        }
        // valueOf needs the exact constant name, so "arch" falls back to RECT.
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return RECT;
        }
    }
}
