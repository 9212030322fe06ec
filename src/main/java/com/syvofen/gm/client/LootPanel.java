package com.syvofen.gm.client;

import com.syvofen.gm.common.protocol.CorpseSync;

import java.util.ArrayList;
import java.util.List;

/**
 * The text overlay's loot panel — the same [lines + row-to-action mapping] pair as
 * {@link InventoryPanel}: a "Loot all" row and one row per contained item, or a
 * "Nothing here." line for an empty corpse, then the close hint.
 */
final class LootPanel {

    /** sentinel slug meaning "loot the whole corpse" */
    static final String LOOT_ALL = "all";

    /** what one clickable row triggers */
    static final class RowAction {
        /** item slug, or {@link #LOOT_ALL} for a corpse-wide loot */
        final String slug;

        RowAction(String slug) {
            this.slug = slug;
        }
    }

    private LootPanel() {}

    /** Build the loot display lines — "Loot all" first, then one line per contained item. */
    static String[] lines(CorpseSync sync) {
        List<String> out = new ArrayList<>();
        // This row layout must match actionFor: with items, row 0 is "Loot all", row k+1 is
        // items[k], and the footer comes last; an empty corpse has its message at row 0 and the
        // footer at row 1.
        if (sync.items.isEmpty()) {
            out.add("Nothing here.");
        } else {
            out.add("Loot all");
            for (CorpseSync.Item it : sync.items) {
                out.add("  " + it.name);
            }
        }
        out.add("[Esc] Close");
        return out.toArray(new String[0]);
    }

    /**
     * Map a display row back to its action, or {@code null} for a non-interactive line
     * (an empty corpse's "Nothing here." message, the footer). Row 0, when the
     * corpse has items, is "Loot all"; row {@code k+1} maps to {@code items[k]}.
     */
    static RowAction actionFor(CorpseSync sync, int row) {
        // On an empty corpse every row returns null, including row 0.
        if (sync.items.isEmpty()) return null;
        if (row == 0) return new RowAction(LOOT_ALL);
        int i = 1;
        for (CorpseSync.Item it : sync.items) {
            if (row == i) return new RowAction(it.slug);
            i++;
        }
        // Example: with 3 items, rows 1-3 are items, and row 4 (the footer) and anything past it
        // return null.
        return null;
    }
}
