/*
 * Holds a place inside one room: area and room ids, a tile column and row, and a facing that
 * defaults to NORTH.
 */
package com.syvofen.gm.common.world;

/** Sub-room position. {@code tileX/tileY} are indices into {@link Room#tiles}. */
public class Position {
    public String areaId;
    public String roomId;
    public int tileX;
    public int tileY;
    public Direction facing = Direction.NORTH;

    public Position() { }

    public Position(String areaId, String roomId, int tileX, int tileY, Direction facing) {
        this.areaId = areaId;
        this.roomId = roomId;
        this.tileX = tileX;
        this.tileY = tileY;
        this.facing = facing;
    }

    /**
     * Builds a new instance from the same field values, so later assignments to the copy's fields
     * leave this one unchanged.
     */
    public Position copy() {
        return new Position(areaId, roomId, tileX, tileY, facing);
    }
}
