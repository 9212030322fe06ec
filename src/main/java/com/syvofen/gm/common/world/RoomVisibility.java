package com.syvofen.gm.common.world;

import com.syvofen.gm.common.protocol.ExitView;
import com.syvofen.gm.common.protocol.PlacedRoom;
import com.syvofen.gm.common.protocol.RoomView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Which placed rooms are "seen" — reachable from the start room walking the layout: every
 * cardinal-side exit, minus closed doors, unioned with the diagonal junctions from
 * {@link DiagonalJunctionPlanner}.
 *
 * <p>Operates on a {@link PlacedRoom} layout plus a room lookup instead of a snapshot.
 */
public final class RoomVisibility {

    private RoomVisibility() {
    }

    /**
     * BFS via cardinal exits from {@code startRoomId} — crossing only exits that are not closed
     * doors — unioned with the diagonal-junction graph (no door concept, so no closed-check),
     * all restricted to placed rooms.
     *
     * @param rooms resolves a room id to its field projection ({@code null} for non-room refs)
     */
    public static Set<String> visibleRooms(List<PlacedRoom> placements,
                                           Function<String, RoomView> rooms,
                                           String startRoomId) {
        // If the start room is not placed, the result is empty, even when it has exits.
        Set<String> placedIds = new HashSet<>();
        for (PlacedRoom p : placements) {
            placedIds.add(p.roomId);
        }
        Set<String> visible = new HashSet<>();
        if (!placedIds.contains(startRoomId)) {
            return visible;
        }

        // Diagonal edges are treated as undirected, so record adjacency both ways.
        Map<String, List<String>> diagonalEdges = new HashMap<>();
        for (DiagonalJunctionPlanner.Junction j : DiagonalJunctionPlanner.plan(placements, rooms)) {
            diagonalEdges.computeIfAbsent(j.anchorRoomId, k -> new ArrayList<>()).add(j.neighborRoomId);
            diagonalEdges.computeIfAbsent(j.neighborRoomId, k -> new ArrayList<>()).add(j.anchorRoomId);
        }

        Deque<String> queue = new ArrayDeque<>();
        visible.add(startRoomId);
        queue.add(startRoomId);
        while (!queue.isEmpty()) {
            String id = queue.poll();

            // A null RoomView gives no cardinal exits, but the room's diagonal neighbors are still
            // followed.
            RoomView rv = rooms.apply(id);
            if (rv != null && rv.exits != null) {
                for (ExitView ev : rv.exits) {
                    if (ev.side == null || !ev.side.isCardinal() || ev.toRoomId == null) {
                        continue;
                    }
                    // An exit without a door always passes. A door passes only when it is not
                    // closed.
                    if (!ev.hasDoor || !ev.closed) {
                        offer(ev.toRoomId, placedIds, visible, queue);
                    }
                }
            }

            for (String neighborId : diagonalEdges.getOrDefault(id, Collections.emptyList())) {
                offer(neighborId, placedIds, visible, queue);
            }
        }
        return visible;
    }

    private static void offer(String roomId, Set<String> placedIds, Set<String> visible, Deque<String> queue) {
        // visible.add doubles as the visited check, so each placed room is queued at most once and
        // the search ends.
        if (roomId != null && placedIds.contains(roomId) && visible.add(roomId)) {
            queue.add(roomId);
        }
    }
}
