package com.syvofen.gm.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Edge-docked window dock + slide logic.
 *
 * <p>Layer 1 (tags) — {@link #layoutTags} packs one fixed-size tag per edge-docked window onto its
 * {@link HudDock} edge, deterministically ordered. Purely geometric, no LibGDX types.
 *
 * <p>Layer 2 (reveal) — {@link #resolveRevealed} maps the mouse + the tag rects to the set of
 * window ids currently slid into view. Hovering a tag slides its window out; edit mode
 * force-reveals. The drawn rect uses the window's REAL (dragged) geometry, never the tag — see
 * {@link #isDrawn}.
 */
public final class EdgeDock {
    /** Fixed tag thickness (cross the edge) at 1:1; the tag body is this many px deep. */
    public static final float BASE_TAG_THICKNESS = 16f;
    /** Fixed tag length (along the edge) at 1:1. */
    public static final float BASE_TAG_LENGTH = 72f;
    /** Gap between adjacent tags on the same edge at 1:1. */
    public static final float BASE_TAG_GAP = 4f;
    /** Inset from the screen corner where the first tag on an edge sits; also the perpendicular margin. */
    public static final float BASE_TAG_MARGIN = 8f;

    /**
     * Static helpers only; never instantiated.
     */
    private EdgeDock() {
    }

    /** One dock tag. Geometry is screen-pixel rect, origin bottom-left (matches the Stage). */
    public static final class Tag {
        /** The window id this tag docks for. */
        public final String windowId;
        /** The screen edge the tag sits on. */
        public final HudDock edge;
        /**
         * For LEFT/RIGHT tags w is the thickness and h the length; TOP/BOTTOM tags swap the two.
         */
        public final float x, y, w, h;

        public Tag(String windowId, HudDock edge, float x, float y, float w, float h) {
            this.windowId = windowId;
            this.edge = edge;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }

        /** Screen-space hit test (origin bottom-left). */
        public boolean contains(float px, float py) {
            // Bounds are inclusive, so a point exactly on a tag's edge counts as inside.
            return px >= x && px <= x + w && py >= y && py <= y + h;
        }
    }

    /**
     * Lay out one {@link Tag} for every visible, edge-docked window on {@code layout}, packed along
     * its own edge. Pure geometry — deterministic for a given input.
     *
     * <p>Along each edge the tag of the window whose center is nearer the top (for left/right edges)
     * or left (for top/bottom edges) sits first, so two windows both docked to the LEFT stack with
     * the upper window's tag above the lower window's tag, and the top/bottom edges run left→right.
     */
    public static List<Tag> layoutTags(HudLayout layout, float screenW, float screenH, float scale) {
        if (layout == null) return List.of();
        // All four edges are seeded up front, so each sort and place call below gets a list,
        // possibly empty, and never null.
        Map<HudDock, List<HudWindow>> byEdge = new LinkedHashMap<>();
        byEdge.put(HudDock.LEFT, new ArrayList<>());
        byEdge.put(HudDock.RIGHT, new ArrayList<>());
        byEdge.put(HudDock.TOP, new ArrayList<>());
        byEdge.put(HudDock.BOTTOM, new ArrayList<>());
        for (HudWindow w : layout.all()) {
            if (w == null || !w.visible || !w.edgeDocked) continue;
            if (w.dock == null || w.dock == HudDock.NONE) continue;
            List<HudWindow> row = byEdge.get(w.dock);
            // A dock value outside the four seeded edges has no row, so its window gets no tag.
            if (row != null) row.add(w);
        }
        // Order each edge so the upper/left window's tag is the first (topmost for left/right edges,
        // leftmost for top/bottom edges).
        sortForEdge(byEdge.get(HudDock.LEFT), true);
        sortForEdge(byEdge.get(HudDock.RIGHT), true);
        sortForEdge(byEdge.get(HudDock.TOP), false);
        sortForEdge(byEdge.get(HudDock.BOTTOM), false);

        // Every size scales by the same factor. At scale 2 this gives 32 thick, 144 long, 8 gap
        // and 16 margin.
        float thick = BASE_TAG_THICKNESS * scale;
        float length = BASE_TAG_LENGTH * scale;
        float gap = BASE_TAG_GAP * scale;
        float margin = BASE_TAG_MARGIN * scale;

        List<Tag> tags = new ArrayList<>();
        placeVertical(tags, byEdge.get(HudDock.LEFT), HudDock.LEFT, 0f, thick, length, gap, margin,
                screenH, screenW);
        // A RIGHT column starts at screenW - thick so the tag's outer side sits on the screen
        // edge.
        placeVertical(tags, byEdge.get(HudDock.RIGHT), HudDock.RIGHT, screenW - thick, thick, length, gap, margin,
                screenH, screenW);
        // The origin is bottom-left, so the TOP row sits one thickness below screenH.
        placeHorizontal(tags, byEdge.get(HudDock.TOP), HudDock.TOP, screenH - thick, thick, length, gap, margin,
                screenW, screenH);
        placeHorizontal(tags, byEdge.get(HudDock.BOTTOM), HudDock.BOTTOM, 0f, thick, length, gap, margin,
                screenW, screenH);
        // The returned list is read-only; callers must copy it before changing it.
        return Collections.unmodifiableList(tags);
    }

    /**
     * Resolve which window ids are currently revealed (slid into view) from the mouse + the tags.
     *
     * <p>A window is revealed while the mouse hovers its tag OR it was revealed last frame and its
     * rect contains the mouse (so the window stays open once the cursor slides from the tag onto the
     * window). In edit mode every visible docked window is force-revealed.
     *
     * @param previous the ids revealed last frame (for the "moved onto the window" case)
     */
    public static Set<String> resolveRevealed(HudLayout layout, List<Tag> tags, Set<String> previous,
            float mouseX, float mouseY, boolean editMode) {
        // A fresh set is built every call, and the caller's previous set is never modified.
        Set<String> revealed = new HashSet<>();
        if (layout == null) return revealed;
        if (previous == null) previous = Set.of();
        if (tags == null) tags = List.of();

        for (HudWindow w : layout.all()) {
            if (w == null || !w.visible || !w.edgeDocked) continue;
            // Edit mode reveals the window no matter where the mouse is or whether it has a tag.
            if (editMode) {
                revealed.add(w.id);
                continue;
            }
            boolean overTag = false;
            for (Tag tag : tags) {
                // Tags are matched by window id, so w.id must be non-null.
                if (w.id.equals(tag.windowId) && tag.contains(mouseX, mouseY)) {
                    overTag = true;
                    break;
                }
            }
            // Hovering a window's rect alone does not reveal it; it had to be revealed last frame,
            // normally by hovering its tag.
            boolean keepOpen = previous.contains(w.id) && w.contains(mouseX, mouseY);
            if (overTag || keepOpen) revealed.add(w.id);
        }
        return revealed;
    }

    /**
     * Whether a window is drawn this frame. A non-docked window always draws. A docked window draws
     * its REAL geometry once revealed; otherwise only its dock tag shows.
     */
    public static boolean isDrawn(HudWindow win, Set<String> revealed) {
        if (win == null || !win.visible) return false;
        if (!win.edgeDocked) return true;
        return revealed != null && revealed.contains(win.id);
    }

    /**
     * Sorts in place, so the list must be non-null and mutable.
     */
    private static void sortForEdge(List<HudWindow> list, boolean verticalEdge) {
        list.sort((a, b) -> {
            // Anchor coordinate: vertical edges order by center y, horizontal edges by center x.
            float ca = verticalEdge ? a.y + a.h * 0.5f : a.x + a.w * 0.5f;
            float cb = verticalEdge ? b.y + b.h * 0.5f : b.x + b.w * 0.5f;
            // Higher y comes first on vertical edges; lower x comes first on horizontal edges.
            int cmp = verticalEdge ? Float.compare(cb, ca) : Float.compare(ca, cb);
            if (cmp != 0) return cmp;
            // The id tie-break keeps the order stable when two windows share a centre, whatever
            // order layout.all() returns.
            return a.id.compareTo(b.id);
        });
    }

    /** Pack tags down a left/right edge, wrapping to a new column when the column runs out of height. */
    private static void placeVertical(List<Tag> out, List<HudWindow> windows, HudDock edge, float startX,
            float thick, float length, float gap, float margin, float screenH, float screenW) {
        // The first tag's top edge sits one margin below the screen top. At screenH 720 and scale
        // 1, startY = 720 - 8 - 72 = 640.
        float startY = screenH - margin - length;
        float y = startY;
        float x = startX;
        // Each new column steps inward from the edge (LEFT → +x, RIGHT → -x).
        float colStep = (edge == HudDock.LEFT) ? (thick + gap) : -(thick + gap);
        // The farthest x a column may step to, to keep tags on-screen.
        float limitX = (edge == HudDock.LEFT) ? (screenW - thick) : 0f;
        for (HudWindow w : windows) {
            // The check runs before placing, so a tag is placed only if its bottom is at least
            // margin. At screenH 720 the y values are 640, 564, ... 32, which is 9 tags per
            // column.
            if (y < margin) {
                // Column exhausted — wrap to a new column inward, clamped to the screen.
                float next = x + colStep;
                boolean withinLimit = (edge == HudDock.LEFT) ? next <= limitX : next >= limitX;
                // Once the limit is reached, every later column clamps to the same x, and those
                // tags overlap.
                x = withinLimit ? next : limitX;
                y = startY;
            }
            out.add(new Tag(w.id, edge, x, y, thick, length));
            y -= length + gap;
        }
    }

    /** Pack tags along a top/bottom edge, wrapping to a new row when the row runs out of width. */
    private static void placeHorizontal(List<Tag> out, List<HudWindow> windows, HudDock edge, float startY,
            float thick, float length, float gap, float margin, float screenW, float screenH) {
        float startX = margin;
        float x = startX;
        float y = startY;
        // Each new row steps inward (TOP → -y, BOTTOM → +y).
        float rowStep = (edge == HudDock.TOP) ? -(thick + gap) : (thick + gap);
        float limitY = (edge == HudDock.TOP) ? 0f : (screenH - thick);
        for (HudWindow w : windows) {
            // A row wraps when the next tag would cross the right margin. At screenW 1280 and
            // scale 1, x runs 8, 84, ... 1148, which is 16 tags per row.
            if (x + length > screenW - margin) {
                x = startX;
                float next = y + rowStep;
                boolean withinLimit = (edge == HudDock.TOP) ? next >= limitY : next <= limitY;
                // As with columns, rows past the limit all clamp to the same y and overlap.
                y = withinLimit ? next : limitY;
            }
            out.add(new Tag(w.id, edge, x, y, length, thick));
            x += length + gap;
        }
    }
}
