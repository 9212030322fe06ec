package com.syvofen.gm.common.protocol;

import com.syvofen.gm.common.world.Direction;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The passage labels a room's exits read as: the exit list's directions, deduped in
 * {@link Direction} order, where any direction whose doors are all shut reads
 * [bracketed] instead.
 */
public final class RoomExits {

    private RoomExits() {}

    /** The text line: {@code "Exits: n [e] s"}, or {@code "Exits: none"}. */
    public static String line(List<ExitView> exits) {
        List<String> parts = labels(exits);
        return "Exits: " + (parts.isEmpty() ? "none" : String.join(" ", parts));
    }

    /** Just the label words, in {@link Direction} order. */
    public static List<String> labels(List<ExitView> exits) {
        List<String> parts = new ArrayList<>();
        // A null list reads as no exits, so line() prints "Exits: none".
        if (exits == null) return parts;
        Map<Direction, Boolean> closed = new EnumMap<>(Direction.class);
        for (ExitView ev : exits) {
            if (ev == null || ev.side == null) continue;
            // A direction starts as closed and stays closed only while every exit on it is closed.
            // One open or door-less exit unbrackets it: two east exits with one open give "east",
            // and both closed give "[east]".
            closed.put(ev.side, closed.getOrDefault(ev.side, true) && ev.closed);
        }
        // Walking Direction.values() gives a fixed order and one label per direction, however many
        // exits share it.
        for (Direction d : Direction.values()) {
            if (!closed.containsKey(d)) continue;
            String name = d.name().toLowerCase(Locale.ROOT);
            parts.add(closed.get(d) ? "[" + name + "]" : name);
        }
        return parts;
    }
}
