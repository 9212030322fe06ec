package com.syvofen.gm.common.world;

import java.util.List;

/**
 * The liquid table, indexed by {@link ObjectTemplate#drinkLiquid}.
 */
public final class LiquidTable {

    /** A liquid and its proof. */
    public record Liquid(String name, int proof) {
    }

    /** Water, also the fallback for an unknown index. */
    public static final Liquid WATER = new Liquid("water", 0);

    /**
     * The position is the stored drinkLiquid value. Appending keeps existing items valid;
     * inserting or reordering changes what they hold.
     */
    private static final List<Liquid> LIQUIDS = List.of(
            WATER,
            new Liquid("beer", 5),
            new Liquid("wine", 12),
            new Liquid("ale", 5),
            new Liquid("dark ale", 5),
            new Liquid("whisky", 40),
            new Liquid("lemonade", 0),
            new Liquid("firebreather", 75),
            new Liquid("local specialty", 151),
            new Liquid("slime mold juice", 0),
            new Liquid("milk", 0),
            new Liquid("tea", 0),
            new Liquid("coffee", 0),
            new Liquid("blood", 0),
            new Liquid("salt water", 0),
            new Liquid("cola", 0));

    private LiquidTable() {
    }

    /** The liquid for a template's {@code drinkLiquid}; an unknown index reads as water. */
    public static Liquid forIndex(int index) {
        // Sixteen entries: a negative index or 16 and above reads as water. Callers therefore
        // cannot tell an unknown index from index 0.
        return index >= 0 && index < LIQUIDS.size() ? LIQUIDS.get(index) : WATER;
    }

    /** The index a liquid name resolves to, or -1 when the table holds no liquid by that name. */
    public static int indexOf(String name) {
        if (name == null || name.isBlank()) {
            return -1;
        }
        String key = name.strip();
        for (int i = 0; i < LIQUIDS.size(); i++) {
            // The first case-insensitive match wins, on the stripped name. " Dark Ale " resolves
            // to 4.
            if (LIQUIDS.get(i).name().equalsIgnoreCase(key)) {
                return i;
            }
        }
        return -1;
    }

    public static int size() {
        return LIQUIDS.size();
    }
}
