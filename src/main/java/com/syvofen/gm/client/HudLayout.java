package com.syvofen.gm.client;

import com.syvofen.gm.common.protocol.ProtocolJson;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The player's HUD layout: the set of draggable windows plus whether edit mode is active.
 *
 * <p>Each window carries a dock, an inset from that dock's reference edge, and fraction
 * anchors with offsets; its screen rectangle is re-derived from them whenever the screen
 * size changes.
 *
 * <p>Mutations ({@link #moveTo}, {@link #resizeTo}) apply clamping and edge-snapping against
 * the current screen bounds, so a window can never be lost off-screen.
 * {@link #relayout} re-derives screen geometry from the anchors and clamps each window
 * on-screen.
 */
public class HudLayout
{
	/**
	 * These ids are the keys of the persisted windows map. A saved entry under an id that no
	 * longer exists is loaded back as an extra window next to the default one.
	 */
	public static final String VITALS       = "vitals";
	public static final String COMPASS      = "compass";
	public static final String FLAT_COMPASS = "flatCompass";
	public static final String ROOM_DESC    = "roomDesc";
	public static final String CHAT         = "chat";
	public static final String MINIMAP      = "minimap";
	public static final String CONTROLS     = "controls";
	public static final String PARTY        = "party";
	public static final String HOTBAR       = "hotbar";
	public static final String QUEST_JOURNAL = "questJournal";

	/** Snap distance at which a dragged window latches to a border or to an aligned edge
	 *  of another window. */
	public static final float SNAP = 12f;

	/** Height of the room-name band at the top of the screen. */
	public static final float ROOM_NAME_BAND = 44f;

	/** Height of the flat-compass strip's window. */
	public static final float FLAT_COMPASS_H = 34f;

	/** Vertical gap between the flat-compass window and the room description below it. */
	public static final float BANNER_GAP = 8f;

	/** Minimum layout width, before scaling, that {@link #relayout} lays windows out against. */
	public static final float MIN_CANVAS_W = 960f;

	/** Minimum layout height, before scaling, that {@link #relayout} lays windows out against. */
	public static final float MIN_CANVAS_H = 540f;

	/** Snap candidate from {@link #consider}: the proposed edge position and its distance. */
	private static final class Candidate
	{
		final float pos;
		final float dist;

		Candidate(float pos, float dist)
		{
			this.pos = pos;
			this.dist = dist;
		}
	}

	/**
	 * Layout files stored with a lower version are treated as legacy by load: anchors are derived
	 * for every window and the file is rewritten.
	 */
	public static final int CURRENT_VERSION = 1;

	/**
	 * Stays 0 when the JSON has no version field, so such a file counts as legacy.
	 */
	public int version;

	/** Windows keyed by id. */
	public Map<String, HudWindow> windows = new LinkedHashMap<>();

	/** Transient — never persisted. */
	@JsonIgnore
	private boolean editMode;

	/**
	 * Without the annotation, Jackson would treat this boolean getter as a property and write edit
	 * mode into the layout file.
	 */
	@JsonIgnore
	public boolean isEditMode()
	{
		return editMode;
	}

	@JsonIgnore
	public void setEditMode(boolean on)
	{
		this.editMode = on;
	}

	@JsonIgnore
	public boolean toggleEditMode()
	{
		this.editMode = !this.editMode;
		return this.editMode;
	}

	public HudWindow get(String id)
	{
		return windows.get(id);
	}

	/**
	 * A window with an id already present replaces the earlier one.
	 */
	public void add(HudWindow win)
	{
		windows.put(win.id, win);
	}

	/** All windows in a stable order (insertion order of the map). */
	@JsonIgnore
	public List<HudWindow> all()
	{
		// Returns a new list, so changing it does not touch the map.
		return new ArrayList<>(windows.values());
	}

	public void setVisible(String id, boolean visible)
	{
		HudWindow w = windows.get(id);
		if (w != null)
		{
			w.visible = visible;
		}
	}

	public void setLocked(String id, boolean locked)
	{
		HudWindow w = windows.get(id);
		if (w != null)
		{
			w.locked = locked;
		}
	}

	/**
	 * Move the draggable window toward a desired top-left position, clamp it inside the
	 * screen, then snap it to screen borders and aligned window edges. The dock is recomputed
	 * from the final position, so dragging a window against an edge docks it there.
	 */
	public void moveTo(String id, float desiredX, float desiredY, float screenW, float screenH)
	{
		HudWindow win = windows.get(id);
		if (win == null || win.locked)
		{
			return;
		}
		win.x = desiredX;
		win.y = desiredY;
		// Clamp before snapping, so snap distances are measured from an on-screen position.
		win.clampInto(screenW, screenH);

		// Each axis only snaps to windows that overlap it on the other axis, so a window far above
		// cannot pull it sideways.
		win.x = snapAxis(win.x, win.w, screenW, otherEdges(win, true));
		win.y = snapAxis(win.y, win.h, screenH, otherEdges(win, false));
		// Clamp again, because snapping to a neighbour's edge can place the window partly
		// off-screen.
		win.clampInto(screenW, screenH);
		// Docking is always re-derived from where the window ends up, not from where the drag
		// started.
		win.dock = dockOf(win, screenW, screenH);
		computeAnchorOffset(win, screenW, screenH);
	}

	/**
	 * Resize the window toward a desired size, clamp its size to its bounds, keep it inside
	 * the screen, and snap right/top edges to the screen border.
	 */
	public void resizeTo(String id, float desiredW, float desiredH, float screenW, float screenH)
	{
		HudWindow win = windows.get(id);
		if (win == null || win.locked)
		{
			return;
		}
		win.w = desiredW;
		win.h = desiredH;
		win.clampSize();
		// x and y never change here, so only the right and top edges move. Overflow past the
		// screen is trimmed from those edges.
		if (win.right() > screenW)
		{
			win.w = screenW - win.x;
		}
		if (win.top() > screenH)
		{
			win.h = screenH - win.y;
		}
		// The right and top edges latch to the border within SNAP. A 12-pixel gap closes, a
		// 13-pixel gap stays.
		if (Math.abs(win.right() - screenW) <= SNAP)
		{
			win.w = screenW - win.x;
		}
		if (Math.abs(win.top() - screenH) <= SNAP)
		{
			win.h = screenH - win.y;
		}
		// This second size clamp runs last, so its bounds win over fitting the window to the
		// screen.
		win.clampSize();
		win.dock = dockOf(win, screenW, screenH);
		computeAnchorOffset(win, screenW, screenH);
	}

	/**
	 * Re-derive the window's anchor offsets from its current rectangle at the given screen
	 * size. An axis with valid, stretched anchors keeps its fractions; otherwise the axis
	 * adopts the nearest anchor fraction. Afterwards the anchors are marked valid.
	 */
	public void captureAnchors(String id, float screenW, float screenH, float scale)
	{
		HudWindow w = windows.get(id);
		if (w == null)
		{
			return;
		}
		// Equal min and max anchors mean a point anchor. Only stretched axes keep their fractions.
		if (w.anchorsValid && w.anchorMinX != w.anchorMaxX)
		{
			w.reanchorX(screenW, scale);
		}
		else
		{
			w.anchorXTo(nearestAnchorFraction(w.x, w.right(), screenW), screenW, scale);
		}
		if (w.anchorsValid && w.anchorMinY != w.anchorMaxY)
		{
			w.reanchorY(screenH, scale);
		}
		else
		{
			w.anchorYTo(nearestAnchorFraction(w.y, w.top(), screenH), screenH, scale);
		}
		w.anchorsValid = true;
	}

	/**
	 * Rebuild window positions for the current screen size. Each anchored window realizes
	 * its fraction anchors against the layout extents, which are never smaller than the
	 * scaled minimum canvas. Then each window is clamped as a safety net, and the two side
	 * columns are de-overlapped.
	 *
	 * <p>Windows without valid anchors are placed against their dock edge using their stored
	 * inset, and anchors are derived from that placement.
	 */
	public void relayout(float screenW, float screenH, float scale)
	{
		// Example: at scale 1.5 the minimum canvas is 1440x810, so a 1280x720 screen is laid out
		// as 1440x810.
		float layoutW = Math.max(screenW, MIN_CANVAS_W * scale);
		float layoutH = Math.max(screenH, MIN_CANVAS_H * scale);
		for (HudWindow w : windows.values())
		{
			if (w.anchorsValid)
			{
				w.realize(layoutW, layoutH, scale);
			}
			else
			{
				// No anchors yet: place by the dock edge and stored inset, then derive anchors.
				switch (w.dock)
				{
					// y grows upward: BOTTOM measures the inset from y = 0, and TOP measures it
					// down from the layout's top.
					case LEFT: w.x = w.anchorOffset; break;
					case RIGHT: w.x = layoutW - w.w - w.anchorOffset; break;
					case BOTTOM: w.y = w.anchorOffset; break;
					case TOP: w.y = layoutH - w.h - w.anchorOffset; break;
					default: break;
				}
				deriveAnchors(w, layoutW, layoutH, scale);
			}
			// Uses the layout extents, which can be larger than the real screen.
			w.clampInto(layoutW, layoutH, scale); // safety net against mixed/odd configs
		}
		resolveOverlaps(scale);
	}

	/**
	 * Stacking priority within an overlapping sidebar column, HIGHEST FIRST. When two panels
	 * in a side column overlap, the lower-priority one yields so the higher-priority panel
	 * keeps its place and size. Ids not listed rank below all of these.
	 */
	private static final String[] SIDEBAR_PRIORITY = {VITALS, COMPASS, CONTROLS, PARTY};

	private static int priorityRank(String id)
	{
		for (int i = 0; i < SIDEBAR_PRIORITY.length; i++)
		{
			if (SIDEBAR_PRIORITY[i].equals(id))
			{
				return i;
			}
		}
		return SIDEBAR_PRIORITY.length;
	}

	/**
	 * De-overlap the left and right sidebar columns: where two vertically adjacent visible
	 * panels overlap, the lower-priority one shrinks to end at the other's edge.
	 */
	private void resolveOverlaps(float scale)
	{
		resolveColumn(HudDock.LEFT, scale);
		resolveColumn(HudDock.RIGHT, scale);
	}

	private void resolveColumn(HudDock dock, float scale)
	{
		java.util.List<HudWindow> col = new java.util.ArrayList<>();
		for (HudWindow w : windows.values())
		{
			if (w.visible && w.dock == dock)
			{
				col.add(w);
			}
		}
		// Only neighbours in this sorted order are compared, and each comparison sees any shrink
		// made by the step before it.
		col.sort((a, b) -> Float.compare(b.top(), a.top())); // highest panel first
		for (int i = 0; i < col.size() - 1; i++)
		{
			HudWindow upper = col.get(i);
			HudWindow lower = col.get(i + 1);
			if (!rangesOverlap(upper.x, upper.right(), lower.x, lower.right()))
			{
				continue; // side by side horizontally — no vertical clash
			}
			// Example: upper spans y 300..500 and lower's top is 350, so the overlap is 50.
			float overlap = lower.top() - upper.y;
			if (overlap <= 0)
			{
				continue; // don't overlap — nothing to resolve
			}
			// A lower rank number means a higher priority. Equal ranks, such as two unlisted ids,
			// fall to the else branch and the upper panel wins.
			if (priorityRank(upper.id) > priorityRank(lower.id))
			{
				// The lower panel outranks the one above it: the upper panel keeps its top
				// edge and raises its bottom edge to the lower panel's top.
				float oldTop = upper.top();
				upper.y = lower.top();
				upper.h = oldTop - upper.y;
				upper.clampSize(scale);
			}
			else
			{
				// The upper panel outranks: the lower one keeps its bottom edge and shrinks
				// its top down to the upper panel's bottom.
				lower.h = upper.y - lower.y;
				// With the example above, lower's top drops to 300. clampSize may grow the panel
				// back over its neighbour.
				lower.clampSize(scale);
			}
		}
	}

	/**
	 * Narrow visible right-docked windows so none extends further left than
	 * {@code screenW - maxSidebarW}, keeping each window's right edge in place.
	 */
	public void clampSidebarWidth(float screenW, float maxSidebarW, float scale)
	{
		// Example: screenW 1920 and maxSidebarW 400 give sidebarLeft 1520. A window spanning x
		// 1400..1700 becomes 1520..1700, w 180.
		float sidebarLeft = screenW - maxSidebarW; // width <= maxSidebarW ⇔ left >= sidebarLeft
		for (HudWindow w : windows.values())
		{
			if (!w.visible || w.dock != HudDock.RIGHT || w.x >= sidebarLeft)
			{
				continue; // hidden, not the sidebar, or already narrow enough
			}
			float right = w.right(); // keep the right edge
			w.w = right - sidebarLeft;
			w.clampSize(scale);
			// x is recomputed after clampSize, so a minimum width widens the window leftwards, not
			// past its right edge.
			w.x = right - w.w;
		}
	}

	/**
	 * Capture the window's inset from the edge its dock pins it against (0 when undocked).
	 */
	private static void computeAnchorOffset(HudWindow w, float screenW, float screenH)
	{
		switch (w.dock)
		{
			case LEFT: w.anchorOffset = w.x; break;
			// The TOP and RIGHT insets are gaps to the far border, matching how relayout places
			// those docks.
			case RIGHT: w.anchorOffset = screenW - w.right(); break;
			case BOTTOM: w.anchorOffset = w.y; break;
			case TOP: w.anchorOffset = screenH - w.top(); break;
			default: w.anchorOffset = 0f; break;
		}
	}

	/**
	 * Derive anchors for a window from its dock and current rectangle: the docked axis
	 * anchors to its edge, the other axis to the nearest anchor fraction.
	 */
	private static void deriveAnchors(HudWindow w, float screenW, float screenH, float scale)
	{
		// The docked axis is pinned to its edge fraction. Other axes, including NONE, pick the
		// nearest fraction.
		float xFrac = w.dock == HudDock.LEFT ? 0f
			: w.dock == HudDock.RIGHT ? 1f : nearestAnchorFraction(w.x, w.right(), screenW);
		w.anchorXTo(xFrac, screenW, scale);
		float yFrac = w.dock == HudDock.BOTTOM ? 0f
			: w.dock == HudDock.TOP ? 1f : nearestAnchorFraction(w.y, w.top(), screenH);
		w.anchorYTo(yFrac, screenH, scale);
		w.anchorsValid = true;
	}

	/** Two candidates are tied when their distances differ by at most this fraction of the
	 *  screen size (and never less than this many pixels). */
	private static final float ANCHOR_TIE_EPS = 0.001f;

	/**
	 * The {0, .5, 1} anchor fraction nearest to the span [loEdge, hiEdge]: distance from the
	 * start, from the screen centre to the span centre, or from the end.
	 */
	private static float nearestAnchorFraction(float loEdge, float hiEdge, float screenSize)
	{
		// Example on a 1000-wide screen, span 10..210: distLo 10, distHi 790, distCentre 390, so
		// the result is 0. Span 400..600 gives distCentre 0, so the result is 0.5.
		float centre = (loEdge + hiEdge) / 2f;
		float distLo = Math.abs(loEdge);                     // anchor 0   → region start
		float distHi = Math.abs(screenSize - hiEdge);        // anchor 1   → screen − region end
		float distCentre = Math.abs(centre - screenSize / 2f);
		float best = Math.min(distLo, Math.min(distHi, distCentre));
		// Collect the candidates within an eps band of the minimum: a single one wins
		// outright; several tied are decided by which half of the screen the span's centre
		// lies in.
		float tieEps = Math.max(ANCHOR_TIE_EPS * screenSize, ANCHOR_TIE_EPS);
		// Example: screen 1000 gives tieEps 1, so distances within 1 pixel of the minimum count as
		// tied.
		boolean loTied = distLo - best <= tieEps;
		boolean centreTied = distCentre - best <= tieEps;
		boolean hiTied = distHi - best <= tieEps;
		if (loTied && !centreTied && !hiTied)
		{
			return 0f;
		}
		if (centreTied && !loTied && !hiTied)
		{
			return 0.5f;
		}
		if (hiTied && !loTied && !centreTied)
		{
			return 1f;
		}
		// A span centred exactly at mid-screen counts as the lower half. A full-width span ties
		// all three fractions and resolves to 0.
		boolean lowerHalf = centre <= screenSize / 2f;
		if (loTied && hiTied)
		{
			return lowerHalf ? 0f : 1f;
		}
		if (loTied) // {0, .5} tied
		{
			return lowerHalf ? 0f : 0.5f;
		}
		// {.5, 1} tied
		return lowerHalf ? 0.5f : 1f;
	}

	/** True when any visible, non-edge-docked window is docked to the left. */
	public boolean hasVisibleLeftContent()
	{
		for (HudWindow w : windows.values())
		{
			if (w.dock == HudDock.LEFT && w.visible && !w.edgeDocked)
			{
				return true;
			}
		}
		return false;
	}

	/** The rightmost right edge of the visible, non-edge-docked left-docked windows, or 0 when
	 *  none is present. */
	public float leftPanelWidth()
	{
		float maxRight = 0;
		for (HudWindow w : windows.values())
		{
			if (w.dock == HudDock.LEFT && w.visible && !w.edgeDocked)
			{
				maxRight = Math.max(maxRight, w.right());
			}
		}
		return maxRight;
	}

	/** True when any visible, non-edge-docked window is docked to the right. */
	public boolean hasPermanentRightContent()
	{
		for (HudWindow w : windows.values())
		{
			if (w.dock == HudDock.RIGHT && w.visible && !w.edgeDocked)
			{
				return true;
			}
		}
		return false;
	}

	/** Distance from the leftmost visible, non-edge-docked right-docked window to the
	 *  screen's right edge, or 0 when there is none. */
	public float permanentRightWidth(float screenW)
	{
		float minX = screenW;
		boolean any = false;
		for (HudWindow w : windows.values())
		{
			if (w.dock == HudDock.RIGHT && w.visible && !w.edgeDocked)
			{
				any = true;
				minX = Math.min(minX, w.x);
			}
		}
		return any ? Math.max(0f, screenW - minX) : 0f;
	}

	/**
	 * After a move, mark the window edge-docked when it is docked to any edge; a window at
	 * {@link HudDock#NONE} becomes a regular floating panel again.
	 */
	public void applyEdgeDockAfterMove(String id)
	{
		HudWindow w = windows.get(id);
		if (w == null)
		{
			return;
		}
		// A null dock is treated like NONE.
		w.edgeDocked = w.dock != null && w.dock != HudDock.NONE;
	}

	/**
	 * Snap one axis of a moved window: either edge snaps to the screen border, or an edge
	 * snaps to an aligned edge of an overlapping window. Returns the (possibly adjusted)
	 * position for the moving edge.
	 */
	private float snapAxis(float pos, float size, float screen, float[] neighbourEdges)
	{
		float far = pos + size;
		// Candidate is the proposed leading-edge position plus the distance that won it;
		// the smallest distance wins, and ties keep the earlier consideration (near side
		// before far, screen border before window edges).
		Candidate c = new Candidate(pos, SNAP + 1f);
		c = consider(pos, 0f, 0f, c);             // near edge → near border
		c = consider(far, screen, screen - size, c); // far edge → far border
		for (float edge : neighbourEdges)
		{
			c = consider(pos, edge, edge, c);          // near edge → neighbour edge
			c = consider(far, edge, edge - size, c);   // far edge → neighbour edge
		}
		// The starting candidate has distance SNAP + 1, so when no edge comes within SNAP the
		// original position is returned.
		return c.pos;
	}

	private Candidate consider(float movingEdge, float target, float candidatePos, Candidate best)
	{
		float dist = Math.abs(movingEdge - target);
		// Only a strictly smaller distance replaces the best, so the earlier candidate wins a tie.
		if (dist <= SNAP && dist < best.dist)
		{
			return new Candidate(candidatePos, dist);
		}
		return best;
	}

	/** Edges of other visible windows that overlap the given window's perpendicular span. */
	private float[] otherEdges(HudWindow win, boolean horizontal)
	{
		List<Float> edges = new ArrayList<>();
		for (HudWindow o : windows.values())
		{
			if (o == win || !o.visible)
			{
				continue;
			}
			// Overlap is strict: windows that merely touch along an edge give no snap targets.
			boolean overlap = horizontal
				? rangesOverlap(win.y, win.top(), o.y, o.top())
				: rangesOverlap(win.x, win.right(), o.x, o.right());
			if (!overlap)
			{
				continue;
			}
			if (horizontal)
			{
				edges.add(o.x);
				edges.add(o.right());
			}
			else
			{
				edges.add(o.y);
				edges.add(o.top());
			}
		}
		float[] out = new float[edges.size()];
		for (int i = 0; i < out.length; i++)
		{
			out[i] = edges.get(i);
		}
		return out;
	}

	private static boolean rangesOverlap(float aLo, float aHi, float bLo, float bHi)
	{
		return aLo < bHi && bLo < aHi;
	}

	/** Derive which edge a window touches, or NONE if it sits in the free field. */
	private static HudDock dockOf(HudWindow w, float screenW, float screenH)
	{
		// The order of these checks decides corners: a window touching left and bottom docks LEFT,
		// and one touching right and top docks RIGHT.
		if (atEdge(w.x, 0))
		{
			return HudDock.LEFT;
		}
		if (atEdge(w.right(), screenW))
		{
			return HudDock.RIGHT;
		}
		if (atEdge(w.y, 0))
		{
			return HudDock.BOTTOM;
		}
		if (atEdge(w.top(), screenH))
		{
			return HudDock.TOP;
		}
		return HudDock.NONE;
	}

	private static boolean atEdge(float value, float target)
	{
		// Within half a pixel counts as touching, which absorbs float rounding after clamping.
		return Math.abs(value - target) < 0.5f;
	}

	/**
	 * Discard all windows and reinstate the default layout in place.
	 */
	public void resetToDefaults(float screenW, float screenH)
	{
		// Only the windows are replaced. Edit mode and version are kept.
		this.windows = defaults(screenW, screenH).windows;
	}

	/**
	 * Default layout: every window is an anchored plan realized and clamped against the
	 * given screen size.
	 */
	public static HudLayout defaults(float screenW, float screenH)
	{
		HudLayout layout = new HudLayout();
		// The scale depends only on the screen height.
		UiTheme scaleTheme = UiTheme.forScreen(screenH);
		float scale = scaleTheme.scale;

		// Compass and vitals sit top-right, controls and party fill the right column below.
		layout.add(anchoredWindow(COMPASS, HudDock.RIGHT, 1f, 1f, -320f, 0f, 1f, 1f, -120f, 0f, screenW, screenH, scale));
		layout.add(anchoredWindow(VITALS, HudDock.RIGHT, 1f, 1f, -304f, -16f, 1f, 1f, -366f, -150f, screenW, screenH, scale));
		layout.add(anchoredWindow(CONTROLS, HudDock.RIGHT, 1f, 1f, -304f, -16f, 0f, 0f, 14f, 84f, screenW, screenH, scale));
		layout.add(anchoredWindow(PARTY, HudDock.RIGHT, 1f, 1f, -304f, -16f, 0f, 1f, 96f, -378f, screenW, screenH, scale));
		// Flat compass strip across the top, with the room description below it.
		layout.add(anchoredWindow(FLAT_COMPASS, HudDock.TOP, 0f, 1f, 16f, -336f, 1f, 1f, -78f, -44f, screenW, screenH, scale));
		layout.add(anchoredWindow(ROOM_DESC, HudDock.TOP, 0f, 1f, 16f, -336f, 1f, 1f, -218f, -86f, screenW, screenH, scale));
		// Chat in the bottom-left corner.
		layout.add(anchoredWindow(CHAT, HudDock.BOTTOM, 0f, 0f, 8f, 468f, 0f, 0f, 8f, 188f, screenW, screenH, scale));
		// Minimap docked top-left, hidden by default.
		layout.add(anchoredWindow(MINIMAP, HudDock.LEFT, 0f, 0f, 40f, 360f, 1f, 1f, -360f, -40f, screenW, screenH, scale));
		// Visibility is set after construction, so the minimap still gets full geometry and
		// anchors.
		layout.get(MINIMAP).visible = false;
		// Hotbar centred horizontally along the bottom.
		layout.add(anchoredWindow(HOTBAR, HudDock.BOTTOM, 0.5f, 0.5f, -448f, 128f, 0f, 0f, 8f, 72f, screenW, screenH, scale));
		// Quest journal left of the right column near the top, hidden by default.
		layout.add(anchoredWindow(QUEST_JOURNAL, HudDock.RIGHT, 1f, 1f, -656f, -336f, 1f, 1f, -364f, -44f, screenW, screenH, scale));
		layout.get(QUEST_JOURNAL).visible = false;
		return layout;
	}

	/** A default window authored as a four-edge anchored plan: x offsets measure to the xMin
	 *  and xMax anchors, y offsets to the yMin and yMax anchors, dock pinned to the given
	 *  edge. */
	private static HudWindow anchoredWindow(String id, HudDock dock,
		float xMin, float xMax, float offLoX, float offHiX,
		float yMin, float yMax, float offLoY, float offHiY,
		float screenW, float screenH, float scale)
	{
		HudWindow w = new HudWindow();
		w.id = id;
		w.dock = dock;
		w.anchorMinX = xMin;
		w.anchorMaxX = xMax;
		w.offsetLoX = offLoX;
		w.offsetHiX = offHiX;
		w.anchorMinY = yMin;
		w.anchorMaxY = yMax;
		w.offsetLoY = offLoY;
		w.offsetHiY = offHiY;
		w.anchorsValid = true;
		// The window is realized and clamped before the inset is captured, so anchorOffset matches
		// the final rectangle.
		w.realize(screenW, screenH, scale);
		w.clampInto(screenW, screenH, scale);
		computeAnchorOffset(w, screenW, screenH);
		return w;
	}

	/**
	 * Keep the top-docked room-description window directly beneath the room-name band, or
	 * beneath the flat-compass window when that is visible and top-docked. Returns true when
	 * it moved.
	 */
	public boolean reflowRoomDescription(float screenH)
	{
		HudWindow desc = windows.get(ROOM_DESC);
		if (desc == null || desc.dock != HudDock.TOP)
		{
			return false;
		}
		UiTheme theme = UiTheme.forScreen(screenH);
		// y grows upward, so the band's bottom edge lies roomNameBand below screenH.
		float top = screenH - theme.roomNameBand(); // the band's bottom edge
		HudWindow compass = windows.get(FLAT_COMPASS);
		if (compass != null && compass.visible && compass.dock == HudDock.TOP)
		{
			top = compass.y - theme.bannerGap();
		}
		// Example: screenH 1080, band 44 and desc.h 132 give top 1036 and y 904, so the
		// description's top edge touches the band.
		float newY = top - desc.h;
		// Exact float comparison: any change at all reports a move.
		if (newY != desc.y)
		{
			desc.y = newY;
			return true;
		}
		return false;
	}

	/** Settings path for one character's HUD layout; a missing or blank name maps to a
	 *  shared default file. */
	public static Path layoutFile(String character)
	{
		// Example: " Sir Bob! " becomes "sir_bob_". Each run of characters outside a-z and 0-9
		// collapses to one underscore, so names differing only in such characters share a file.
		String slug = character != null && !character.isBlank()
			? character.trim().toLowerCase().replaceAll("[^a-z0-9]+", "_")
			: "default";
		return Path.of(System.getProperty("user.home"), ".graphicalmud", "hud-" + slug + ".json");
	}

	/**
	 * Build the startup layout: the defaults, overridden by whatever this character saved
	 * before. A window absent from the saved file keeps its default.
	 */
	public static HudLayout loadFor(String character, float screenW, float screenH)
	{
		HudLayout layout = defaults(screenW, screenH);
		HudLayout saved = new HudLayout();
		saved.load(layoutFile(character));
		for (Map.Entry<String, HudWindow> e : saved.windows.entrySet())
		{
			// The saved window replaces the default one whole, not field by field. Saved ids
			// missing from the defaults are added.
			layout.windows.put(e.getKey(), e.getValue()); // saved bounds win
		}
		// If the file was missing or unreadable, saved.windows is empty and this lays out plain
		// defaults.
		layout.relayout(screenW, screenH, UiTheme.forScreen(screenH).scale);
		return layout;
	}

	/**
	 * Load windows from a file, overriding the current set. A missing file is not an error
	 * (first launch). Malformed files are ignored. A legacy layout (version below
	 * {@link #CURRENT_VERSION}) has anchors derived for every window and is immediately
	 * rewritten in the current format; windows of a current layout without valid anchors get
	 * them derived too.
	 */
	public void load(Path file)
	{
		try
		{
			if (Files.exists(file))
			{
				HudLayout loaded = ProtocolJson.mapper().readValue(
					Files.readString(file), HudLayout.class);
				// A file with no windows is treated like a missing one, so the current windows
				// stay.
				if (loaded != null && loaded.windows != null && !loaded.windows.isEmpty())
				{
					boolean legacy = loaded.version < CURRENT_VERSION;
					this.windows = loaded.windows;
					for (Map.Entry<String, HudWindow> e : this.windows.entrySet())
					{
						HudWindow w = e.getValue();
						// The map key fills in a missing id, so windows stay addressable by the
						// key they were saved under.
						if (w.id == null)
						{
							w.id = e.getKey();
						}
						if (w.dock == null)
						{
							w.dock = HudDock.NONE;
						}
						if (legacy || !w.anchorsValid)
						{
							// Legacy windows are derived against a fixed 1366x768 canvas at scale
							// 1, not against the current screen.
							deriveAnchors(w, LEGACY_BASE_WIDTH, 768f, 1f);
						}
					}
					this.version = CURRENT_VERSION;
					if (legacy)
					{
						save(file); // upgrade the file itself: the migration runs once, not per launch
					}
				}
			}
		}
		catch (Exception e)
		{
			// Bad/unreadable layout file: keep the current windows.
		}
	}

	/** Screen width that windows loaded without anchors are derived against. */
	private static final float LEGACY_BASE_WIDTH = 1366f;

	/** Write all windows to a file. Best-effort; errors are swallowed. */
	public void save(Path file)
	{
		try
		{
			// The version is set before writing, so the file always records the current format.
			this.version = CURRENT_VERSION;
			Path parent = file.getParent();
			if (parent != null)
			{
				// Creates the settings directory on first save.
				Files.createDirectories(parent);
			}
			Files.writeString(file, ProtocolJson.mapper().writeValueAsString(this));
		}
		catch (Exception e)
		{
			// Best-effort persistence: losing a layout save is non-fatal.
		}
	}
}
