package com.syvofen.gm.client;

import com.syvofen.gm.common.character.EquipSlot;
import com.syvofen.gm.common.character.WearVerb;
import com.syvofen.gm.common.protocol.InventorySync;

import java.util.ArrayList;
import java.util.List;

/**
 * The text overlay's inventory panel: {@link #lines} produces the display lines and
 * {@link #actionFor} maps a clicked row back to its action. Builds per-item verb tags and
 * worn [Remove] actions from {@link InventorySync}.
 *
 * <p>Every carried item also gets a "Give to..." row right under its name, so giving works
 * the same way whether or not the item has its own verb.
 */
final class InventoryPanel {

    /** the server command a clicked row maps to */
    enum Action { EAT, DRINK, WEAR, REMOVE, LIGHT, GIVE }

    /** what one clickable row triggers */
    static final class RowAction {
        final Action action;
        final String slug;
        /** the target slot for {@link Action#WEAR} ({@link EquipSlot#WIELD}/{@link EquipSlot#HOLD}, null to let the server choose) and the worn slot for {@link Action#REMOVE}; otherwise null */
        final EquipSlot slot;
        /** item name, set for {@link Action#GIVE} rows; otherwise null */
        final String itemName;

        /**
         * Only GIVE rows carry an item name; every other row leaves itemName null.
         */
        RowAction(Action action, String slug, EquipSlot slot) {
            this(action, slug, slot, null);
        }

        RowAction(Action action, String slug, EquipSlot slot, String itemName) {
            this.action = action;
            this.slug = slug;
            this.slot = slot;
            this.itemName = itemName;
        }
    }

    private InventoryPanel() {}

    /** Build the inventory display lines — equipment first, then carried items. */
    static String[] lines(InventorySync sync) {
        return lines(sync, false);
    }

    /** As {@link #lines(InventorySync)}, but a lit torch in hand shows [Extinguish] and carried lightables lose [Light]. */
    static String[] lines(InventorySync sync, boolean litTorch) {
        return lines(sync, litTorch, null);
    }

    /** As {@link #lines(InventorySync, boolean)}, showing a lit torch's hours of fuel remaining. */
    static String[] lines(InventorySync sync, boolean litTorch, Integer litRemainingHours) {
        List<String> out = new ArrayList<>();
        // This row layout must match actionFor exactly. Example with 2 worn and 3 carried: header
        // 0, worn 1-2, items 3, 5 and 7, their Give rows 4, 6 and 8, footer 9.
        if (sync.equipment.isEmpty()) {
            out.add("Wearing: nothing");
        } else {
            out.add("Wearing:");
            for (InventorySync.WornItem w : sync.equipment) {
                // The fuel tag comes before the worn tag, so a held lit torch ends in " (lit 5h)
                // [Extinguish]".
                out.add("  " + w.slot + ": " + w.name + fuelTag(w, litTorch, litRemainingHours) + wornTag(w, litTorch));
            }
        }
        if (sync.items.isEmpty()) {
            out.add("You are carrying nothing.");
        } else {
            for (InventorySync.Item it : sync.items) {
                out.add("  " + it.name + verbTag(it, litTorch));
                // Added for every carried item, even plain loot with no verb tag.
                out.add("    Give to...");
            }
        }
        out.add("[Esc] Close");
        return out.toArray(new String[0]);
    }

    /** Fuel gauge for the lit torch in hand. */
    private static String fuelTag(InventorySync.WornItem w, boolean litTorch, Integer litRemainingHours) {
        // All four conditions are needed; when the hours are null, no gauge is shown even for a
        // lit torch.
        if (litTorch && litRemainingHours != null && w.lightable && w.slot == EquipSlot.HOLD) {
            return " (lit " + litRemainingHours + "h)";
        }
        return "";
    }

    private static String wornTag(InventorySync.WornItem w, boolean litTorch) {
        // Any held lightable shows [Extinguish] while a torch burns, replacing [Remove].
        if (litTorch && w.lightable && w.slot == EquipSlot.HOLD) return " [Extinguish]";
        return w.removable ? " [Remove]" : "";
    }

    private static String verbTag(InventorySync.Item it, boolean litTorch) {
        // The first match wins, in the same order as actionForCarried, so the tag and the click
        // always agree; an item that is both eatable and wearable shows and acts as Eat.
        if (it.eatable) return " [Eat]";
        if (it.drinkable) return " [Drink]";
        if (it.lightable) return litTorch ? "" : " [Light]";
        if (it.wearVerb == WearVerb.WIELD) return " [Wield]";
        if (it.wearVerb == WearVerb.HOLD) return " [Hold]";
        if (it.wearVerb == WearVerb.WEAR) return " [Wear]";
        return "";
    }

    /**
     * Map a display row back to its action, or {@code null} when the row is plain loot
     * (a worn-but-not-removable piece) or a non-interactive line (header/footer).
     */
    static RowAction actionFor(InventorySync sync, int row) {
        return actionFor(sync, row, false);
    }

    static RowAction actionFor(InventorySync sync, int row, boolean litTorch) {
        // i is the display row and must advance exactly as lines() adds rows.
        int i = 0;
        // the equipment header row (one line even when empty)
        i++;
        if (sync.equipment.isEmpty()) {
            // header is "Wearing: nothing" — one row, no items
        } else {
            for (InventorySync.WornItem w : sync.equipment) {
                if (row == i) {
                    return actionForWorn(w, litTorch);
                }
                i++;
            }
        }
        // carried items: each item's row is followed by its "Give to..." row, matching the
        // painted line order in lines() above
        if (!sync.items.isEmpty()) {
            for (InventorySync.Item it : sync.items) {
                if (row == i) {
                    return actionForCarried(it, litTorch);
                }
                i++;
                if (row == i) {
                    return new RowAction(Action.GIVE, it.slug, null, it.name);
                }
                i++;
            }
        }
        // The "carrying nothing" row, the footer, negative rows and rows past the end all reach
        // here and return null.
        return null;
    }

    /** Non-removable loot and other non-actionable slots return null. */
    private static RowAction actionForWorn(InventorySync.WornItem w, boolean litTorch) {
        // a lit torch in hand is offered for snuffing
        if (litTorch && w.lightable && w.slot == EquipSlot.HOLD) {
            return new RowAction(Action.LIGHT, w.slug, null); // the toggle verb snuffs
        }
        // The worn slot is passed so the server knows which slot to empty.
        return w.removable ? new RowAction(Action.REMOVE, w.slug, w.slot) : null;
    }

    private static RowAction actionForCarried(InventorySync.Item it, boolean litTorch) {
        if (it.eatable) return new RowAction(Action.EAT, it.slug, null);
        if (it.drinkable) return new RowAction(Action.DRINK, it.slug, null);
        // a carried lightable gets [Light] only while no torch is burning
        if (it.lightable) return litTorch ? null : new RowAction(Action.LIGHT, it.slug, null);
        // WIELD and HOLD fix the target slot; WEAR passes null so the server picks the slot.
        if (it.wearVerb == WearVerb.WIELD) return new RowAction(Action.WEAR, it.slug, EquipSlot.WIELD);
        if (it.wearVerb == WearVerb.HOLD) return new RowAction(Action.WEAR, it.slug, EquipSlot.HOLD);
        if (it.wearVerb == WearVerb.WEAR) return new RowAction(Action.WEAR, it.slug, null);
        return null; // plain loot — no click
    }
}
