package com.syvofen.gm.common.world;

/** Stats an item affect can modify. */
public enum ItemApply {
    /**
     * Only names are listed here; no bit or numeric code is bound to them.
     */
    STR, DEX, INTEL, WIS, CON, CHA, LCK,
    MAX_HP, MAX_MANA, MAX_MOVE,
    ARMOR_CLASS, HITROLL, DAMROLL,
    SAVE_POISON, SAVE_ROD, SAVE_PARALYSIS, SAVE_BREATH, SAVE_SPELL
}
