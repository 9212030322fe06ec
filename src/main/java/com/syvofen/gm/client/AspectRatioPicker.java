package com.syvofen.gm.client;

import com.syvofen.gm.common.ai.ImageAspectRatio;

import java.util.ArrayList;
import java.util.List;

/**
 * The aspect-ratio picker's catalogue: the rows it renders, the per-row hover tooltip, the default
 * pre-selection, and the row-index-to-choice mapping. Pure data + a pure decode, so it is unit-testable
 * off the GPU.
 */
final class AspectRatioPicker {

    /** The "no ratio override" row: send the per-kind default. */
    static final String DEFAULT_LABEL = "Default (per kind)";

    private static final String DEFAULT_DESC = "Saved ratio, or provider default";
    private static final String DEFAULT_TOOLTIP =
            "Sends no explicit ratio: falls back to this occupant's saved ratio, then the provider's per-kind default.";

    private AspectRatioPicker() {}

    /** The picker rows: a "Default" row (row 0), one per {@link ImageAspectRatio}, then {@code [Esc] Cancel}. */
    static String[] lines() {
        List<String> out = new ArrayList<>();
        // Row order is Default (0), then each ratio in enum order (1 to n), then Cancel.
        // ratioForRow and rowForRatio depend on this order.
        out.add(DEFAULT_LABEL + " \u2014 " + DEFAULT_DESC);
        for (ImageAspectRatio r : ImageAspectRatio.values()) {
            out.add(r.wire() + " \u2014 " + r.shortDesc());
        }
        out.add("[Esc] Cancel");
        return out.toArray(new String[0]);
    }

    /** Per-row tooltip, parallel to {@link #lines()} (null = no tooltip). */
    static String[] tooltips() {
        List<String> out = new ArrayList<>();
        out.add(DEFAULT_TOOLTIP);
        for (ImageAspectRatio r : ImageAspectRatio.values()) {
            out.add(String.join(", ", r.examples()));
        }
        // A null entry keeps tooltips the same length as lines, so indices line up.
        out.add(null);
        return out.toArray(new String[0]);
    }

    /** The ratio chosen on row {@code row}, or {@code null} for the Default row, the Cancel row, or out of range. */
    static ImageAspectRatio ratioForRow(int row) {
        ImageAspectRatio[] values = ImageAspectRatio.values();
        // For example, with 3 ratios, rows 1 to 3 map to values[0] to values[2]. Row 0 and the
        // Cancel row (4) fall outside and give null.
        int idx = row - 1;
        return idx >= 0 && idx < values.length ? values[idx] : null;
    }

    /**
     * The row to pre-select when the picker opens, from the occupant's saved wire ratio; anything that
     * doesn't parse to a ratio selects the Default row.
     */
    static int rowForRatio(String savedRatioWire) {
        ImageAspectRatio saved = ImageAspectRatio.parse(savedRatioWire);
        // Anything parse can't map selects row 0, the Default row.
        if (saved == null) return 0;
        ImageAspectRatio[] values = ImageAspectRatio.values();
        for (int i = 0; i < values.length; i++) {
            // The +1 skips the Default row at index 0.
            if (values[i] == saved) return i + 1;
        }
        return 0;
    }
}
