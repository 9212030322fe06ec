package com.syvofen.gm.common.world;

import com.syvofen.gm.common.protocol.ExitView;
import com.syvofen.gm.common.protocol.PlacedRoom;
import com.syvofen.gm.common.protocol.RoomView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Finds the junctions between placed rooms joined by diagonal exits: at most
 * one junction per room pair, anchored on the room whose side toward the
 * other is NE or SE.
 */
public final class DiagonalJunctionPlanner {
    private DiagonalJunctionPlanner() {
    }

    /**
     * One junction per room pair. ox and oy are the anchor's placement offsets, and w and l are
     * the anchor's size, with 4 used when a dimension is unset.
     */
    public static final class Junction {
        public final String anchorRoomId;
        public final String neighborRoomId;
        public final int ox;
        public final int oy;
        public final int w;
        public final int l;
        /** The anchor's diagonal side toward the neighbor (NE or SE). */
        public final Direction direction;
        /** The anchor room's sector. */
        public final String sector;
        /** The anchor room's surface recipe. */
        public final SurfaceRecipe tweak;
        /** Whether the flank sides are not fully open on the anchor room. */
        public final boolean flankMinus;
        public final boolean flankPlus;
        /** False when the anchor or the neighbor room is outdoors. */
        public final boolean ceiling;

        Junction(String anchorRoomId, String neighborRoomId,
                int ox, int oy, int w, int l, Direction direction,
                String sector, SurfaceRecipe tweak,
                boolean flankMinus, boolean flankPlus, boolean ceiling) {
            this.anchorRoomId = anchorRoomId;
            this.neighborRoomId = neighborRoomId;
            this.ox = ox;
            this.oy = oy;
            this.w = w;
            this.l = l;
            this.direction = direction;
            this.sector = sector;
            this.tweak = tweak;
            this.flankMinus = flankMinus;
            this.flankPlus = flankPlus;
            this.ceiling = ceiling;
        }
    }

    /** rooms maps a room id to its view, or null when unknown. */
    public static List<Junction> plan(List<PlacedRoom> placements, Function<String, RoomView> rooms) {
        // Maps each placed room id to its offsets. If a room id is placed twice, the last
        // placement wins.
        Map<String, int[]> at = new HashMap<>();
        for (PlacedRoom p : placements) {
            at.put(p.roomId, new int[] { p.offsetX, p.offsetY });
        }
        // Pair keys ignore order, so a pair joined by exits from both rooms yields one junction. A
        // key is recorded before the anchor view is checked, so a pair dropped there is not tried
        // again from the other room.
        Set<String> handled = new HashSet<>();
        List<Junction> out = new ArrayList<>();
        for (PlacedRoom p : placements) {
            RoomView pv = rooms.apply(p.roomId);
            if (pv == null) {
                continue;
            }
            for (ExitView ev : pv.exits) {
                Direction d = ev.side;
                if (d == null || !d.isDiagonal() || ev.toRoomId == null) {
                    continue;
                }
                int[] n = at.get(ev.toRoomId);
                // An exit to an unplaced room stops at n == null, before its pair is recorded.
                if (n == null || !handled.add(pairKey(p.roomId, ev.toRoomId))) {
                    continue;
                }
                // The room whose side toward the other is NE or SE anchors the junction.
                String anchor;
                int ac;
                int ar;
                Direction dir;
                String neighbor;
                // For any other diagonal, the target room becomes the anchor. Its offsets are
                // used, and the side is flipped with opposite() so it is seen from that room.
                if (d != Direction.NORTHEAST && d != Direction.SOUTHEAST) {
                    anchor = ev.toRoomId;
                    ac = n[0];
                    ar = n[1];
                    dir = d.opposite();
                    neighbor = p.roomId;
                } else {
                    anchor = p.roomId;
                    ac = p.offsetX;
                    ar = p.offsetY;
                    dir = d;
                    neighbor = ev.toRoomId;
                }
                RoomView anchorView = rooms.apply(anchor);
                if (anchorView == null) {
                    continue;
                }
                // May be null. In that case only the anchor's sector decides whether there is a
                // ceiling.
                RoomView neighborView = rooms.apply(neighbor);
                Direction[] flanks = DiagonalCorridorGeometry.flankSides(dir);
                // Both flank flags read only the anchor room's exits, never the neighbor's.
                boolean flankMinus = !sideFullyOpen(anchorView, flanks[0]);
                boolean flankPlus = !sideFullyOpen(anchorView, flanks[1]);
                boolean ceiling = !Sectors.isOutdoor(anchorView.sector)
                        && (neighborView == null || !Sectors.isOutdoor(neighborView.sector));
                out.add(new Junction(anchor, neighbor, ac, ar, sizeW(anchorView), sizeL(anchorView), dir,
                        anchorView.sector, anchorView.surface,
                        flankMinus,
                        flankPlus,
                        ceiling));
            }
        }
        return out;
    }

    /**
     * Orders the two ids, so ("B", "A") and ("A", "B") both give "A|B".
     */
    private static String pairKey(String a, String b) {
        return a.compareTo(b) <= 0 ? a + "|" + b : b + "|" + a;
    }

    /** True when an unshaped room has a doorless exit on the given side. */
    private static boolean sideFullyOpen(RoomView rv, Direction side) {
        // A shaped room never counts as fully open, whatever exits it has.
        if (rv.shaped) {
            return false;
        }
        for (ExitView e : rv.exits) {
            if (e.side == side && !e.hasDoor) {
                return true;
            }
        }
        return false;
    }

    /** Room width, defaulting to 4 when unset. */
    private static int sizeW(RoomView rv) {
        return rv.width > 0 ? rv.width : 4;
    }

    /** Room length, defaulting to 4 when unset. */
    private static int sizeL(RoomView rv) {
        return rv.length > 0 ? rv.length : 4;
    }
}
