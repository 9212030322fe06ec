package com.syvofen.gm.client;

import com.syvofen.gm.common.character.EquipSlot;
import com.syvofen.gm.common.protocol.InventorySync;

/**
 * Which worn/carried item a {@code {cmd:"light"}} should name. A lightable in the
 * {@link EquipSlot#HOLD} slot is preferred, then the first carried lightable.
 */
final class LightSourceSelection {

    private LightSourceSelection() { }

    /**
     * Slug to send as {@code {cmd:"light", obj:&lt;slug&gt;}}, or {@code null} to send bare
     * {@code light} and let the server resolve the target.
     *
     * @param litTorch    whether a torch is currently burning (drives snuff vs light)
     */
    static String selectLightSlug(boolean litTorch, InventorySync inventory) {
        return selectLightSlug(litTorch, inventory, null);
    }

    /**
     * As {@link #selectLightSlug(boolean, InventorySync)} with an optional {@code knownLitSlug}.
     *
     * @param knownLitSlug fallback slug for the lit torch, when no lightable HOLD item is in
     *                     the current {@link InventorySync}
     */
    static String selectLightSlug(boolean litTorch, InventorySync inventory, String knownLitSlug) {
        // Computed before the null check; holdSlotLightSlug itself handles a null inventory.
        String holdLight = holdSlotLightSlug(inventory);
        if (litTorch) {
            // While a torch burns, a carried lightable is never chosen; only the held one or the
            // known lit slug is used.
            if (holdLight != null) return holdLight;
            // An empty slug counts as absent.
            if (knownLitSlug != null && !knownLitSlug.isEmpty()) return knownLitSlug;
            return null; // snuff — bare light toggles the lit torch
        }
        if (inventory == null) return null; // cannot resolve a target — fall back to bare light
        if (holdLight != null) return holdLight;
        String carriedLightable = firstCarriedLightable(inventory);
        // No lightable in inventory — null sends bare light.
        return carriedLightable;
    }

    static String holdSlotLightSlug(InventorySync inventory) {
        if (inventory == null || inventory.equipment == null) return null;
        for (InventorySync.WornItem w : inventory.equipment) {
            // The first lightable in HOLD, in equipment order, is used.
            if (w.slot == EquipSlot.HOLD && w.lightable) return w.slug;
        }
        return null;
    }

    private static String firstCarriedLightable(InventorySync inventory) {
        // A null items list is tolerated here, as a null equipment list is in holdSlotLightSlug.
        if (inventory.items == null) return null;
        for (InventorySync.Item it : inventory.items) {
            if (it.lightable) return it.slug;
        }
        return null;
    }
}
