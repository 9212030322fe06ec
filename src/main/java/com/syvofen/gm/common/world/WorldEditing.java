package com.syvofen.gm.common.world;

import java.util.HashSet;
import java.util.Set;

/**
 * Pure world-editing mechanics: structured-ID allocation and a "dig" helper.
 */
public final class WorldEditing {

    private WorldEditing() {}

    // -----------------------------------------------------------------------
    // structured-ID allocation
    // -----------------------------------------------------------------------

    /**
     * The lowest unused numeric suffix within {@code area}'s inclusive
     * {@code [idRangeLow, idRangeHigh]} window, or {@code -1} if the window is
     * exhausted. Scans the area's own rooms for {@code id} values of the form
     * {@code <prefix>.<N>} (prototypes included) and returns the first
     * {@code N} in range not yet present.
     */
    public static int nextFreeId(Area area) {
        // Only numeric suffixes count. Ids with no dot, or with a non-numeric or negative tail,
        // occupy no number.
        Set<Integer> used = new HashSet<>();
        for (Room r : area.rooms.values()) {
            // The suffix is read after the last dot regardless of prefix, so a room with any
            // prefix still claims its number.
            int n = numericSuffix(r.id);
            if (n >= 0) used.add(n);
        }
        // If idRangeLow is greater than idRangeHigh the loop never runs and -1 is returned. The
        // scan is linear in the window size.
        for (int v = area.idRangeLow; v <= area.idRangeHigh; v++) {
            if (!used.contains(v)) return v;
        }
        return -1;
    }

    // -----------------------------------------------------------------------
    // dig
    // -----------------------------------------------------------------------

    /**
     * Create a new room beyond {@code from} on {@code dir}, link the pair, and
     * return it — or {@code null} if {@code from} already has an exit on that
     * side or the area's ID range is exhausted.
     *
     * <p>The new room is marked a {@link Room#prototype}: its name and
     * description are placeholders to be filled in with the standard room
     * editor. Its sector and footprint (both {@code width} and {@code length})
     * match {@code from}.
     *
     * <p>The two rooms are cross-linked: the forward link rides {@code from}'s
     * {@code dir} side and the back link rides the new room's
     * {@code dir.opposite()} side, each with a centre-wall offset.
     */
    public static Room dig(Area area, Room from, Direction dir) {
        // Both refusals happen before anything is created, so a null return leaves the area
        // unchanged.
        if (from.hasExit(dir)) return null;
        int f = nextFreeId(area);
        if (f < 0) return null;

        Room created = new Room();
        // For example, area id "castle" and f = 7 give "castle.7".
        created.id = roomId(area, from, f);
        created.prototype = true;
        // Inherit the source's sector so a dug-out room matches its neighbour.
        created.sector = from.sector;
        created.name = "New Room";
        created.description = "An unfinished room awaiting a description.";
        // Copies the source footprint, but a zero or negative dimension becomes 1.
        created.resize(Math.max(1, from.width), Math.max(1, from.length));

        area.rooms.put(created.id, created);
        link(from, created, dir);
        return created;
    }

    /**
     * Wire a two-way link between adjacent rooms {@code from} → {@code to},
     * both centre-aligned. The forward link rides {@code from}'s {@code dir}
     * side; the back link rides {@code to}'s {@code dir.opposite()} side.
     */
    public static void link(Room from, Room to, Direction dir) {
        Exit out = new Exit();
        out.toRoomId = to.id;
        // Each side uses its own room's footprint, so the forward and back offsets differ when the
        // rooms differ in size.
        out.offset = wallOffset(from, dir);
        from.addExit(dir, out);
        Exit back = new Exit();
        back.toRoomId = from.id;
        back.offset = wallOffset(to, dir.opposite());
        to.addExit(dir.opposite(), back);
    }

    /**
     * The centred offset along {@code side} of {@code room}'s footprint:
     * north/south links ride the row axis (half of {@code width}), east/west
     * the column axis (half of {@code length}). Any other direction has no
     * side and returns {@code 0}.
     */
    static int wallOffset(Room room, Direction side) {
        // Halving truncates: a width of 5 or 4 both give 2. The max keeps a negative dimension
        // from yielding a negative offset.
        if (side == Direction.NORTH || side == Direction.SOUTH) return Math.max(0, room.width / 2);
        if (side == Direction.EAST || side == Direction.WEST) return Math.max(0, room.length / 2);
        return 0; // no side
    }

    /**
     * The {@code id} for a room numbered {@code f}: {@code <prefix>.<f>} where
     * the prefix is the area's id, else the part of {@code from}'s id before
     * its first dot, else {@code area}.
     */
    static String roomId(Area area, Room from, int f) {
        String prefix = area != null ? area.id : null;
        // This is reached only when the area is null or has no id. A from id without a dot falls
        // through to "area".
        if (prefix == null && from != null && from.id != null && from.id.contains(".")) {
            prefix = from.id.substring(0, from.id.indexOf('.'));
        }
        return (prefix != null ? prefix : "area") + "." + f;
    }

    /** The trailing {@code N} of {@code id="<prefix>.<N>"}, or {@code -1}. */
    static int numericSuffix(String id) {
        if (id == null) return -1;
        int dot = id.lastIndexOf('.');
        // For example, "castle.12" gives 12. "castle", "castle.x" and "castle." all give -1; the
        // last because parsing an empty tail throws.
        if (dot < 0) return -1;
        try {
            return Integer.parseInt(id.substring(dot + 1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
