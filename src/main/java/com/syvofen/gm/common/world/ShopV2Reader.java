package com.syvofen.gm.common.world;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Locale;

/**
 * Reads the v2 shops[] / repair_shops[] arrays into ShopDef / RepairDef
 * records. The keeper is a template ref qualified against the area, and the
 * trade is a list of {@link ItemKind} tags.
 *
 * <pre>
 * shops:        [{ keeper, buys: [weapon, armor], buyPct, sellPct, open, close }]
 * repair_shops: [{ keeper, fixes: [weapon], fixPct, mode?: "fix"|"recharge", open, close }]
 * </pre>
 *
 * <p>Unknown item-kind tags are rejected; missing numeric fields default to 0.</p>
 */
public final class ShopV2Reader
{
    private ShopV2Reader()
    {
    }

    /**
     * Populate {@code area.shops} from the v2 shops[] array; the keeper ref is
     * qualified against the area.
     *
     * @throws IllegalArgumentException on a shop missing its keeper or an
     *                                  unknown buys kind tag
     */
    public static void readShops(JsonNode shopsNode, Area area)
    {
        // An absent, null or empty array leaves area.shops untouched.
        if (isAbsentOrEmpty(shopsNode)) return;

        // Computed once per call. Every keeper in the array is qualified against the same area id.
        String areaIdUpper = areaIdUpper(area);

        for (JsonNode node : shopsNode)
        {
            ShopDef shop = new ShopDef();
            // The keeper is read first so the error context below can name the shop.
            shop.keeperSlug = RoomV2Reader.qualifyTemplateRef(
                requireText(node, "keeper", "shop"), areaIdUpper);

            String context = "v2 shop \"" + shop.keeperSlug + "\"";
            // A missing "buys" iterates nothing, so such a shop trades no kinds.
            for (JsonNode kindNode : node.path("buys"))
            {
                shop.tradedKinds.add(ItemV2Reader.kindFor(kindNode.asText(), context));
            }

            // Missing numeric fields read as 0, so open and close both default to hour 0.
            shop.profitBuyPct = node.path("buyPct").asInt(0);
            shop.profitSellPct = node.path("sellPct").asInt(0);
            shop.openHour = node.path("open").asInt(0);
            shop.closeHour = node.path("close").asInt(0);
            // Added only after all of its fields have parsed. If a later shop throws, earlier
            // shops stay in the list and the failing one is not added.
            area.shops.add(shop);
        }
    }

    /**
     * Populate {@code area.repairShops} from the v2 repair_shops[] array.
     * The optional {@code mode} is "fix" by default or "recharge".
     *
     * @throws IllegalArgumentException on a repair shop missing its keeper, an
     *                                  unknown fixes kind tag, or an unknown
     *                                  mode value
     */
    public static void readRepairShops(JsonNode repairShopsNode, Area area)
    {
        if (isAbsentOrEmpty(repairShopsNode)) return;

        String areaIdUpper = areaIdUpper(area);

        for (JsonNode node : repairShopsNode)
        {
            RepairDef repair = new RepairDef();
            repair.keeperSlug = RoomV2Reader.qualifyTemplateRef(
                requireText(node, "keeper", "repair shop"), areaIdUpper);

            String context = "v2 repair shop \"" + repair.keeperSlug + "\"";
            for (JsonNode kindNode : node.path("fixes"))
            {
                repair.fixedKinds.add(ItemV2Reader.kindFor(kindNode.asText(), context));
            }

            repair.profitFixPct = node.path("fixPct").asInt(0);
            repair.mode = readMode(node, context);
            repair.openHour = node.path("open").asInt(0);
            repair.closeHour = node.path("close").asInt(0);
            area.repairShops.add(repair);
        }
    }

    private static RepairMode readMode(JsonNode node, String context)
    {
        // An absent or JSON-null mode means FIX. The present values are matched case-sensitively.
        if (!node.hasNonNull("mode")) return RepairMode.FIX;

        String mode = node.path("mode").asText();
        if ("fix".equals(mode)) return RepairMode.FIX;
        if ("recharge".equals(mode)) return RepairMode.RECHARGE;
        throw new IllegalArgumentException(context
            + " has unknown mode \"" + mode + "\"");
    }

    private static String areaIdUpper(Area area)
    {
        // Falls back to a slug generated from the area name. "River Vale Keep" gives "rvk", which
        // becomes "RVK".
        String areaSlugLower = area.slug != null && !area.slug.isBlank()
            ? area.slug : Slugs.generate(area.name);
        return areaSlugLower.toUpperCase(Locale.ROOT);
    }

    private static String requireText(JsonNode node, String field, String label)
    {
        JsonNode value = node.get(field);
        // Non-string values such as numbers are rejected like missing ones.
        if (value == null || !value.isTextual() || value.asText().isBlank())
        {
            throw new IllegalArgumentException("v2 " + label
                + " is missing required field \"" + field + "\"");
        }
        return value.asText();
    }

    /** True when the node is absent, null or empty. */
    private static boolean isAbsentOrEmpty(JsonNode node)
    {
        // isEmpty also covers an empty array or object.
        return node == null || node.isMissingNode() || node.isNull() || node.isEmpty();
    }
}
