package com.syvofen.gm.common.character;

import com.syvofen.gm.common.world.ItemWearFlag;

/**
 * Where a worn, wielded or held item sits — one item per slot. Each slot accepts items
 * carrying its wear flag; neck, wrist and finger come in two slots each.
 */
public enum EquipSlot {
    /**
     * Declaration order is the canonical order Equipment scans in, so a neck item fills NECK_1
     * before NECK_2, and the same goes for wrist and finger.
     */
    HEAD(ItemWearFlag.HEAD),
    NECK_1(ItemWearFlag.NECK),
    NECK_2(ItemWearFlag.NECK),
    BODY(ItemWearFlag.BODY),
    ABOUT(ItemWearFlag.ABOUT),
    ARMS(ItemWearFlag.ARMS),
    HANDS(ItemWearFlag.HANDS),
    WRIST_1(ItemWearFlag.WRIST),
    WRIST_2(ItemWearFlag.WRIST),
    FINGER_1(ItemWearFlag.FINGER),
    FINGER_2(ItemWearFlag.FINGER),
    WAIST(ItemWearFlag.WAIST),
    LEGS(ItemWearFlag.LEGS),
    FEET(ItemWearFlag.FEET),
    SHIELD(ItemWearFlag.SHIELD),
    // Carry slots — same rules as the wear slots.
    WIELD(ItemWearFlag.WIELD),
    HOLD(ItemWearFlag.HOLD);

    private final ItemWearFlag wearFlag;

    EquipSlot(ItemWearFlag wearFlag) {
        this.wearFlag = wearFlag;
    }

    public ItemWearFlag wearFlag() {
        return wearFlag;
    }
}
