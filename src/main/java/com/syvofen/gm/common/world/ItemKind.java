/*
 * Describes each item kind by how it is consumed, what casting from it targets, and which of the
 * four value slots it uses, in what order and as what value type. Each constant builds its slot
 * layout through ItemField.of while the enum is initialised, so a slot outside 0..3 would throw
 * then and leave the enum unusable. Slots a kind does not list are simply absent from its fields
 * list, and kinds with no fields get an empty list.
 */
package com.syvofen.gm.common.world;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Item kind: its value-slot layout plus how it is consumed
 * ({@link #consumeMode}) and what casting from it targets ({@link #castScope}).
 */
public enum ItemKind {
    /**
     * Only slot 2 is named; slots 0, 1 and 3 have no field for lights.
     */
    LIGHT     (ConsumeMode.NONE, CastScope.NONE,        ItemField.of(2, "hours", ItemValueType.HOURS)),
    /**
     * Shares its slot layout with POTION and PILL; the three differ only in consume mode and cast
     * scope.
     */
    SCROLL    (ConsumeMode.NONE, CastScope.SINGLE_TARGET,
        ItemField.of(0, "level", ItemValueType.LEVEL), ItemField.of(1, "spell1", ItemValueType.SPELL),
        ItemField.of(2, "spell2", ItemValueType.SPELL), ItemField.of(3, "spell3", ItemValueType.SPELL)),
    POTION    (ConsumeMode.DRINK, CastScope.NONE,
        ItemField.of(0, "level", ItemValueType.LEVEL), ItemField.of(1, "spell1", ItemValueType.SPELL),
        ItemField.of(2, "spell2", ItemValueType.SPELL), ItemField.of(3, "spell3", ItemValueType.SPELL)),
    PILL      (ConsumeMode.EAT,   CastScope.NONE,
        ItemField.of(0, "level", ItemValueType.LEVEL), ItemField.of(1, "spell1", ItemValueType.SPELL),
        ItemField.of(2, "spell2", ItemValueType.SPELL), ItemField.of(3, "spell3", ItemValueType.SPELL)),
    /**
     * WAND and STAFF share a layout and differ only in cast scope: a single target versus the
     * whole room.
     */
    WAND      (ConsumeMode.NONE, CastScope.SINGLE_TARGET,
        ItemField.of(0, "level", ItemValueType.LEVEL), ItemField.of(1, "maxCharges", ItemValueType.CHARGES),
        ItemField.of(2, "charges", ItemValueType.CHARGES), ItemField.of(3, "spell", ItemValueType.SPELL)),
    STAFF     (ConsumeMode.NONE, CastScope.ROOM,
        ItemField.of(0, "level", ItemValueType.LEVEL), ItemField.of(1, "maxCharges", ItemValueType.CHARGES),
        ItemField.of(2, "charges", ItemValueType.CHARGES), ItemField.of(3, "spell", ItemValueType.SPELL)),
    WEAPON          (ConsumeMode.NONE, CastScope.NONE,
        ItemField.of(0, "condition", ItemValueType.CONDITION), ItemField.of(1, "minDamage", ItemValueType.INT),
        ItemField.of(2, "maxDamage", ItemValueType.INT), ItemField.of(3, "weaponClass", ItemValueType.INT)),
    /**
     * Slot 0 is left unnamed here, unlike WEAPON, so fields() returns three entries starting at
     * slot 1.
     */
    AMMUNITION      (ConsumeMode.NONE, CastScope.NONE,
        ItemField.of(1, "minDamage", ItemValueType.INT),
        ItemField.of(2, "maxDamage", ItemValueType.INT), ItemField.of(3, "damageType", ItemValueType.INT)),
    ARMOR             (ConsumeMode.NONE, CastScope.NONE,
        ItemField.of(0, "condition", ItemValueType.CONDITION), ItemField.of(1, "baseArmor", ItemValueType.INT)),
    CONTAINER         (ConsumeMode.NONE, CastScope.NONE,
        ItemField.of(0, "capacity", ItemValueType.CAPACITY), ItemField.of(1, "flags", ItemValueType.FLAGS),
        ItemField.of(2, "keyLegacyId", ItemValueType.LEGACY_ID), ItemField.of(3, "condition", ItemValueType.CONDITION)),
    DRINK_CONTAINER   (ConsumeMode.DRINK, CastScope.NONE,
        ItemField.of(0, "capacity", ItemValueType.CAPACITY), ItemField.of(1, "amount", ItemValueType.INT),
        ItemField.of(2, "liquid", ItemValueType.LIQUID), ItemField.of(3, "poisoned", ItemValueType.BOOL)),
    /**
     * Only the liquid slot is named, at the same slot 2 as in DRINK_CONTAINER.
     */
    FOUNTAIN          (ConsumeMode.DRINK, CastScope.NONE,
        ItemField.of(2, "liquid", ItemValueType.LIQUID)),
    /**
     * Slot 2 is skipped, so fields lists slots 0, 1 and 3 in that order.
     */
    FOOD              (ConsumeMode.EAT,   CastScope.NONE,
        ItemField.of(0, "foodHours", ItemValueType.HOURS), ItemField.of(1, "condition", ItemValueType.CONDITION),
        ItemField.of(3, "poisoned", ItemValueType.BOOL)),
    MONEY             (ConsumeMode.NONE, CastScope.NONE,
        ItemField.of(0, "gold", ItemValueType.COST)),
    /**
     * No fields are given, so fields() is an empty list rather than null.
     */
    KEY               (ConsumeMode.NONE, CastScope.NONE),
    FURNITURE         (ConsumeMode.NONE, CastScope.NONE),
    PORTAL            (ConsumeMode.NONE, CastScope.NONE,
        ItemField.of(0, "toRoom", ItemValueType.LEGACY_ID)),
    INTERACTABLE      (ConsumeMode.NONE, CastScope.NONE),
    TRAP              (ConsumeMode.NONE, CastScope.NONE,
        ItemField.of(0, "charges", ItemValueType.CHARGES), ItemField.of(1, "trapType", ItemValueType.INT),
        ItemField.of(2, "level", ItemValueType.LEVEL), ItemField.of(3, "flags", ItemValueType.FLAGS)),
    REMAINS           (ConsumeMode.NONE, CastScope.NONE),
    HERB              (ConsumeMode.NONE, CastScope.NONE),
    SMOKING           (ConsumeMode.NONE, CastScope.NONE),
    WRITING           (ConsumeMode.NONE, CastScope.NONE),
    VALUABLE          (ConsumeMode.NONE, CastScope.NONE,
        ItemField.of(0, "treasureType", ItemValueType.INT), ItemField.of(1, "condition", ItemValueType.CONDITION)),
    TOOL              (ConsumeMode.NONE, CastScope.NONE);

    /** How the item is consumed, if at all. */
    public enum ConsumeMode { NONE, DRINK, EAT }

    /** What a cast from the item targets. */
    public enum CastScope { NONE, SINGLE_TARGET, ROOM }

    private final ConsumeMode consumeMode;
    private final CastScope castScope;
    /**
     * The slot layout in declaration order; it may skip slots.
     */
    private final List<ItemField> fields;

    /**
     * Varargs collects the listed fields in declaration order, and that order, not slot number, is
     * the list order.
     */
    ItemKind(ConsumeMode consumeMode, CastScope castScope, ItemField... fields) {
        this.consumeMode = consumeMode;
        this.castScope = castScope;
        // Wrapped unmodifiable so callers of fields() cannot alter the shared per-constant layout;
        // add or remove throws UnsupportedOperationException.
        this.fields = Collections.unmodifiableList(Arrays.asList(fields));
    }

    public ConsumeMode consumeMode() {
        return consumeMode;
    }

    public CastScope castScope() {
        return castScope;
    }

    public List<ItemField> fields() {
        return fields;
    }
}
