package com.syvofen.gm.client;

import com.syvofen.gm.common.protocol.ShopListSync;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure view-model + row mapping for the buy/sell shop overlay. {@link #actionFor} maps a clicked row
 * back to BUY/SELL + slug.
 */
final class ShopPanel {

    /** What a clicked shop row does. */
    enum Action { BUY, SELL }

    /** A clicked row: which action + the slug to dispatch. */
    static final class RowAction {
        final Action action;
        final String slug;

        RowAction(Action action, String slug) {
            this.action = action;
            this.slug = slug;
        }
    }

    private ShopPanel() {}

    /** Overlay body: gold header, then "Buy:" wares and "Sell:" items, then close hint. */
    static String[] lines(ShopListSync sync, long gold) {
        // The row order here must match actionFor, because a clicked row is mapped back by index.
        List<String> out = new ArrayList<>();
        out.add("Your gold: " + gold);
        // A section and its label are omitted when its list is empty. actionFor skips them the
        // same way.
        if (!sync.wares.isEmpty()) {
            out.add("Buy:");
            for (ShopListSync.Ware w : sync.wares) out.add("  " + w.name + " — " + w.price + "g");
        }
        if (!sync.sellable.isEmpty()) {
            out.add("Sell:");
            for (ShopListSync.Ware w : sync.sellable) out.add("  " + w.name + " — " + w.price + "g");
        }
        out.add("[Esc] Close");
        return out.toArray(new String[0]);
    }

    /**
     * Maps a 0-based clicked overlay-body row (an index into {@link #lines}) back to its action + slug.
     * Returns null for non-row lines (gold header, "Buy:"/"Sell:" labels, close hint). Must mirror
     * {@link #lines}' ordering.
     */
    static RowAction actionFor(ShopListSync sync, int row) {
        // Counting starts at 1 because row 0 is the gold header. With 2 wares and 1 sellable: 1
        // "Buy:", 2-3 wares, 4 "Sell:", 5 the sellable (SELL), 6 close.
        int i = 1;
        if (!sync.wares.isEmpty()) { // "Buy:" label
            i++;
            for (ShopListSync.Ware w : sync.wares) {
                if (row == i) return new RowAction(Action.BUY, w.slug);
                i++;
            }
        }
        if (!sync.sellable.isEmpty()) { // "Sell:" label
            i++;
            for (ShopListSync.Ware w : sync.sellable) {
                if (row == i) return new RowAction(Action.SELL, w.slug);
                i++;
            }
        }
        // Header rows, the close hint and out-of-range rows all return null.
        return null;
    }
}
