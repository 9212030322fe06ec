package com.syvofen.gm.client;

import com.syvofen.gm.common.ai.SheetEditOp;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure (libGDX-free) core of sheet hand-editing: the key and erase masking math, op shaping, and the
 * letterboxed image-space ↔ preview mapping. Masks use Euclidean RGB tolerance and 8-connected flood
 * fills. Pixels given to the mask functions are {@code 0xRRGGBB} ints; {@link #rgba8888ToArgb} converts
 * packed LibGDX {@code RGBA8888} ints to Java's ARGB.
 */
final class SheetEditPreview {

    /** Default background-colour tolerance. */
    static final int DEFAULT_TOLERANCE = 90;
    /**
     * The fringe default is larger than DEFAULT_TOLERANCE, so dilation can take edge pixels that
     * the main fill rejected.
     */
    static final int DEFAULT_FRINGE_TOLERANCE = 120;
    /**
     * Each dilation pass grows the mask by at most one pixel ring.
     */
    static final int DEFAULT_FRINGE_DILATION_PASSES = 2;
    /** Largest possible Euclidean RGB distance (255 on each of R/G/B) — the top of the tolerance stepper. */
    static final int MAX_TOLERANCE = 442;
    /** Max select-tool seeds carried into one erase op. */
    static final int MAX_ERASE_POINTS = 32;

    private SheetEditPreview() {}

    /** True if another select-tool seed may be clicked (capped at {@link #MAX_ERASE_POINTS}). */
    static boolean canAddEraseSeed(int seedCount) {
        return seedCount < MAX_ERASE_POINTS;
    }

    /** Status readout for the select-tool seeds carried into Apply. */
    static String eraseSeedsLabel(int seedCount) {
        // At the cap the hint becomes "(max)": 32 seeds reads "Erase seeds: 32/32 (max)".
        String hint = seedCount >= MAX_ERASE_POINTS ? "(max)" : "(click the image to add)";
        return "Erase seeds: " + seedCount + "/" + MAX_ERASE_POINTS + " " + hint;
    }

    // --- colour helpers ---

    /** Parse "#RRGGBB" to {r,g,b} 0..255, or null if malformed. */
    static int[] parseHex(String hex) {
        // Only the exact 7-character "#RRGGBB" form is accepted. Shorthand "#RGB" or a missing '#'
        // returns null.
        if (hex == null || hex.length() != 7 || hex.charAt(0) != '#') return null;
        try {
            int v = Integer.parseInt(hex.substring(1), 16);
            // For example, "#FF8000" gives {255, 128, 0}.
            return new int[] {(v >> 16) & 0xFF, (v >> 8) & 0xFF, v & 0xFF};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** "#RRGGBB" (uppercase) from 0..255 channels. */
    static String toHex(int r, int g, int b) {
        // Each channel is masked to its low byte, so out-of-range values wrap instead of clamping:
        // 256 becomes 00.
        return String.format("#%02X%02X%02X", r & 0xFF, g & 0xFF, b & 0xFF);
    }

    /**
     * Convert a packed LibGDX {@code RGBA8888} int (R at bits 31..24, A at bits 7..0) to Java's
     * {@code ARGB} int ({@code A<<24 | R<<16 | G<<8 | B}).
     */
    static int rgba8888ToArgb(int rgba) {
        // The & 0xFF removes the sign extension of >> on the top byte. For example, 0xFF0000FF
        // (opaque red) becomes 0xFFFF0000.
        int r = (rgba >> 24) & 0xFF;
        int g = (rgba >> 16) & 0xFF;
        int b = (rgba >> 8) & 0xFF;
        int a = rgba & 0xFF;
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    // --- fringe mask ---

    /**
     * Boolean key mask (true = key/background) for {@code w*h} row-major {@code 0xRRGGBB} pixels:
     * a border-seeded 8-connected flood fill over pixels within Euclidean RGB {@code tolerance} of any
     * key colour, followed by {@code fringeDilationPasses} passes of fringe dilation.
     */
    static boolean[] keyMask(int[] pixels, int w, int h, List<int[]> keyColors, int tolerance,
            int fringeTolerance, int fringeDilationPasses) {
        // With no key colours nothing is keyed, and the fill and dilation are skipped.
        if (keyColors.isEmpty()) return new boolean[pixels.length];
        // Tolerances are squared once so the pixel tests can compare squared distances without
        // sqrt. Even 442² = 195364 fits easily in an int.
        int tolSq = tolerance * tolerance;
        int fringeTolSq = fringeTolerance * fringeTolerance;
        boolean[] key = floodFillBackground(pixels, w, h, keyColors, tolSq);
        for (int i = 0; i < fringeDilationPasses; i++) {
            dilateFringe(pixels, key, w, h, keyColors, fringeTolSq);
        }
        return key;
    }

    /**
     * Fill seeds come only from the four borders. Key-coloured areas enclosed by non-matching
     * pixels are therefore never keyed. The stack is sized to the pixel count, which is enough
     * because visited is set before each push, so every index is pushed at most once.
     */
    private static boolean[] floodFillBackground(int[] pixels, int w, int h, List<int[]> keyColors,
            int tolSq) {
        boolean[] mask = new boolean[pixels.length];
        boolean[] visited = new boolean[pixels.length];
        int[] stack = new int[pixels.length];
        int sp = 0;
        for (int x = 0; x < w; x++) {
            sp = tryEnqueue(x, 0, w, h, pixels, keyColors, tolSq, visited, stack, sp);
            sp = tryEnqueue(x, h - 1, w, h, pixels, keyColors, tolSq, visited, stack, sp);
        }
        for (int y = 0; y < h; y++) {
            sp = tryEnqueue(0, y, w, h, pixels, keyColors, tolSq, visited, stack, sp);
            sp = tryEnqueue(w - 1, y, w, h, pixels, keyColors, tolSq, visited, stack, sp);
        }
        while (sp > 0) {
            int idx = stack[--sp];
            mask[idx] = true;
            int x = idx % w;
            int y = idx / w;
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    if (dx == 0 && dy == 0) continue;
                    sp = tryEnqueue(x + dx, y + dy, w, h, pixels, keyColors, tolSq, visited, stack, sp);
                }
            }
        }
        return mask;
    }

    /**
     * visited is set even for pixels that fail the colour test, so each pixel is tested only once.
     * The return value is the new stack pointer.
     */
    private static int tryEnqueue(int x, int y, int w, int h, int[] pixels, List<int[]> keyColors, int tolSq,
            boolean[] visited, int[] stack, int sp) {
        if (x < 0 || y < 0 || x >= w || y >= h) return sp;
        int idx = y * w + x;
        if (visited[idx]) return sp;
        visited[idx] = true;
        int rgb = pixels[idx];
        if (matchesAny((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, keyColors, tolSq)) {
            stack[sp++] = idx;
        }
        return sp;
    }

    private static void dilateFringe(int[] pixels, boolean[] mask, int w, int h, List<int[]> keyColors,
            int tolSq) {
        // A snapshot is compared against so each pass grows only one ring. Reading the live mask
        // would let one pass spread through the whole matching area.
        boolean[] original = mask.clone();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int idx = y * w + x;
                // Candidates are pixels not yet keyed that touch the mask in any of the 8
                // directions.
                if (original[idx] || !touchesBackground(original, x, y, w, h)) continue;
                int rgb = pixels[idx];
                if (matchesAny((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, keyColors, tolSq)) {
                    mask[idx] = true;
                }
            }
        }
    }

    private static boolean touchesBackground(boolean[] mask, int x, int y, int w, int h) {
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (dx == 0 && dy == 0) continue;
                int nx = x + dx, ny = y + dy;
                if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue;
                if (mask[ny * w + nx]) return true;
            }
        }
        return false;
    }

    private static boolean matchesAny(int r, int g, int b, List<int[]> keyColors, int tolSq) {
        for (int[] k : keyColors) {
            if (matches(r, g, b, k[0], k[1], k[2], tolSq)) return true;
        }
        return false;
    }

    /** True if {@code (r,g,b)} is within squared-distance {@code tolSq} of {@code (kr,kg,kb)}. */
    static boolean matches(int r, int g, int b, int kr, int kg, int kb, int tolSq) {
        int dr = r - kr, dg = g - kg, db = b - kb;
        // The test is inclusive, so tolerance 0 matches the exact colour only. The largest
        // possible sum, 3 * 255² = 195075, fits in an int.
        return dr * dr + dg * dg + db * db <= tolSq;
    }

    // --- erase-tool flood fill ---

    /**
     * Expand the clicked seeds into a boolean erase mask (true = erase / make transparent):
     * for each seed, the contiguous 8-connected region of pixels within {@code tolerance} of the seed
     * pixel's colour. Seeds outside the image are skipped.
     */
    static boolean[] erasePreview(int[] pixels, int w, int h, List<int[]> points, int tolerance) {
        // The result is the union of every seed's region. Each region is matched against its own
        // seed's colour, not a shared one.
        boolean[] mask = new boolean[pixels.length];
        int tolSq = tolerance * tolerance;
        for (int[] p : points) {
            int x = p[0], y = p[1];
            if (x < 0 || y < 0 || x >= w || y >= h) continue; // off-image seeds are no-ops
            floodFillErase(pixels, w, h, y * w + x, tolSq, mask);
        }
        return mask;
    }

    /** 8-connected flood fill seeded at {@code seedIdx}, matching pixels within {@code tolSq} of the seed colour. */
    private static void floodFillErase(int[] pixels, int w, int h, int seedIdx, int tolSq, boolean[] mask) {
        // A seed inside an earlier seed's region adds nothing, even if its own colour would reach
        // further.
        if (mask[seedIdx]) return; // already part of an earlier seed's region
        int seedRgb = pixels[seedIdx];
        int sr = (seedRgb >> 16) & 0xFF, sg = (seedRgb >> 8) & 0xFF, sb = seedRgb & 0xFF;
        // visited is fresh for each seed, so pixels tested by an earlier seed are tested again
        // against this seed's colour.
        boolean[] visited = new boolean[pixels.length];
        int[] stack = new int[pixels.length];
        int sp = 0;
        stack[sp++] = seedIdx;
        visited[seedIdx] = true;
        while (sp > 0) {
            int idx = stack[--sp];
            mask[idx] = true;
            int x = idx % w, y = idx / w;
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    if (dx == 0 && dy == 0) continue;
                    int nx = x + dx, ny = y + dy;
                    if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue;
                    int nidx = ny * w + nx;
                    if (visited[nidx]) continue;
                    visited[nidx] = true;
                    int rgb = pixels[nidx];
                    if (matches((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, sr, sg, sb, tolSq)) {
                        stack[sp++] = nidx;
                    }
                }
            }
        }
    }

    /** Mask-true pixels become fully transparent (0); all others keep their RGB with alpha forced opaque. */
    static int[] applyMask(int[] argb, boolean[] mask) {
        if (argb.length != mask.length) throw new IllegalArgumentException(
                "argb/mask length mismatch: " + argb.length + " vs " + mask.length);
        int[] out = new int[argb.length];
        for (int i = 0; i < argb.length; i++) {
            // The source alpha is discarded: 0x80123456 becomes 0xFF123456, and masked pixels
            // become 0.
            out[i] = mask[i] ? 0x00000000 : (0xFF000000 | (argb[i] & 0x00FFFFFF));
        }
        return out;
    }

    // --- letterbox mapping (image-space <-> preview) ---

    /** Letterbox geometry: where the image is drawn WITHIN the preview pane (all in layout/pane coords). */
    static final class LetterboxFit {
        final float drawX, drawY, fit;
        final int texW, texH;

        private LetterboxFit(float drawX, float drawY, float fit, int texW, int texH) {
            this.drawX = drawX;
            this.drawY = drawY;
            this.fit = fit;
            this.texW = texW;
            this.texH = texH;
        }
    }

    /** Aspect-preserving fit of a {@code texW x texH} image into a {@code paneW x paneH} pane (local coords). */
    static LetterboxFit letterboxFit(float paneW, float paneH, int texW, int texH) {
        // The smaller scale keeps the whole image in the pane. For example, a 400x300 pane and a
        // 200x100 image give fit 2, a 400x200 draw area, drawX 0 and drawY 50.
        float fit = Math.min(paneW / texW, paneH / texH);
        float drawW = texW * fit, drawH = texH * fit;
        float drawX = (paneW - drawW) / 2f;
        float drawY = (paneH - drawH) / 2f;
        return new LetterboxFit(drawX, drawY, fit, texW, texH);
    }

    /**
     * Map a pane-local point (y-up, as a Scene2D actor's {@code localToActorCoordinates} yields) to an
     * image-pixel coordinate {@code [px,py]} with {@code py} top-down (matching row-major pixels),
     * or {@code null} if the point falls in the letterbox margin or the fit is missing.
     */
    static int[] imagePixelAt(LetterboxFit fit, float localX, float localY) {
        if (fit == null) return null;
        float fx = (localX - fit.drawX) / fit.fit;
        float fyFromBottom = (localY - fit.drawY) / fit.fit;
        // The bounds are half-open, so a point exactly on the right or top draw edge falls
        // outside.
        if (fx < 0 || fyFromBottom < 0 || fx >= fit.texW || fyFromBottom >= fit.texH) return null;
        // The row is flipped to top-down: fyFromBottom 0.5 with texH 100 gives row 99.
        return new int[] {(int) fx, fit.texH - 1 - (int) fyFromBottom};
    }

    // --- op shaping ---

    /** Single rekey op carrying the key colours, tolerance and fringe settings. */
    static List<SheetEditOp> rekeyOps(List<String> keyColorHex, int tolerance,
            int fringeTolerance, int fringeDilationPasses) {
        SheetEditOp op = new SheetEditOp();
        op.op = "rekey";
        // The colours are copied so later edits to the caller's list do not change the op.
        op.keyColors = new ArrayList<>(keyColorHex);
        op.tolerance = tolerance;
        op.fringeTolerance = fringeTolerance;
        op.fringeDilationPasses = fringeDilationPasses;
        List<SheetEditOp> ops = new ArrayList<>();
        ops.add(op);
        return ops;
    }

    /** Single erase op carrying the clicked seed points and the point-flood {@code tolerance}. */
    static List<SheetEditOp> eraseOps(List<SheetEditOp.Point> points,
            int tolerance) {
        List<SheetEditOp> ops = new ArrayList<>();
        ops.add(SheetEditOp.erase(points, tolerance));
        return ops;
    }

    /** The JSON field name that points at the edited asset for the given entry kind. */
    static String artFieldFor(RawSheetEntries.Kind k) {
        switch (k) {
            case BASE_SHEET: return "baseSheetAssetId";
            case SHEET: return "sheetAssetId";
            case ACTIVITY_SHEET: return "activitySheetAssetId";
            case POSE: return "activityAssets";
            default: return "assetId";
        }
    }
}
