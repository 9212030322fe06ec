package com.syvofen.gm.client;

/**
 * One window in the HUD, as placed on the player's screen.
 *
 * <p>The {@code id} is a stable key for the window; {@code dock} records the dock the
 * window belongs to. Window position/size are in desktop coordinates (origin bottom-left,
 * growing up).
 *
 * <p>The {@code anchorMin*}/{@code anchorMax*} fractions say which screen-relative
 * positions the window's edges are tied to, so it can be re-realized after the viewport
 * or cell scale changes. The {@code offset*} values are the signed distances (in desktop
 * pixels, pre-scale) of each edge from its anchor.
 */
public class HudWindow {

    /** Smallest shape a window may be dragged/resized to at scale 1 (desktop px). */
    public static final float MIN_W = 60f;
    public static final float MIN_H = 24f;

    public String id;
    public float x;
    public float y;
    public float w;
    public float h;
    public boolean visible = true;
    /** Pinned: immune to edge docking and rendered at the exact free rect. */
    public boolean locked = false;
    public boolean edgeDocked = false;
    public HudDock dock = HudDock.NONE;

    public float anchorOffset;
    /** the screen-edge-relative anchoring used to re-realize this window across scale changes */
    public float anchorMinX, anchorMaxX, anchorMinY, anchorMaxY;
    public float offsetLoX, offsetHiX, offsetLoY, offsetHiY;
    /** whether the anchor fractions and offsets hold usable values */
    public boolean anchorsValid;

    public HudWindow() { }

    public HudWindow(String id, float x, float y, float w, float h, HudDock dock) {
        this.id = id;
        this.x = x; this.y = y; this.w = w; this.h = h;
        // A null dock becomes NONE, so callers can compare dock without a null check.
        this.dock = dock == null ? HudDock.NONE : dock;
    }

    public float right() { return x + w; }
    public float top()   { return y + h; }

    /** Enforce per-axis minimum size, at the given cell scale. */
    public void clampSize() { clampSize(1f); }
    public void clampSize(float minScale) {
        float minW = MIN_W * minScale, minH = MIN_H * minScale;
        if (w < minW) w = minW;
        if (h < minH) h = minH;
    }

    /**
     * Clamp to the screen: minimum size, no larger than the screen, and fully on-screen.
     * {@code minScale} scales each window's per-axis minimum size.
     */
    public void clampInto(float screenW, float screenH) { clampInto(screenW, screenH, 1f); }

    public void clampInto(float screenW, float screenH, float minScale) {
        clampSize(minScale);
        // The minimum size beats the screen size: with screenW 50 at scale 1, w stays 60, and the
        // right-edge check below then sets x to -10.
        if (w > screenW) w = Math.max(MIN_W * minScale, screenW);
        if (h > screenH) h = Math.max(MIN_H * minScale, screenH);
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        // The right and top checks run after the origin clamp, so a window that fits is only
        // pulled back inward: screenW 800, w 200, x 700 gives x 600.
        if (right() > screenW) x = screenW - w;
        if (top() > screenH) y = screenH - h;
    }

    /** @return true when the desktop point is inside this window's bounds. */
    public boolean contains(float px, float py) {
        // Edges are inclusive, so a point exactly on the right or top edge counts as inside.
        return px >= x && px <= right() && py >= y && py <= top();
    }

    /** Realize an edge-anchored rect for a viewport size + cell scale (see class docs). */
    public void realize(float viewportW, float viewportH, float scale) {
        // Only meaningful when anchorsValid is true. Example: anchors 1 and 1, offsets -200 and
        // -10, viewportW 1000, scale 1.5 give x 700 and w 285.
        float nx1 = anchorMinX * viewportW + offsetLoX * scale;
        float nx2 = anchorMaxX * viewportW + offsetHiX * scale;
        float ny1 = anchorMinY * viewportH + offsetLoY * scale;
        float ny2 = anchorMaxY * viewportH + offsetHiY * scale;
        x = nx1; w = nx2 - nx1; y = ny1; h = ny2 - ny1;
    }

    /** Recompute the edge offsets from a dragged rect at the current viewport/scale. */
    public void reanchorX(float viewportW, float scale) {
        // Inverse of realize, so realize at the same viewport and scale reproduces x and w. Scale
        // must be non-zero.
        offsetLoX = (x - anchorMinX * viewportW) / scale;
        offsetHiX = (right() - anchorMaxX * viewportW) / scale;
    }

    public void reanchorY(float viewportH, float scale) {
        offsetLoY = (y - anchorMinY * viewportH) / scale;
        offsetHiY = (top() - anchorMaxY * viewportH) / scale;
    }

    /** Anchor both horizontal edges to the same screen fraction. */
    public void anchorXTo(float fraction, float viewportW, float scale) {
        // With both edges on one fraction, the width lives wholly in the offsets, so the window
        // keeps its scaled pixel size as the viewport grows.
        anchorMinX = fraction; anchorMaxX = fraction;
        reanchorX(viewportW, scale);
    }

    /** Anchor both vertical edges to the same screen fraction. */
    public void anchorYTo(float fraction, float viewportH, float scale) {
        anchorMinY = fraction; anchorMaxY = fraction;
        reanchorY(viewportH, scale);
    }
}
