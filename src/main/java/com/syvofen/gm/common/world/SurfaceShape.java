package com.syvofen.gm.common.world;

/**
 * The shape tag of a surface recipe.
 *
 * <p>{@link #FLAT} is the untagged face and the default; a missing, blank or
 * unknown id reads back as flat.</p>
 */
public enum SurfaceShape
{
    FLAT("flat"),
    PEAKED("peaked"),
    HIP("hip"),
    RAFTERS("rafters"),
    WAVES("waves");

    /** The stored id of this shape. */
    public final String id;

    SurfaceShape(String id)
    {
        this.id = id;
    }

    /** The shape a stored id names, defaulting to FLAT for absent/unknown ids. */
    public static SurfaceShape fromId(String id)
    {
        // An unknown id silently reads as FLAT. After setShape it is stored as null.
        if (id == null || id.isBlank()) return FLAT;
        String key = id.trim().toLowerCase();
        for (SurfaceShape s : values()) if (s.id.equals(key)) return s;
        return FLAT;
    }
}
