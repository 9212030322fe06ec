/*
 * Checks Equipment's wear rules. canWear returns null when the item may go in the slot and a
 * Refusal when it may not, and wearVerb picks how an item is put on.
 */
package com.syvofen.gm.common.character;

import com.syvofen.gm.common.world.ItemKind;
import com.syvofen.gm.common.world.ItemWearFlag;
import com.syvofen.gm.common.world.ObjectTemplate;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class EquipmentTest {

    /**
     * Builds an item template with the given wear flags and adds its slug to the character's held
     * items, so the character carries it before canWear is asked.
     */
    private static ObjectTemplate carried(Character c, String slug, ItemKind kind, ItemWearFlag... flags) {
        ObjectTemplate t = new ObjectTemplate();
        t.slug = slug;
        t.kind = kind;
        for (ItemWearFlag f : flags) t.wearFlags.add(f);
        c.heldItemSlugs.add(slug);
        return t;
    }

    @Test
    void aCapGoesOnTheHeadButNotInTheWeaponHand() {
        Character c = new Character();
        ObjectTemplate cap = carried(c, "cap", ItemKind.ARMOR, ItemWearFlag.TAKE, ItemWearFlag.HEAD);
        // The HEAD flag alone does not open the WIELD slot, and the refusal is NOT_WEARABLE.
        assertEquals(Equipment.Refusal.NOT_WEARABLE, Equipment.canWear(c, cap, EquipSlot.WIELD));
        assertNull(Equipment.canWear(c, cap, EquipSlot.HEAD));
    }

    @Test
    void aLightIsHeldEvenWithoutTheHoldFlag() {
        Character c = new Character();
        ObjectTemplate torch = carried(c, "torch", ItemKind.LIGHT, ItemWearFlag.TAKE);
        // The LIGHT kind makes HOLD the verb and allows the HOLD slot, although only the TAKE flag
        // is set.
        assertEquals(WearVerb.HOLD, Equipment.wearVerb(torch));
        assertNull(Equipment.canWear(c, torch, EquipSlot.HOLD));
    }
}
