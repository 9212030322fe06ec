package com.syvofen.gm.common.ai;

/**
 * Material keywords for the appearance schema.
 */
public enum Material {
    /**
     * An appearance carries one material at most; MobAppearance holds a single value.
     */
    FLESH, FUR, SCALE, CHITIN, BONE, STONE, METAL, CRYSTAL,
    LIQUID, FIRE, GAS, ENERGY, WOOD
}
