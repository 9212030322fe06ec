/*
 * Turns the JSON object of v2 items into ObjectTemplate entries on an Area. read walks each entry.
 * readItem resolves the required type to an ItemKind, rejects any field not allowed for that kind,
 * and then fills the template through the section readers in a fixed order. read then stamps a
 * slug built from the area prefix and the entry key. Lookup tables built once at class load turn
 * JSON names into enums, trigger names and liquid indexes, and an unknown name anywhere stops the
 * read with an IllegalArgumentException that names the item key.
 */
package com.syvofen.gm.common.world;

import com.syvofen.gm.common.ai.Material;
import com.syvofen.gm.common.ai.MobAppearance;
import com.syvofen.gm.common.ai.SizeClass;
import com.syvofen.gm.common.ai.VisualEffect;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Reads the v2 {@code items} section. A v2 item names its kind and wear slots explicitly instead of baking values
 * into an ordered legacy object type.
 *
 * <p>The v2 file gives no slug, so one is synthesized from the object's map key ({@code AREA.itemKey}). The kind
 * drives which keyed {@code values} entries are populated.
 */
public final class ItemV2Reader {

    private ItemV2Reader() {
    }

    /** Fields any v2 item may carry regardless of its kind. */
    private static final Set<String> BASE_FIELDS = Set.of(
            "type", "keywords", "description", "takeable", "wield", "hold", "slots", "noSacrifice",
            "applies", "cost", "decayHours", "assetId", "ratio", "darkAssetId", "luaHooks", "interactVerb",
            "useCooldownSeconds", "appearance");

    /**
     * Each table is an immutable Map.copyOf result, so its iteration order is not the insertion
     * order in its builder. Lookups are case-sensitive, so "Light" is not a kind while "light" is.
     */
    private static final Map<String, ItemKind> KIND_BY_NAME = buildKindMap();
    private static final Map<String, ItemExtraFlag> EXTRA_FLAG_BY_NAME = buildExtraFlagMap();
    private static final Map<String, ItemApply> APPLY_BY_NAME = buildApplyMap();
    private static final Map<String, ItemWearFlag> SLOT_BY_NAME = buildSlotMap();
    private static final Map<String, String> TRIGGER_BY_EVENT = buildEventTriggerMap();

    /**
     * Read the v2 {@code items} section into {@link Area#objectTemplates}, synthesizing a slug per object.
     */
    public static void read(JsonNode itemsNode, Area area) {
        // A missing, null or field-less section adds nothing. A scalar node also counts as empty
        // in Jackson, since its size is zero.
        if (isAbsentOrEmpty(itemsNode)) {
            return;
        }
        // The prefix is worked out once per call, because every item in the section shares it.
        String areaSlugUpper = areaSlugPrefix(area);
        for (Iterator<Map.Entry<String, JsonNode>> fields = itemsNode.fields(); fields.hasNext(); ) {
            Map.Entry<String, JsonNode> entry = fields.next();
            String key = entry.getKey();
            // If an item throws, the entries already put into the area stay there, so a failed
            // read can leave the area partly filled.
            ObjectTemplate obj = readItem(key, entry.getValue());
            // The v2 file gives no slug — synthesize one from the area and the object's map key.
            obj.slug = areaSlugUpper + "." + key;
            // The id is the same string as the slug, for example "DARKWOOD.lantern".
            obj.id = obj.slug;
            // The map is keyed by the raw entry key, not the slug, and an existing template under
            // the same key is replaced.
            area.objectTemplates.put(key, obj);
        }
    }

    /**
     * The uppercase area prefix: the area's slug, or one generated from its name when it has none.
     */
    private static String areaSlugPrefix(Area area) {
        // For example, slug "darkwood" gives "DARKWOOD". An area with a null or empty slug gets
        // one generated from its name before uppercasing.
        String slug = (area.slug == null || area.slug.isEmpty()) ? Slugs.generate(area.name) : area.slug;
        return slug.toUpperCase(java.util.Locale.ROOT);
    }

    private static ObjectTemplate readItem(String key, JsonNode node) {
        // The type is read first so the kind is known before the unknown-field check, which
        // depends on it. A missing, non-text or blank type throws before any template is built.
        ItemKind kind = kindFor(requireText(node, "type", key), "v2 item \"" + key + "\"");
        ObjectTemplate obj = new ObjectTemplate();
        obj.kind = kind;
        obj.keywords = requireText(node, "keywords", key);

        // Only base fields, extra flags and this kind's value fields may appear — a misspelled or wrong-kind field
        // is rejected rather than silently dropped.
        checkUnknownFields(node, knownFields(kind), "item \"" + key + "\"");

        readDescription(node, obj, key);
        // knownFields admits actionDescr only for non-weapon kinds, so on a weapon the check above
        // has already rejected it.
        if (kind != ItemKind.WEAPON && node.hasNonNull("actionDescr")) {
            obj.actionDescr = node.path("actionDescr").asText();
        }
        // accepts is allowed only on containers, so this is the only kind that can carry it.
        if (kind == ItemKind.CONTAINER) {
            readAccepts(node, obj, key);
        }
        readWearModel(node, obj, key);
        readExtraFlags(node, obj);
        readApplies(node, obj, key);

        // An absent or null cost gives 0.
        obj.cost = intOr(node, "cost", 0);
        if (node.hasNonNull("decayHours")) {
            // Hours may be fractional and are rounded to the nearest whole number: 2.5 becomes 3
            // and 2.4 becomes 2.
            obj.decayTimer = (int) Math.round(node.path("decayHours").asDouble());
        }
        if (node.hasNonNull("assetId")) {
            obj.assetId = node.path("assetId").asText();
        }
        if (node.hasNonNull("ratio")) {
            obj.ratio = node.path("ratio").asText();
        }
        if (node.hasNonNull("darkAssetId")) {
            obj.darkAssetId = node.path("darkAssetId").asText();
        }
        readLuaHooks(node, obj, key);
        if (node.hasNonNull("interactVerb")) {
            obj.interactVerb = node.path("interactVerb").asText();
        }
        obj.useCooldownSeconds = intOr(node, "useCooldownSeconds", 0);
        readAppearance(node, obj, key);
        // Kind values come last. They write into obj.values and, for lights, into the light
        // fields.
        readKindValues(node, obj, kind, key);
        return obj;
    }

    // ──────────────────────────────────────────────────────────────
    // Description
    // ──────────────────────────────────────────────────────────────

    private static void readDescription(JsonNode node, ObjectTemplate obj, String key) {
        // path never returns null; an absent description is a missing node, whose isObject is
        // false.
        JsonNode desc = node.path("description");
        if (desc.isObject()) {
            // Only short, room and long may appear inside the description object.
            checkUnknownFields(desc, Set.of("short", "room", "long"), "item \"" + key + "\" description");
            obj.shortDescr = desc.hasNonNull("short") ? desc.path("short").asText() : "";
            // The room text goes to longDescr, and the long text goes to description.
            obj.longDescr = desc.hasNonNull("room") ? desc.path("room").asText() : "";
            if (desc.hasNonNull("long")) {
                obj.description = desc.path("long").asText();
            }
        } else {
            // A description that is absent or not an object leaves both short texts empty and
            // description untouched.
            obj.shortDescr = "";
            obj.longDescr = "";
        }
    }

    private static void readAccepts(JsonNode node, ObjectTemplate obj, String key) {
        JsonNode accepts = node.path("accepts");
        // A non-array accepts, or none at all, leaves the accepted kinds empty.
        if (!accepts.isArray()) {
            return;
        }
        for (JsonNode entry : accepts) {
            // Entries use the same names as type. A non-text entry such as 3 turns into "3",
            // matches nothing and throws.
            String name = entry.asText();
            ItemKind kind = KIND_BY_NAME.get(name);
            if (kind == null) {
                throw new IllegalArgumentException("v2 item \"" + key + "\" has unknown accepts kind \"" + name + "\"");
            }
            obj.accepts.add(kind);
        }
    }

    // ──────────────────────────────────────────────────────────────
    // Wear model
    // ──────────────────────────────────────────────────────────────

    private static void readWearModel(JsonNode node, ObjectTemplate obj, String key) {
        // Take, wield, hold and no-sacrifice come from top-level booleans rather than the slots
        // list, and each is added only when true.
        if (boolOr(node, "takeable", false)) {
            obj.wearFlags.add(ItemWearFlag.TAKE);
        }
        if (boolOr(node, "wield", false)) {
            obj.wearFlags.add(ItemWearFlag.WIELD);
        }
        if (boolOr(node, "hold", false)) {
            obj.wearFlags.add(ItemWearFlag.HOLD);
        }
        if (boolOr(node, "noSacrifice", false)) {
            obj.wearFlags.add(ItemWearFlag.NO_SAC);
        }
        JsonNode slots = node.path("slots");
        // Without a slots array, only the boolean flags above are set.
        if (!slots.isArray()) {
            return;
        }
        for (JsonNode entry : slots) {
            String name = entry.asText();
            ItemWearFlag flag = SLOT_BY_NAME.get(name);
            if (flag == null) {
                // An unknown slot such as "tail" throws, and it names the item key and the slot.
                throw new IllegalArgumentException("v2 item \"" + key + "\" has unknown slot \"" + name + "\"");
            }
            obj.wearFlags.add(flag);
        }
    }

    /**
     * Each extra-flag name is tested as its own top-level boolean, so "glow": true adds GLOW. A
     * false or absent flag adds nothing.
     */
    private static void readExtraFlags(JsonNode node, ObjectTemplate obj) {
        for (Map.Entry<String, ItemExtraFlag> entry : EXTRA_FLAG_BY_NAME.entrySet()) {
            if (boolOr(node, entry.getKey(), false)) {
                obj.extraFlags.add(entry.getValue());
            }
        }
    }

    /**
     * Maps apply names to integer modifiers. For example {"str": 2, "hitroll": -1} stores STR as 2
     * and HITROLL as -1.
     */
    private static void readApplies(JsonNode node, ObjectTemplate obj, String key) {
        JsonNode applies = node.path("applies");
        // An applies value that is not an object is ignored without error.
        if (!applies.isObject()) {
            return;
        }
        for (Iterator<Map.Entry<String, JsonNode>> fields = applies.fields(); fields.hasNext(); ) {
            Map.Entry<String, JsonNode> entry = fields.next();
            ItemApply apply = APPLY_BY_NAME.get(entry.getKey());
            if (apply == null) {
                throw new IllegalArgumentException(
                        "v2 item \"" + key + "\" has unknown apply \"" + entry.getKey() + "\"");
            }
            // A non-numeric modifier becomes 0 through asInt().
            obj.applies.put(apply, entry.getValue().asInt());
        }
    }

    /**
     * Each hook entry becomes one EntityScript. Its trigger name comes from TRIGGER_BY_EVENT, so
     * "objUse" becomes "use_prog".
     */
    private static void readLuaHooks(JsonNode node, ObjectTemplate obj, String key) {
        JsonNode hooks = node.path("luaHooks");
        if (!hooks.isArray()) {
            return;
        }
        for (JsonNode hookNode : hooks) {
            // A hook that is not an object has no field names and passes this check, but its event
            // is then null and it fails below.
            checkUnknownFields(hookNode, Set.of("event", "argument", "script"), "item \"" + key + "\" luaHooks entry");
            String event = hookNode.hasNonNull("event") ? hookNode.path("event").asText() : null;
            // The immutable map rejects null lookups, so a missing event is treated as unknown here.
            String trigger = event != null ? TRIGGER_BY_EVENT.get(event) : null;
            if (trigger == null) {
                // A missing event shows as "null" in the message.
                throw new IllegalArgumentException("v2 item \"" + key + "\" has unknown luaHooks event \"" + event + "\"");
            }
            EntityScript hook = new EntityScript();
            hook.trigger = trigger;
            // A missing argument or script becomes an empty string, not null.
            hook.argument = hookNode.hasNonNull("argument") ? hookNode.path("argument").asText() : "";
            hook.script = hookNode.hasNonNull("script") ? hookNode.path("script").asText() : "";
            obj.luaHooks.add(hook);
        }
    }

    private static void readAppearance(JsonNode node, ObjectTemplate obj, String key) {
        JsonNode appearance = node.path("appearance");
        // Without an appearance object, obj.appearance is not assigned at all.
        if (!appearance.isObject()) {
            return;
        }
        checkUnknownFields(appearance, Set.of("material", "palette", "texture", "size", "effects"),
                "item \"" + key + "\" appearance");
        MobAppearance result = new MobAppearance();
        if (appearance.hasNonNull("material")) {
            // Material, size and each effect go through enumFromCamel, so an unrecognised name
            // throws with the field path, such as appearance.size.
            result.material = enumFromCamel(appearance.path("material").asText(), Material.class, key, "appearance.material");
        }
        if (appearance.hasNonNull("palette")) {
            result.palette = appearance.path("palette").asText();
        }
        if (appearance.hasNonNull("texture")) {
            result.texture = appearance.path("texture").asText();
        }
        if (appearance.hasNonNull("size")) {
            result.size = enumFromCamel(appearance.path("size").asText(), SizeClass.class, key, "appearance.size");
        }
        JsonNode effects = appearance.path("effects");
        // A non-array effects value is ignored, leaving the effect list empty.
        if (effects.isArray()) {
            for (JsonNode entry : effects) {
                result.effects.add(enumFromCamel(entry.asText(), VisualEffect.class, key, "appearance.effects"));
            }
        }
        obj.appearance = result;
    }

    // ──────────────────────────────────────────────────────────────
    // Per-kind value fields
    // ──────────────────────────────────────────────────────────────

    private static void readKindValues(JsonNode node, ObjectTemplate obj, ItemKind kind, String key) {
        // values holds integers, strings and booleans side by side. Most numeric fields default to
        // 0 when absent. Each case here must match kindValueFieldNames, because the unknown-field
        // check only lets through the names listed there.
        switch (kind) {
            case LIGHT:
                obj.values.put("hours", intOr(node, "hours", 0));
                // Optional flicker colour, rate and depth.
                if (node.hasNonNull("lightColor")) {
                    obj.lightColor = node.path("lightColor").asText();
                }
                if (node.hasNonNull("lightFlickerHz")) {
                    obj.lightFlickerHz = node.path("lightFlickerHz").asDouble();
                }
                if (node.hasNonNull("lightFlickerDepth")) {
                    obj.lightFlickerDepth = node.path("lightFlickerDepth").asDouble();
                }
                break;
            case SCROLL:
            case POTION:
            case PILL:
                // Scroll, potion and pill share one layout: a level and up to three spell numbers,
                // each 0 when absent.
                obj.values.put("level", intOr(node, "level", 0));
                obj.values.put("spell1", intOr(node, "spell1", 0));
                obj.values.put("spell2", intOr(node, "spell2", 0));
                obj.values.put("spell3", intOr(node, "spell3", 0));
                break;
            case WAND:
            case STAFF:
                obj.values.put("level", intOr(node, "level", 0));
                obj.values.put("maxCharges", intOr(node, "maxCharges", 0));
                obj.values.put("charges", intOr(node, "charges", 0));
                obj.values.put("spell", intOr(node, "spell", 0));
                break;
            case WEAPON:
                obj.values.put("condition", intOr(node, "condition", 0));
                obj.values.put("minDamage", intOr(node, "minDamage", 0));
                obj.values.put("maxDamage", intOr(node, "maxDamage", 0));
                // weaponType is kept as text and stored only when given, unlike the numeric
                // fields, which are always written.
                if (node.hasNonNull("weaponType")) {
                    obj.values.put("weaponType", node.path("weaponType").asText());
                }
                break;
            case AMMUNITION:
                obj.values.put("minDamage", intOr(node, "minDamage", 0));
                obj.values.put("maxDamage", intOr(node, "maxDamage", 0));
                obj.values.put("damageType", intOr(node, "damageType", 0));
                break;
            case ARMOR:
                obj.values.put("condition", intOr(node, "condition", 0));
                obj.values.put("baseArmor", intOr(node, "baseArmor", 0));
                break;
            case CONTAINER:
                obj.values.put("capacity", intOr(node, "capacity", 0));
                obj.values.put("condition", intOr(node, "condition", 0));
                // A missing containerLock arrives as a missing node, and readContainerLock then
                // writes flags 0.
                readContainerLock(node.path("containerLock"), obj, key);
                break;
            case DRINK_CONTAINER:
                obj.values.put("capacity", intOr(node, "capacity", 0));
                obj.values.put("amount", intOr(node, "amount", 0));
                // Drink containers and fountains store the liquid as an index from
                // LIQUID_INDEX_BY_NAME, not as a name.
                obj.values.put("liquid", liquidIndex(node, key));
                // poisoned is stored as a Boolean, not as 0 or 1.
                obj.values.put("poisoned", boolOr(node, "poisoned", false));
                break;
            case FOOD:
                obj.values.put("foodHours", intOr(node, "foodHours", 0));
                obj.values.put("condition", intOr(node, "condition", 0));
                obj.values.put("poisoned", boolOr(node, "poisoned", false));
                break;
            case MONEY:
                obj.values.put("gold", intOr(node, "gold", 0));
                break;
            case FOUNTAIN:
                obj.values.put("liquid", liquidIndex(node, key));
                obj.values.put("healOnDrink", intOr(node, "healOnDrink", 0));
                break;
            case VALUABLE:
                obj.values.put("treasureType", intOr(node, "treasureType", 0));
                obj.values.put("condition", intOr(node, "condition", 0));
                break;
            case PORTAL:
                // Optional destination room.
                if (node.hasNonNull("toRoom")) {
                    // toRoom is stored as text, and only when given, so a portal may have no
                    // toRoom entry.
                    obj.values.put("toRoom", node.path("toRoom").asText());
                }
                break;
            case TRAP:
                obj.values.put("charges", intOr(node, "charges", 0));
                obj.values.put("trapType", intOr(node, "trapType", 0));
                obj.values.put("level", intOr(node, "level", 0));
                // For traps, flags is read straight from the item. For containers it is built from
                // the lock object instead.
                obj.values.put("flags", intOr(node, "flags", 0));
                break;
            // The remaining kinds carry no value fields.
            default:
                break;
        }
    }

    /** A v2 CONTAINER's inline lock — closeable/pickproof/closed/locked plus the opaque key id. */
    private static void readContainerLock(JsonNode lockNode, ObjectTemplate obj, String key) {
        // A missing or non-object lock still writes flags 0, so every container has a flags entry.
        if (!lockNode.isObject()) {
            obj.values.put("flags", 0);
            return;
        }
        checkUnknownFields(lockNode, Set.of("closeable", "closed", "locked", "pickproof", "key"),
                "item \"" + key + "\" containerLock");
        // Each lock boolean sets one bit: closeable 1, pickproof 2, closed 4, locked 8. A
        // closeable, locked lock gives 1 | 8 = 9.
        int flags = 0;
        flags |= boolOr(lockNode, "closeable", false) ? 1 : 0;
        flags |= boolOr(lockNode, "pickproof", false) ? 2 : 0;
        flags |= boolOr(lockNode, "closed", false) ? 4 : 0;
        flags |= boolOr(lockNode, "locked", false) ? 8 : 0;
        obj.values.put("flags", flags);
        if (lockNode.hasNonNull("key")) {
            // The key is kept as an opaque string under keyLegacyId and is stored only when
            // present.
            obj.values.put("keyLegacyId", lockNode.path("key").asText());
        }
    }

    private static int liquidIndex(JsonNode node, String key) {
        // An absent liquid gives 0, the same index as "water", so the two cannot be told apart
        // afterwards.
        if (!node.hasNonNull("liquid")) {
            return 0;
        }
        String name = node.path("liquid").asText();
        Integer index = LIQUID_INDEX_BY_NAME.get(name);
        if (index == null) {
            // Any name not in the table, including a different case such as "Water", throws.
            throw new IllegalArgumentException("v2 item \"" + key + "\" has unknown liquid \"" + name + "\"");
        }
        return index;
    }

    /**
     * This table is only read from liquidIndex, when items are parsed, not during static
     * initialisation.
     */
    private static final Map<String, Integer> LIQUID_INDEX_BY_NAME = buildLiquidIndexMap();

    /**
     * Builds the allowed top-level names for one item. These are the base fields, every extra-flag
     * name, actionDescr for non-weapons, accepts for containers, and the kind's value fields. A
     * fresh set is built per item.
     */
    private static Set<String> knownFields(ItemKind kind) {
        Set<String> fields = new java.util.LinkedHashSet<>(BASE_FIELDS);
        fields.addAll(EXTRA_FLAG_BY_NAME.keySet());
        if (kind != ItemKind.WEAPON) {
            fields.add("actionDescr");
        }
        if (kind == ItemKind.CONTAINER) {
            fields.add("accepts");
        }
        fields.addAll(kindValueFieldNames(kind));
        return fields;
    }

    /**
     * Lists the value fields that readKindValues reads for each kind. A name added to
     * readKindValues but not here can never get through the unknown-field check, and a name listed
     * here but not read is accepted and dropped.
     */
    private static Set<String> kindValueFieldNames(ItemKind kind) {
        switch (kind) {
            case LIGHT:
                return Set.of("hours", "lightColor", "lightFlickerHz", "lightFlickerDepth");
            case SCROLL:
            case POTION:
            case PILL:
                return Set.of("level", "spell1", "spell2", "spell3");
            case WAND:
            case STAFF:
                return Set.of("level", "maxCharges", "charges", "spell");
            case WEAPON:
                // A weapon may carry weaponType but not actionDescr, which knownFields leaves out
                // for this kind.
                return Set.of("condition", "minDamage", "maxDamage", "weaponType");
            case AMMUNITION:
                return Set.of("minDamage", "maxDamage", "damageType");
            case ARMOR:
                return Set.of("condition", "baseArmor");
            case CONTAINER:
                // containerLock is the nested lock object, not a flat value. The container's flags
                // entry comes from it.
                return Set.of("capacity", "condition", "containerLock");
            case DRINK_CONTAINER:
                return Set.of("capacity", "amount", "liquid", "poisoned");
            case FOOD:
                return Set.of("foodHours", "condition", "poisoned");
            case MONEY:
                return Set.of("gold");
            case FOUNTAIN:
                return Set.of("liquid", "healOnDrink");
            case VALUABLE:
                return Set.of("treasureType", "condition");
            case PORTAL:
                return Set.of("toRoom");
            case TRAP:
                return Set.of("charges", "trapType", "level", "flags");
            default:
                return Set.of();
        }
    }

    // ──────────────────────────────────────────────────────────────
    // helpers
    // ──────────────────────────────────────────────────────────────

    /** The kind named by a v2 item's {@code type}; an unknown name fails loud. */
    static ItemKind kindFor(String typeName, String context) {
        // The context string starts the message, so readItem's errors read as v2 item "key" has
        // unknown item kind "...".
        ItemKind kind = KIND_BY_NAME.get(typeName);
        if (kind == null) {
            throw new IllegalArgumentException(context + " has unknown item kind \"" + typeName + "\"");
        }
        return kind;
    }

    /**
     * The value is only uppercased, with no underscores added. "fire" matches FIRE, but a two-word
     * camelCase value matches only a constant spelled without a separator. A null or unmatched
     * value throws with the item key and field path.
     */
    private static <E extends Enum<E>> E enumFromCamel(String value, Class<E> type, String itemKey, String field) {
        if (value != null) {
            try {
                return Enum.valueOf(type, value.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                // fall through to the diagnostic below
            }
        }
        throw new IllegalArgumentException("v2 item \"" + itemKey + "\" has unknown " + field + " \"" + value + "\"");
    }

    /**
     * Fields are checked in document order, and the first one not allowed throws. A node that is
     * not an object has no field names and always passes.
     */
    private static void checkUnknownFields(JsonNode node, Set<String> allowed, String label) {
        for (Iterator<String> names = node.fieldNames(); names.hasNext(); ) {
            String name = names.next();
            if (!allowed.contains(name)) {
                throw new IllegalArgumentException("v2 " + label + " has unknown field \"" + name + "\"");
            }
        }
    }

    private static String requireText(JsonNode node, String field, String itemKey) {
        JsonNode value = node.get(field);
        // get returns null for an absent field. Numbers, nulls and whitespace-only text are all
        // treated as missing, so "type": 5 fails as missing, not as an unknown kind.
        if (value == null || !value.isTextual() || value.asText().isBlank()) {
            throw new IllegalArgumentException("v2 item \"" + itemKey + "\" is missing required field \"" + field + "\"");
        }
        // The text is returned as given, not trimmed, so " light" is later looked up as-is.
        return value.asText();
    }

    private static int intOr(JsonNode node, String field, int fallback) {
        // An absent or null field gives the fallback. Text holding a number such as "12" is parsed
        // to 12, and a value Jackson cannot convert gives the fallback.
        return node.hasNonNull(field) ? node.path(field).asInt(fallback) : fallback;
    }

    private static boolean boolOr(JsonNode node, String field, boolean fallback) {
        // An absent or null field gives the fallback. Otherwise Jackson's asBoolean conversion
        // decides, with the fallback for values it cannot convert.
        return node.hasNonNull(field) ? node.path(field).asBoolean(fallback) : fallback;
    }

    private static boolean isAbsentOrEmpty(JsonNode node) {
        // The null check covers a caller that passes no node at all, as opposed to a missing node
        // from path.
        return node == null || node.isMissingNode() || node.isNull() || node.isEmpty();
    }

    /**
     * The keys here are the only names allowed in type and in accepts entries. Multi-word kinds
     * use camelCase, as in "drinkContainer".
     */
    private static Map<String, ItemKind> buildKindMap() {
        Map<String, ItemKind> m = new LinkedHashMap<>();
        m.put("light", ItemKind.LIGHT);
        m.put("scroll", ItemKind.SCROLL);
        m.put("potion", ItemKind.POTION);
        m.put("pill", ItemKind.PILL);
        m.put("wand", ItemKind.WAND);
        m.put("staff", ItemKind.STAFF);
        m.put("weapon", ItemKind.WEAPON);
        m.put("ammunition", ItemKind.AMMUNITION);
        m.put("armor", ItemKind.ARMOR);
        m.put("container", ItemKind.CONTAINER);
        m.put("drinkContainer", ItemKind.DRINK_CONTAINER);
        m.put("fountain", ItemKind.FOUNTAIN);
        m.put("food", ItemKind.FOOD);
        m.put("money", ItemKind.MONEY);
        m.put("key", ItemKind.KEY);
        m.put("furniture", ItemKind.FURNITURE);
        m.put("portal", ItemKind.PORTAL);
        m.put("interactable", ItemKind.INTERACTABLE);
        m.put("trap", ItemKind.TRAP);
        m.put("remains", ItemKind.REMAINS);
        m.put("herb", ItemKind.HERB);
        m.put("smoking", ItemKind.SMOKING);
        m.put("writing", ItemKind.WRITING);
        m.put("valuable", ItemKind.VALUABLE);
        m.put("tool", ItemKind.TOOL);
        return Map.copyOf(m);
    }

    /**
     * Every key here is also admitted as a top-level item field by knownFields, so adding a flag
     * name needs no other change to be accepted.
     */
    private static Map<String, ItemExtraFlag> buildExtraFlagMap() {
        Map<String, ItemExtraFlag> m = new LinkedHashMap<>();
        m.put("glow", ItemExtraFlag.GLOW);
        m.put("hum", ItemExtraFlag.HUM);
        m.put("dark", ItemExtraFlag.DARK);
        m.put("lock", ItemExtraFlag.LOCK);
        m.put("evil", ItemExtraFlag.EVIL);
        m.put("invis", ItemExtraFlag.INVIS);
        m.put("magic", ItemExtraFlag.MAGIC);
        m.put("noDrop", ItemExtraFlag.NODROP);
        m.put("bless", ItemExtraFlag.BLESS);
        m.put("antiGood", ItemExtraFlag.ANTI_GOOD);
        m.put("antiEvil", ItemExtraFlag.ANTI_EVIL);
        m.put("antiNeutral", ItemExtraFlag.ANTI_NEUTRAL);
        m.put("noRemove", ItemExtraFlag.NOREMOVE);
        m.put("inventory", ItemExtraFlag.INVENTORY);
        m.put("antiMage", ItemExtraFlag.ANTI_MAGE);
        m.put("antiWarrior", ItemExtraFlag.ANTI_WARRIOR);
        m.put("antiThief", ItemExtraFlag.ANTI_THIEF);
        m.put("antiCleric", ItemExtraFlag.ANTI_CLERIC);
        m.put("staffInvis", ItemExtraFlag.STAFF_INVIS);
        m.put("antiVampire", ItemExtraFlag.ANTI_VAMPIRE);
        m.put("deathrot", ItemExtraFlag.DEATHROT);
        m.put("hidden", ItemExtraFlag.HIDDEN);
        m.put("groundrot", ItemExtraFlag.GROUNDROT);
        m.put("antiRanger", ItemExtraFlag.ANTI_RANGER);
        m.put("antiRogue", ItemExtraFlag.ANTI_ROGUE);
        m.put("antiDruid", ItemExtraFlag.ANTI_DRUID);
        return Map.copyOf(m);
    }

    /**
     * These names are the only keys allowed inside an item's applies object.
     */
    private static Map<String, ItemApply> buildApplyMap() {
        Map<String, ItemApply> m = new LinkedHashMap<>();
        m.put("str", ItemApply.STR);
        m.put("dex", ItemApply.DEX);
        m.put("intel", ItemApply.INTEL);
        m.put("wis", ItemApply.WIS);
        m.put("con", ItemApply.CON);
        m.put("cha", ItemApply.CHA);
        m.put("lck", ItemApply.LCK);
        m.put("maxHp", ItemApply.MAX_HP);
        m.put("maxMana", ItemApply.MAX_MANA);
        m.put("maxMove", ItemApply.MAX_MOVE);
        m.put("armorClass", ItemApply.ARMOR_CLASS);
        m.put("hitroll", ItemApply.HITROLL);
        m.put("damroll", ItemApply.DAMROLL);
        m.put("savePoison", ItemApply.SAVE_POISON);
        m.put("saveRod", ItemApply.SAVE_ROD);
        m.put("saveParalysis", ItemApply.SAVE_PARALYSIS);
        m.put("saveBreath", ItemApply.SAVE_BREATH);
        m.put("saveSpell", ItemApply.SAVE_SPELL);
        return Map.copyOf(m);
    }

    /**
     * These names cover only wear positions. Take, wield, hold and no-sacrifice come from separate
     * booleans in readWearModel.
     */
    private static Map<String, ItemWearFlag> buildSlotMap() {
        Map<String, ItemWearFlag> m = new LinkedHashMap<>();
        m.put("head", ItemWearFlag.HEAD);
        m.put("neck", ItemWearFlag.NECK);
        m.put("body", ItemWearFlag.BODY);
        m.put("about", ItemWearFlag.ABOUT);
        m.put("arms", ItemWearFlag.ARMS);
        m.put("hands", ItemWearFlag.HANDS);
        m.put("wrist", ItemWearFlag.WRIST);
        m.put("finger", ItemWearFlag.FINGER);
        m.put("waist", ItemWearFlag.WAIST);
        m.put("legs", ItemWearFlag.LEGS);
        m.put("feet", ItemWearFlag.FEET);
        m.put("shield", ItemWearFlag.SHIELD);
        return Map.copyOf(m);
    }

    /**
     * The indexes are what gets stored in values under "liquid". The names are matched exactly.
     */
    private static Map<String, Integer> buildLiquidIndexMap() {
        Map<String, Integer> m = new LinkedHashMap<>();
        m.put("water", 0);
        m.put("beer", 1);
        m.put("wine", 2);
        m.put("ale", 3);
        m.put("darkAle", 4);
        m.put("whisky", 5);
        m.put("lemonade", 6);
        m.put("firebreather", 7);
        m.put("localSpecialty", 8);
        m.put("slimeMoldJuice", 9);
        m.put("milk", 10);
        m.put("tea", 11);
        m.put("coffee", 12);
        m.put("blood", 13);
        m.put("saltWater", 14);
        m.put("cola", 15);
        return Map.copyOf(m);
    }

    /**
     * Maps the event names used in luaHooks entries to the trigger strings stored on each
     * EntityScript. An event missing from this table makes readLuaHooks throw.
     */
    private static Map<String, String> buildEventTriggerMap() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("greet", "greet_prog");
        m.put("speech", "speech_prog");
        m.put("rand", "rand_prog");
        m.put("fight", "fight_prog");
        m.put("hitPct", "hitprcnt_prog");
        m.put("give", "give_prog");
        m.put("entry", "entry_prog");
        m.put("exit", "exit_prog");
        m.put("death", "death_prog");
        m.put("objUse", "use_prog");
        m.put("objInspect", "inspect_prog");
        m.put("questOffer", "quest_offer_prog");
        m.put("questTurnIn", "quest_turnin_prog");
        return Map.copyOf(m);
    }

}
