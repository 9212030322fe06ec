/*
 * Builds the v2 JSON {@code mobs} object for an area from its NPC templates. writeAll keys one
 * entry per template by its slug, with the area prefix removed, and writeMob fills each entry by
 * calling the helper writers in a fixed order. Each helper adds its field or block only when the
 * template holds data for it. Two lookup tables are built once when the class loads, one for
 * behaviour flags and one for script triggers, and camelFromEnum renders every enum value that is
 * written. Room references in patrol routes and schedules are shortened through
 * RoomV2Writer.stripRoomRef using the caller's prefixes.
 */
package com.syvofen.gm.common.world;

import com.syvofen.gm.common.ai.AppearanceFeature;
import com.syvofen.gm.common.ai.MobAppearance;
import com.syvofen.gm.common.ai.VisualEffect;
import com.syvofen.gm.common.protocol.ProtocolJson;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Writes one v2 {@code mobs} entry per {@link NpcTemplate}. Only set fields are
 * emitted so the output stays compact.
 * <ul>
 *   <li>{@code race}, {@code charClass}, {@code role} and {@code bossMultiplier}
 *       are written only when the template or its stat override sets them.</li>
 *   <li>{@code damageTaken} prefers the {@code damageTakenPct} map and falls back
 *       to converting legacy {@code damageModifiers} multipliers
 *       ({@code pct = (multiplier - 1) * 100}).</li>
 *   <li>Behaviour booleans are emitted only for named flags that are set.</li>
 * </ul>
 */
public final class MobV2Writer {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private MobV2Writer() {}

    /**
     * The unmodifiable map keeps insertion order, so behaviour keys are emitted in the order
     * listed in behaviorNames. PROTOTYPE has no entry and is never written.
     */
    private static final Map<NpcBehavior, String> BEHAVIOR_NAMES = behaviorNames();
    /**
     * Maps legacy trigger names to v2 event names and is used only for lookups; both greet_prog
     * and all_greet_prog map to "greet".
     */
    private static final Map<String, String> TRIGGER_TO_EVENT = triggerToEvent();

    /** Write every NPC template in the area as a v2 {@code mobs} node keyed by
     *  its local slug ({@code AREA.local} stripped to {@code local}). */
    public static ObjectNode writeAll(Area area, List<String> roomIdPrefixes, String areaIdUpper) {
        ObjectNode mobsNode = ProtocolJson.mapper().createObjectNode();
        // For example, with areaIdUpper "FOREST" the slug "FOREST.wolf" becomes the key "wolf",
        // while "TOWN.guard" keeps its full slug because the case-sensitive prefix does not match.
        String keyPrefix = areaIdUpper + ".";
        for (NpcTemplate npc : area.npcTemplates.values()) {
            String key = npc.slug != null && npc.slug.startsWith(keyPrefix)
                    ? npc.slug.substring(keyPrefix.length())
                    : npc.slug;
            // ObjectNode.set replaces an existing key, so if two slugs reduce to the same key, the
            // template iterated later wins.
            mobsNode.set(key, writeMob(npc, key, roomIdPrefixes));
        }
        return mobsNode;
    }

    private static ObjectNode writeMob(NpcTemplate npc, String localKey, List<String> roomIdPrefixes) {
        ObjectNode node = ProtocolJson.mapper().createObjectNode();
        // Jackson keeps insertion order, so the output field order follows the order of these
        // calls; keywords is the one field that is always present.
        node.put("keywords", keywordsOrFallback(npc, localKey));
        // Descriptions are emitted only when at least one of the three fields is
        // actually set. Each field is written only when non-empty.
        writeDescription(node, npc);

        // A non-empty race string on the template wins over the override's enum, which is
        // converted to camelCase only in the fallback.
        String race = raceOrStatOverrideFallback(npc);
        if (race != null) node.put("race", race);

        if (npc.statOverride != null) {
            if (npc.statOverride.charClass != null)
                node.put("charClass", camelFromEnum(npc.statOverride.charClass));
            if (npc.statOverride.role != null)
                node.put("role", camelFromEnum(npc.statOverride.role));
            if (npc.statOverride.bossMultiplier != null)
                node.put("bossMultiplier", npc.statOverride.bossMultiplier.doubleValue());
        }

        // -1 marks an unset level; 0 and every other value are written.
        if (npc.level != -1) node.put("level", npc.level);

        writeDamageTaken(node, npc);
        writeBehaviors(node, npc);

        if (!npc.speaks.isEmpty()) node.set("speaks", writeLanguages(npc.speaks));
        if (!npc.speaking.isEmpty()) node.set("speaking", writeLanguages(npc.speaking));

        if (npc.patrolRoute != null) node.set("patrolRoute", writePatrolRoute(npc.patrolRoute, roomIdPrefixes));
        if (!npc.schedule.isEmpty()) node.set("schedule", writeSchedule(npc.schedule, roomIdPrefixes));

        writeAppearance(node, npc.appearance);

        if (npc.assetId != null) node.put("assetId", npc.assetId);
        if (npc.sheetAssetId != null) node.put("sheetAssetId", npc.sheetAssetId);
        if (npc.activitySheetAssetId != null) node.put("activitySheetAssetId", npc.activitySheetAssetId);
        if (npc.baseSheetAssetId != null) node.put("baseSheetAssetId", npc.baseSheetAssetId);
        if (npc.ratio != null) node.put("ratio", npc.ratio);
        if (npc.darkAssetId != null) node.put("darkAssetId", npc.darkAssetId);
        // An artVersion of 0 is treated as unset and omitted.
        if (npc.artVersion != 0) node.put("artVersion", npc.artVersion);
        // The map is copied entry by entry into a nested object, with keys and values written
        // verbatim.
        if (npc.activityAssets != null && !npc.activityAssets.isEmpty()) {
            ObjectNode assets = node.putObject("activityAssets");
            for (Map.Entry<String, String> e : npc.activityAssets.entrySet()) {
                assets.put(e.getKey(), e.getValue());
            }
        }

        if (!npc.luaHooks.isEmpty()) node.set("luaHooks", writeLuaHooks(npc.luaHooks));
        return node;
    }

    private static String keywordsOrFallback(NpcTemplate npc, String localKey) {
        // isBlank skips whitespace-only values, so keywords "  " falls through to shortDescr and
        // then to localKey. writeDescription uses isEmpty, so such a shortDescr can still appear
        // under description.short.
        if (npc.keywords != null && !npc.keywords.isBlank()) return npc.keywords;
        if (npc.shortDescr != null && !npc.shortDescr.isBlank()) return npc.shortDescr;
        return localKey;
    }

    private static String raceOrStatOverrideFallback(NpcTemplate npc) {
        // This uses isEmpty rather than isBlank, so a whitespace-only race string is written
        // unchanged.
        if (npc.race != null && !npc.race.isEmpty()) return npc.race;
        if (npc.statOverride != null && npc.statOverride.race != null) {
            return camelFromEnum(npc.statOverride.race);
        }
        return null;
    }

    // ─── description split ────────────────────────────────────────────────────

    /** Emits the v2 {@code description} block iff at least one of the three
     *  description fields carries content; only populated fields are emitted. */
    private static void writeDescription(ObjectNode node, NpcTemplate npc) {
        // The output names differ from the field names: shortDescr becomes "short", longDescr
        // becomes "room" and description becomes "long".
        boolean hasShort = npc.shortDescr != null && !npc.shortDescr.isEmpty();
        boolean hasRoom = npc.longDescr != null && !npc.longDescr.isEmpty();
        boolean hasLong = npc.description != null && !npc.description.isEmpty();
        if (!hasShort && !hasRoom && !hasLong) return;
        ObjectNode desc = node.putObject("description");
        if (hasShort) desc.put("short", npc.shortDescr);
        if (hasRoom) desc.put("room", npc.longDescr);
        if (hasLong) desc.put("long", npc.description);
    }

    // ─── pure-percentage damageTaken ──────────────────────────────────────────

    private static void writeDamageTaken(ObjectNode node, NpcTemplate npc) {
        // A non-empty percentage map replaces the legacy map entirely, so damageModifiers is
        // ignored even for damage types the percentage map does not list.
        if (!npc.damageTakenPct.isEmpty()) {
            ObjectNode dt = node.putObject("damageTaken");
            for (Map.Entry<DamageType, Integer> e : npc.damageTakenPct.entrySet()) {
                dt.put(camelFromEnum(e.getKey()), e.getValue());
            }
            return;
        }
        if (npc.damageModifiers.isEmpty()) return;
        // Legacy multiplier → percentage: multiplier = 1 + pct/100, rounded to the
        // nearest whole percent (e.g. 0.6667 becomes -33).
        ObjectNode dt = node.putObject("damageTaken");
        for (Map.Entry<DamageType, DamageModifier> e : npc.damageModifiers.entrySet()) {
            // Math.round returns a long and is cast to int. For example, 1.5 gives round(50.0) =
            // 50 and 0.25 gives round(-75.0) = -75.
            int pct = (int) Math.round((e.getValue().multiplier() - 1.0) * 100.0);
            dt.put(camelFromEnum(e.getKey()), pct);
        }
    }

    private static void writeBehaviors(ObjectNode node, NpcTemplate npc) {
        // The loop walks the table rather than the flag set, so output order follows the table and
        // flags with no table entry are skipped. Unset flags are omitted, never written as false.
        for (Map.Entry<NpcBehavior, String> e : BEHAVIOR_NAMES.entrySet()) {
            if (npc.behaviors.contains(e.getKey())) node.put(e.getValue(), true);
        }
    }

    private static ArrayNode writeLanguages(Set<Language> languages) {
        ArrayNode arr = ProtocolJson.mapper().createArrayNode();
        // Array order follows the iteration order of the given set.
        for (Language l : languages) arr.add(camelFromEnum(l));
        return arr;
    }

    private static ObjectNode writePatrolRoute(PatrolRoute route, List<String> roomIdPrefixes) {
        ObjectNode node = ProtocolJson.mapper().createObjectNode();
        ArrayNode waypoints = node.putArray("waypoints");
        for (String roomId : route.waypoints) {
            // Waypoint order is kept as is; each id is shortened against the same prefixes used
            // for schedule rooms.
            waypoints.add(RoomV2Writer.stripRoomRef(roomId, roomIdPrefixes));
        }
        // Only the reverse mode is written; any other mode is omitted.
        if (route.mode == PatrolRoute.Mode.REVERSE) node.put("mode", "reverse");
        return node;
    }

    private static ArrayNode writeSchedule(List<ActivityScheduleEntry> schedule, List<String> roomIdPrefixes) {
        ArrayNode arr = ProtocolJson.mapper().createArrayNode();
        for (ActivityScheduleEntry entry : schedule) {
            ObjectNode node = arr.addObject();
            // start and end are always written as given, with no range check here.
            node.put("start", entry.startHour);
            node.put("end", entry.endHour);
            // Both a null activity and NONE leave the activity key out.
            if (entry.activity != null && entry.activity != NpcActivity.NONE) {
                node.put("activity", camelFromEnum(entry.activity));
            }
            if (entry.roomId != null) {
                node.put("room", RoomV2Writer.stripRoomRef(entry.roomId, roomIdPrefixes));
            }
        }
        return arr;
    }

    // ─── appearance ───────────────────────────────────────────────────────────

    /** Emit the v2 {@code appearance} block iff the {@link MobAppearance} carries
     *  any populated value; a null or empty appearance collapses to nothing. Lists
     *  are emitted only when non-empty; scalar tags only when non-null/non-empty. */
    private static void writeAppearance(ObjectNode node, MobAppearance app) {
        // The appearance block is skipped when app is null or its isEmpty reports nothing to
        // write, so no empty object is emitted.
        if (app == null || app.isEmpty()) return;
        ObjectNode out = node.putObject("appearance");
        if (app.bodyPlan != null) out.put("bodyPlan", camelFromEnum(app.bodyPlan));
        if (app.material != null) out.put("material", camelFromEnum(app.material));
        if (!app.features.isEmpty()) {
            ArrayNode arr = out.putArray("features");
            for (AppearanceFeature f : app.features) arr.add(camelFromEnum(f));
        }
        if (!app.effects.isEmpty()) {
            ArrayNode arr = out.putArray("effects");
            for (VisualEffect e : app.effects) arr.add(camelFromEnum(e));
        }
        if (app.size != null) out.put("size", camelFromEnum(app.size));
        // Unlike the enum fields, the palette and texture strings are written verbatim without
        // case conversion.
        if (app.palette != null && !app.palette.isEmpty()) out.put("palette", app.palette);
        if (app.texture != null && !app.texture.isEmpty()) out.put("texture", app.texture);
    }

    private static ArrayNode writeLuaHooks(List<EntityScript> hooks) {
        ArrayNode arr = ProtocolJson.mapper().createArrayNode();
        for (EntityScript hook : hooks) {
            // The lookup uses the exact trigger string, so a trigger is mapped only if it matches
            // a table key character for character.
            String event = TRIGGER_TO_EVENT.get(hook.trigger);
            // Because unmapped hooks are skipped, the returned array can be empty even though
            // writeMob saw a non-empty hook list, and then luaHooks is written as [].
            if (event == null) continue; // unknown trigger → dropped on export
            ObjectNode node = arr.addObject();
            node.put("event", event);
            // A null argument or script becomes "", so every emitted hook always carries all three
            // keys.
            node.put("argument", hook.argument == null ? "" : hook.argument);
            node.put("script", hook.script == null ? "" : hook.script);
        }
        return arr;
    }

    private static <E extends Enum<E>> String camelFromEnum(E value) {
        // The name is split on underscores and then joined in camelCase. For example, STAY_AREA
        // gives "stay" + "Area" = "stayArea", and META_AGGR gives "metaAggr".
        String[] parts = value.name().split("_");
        StringBuilder sb = new StringBuilder(parts[0].toLowerCase(Locale.ROOT));
        for (int i = 1; i < parts.length; i++) {
            String p = parts[i].toLowerCase(Locale.ROOT);
            sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1));
        }
        return sb.toString();
    }

    // ─── name tables ──────────────────────────────────────────────────────────

    private static Map<NpcBehavior, String> behaviorNames() {
        // A LinkedHashMap preserves this listing order for writeBehaviors. Names are spelled out
        // here because camelFromEnum would render NOWANDER as "nowander", while the table gives
        // "noWander".
        Map<NpcBehavior, String> m = new java.util.LinkedHashMap<>();
        m.put(NpcBehavior.SENTINEL, "sentinel");
        m.put(NpcBehavior.SCAVENGER, "scavenger");
        m.put(NpcBehavior.AGGRESSIVE, "aggressive");
        m.put(NpcBehavior.STAY_AREA, "stayArea");
        m.put(NpcBehavior.WIMPY, "wimpy");
        m.put(NpcBehavior.PET, "pet");
        m.put(NpcBehavior.TRAIN, "train");
        m.put(NpcBehavior.PRACTICE, "practice");
        m.put(NpcBehavior.IMMORTAL, "immortal");
        m.put(NpcBehavior.DEADLY, "deadly");
        m.put(NpcBehavior.POLYSELF, "polyself");
        m.put(NpcBehavior.META_AGGR, "metaAggr");
        m.put(NpcBehavior.GUARDIAN, "guardian");
        m.put(NpcBehavior.RUNNING, "running");
        m.put(NpcBehavior.NOWANDER, "noWander");
        m.put(NpcBehavior.MOUNTABLE, "mountable");
        m.put(NpcBehavior.MOUNTED, "mounted");
        m.put(NpcBehavior.SCHOLAR, "scholar");
        m.put(NpcBehavior.SECRETIVE, "secretive");
        m.put(NpcBehavior.MOBINVIS, "mobInvis");
        m.put(NpcBehavior.NOASSIST, "noAssist");
        m.put(NpcBehavior.AUTONOMOUS, "autonomous");
        m.put(NpcBehavior.PACIFIST, "pacifist");
        m.put(NpcBehavior.NOATTACK, "noAttack");
        m.put(NpcBehavior.ANNOYING, "annoying");
        // The caller gets a read-only view, so the shared static table cannot be changed after
        // class load.
        return java.util.Collections.unmodifiableMap(m);
    }

    private static Map<String, String> triggerToEvent() {
        Map<String, String> m = new java.util.LinkedHashMap<>();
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
        // Map.copyOf returns an immutable map whose iteration order is unspecified, which does not
        // matter because the table is only read with get.
        return Map.copyOf(m);
    }
}
