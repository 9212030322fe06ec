package com.syvofen.gm.common.protocol;

/**
 * Server → client notice of a door's closed flag.
 * Carries enough to identify the door wall by room, direction and offset.
 */
public class DoorSync {
    public static final String TYPE = "DOOR_SYNC";

    public String type = TYPE;
    public String roomId;
    /**
     * Holds the Direction constant's name as text.
     */
    public String dir;       // Direction name
    /**
     * Together with roomId and dir, offset picks out one door wall.
     */
    public int offset;
    public boolean closed;
}
