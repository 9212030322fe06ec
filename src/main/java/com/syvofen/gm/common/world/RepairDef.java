package com.syvofen.gm.common.world;

import java.util.EnumSet;
import java.util.Set;

/** One keeper's repair services. */
public class RepairDef {
    public String keeperSlug;            // the keeper NPC
    /**
     * An EnumSet, so iteration follows ItemKind declaration order, not authoring order.
     */
    public Set<ItemKind> fixedKinds = EnumSet.noneOf(ItemKind.class);
    /**
     * A percentage.
     */
    public int profitFixPct;
    /** Whether servicing a piece fixes it or recharges it. */
    public RepairMode mode = RepairMode.FIX;
    /** Opening hours. */
    public int openHour;
    public int closeHour;
}
