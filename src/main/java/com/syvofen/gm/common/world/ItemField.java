/*
 * Pairs an item value slot with a name and a value type. The factory rejects any slot outside
 * 0..3, so every instance holds a valid slot.
 */
package com.syvofen.gm.common.world;

/** Binds an item value slot (0..3) to a name and a value type. */
public final class ItemField {
    private final int slot;
    private final String name;
    private final ItemValueType type;

    private ItemField(int slot, String name, ItemValueType type) {
        this.slot = slot;
        this.name = name;
        this.type = type;
    }

    public static ItemField of(int slot, String name, ItemValueType type) {
        // The check runs before construction, so of(4, ...) throws and no field can name a fifth
        // slot.
        if (slot < 0 || slot > 3) {
            throw new IllegalArgumentException("value slot out of range 0..3: " + slot);
        }
        return new ItemField(slot, name, type);
    }

    public int slot() {
        return slot;
    }

    public String name() {
        return name;
    }

    public ItemValueType type() {
        return type;
    }

    @Override
    public String toString() {
        // Prints, for example, hours(slot2:HOURS).
        return name + "(slot" + slot + ":" + type + ")";
    }
}
