package com.syvofen.gm.common.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Server → client state for one corpse: its ref and the items it carries.
 */
public class CorpseSync {
    public static final String TYPE = "CORPSE_SYNC";

    public String type = TYPE;
    public String corpseRef;
    /**
     * Starts empty, so the no-arg constructor never leaves items null.
     */
    public List<Item> items = new ArrayList<>();

    public CorpseSync() {}

    public CorpseSync(String corpseRef, List<Item> items) {
        this.corpseRef = corpseRef;
        // The list is stored as given, not copied; null stays null.
        this.items = items;
    }

    /** A slug plus display name for each item carried in the corpse. */
    public static class Item {
        public String slug;
        public String name;

        public Item() {}

        public Item(String slug, String name) {
            // slug identifies the item and name is for display.
            this.slug = slug;
            this.name = name;
        }
    }
}
