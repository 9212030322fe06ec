package com.syvofen.gm.common.world;

import com.syvofen.gm.common.ai.AppearanceFeature;
import com.syvofen.gm.common.ai.BodyPlan;
import com.syvofen.gm.common.ai.Material;
import com.syvofen.gm.common.ai.MobAppearance;
import com.syvofen.gm.common.ai.SizeClass;
import com.syvofen.gm.common.ai.VisualEffect;
import com.syvofen.gm.common.character.CharClass;
import com.syvofen.gm.common.character.Race;
import com.syvofen.gm.common.character.Role;
import com.syvofen.gm.common.protocol.ProtocolJson;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The v2 per-mob reader. {@link #read} fills {@code area.npcTemplates} from a v2 "mobs" map, one
 * {@link NpcTemplate} per mob key.
 *
 * <p>A mob row is {@code "keywords": STR, fields…}; any field not in the known set is rejected.
 */
public final class MobV2Reader {

    private MobV2Reader() {
    }

    // The v2 behaviour keys that map straight onto the NpcBehavior enum. A key set to true turns
    // the flag on; absent or false means off.
    private static final Map<String, NpcBehavior> BEHAVIOR_KEYS = behaviorKeys();

    // The v2 luaHooks event tokens → the trigger tokens LuaScripts understands.
    private static final Map<String, String> EVENT_TO_TRIGGER = eventToTrigger();

    // Every field name a mob block may carry. Anything else is unknown and rejected.
    private static final Set<String> KNOWN_FIELDS = knownFields();

    /**
     * Read a v2 "mobs" map into {@code area.npcTemplates}. An absent or empty node does nothing
     * (the mob keys are optional).
     */
    public static void read(JsonNode mobsNode, Area area) {
        if (isAbsentOrEmpty(mobsNode)) {
            return;
        }
        // A non-blank slug is used exactly as given and is not lower-cased. Only a null or blank
        // slug falls back to one generated from the area name.
        String areaSlugLower = area.slug != null && !area.slug.isBlank() ? area.slug : Slugs.generate(area.name);
        String areaPrefixUpper = areaSlugLower.toUpperCase(Locale.ROOT);
        Iterator<Map.Entry<String, JsonNode>> fields = mobsNode.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> entry = fields.next();
            String key = entry.getKey();
            // A key already in area.npcTemplates is replaced, not merged. The first bad mob
            // throws, leaving the earlier mobs from this map already inserted.
            area.npcTemplates.put(key, readMob(entry.getValue(), key, areaPrefixUpper, areaSlugLower));
        }
    }

    /** Parse one mob row into an {@link NpcTemplate}, rejecting unknown fields. */
    private static NpcTemplate readMob(JsonNode node, String key, String areaPrefixUpper, String areaSlugLower) {
        String context = "v2 mob \"" + key + "\"";
        // Validation runs before any field is read, so one unknown field fails the whole mob.
        requireNoUnknownFields(node, context);

        NpcTemplate npc = new NpcTemplate();
        // The mob's id is the upper-cased area prefix plus the mob key, and so is its slug.
        String id = areaPrefixUpper + "." + key;
        // Only the prefix is upper-cased; the key keeps its case. For example, slug "forest" with
        // key "Wolf" gives "FOREST.Wolf". Room refs below use the slug as given, not this
        // upper-cased prefix.
        npc.id = id;
        npc.slug = id;
        npc.keywords = requireText(node, "keywords", context);

        // The three display-name length variants. shortDescr is the display name.
        readDescription(node.path("description"), npc);

        // The species id is the race string; a race that parses also goes into the typed
        // statOverride, alongside charClass/role/bossMultiplier.
        String raceText = optionalText(node, "race");
        if (raceText != null) {
            npc.race = raceText;
            // Race is lenient where charClass and role are strict. An unknown race keeps its raw
            // text in npc.race and only skips the typed override.
            Race parsedRace = tryEnum(Race.class, raceText);
            if (parsedRace != null) {
                ensureStatOverride(npc).race = parsedRace;
            }
        }
        String charClassText = optionalText(node, "charClass");
        if (charClassText != null) {
            ensureStatOverride(npc).charClass = enumFor(CharClass.class, charClassText, context);
        }
        String roleText = optionalText(node, "role");
        if (roleText != null) {
            ensureStatOverride(npc).role = enumFor(Role.class, roleText, context);
        }
        // asDouble coerces the value rather than validating it as a number.
        if (node.hasNonNull("bossMultiplier")) {
            ensureStatOverride(npc).bossMultiplier = node.path("bossMultiplier").asDouble();
        }
        if (node.hasNonNull("level")) {
            npc.level = node.path("level").asInt();
        }

        // Per-damage-type resistance/vulnerability.
        Iterator<Map.Entry<String, JsonNode>> it = node.path("damageTaken").fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> dt = it.next();
            // An unknown damage-type key throws rather than being skipped.
            DamageType type = enumFor(DamageType.class, dt.getKey(), context);
            // Clamp the recorded percentage to -100..300.
            int pct = Math.max(-100, Math.min(300, dt.getValue().asInt()));
            npc.damageTakenPct.put(type, pct);
        }

        // Each behaviour is its own named key — true ⇒ flag on.
        for (Map.Entry<String, NpcBehavior> b : BEHAVIOR_KEYS.entrySet()) {
            // Behaviour keys are also in KNOWN_FIELDS, so they pass the unknown-field check. A
            // value that does not read as true leaves the flag off.
            if (node.path(b.getKey()).asBoolean(false)) {
                npc.behaviors.add(b.getValue());
            }
        }

        // Languages the mob knows/speaks.
        npc.speaks = readLanguages(node.path("speaks"), context);
        npc.speaking = readLanguages(node.path("speaking"), context);

        // The movement + schedule blocks. patrolRoute.waypoints and each schedule entry's "room"
        // are resolved here to the full <areaSlug>.<RoomKey>; bare keys are qualified.
        if (node.path("patrolRoute").isObject()) {
            npc.patrolRoute = readPatrolRoute(node.path("patrolRoute"), areaSlugLower, context);
        }
        // An absent schedule iterates as empty, leaving npc.schedule as it was.
        for (JsonNode scheduleEntry : node.path("schedule")) {
            npc.schedule.add(readScheduleEntry(scheduleEntry, areaSlugLower, context));
        }

        // The appearance vocabulary.
        if (node.path("appearance").isObject()) {
            npc.appearance = readAppearance(node.path("appearance"), context);
        }
        // Art references, parsed as given.
        npc.assetId = optionalText(node, "assetId");
        npc.sheetAssetId = optionalText(node, "sheetAssetId");
        npc.activitySheetAssetId = optionalText(node, "activitySheetAssetId");
        npc.baseSheetAssetId = optionalText(node, "baseSheetAssetId");
        npc.ratio = optionalText(node, "ratio");
        npc.darkAssetId = optionalText(node, "darkAssetId");
        if (node.hasNonNull("artVersion")) {
            npc.artVersion = node.path("artVersion").asInt();
        }
        // activityAssets is a flat activity→assetId map.
        Map<String, String> activityAssets = readStringMap(node.path("activityAssets"));
        // Null, meaning the node is not an object, leaves the template's existing activityAssets
        // untouched.
        if (activityAssets != null) {
            npc.activityAssets = activityAssets;
        }

        // Triggerable NPC effects.
        for (JsonNode hookNode : node.path("luaHooks")) {
            npc.luaHooks.add(readLuaHook(hookNode, context));
        }
        return npc;
    }

    // The three display-name length variants: short is THE display name, plus the room line and
    // the examine paragraph.
    private static void readDescription(JsonNode node, NpcTemplate npc) {
        // A missing or non-object description leaves all three names null.
        if (!node.isObject()) {
            return;
        }
        npc.shortDescr = optionalText(node, "short");
        npc.longDescr = optionalText(node, "room");
        npc.description = optionalText(node, "long");
    }

    // The stat-override bundle, materialised on the first race/class/role/boss key so a mob with
    // none of them stays overrideless.
    private static NpcStatOverride ensureStatOverride(NpcTemplate npc) {
        // Created lazily, so later keys add to the same instance instead of replacing earlier
        // ones.
        if (npc.statOverride == null) {
            npc.statOverride = new NpcStatOverride();
        }
        return npc.statOverride;
    }

    // A JSON array of language tokens into a set; anything but an array yields an empty set.
    private static EnumSet<Language> readLanguages(JsonNode node, String context) {
        EnumSet<Language> set = EnumSet.noneOf(Language.class);
        if (!node.isArray()) {
            return set;
        }
        for (JsonNode entry : node) {
            // Any unknown token fails the whole mob. Repeated tokens collapse in the set.
            set.add(enumFor(Language.class, entry.asText(), context));
        }
        return set;
    }

    // Waypoints are qualified to full areaSlug.RoomKey refs; the mode defaults to LOOP.
    private static PatrolRoute readPatrolRoute(JsonNode node, String areaSlugLower, String context) {
        PatrolRoute route = new PatrolRoute();
        route.waypoints = new ArrayList<>();
        for (JsonNode wp : node.path("waypoints")) {
            route.waypoints.add(resolveRoomRef(wp.asText(), areaSlugLower));
        }
        String mode = optionalText(node, "mode");
        // Only an absent or non-text mode falls back to LOOP. An unrecognised text mode throws.
        route.mode = mode != null ? enumFor(PatrolRoute.Mode.class, mode, context) : PatrolRoute.Mode.LOOP;
        return route;
    }

    // Start/end hours + activity (NONE when absent) + an optional room, qualified to the full
    // areaSlug.RoomKey.
    private static ActivityScheduleEntry readScheduleEntry(JsonNode node, String areaSlugLower, String context) {
        // Missing hours read as 0. No range or start-before-end check is made here.
        int start = node.path("start").asInt(0);
        int end = node.path("end").asInt(0);
        String activityText = optionalText(node, "activity");
        NpcActivity activity = activityText != null ? enumFor(NpcActivity.class, activityText, context)
                : NpcActivity.NONE;
        // An absent or null room stays null rather than being qualified.
        String room = node.hasNonNull("room") ? resolveRoomRef(node.path("room").asText(), areaSlugLower) : null;
        return new ActivityScheduleEntry(start, end, activity, room);
    }

    // A dotted reference is already a full areaSlug.RoomKey; a bare key is qualified to
    // "<areaSlug>.<RoomKey>".
    private static String resolveRoomRef(String ref, String areaSlugLower) {
        // Any dot counts as already qualified. For example, "Hall" becomes "forest.Hall", but
        // "town.Hall" is kept unchanged.
        return ref.indexOf('.') >= 0 ? ref : areaSlugLower + "." + ref;
    }

    // The appearance vocabulary: a body plan, a material, details, live effects, a size class, and
    // the free palette/texture refs.
    private static MobAppearance readAppearance(JsonNode node, String context) {
        MobAppearance appearance = new MobAppearance();
        String bodyPlan = optionalText(node, "bodyPlan");
        if (bodyPlan != null) {
            appearance.bodyPlan = enumFor(BodyPlan.class, bodyPlan, context);
        }
        String material = optionalText(node, "material");
        if (material != null) {
            appearance.material = enumFor(Material.class, material, context);
        }
        for (JsonNode f : node.path("features")) {
            appearance.features.add(enumFor(AppearanceFeature.class, f.asText(), context));
        }
        for (JsonNode e : node.path("effects")) {
            appearance.effects.add(enumFor(VisualEffect.class, e.asText(), context));
        }
        String size = optionalText(node, "size");
        if (size != null) {
            appearance.size = enumFor(SizeClass.class, size, context);
        }
        appearance.palette = optionalText(node, "palette");
        appearance.texture = optionalText(node, "texture");
        return appearance;
    }

    // One v2 luaHook → one EntityScript. The v2 event token maps to the runtime trigger the
    // LuaScripts engine understands; a missing argument or script reads as empty.
    private static EntityScript readLuaHook(JsonNode node, String context) {
        String event = optionalText(node, "event");
        // A missing event and an unmapped event both land in the throw below. A missing one is
        // reported as "null".
        String trigger = event != null ? EVENT_TO_TRIGGER.get(event) : null;
        if (trigger == null) {
            throw new IllegalArgumentException(context + ": unknown luaHooks event \"" + event + "\"");
        }
        // Absent argument or script becomes "", never null.
        String argument = node.path("argument").asText("");
        String script = node.path("script").asText("");
        return new EntityScript(trigger, argument, script);
    }

    /** Reject any field the mob block does not recognise. */
    private static void requireNoUnknownFields(JsonNode node, String context) {
        Iterator<String> names = node.fieldNames();
        while (names.hasNext()) {
            String name = names.next();
            if (!KNOWN_FIELDS.contains(name)) {
                throw new IllegalArgumentException(context + ": unrecognised field \"" + name + "\"");
            }
        }
    }

    private static String requireText(JsonNode node, String field, String context) {
        JsonNode value = node.get(field);
        // Present but non-text or blank counts as missing.
        if (value == null || !value.isTextual() || value.asText().isBlank()) {
            throw new IllegalArgumentException(context + " is missing required field \"" + field + "\"");
        }
        return value.asText();
    }

    private static String optionalText(JsonNode node, String field) {
        JsonNode value = node.get(field);
        // A present field that is not text, such as a number, is treated as absent without an
        // error.
        return value != null && value.isTextual() ? value.asText() : null;
    }

    /** A flat string→string JSON object into a map, or null when the node isn't an object. */
    private static Map<String, String> readStringMap(JsonNode node) {
        if (!node.isObject()) {
            return null;
        }
        return ProtocolJson.mapper().convertValue(node, new TypeReference<Map<String, String>>() {
        });
    }

    private static <E extends Enum<E>> E enumFor(Class<E> type, String token, String context) {
        try {
            // Tokens must be camelCase. An already upper-case token such as "AGGRESSIVE" becomes
            // "A_G_G_R_E_S_S_I_V_E" and is rejected as unknown.
            return Enum.valueOf(type, camelToUpperSnake(token));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(context + ": unknown " + type.getSimpleName() + " \"" + token + "\"");
        }
    }

    /** Like {@link #enumFor} but returns null for an unknown token rather than failing — an
     *  un-mapped value simply applies no override. */
    private static <E extends Enum<E>> E tryEnum(Class<E> type, String token) {
        try {
            return Enum.valueOf(type, camelToUpperSnake(token));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Map a camelCase token to its {@code UPPER_SNAKE_CASE} constant by inserting an underscore at
     * each internal capital and uppercasing: {@code slowedCharge → SLOWED_CHARGE}. Whether that
     * constant exists is decided by {@link Enum#valueOf}.
     */
    private static String camelToUpperSnake(String token) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < token.length(); i++) {
            char c = token.charAt(i);
            // i > 0 keeps a leading capital from producing a leading underscore, so "Wolf" maps to
            // "WOLF", not "_WOLF".
            if (Character.isUpperCase(c) && i > 0) {
                sb.append('_');
            }
            sb.append(Character.toUpperCase(c));
        }
        return sb.toString();
    }

    private static boolean isAbsentOrEmpty(JsonNode node) {
        // An empty object or array counts as empty, as does an explicit JSON null.
        return node == null || node.isMissingNode() || node.isNull() || node.isEmpty();
    }

    /** The per-behaviour keys → the NpcBehavior they switch on. */
    private static Map<String, NpcBehavior> behaviorKeys() {
        Map<String, NpcBehavior> keys = new LinkedHashMap<>();
        // Keys are the JSON field names. Adding one here also makes it an accepted field through
        // knownFields.
        keys.put("sentinel", NpcBehavior.SENTINEL);
        keys.put("scavenger", NpcBehavior.SCAVENGER);
        keys.put("aggressive", NpcBehavior.AGGRESSIVE);
        keys.put("stayArea", NpcBehavior.STAY_AREA);
        keys.put("wimpy", NpcBehavior.WIMPY);
        keys.put("pet", NpcBehavior.PET);
        keys.put("train", NpcBehavior.TRAIN);
        keys.put("practice", NpcBehavior.PRACTICE);
        keys.put("immortal", NpcBehavior.IMMORTAL);
        keys.put("deadly", NpcBehavior.DEADLY);
        keys.put("polyself", NpcBehavior.POLYSELF);
        keys.put("metaAggr", NpcBehavior.META_AGGR);
        keys.put("guardian", NpcBehavior.GUARDIAN);
        keys.put("running", NpcBehavior.RUNNING);
        keys.put("noWander", NpcBehavior.NOWANDER);
        keys.put("mountable", NpcBehavior.MOUNTABLE);
        keys.put("mounted", NpcBehavior.MOUNTED);
        keys.put("scholar", NpcBehavior.SCHOLAR);
        keys.put("secretive", NpcBehavior.SECRETIVE);
        keys.put("mobInvis", NpcBehavior.MOBINVIS);
        keys.put("noAssist", NpcBehavior.NOASSIST);
        keys.put("autonomous", NpcBehavior.AUTONOMOUS);
        keys.put("pacifist", NpcBehavior.PACIFIST);
        keys.put("noAttack", NpcBehavior.NOATTACK);
        keys.put("annoying", NpcBehavior.ANNOYING);
        return keys;
    }

    /** The v2 luaHooks event tokens → the runtime trigger tokens LuaScripts understands. */
    private static Map<String, String> eventToTrigger() {
        Map<String, String> map = new LinkedHashMap<>();
        // Only these event names are accepted. Any other name makes readLuaHook throw.
        map.put("greet", "greet_prog");
        map.put("speech", "speech_prog");
        map.put("rand", "rand_prog");
        map.put("fight", "fight_prog");
        map.put("hitPct", "hitprcnt_prog");
        map.put("give", "give_prog");
        map.put("entry", "entry_prog");
        map.put("exit", "exit_prog");
        map.put("death", "death_prog");
        map.put("objUse", "use_prog");
        map.put("objInspect", "inspect_prog");
        map.put("questOffer", "quest_offer_prog");
        map.put("questTurnIn", "quest_turnin_prog");
        return map;
    }

    private static Set<String> knownFields() {
        // Behaviour keys are appended below rather than listed here, so the two lists cannot drift
        // apart.
        Set<String> fields = new LinkedHashSet<>(List.of(
                "keywords", "description", "race", "charClass", "role", "bossMultiplier", "level",
                "damageTaken", "speaks", "speaking", "patrolRoute", "schedule", "appearance",
                "assetId", "sheetAssetId", "activitySheetAssetId", "artVersion", "baseSheetAssetId",
                "ratio", "darkAssetId", "activityAssets", "luaHooks"));
        // This reads BEHAVIOR_KEYS, so BEHAVIOR_KEYS must stay declared above KNOWN_FIELDS. Static
        // fields initialise in textual order, and reordering them would hit a null map here and
        // fail class loading.
        fields.addAll(BEHAVIOR_KEYS.keySet());
        return fields;
    }
}
