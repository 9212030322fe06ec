package com.syvofen.gm.client;

import com.syvofen.gm.common.ai.ActivitySheetLayout;
import com.syvofen.gm.common.ai.BaseSheetLayout;
import com.syvofen.gm.common.ai.CellBoundsOverride;
import com.syvofen.gm.common.ai.SheetCellHealth;
import com.syvofen.gm.common.ai.SpriteSheetLayout;
import com.syvofen.gm.common.protocol.MobTemplateView;
import com.syvofen.gm.common.protocol.OccupantView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.IntBinaryOperator;

/**
 * Pure model for sprite source details: which single images
 * back a mob (v1) or which sheet(s) back it (per-pose/legacy v2/combat v3), plus the
 * cell arithmetic that says where each frame lives inside a sheet.
 *
 * Stateless and dependency-free (no GL, no AWT, no I/O) so the picker labels and
 * cell rectangles are unit-testable without a window or a server.
 *
 * Every grid in the source dialog has a kind (3x2, 4x2, 2x2) and a frame-name
 * ladder, and every cell a rectangle.
 */
final class RawSheetEntries {

    /** {@link #opaqueShare} cutoff: a pixel with alpha at or above this is solid body. */
    static final int OPAQUE_ALPHA_THRESHOLD = 128;

    /**
     * Only static helpers are offered, so the class is never instantiated.
     */
    private RawSheetEntries() {
    }

    /** The grid shape of a source piece: columns x rows (1x1 means no grid). */
    enum Kind {
        /**
         * Three by two gives six cells, indices 0 to 5. Index 5 is the reserved cell that
         * frameName labels "reserved" and expectedBlank excuses.
         */
        BASE_SHEET(3, 2),
        POSE(1, 1),
        SHEET(4, 2),
        ACTIVITY_SHEET(2, 2),
        /** A single image (the v1 asset); shown whole, no grid. */
        SINGLE(1, 1);

        final int columns;
        final int rows;

        Kind(int columns, int rows) {
            this.columns = columns;
            this.rows = rows;
        }

        /**
         * POSE and SINGLE are 1x1, so they are not grids. frameName and cellBounds throw for them.
         */
        boolean isGrid() {
            return columns * rows > 1;
        }
    }

    /** One source piece of art behind the mob: a picker entry = one list row and one preview. */
    static final class Entry {
        final String label;
        final String assetId;
        final Kind kind;
        /** The activity key for a POSE entry; null otherwise. */
        final String activityKey;

        Entry(String label, String assetId, Kind kind) {
            this(label, assetId, kind, null);
        }

        Entry(String label, String assetId, Kind kind, String activityKey) {
            this.label = label;
            this.assetId = assetId;
            this.kind = kind;
            this.activityKey = activityKey;
        }
    }

    /** A rectangle in image pixels, origin at the top-left (the texture convention). */
    static final class Rect {
        final int x;
        final int y;
        final int width;
        final int height;

        Rect(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    /** Sources from a viewer-safe occupant view (mob or NPC). */
    static List<Entry> build(OccupantView occ) {
        return build(occ.baseSheetAssetId, occ.activityAssets, occ.sheetAssetId, occ.activitySheetAssetId, occ.assetId);
    }

    /** Sources from the wizard's template (draft or editing): same model, admin-only transport. */
    static List<Entry> build(MobTemplateView view) {
        return build(view.baseSheetAssetId, view.activityAssets, view.sheetAssetId, view.activitySheetAssetId, view.assetId);
    }

    /**
     * Entry order: base sheet, per-pose entries, sprite sheet, activity sheet, single
     * image. Per-pose entries sort by activity name for stable layout.
     */
    private static List<Entry> build(String baseSheetAssetId, Map<String, String> activityAssets,
                                     String sheetAssetId, String activitySheetAssetId, String assetId) {
        List<Entry> out = new ArrayList<>();
        if (baseSheetAssetId != null) {
            out.add(new Entry("base sheet (3x2)", baseSheetAssetId, Kind.BASE_SHEET));
        }
        if (activityAssets != null) {
            // Copying into a TreeMap orders the poses by activity key, so the picker order does
            // not follow the source map's iteration order. The caller's map is left unchanged.
            for (Map.Entry<String, String> e : new TreeMap<>(activityAssets).entrySet()) {
                // A pose whose asset id is null gets no entry.
                if (e.getValue() != null) {
                    out.add(new Entry("pose: " + e.getKey(), e.getValue(), Kind.POSE, e.getKey()));
                }
            }
        }
        if (sheetAssetId != null) {
            out.add(new Entry("sprite sheet (4x2)", sheetAssetId, Kind.SHEET));
        }
        if (activitySheetAssetId != null) {
            out.add(new Entry("activity sheet (2x2)", activitySheetAssetId, Kind.ACTIVITY_SHEET));
        }
        if (assetId != null) {
            out.add(new Entry("single image (v1)", assetId, Kind.SINGLE));
        }
        return out;
    }

    /** Name of cell {@code index} inside {@code kind}'s grid. */
    static String frameName(Kind kind, int index) {
        return switch (kind) {
            // Index 5 is answered before BaseFrame is consulted. Any other index outside
            // BaseFrame's values throws ArrayIndexOutOfBoundsException.
            case BASE_SHEET -> index == 5
                    ? "reserved"
                    : BaseSheetLayout.BaseFrame.values()[index].name();
            case SHEET -> SpriteSheetLayout.SpriteFrame.values()[index].name();
            case ACTIVITY_SHEET -> ActivitySheetLayout.ActivityFrame.values()[index].name();
            default -> throw new IllegalArgumentException("not a grid kind: " + kind);
        };
    }

    /** Picker badge text for a kind: its grid shape, or "no grid" for a loose piece. */
    static String layoutLabel(Kind kind) {
        return kind.isGrid() ? kind.columns + "x" + kind.rows : "no grid";
    }

    /**
     * True when the resolved art version's render path samples this kind, so its picker
     * entry is not "dead". An unknown version falls back to v1-style (the single image).
     */
    static boolean isActive(int resolvedArtVersion, Kind kind) {
        // For example, version 3 marks BASE_SHEET and POSE live and shows SHEET, ACTIVITY_SHEET
        // and SINGLE as dead. Versions 0, 1 or 4 leave only SINGLE live.
        return switch (resolvedArtVersion) {
            case 2 -> kind == Kind.SHEET || kind == Kind.ACTIVITY_SHEET;
            case 3 -> kind == Kind.BASE_SHEET || kind == Kind.POSE;
            default -> kind == Kind.SINGLE;
        };
    }

    /**
     * Fraction of the rect's pixels that are solid-opaque body, 0..1. {@code alphaAt}
     * receives absolute image coordinates inside the rect. A zero-size rect is 0.
     */
    static double opaqueShare(Rect rect, IntBinaryOperator alphaAt) {
        // This guard also keeps the division below from dividing by a zero total.
        if (rect.width <= 0 || rect.height <= 0) {
            return 0.0;
        }
        long opaque = 0;
        // The product is computed in long so a very large rect cannot overflow int.
        long total = (long) rect.width * rect.height;
        for (int y = rect.y; y < rect.y + rect.height; y++) {
            for (int x = rect.x; x < rect.x + rect.width; x++) {
                // Alpha 127 counts as see-through and 128 as body. For example, 25 solid pixels in
                // a 10x10 rect give 0.25.
                if (alphaAt.applyAsInt(x, y) >= OPAQUE_ALPHA_THRESHOLD) {
                    opaque++;
                }
            }
        }
        return (double) opaque / total;
    }

    /** The GPU-bytes lookup may run only when the texture is present now and was not seen before. */
    static boolean shouldAttemptByteLookup(boolean hasTextureNow, boolean texturePreviouslySeen) {
        // This is true only on the first tick the texture is present, so the lookup runs once per
        // texture arrival rather than every frame.
        return hasTextureNow && !texturePreviouslySeen;
    }

    /** Picker row text: "label  (assetId)". */
    static String lineFor(Entry entry) {
        return entry.label + "  (" + entry.assetId + ")";
    }

    /**
     * Cell rectangle in image pixels, top-left origin, delegating to the layout helpers.
     */
    static Rect cellBounds(Kind kind, int index, int imgWidth, int imgHeight) {
        return cellBounds(kind, index, imgWidth, imgHeight, null);
    }

    /**
     * As {@link #cellBounds(Kind, int, int, int)}, with an optional draft-mob
     * {@link CellBoundsOverride} passed through to the layout helpers.
     */
    static Rect cellBounds(Kind kind, int index, int imgWidth, int imgHeight, CellBoundsOverride override) {
        return switch (kind) {
            case BASE_SHEET -> toRect(BaseSheetLayout.cellBounds(index, imgWidth, imgHeight, override));
            case SHEET -> toRect(SpriteSheetLayout.cellBounds(index, imgWidth, imgHeight, override));
            case ACTIVITY_SHEET -> toRect(ActivitySheetLayout.cellBounds(index, imgWidth, imgHeight, override));
            default -> throw new IllegalArgumentException("not a grid kind: " + kind);
        };
    }

    private static Rect toRect(BaseSheetLayout.CellBounds b) {
        return new Rect(b.x, b.y, b.width, b.height);
    }

    private static Rect toRect(SpriteSheetLayout.CellBounds b) {
        return new Rect(b.x, b.y, b.width, b.height);
    }

    private static Rect toRect(ActivitySheetLayout.CellBounds b) {
        return new Rect(b.x, b.y, b.width, b.height);
    }

    /** Opaque-share per cell, in cell-index order, for a whole grid kind. */
    static double[] opaqueShares(Kind kind, int imgWidth, int imgHeight, IntBinaryOperator alphaAt) {
        // No override is passed here, so the shares measure the default cell bounds. POSE and
        // SINGLE would give one cell, but cellBounds throws for them.
        int cellCount = kind.columns * kind.rows;
        double[] shares = new double[cellCount];
        for (int i = 0; i < cellCount; i++) {
            shares[i] = opaqueShare(cellBounds(kind, i, imgWidth, imgHeight), alphaAt);
        }
        return shares;
    }

    /**
     * Dialog status line. When {@code texWidth} is null (the GPU texture has not loaded
     * yet) the line says so instead of inventing a size. {@code mimeType} is omitted
     * while null.
     */
    static String statusLine(Entry entry, Integer texWidth, Integer texHeight, String mimeType) {
        if (entry == null) {
            return "No generated assets for this mob yet.";
        }
        String base = entry.label + "   id: " + entry.assetId;
        if (mimeType != null) {
            base = base + "   " + mimeType;
        }
        return texWidth == null
                ? base + "   (not loaded yet)"
                : base + "   " + texWidth + "x" + texHeight;
    }

    /** A grid cell's picker label: frame name and opaque share. */
    static String cellLabel(Kind kind, int index, double[] shares) {
        return cellLabel(kind, index, shares, null);
    }

    /**
     * As {@link #cellLabel(Kind, int, double[])}, appending a marker (see
     * {@link SheetCellHealth#label}) for the cell's status. The v3 reserved cell
     * never gets one (see {@link #expectedBlank}). Null statuses = the plain label.
     */
    static String cellLabel(Kind kind, int index, double[] shares, SheetCellHealth.Status[] statuses) {
        String name = frameName(kind, index);
        // If shares is null or too short for this index, the label has no percentage. For example,
        // a share of 0.25 appends " 25%".
        if (shares != null && index < shares.length) {
            name = name + " " + Math.round(shares[index] * 100.0) + "%";
        }
        // No marker is added when statuses are missing or too short, for the reserved cell, or
        // when SheetCellHealth.label returns null.
        String marker = statuses != null && index < statuses.length && !expectedBlank(kind, index)
                ? SheetCellHealth.label(statuses[index])
                : null;
        return marker == null ? name : name + "  " + marker;
    }

    /**
     * The plain-words warning line above the preview grid: names the clipped and blank
     * cells. Null when no cell is clipped or blank, or statuses are absent.
     */
    static String healthLine(Kind kind, SheetCellHealth.Status[] statuses) {
        if (statuses == null) {
            return null;
        }
        List<String> cut = new ArrayList<>();
        List<String> blank = new ArrayList<>();
        // The loop follows statuses.length, not the grid size, so statuses longer than the kind's
        // frames would make frameName throw.
        for (int i = 0; i < statuses.length; i++) {
            if (expectedBlank(kind, i)) {
                continue;
            }
            if (statuses[i] == SheetCellHealth.Status.CLIPPED) {
                cut.add(frameName(kind, i));
            } else if (statuses[i] == SheetCellHealth.Status.BLANK) {
                blank.add(frameName(kind, i));
            }
        }
        if (cut.isEmpty() && blank.isEmpty()) {
            return null;
        }
        StringBuilder out = new StringBuilder("This sheet will render wrong:");
        if (!cut.isEmpty()) {
            // The verb follows the count. One cell reads "X is drawn…" and two cells read "X, Y
            // are drawn…".
            out.append(" ").append(String.join(", ", cut))
                    .append(cut.size() == 1 ? " is" : " are")
                    .append(" drawn across the cell edge (renders as half a figure).");
        }
        if (!blank.isEmpty()) {
            out.append(" ").append(String.join(", ", blank))
                    .append(blank.size() == 1 ? " is" : " are")
                    .append(" empty.");
        }
        // Concatenating the StringBuilder with a String uses its toString.
        return out + " Drag the boxes onto the poses and Save, or regenerate the art.";
    }

    /** The v3 reserved cell (index 5) is blank by design and never warns. */
    static boolean expectedBlank(Kind kind, int index) {
        return kind == Kind.BASE_SHEET && index == 5;
    }
}
