package com.syvofen.gm.common.world;

/**
 * Pure movement logic for a {@link Room}'s local coordinate grid: decides whether
 * a step is blocked and where it lands.
 * <p>
 * Movement resolves within the room first; only when the next coordinate falls
 * outside the room's bounds are the room's exits evaluated. Cardinal steps are
 * blocked by a wall on either tile; non-horizontal directions require a matching
 * exit; diagonals are blocked only when both underlying cardinal legs are walled.
 */
public final class MovementRules {

    private MovementRules() {}

    /**
     * BLOCKED carries no target, MOVED carries newX/newY, and EXIT carries exit and exitOffset.
     * Unused fields hold -1 or null.
     */
    public enum Kind { BLOCKED, MOVED, EXIT }

    /** Outcome of resolving one forward step. */
    public static final class Result {
        public final Kind kind;
        /** New coordinates when {@link Kind#MOVED}. */
        public final int newX;
        public final int newY;
        /** Side of the exit taken when {@link Kind#EXIT}. */
        public final Direction exit;
        /** Offset along {@link #exit} when {@link Kind#EXIT}, or -1 when unused. */
        public final int exitOffset;

        private Result(Kind kind, int newX, int newY, Direction exit, int exitOffset) {
            this.kind = kind; this.newX = newX; this.newY = newY;
            this.exit = exit; this.exitOffset = exitOffset;
        }

        static Result blocked() { return new Result(Kind.BLOCKED, -1, -1, null, -1); }
        static Result moved(int x, int y) { return new Result(Kind.MOVED, x, y, null, -1); }
        static Result exit(Direction d, int offset) { return new Result(Kind.EXIT, -1, -1, d, offset); }
    }

    /**
     * Resolve stepping {@code dir} from tile ({@code x},{@code y}) in {@code room}.
     * The origin tile is assumed in-bounds.
     */
    public static Result resolveForward(Room room, int x, int y, Direction dir) {
        if (!dir.isHorizontal()) {
            // Non-horizontal moves only leave through a matching exit.
            return room.hasExit(dir) ? Result.exit(dir, -1) : Result.blocked();
        }
        int tx = x + dir.dx();
        int ty = y + dir.dy();
        // Only the target is bounds-checked; the origin is taken as in bounds.
        if (!room.inBounds(tx, ty)) return resolveEdge(room, x, y, dir);

        // Inside the grid: the destination tile must be walkable, then the wall
        // between the two tiles decides.
        if (room.tile(tx, ty).blockMove) return Result.blocked();

        // Only the two legs from the origin are checked, so one open leg is enough. A diagonal
        // with a wall on just its vertical leg still moves.
        if (dir.isDiagonal()) {
            // Fail only if BOTH cardinal legs are walled.
            Direction vert = dir.dy() > 0 ? Direction.NORTH : Direction.SOUTH;
            Direction horiz = dir.dx() > 0 ? Direction.EAST : Direction.WEST;
            boolean vBlocked = cardinalBlocked(room, x, y, vert);
            boolean hBlocked = cardinalBlocked(room, x, y, horiz);
            if (vBlocked && hBlocked) return Result.blocked();
            return Result.moved(tx, ty);
        }
        return cardinalBlocked(room, x, y, dir) ? Result.blocked() : Result.moved(tx, ty);
    }

    /** True if a wall (on either tile) blocks the {@code dir} step from (x,y). */
    private static boolean cardinalBlocked(Room room, int x, int y, Direction dir) {
        // Checking both tiles means a wall recorded on only one side of the shared edge still
        // blocks.
        if (room.tile(x, y).hasWall(dir)) return true;
        int tx = x + dir.dx();
        int ty = y + dir.dy();
        if (!room.inBounds(tx, ty)) return false; // the cell past the edge is out of bounds → no wall
        return room.tile(tx, ty).hasWall(dir.opposite());
    }

    /**
     * Resolve a forward step that leaves the room's bounds. Cardinals look up the
     * exit on that side at the walked tile's along-axis offset. Diagonals use a
     * dedicated diagonal exit if present, else the vertical and then the
     * horizontal cardinal exit.
     */
    private static Result resolveEdge(Room room, int x, int y, Direction dir) {
        // For example, stepping north from x=3 in a shaped room needs a north exit at offset 3.
        if (dir.isCardinal()) return cardinalExit(room, dir, offsetAlong(dir, x, y));
        if (room.hasExit(dir)) return Result.exit(dir, -1);
        Direction vert = dir.dy() > 0 ? Direction.NORTH : Direction.SOUTH; // N or S
        Direction horiz = dir.dx() > 0 ? Direction.EAST : Direction.WEST;  // E or W
        // The vertical side is tried first, so when both sides have an exit the diagonal leaves
        // north or south.
        Result v = cardinalExit(room, vert, x);
        if (v.kind == Kind.EXIT) return v;
        Result h = cardinalExit(room, horiz, y);
        return h.kind == Kind.EXIT ? h : Result.blocked();
    }

    /** Exit on {@code side}: an unshaped room uses the side's exit directly,
     *  otherwise the exit at offset {@code off} must exist. */
    private static Result cardinalExit(Room room, Direction side, int off) {
        // An unshaped room ignores off and reports the exit's own stored offset.
        if (!room.shaped && room.hasExit(side)) return Result.exit(side, room.exit(side).offset);
        return room.exitAt(side, off) != null ? Result.exit(side, off) : Result.blocked();
    }

    /** Along-axis offset on {@code side}: x for north/south, y otherwise. */
    private static int offsetAlong(Direction side, int x, int y) {
        return (side == Direction.NORTH || side == Direction.SOUTH) ? x : y;
    }
}
