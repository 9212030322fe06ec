package com.syvofen.gm.common.character;

import com.syvofen.gm.common.world.ItemExtraFlag;
import com.syvofen.gm.common.world.ItemKind;
import com.syvofen.gm.common.world.ObjectTemplate;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Pure rules for the equip system — everything here is computed off a {@link Character}'s
 * equipment map plus the item in question, nothing is stored. An item's eligible slots are
 * derived from its WEAR_* flags.
 */
public final class Equipment {
    private Equipment() {
    }

    /**
     * Alignment bands for the item gate: a character is good at or above GOOD_THRESHOLD,
     * evil at or below EVIL_THRESHOLD, neutral strictly between — anti-good refuses the
     * good band, anti-evil the evil band, anti-neutral only the band between them.
     */
    public static final int GOOD_THRESHOLD = 350;
    public static final int EVIL_THRESHOLD = -350;

    public enum Refusal { NOT_CARRIED, NOT_WEARABLE, SLOT_FULL, WRONG_CLASS, WRONG_ALIGNMENT, SLOT_EMPTY, CURSED }

    /** ANTI_* class flags mapped onto the classes they reject. */
    private static final Map<ItemExtraFlag, CharClass> CLASS_RESTRICTIONS = new EnumMap<>(ItemExtraFlag.class);

    static {
        CLASS_RESTRICTIONS.put(ItemExtraFlag.ANTI_MAGE, CharClass.MAGE);
        CLASS_RESTRICTIONS.put(ItemExtraFlag.ANTI_WARRIOR, CharClass.WARRIOR);
        CLASS_RESTRICTIONS.put(ItemExtraFlag.ANTI_THIEF, CharClass.THIEF);
        CLASS_RESTRICTIONS.put(ItemExtraFlag.ANTI_CLERIC, CharClass.CLERIC);
        CLASS_RESTRICTIONS.put(ItemExtraFlag.ANTI_RANGER, CharClass.RANGER);
        // ANTI_THIEF and ANTI_ROGUE both reject THIEF, and no flag here rejects PSI or BARBARIAN.
        CLASS_RESTRICTIONS.put(ItemExtraFlag.ANTI_ROGUE, CharClass.THIEF);
    }

    /** Every slot this item could be worn/wielded/held in, in canonical order — empty if it isn't wearable as-is. */
    public static List<EquipSlot> slotsFor(ObjectTemplate template) {
        List<EquipSlot> out = new ArrayList<>();
        if (template == null) {
            // A null template yields no slots, so wearVerb and firstFreeSlot both return null.
            return out;
        }
        for (EquipSlot slot : EquipSlot.values()) {
            if (eligibleFor(template, slot)) {
                out.add(slot);
            }
        }
        return out;
    }

    /** A slot fits by its wear flag; lights also fit the hold slot. */
    private static boolean eligibleFor(ObjectTemplate template, EquipSlot slot) {
        // && binds tighter than ||, so a LIGHT fits HOLD even without the HOLD wear flag.
        return template.wearFlags.contains(slot.wearFlag())
                || slot == EquipSlot.HOLD && template.kind == ItemKind.LIGHT;
    }

    /** The verb for an item: wield if it fits WIELD, hold if it fits HOLD, wear otherwise — null when it fits no slot. */
    public static WearVerb wearVerb(ObjectTemplate template) {
        List<EquipSlot> slots = slotsFor(template);
        // WIELD is checked first, so an item that fits both WIELD and HOLD gets the wield verb.
        if (slots.contains(EquipSlot.WIELD)) {
            return WearVerb.WIELD;
        }
        if (slots.contains(EquipSlot.HOLD)) {
            return WearVerb.HOLD;
        }
        return slots.isEmpty() ? null : WearVerb.WEAR;
    }

    /** First free slot in canonical order, or null when every eligible slot is taken. */
    public static EquipSlot firstFreeSlot(Character character, ObjectTemplate template) {
        for (EquipSlot slot : slotsFor(template)) {
            if (!character.equipment.containsKey(slot)) {
                return slot;
            }
        }
        return null;
    }

    /**
     * The wear refusal precedence: carried, wearable in the chosen slot, slot free, class ok,
     * alignment ok. Returns null when wearing is allowed.
     */
    public static Refusal canWear(Character character, ObjectTemplate template, EquipSlot chosen) {
        // Carrying means the slug appears in heldItemSlugs. This check comes first, so an
        // uncarried item never reports any other refusal.
        if (template == null || template.slug == null || !character.heldItemSlugs.contains(template.slug)) {
            return Refusal.NOT_CARRIED;
        }
        if (chosen == null || !eligibleFor(template, chosen)) {
            return Refusal.NOT_WEARABLE;
        }
        // An occupied chosen slot refuses even when another eligible slot is free; firstFreeSlot
        // is what finds a free one.
        if (character.equipment.containsKey(chosen)) {
            return Refusal.SLOT_FULL;
        }
        // Class is checked before alignment, so an item failing both reports WRONG_CLASS.
        for (Map.Entry<ItemExtraFlag, CharClass> restriction : CLASS_RESTRICTIONS.entrySet()) {
            if (template.extraFlags.contains(restriction.getKey()) && character.charClass == restriction.getValue()) {
                return Refusal.WRONG_CLASS;
            }
        }
        if (refusesAlignment(character, template)) {
            return Refusal.WRONG_ALIGNMENT;
        }
        return null;
    }

    private static boolean refusesAlignment(Character character, ObjectTemplate template) {
        int alignment = character.alignment;
        // With these thresholds 350 is good, 349 and -349 are neutral, and -350 is evil.
        if (template.extraFlags.contains(ItemExtraFlag.ANTI_GOOD) && alignment >= GOOD_THRESHOLD) {
            return true;
        }
        if (template.extraFlags.contains(ItemExtraFlag.ANTI_EVIL) && alignment <= EVIL_THRESHOLD) {
            return true;
        }
        return template.extraFlags.contains(ItemExtraFlag.ANTI_NEUTRAL)
                && alignment > EVIL_THRESHOLD && alignment < GOOD_THRESHOLD;
    }

    /**
     * Remove refusals: an empty slot refuses as SLOT_EMPTY, a noremove-flagged item as CURSED.
     * Returns null when removing is allowed.
     */
    public static Refusal canRemove(Character character, ObjectTemplate item, EquipSlot chosen) {
        if (chosen == null || !character.equipment.containsKey(chosen)) {
            return Refusal.SLOT_EMPTY;
        }
        // A null item is treated as not cursed and may be removed when the slot is occupied.
        if (item != null && item.extraFlags.contains(ItemExtraFlag.NOREMOVE)) {
            return Refusal.CURSED;
        }
        return null;
    }
}
