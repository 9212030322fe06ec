package com.syvofen.gm.client;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.syvofen.gm.common.protocol.ExitView;
import com.syvofen.gm.common.protocol.ProtocolJson;
import com.syvofen.gm.common.protocol.RoomView;
import com.syvofen.gm.common.protocol.Stitcher;
import com.syvofen.gm.common.world.Direction;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The explored-room map. */
public class AutoMap {
    /**
     * One recorded room, used for both placement (gx, gy, width, length in
     * grid cells) and exit lines (room ids it connects to).
     */
    public static class Node {
        public int gx;
        public int gy;
        public int width = 1;
        public int length = 1;
        public String sector;
        /** Display name this room was last recorded under. */
        public String name;
        /** Optional explicit pick color as a hex string; null or empty means derived. */
        public String pickColor;
        /** Room ids this room connects to; used to draw the exit lines. */
        public List<String> exits = new ArrayList<>();
        /**
         * True once this room has been recorded as visited, false when it was
         * only placed from an atlas. Defaults to true.
         */
        public boolean visited = true;
    }

    public Map<String, Node> nodes = new HashMap<>();

    /**
     * An area is whatever precedes the first '.' in a room id ("mp2_circle.3"
     * is in area "mp2_circle"). A room id with no '.' is its own whole area.
     */
    static String areaPrefix(String id) {
        if (id == null) {
            return "";
        }
        int dot = id.indexOf('.');
        // Only the first '.' counts: "a.b.3" is in area "a".
        return dot < 0 ? id : id.substring(0, dot);
    }

    /**
     * The numeric part of a room id ("mp2_circle.3" -> 3); a non-numeric part
     * falls back to its hash code.
     */
    static int roomNumber(String id) {
        if (id == null) {
            return 0;
        }
        int dot = id.indexOf('.');
        // Everything after the first dot is parsed, so "a.b.3" tries "b.3", fails, and falls back
        // to that string's hash code.
        String numPart = dot >= 0 ? id.substring(dot + 1) : id;
        try {
            return Integer.parseInt(numPart);
        } catch (NumberFormatException e) {
            return numPart.hashCode();
        }
    }

    /** Only the nodes sharing {@code currentId}'s area prefix. */
    Map<String, Node> nodesForArea(String currentId) {
        String prefix = areaPrefix(currentId);
        // A null id, or one starting with '.', gives an empty prefix. Every node is then returned
        // as the live map itself, not a copy.
        if (prefix.isEmpty()) {
            return nodes;
        }
        Map<String, Node> filtered = new HashMap<>();
        for (Map.Entry<String, Node> e : nodes.entrySet()) {
            if (prefix.equals(areaPrefix(e.getKey()))) {
                filtered.put(e.getKey(), e.getValue());
            }
        }
        return filtered;
    }

    /** Record this room in the map as visited. */
    public void record(String id, int gx, int gy, int width, int length, String sector) {
        record(id, gx, gy, width, length, sector, null, null, null);
    }

    /**
     * Same, with the room's exit room ids so the map draws lines between
     * connected rooms.
     */
    public void record(String id, int gx, int gy, int width, int length, String sector, List<String> exits) {
        record(id, gx, gy, width, length, sector, null, null, exits);
    }

    public void record(String id, int gx, int gy, int width, int length, String sector, String name) {
        record(id, gx, gy, width, length, sector, name, null, null);
    }

    public void record(String id, int gx, int gy, int width, int length, String sector, String name, String pickColor) {
        record(id, gx, gy, width, length, sector, name, pickColor, null);
    }

    public void record(String id, int gx, int gy, int width, int length, String sector,
                       String name, String pickColor, List<String> exits) {
        // Re-recording an id overwrites its placement, sector, pick color and exits. A null name
        // keeps the old name, but a null pickColor clears the old color.
        Node n = nodes.computeIfAbsent(id, k -> new Node());
        n.gx = gx;
        n.gy = gy;
        n.width = width;
        n.length = length;
        n.sector = sector;
        if (name != null) {
            n.name = name;
        }
        n.pickColor = pickColor;
        // The exits are copied, so later changes to the caller's list do not reach the node.
        n.exits = exits == null ? new ArrayList<>() : new ArrayList<>(exits);
        // Recording a room as visited also upgrades a node that was placed from the atlas.
        n.visited = true;
    }

    /**
     * Fold an atlas room into the map without overwriting a room already
     * recorded as visited. The node is stored as unvisited.
     */
    public void recordAtlas(String id, int gx, int gy, int width, int length, String sector,
                            String name, String pickColor, List<String> exits) {
        Node existing = nodes.get(id);
        // A visited room keeps its own data. Only a missing or unvisited node is overwritten with
        // atlas data.
        if (existing != null && existing.visited) {
            return;
        }
        Node n = nodes.computeIfAbsent(id, k -> new Node());
        n.gx = gx;
        n.gy = gy;
        n.width = width;
        n.length = length;
        n.sector = sector;
        // Unlike record, this overwrites the name even with null.
        n.name = name;
        n.pickColor = pickColor;
        n.exits = exits == null ? new ArrayList<>() : new ArrayList<>(exits);
        n.visited = false;
    }

    public Node get(String id) {
        return nodes.get(id);
    }

    public String nameOf(String id) {
        Node n = nodes.get(id);
        return n != null && n.name != null ? n.name : id;
    }

    /** Load a previously saved map (best-effort). */
    public void load(Path file) {
        try {
            if (Files.exists(file)) {
                // The node map is replaced wholesale. A missing file, a file with null nodes, or
                // an unreadable file leaves the current map unchanged.
                AutoMap loaded = ProtocolJson.mapper().readValue(Files.readString(file), AutoMap.class);
                if (loaded != null && loaded.nodes != null) {
                    nodes = loaded.nodes;
                }
            }
        } catch (Exception ignore) {
        }
    }

    /** Persist the whole map (best-effort). */
    public void save(Path file) {
        try {
            Path parent = file.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // The whole file is rewritten on every save.
            Files.writeString(file, ProtocolJson.mapper().writeValueAsString(this));
        } catch (Exception ignore) {
        }
    }

    private static final Color UNKNOWN_SECTOR = new Color(0.58f, 0.34f, 0.62f, 1f);

    /** Scale and origin of one area's auto-fit layout. */
    private static class Layout {
        float scale;
        float ox;
        float oy;
    }

    /**
     * A small grid of rooms around {@code current}: the room itself at the
     * origin, plus one node per horizontal exit, placed via
     * {@link Stitcher#neighbourOffset}. A neighbour found in {@code knownRooms}
     * is placed with its own size; otherwise a placeholder the size of the
     * current room is used (see {@link #syntheticNeighbour}).
     */
    public static Map<String, Node> localMazeNodes(RoomView current, Map<String, RoomView> knownRooms) {
        Map<String, Node> local = new LinkedHashMap<>();
        if (current == null || current.roomId == null) {
            return local;
        }
        // Non-positive sizes count as 1, so placement never works with an empty room.
        int cw = current.width > 0 ? current.width : 1;
        int cl = current.length > 0 ? current.length : 1;
        Node here = new Node();
        here.gx = 0;
        here.gy = 0;
        here.width = cw;
        here.length = cl;
        here.sector = current.sector;
        here.name = current.name;
        here.visited = true;
        List<String> exitIds = new ArrayList<>();
        // The exit list includes up/down exits too. Lines to ids that are not placed are skipped
        // when rendering.
        if (current.exits != null) {
            for (ExitView ev : current.exits) {
                if (ev != null && ev.toRoomId != null) {
                    exitIds.add(ev.toRoomId);
                }
            }
        }
        here.exits = exitIds;
        local.put(current.roomId, here);
        if (current.exits == null) {
            return local;
        }
        for (ExitView ev : current.exits) {
            // Horizontal exits only; up/down exits are not placed.
            if (ev == null || ev.side == null || !ev.side.isHorizontal()
                    || ev.toRoomId == null || local.containsKey(ev.toRoomId)) {
                continue;
            }
            RoomView dest = knownRooms != null ? knownRooms.get(ev.toRoomId) : null;
            // A destination not found in knownRooms is placed with the current room's size and
            // sector.
            RoomView placeAs = dest != null ? dest : syntheticNeighbour(ev.toRoomId, cw, cl, current.sector);
            // The current room sits at (0, 0), so every offset is relative to it.
            int[] at = Stitcher.neighbourOffset(current, 0, 0, ev, placeAs);
            Node n = new Node();
            n.gx = at[0];
            n.gy = at[1];
            n.width = placeAs.width > 0 ? placeAs.width : 1;
            n.length = placeAs.length > 0 ? placeAs.length : 1;
            n.sector = placeAs.sector != null ? placeAs.sector : current.sector;
            n.name = placeAs.name;
            n.visited = true;
            // Neighbours get no exits, so the only lines drawn are the ones from the current room.
            n.exits = new ArrayList<>();
            local.put(ev.toRoomId, n);
        }
        return local;
    }

    /** A bare stand-in room with the given id, size and sector. */
    private static RoomView syntheticNeighbour(String id, int width, int length, String sector) {
        RoomView v = new RoomView();
        v.roomId = id;
        v.width = width;
        v.length = length;
        v.sector = sector;
        return v;
    }

    /** Fit one area's footprints into a padded region, scaling uniformly. */
    private static Layout computeLayout(Map<String, Node> areaNodes, float x, float y, float w, float h) {
        // These are the bounds in grid cells, with far edges including the room's size. Example:
        // rooms at gx 0 (width 2) and gx 3 (width 1) give minX 0, maxX 4, span 4.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (Node n : areaNodes.values()) {
            minX = Math.min(minX, n.gx);
            minY = Math.min(minY, n.gy);
            maxX = Math.max(maxX, n.gx + n.width);
            maxY = Math.max(maxY, n.gy + n.length);
        }
        // The floor of 1 keeps a zero span from dividing by zero.
        float spanX = Math.max(1, maxX - minX);
        float spanY = Math.max(1, maxY - minY);
        float pad = 16f;
        Layout layout = new Layout();
        // One scale serves both axes, and the tighter axis decides it. Example: w 200 and span 4
        // give (200 - 32) / 4 = 42 pixels per cell.
        layout.scale = Math.min((w - 2 * pad) / spanX, (h - 2 * pad) / spanY);
        layout.ox = x + pad - minX * layout.scale;
        layout.oy = y + pad - minY * layout.scale;
        return layout;
    }

    /** An area's rooms in a stable draw order (sorted by id); the pick buffer depends on it. */
    private static List<String> drawOrder(Map<String, Node> areaNodes) {
        List<String> ids = new ArrayList<>(areaNodes.keySet());
        // Ids sort as strings, so "a.10" comes before "a.2". Pick colors resolve collisions in
        // this order, so the pick pass and the color pass must share it.
        Collections.sort(ids);
        return ids;
    }

    /**
     * Draw the current area's auto-map into the rectangle (x, y, w, h) using {@code
     * shapes}. Rooms are filled squares in their sector's color; the room the
     * player is currently in gets a white outline.
     */
    public void render(ShapeRenderer shapes, float x, float y, float w, float h,
                       String currentId, Direction facing, Map<String, Color> sectorColors) {
        render(shapes, x, y, w, h, currentId, facing, sectorColors, null);
    }

    /**
     * As {@link #render}, but a non-null {@code overrideNodes} map is drawn
     * instead of the current area's nodes.
     */
    public void render(ShapeRenderer shapes, float x, float y, float w, float h,
                       String currentId, Direction facing, Map<String, Color> sectorColors,
                       Map<String, Node> overrideNodes) {
        Map<String, Node> areaNodes = overrideNodes != null ? overrideNodes : nodesForArea(currentId);
        if (areaNodes.isEmpty()) {
            return;
        }
        Layout layout = computeLayout(areaNodes, x, y, w, h);
        float scale = layout.scale;
        float ox = layout.ox;
        float oy = layout.oy;

        // Exit lines first, so the room shapes paint over them. Each pair is
        // drawn once, keyed by the two ids in sorted order.
        shapes.begin(ShapeRenderer.ShapeType.Line);
        shapes.setColor(0.55f, 0.55f, 0.6f, 1f);
        Set<String> drawnPairs = new HashSet<>();
        for (Map.Entry<String, Node> e : areaNodes.entrySet()) {
            Node n = e.getValue();
            if (n.exits == null) {
                continue;
            }
            float ncx = ox + (n.gx + n.width / 2f) * scale;
            float ncy = oy + (n.gy + n.length / 2f) * scale;
            for (String toId : n.exits) {
                Node to = areaNodes.get(toId);
                if (to == null) {
                    continue; // the far side isn't on the map
                }
                // Example: rooms "a.1" and "a.2" give key "a.1|a.2" from either end, so a two-way
                // exit is drawn once.
                String pairKey = e.getKey().compareTo(toId) < 0
                    ? e.getKey() + "|" + toId
                    : toId + "|" + e.getKey();
                if (!drawnPairs.add(pairKey)) {
                    continue;
                }
                float tcx = ox + (to.gx + to.width / 2f) * scale;
                float tcy = oy + (to.gy + to.length / 2f) * scale;
                shapes.line(ncx, ncy, tcx, tcy);
            }
        }
        shapes.end();

        shapes.begin(ShapeRenderer.ShapeType.Filled);
        for (String id : drawOrder(areaNodes)) {
            Node n = areaNodes.get(id);
            // A missing or unknown sector falls back to UNKNOWN_SECTOR.
            Color c = n.sector != null && sectorColors.containsKey(n.sector) ? sectorColors.get(n.sector) : UNKNOWN_SECTOR;
            // Rooms placed only from the atlas are dimmed to 40% brightness.
            float shade = n.visited ? 1.0f : 0.4f;
            shapes.setColor(c.r * shade, c.g * shade, c.b * shade, 1f);
            // The -1 leaves a one-pixel gap between adjacent rooms. The 1-pixel minimum keeps tiny
            // rooms visible.
            float cellW = n.width * scale - 1;
            float cellH = n.length * scale - 1;
            shapes.rect(ox + n.gx * scale, oy + n.gy * scale, Math.max(1f, cellW), Math.max(1f, cellH));
        }
        shapes.end();

        // Light outline for never-visited (atlas-placed) rooms.
        shapes.begin(ShapeRenderer.ShapeType.Line);
        shapes.setColor(0.75f, 0.75f, 0.8f, 1f);
        for (String id : drawOrder(areaNodes)) {
            Node n = areaNodes.get(id);
            if (n.visited) {
                continue;
            }
            float cellW = Math.max(1f, n.width * scale - 1);
            float cellH = Math.max(1f, n.length * scale - 1);
            shapes.rect(ox + n.gx * scale, oy + n.gy * scale, cellW, cellH);
        }
        shapes.end();

        // This outline is drawn after the fills and atlas outlines, so it sits on top.
        Node cur = areaNodes.get(currentId);
        if (cur != null) {
            shapes.begin(ShapeRenderer.ShapeType.Line);
            shapes.setColor(1f, 1f, 1f, 1f);
            float cellW = Math.max(1f, cur.width * scale - 1);
            float cellH = Math.max(1f, cur.length * scale - 1);
            shapes.rect(ox + cur.gx * scale, oy + cur.gy * scale, cellW, cellH);
            shapes.end();
        }

        if (cur != null && facing != null) {
            shapes.begin(ShapeRenderer.ShapeType.Filled);
            float pcx = ox + (cur.gx + cur.width / 2f) * scale;
            float pcy = oy + (cur.gy + cur.length / 2f) * scale;
            // The arrow's size is 35% of the room's smaller side, but never under 4 pixels.
            float r = Math.max(4f, Math.min(cur.width, cur.length) * scale * 0.35f);
            // The yaw is the enum ordinal times 45 degrees, so Direction's declaration order sets
            // the arrow angle; ordinal 2 gives 90.
            float yaw = facing.ordinal() * 45f;
            shapes.setColor(UiTheme.MAP_FACING_MARKER);
            // Sin drives x and cos drives y, so yaw 0 points up (+y). The two back corners sit at
            // ±140 degrees, at 0.6 of the radius.
            shapes.triangle(pcx + r * MathUtils.sinDeg(yaw), pcy + r * MathUtils.cosDeg(yaw),
                            pcx + 0.6f * r * MathUtils.sinDeg(yaw + 140f), pcy + 0.6f * r * MathUtils.cosDeg(yaw + 140f),
                            pcx + 0.6f * r * MathUtils.sinDeg(yaw - 140f), pcy + 0.6f * r * MathUtils.cosDeg(yaw - 140f));
            shapes.end();
        }
    }

    /**
     * A room's derived pick color: a deterministic function of its room
     * number and its sector's base color, varying hue, saturation and
     * brightness around the base.
     */
    static Color pickColorFor(String roomId, Color base) {
        int number = roomNumber(roomId);
        // Golden-ratio step mapped into [0, 1), also for negative numbers.
        float t = ((number * 0.618034f) % 1f + 1f) % 1f;
        float[] hsv = base.toHsv(new float[3]);
        // The hue moves by at most ±20 degrees. Adding 360 keeps it non-negative before the wrap.
        hsv[0] = (hsv[0] + (t - 0.5f) * 40f + 360f) % 360f;
        // Saturation moves by ±0.15 and brightness by ±0.175. Both are clamped to [0.15, 1], so a
        // derived color never has zero brightness.
        hsv[1] = MathUtils.clamp(hsv[1] + ((t * 5f % 1f) - 0.5f) * 0.3f, 0.15f, 1f);
        hsv[2] = MathUtils.clamp(hsv[2] + ((t * 3f % 1f) - 0.5f) * 0.35f, 0.15f, 1f);
        Color c = new Color().fromHsv(hsv);
        c.a = 1f;
        return c;
    }

    /**
     * A parsed pick-color override, or null when the value is blank or
     * malformed.
     */
    static Color parsePickColorOverride(String hex) {
        if (hex == null || hex.isEmpty()) {
            return null;
        }
        try {
            // Any parse failure yields null, and the derived color is used instead.
            return Color.valueOf(hex);
        } catch (Exception e) {
            return null;
        }
    }

    /** A channel's byte value, truncated. */
    static int channelByte(float channel) {
        // The value is truncated, not rounded: 0.5 gives 127 and 1.0 gives 255.
        return (int) (255f * channel);
    }

    /** The 24-bit RGB key of a color. */
    static int colorKey(Color c) {
        // Example: r 1, g 0, b 0.5 gives key 0xFF007F.
        return (channelByte(c.r) << 16) | (channelByte(c.g) << 8) | channelByte(c.b);
    }

    /**
     * The pick color every room in this area draws with, each one unique:
     * a colliding color has its blue channel nudged until its key is free.
     */
    public Map<String, Color> pickColors(String currentId, Map<String, Color> sectorColors) {
        return pickColors(currentId, sectorColors, null);
    }

    public Map<String, Color> pickColors(String currentId, Map<String, Color> sectorColors,
                                         Map<String, Node> overrideNodes) {
        Map<String, Node> areaNodes = overrideNodes != null ? overrideNodes : nodesForArea(currentId);
        Map<String, Color> colors = new LinkedHashMap<>();
        Set<Integer> used = new HashSet<>();
        used.add(0x000000); // the pick buffer's clear color is black: never a room's
        for (String id : drawOrder(areaNodes)) {
            Node n = areaNodes.get(id);
            // Rooms with a null or unknown sector derive their color from gray.
            Color base = sectorColors.getOrDefault(n.sector, Color.GRAY);
            // An explicit override replaces the derived color.
            Color override = parsePickColorOverride(n.pickColor);
            Color pick = override != null ? override : pickColorFor(id, base);
            int key = colorKey(pick);
            // Each step raises the blue byte by one, wrapping 255 to 0, and keeps red and green.
            // It repeats until the key is unused.
            while (used.contains(key)) {
                pick = new Color(pick.r, pick.g,
                                 ((channelByte(pick.b) + 1) % 256) / 255f, 1f);
                key = colorKey(pick);
            }
            used.add(key);
            colors.put(id, pick);
        }
        return colors;
    }

    /**
     * Render the area's squares in their pick colors (see
     * {@link #pickColors}), returning a color-key → room id index for cursor
     * picking. The region is cleared to black first so a read-back miss maps
     * to no room.
     */
    public Map<Integer, String> renderPickBuffer(ShapeRenderer shapes, float x, float y, float w, float h,
                                                 String currentId, Map<String, Color> sectorColors) {
        return renderPickBuffer(shapes, x, y, w, h, currentId, sectorColors, null);
    }

    public Map<Integer, String> renderPickBuffer(ShapeRenderer shapes, float x, float y, float w, float h,
                                                 String currentId, Map<String, Color> sectorColors,
                                                 Map<String, Node> overrideNodes) {
        Map<Integer, String> index = new LinkedHashMap<>();
        shapes.begin(ShapeRenderer.ShapeType.Filled);
        // The clear color black matches the key that pickColors reserves, so an empty pixel maps
        // to no room.
        shapes.setColor(0f, 0f, 0f, 1f);
        shapes.rect(x, y, w, h);
        shapes.end();
        Map<String, Node> areaNodes = overrideNodes != null ? overrideNodes : nodesForArea(currentId);
        if (areaNodes.isEmpty()) {
            return index;
        }
        Layout layout = computeLayout(areaNodes, x, y, w, h);
        // Colors come from the same node set and draw order as this pass, so the keys match what
        // is drawn.
        Map<String, Color> colors = pickColors(currentId, sectorColors, overrideNodes);
        shapes.begin(ShapeRenderer.ShapeType.Filled);
        for (String id : drawOrder(areaNodes)) {
            Node n = areaNodes.get(id);
            Color c = colors.get(id);
            shapes.setColor(c);
            float cellW = Math.max(1f, n.width * layout.scale - 1);
            float cellH = Math.max(1f, n.length * layout.scale - 1);
            shapes.rect(layout.ox + n.gx * layout.scale, layout.oy + n.gy * layout.scale, cellW, cellH);
            // A read-back pixel finds its room only if it is turned into a key with the same
            // truncation.
            index.put(colorKey(c), id);
        }
        shapes.end();
        return index;
    }
}
