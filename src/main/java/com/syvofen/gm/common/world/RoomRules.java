/*
 * Answers yes/no policy questions about a room by checking its roomFlags set; every check returns
 * false for a null room instead of failing.
 */
package com.syvofen.gm.common.world;

/**
 * Room-based runtime policy helpers.
 */
public final class RoomRules {

    private RoomRules() { }

    public static boolean blocksCombat(Room room) {
        return room != null && room.roomFlags.contains(RoomFlag.SAFE);
    }

    public static boolean blocksRecall(Room room) {
        return room != null && room.roomFlags.contains(RoomFlag.NO_RECALL);
    }

    public static boolean blocksMobEntry(Room room) {
        return room != null && room.roomFlags.contains(RoomFlag.NO_MOB);
    }

    /**
     * Drop is blocked by either NODROP or NO_DROP_ALL, so one of the two flags is enough.
     */
    public static boolean blocksDrop(Room room) {
        return room != null
                && (room.roomFlags.contains(RoomFlag.NODROP) || room.roomFlags.contains(RoomFlag.NO_DROP_ALL));
    }

    public static boolean blocksSummon(Room room) {
        return room != null && room.roomFlags.contains(RoomFlag.NO_SUMMON);
    }

    public static boolean blocksMagic(Room room) {
        return room != null && room.roomFlags.contains(RoomFlag.NO_MAGIC);
    }
}
