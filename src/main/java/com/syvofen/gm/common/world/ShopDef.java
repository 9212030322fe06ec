package com.syvofen.gm.common.world;

import java.util.EnumSet;
import java.util.Set;

/**
 * Plain mutable record filled by ShopV2Reader. tradedKinds starts as an empty EnumSet so readers
 * can add to it directly.
 */
public class ShopDef
{
    /** Qualified template ref of the shopkeeping mob. */
    public String keeperSlug;
    /** The item kinds this shop trades. */
    public Set<ItemKind> tradedKinds = EnumSet.noneOf(ItemKind.class);
    /** Buy-price profit as a percentage. */
    public int profitBuyPct;
    /** Sell-price profit as a percentage. */
    public int profitSellPct;
    /** Trading-hours window. */
    public int openHour;
    public int closeHour;
}
