package com.syvofen.gm.common.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Server &rarr; client: a shopkeeper's two lists &mdash; what they {@link #wares sell}
 * and what they would buy from the player ({@link #sellable}).
 */
public class ShopListSync {
    public static final String TYPE = "SHOP_LIST_SYNC";
    public String type = TYPE;

    /** Reference to the shopkeeper. */
    public String keeperRef;
    /** The keeper's name &mdash; for the panel header. */
    public String keeperName;
    /** Wares the player may buy &mdash; slug, name, buy price. */
    public List<Ware> wares = new ArrayList<>();
    /** Wares the player may sell &mdash; slug, name, what the keeper pays. */
    public List<Ware> sellable = new ArrayList<>();

    public ShopListSync() {}

    /**
     * Both lists are stored as given, so passing null replaces the empty defaults.
     */
    public ShopListSync(String keeperRef, String keeperName, List<Ware> wares, List<Ware> sellable) {
        this.keeperRef = keeperRef;
        this.keeperName = keeperName;
        this.wares = wares;
        this.sellable = sellable;
    }

    /** One line &mdash; the same shape serves both lists; the price's meaning is the list's. */
    public static class Ware {
        public String slug;
        public String name;
        /**
         * In wares this is what the player pays. In sellable it is what the keeper pays the
         * player.
         */
        public int price;

        public Ware() {}

        public Ware(String slug, String name, int price) {
            this.slug = slug;
            this.name = name;
            this.price = price;
        }
    }
}
