package com.syvofen.gm.common.world;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

/** One directed connection out of a room. */
public class Exit {
    public String toRoomId;
    public Direction side;
    /** Position along the side. */
    public int offset;

    /**
     * doorFlags and the door, locked and secret booleans are separate fields. Nothing in this
     * class keeps them in step.
     */
    public EnumSet<ExitFlags> doorFlags = EnumSet.noneOf(ExitFlags.class);
    public boolean door;
    public boolean locked;
    public boolean secret;
    public DoorHinge swing = DoorHinge.UNSPECIFIED;
    public EnumSet<Traversal> traversal = EnumSet.noneOf(Traversal.class);
    /** Slug of the key item for this exit; null = keyless. */
    public String keySlug;
    public String keyword;
    public String description;
    /** Omitted from JSON while zero. */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public float doorWidth;
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public float doorHeight;

    /**
     * Insertion-ordered, so entries iterate in the order they were added.
     */
    public Map<String, Object> raw = new LinkedHashMap<>();
}
