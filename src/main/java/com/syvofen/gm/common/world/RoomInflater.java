package com.syvofen.gm.common.world;

import com.syvofen.gm.common.protocol.ExitView;
import com.syvofen.gm.common.protocol.RoomView;

/**
 * Builds a {@link Room} from a {@link RoomView} and derives wall edges from exits.
 */
public final class RoomInflater {

    /** How many tiles of each diagonal arm a corner opens near the corner tile. */
    public static final int CORNER_TILES = 1;

    private RoomInflater() { }

    public static Room inflate(RoomView v) {
        Room room = new Room();
        room.id = v.roomId;
        room.name = v.name;
        room.description = v.description;
        room.sector = v.sector;
        room.surface = v.surface;
        room.surfaces = v.surfaces;
        room.surfaceTags = v.surfaceTags;
        room.clientCache = v.clientCache;
        room.shaped = v.shaped;
        // Non-positive sizes fall back to 4, so every later width - 1 or length - 1 index still
        // names a real tile.
        int w = v.width > 0 ? v.width : 4;
        int l = v.length > 0 ? v.length : 4;
        room.resize(w, l);
        if (v.exits != null) {
            for (com.syvofen.gm.common.protocol.ExitView ev : v.exits) {
                Exit exit = new Exit();
                exit.toRoomId = ev.toRoomId;
                exit.offset = ev.offset;
                exit.door = ev.hasDoor;
                room.addExit(ev.side, exit);
            }
        }
        // Walls are derived only after every exit is added, because each wall pass reads
        // room.exits.
        applyWalls(room);
        return room;
    }

    public static void applyWalls(Room room) { applyWalls(room, CORNER_TILES); }

    /** @param cornerTiles tiles opened per diagonal arm at each corner (0 = no cuts) */
    static void applyWalls(Room room, int cornerTiles) {
        // The corridor flag is recomputed on every wall pass, so it always matches the current
        // exits.
        room.diagonalCorridor = RoomShape.isDiagonalCorridor(room);
        int lastX = room.width - 1;
        int lastY = room.length - 1;

        if (room.shaped) {
            wallPerimeterWithDoorways(room, lastX, lastY);
        } else {
            wallSidesWithoutExits(room, lastX, lastY);
        }
        // Corners are opened after the side pass, because that pass sets every boundary edge and
        // would undo the corner openings.
        openCorner(room, Direction.NORTHEAST, lastX, lastY, true, true, cornerTiles);
        openCorner(room, Direction.NORTHWEST, 0,     lastY, true, false, cornerTiles);
        openCorner(room, Direction.SOUTHEAST, lastX, 0,     false, true, cornerTiles);
        openCorner(room, Direction.SOUTHWEST, 0,     0,     false, false, cornerTiles);
    }

    /**
     * Unshaped rooms: an edge is solid unless the room has a door-less exit on that side;
     * exits with doors open a single tile of their edge.
     */
    private static void wallSidesWithoutExits(Room room, int lastX, int lastY) {
        boolean openN = hasDoorlessExit(room, Direction.NORTH);
        boolean openE = hasDoorlessExit(room, Direction.EAST);
        boolean openS = hasDoorlessExit(room, Direction.SOUTH);
        boolean openW = hasDoorlessExit(room, Direction.WEST);

        for (int x = 0; x < room.width; x++) {
            // A door-less exit opens its whole side; exits with doors then open single tiles and
            // never close any.
            room.tile(x, lastY).wallNorth = !openN;
            room.tile(x, 0).wallSouth     = !openS;
        }
        for (int y = 0; y < room.length; y++) {
            room.tile(lastX, y).wallEast = !openE;
            room.tile(0, y).wallWest     = !openW;
        }
        for (Exit e : room.exits) {
            if (e.door) {
                openCardinal(room, e);
            }
        }
    }

    private static boolean hasDoorlessExit(Room room, Direction side) {
        for (Exit e : room.exits) {
            if (e.side == side && !e.door) {
                return true;
            }
        }
        return false;
    }

    /** Shaped rooms: the whole boundary is walled except one opening per cardinal exit. */
    private static void wallPerimeterWithDoorways(Room room, int lastX, int lastY) {
        for (int x = 0; x < room.width; x++) {
            room.tile(x, lastY).wallNorth = true;
            room.tile(x, 0).wallSouth = true;
        }
        for (int y = 0; y < room.length; y++) {
            room.tile(lastX, y).wallEast = true;
            room.tile(0, y).wallWest = true;
        }
        for (Exit e : room.exits) {
            openCardinal(room, e);
        }
    }

    private static void openCardinal(Room room, Exit e) {
        // Null, diagonal and vertical sides open no side tile; diagonal corners are handled by
        // openCorner.
        if (e.side == null || !e.side.isCardinal()) {
            return;
        }
        switch (e.side) {
            // The offset is clamped to the edge, so with width 4 an offset of 7 opens tile 3 and
            // an offset of -2 opens tile 0.
            case NORTH -> room.tile(clampX(room, e.offset), room.length - 1).wallNorth = false;
            case SOUTH -> room.tile(clampX(room, e.offset), 0).wallSouth = false;
            case EAST  -> room.tile(room.width - 1, clampY(room, e.offset)).wallEast = false;
            case WEST  -> room.tile(0, clampY(room, e.offset)).wallWest = false;
            default -> { }
        }
    }

    private static int clampX(Room room, int x) {
        return Math.max(0, Math.min(room.width - 1, x));
    }

    private static int clampY(Room room, int y) {
        return Math.max(0, Math.min(room.length - 1, y));
    }

    /**
     * Only rooms with an exit in {@code diag} open that corner. Each diagonal arm opens up to
     * {@code cornerTiles} tiles near the corner.
     */
    private static void openCorner(Room room, Direction diag, int cx, int cy, boolean north, boolean east,
                                   int cornerTiles) {
        if (!room.hasExit(diag)) {
            return;
        }
        openCornerTiles(room, cx, cy, north, east, cornerTiles);
    }

    /** Opens the corner facing {@code diag} without checking the room's exits. */
    public static void openFacingCorner(Room room, Direction diag) {
        int lastX = room.width - 1;
        int lastY = room.length - 1;
        // The corner comes from the two flags, so NORTHEAST uses the tile at (lastX, lastY).
        boolean north = diag == Direction.NORTHEAST || diag == Direction.NORTHWEST;
        boolean east = diag == Direction.NORTHEAST || diag == Direction.SOUTHEAST;
        int cx = east ? lastX : 0;
        int cy = north ? lastY : 0;
        openCornerTiles(room, cx, cy, north, east, CORNER_TILES);
    }

    private static void openCornerTiles(Room room, int cx, int cy, boolean north, boolean east,
                                        int cornerTiles) {
        // Each flag is true when the side that arm runs along has no cardinal exit.
        boolean openN = !room.hasExit(north ? Direction.NORTH : Direction.SOUTH);
        boolean openE = !room.hasExit(east ? Direction.EAST : Direction.WEST);
        for (int i = 0; i < cornerTiles; i++) {
            // Arms step inward from the corner. For an east corner at cx = 3 with cornerTiles = 2,
            // x runs 3 then 2.
            int ax = cx + (east ? -i : i);
            // The bounds checks let cornerTiles exceed the room size without indexing off the
            // grid. A cornerTiles of 0 skips the loop.
            if (ax >= 0 && ax < room.width) {
                // The corner tile always opens; further tiles only where that side has no cardinal exit.
                if (i == 0 || openN) {
                    setH(room, ax, cy, north);
                }
            }
            int ay = cy + (north ? -i : i);
            if (ay >= 0 && ay < room.length) {
                if (i == 0 || openE) {
                    setV(room, cx, ay, east);
                }
            }
        }
    }

    /** Open the horizontal edge of tile (x,y) facing north (toward y+1) or south (toward y-1). */
    private static void setH(Room room, int x, int y, boolean north) {
        if (north) {
            room.tile(x, y).wallNorth = false;
        } else {
            room.tile(x, y).wallSouth = false;
        }
    }

    /** Open the vertical edge of tile (x,y) facing east (toward x+1) or west (toward x-1). */
    private static void setV(Room room, int x, int y, boolean east) {
        if (east) {
            room.tile(x, y).wallEast = false;
        } else {
            room.tile(x, y).wallWest = false;
        }
    }
}
