package com.syvofen.gm.common.protocol;

import com.syvofen.gm.common.world.Direction;
import com.syvofen.gm.common.world.Position;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

/**
 * The room table sent to the client: the rooms of the map, where the player stands
 * ({@link #currentRoomId}, {@link #entrySide}, {@link #spawn}), and area-level data.
 */
public class RoomSync {
    public static final String TYPE = "ROOM_SYNC";
    public String type = TYPE;

    /**
     * The room the player is in. entrySide and spawn describe the arrival into this room.
     */
    public String currentRoomId;
    /** Side of the current room the player arrived by. */
    public Direction entrySide;
    /** The map. */
    public List<RoomView> rooms;
    /** The area the map describes. */
    public String areaSlug;
    /** Display name of the area. */
    public String areaName;
    /** Line shown when this area resets. */
    public String areaResetMsg;
    /** Macro scale of the area. */
    public int areaScale;
    /** Hash of the area's song; the client fetches the bytes by this. */
    public String areaSongHash;
    /** Where to drop the avatar on entry. */
    public Spawn spawn;
    /** Current open/closed state of doors; omitted on the wire when empty. */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<DoorState> doorStates;
    /** Global default art overrides; omitted on the wire when empty. */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Map<String, String> globalDefaultArt;
    /** Area default art overrides, scoped to {@link #areaSlug}; omitted on the wire when empty. */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Map<String, String> areaDefaultArt;

    /** Tile and facing the player spawns at on entry. */
    public static class Spawn {
        /**
         * Tile coordinates of the spawn. The no-argument constructor leaves them at 0 and facing
         * at north.
         */
        public int tileX, tileY;
        /** Facing at spawn. */
        public Direction facing = Direction.NORTH;
        public Spawn() {}
        public Spawn(int tileX, int tileY, Direction facing) {
            this.tileX = tileX;
            this.tileY = tileY;
            this.facing = facing;
        }
        /** The wire anchor of a position; a missing facing defaults to north. */
        public static Spawn from(Position p) {
            // p must be non-null. Only a null facing is replaced, so a spawn built here always has
            // a facing.
            return new Spawn(p.tileX, p.tileY, p.facing != null ? p.facing : Direction.NORTH);
        }
    }

    public RoomSync() {}

    /**
     * Fields not set here stay null, and the NON_EMPTY ones are then left off the wire. areaScale
     * stays 0.
     */
    public RoomSync(String currentRoomId, Direction entrySide, List<RoomView> rooms) {
        this.currentRoomId = currentRoomId;
        this.entrySide = entrySide;
        this.rooms = rooms;
    }

    /**
     * One door's state.
     */
    public static class DoorState {
        /**
         * roomId, dir and offset together pick out one door, and closed is its current state.
         */
        public String roomId;
        public Direction dir;
        public int offset;
        public boolean closed;

        public DoorState() {}

        public DoorState(String roomId, Direction dir, int offset, boolean closed) {
            this.roomId = roomId;
            this.dir = dir;
            this.offset = offset;
            this.closed = closed;
        }
    }
}
