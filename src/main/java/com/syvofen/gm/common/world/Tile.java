package com.syvofen.gm.common.world;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A single cell of a tile grid. Holds walls and flags plus a {@link #raw} bag
 * for opaque extension payloads.
 */
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class Tile {

    /** Wall on the edge shared with the northern neighbour. */
    public boolean wallNorth;

    /** Wall on the edge shared with the eastern neighbour. */
    public boolean wallEast;

    /** Wall on the edge shared with the southern neighbour. */
    public boolean wallSouth;

    /** Wall on the edge shared with the western neighbour. */
    public boolean wallWest;

    /** The tile itself blocks movement. */
    public boolean blockMove;

    /** Free-form tile flags. */
    public Set<String> flags = new TreeSet<>();

    /**
     * Opaque per-tile extension payloads, keyed by source.
     */
    public Map<String, Object> raw = new LinkedHashMap<>();

    /** Whether the shared edge in the given cardinal direction is walled. */
    public boolean hasWall(Direction side) {
        // Any side other than the four cardinal ones reports no wall here, rather than failing.
        return switch (side) {
            case NORTH -> wallNorth;
            case EAST -> wallEast;
            case SOUTH -> wallSouth;
            case WEST -> wallWest;
            default -> false;
        };
    }

    /** Set the wall state of the edge shared with the neighbour on this side. */
    public void setWall(Direction side, boolean present) {
        switch (side) {
            case NORTH -> wallNorth = present;
            case EAST -> wallEast = present;
            case SOUTH -> wallSouth = present;
            case WEST -> wallWest = present;
            // Unlike hasWall, which answers false for a non-cardinal side, setting one is rejected
            // so that no state is silently dropped.
            default -> throw new IllegalArgumentException("Not a cardinal side: " + side);
        }
    }
}
