package com.syvofen.gm.common.world;

import com.syvofen.gm.common.protocol.ExitView;
import com.syvofen.gm.common.protocol.RoomView;

import java.util.Map;
import java.util.function.Function;

/**
 * Opens the facing corner of a room reached through a diagonal exit, so a one-way diagonal exit
 * can be entered. Only fills where the facing side has no exit authored.
 */
public final class OneWayDiagonalCorners {
    /**
     * Static helpers only; never instantiated.
     */
    private OneWayDiagonalCorners() { }

    /**
     * Apply the rule across {@code inflatedRooms} (id to inflated Room). {@code rooms} is the
     * parallel flat view whose exits carry the diagonal side and target id.
     */
    public static void open(Map<String, Room> inflatedRooms,
            Function<String, RoomView> rooms) {
        for (Map.Entry<String, Room> entry : inflatedRooms.entrySet()) {
            RoomView rv = rooms.apply(entry.getKey());
            if (rv == null || rv.exits == null) {
                continue;
            }
            for (ExitView ev : rv.exits) {
                Direction dir = ev.side;
                // Only a diagonal exit with a target can create a one-way corner. Cardinal exits
                // and exits with no target are skipped.
                if (dir == null || !dir.isDiagonal() || ev.toRoomId == null) {
                    continue;
                }
                // A target that is not in inflatedRooms is left alone.
                Room target = inflatedRooms.get(ev.toRoomId);
                if (target == null) {
                    continue;
                }
                Direction facing = dir.opposite();
                // hasExit matches an exit at any offset on that side, so any authored exit on the
                // facing side blocks the fill.
                if (!target.hasExit(facing)) {
                    RoomInflater.openFacingCorner(target, facing);
                }
            }
        }
    }
}
