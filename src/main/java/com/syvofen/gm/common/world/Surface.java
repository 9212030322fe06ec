package com.syvofen.gm.common.world;

import java.util.List;

/**
 * Identifies one recipe-bearing face of a room's built geometry.
 *
 * {@link #ALL} and {@link #ALL_WALLS} are editing shorthands; an operation targeting
 * them fans out into the concrete surfaces it covers via {@link #concrete()}.
 */
public enum Surface
{
    ALL,
    ALL_WALLS,

    FLOOR,
    CEILING,
    WALL_NORTH,
    WALL_SOUTH,
    WALL_EAST,
    WALL_WEST;

    /** The four wall faces an {@link #ALL_WALLS} target covers. */
    public static final List<Surface> WALLS = List.of(WALL_NORTH, WALL_SOUTH, WALL_EAST, WALL_WEST);

    /** True if this is a single concrete face (i.e. not a fan-out shorthand). */
    public boolean isConcrete()
    {
        // Relies on declaration order. Shorthands must stay above FLOOR and concrete faces below
        // it.
        return ordinal() >= FLOOR.ordinal();
    }

    /** True if this is one of the four wall faces. */
    public boolean isWall()
    {
        // False for ALL_WALLS itself, which is a shorthand and not a face.
        return WALLS.contains(this);
    }

    /** The concrete faces this entry stands for; a concrete face stands for itself. */
    public List<Surface> concrete()
    {
        return switch (this)
        {
            case ALL -> List.of(FLOOR, CEILING, WALL_NORTH, WALL_SOUTH, WALL_EAST, WALL_WEST);
            case ALL_WALLS -> WALLS;
            default -> List.of(this);
        };
    }
}
