/*
 * Turns an Area's rooms into a Jackson JSON object keyed by room vnum, and writes only the fields
 * that differ from their defaults. writeAll loops over the rooms and calls writeRoom, which hands
 * walls, tiles, flags, surface tags, exits and doors, spawns and lua hooks to helper methods.
 * Walls are written only when running RoomInflater.applyWalls on a probe room built from the
 * room's size, shape and exits does not reproduce the room's wall bits. Explicit walls are then
 * compacted into runs along each edge. Spawn directives are read in order, so E and G entries
 * attach to the most recent M entry, and values missing from the lookup tables are left out.
 */
package com.syvofen.gm.common.world;

import com.syvofen.gm.common.protocol.ProtocolJson;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntPredicate;

public final class RoomV2Writer {

    /**
     * Each flag set on a door exit becomes a "name": true field in the door object. IS_DOOR is not
     * listed here because it only decides whether a door object is written at all. Map.ofEntries
     * gives no fixed iteration order, so field order in the output is not fixed either.
     */
    private static final Map<String, ExitFlags> DOOR_FLAG_NAMES = Map.ofEntries(
            Map.entry("closed", ExitFlags.CLOSED),
            Map.entry("locked", ExitFlags.LOCKED),
            Map.entry("pickproof", ExitFlags.PICKPROOF),
            Map.entry("secret", ExitFlags.SECRET),
            Map.entry("hidden", ExitFlags.HIDDEN),
            Map.entry("bashproof", ExitFlags.BASHPROOF),
            Map.entry("bashed", ExitFlags.BASHED),
            Map.entry("spellProof", ExitFlags.SPELL_PROOF),
            Map.entry("keyConsumed", ExitFlags.KEY_CONSUMED),
            Map.entry("noNpcTravel", ExitFlags.NO_NPC_TRAVEL),
            Map.entry("noFlee", ExitFlags.NOFLEE),
            Map.entry("window", ExitFlags.WINDOW));

    /** v2 names of the room flags that are written out; flags not listed here are not serialized. */
    private static final Map<String, RoomFlag> ROOM_FLAG_NAMES = Map.ofEntries(
            Map.entry("dark", RoomFlag.DARK),
            Map.entry("death", RoomFlag.DEATH),
            Map.entry("noMob", RoomFlag.NO_MOB),
            Map.entry("indoors", RoomFlag.INDOORS),
            Map.entry("lawful", RoomFlag.LAWFUL),
            Map.entry("neutral", RoomFlag.NEUTRAL),
            Map.entry("chaotic", RoomFlag.CHAOTIC),
            Map.entry("noMagic", RoomFlag.NO_MAGIC),
            Map.entry("tunnel", RoomFlag.TUNNEL),
            Map.entry("private", RoomFlag.PRIVATE),
            Map.entry("safe", RoomFlag.SAFE),
            Map.entry("solitary", RoomFlag.SOLITARY),
            Map.entry("petShop", RoomFlag.PET_SHOP),
            Map.entry("noRecall", RoomFlag.NO_RECALL),
            Map.entry("donation", RoomFlag.DONATION),
            Map.entry("noDropAll", RoomFlag.NO_DROP_ALL),
            Map.entry("silence", RoomFlag.SILENCE),
            Map.entry("nodrop", RoomFlag.NODROP),
            Map.entry("clanStoreRoom", RoomFlag.CLANSTOREROOM),
            Map.entry("noSummon", RoomFlag.NO_SUMMON),
            Map.entry("noAstral", RoomFlag.NO_ASTRAL),
            Map.entry("teleport", RoomFlag.TELEPORT),
            Map.entry("teleShowDesc", RoomFlag.TELESHOWDESC),
            Map.entry("noFloor", RoomFlag.NOFLOOR),
            Map.entry("noSupplicate", RoomFlag.NOSUPPLICATE),
            Map.entry("arena", RoomFlag.ARENA),
            Map.entry("noMissile", RoomFlag.NOMISSILE));

    /**
     * Only these two sector names are renamed. Any other sector string passes through v2SectorName
     * unchanged.
     */
    private static final Map<String, String> SECTOR_TERRAIN_TO_NAME =
            Map.of("water_swim", "waterSwim", "water_noswim", "waterNoswim");

    /**
     * Surfaces missing from this map are skipped by writeSurfaceTags.
     */
    private static final Map<Surface, String> SURFACE_NAMES = Map.of(
            Surface.FLOOR, "floor", Surface.CEILING, "ceiling",
            Surface.WALL_NORTH, "wallNorth", Surface.WALL_SOUTH, "wallSouth",
            Surface.WALL_EAST, "wallEast", Surface.WALL_WEST, "wallWest");

    /**
     * A hook whose trigger is not a key here is dropped by writeLuaHooks. Both greet_prog and
     * all_greet_prog map to "greet", so the difference between them is lost in the output.
     */
    private static final Map<String, String> TRIGGER_TO_EVENT = Map.ofEntries(
            Map.entry("greet_prog", "greet"),
            Map.entry("all_greet_prog", "greet"),
            Map.entry("speech_prog", "speech"),
            Map.entry("rand_prog", "rand"),
            Map.entry("fight_prog", "fight"),
            Map.entry("hitprcnt_prog", "hitPct"),
            Map.entry("give_prog", "give"),
            Map.entry("entry_prog", "entry"),
            Map.entry("exit_prog", "exit"),
            Map.entry("death_prog", "death"),
            Map.entry("use_prog", "objUse"),
            Map.entry("inspect_prog", "objInspect"),
            Map.entry("quest_offer_prog", "questOffer"),
            Map.entry("quest_turnin_prog", "questTurnIn"));

    private static final Map<LegacyWearLoc, String> LEGACY_WEAR_LOC_TO_SLOT = buildWearLocMap();

    /**
     * Direction codes 0 to 9 for D spawn directives. Any other code makes get return null, and
     * that null is what gets written as the door value.
     */
    private static final Map<Integer, String> DOOR_DIRECTION_NAMES = Map.ofEntries(
            Map.entry(0, "north"),
            Map.entry(1, "east"),
            Map.entry(2, "south"),
            Map.entry(3, "west"),
            Map.entry(4, "up"),
            Map.entry(5, "down"),
            Map.entry(6, "northeast"),
            Map.entry(7, "northwest"),
            Map.entry(8, "southeast"),
            Map.entry(9, "southwest"));

    /**
     * Door state codes 0 to 2 for D directives. Any other code likewise writes a null state.
     */
    private static final Map<Integer, String> DOOR_STATE_NAMES = Map.of(
            0, "open", 1, "closed", 2, "locked");

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private RoomV2Writer() {
    }

    /**
     * Serialize every room in {@code area} under its vnum key, with room ids stripped of
     * the given area prefixes.
     */
    public static ObjectNode writeAll(Area area, List<String> roomIdPrefixes, String areaIdUpper) {
        // Rooms are keyed by their stripped id, so "FOO.3001" with prefix "FOO" becomes key
        // "3001". If two rooms strip to the same key, the later one replaces the earlier.
        ObjectNode roomsNode = ProtocolJson.mapper().createObjectNode();
        for (Room room : area.rooms.values()) {
            String vnum = stripRoomRef(room.id, roomIdPrefixes);
            roomsNode.set(vnum, writeRoom(room, area.scale, roomIdPrefixes, areaIdUpper));
        }
        return roomsNode;
    }

    /**
     * Defaults are left out so the output stays small. With area scale 10, a width of 10 is
     * omitted and a width of 12 is written as "width": 12. Sector "inside", restBonus 1.0, shaped
     * false and clientCache true are also omitted.
     */
    private static ObjectNode writeRoom(Room room, int areaScale, List<String> roomIdPrefixes, String areaIdUpper) {
        ObjectNode node = ProtocolJson.mapper().createObjectNode();
        node.put("name", room.name);
        if (room.description != null && !room.description.isEmpty()) {
            node.put("description", room.description);
        }
        String sectorName = v2SectorName(room.sector);
        if (sectorName != null && !sectorName.equals("inside")) {
            node.put("sector", sectorName);
        }
        if (room.width != areaScale) {
            node.put("width", room.width);
        }
        if (room.length != areaScale) {
            node.put("length", room.length);
        }
        ArrayNode walls = wallsFieldOrNull(room);
        if (walls != null) {
            node.set("walls", walls);
        }
        ObjectNode tiles = tilesFieldOrNull(room);
        if (tiles != null) {
            node.set("tiles", tiles);
        }
        // Flags are written as top-level boolean fields on the room object, not as a nested list.
        writeRoomFlags(node, room);
        if (!room.ambientSents.isEmpty()) {
            ArrayNode arr = node.putArray("ambientSents");
            for (String line : room.ambientSents) {
                arr.add(line);
            }
        }
        if (room.surface != null) {
            // The surface object is converted with Jackson's default bean mapping.
            node.set("surface", ProtocolJson.mapper().valueToTree(room.surface));
        }
        writeSurfaceTags(node, room);
        if (!room.exits.isEmpty()) {
            ArrayNode arr = node.putArray("exits");
            for (Exit exit : room.exits) {
                arr.add(writeExit(exit, roomIdPrefixes, areaIdUpper));
            }
        }
        // Legacy resets are written under the "spawns" key.
        if (!room.resets.isEmpty()) {
            node.set("spawns", writeSpawns(room.resets, areaIdUpper));
        }
        if (!room.extraDescriptions.isEmpty()) {
            ArrayNode arr = node.putArray("extraDescriptions");
            for (ExtraDescription ed : room.extraDescriptions) {
                ObjectNode edNode = arr.addObject();
                edNode.put("keyword", ed.keyword);
                edNode.put("text", ed.text);
            }
        }
        if (!room.luaHooks.isEmpty()) {
            node.set("luaHooks", writeLuaHooks(room.luaHooks));
        }
        if (room.restBonus != 1.0) {
            node.put("restBonus", room.restBonus);
        }
        if (room.pickColor != null) {
            node.put("pickColor", room.pickColor);
        }
        if (room.skyboxAssetId != null) {
            node.put("skyboxAssetId", room.skyboxAssetId);
        }
        if (room.skyRotationDeg != null) {
            node.put("skyRotationDeg", room.skyRotationDeg);
        }
        if (room.skyYShift != null) {
            node.put("skyYShift", room.skyYShift);
        }
        if (room.shaped) {
            node.put("shaped", true);
        }
        if (!room.clientCache) {
            node.put("clientCache", false);
        }
        return node;
    }

    /**
     * For example, "water_swim" becomes "waterSwim", and "forest" is returned as is. A null sector
     * leads writeRoom to omit the field.
     */
    private static String v2SectorName(String sector) {
        if (sector == null) {
            return null;
        }
        String mapped = SECTOR_TERRAIN_TO_NAME.get(sector);
        return mapped != null ? mapped : sector;
    }

    /**
     * Only flags that are present are written. Absent flags produce no false field.
     */
    private static void writeRoomFlags(ObjectNode node, Room room) {
        for (var entry : ROOM_FLAG_NAMES.entrySet()) {
            if (room.roomFlags.contains(entry.getValue())) {
                node.put(entry.getKey(), true);
            }
        }
    }

    /**
     * A null or empty tag map writes nothing. A non-empty map whose surfaces are all unmapped
     * still writes an empty surfaceTags object.
     */
    private static void writeSurfaceTags(ObjectNode node, Room room) {
        if (room.surfaceTags == null || room.surfaceTags.isEmpty()) {
            return;
        }
        ObjectNode tagsNode = node.putObject("surfaceTags");
        for (var entry : room.surfaceTags.entrySet()) {
            String surfaceName = SURFACE_NAMES.get(entry.getKey());
            if (surfaceName != null) {
                tagsNode.put(surfaceName, entry.getValue());
            }
        }
    }

    /**
     * True when {@link RoomInflater#applyWalls} reproduces {@code room}'s walls from its bare exits
     * alone, so the {@code walls} field is omitted.
     */
    public static boolean wallsOmittable(Room room) {
        // Shares wallsFieldOrNull with writeRoom, so this answer always matches whether a walls
        // field is written.
        return wallsFieldOrNull(room) == null;
    }

    /**
     * Number of wall segments {@link #writeRoom} would emit for {@code room} — {@code 0}
     * when the field is omitted ({@link #wallsOmittable}).
     */
    public static int explicitWallSegmentCount(Room room) {
        // Counts runs, not wall tiles. A fully walled 3-wide north edge is one segment.
        ArrayNode walls = wallsFieldOrNull(room);
        return walls == null ? 0 : walls.size();
    }

    /** The room's explicit walls as compacted segment runs, or {@code null} when the implicit walls
     *  already reproduce them — see {@link #wallsOmittable}. */
    private static ArrayNode wallsFieldOrNull(Room room) {
        // The probe has the room's size and shape, plus copies of the exits holding only side,
        // offset and door. These are the inputs the implicit-wall comparison relies on, and
        // copying means applyWalls never touches the real room's exits.
        Room probe = new Room();
        probe.resize(room.width, room.length);
        probe.shaped = room.shaped;
        for (Exit e : room.exits) {
            Exit copy = new Exit();
            copy.side = e.side;
            copy.offset = e.offset;
            copy.door = e.door;
            probe.exits.add(copy);
        }
        RoomInflater.applyWalls(probe);
        // A match means a reader can rebuild these walls from the exits, so the field is dropped.
        if (wallsMatch(probe, room)) {
            return null;
        }
        return compactWalls(room);
    }

    /**
     * Loops over a's dimensions, which equal b's because the probe was resized from the same room.
     * Any single differing wall bit on any tile makes the walls explicit.
     */
    private static boolean wallsMatch(Room a, Room b) {
        for (int x = 0; x < a.width; x++) {
            for (int y = 0; y < a.length; y++) {
                Tile ta = a.tile(x, y);
                Tile tb = b.tile(x, y);
                if (ta.wallNorth != tb.wallNorth || ta.wallEast != tb.wallEast
                        || ta.wallSouth != tb.wallSouth || ta.wallWest != tb.wallWest) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Compact a room's perimeter walls into v2 segment runs: one {@code {side, from, to}} per
     * maximal contiguous run of set walls along each edge (north = top row {@code y=length-1} by {@code x};
     * south = bottom row {@code y=0}; east = right col {@code x=width-1} by {@code y}; west = left col
     * {@code x=0}).
     */
    private static ArrayNode compactWalls(Room room) {
        // Only perimeter edges are read. Edges are always emitted in north, south, east, west
        // order, so segment order is stable.
        ArrayNode arr = ProtocolJson.mapper().createArrayNode();
        int lastX = room.width - 1;
        int lastY = room.length - 1;
        addRuns(arr, "north", room.width, x -> room.tile(x, lastY).wallNorth);
        addRuns(arr, "south", room.width, x -> room.tile(x, 0).wallSouth);
        addRuns(arr, "east", room.length, y -> room.tile(lastX, y).wallEast);
        addRuns(arr, "west", room.length, y -> room.tile(0, y).wallWest);
        return arr;
    }

    /**
     * Example: with count 5 and walls present at 0, 1 and 3, the output is {from 0, to 1} and
     * {from 3, to 3}. A count of 0 emits nothing.
     */
    private static void addRuns(ArrayNode arr, String side, int count, IntPredicate present) {
        int i = 0;
        while (i < count) {
            if (!present.test(i)) {
                i++;
                continue;
            }
            int from = i;
            while (i < count && present.test(i)) {
                i++;
            }
            // [from, i) is one maximal run. Segments are inclusive on both ends, so a
            // single-tile run maps to {side, n, n} and i is now one past the run.
            ObjectNode seg = arr.addObject();
            seg.put("side", side);
            seg.put("from", from);
            seg.put("to", i - 1);
        }
    }

    /**
     * Keys are "x,y" strings. A tile at (2,3) with only blockMove set gives "2,3": {"blockMove":
     * true}. The object is created lazily, so a room with no such tiles returns null and the field
     * is omitted.
     */
    private static ObjectNode tilesFieldOrNull(Room room) {
        ObjectNode tilesNode = null;
        for (int x = 0; x < room.width; x++) {
            for (int y = 0; y < room.length; y++) {
                Tile t = room.tile(x, y);
                if (t.blockMove || !t.flags.isEmpty()) {
                    if (tilesNode == null) {
                        tilesNode = ProtocolJson.mapper().createObjectNode();
                    }
                    ObjectNode attrs = tilesNode.putObject(x + "," + y);
                    if (t.blockMove) {
                        attrs.put("blockMove", true);
                    }
                    if (!t.flags.isEmpty()) {
                        ArrayNode flagsArr = attrs.putArray("flags");
                        for (String flag : t.flags) {
                            flagsArr.add(flag);
                        }
                    }
                }
            }
        }
        return tilesNode;
    }

    /**
     * Side and traversal values are enum names in lower case, for example NORTH becomes "north".
     * The target id is stripped with the same prefixes as room keys, so the reference matches
     * writeAll's keys.
     */
    private static ObjectNode writeExit(Exit exit, List<String> roomIdPrefixes, String areaIdUpper) {
        ObjectNode node = ProtocolJson.mapper().createObjectNode();
        node.put("side", exit.side.name().toLowerCase(Locale.ROOT));
        node.put("to", stripRoomRef(exit.toRoomId, roomIdPrefixes));
        if (exit.offset != 0) {
            node.put("offset", exit.offset);
        }
        if (exit.description != null) {
            node.put("description", exit.description);
        }
        if (!exit.traversal.isEmpty()) {
            ArrayNode arr = node.putArray("traversal");
            for (Traversal t : exit.traversal) {
                arr.add(t.name().toLowerCase(Locale.ROOT));
            }
        }
        if (exit.doorFlags.contains(ExitFlags.IS_DOOR)) {
            node.set("door", writeDoor(exit, areaIdUpper));
        }
        return node;
    }

    /**
     * A null or blank keyword is written as "door". The key reference loses its own-area prefix.
     * Hinge values other than LEFT or RIGHT, and a width or height of 0, are omitted.
     */
    private static ObjectNode writeDoor(Exit exit, String areaIdUpper) {
        ObjectNode node = ProtocolJson.mapper().createObjectNode();
        for (var entry : DOOR_FLAG_NAMES.entrySet()) {
            if (exit.doorFlags.contains(entry.getValue())) {
                node.put(entry.getKey(), true);
            }
        }
        node.put("keyword", exit.keyword != null && !exit.keyword.isBlank() ? exit.keyword : "door");
        if (exit.keySlug != null) {
            node.put("key", stripTemplateRef(exit.keySlug, areaIdUpper));
        }
        if (exit.swing == DoorHinge.LEFT) {
            node.put("hinge", "left");
        } else if (exit.swing == DoorHinge.RIGHT) {
            node.put("hinge", "right");
        }
        if (exit.doorWidth != 0) {
            node.put("width", exit.doorWidth);
        }
        if (exit.doorHeight != 0) {
            node.put("height", exit.doorHeight);
        }
        return node;
    }

    /**
     * Reads directives in order. M opens a new mob entry after finalizing the previous one. E and
     * G fill that mob's equip and give buffers. O, P and D add standalone entries in sequence. Mob
     * nodes are added to the array right away, so their position in the array matches their
     * directive order. Null or unknown commands are skipped.
     */
    private static ArrayNode writeSpawns(List<SpawnDirective> resets, String areaIdUpper) {
        ArrayNode arr = ProtocolJson.mapper().createArrayNode();
        ObjectNode currentMob = null;
        ArrayNode currentEquip = null;
        ArrayNode currentGive = null;

        for (SpawnDirective d : resets) {
            if (d.command == null) {
                continue;
            }
            switch (d.command) {
                case "M" -> {
                    finalizeMobEntry(currentMob, currentEquip, currentGive);
                    currentMob = arr.addObject();
                    currentMob.put("mob", stripTemplateRef(d.mobSlug, areaIdUpper));
                    // A limit of 1, or any negative limit, counts as the default and is left out.
                    if (d.limit >= 0 && d.limit != 1) {
                        currentMob.put("limit", d.limit);
                    }
                    currentEquip = ProtocolJson.mapper().createArrayNode();
                    currentGive = ProtocolJson.mapper().createArrayNode();
                }
                case "E" -> writeEquip(d, currentEquip, currentGive, areaIdUpper);
                case "G" -> {
                    // A G directive that comes before any M directive has no mob to attach to and
                    // is dropped.
                    if (currentGive != null) {
                        currentGive.add(stripTemplateRef(d.objSlug, areaIdUpper));
                    }
                }
                case "O" -> {
                    ObjectNode load = arr.addObject();
                    load.put("item", stripTemplateRef(d.objSlug, areaIdUpper));
                    if (d.limit >= 0 && d.limit != 1) {
                        load.put("limit", d.limit);
                    }
                }
                case "P" -> {
                    ObjectNode put = arr.addObject();
                    put.put("item", stripTemplateRef(d.objSlug, areaIdUpper));
                    put.put("into", stripTemplateRef(d.containerSlug, areaIdUpper));
                }
                case "D" -> {
                    ObjectNode doorSpawn = arr.addObject();
                    doorSpawn.put("door", DOOR_DIRECTION_NAMES.get(d.doorDir));
                    doorSpawn.put("state", DOOR_STATE_NAMES.get(d.doorState));
                }
                default -> {
                }
            }
        }

        // Needed for the last mob, whose equip and give buffers would otherwise never be attached.
        finalizeMobEntry(currentMob, currentEquip, currentGive);
        return arr;
    }

    /**
     * An unknown wear code, or a location mapped to null, sends the item to the give list instead.
     * For example, LIGHT gives slot "hold", while EARS ends up in give. With no current mob, both
     * buffers are null and nothing is written.
     */
    private static void writeEquip(SpawnDirective d, ArrayNode currentEquip, ArrayNode currentGive, String areaIdUpper) {
        LegacyWearLoc loc = LegacyWearLoc.fromCode(d.wearLoc);
        String slot = loc == null ? null : LEGACY_WEAR_LOC_TO_SLOT.get(loc);
        if (slot != null && currentEquip != null) {
            ObjectNode eq = currentEquip.addObject();
            eq.put("item", stripTemplateRef(d.objSlug, areaIdUpper));
            eq.put("slot", slot);
        } else if (currentGive != null) {
            currentGive.add(stripTemplateRef(d.objSlug, areaIdUpper));
        }
    }

    /**
     * Empty buffers are never attached, so a mob with no items has only its mob and limit fields.
     */
    private static void finalizeMobEntry(ObjectNode mobNode, ArrayNode equip, ArrayNode give) {
        if (mobNode == null) {
            return;
        }
        if (equip != null && !equip.isEmpty()) {
            mobNode.set("equip", equip);
        }
        if (give != null && !give.isEmpty()) {
            mobNode.set("give", give);
        }
    }

    /**
     * A null argument or script is written as an empty string, so both fields are always present
     * on each hook.
     */
    private static ArrayNode writeLuaHooks(List<EntityScript> hooks) {
        ArrayNode arr = ProtocolJson.mapper().createArrayNode();
        for (EntityScript hook : hooks) {
            String event = TRIGGER_TO_EVENT.get(hook.trigger);
            if (event == null) {
                continue;
            }
            ObjectNode node = arr.addObject();
            node.put("event", event);
            node.put("argument", hook.argument == null ? "" : hook.argument);
            node.put("script", hook.script == null ? "" : hook.script);
        }
        return arr;
    }

    /**
     * Prefixes are tried in list order and the first match wins. For example, with prefixes ["A",
     * "AB"], ref "AB.10" skips "A." and strips "AB." to give "10". Refs with no matching prefix,
     * such as another area's rooms, keep their prefix.
     */
    static String stripRoomRef(String ref, List<String> roomIdPrefixes) {
        if (ref == null) {
            return null;
        }
        for (String areaId : roomIdPrefixes) {
            String prefix = areaId + ".";
            if (ref.startsWith(prefix)) {
                return ref.substring(prefix.length());
            }
        }
        return ref;
    }

    /**
     * Strips only the one area prefix. With areaIdUpper "ZONE", "ZONE.guard" becomes "guard", and
     * refs from other areas are returned unchanged.
     */
    static String stripTemplateRef(String ref, String areaIdUpper) {
        String prefix = areaIdUpper + ".";
        return ref != null && ref.startsWith(prefix) ? ref.substring(prefix.length()) : ref;
    }

    /**
     * EnumMap allows null values. FLOAT, EARS and EYES map to null, which get treats the same as a
     * missing entry, so writeEquip sends those items to give. LIGHT and HOLD share the slot
     * "hold".
     */
    private static Map<LegacyWearLoc, String> buildWearLocMap() {
        Map<LegacyWearLoc, String> m = new EnumMap<>(LegacyWearLoc.class);
        m.put(LegacyWearLoc.LIGHT, "hold");
        m.put(LegacyWearLoc.FINGER_L, "finger1");
        m.put(LegacyWearLoc.FINGER_R, "finger2");
        m.put(LegacyWearLoc.NECK_1, "neck1");
        m.put(LegacyWearLoc.NECK_2, "neck2");
        m.put(LegacyWearLoc.BODY, "body");
        m.put(LegacyWearLoc.HEAD, "head");
        m.put(LegacyWearLoc.LEGS, "legs");
        m.put(LegacyWearLoc.FEET, "feet");
        m.put(LegacyWearLoc.HANDS, "hands");
        m.put(LegacyWearLoc.ARMS, "arms");
        m.put(LegacyWearLoc.SHIELD, "shield");
        m.put(LegacyWearLoc.ABOUT, "about");
        m.put(LegacyWearLoc.WAIST, "waist");
        m.put(LegacyWearLoc.WRIST_L, "wrist1");
        m.put(LegacyWearLoc.WRIST_R, "wrist2");
        m.put(LegacyWearLoc.WIELD, "wield");
        m.put(LegacyWearLoc.HOLD, "hold");
        m.put(LegacyWearLoc.FLOAT, null);
        m.put(LegacyWearLoc.EARS, null);
        m.put(LegacyWearLoc.EYES, null);
        return m;
    }
}
