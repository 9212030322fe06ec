package com.syvofen.gm.common.protocol;

import com.syvofen.gm.common.world.Area;
import com.syvofen.gm.common.world.Exit;
import com.syvofen.gm.common.world.Room;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds the neighborhood of a room: the room ids reachable from it through
 * horizontal exits.
 */
public final class Neighborhoods {
    private Neighborhoods() {}

    /**
     * Breadth-first walk from {@code startId} over horizontal exits to rooms the
     * area owns, going at most {@code maxDepth} hops and returning at most
     * {@code maxRooms} ids. The start room comes first. Empty when the area
     * doesn't own the start room.
     */
    public static List<String> reachable(Area area, String startId,
                                         int maxDepth, int maxRooms) {
        List<String> out = new ArrayList<>();
        // An unknown start id gives an empty list rather than a list with a lone bad id.
        if (area.room(startId) == null) return out;
        Set<String> seen = new HashSet<>();
        Deque<String> queue = new ArrayDeque<>();
        // Depths runs in step with queue: each poll from one pairs with the poll from the other.
        Deque<Integer> depths = new ArrayDeque<>();
        // Ids are marked seen when queued, not when visited, so a room reachable by two paths is
        // queued once.
        seen.add(startId); queue.add(startId); depths.add(0);
        // A maxRooms of zero or less gives an empty list even for a valid start.
        while (!queue.isEmpty() && out.size() < maxRooms) {
            String id = queue.poll();
            int depth = depths.poll();
            out.add(id);
            // Rooms at maxDepth are listed but not expanded. With maxDepth 0, only the start room
            // is returned.
            if (depth >= maxDepth) continue;
            Room room = area.room(id);
            if (room == null) continue;
            for (Exit exit : room.exits) {
                if (exit.side == null || !exit.side.isHorizontal()) continue;
                if (exit.toRoomId == null || seen.contains(exit.toRoomId)) continue;
                // Exits leading to rooms this area doesn't own are skipped, not followed.
                if (area.room(exit.toRoomId) == null) continue;
                seen.add(exit.toRoomId); queue.add(exit.toRoomId); depths.add(depth + 1);
            }
        }
        return out;
    }
}
