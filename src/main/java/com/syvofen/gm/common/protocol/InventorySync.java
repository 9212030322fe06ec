package com.syvofen.gm.common.protocol;

import com.syvofen.gm.common.character.EquipSlot;
import com.syvofen.gm.common.character.WearVerb;

import java.util.ArrayList;
import java.util.List;

/**
 * Server → client snapshot of the player's inventory + worn equipment.
 * The {@code items} list holds carried entries; the {@code equipment} list
 * holds worn entries with their slots.
 */
public class InventorySync {
    public static final String TYPE = "INVENTORY_SYNC";

    /**
     * Every instance starts tagged with TYPE, and a no-arg instance has two empty lists rather
     * than nulls.
     */
    public String type = TYPE;
    public List<Item> items = new ArrayList<>();
    public List<WornItem> equipment = new ArrayList<>();

    public InventorySync() {}
    /**
     * Equipment keeps its empty default here. Items is stored as passed, so a null argument leaves
     * items null.
     */
    public InventorySync(List<Item> items) { this.items = items; }
    public InventorySync(List<Item> items, List<WornItem> equipment) {
        this.items = items;
        this.equipment = equipment;
    }

    /** Carried inventory entry. {@code lightable} defaults to false when not given. */
    public static class Item {
        public String slug;
        public String name;
        public boolean eatable;
        public boolean drinkable;
        public WearVerb wearVerb;
        public boolean lightable;

        public Item() {}
        public Item(String slug, String name, boolean eatable, boolean drinkable,
                    WearVerb wearVerb) {
            // Delegates with lightable false, so five-argument callers always build non-lightable
            // entries.
            this(slug, name, eatable, drinkable, wearVerb, false);
        }
        public Item(String slug, String name, boolean eatable, boolean drinkable,
                    WearVerb wearVerb, boolean lightable) {
            this.slug = slug; this.name = name;
            this.eatable = eatable; this.drinkable = drinkable; this.wearVerb = wearVerb;
            this.lightable = lightable;
        }
    }

    /** Worn entry: the slot it occupies, whether it can be removed, and whether
     *  it is lightable ({@code lightable} defaults to false when not given). */
    public static class WornItem {
        public EquipSlot slot;
        public String slug;
        public String name;
        public boolean removable;
        public boolean lightable;

        public WornItem() {}
        public WornItem(EquipSlot slot, String slug, String name, boolean removable) {
            // Delegates with lightable false, so four-argument callers always build non-lightable
            // worn entries.
            this(slot, slug, name, removable, false);
        }
        public WornItem(EquipSlot slot, String slug, String name, boolean removable,
                        boolean lightable) {
            this.slot = slot; this.slug = slug; this.name = name; this.removable = removable;
            this.lightable = lightable;
        }
    }
}
