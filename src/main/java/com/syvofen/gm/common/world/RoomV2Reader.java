/*
 * Turns a v2 JSON object of rooms, keyed by each room's short id, into Room objects and registers
 * each one in the given Area. read drives one pass per room: scalar fields first, then exits,
 * walls, sparse tiles, flags, surfaces, extra descriptions, script hooks and spawn directives,
 * using the constant tables to map v2 names onto runtime enums, trigger keys and numeric codes.
 * The tile grid is sized before any wall or tile step, and the corridor check runs on the finished
 * walls. Bad input mostly surfaces as IllegalArgumentException, and rooms read before the failing
 * one stay registered in the area.
 */
package com.syvofen.gm.common.world;

import com.syvofen.gm.common.protocol.ProtocolJson;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Reads the v2 nested JSON {@code rooms} object into the {@link Room} runtime model and adds
 * each room to its {@link Area}.
 */
public final class RoomV2Reader {

    /**
     * Holds only static methods, so no instances are made.
     */
    private RoomV2Reader() {}

    /**
     * Each field of roomsNode is one room: the key is its short id and the value its JSON object;
     * area.scale supplies default sizes and area.rooms receives the results.
     */
    public static void read(JsonNode roomsNode, Area area) {
        // Null, missing, JSON null and empty objects all add nothing; a scalar node also counts as
        // empty, since Jackson reports size zero for it.
        if (isAbsentOrEmpty(roomsNode)) return;
        // Room ids are prefixed with the lower-case area id, template refs with the upper-case one.
        String areaVnumLower = areaVnumLower(area);
        // Example: an area id "keep" gives "KEEP" for template refs and "keep" for room ids.
        String areaVnumUpper = areaVnumLower.toUpperCase(Locale.ROOT);

        // Rooms are built in the order the fields appear in the JSON object.
        Iterator<Map.Entry<String, JsonNode>> it = roomsNode.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> entry = it.next();
            String vnum = entry.getKey();
            JsonNode room = entry.getValue();

            Room r = new Room();
            // Example: area id "keep" and key "hall" give the id "keep.hall", which is also the
            // key in area.rooms.
            r.id = areaVnumLower + "." + vnum;
            // The name must be a non-blank string, or the load fails with a message naming this
            // room's key.
            r.name = requireText(room, "name", vnum);
            // A missing or null description becomes the empty string.
            r.description = room.path("description").asText("");

            // Unknown sector names fall back to "inside"; the v2 water names are translated to
            // their runtime spelling, every other name passes through unchanged.
            String rawSector = room.path("sector").asText("inside");
            // A missing sector reads as "inside", and so does a name outside the accepted set,
            // such as "swamp"; names are case-sensitive, so "Forest" also becomes "inside".
            if (!SECTOR_NAMES.contains(rawSector)) rawSector = "inside";
            // Example: "waterSwim" becomes "water_swim" while "forest" stays "forest".
            r.sector = SECTOR_TERRAIN.getOrDefault(rawSector, rawSector);
            // The enum is derived from the already translated name, so it matches r.sector.
            r.sectorType = Sector.fromName(r.sector);
            // A missing width or length falls back to the area's scale, giving a square room of
            // that size when both are absent.
            int w = room.path("width").asInt(area.scale);
            int l = room.path("length").asInt(area.scale);
            // Must run before the wall and tile steps, which address tiles through r.width,
            // r.length and r.tile.
            r.resize(w, l);
            // Absent flags default to not shaped and to client caching on.
            r.shaped = room.path("shaped").asBoolean(false);
            r.clientCache = room.path("clientCache").asBoolean(true);

            // ---- exits --------------------------------
            readExits(room.path("exits"), r, areaVnumLower, areaVnumUpper, vnum);

            // ---- walls --------------------------------
            // An explicit segment list wins; otherwise walls are inferred from the room's tiles.
            if (room.has("walls")) {
                // Presence of the key alone selects this branch, so an empty walls array gives a
                // room with no walls rather than inferred ones.
                applyExplicitWalls(r, room.path("walls"));
            } else {
                RoomInflater.applyWalls(r);
            }
            // Runs after either wall branch, on the final wall layout.
            r.diagonalCorridor = RoomShape.isDiagonalCorridor(r);

            // Sparse per-cell tiles keyed by "x,y" coordinate strings.
            if (room.has("tiles")) {
                // Runs after walls and only touches blockMove and flags, so wall settings are left
                // as they were.
                applySparseTiles(r, room.path("tiles"));
            }

            // ---- room flags, ambientSents --------------
            readRoomFlags(room, r);
            // Flags come from boolean keys directly on the room object, not from a nested object.
            readAmbientSents(room.path("ambientSents"), r);

            // ---- surface material ----------------------
            readSurface(room, r);

            // ---- extra descriptions --------------------
            readExtraDescriptions(room.path("extraDescriptions"), r);

            // ---- luaHooks ------------------------------
            readLuaHooks(room.path("luaHooks"), r, vnum);

            // A missing rest bonus reads as 1.0.
            r.restBonus = room.path("restBonus").asDouble(1.0);
            // Null when absent or when the value is not a string.
            r.pickColor = optionalText(room, "pickColor");

            // Per-room skybox reference, null when absent.
            r.skyboxAssetId = optionalText(room, "skyboxAssetId");
            // Optional skybox overrides; the room's defaults stay when absent.
            if (room.hasNonNull("skyRotationDeg")) r.skyRotationDeg = (float) room.path("skyRotationDeg").asDouble();
            // Both overrides are read as doubles and narrowed to float.
            if (room.hasNonNull("skyYShift")) r.skyYShift = (float) room.path("skyYShift").asDouble();

            // ---- spawns ---------------------------------
            readSpawns(room.path("spawns"), r, areaVnumUpper, vnum);

            // The room is registered only after every step above succeeded, so a failing room is
            // never added.
            area.rooms.put(r.id, r);
        }
    }

    /**
     * Applies explicit wall segments ({@code side}/{@code from}/{@code to}) along the room's
     * outer edges; {@code from} and {@code to} are inclusive absolute coordinates.
     */
    private static void applyExplicitWalls(Room r, JsonNode wallsArr) {
        // Example: width 5 and length 4 put east-edge tiles at x 4 and north-edge tiles at y 3;
        // south and west edges sit at 0.
        int maxX = r.width - 1, maxY = r.length - 1;
        for (JsonNode seg : wallsArr) {
            // The side name is case-insensitive; a missing or unknown name makes valueOf throw.
            Direction side = Direction.valueOf(seg.path("side").asText().toUpperCase(Locale.ROOT));
            // Both bounds default to 0 and are inclusive, so from 1 to 3 marks three tiles, while
            // from greater than to marks none.
            int a = seg.path("from").asInt(0);
            int b = seg.path("to").asInt(0);
            switch (side) {
                // North is the y = maxY edge and south the y = 0 edge, so y grows northward.
                case NORTH -> { for (int x = a; x <= b; x++) r.tile(x, maxY).setWall(Direction.NORTH, true); }
                case SOUTH -> { for (int x = a; x <= b; x++) r.tile(x, 0).setWall(Direction.SOUTH, true); }
                case EAST  -> { for (int y = a; y <= b; y++) r.tile(maxX, y).setWall(Direction.EAST, true); }
                case WEST  -> { for (int y = a; y <= b; y++) r.tile(0, y).setWall(Direction.WEST, true); }
                // Reached by any non-cardinal Direction constant.
                default -> throw new IllegalArgumentException("wall segment side must be a cardinal direction, got " + side);
            }
        }
    }

    /** Sets {@code blockMove} and adds the flags of each tile listed under an {@code "x,y"} key. */
    private static void applySparseTiles(Room r, JsonNode tilesNode) {
        Iterator<Map.Entry<String, JsonNode>> it = tilesNode.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> entry = it.next();
            // Example: the key "2, 3" gives x 2 and y 3 after trimming; a key without a comma or
            // with non-numeric parts throws.
            String[] coords = entry.getKey().split(",");
            int x = Integer.parseInt(coords[0].trim());
            int y = Integer.parseInt(coords[1].trim());
            Tile tile = r.tile(x, y);
            JsonNode attrs = entry.getValue();
            // A listed tile without blockMove gets false, replacing any earlier value.
            tile.blockMove = attrs.path("blockMove").asBoolean(false);
            for (JsonNode flag : attrs.path("flags")) {
                // Each flag entry is added as its text form.
                tile.flags.add(flag.asText());
            }
        }
    }

    // =========================================================================
    // Cross-section tables / helpers
    // =========================================================================

    /** Sector names accepted by the v2 format; anything else is read as {@code "inside"}. */
    private static final Set<String> SECTOR_NAMES = Set.of(
            "inside", "city", "field", "forest", "hills", "mountain",
            "waterSwim", "waterNoswim", "underwater", "air", "desert", "oceanfloor", "underground");

    /** v2 sector names whose runtime name differs; all others are used as-is. */
    private static final Map<String, String> SECTOR_TERRAIN = Map.of(
            "waterSwim", "water_swim",
            "waterNoswim", "water_noswim");

    /** v2 boolean room-flag keys -> {@link RoomFlag}. Keys not present in a room are simply not set. */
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

    /** {@code surfaceTags} keys -> {@link Surface}; {@link #readSurface} rejects any other key. */
    private static final Map<String, Surface> SURFACE_NAMES = Map.of(
            "floor", Surface.FLOOR,
            "ceiling", Surface.CEILING,
            "wallNorth", Surface.WALL_NORTH,
            "wallSouth", Surface.WALL_SOUTH,
            "wallEast", Surface.WALL_EAST,
            "wallWest", Surface.WALL_WEST);

    /** {@code luaHooks.event} -> script trigger key. */
    private static final Map<String, String> EVENT_TO_TRIGGER = Map.ofEntries(
            Map.entry("greet", "greet_prog"),
            Map.entry("speech", "speech_prog"),
            Map.entry("rand", "rand_prog"),
            Map.entry("fight", "fight_prog"),
            Map.entry("hitPct", "hitprcnt_prog"),
            Map.entry("give", "give_prog"),
            Map.entry("entry", "entry_prog"),
            Map.entry("exit", "exit_prog"),
            Map.entry("death", "death_prog"),
            Map.entry("objUse", "use_prog"),
            Map.entry("objInspect", "inspect_prog"),
            Map.entry("questOffer", "quest_offer_prog"),
            Map.entry("questTurnIn", "quest_turnin_prog"));

    /** v2 equipment slot names -> {@link LegacyWearLoc}; an unknown slot fails the load. */
    private static final Map<String, LegacyWearLoc> EQUIP_SLOT_NAMES = Map.ofEntries(
            Map.entry("head", LegacyWearLoc.HEAD),
            Map.entry("neck1", LegacyWearLoc.NECK_1),
            Map.entry("neck2", LegacyWearLoc.NECK_2),
            Map.entry("body", LegacyWearLoc.BODY),
            Map.entry("about", LegacyWearLoc.ABOUT),
            Map.entry("arms", LegacyWearLoc.ARMS),
            Map.entry("hands", LegacyWearLoc.HANDS),
            Map.entry("wrist1", LegacyWearLoc.WRIST_L),
            Map.entry("wrist2", LegacyWearLoc.WRIST_R),
            Map.entry("finger1", LegacyWearLoc.FINGER_L),
            Map.entry("finger2", LegacyWearLoc.FINGER_R),
            Map.entry("waist", LegacyWearLoc.WAIST),
            Map.entry("legs", LegacyWearLoc.LEGS),
            Map.entry("feet", LegacyWearLoc.FEET),
            Map.entry("shield", LegacyWearLoc.SHIELD),
            Map.entry("wield", LegacyWearLoc.WIELD),
            Map.entry("hold", LegacyWearLoc.HOLD));

    /** v2 door-spawn direction name -> numeric direction code. */
    private static final Map<String, Integer> DOOR_DIRECTION_CODES = Map.ofEntries(
            Map.entry("north", 0),
            Map.entry("east", 1),
            Map.entry("south", 2),
            Map.entry("west", 3),
            Map.entry("up", 4),
            Map.entry("down", 5),
            Map.entry("northeast", 6),
            Map.entry("northwest", 7),
            Map.entry("southeast", 8),
            Map.entry("southwest", 9));

    /** v2 door-spawn state name -> numeric open/closed/locked code. */
    private static final Map<String, Integer> DOOR_STATE_CODES = Map.of(
            "open", 0,
            "closed", 1,
            "locked", 2);

    /**
     * Covers a Java null as well as Jackson's missing and null nodes.
     */
    private static boolean isAbsentOrEmpty(JsonNode n) {
        return n == null || n.isMissingNode() || n.isNull() || n.isEmpty();
    }

    private static String areaVnumLower(Area area) {
        // Uses the area slug when set and non-empty, otherwise a slug generated from the area
        // name.
        return (area.slug != null && !area.slug.isEmpty()) ? area.slug : Slugs.generate(area.name);
    }

    /** Prefixes an unqualified room ref with the lower-case area id. */
    private static String qualifyRoomRef(String ref, String areaVnumLower) {
        // Example: "hall" becomes "keep.hall", while "town.gate" already has a dot and is kept as
        // is.
        return ref.indexOf('.') >= 0 ? ref : areaVnumLower + "." + ref;
    }

    /** Prefixes an unqualified template (mob/item) ref with the upper-case area id. */
    static String qualifyTemplateRef(String ref, String areaVnumUpper) {
        // Example: "guard" becomes "KEEP.guard"; any ref containing a dot is taken as already
        // qualified.
        return ref.indexOf('.') >= 0 ? ref : areaVnumUpper + "." + ref;
    }

    /**
     * The vnum is used only in the error message.
     */
    private static String requireText(JsonNode n, String field, String vnum) {
        JsonNode v = n.get(field);
        // Rejects a missing field, a non-string value such as 5, and a string that is empty or
        // only whitespace.
        if (v == null || !v.isTextual() || v.asText().isBlank()) {
            throw new IllegalArgumentException("v2 room \"" + vnum + "\" is missing required field \"" + field + "\"");
        }
        return v.asText();
    }

    /**
     * Only string values count; a number or boolean yields null rather than its text.
     */
    private static String optionalText(JsonNode n, String field) {
        JsonNode v = n.get(field);
        return (v != null && v.isTextual()) ? v.asText() : null;
    }

    // =========================================================================
    // Exits
    // =========================================================================

    private static void readExits(JsonNode exitsNode, Room r, String areaVnumLower, String areaVnumUpper,
                                   String vnum) {
        // A missing or non-array exits value leaves the room with no exits.
        if (!exitsNode.isArray()) return;
        for (JsonNode eNode : exitsNode) {
            Exit e = new Exit();
            // Side and target are both required; the side name is case-insensitive and must name a
            // Direction constant.
            Direction side = Direction.valueOf(requireText(eNode, "side", vnum).toUpperCase(Locale.ROOT));
            // Targets without a dot resolve to rooms of the current area.
            e.toRoomId = qualifyRoomRef(requireText(eNode, "to", vnum), areaVnumLower);
            // A missing offset reads as 0.
            e.offset = eNode.path("offset").asInt(0);
            e.description = optionalText(eNode, "description");
            readTraversal(eNode.path("traversal"), e);
            // A door is read only when the exit has a door key.
            if (eNode.has("door")) readDoor(eNode.path("door"), e, areaVnumUpper, vnum);
            r.addExit(side, e);
        }
    }

    private static void readTraversal(JsonNode tArr, Exit e) {
        // A missing traversal list leaves the exit's traversal set as it was.
        if (!tArr.isArray()) return;
        for (JsonNode t : tArr) {
            // Traversal names are the enum constant names in any case.
            e.traversal.add(Traversal.valueOf(t.asText().toUpperCase(Locale.ROOT)));
        }
    }

    /**
     * Marks the exit as a door, sets the door flags listed as true, and reads the keyword,
     * optional key, hinge side and dimensions.
     */
    private static void readDoor(JsonNode dNode, Exit e, String areaVnumUpper, String vnum) {
        // Every exit read here gets IS_DOOR, so deriveDoorBooleans always sets door to true for
        // it.
        e.doorFlags.add(ExitFlags.IS_DOOR);
        // Only keys whose value is true add a flag; missing or false keys add nothing.
        for (Map.Entry<String, ExitFlags> flag : DOOR_FLAG_NAMES.entrySet()) {
            if (dNode.path(flag.getKey()).asBoolean(false)) e.doorFlags.add(flag.getValue());
        }
        // The keyword is required, so a door object without one fails the load.
        e.keyword = requireText(dNode, "keyword", vnum);
        String key = optionalText(dNode, "key");
        // Key refs are template refs and so take the upper-case area prefix.
        if (key != null) e.keySlug = qualifyTemplateRef(key, areaVnumUpper);
        String hinge = optionalText(dNode, "hinge");
        // Any hinge other than exactly "left" or "right", including none, leaves swing unchanged.
        if ("left".equals(hinge)) e.swing = DoorHinge.LEFT;
        else if ("right".equals(hinge)) e.swing = DoorHinge.RIGHT;
        // Dimensions are set only when present and non-null, narrowed from double to float.
        if (dNode.hasNonNull("width")) e.doorWidth = (float) dNode.path("width").asDouble();
        if (dNode.hasNonNull("height")) e.doorHeight = (float) dNode.path("height").asDouble();
        // Must run after all flags are added, since it reads them.
        deriveDoorBooleans(e);
    }

    /** Derives the exit's {@code door}/{@code locked}/{@code secret} booleans from its door flags. */
    private static void deriveDoorBooleans(Exit e) {
        // Any of IS_DOOR, CLOSED, LOCKED or SECRET makes the exit a door.
        e.door = e.doorFlags.contains(ExitFlags.IS_DOOR) || e.doorFlags.contains(ExitFlags.CLOSED)
                || e.doorFlags.contains(ExitFlags.LOCKED) || e.doorFlags.contains(ExitFlags.SECRET);
        // Only LOCKED makes it locked; CLOSED alone does not.
        e.locked = e.doorFlags.contains(ExitFlags.LOCKED);
        // HIDDEN counts as secret just like SECRET.
        e.secret = e.doorFlags.contains(ExitFlags.SECRET) || e.doorFlags.contains(ExitFlags.HIDDEN);
    }

    /** v2 door-flag JSON keys -> {@link ExitFlags}. */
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

    // =========================================================================
    // Room flags, ambientSents
    // =========================================================================

    private static void readRoomFlags(JsonNode room, Room r) {
        // Adds one flag per table key whose value is true; flags already on the room are kept.
        for (Map.Entry<String, RoomFlag> flag : ROOM_FLAG_NAMES.entrySet()) {
            if (room.path(flag.getKey()).asBoolean(false)) r.roomFlags.add(flag.getValue());
        }
    }

    private static void readAmbientSents(JsonNode arr, Room r) {
        // A missing or non-array value adds no sentences.
        if (!arr.isArray()) return;
        // Entries are taken as text, so a number becomes its digits.
        for (JsonNode s : arr) r.ambientSents.add(s.asText());
    }

    // =========================================================================
    // Surface
    // =========================================================================

    /**
     * Reads the optional {@link SurfaceRecipe} and the {@code surfaceTags} map. Each tag key must
     * be one of {@link #SURFACE_NAMES}; an unknown key fails the load.
     */
    private static void readSurface(JsonNode room, Room r) {
        // Converted with the shared protocol mapper; a value that does not fit SurfaceRecipe makes
        // convertValue throw IllegalArgumentException.
        if (room.has("surface")) {
            r.surface = ProtocolJson.mapper().convertValue(room.path("surface"), SurfaceRecipe.class);
        }
        JsonNode tags = room.path("surfaceTags");
        // A missing, non-object or empty tag map leaves r.surfaceTags as it was.
        if (!tags.isObject() || tags.isEmpty()) return;
        // Keeps the order in which the tags appear in the JSON.
        Map<Surface, String> out = new LinkedHashMap<>();
        Iterator<Map.Entry<String, JsonNode>> it = tags.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> tag = it.next();
            Surface surface = SURFACE_NAMES.get(tag.getKey());
            if (surface == null) {
                throw new IllegalArgumentException("unknown surfaceTags surface name \"" + tag.getKey() + "\"");
            }
            out.put(surface, tag.getValue().asText());
        }
        // Assigned only after every key has been validated.
        r.surfaceTags = out;
    }

    // =========================================================================
    // Extra descriptions
    // =========================================================================

    private static void readExtraDescriptions(JsonNode arr, Room r) {
        // A missing list adds nothing; missing keyword or text fields become empty strings.
        if (!arr.isArray()) return;
        for (JsonNode e : arr) {
            r.extraDescriptions.add(new ExtraDescription(
                    e.path("keyword").asText(), e.path("text").asText()));
        }
    }

    // =========================================================================
    // luaHooks
    // =========================================================================

    /**
     * Maps each hook's {@code event} to a trigger key via {@link #EVENT_TO_TRIGGER}; an unknown
     * event fails the load. {@code script} is optional and stays null when absent.
     */
    private static void readLuaHooks(JsonNode arr, Room r, String vnum) {
        // A missing or non-array value adds no hooks.
        if (!arr.isArray()) return;
        for (JsonNode h : arr) {
            // The event is required and must match a table key exactly, so "Greet" is rejected.
            String event = requireText(h, "event", vnum);
            String triggerKey = EVENT_TO_TRIGGER.get(event);
            if (triggerKey == null) {
                throw new IllegalArgumentException("room \"" + vnum + "\" has an unknown luaHooks event \""
                        + event + "\"");
            }
            // A missing argument becomes the empty string.
            String argument = h.path("argument").asText("");
            String script = optionalText(h, "script");
            r.luaHooks.add(new EntityScript(triggerKey, argument, script));
        }
    }

    // =========================================================================
    // Spawns
    // =========================================================================

    private static void readSpawns(JsonNode spawnsNode, Room r, String areaVnumUpper, String vnum) {
        // Each entry must carry a mob, door or item key, checked in that order, so an entry with
        // both mob and item is read as a mob spawn.
        if (!spawnsNode.isArray()) return;
        for (JsonNode s : spawnsNode) {
            if (s.has("mob")) {
                readMobSpawn(s, r, areaVnumUpper, vnum);
            } else if (s.has("door")) {
                readDoorSpawn(s, r, vnum);
            } else if (s.has("item")) {
                readItemSpawn(s, r, areaVnumUpper, vnum);
            } else {
                throw new IllegalArgumentException(
                        "room \"" + vnum + "\" has a spawn entry with no mob/item/door key");
            }
        }
    }

    /** Emits an {@code M} directive followed by its {@code E} (equip) and {@code G} (give) directives. */
    private static void readMobSpawn(JsonNode s, Room r, String areaVnumUpper, String vnum) {
        // The M directive is appended first so its equip and give directives follow it in
        // r.resets.
        SpawnDirective mob = new SpawnDirective();
        mob.command = "M";
        mob.mobSlug = qualifyTemplateRef(requireText(s, "mob", vnum), areaVnumUpper);
        // A missing limit reads as 1.
        mob.limit = s.path("limit").asInt(1);
        r.resets.add(mob);

        JsonNode equipArr = s.path("equip");
        if (equipArr.isArray()) {
            for (JsonNode eq : equipArr) {
                SpawnDirective e = new SpawnDirective();
                e.command = "E";
                // Both item and slot are required for every equip entry.
                e.objSlug = qualifyTemplateRef(requireText(eq, "item", vnum), areaVnumUpper);
                String slotName = requireText(eq, "slot", vnum);
                LegacyWearLoc slot = EQUIP_SLOT_NAMES.get(slotName);
                if (slot == null) {
                    throw new IllegalArgumentException("room \"" + vnum + "\" has an unknown equip slot \""
                            + slotName + "\"");
                }
                // Stores the enum's ordinal, so the numeric wear location depends on the
                // declaration order of LegacyWearLoc.
                e.wearLoc = slot.ordinal();
                r.resets.add(e);
            }
        }

        JsonNode giveArr = s.path("give");
        if (giveArr.isArray()) {
            for (JsonNode g : giveArr) {
                SpawnDirective giveDir = new SpawnDirective();
                giveDir.command = "G";
                // Give entries are plain strings of item refs, qualified like other template refs.
                giveDir.objSlug = qualifyTemplateRef(g.asText(), areaVnumUpper);
                r.resets.add(giveDir);
            }
        }
    }

    /** {@code O} (top-level) or {@code P} ({@code into} present) item spawn. */
    private static void readItemSpawn(JsonNode s, Room r, String areaVnumUpper, String vnum) {
        SpawnDirective item = new SpawnDirective();
        item.objSlug = qualifyTemplateRef(requireText(s, "item", vnum), areaVnumUpper);
        // Presence of into picks a P directive, which gets a container and no limit; otherwise an
        // O directive with a limit defaulting to 1.
        if (s.has("into")) {
            item.command = "P";
            item.containerSlug = qualifyTemplateRef(requireText(s, "into", vnum), areaVnumUpper);
        } else {
            item.command = "O";
            item.limit = s.path("limit").asInt(1);
        }
        r.resets.add(item);
    }

    /** {@code D} door-state spawn. */
    private static void readDoorSpawn(JsonNode s, Room r, String vnum) {
        SpawnDirective door = new SpawnDirective();
        door.command = "D";
        String sideName = requireText(s, "door", vnum);
        // Direction names are matched exactly in lower case; example: "east" gives 1, while "East"
        // fails the load.
        Integer doorDir = DOOR_DIRECTION_CODES.get(sideName);
        if (doorDir == null) {
            throw new IllegalArgumentException("room \"" + vnum + "\" has a door spawn with unknown side \""
                    + sideName + "\"");
        }
        door.doorDir = doorDir;
        String stateName = requireText(s, "state", vnum);
        // Example: "locked" gives 2; any name but open, closed or locked fails the load.
        Integer doorState = DOOR_STATE_CODES.get(stateName);
        if (doorState == null) {
            throw new IllegalArgumentException("room \"" + vnum + "\" has a door spawn with unknown state \""
                    + stateName + "\"");
        }
        door.doorState = doorState;
        r.resets.add(door);
    }
}
