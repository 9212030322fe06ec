package com.syvofen.gm.common.world;

/**
 * The ten exit and facing directions. The eight compass points come first, clockwise from north,
 * one 45-degree step per ordinal; then up and down. East is +x and north is +y.
 */
public enum Direction {
    NORTH(0, 1), NORTHEAST(1, 1), EAST(1, 0), SOUTHEAST(1, -1),
    SOUTH(0, -1), SOUTHWEST(-1, -1), WEST(-1, 0), NORTHWEST(-1, 1),
    UP(0, 0), DOWN(0, 0);

    private final int dx;
    private final int dy;

    Direction(int dx, int dy) {
        this.dx = dx;
        this.dy = dy;
    }

    /** Step along x: +1 east, -1 west, 0 otherwise. */
    public int dx() { return dx; }

    /** Step along y: +1 north, -1 south, 0 otherwise. */
    public int dy() { return dy; }

    /** One of the eight compass points (not up or down). */
    public boolean isHorizontal() { return ordinal() < 8; }

    /** North, east, south or west. */
    public boolean isCardinal() { return isHorizontal() && ordinal() % 2 == 0; }

    /** Northeast, southeast, southwest or northwest. */
    public boolean isDiagonal() { return isHorizontal() && ordinal() % 2 == 1; }

    /** The reverse direction: north and south, up and down, and so on. */
    public Direction opposite() {
        if (this == UP) return DOWN;
        if (this == DOWN) return UP;
        return turn(4);
    }

    /** One 45-degree step counter-clockwise; up and down stay as they are. */
    public Direction turnLeft() { return isHorizontal() ? turn(7) : this; }

    /** One 45-degree step clockwise; up and down stay as they are. */
    public Direction turnRight() { return isHorizontal() ? turn(1) : this; }

    private Direction turn(int steps) {
        return values()[(ordinal() + steps) % 8];
    }
}
