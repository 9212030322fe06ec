/*
 * Decides whether a room's exits form a diagonal corridor. The room's non-null exit sides are
 * gathered into a set and then tested: any cardinal side rules it out, and exactly two mutually
 * opposite diagonals are required.
 */
package com.syvofen.gm.common.world;

import java.util.Collection;
import java.util.EnumSet;

/**
 * Derived geometry helpers for rooms.
 */
public final class RoomShape {

    private RoomShape() { }

    /** True when the only horizontal exits are exactly two opposite diagonals. */
    public static boolean isDiagonalCorridor(Collection<Direction> exitSides) {
        EnumSet<Direction> diagonals = EnumSet.noneOf(Direction.class);
        for (Direction side : exitSides) {
            // Non-horizontal sides are ignored, so they neither block nor count toward the two
            // diagonals.
            if (side == null || !side.isHorizontal()) continue;
            if (side.isCardinal()) return false;
            diagonals.add(side);
        }
        // Duplicate sides collapse in the set, so two NORTHEAST exits count once; with two
        // diagonals, the second must be the first's opposite().
        if (diagonals.size() != 2) return false;
        Direction first = diagonals.iterator().next();
        return diagonals.contains(first.opposite());
    }

    public static boolean isDiagonalCorridor(Room room) {
        return isDiagonalCorridor(sidesOf(room));
    }

    private static EnumSet<Direction> sidesOf(Room room) {
        EnumSet<Direction> sides = EnumSet.noneOf(Direction.class);
        for (Exit e : room.exits) {
            if (e.side != null) sides.add(e.side);
        }
        return sides;
    }
}
