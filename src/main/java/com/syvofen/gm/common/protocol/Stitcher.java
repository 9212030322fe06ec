package com.syvofen.gm.common.protocol;

import com.syvofen.gm.common.world.Direction;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lays rooms out on a flat grid by walking their horizontal exits.
 *
 * Geometry: north extends +y, east +x. An exit's offset runs along the parent's
 * edge, measured +x for north/south and +y for east/west.
 */
public final class Stitcher {

    /** BFS depth used for each probe in {@link #nonEuclideanRoomIds}. */
    private static final int MAZE_DETECT_DEPTH = 4;
    /** Room cap used for each probe in {@link #nonEuclideanRoomIds}. */
    private static final int MAZE_DETECT_MAX_ROOMS = 40;

    private Stitcher() {}

    /**
     * BFS out from {@code startRoomId}, over horizontal exits only. A neighbour that
     * would land on cells already taken is dropped rather than drawn overlapping.
     *
     * @param maxDepth BFS rings to place &mdash; center is depth 0
     * @param maxRooms cap on the number of placed rooms
     */
    public static List<PlacedRoom> stitch(Map<String, RoomView> rooms,
                                          String startRoomId,
                                          int maxDepth, int maxRooms) {
        List<PlacedRoom> out = new ArrayList<>();
        RoomView center = rooms.get(startRoomId);
        if (center == null) return out;

        // Offsets are bottom-left corners in tiles, with y growing north.
        Map<String, int[]> placedOff = new HashMap<>();   // roomId --> bottom-left
        // Each cell maps to the room that owns it, and collisions are checked against this map.
        Map<Long, String> occupied = new HashMap<>();     // cell --> roomId
        Deque<String> queue = new ArrayDeque<>();
        Map<String, Integer> depthOf = new HashMap<>();

        // The start room anchors the grid at (0,0), and every other offset is relative to it.
        place(center, 0, 0, occupied, placedOff, out, queue);
        depthOf.put(startRoomId, 0);

        // maxRooms is checked only before each queued room is expanded.
        while (!queue.isEmpty() && out.size() < maxRooms) {
            String id = queue.poll();
            int[] off = placedOff.get(id);
            int depth = depthOf.getOrDefault(id, 0);
            // Rooms at maxDepth are placed, but their exits are not followed. A maxDepth of 0
            // yields just the start room.
            if (depth >= maxDepth) continue;
            RoomView room = rooms.get(id);
            if (room == null) continue;
            for (ExitView ev : room.exits) {
                if (ev.side == null || !ev.side.isHorizontal() || ev.toRoomId == null) continue;
                RoomView target = rooms.get(ev.toRoomId);
                if (target == null) continue;       // neighbour not known
                // The first placement wins. A loop that comes back at a different spot is not
                // redrawn, and inconsistentEdgeEndpoints reports that disagreement afterwards.
                if (placedOff.containsKey(ev.toRoomId)) continue;  // keep the first placement
                int[] at = neighbourOffset(room, off[0], off[1], ev, target);
                if (!cellsFree(occupied, at[0], at[1],
                        widthOf(target), lengthOf(target), ev.toRoomId)) {
                    // A dropped neighbour is neither queued nor given a depth, but an exit from
                    // another room may still place it later.
                    continue;   // collision &rarr; not placed
                }
                // The depth is recorded before place() queues the room, so it is present when the
                // room is polled.
                depthOf.put(ev.toRoomId, depth + 1);
                place(target, at[0], at[1], occupied, placedOff, out, queue);
            }
        }
        return out;
    }

    /**
     * Rooms that sit in a non-Euclidean position: stitching from every room as anchor,
     * collects both endpoints of any horizontal exit whose placed rooms are not where
     * the exit says they should be.
     */
    public static Set<String> nonEuclideanRoomIds(Map<String, RoomView> rooms) {
        Set<String> maze = new HashSet<>();
        if (rooms == null || rooms.isEmpty()) return maze;
        // Each probe runs one bounded stitch of at most 4 rings and 40 rooms, so cost grows
        // linearly with the room count. Anchoring at every room catches mismatches that one anchor
        // would lose to a collision or the depth limit.
        for (String id : rooms.keySet()) {
            // Switch anchor to test the given location
            List<PlacedRoom> placed = stitch(rooms, id, MAZE_DETECT_DEPTH, MAZE_DETECT_MAX_ROOMS);
            // A room is reported if any probe finds one of its horizontal exits inconsistent.
            maze.addAll(inconsistentEdgeEndpoints(rooms, placed));
        }
        return maze;
    }

    /** Whether any placed room's horizontal exit disagrees with the placement. */
    static boolean hasInconsistentHorizontalEdges(Map<String, RoomView> rooms, List<PlacedRoom> placed) {
        return !inconsistentEdgeEndpoints(rooms, placed).isEmpty();
    }

    /**
     * Both endpoints of every horizontal exit between two placed rooms whose placement
     * disagrees with the exit. Empty = the placement is a consistent flat map.
     */
    static Set<String> inconsistentEdgeEndpoints(Map<String, RoomView> rooms, List<PlacedRoom> placed) {
        Set<String> ends = new HashSet<>();
        if (placed == null || placed.isEmpty()) return ends;
        Map<String, int[]> off = new HashMap<>();
        for (PlacedRoom p : placed) off.put(p.roomId, new int[]{p.offsetX, p.offsetY});
        for (PlacedRoom p : placed) {
            RoomView room = rooms.get(p.roomId);
            if (room == null || room.exits == null) continue;
            int[] from = off.get(p.roomId);
            for (ExitView ev : room.exits) {
                if (ev == null || ev.side == null || !ev.side.isHorizontal() || ev.toRoomId == null) continue;
                int[] to = off.get(ev.toRoomId);
                RoomView target = rooms.get(ev.toRoomId);
                // Exits to rooms left unplaced by a collision, the depth or the cap are not
                // judged.
                if (to == null || target == null) continue;   // target not placed
                int[] expected = neighbourOffset(room, from[0], from[1], ev, target);
                // Both ends are reported, because the placement alone can't say which side is
                // wrong.
                if (expected[0] != to[0] || expected[1] != to[1]) { ends.add(p.roomId); ends.add(ev.toRoomId); }
            }
        }
        return ends;
    }

    /** Bottom-left of a neighbour placed via one of this room's exits. */
    public static int[] neighbourOffset(RoomView room, int ox, int oy,
                                        ExitView ev, RoomView target) {
        int w = widthOf(room), l = lengthOf(room);
        int tw = widthOf(target), tl = lengthOf(target);
        // For example, NORTH: a room at (0,0), 6×4, with exit offset 2, and a 4-wide target whose
        // south exit back sits at offset 1, gives (0+2−1, 0+4) = (1,4). Without a back exit, the
        // fallback tw/2 = 2 gives (0,4).
        switch (ev.side) {
            case NORTH:
                // Neighbour's bottom rests on this room's top edge, with the
                // neighbour's exit back lined up with this exit.
                return new int[] {
                        ox + ev.offset - backOffset(target, room, Direction.SOUTH, tw / 2),
                        oy + l };
            // Mirrors NORTH: the neighbour's top touches this room's bottom, so y = oy − tl.
            case SOUTH:
                return new int[] {
                        ox + ev.offset - backOffset(target, room, Direction.NORTH, tw / 2),
                        oy - tl };
            // East and west align along y against the neighbour's west or east exit back. The
            // fallback is half its length.
            case EAST:
                return new int[] {
                        ox + w,
                        oy + ev.offset - backOffset(target, room, Direction.WEST, tl / 2) };
            case WEST:
                return new int[] {
                        ox - tw,
                        oy + ev.offset - backOffset(target, room, Direction.EAST, tl / 2) };
            case NORTHEAST:
                // Diagonals sit flush off the corner, with no offset alignment.
                return new int[] { ox + w, oy + l };
            case NORTHWEST:
                return new int[] { ox - tw, oy + l };
            case SOUTHEAST:
                return new int[] { ox + w, oy - tl };
            case SOUTHWEST:
                return new int[] { ox - tw, oy - tl };
            // Any other direction returns this room's own origin.
            default:
                return new int[] { ox, oy };
        }
    }

    /**
     * The neighbour's own offset for its exit on {@code side} back at us, matched by
     * destination id; {@code fallback} when it has none.
     */
    private static int backOffset(RoomView target, RoomView room, Direction side, int fallback) {
        // The first matching exit wins. room.roomId must be non-null.
        for (ExitView ev : target.exits) {
            if (ev.side == side && room.roomId.equals(ev.toRoomId)) return ev.offset;
        }
        return fallback;
    }

    private static void place(RoomView room, int ox, int oy,
                              Map<Long, String> occupied,
                              Map<String, int[]> placedOff,
                              List<PlacedRoom> out, Deque<String> queue) {
        int w = widthOf(room), l = lengthOf(room);
        // Writes every cell and overwrites owners, so stitch checks cellsFree before each
        // neighbour. The first call sees an empty grid.
        placedOff.put(room.roomId, new int[] { ox, oy });
        for (int x = ox; x < ox + w; x++)
            for (int y = oy; y < oy + l; y++)
                occupied.put(cellKey(x, y), room.roomId);
        PlacedRoom pr = new PlacedRoom();
        pr.roomId = room.roomId;
        pr.offsetX = ox;
        pr.offsetY = oy;
        out.add(pr);
        // Placing also enqueues, so every placed room is later expanded unless the cap or the
        // depth stops it.
        queue.add(room.roomId);
    }

    private static boolean cellsFree(Map<Long, String> occupied, int ox, int oy,
                                     int w, int l, String self) {
        for (int x = ox; x < ox + w; x++)
            for (int y = oy; y < oy + l; y++) {
                String owner = occupied.get(cellKey(x, y));
                // Cells already owned by the room itself don't count as a collision.
                if (owner != null && !owner.equals(self)) return false;
            }
        return true;
    }

    /**
     * Non-positive sizes fall back to 4×4 tiles, so a room without a size still takes cells.
     */
    private static int widthOf(RoomView v) { return v.width > 0 ? v.width : 4; }
    private static int lengthOf(RoomView v) { return v.length > 0 ? v.length : 4; }
    /**
     * x is masked to its unsigned 32 bits so a negative x can't fill the high half, and y takes
     * the high 32 bits. For example, (−1, 2) gives 0x00000002FFFFFFFF.
     */
    private static long cellKey(int x, int y) { return (x & 0xffffffffL) | ((long) y << 32); }
}
