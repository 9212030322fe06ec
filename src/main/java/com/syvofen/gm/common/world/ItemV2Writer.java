/*
 * Turns every object template of an area into a JSON object tree for the v2 area format. writeAll
 * walks the templates and hands each one to writeItem. writeItem writes the required type and
 * keywords, then calls helpers that each add their keys to the same node: text, wear, flags,
 * applies, hooks, appearance and kind-specific values. The helpers read the generic obj.values map
 * through intValue, refOrNull and putBoolIfTrue, so a missing, zero, false or wrongly typed value
 * leaves its key out. Lookup tables built once at class load turn enums, numeric indexes and
 * trigger names into wire strings, and most unmapped entries are simply dropped.
 */
package com.syvofen.gm.common.world;

import com.syvofen.gm.common.ai.MobAppearance;
import com.syvofen.gm.common.ai.VisualEffect;
import com.syvofen.gm.common.protocol.ProtocolJson;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Serializes an area's object templates to their v2 item objects. Optional
 *  fields are emitted only when their value differs from the empty default.
 *  Keys are the item slugs with the area prefix stripped. */
public final class ItemV2Writer {
    /**
     * Holds static members only; the private constructor stops instantiation.
     */
    private ItemV2Writer() {}

    /** Enum-name → wire-name tables. */
    private static final Map<ItemKind, String> KIND_NAMES = buildKindNames();
    /**
     * This table is an unmodifiable view over a LinkedHashMap, so iteration keeps insertion order
     * and writeExtraFlags emits flag keys in the listed order.
     */
    private static final Map<ItemExtraFlag, String> EXTRA_FLAG_NAMES = buildExtraFlagNames();
    /**
     * This table is built with Map.copyOf, whose iteration order is unspecified. writeApplies
     * iterates the item's own applies map and only looks names up here, so the order of this table
     * never reaches the output.
     */
    private static final Map<ItemApply, String> APPLY_NAMES = buildApplyNames();
    /**
     * Like EXTRA_FLAG_NAMES, this is a view over a LinkedHashMap, which is what keeps the emitted
     * slots array in head-to-shield order.
     */
    private static final Map<ItemWearFlag, String> SLOT_NAMES = buildSlotNames();
    /**
     * LIQUID_NAMES and TRIGGER_TO_EVENT are used only for get lookups, so the unspecified
     * iteration order of Map.copyOf does not matter for them.
     */
    private static final Map<Integer, String> LIQUID_NAMES = buildLiquidNames();
    /**
     * This table is shared by two readers: weaponTypeFor looks up words by index, and
     * isClassicAttackVerb searches its values.
     */
    private static final Map<Integer, String> CLASSIC_WEAPON_TYPE_BY_CLASS = buildClassicWeaponTypeMap();
    private static final Map<String, String> TRIGGER_TO_EVENT = buildTriggerToEvent();

    /**
     * Example of key stripping: with areaIdUpper "MIDGAARD", the slug "MIDGAARD.sword" becomes the
     * key "sword". The slug "OTHER.sword" is kept whole because the prefix, dot included, does not
     * match. When two templates reduce to the same key, set keeps the one written later. An item
     * with no writable type throws out of the loop, so no partial result is returned.
     */
    public static ObjectNode writeAll(Area area, String areaIdUpper) {
        ObjectNode itemsNode = ProtocolJson.mapper().createObjectNode();
        String keyPrefix = areaIdUpper + ".";
        for (ObjectTemplate obj : area.objectTemplates.values()) {
            String key = obj.slug != null && obj.slug.startsWith(keyPrefix)
                    ? obj.slug.substring(keyPrefix.length())
                    : obj.slug;
            itemsNode.set(key, writeItem(obj));
        }
        return itemsNode;
    }

    /**
     * Key order in the output follows the call order here, with type and keywords first and
     * kind-specific values last.
     */
    private static ObjectNode writeItem(ObjectTemplate obj) {
        ObjectNode node = ProtocolJson.mapper().createObjectNode();

        // The type is required; a kind with no v2 name is rejected rather
        // than omitted or guessed.
        String typeName = obj.kind == null ? null : KIND_NAMES.get(obj.kind);
        // This check covers two cases: a null kind, and a kind that has no entry in KIND_NAMES.
        if (typeName == null) {
            throw new IllegalStateException("item \"" + itemLabel(obj) + "\" has no v2-representable "
                    + "type (kind=" + obj.kind + ") — type is required on read (docs/area-format-v2.md "
                    + "§4.6), so it cannot be omitted or guessed");
        }
        node.put("type", typeName);
        // Keywords are written on every item, unlike the optional fields below.
        node.put("keywords", obj.keywords);

        writeDescription(node, obj);
        // A weapon's actionDescr is emitted as weaponType by writeKindValues
        // instead, so it is not written here.
        if (obj.kind != ItemKind.WEAPON && obj.actionDescr != null && !obj.actionDescr.isEmpty()) {
            node.put("actionDescr", obj.actionDescr);
        }

        // accepts is only written for containers. Kinds with no wire name are skipped, so the
        // array can end up empty when none of the accepted kinds map.
        if (obj.kind == ItemKind.CONTAINER && !obj.accepts.isEmpty()) {
            ArrayNode arr = node.putArray("accepts");
            for (ItemKind k : obj.accepts) {
                String name = KIND_NAMES.get(k);
                if (name != null) {
                    arr.add(name);
                }
            }
        }

        writeWearModel(node, obj);
        writeExtraFlags(node, obj);
        writeApplies(node, obj);

        // A cost of zero is the empty default and is left out. The value comes from
        // ItemValues.cost, not from the raw values map.
        int cost = ItemValues.cost(obj);
        if (cost != 0) {
            node.put("cost", cost);
        }
        // Unlike most fields, the test here is >= 0. A timer of 0 is therefore written, and only
        // negative values are left out.
        if (obj.decayTimer >= 0) {
            node.put("decayHours", obj.decayTimer);
        }

        if (obj.assetId != null) {
            node.put("assetId", obj.assetId);
        }
        if (obj.ratio != null) {
            node.put("ratio", obj.ratio);
        }
        if (obj.darkAssetId != null) {
            node.put("darkAssetId", obj.darkAssetId);
        }
        if (!obj.luaHooks.isEmpty()) {
            node.set("luaHooks", writeLuaHooks(obj.luaHooks));
        }
        if (obj.interactVerb != null) {
            node.put("interactVerb", obj.interactVerb);
        }
        // Any non-zero cooldown is written, negative values included.
        if (obj.useCooldownSeconds != 0) {
            node.put("useCooldownSeconds", obj.useCooldownSeconds);
        }

        writeAppearance(node, obj);
        writeKindValues(node, obj);
        return node;
    }

    /** Prefers the slug, falls back to the id; used to name the item in the
     *  missing-type error. */
    private static String itemLabel(ObjectTemplate obj) {
        if (obj.slug != null) {
            return obj.slug;
        }
        return obj.id != null ? obj.id : "<unidentified item>";
    }

    private static void writeDescription(ObjectNode node, ObjectTemplate obj) {
        // Empty strings count as absent, the same as null, for all three texts.
        boolean hasShort = obj.shortDescr != null && !obj.shortDescr.isEmpty();
        boolean hasRoom = obj.longDescr != null && !obj.longDescr.isEmpty();
        boolean hasLong = obj.description != null && !obj.description.isEmpty();
        // With no text present no description object is written. Otherwise only the keys of the
        // present texts are written.
        if (!hasShort && !hasRoom && !hasLong) {
            return;
        }
        ObjectNode desc = node.putObject("description");
        if (hasShort) {
            desc.put("short", obj.shortDescr);
        }
        // longDescr is written as the room description; an empty value omits the key.
        if (hasRoom) {
            desc.put("room", obj.longDescr);
        }
        if (hasLong) {
            desc.put("long", obj.description);
        }
    }

    private static void writeWearModel(ObjectNode node, ObjectTemplate obj) {
        // Each of these four wear flags becomes its own top-level boolean key. Only true is ever
        // written, never false.
        if (obj.wearFlags.contains(ItemWearFlag.TAKE)) {
            node.put("takeable", true);
        }
        if (obj.wearFlags.contains(ItemWearFlag.WIELD)) {
            node.put("wield", true);
        }
        if (obj.wearFlags.contains(ItemWearFlag.HOLD)) {
            node.put("hold", true);
        }
        if (obj.wearFlags.contains(ItemWearFlag.NO_SAC)) {
            node.put("noSacrifice", true);
        }
        // Slots are emitted in SLOT_NAMES order.
        ArrayNode slots = null;
        for (Map.Entry<ItemWearFlag, String> entry : SLOT_NAMES.entrySet()) {
            if (obj.wearFlags.contains(entry.getKey())) {
                // The array is created on the first matching slot, so an item with no slot flags
                // has no slots key at all.
                if (slots == null) {
                    slots = node.putArray("slots");
                }
                slots.add(entry.getValue());
            }
        }
    }

    private static void writeExtraFlags(ObjectNode node, ObjectTemplate obj) {
        // Each set flag becomes a top-level key with the value true. For example, GLOW and NODROP
        // give "glow": true and "noDrop": true. A flag missing from the table is ignored.
        for (Map.Entry<ItemExtraFlag, String> entry : EXTRA_FLAG_NAMES.entrySet()) {
            if (obj.extraFlags.contains(entry.getKey())) {
                node.put(entry.getValue(), true);
            }
        }
    }

    private static void writeApplies(ObjectNode node, ObjectTemplate obj) {
        if (obj.applies.isEmpty()) {
            return;
        }
        // The object is created before any names are checked, so an applies map holding only
        // unmapped entries yields an empty applies object. Example: STR→2 and MAX_HP→10 write
        // {"str": 2, "maxHp": 10}.
        ObjectNode applies = node.putObject("applies");
        for (Map.Entry<ItemApply, Integer> entry : obj.applies.entrySet()) {
            String name = APPLY_NAMES.get(entry.getKey());
            if (name != null) {
                applies.put(name, entry.getValue());
            }
        }
    }

    /** An unmappable trigger is omitted rather than guessed. */
    private static ArrayNode writeLuaHooks(List<EntityScript> hooks) {
        ArrayNode arr = ProtocolJson.mapper().createArrayNode();
        for (EntityScript hook : hooks) {
            // The trigger is matched exactly against the table keys. Although writeItem only calls
            // this with a non-empty list, the returned array can still be empty if every trigger
            // is unmapped.
            String event = TRIGGER_TO_EVENT.get(hook.trigger);
            if (event == null) {
                continue;
            }
            ObjectNode node = arr.addObject();
            node.put("event", event);
            // A null argument or script is written as an empty string, so every emitted hook has
            // all three keys.
            node.put("argument", hook.argument == null ? "" : hook.argument);
            node.put("script", hook.script == null ? "" : hook.script);
        }
        return arr;
    }

    /** All-empty appearance is an omitted block. */
    private static void writeAppearance(ObjectNode node, ObjectTemplate obj) {
        MobAppearance a = obj.appearance;
        if (a == null) {
            return;
        }
        // Each part counts as present by its own rule. Material and size only need to be non-null;
        // palette and texture must also be non-empty; effects must have at least one entry.
        boolean hasMaterial = a.material != null;
        boolean hasPalette = a.palette != null && !a.palette.isEmpty();
        boolean hasTexture = a.texture != null && !a.texture.isEmpty();
        boolean hasSize = a.size != null;
        boolean hasEffects = !a.effects.isEmpty();
        if (!hasMaterial && !hasPalette && !hasTexture && !hasSize && !hasEffects) {
            return;
        }
        ObjectNode appearance = node.putObject("appearance");
        if (hasMaterial) {
            // Enum values go out in camelCase through camelFromEnum, for example a size constant
            // LARGE_ISH would become "largeIsh".
            appearance.put("material", camelFromEnum(a.material));
        }
        if (hasPalette) {
            appearance.put("palette", a.palette);
        }
        if (hasTexture) {
            appearance.put("texture", a.texture);
        }
        if (hasSize) {
            appearance.put("size", camelFromEnum(a.size));
        }
        if (hasEffects) {
            ArrayNode arr = appearance.putArray("effects");
            for (VisualEffect e : a.effects) {
                arr.add(camelFromEnum(e));
            }
        }
    }

    /** Writes the kind-specific values, each only when it is set. */
    private static void writeKindValues(ObjectNode node, ObjectTemplate obj) {
        if (obj.kind == null) {
            return;
        }
        // Each case reads obj.values under the same key it writes, so the stored key name is also
        // the wire name. The exceptions are weaponType, which is derived, and toRoom, which is
        // turned into a string reference.
        switch (obj.kind) {
            case WEAPON -> {
                putIntIfNonZero(node, obj, "condition");
                putIntIfNonZero(node, obj, "minDamage");
                putIntIfNonZero(node, obj, "maxDamage");
                // weaponType is only written when weaponTypeFor finds something. A weapon with no
                // explicit type, no usable actionDescr and no mappable class gets no weaponType
                // key.
                String weaponType = weaponTypeFor(obj);
                if (weaponType != null) {
                    node.put("weaponType", weaponType);
                }
            }
            case AMMUNITION -> {
                putIntIfNonZero(node, obj, "minDamage");
                putIntIfNonZero(node, obj, "maxDamage");
                putIntIfNonZero(node, obj, "damageType");
            }
            case ARMOR -> {
                putIntIfNonZero(node, obj, "condition");
                putIntIfNonZero(node, obj, "baseArmor");
            }
            case CONTAINER -> {
                putIntIfNonZero(node, obj, "capacity");
                putIntIfNonZero(node, obj, "condition");
                writeContainerLock(node, obj);
            }
            case DRINK_CONTAINER -> {
                putIntIfNonZero(node, obj, "capacity");
                putIntIfNonZero(node, obj, "amount");
                // Drink containers and fountains both leave out water, the default liquid.
                putLiquidIfNotWater(node, obj);
                putBoolIfTrue(node, obj, "poisoned");
            }
            case FOUNTAIN -> {
                putLiquidIfNotWater(node, obj);
                putIntIfNonZero(node, obj, "healOnDrink");
            }
            case FOOD -> {
                putIntIfNonZero(node, obj, "foodHours");
                putIntIfNonZero(node, obj, "condition");
                putBoolIfTrue(node, obj, "poisoned");
            }
            case MONEY -> putIntIfNonZero(node, obj, "gold");
            case PORTAL -> {
                // toRoom may be stored as text or as a number. The number 3001 becomes "3001",
                // while 0, negative numbers and empty text leave the key out.
                String toRoom = refOrNull(obj.values.get("toRoom"));
                if (toRoom != null) {
                    node.put("toRoom", toRoom);
                }
            }
            case TRAP -> {
                putIntIfNonZero(node, obj, "charges");
                putIntIfNonZero(node, obj, "trapType");
                putIntIfNonZero(node, obj, "level");
                putIntIfNonZero(node, obj, "flags");
            }
            case SCROLL, POTION, PILL -> {
                putIntIfNonZero(node, obj, "level");
                putIntIfNonZero(node, obj, "spell1");
                putIntIfNonZero(node, obj, "spell2");
                putIntIfNonZero(node, obj, "spell3");
            }
            case WAND, STAFF -> {
                putIntIfNonZero(node, obj, "level");
                putIntIfNonZero(node, obj, "maxCharges");
                putIntIfNonZero(node, obj, "charges");
                putIntIfNonZero(node, obj, "spell");
            }
            case VALUABLE -> {
                putIntIfNonZero(node, obj, "treasureType");
                putIntIfNonZero(node, obj, "condition");
            }
            case LIGHT -> {
                putIntIfNonZero(node, obj, "hours");
                if (obj.lightColor != null) {
                    node.put("lightColor", obj.lightColor);
                }
                if (obj.lightFlickerHz != null) {
                    node.put("lightFlickerHz", obj.lightFlickerHz);
                }
                if (obj.lightFlickerDepth != null) {
                    node.put("lightFlickerDepth", obj.lightFlickerDepth);
                }
            }
            default -> {
                // Other kinds carry no kind-specific values.
            }
        }
    }

    private static void writeContainerLock(ObjectNode node, ObjectTemplate obj) {
        // The flags key is shared with the trap case, but for containers its bits become the lock
        // booleans below.
        int flags = intValue(obj, "flags");
        String key = refOrNull(obj.values.get("keyLegacyId"));
        if (flags == 0 && key == null) {
            return;
        }
        ObjectNode lock = node.putObject("containerLock");
        // The low four bits map to closeable (1), pickproof (2), closed (4) and locked (8). For
        // example, flags 9 writes closeable and locked. Higher bits are ignored.
        if ((flags & 1) != 0) {
            lock.put("closeable", true);
        }
        if ((flags & 2) != 0) {
            lock.put("pickproof", true);
        }
        if ((flags & 4) != 0) {
            lock.put("closed", true);
        }
        if ((flags & 8) != 0) {
            lock.put("locked", true);
        }
        // A key with flags 0 still produces the lock object, which then holds only the key.
        if (key != null) {
            lock.put("key", key);
        }
    }

    /** Positive number → decimal string, non-empty text as-is; anything else
     *  → null (omit). */
    private static String refOrNull(Object value) {
        if (value instanceof String s) {
            return s.isEmpty() ? null : s;
        }
        if (value instanceof Number) {
            // Non-integer numbers are truncated, so 2.9 becomes "2", and 0.5 becomes 0 and is
            // dropped.
            int n = ((Number) value).intValue();
            return n > 0 ? String.valueOf(n) : null;
        }
        return null;
    }

    /** weaponType for a weapon object. An explicit {@code values.weaponType}
     *  wins; next a non-blank {@code actionDescr}, which for RoM bodies is
     *  accepted only when it is a classic weapon-type word; otherwise, for
     *  non-RoM bodies, the classic word for {@code weaponClass}. Absent
     *  everything → null. */
    private static String weaponTypeFor(ObjectTemplate obj) {
        Object explicit = obj.values.get("weaponType");
        // An explicit non-empty string wins even on RoM bodies and bypasses the classic-word
        // check.
        if (explicit instanceof String && !((String) explicit).isEmpty()) {
            return (String) explicit;
        }
        boolean rom = ItemValues.isRomBody(obj);
        // On a RoM body, actionDescr "pierce" is returned, while "flame" is rejected and the
        // method returns null without consulting weaponClass. On any other body, "flame" is
        // returned as-is.
        if (obj.actionDescr != null && !obj.actionDescr.isBlank()
                && (!rom || isClassicAttackVerb(obj.actionDescr))) {
            return obj.actionDescr;
        }
        if (rom) {
            return null;
        }
        Object weaponClass = obj.values.get("weaponClass");
        if (weaponClass instanceof Number) {
            // Example: weaponClass 3 gives "slash". An index outside 0 to 14 gives null, as does a
            // weaponClass stored as text.
            return CLASSIC_WEAPON_TYPE_BY_CLASS.get(((Number) weaponClass).intValue());
        }
        return null;
    }

    /** True when {@code text} is one of the classic weapon-type words (the
     *  CLASSIC_WEAPON_TYPE_BY_CLASS values). */
    public static boolean isClassicAttackVerb(String text) {
        // The match is exact and case-sensitive against the table's values, so "Slash" or " slash"
        // does not count as classic.
        return text != null && CLASSIC_WEAPON_TYPE_BY_CLASS.containsValue(text);
    }

    private static void putLiquidIfNotWater(ObjectNode node, ObjectTemplate obj) {
        // The index comes from intValue, so a missing or non-numeric value reads as 0 and is
        // treated as water too.
        int index = intValue(obj, "liquid");
        if (index == 0) {
            return;   // index 0 (water) omits the key
        }
        // An index with no table entry, such as 16 or -1, writes nothing.
        String name = LIQUID_NAMES.get(index);
        if (name != null) {
            node.put("liquid", name);
        }
    }

    private static void putIntIfNonZero(ObjectNode node, ObjectTemplate obj, String key) {
        // Zero is the empty default, so a stored 0 and a missing key give the same result.
        int v = intValue(obj, key);
        if (v != 0) {
            node.put(key, v);
        }
    }

    private static void putBoolIfTrue(ObjectNode node, ObjectTemplate obj, String key) {
        Object v = obj.values.get(key);
        // Only a real Boolean true counts; a string "true" or the number 1 is ignored.
        if (v instanceof Boolean && (Boolean) v) {
            node.put(key, true);
        }
    }

    private static int intValue(ObjectTemplate obj, String key) {
        Object v = obj.values.get(key);
        // Anything that is not a Number reads as 0, including null and numeric text such as "5".
        // Fractional numbers are truncated toward zero.
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    /** UPPER_SNAKE enum constant name → camelCase wire string, e.g.
     *  {@code HIDDEN_ONESHOT} → {@code "hiddenOneshot"}. */
    private static <E extends Enum<E>> String camelFromEnum(E value) {
        String[] parts = value.name().split("_");
        StringBuilder sb = new StringBuilder(parts[0].toLowerCase(Locale.ROOT));
        for (int i = 1; i < parts.length; i++) {
            String p = parts[i].toLowerCase(Locale.ROOT);
            sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1));
        }
        return sb.toString();
    }

    private static Map<ItemKind, String> buildKindNames() {
        // An ItemKind left out of this table makes writeItem throw for items of that kind. It is
        // also dropped from any container's accepts list.
        Map<ItemKind, String> m = new LinkedHashMap<>();
        m.put(ItemKind.LIGHT, "light");
        m.put(ItemKind.SCROLL, "scroll");
        m.put(ItemKind.POTION, "potion");
        m.put(ItemKind.PILL, "pill");
        m.put(ItemKind.WAND, "wand");
        m.put(ItemKind.STAFF, "staff");
        m.put(ItemKind.WEAPON, "weapon");
        m.put(ItemKind.AMMUNITION, "ammunition");
        m.put(ItemKind.ARMOR, "armor");
        m.put(ItemKind.CONTAINER, "container");
        m.put(ItemKind.DRINK_CONTAINER, "drinkContainer");
        m.put(ItemKind.FOUNTAIN, "fountain");
        m.put(ItemKind.FOOD, "food");
        m.put(ItemKind.MONEY, "money");
        m.put(ItemKind.KEY, "key");
        m.put(ItemKind.FURNITURE, "furniture");
        m.put(ItemKind.PORTAL, "portal");
        m.put(ItemKind.INTERACTABLE, "interactable");
        m.put(ItemKind.TRAP, "trap");
        m.put(ItemKind.REMAINS, "remains");
        m.put(ItemKind.HERB, "herb");
        m.put(ItemKind.SMOKING, "smoking");
        m.put(ItemKind.WRITING, "writing");
        m.put(ItemKind.VALUABLE, "valuable");
        m.put(ItemKind.TOOL, "tool");
        return Map.copyOf(m);
    }

    private static Map<ItemExtraFlag, String> buildExtraFlagNames() {
        // The insertion order here is the order in which flag keys appear in each item's output.
        Map<ItemExtraFlag, String> m = new LinkedHashMap<>();
        m.put(ItemExtraFlag.GLOW, "glow");
        m.put(ItemExtraFlag.HUM, "hum");
        m.put(ItemExtraFlag.DARK, "dark");
        m.put(ItemExtraFlag.LOCK, "lock");
        m.put(ItemExtraFlag.EVIL, "evil");
        m.put(ItemExtraFlag.INVIS, "invis");
        m.put(ItemExtraFlag.MAGIC, "magic");
        m.put(ItemExtraFlag.NODROP, "noDrop");
        m.put(ItemExtraFlag.BLESS, "bless");
        m.put(ItemExtraFlag.ANTI_GOOD, "antiGood");
        m.put(ItemExtraFlag.ANTI_EVIL, "antiEvil");
        m.put(ItemExtraFlag.ANTI_NEUTRAL, "antiNeutral");
        m.put(ItemExtraFlag.NOREMOVE, "noRemove");
        m.put(ItemExtraFlag.INVENTORY, "inventory");
        m.put(ItemExtraFlag.ANTI_MAGE, "antiMage");
        m.put(ItemExtraFlag.ANTI_WARRIOR, "antiWarrior");
        m.put(ItemExtraFlag.ANTI_THIEF, "antiThief");
        m.put(ItemExtraFlag.ANTI_CLERIC, "antiCleric");
        m.put(ItemExtraFlag.STAFF_INVIS, "staffInvis");
        m.put(ItemExtraFlag.ANTI_VAMPIRE, "antiVampire");
        m.put(ItemExtraFlag.DEATHROT, "deathrot");
        m.put(ItemExtraFlag.HIDDEN, "hidden");
        m.put(ItemExtraFlag.GROUNDROT, "groundrot");
        m.put(ItemExtraFlag.ANTI_RANGER, "antiRanger");
        m.put(ItemExtraFlag.ANTI_ROGUE, "antiRogue");
        m.put(ItemExtraFlag.ANTI_DRUID, "antiDruid");
        return Collections.unmodifiableMap(m);
    }

    private static Map<ItemApply, String> buildApplyNames() {
        // An ItemApply not listed here is silently dropped by writeApplies.
        Map<ItemApply, String> m = new LinkedHashMap<>();
        m.put(ItemApply.STR, "str");
        m.put(ItemApply.DEX, "dex");
        m.put(ItemApply.INTEL, "intel");
        m.put(ItemApply.WIS, "wis");
        m.put(ItemApply.CON, "con");
        m.put(ItemApply.CHA, "cha");
        m.put(ItemApply.LCK, "lck");
        m.put(ItemApply.MAX_HP, "maxHp");
        m.put(ItemApply.MAX_MANA, "maxMana");
        m.put(ItemApply.MAX_MOVE, "maxMove");
        m.put(ItemApply.ARMOR_CLASS, "armorClass");
        m.put(ItemApply.HITROLL, "hitroll");
        m.put(ItemApply.DAMROLL, "damroll");
        m.put(ItemApply.SAVE_POISON, "savePoison");
        m.put(ItemApply.SAVE_ROD, "saveRod");
        m.put(ItemApply.SAVE_PARALYSIS, "saveParalysis");
        m.put(ItemApply.SAVE_BREATH, "saveBreath");
        m.put(ItemApply.SAVE_SPELL, "saveSpell");
        return Map.copyOf(m);
    }

    /** Wear-slot names; writeWearModel iterates this table, so its order is
     *  the emitted slot order. */
    private static Map<ItemWearFlag, String> buildSlotNames() {
        Map<ItemWearFlag, String> m = new LinkedHashMap<>();
        m.put(ItemWearFlag.HEAD, "head");
        m.put(ItemWearFlag.NECK, "neck");
        m.put(ItemWearFlag.BODY, "body");
        m.put(ItemWearFlag.ABOUT, "about");
        m.put(ItemWearFlag.ARMS, "arms");
        m.put(ItemWearFlag.HANDS, "hands");
        m.put(ItemWearFlag.WRIST, "wrist");
        m.put(ItemWearFlag.FINGER, "finger");
        m.put(ItemWearFlag.WAIST, "waist");
        m.put(ItemWearFlag.LEGS, "legs");
        m.put(ItemWearFlag.FEET, "feet");
        m.put(ItemWearFlag.SHIELD, "shield");
        return Collections.unmodifiableMap(m);
    }

    /** Classic weaponClass index → weapon-type word. */
    private static Map<Integer, String> buildClassicWeaponTypeMap() {
        // These words are also the vocabulary that isClassicAttackVerb checks. Adding a word here
        // therefore widens what RoM bodies accept as an actionDescr weapon type.
        Map<Integer, String> m = new LinkedHashMap<>();
        m.put(0, "hit");
        m.put(1, "slice");
        m.put(2, "stab");
        m.put(3, "slash");
        m.put(4, "whip");
        m.put(5, "claw");
        m.put(6, "blast");
        m.put(7, "pound");
        m.put(8, "crush");
        m.put(9, "grep");
        m.put(10, "bite");
        m.put(11, "pierce");
        m.put(12, "suction");
        m.put(13, "beating");
        m.put(14, "digestion");
        return Map.copyOf(m);
    }

    /** Liquid index → wire name. 0 (water) is never written
     *  ({@link #putLiquidIfNotWater}). */
    private static Map<Integer, String> buildLiquidNames() {
        // Indexes without an entry here are omitted when written.
        Map<Integer, String> m = new LinkedHashMap<>();
        m.put(0, "water");
        m.put(1, "beer");
        m.put(2, "wine");
        m.put(3, "ale");
        m.put(4, "darkAle");
        m.put(5, "whisky");
        m.put(6, "lemonade");
        m.put(7, "firebreather");
        m.put(8, "localSpecialty");
        m.put(9, "slimeMoldJuice");
        m.put(10, "milk");
        m.put(11, "tea");
        m.put(12, "coffee");
        m.put(13, "blood");
        m.put(14, "saltWater");
        m.put(15, "cola");
        return Map.copyOf(m);
    }

    /** Legacy trigger name → luaHooks event; {@code all_greet_prog} is
     *  written as {@code greet}. Unlisted triggers are omitted. */
    private static Map<String, String> buildTriggerToEvent() {
        // Several triggers may map to the same event, as greet shows, so the mapping cannot be
        // reversed without losing which trigger was used.
        Map<String, String> m = new LinkedHashMap<>();
        m.put("greet_prog", "greet");
        m.put("all_greet_prog", "greet");
        m.put("speech_prog", "speech");
        m.put("rand_prog", "rand");
        m.put("fight_prog", "fight");
        m.put("hitprcnt_prog", "hitPct");
        m.put("give_prog", "give");
        m.put("entry_prog", "entry");
        m.put("exit_prog", "exit");
        m.put("death_prog", "death");
        m.put("use_prog", "objUse");
        m.put("inspect_prog", "objInspect");
        m.put("quest_offer_prog", "questOffer");
        m.put("quest_turnin_prog", "questTurnIn");
        return Map.copyOf(m);
    }
}
