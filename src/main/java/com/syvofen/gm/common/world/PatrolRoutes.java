package com.syvofen.gm.common.world;

import java.util.List;

/** Patrol-route validation: a patrol chain must be walkable along exits in the area. */
public final class PatrolRoutes {
    /**
     * Static helpers only; never instantiated.
     */
    private PatrolRoutes() { }

    /**
     * True when every hop of {@code route} (including the LOOP wrap back to the first waypoint)
     * has an exit from one waypoint to the next.
     */
    public static boolean isAdjacentChain(Area area, PatrolRoute route) {
        if (area == null || route == null || route.waypoints == null
                || route.waypoints.size() < 2) {
            return false;
        }
        List<String> wp = route.waypoints;
        // With three waypoints, LOOP checks 3 hops (0→1, 1→2, 2→0) and REVERSE checks 2. A null
        // mode is treated like REVERSE.
        int hops = route.mode == PatrolRoute.Mode.LOOP ? wp.size() : wp.size() - 1;
        for (int i = 0; i < hops; i++) {
            // The modulo only matters on the last LOOP hop, where it wraps back to index 0.
            if (!hasExit(area, wp.get(i), wp.get((i + 1) % wp.size()))) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasExit(Area area, String fromRoomId, String toRoomId) {
        Room room = area.room(fromRoomId);
        if (room == null) {
            return false;
        }
        for (Exit e : room.exits) {
            // Called with toRoomId first, so a null waypoint id throws here. An exit with a null
            // target never matches.
            if (toRoomId.equals(e.toRoomId)) {
                return true;
            }
        }
        return false;
    }
}
