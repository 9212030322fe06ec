package com.syvofen.gm.common.world;

import com.syvofen.gm.common.protocol.RoomView;
import com.syvofen.gm.common.protocol.Stitcher;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Single post-parse pass on {@link Area} that turns the raw legacy body text into typed fields.
 * Idempotent.
 *
 * <p>Backfills <em>only</em> fields the parsers left at their defaults (empty / -1 / null), so
 * values that are already set are never clobbered. Legacy bit-set to named-flag conversion lives
 * in {@link LegacyBitCodec}; this class only assembles the body lines and delegates.</p>
 */
public final class AreaDecoder {

    public static final int REMAINS_DECAY_HOURS = 24;

    private AreaDecoder() {}

    public static Area decode(Area area) {
        if (area == null) {
            return null;
        }
        // The reset message is filled before any template or room pass and does not depend on
        // them.
        decodeAreaResetMsg(area);
        if (area.objectTemplates != null) {
            for (ObjectTemplate obj : area.objectTemplates.values()) {
                decodeObject(obj);
            }
        }
        if (area.npcTemplates != null) {
            for (NpcTemplate mob : area.npcTemplates.values()) {
                decodeMob(mob);
            }
        }
        // Every room is decoded before the maze check, so the views built for that check come from
        // decoded rooms.
        if (area.rooms != null) {
            for (Room room : area.rooms.values()) {
                decodeRoom(room);
            }
            // Maze rooms found by the stitcher are excluded from client caching.
            flagNonEuclideanMazeRooms(area.rooms);
            // Backfill per-room surface tags from the room's sector for the core
            // surfaces. Idempotent: any tag already set survives.
            backfillSurfaceTags(area);
        }
        return area;
    }

    /** Walks every room and stamps missing {@code surfaceTags} entries for the core
     *  surfaces using the room's sector as the tag-id prefix. Existing tags survive.
     *  Each synthesized tag id gets an empty {@link SurfaceRecipe} in
     *  {@code area.surfaceGroups} unless a recipe is already registered under that id. */
    static void backfillSurfaceTags(Area area) {
        if (area.rooms == null) {
            return;
        }
        for (Room room : area.rooms.values()) {
            if (room == null || room.sector == null || room.sector.isBlank()) {
                continue;
            }
            // One tag per concrete surface, skipping any surface that already carries a tag.
            for (Surface surface : Surface.ALL.concrete()) {
                if (room.tagFor(surface) != null) {
                    continue;
                }
                // Before sanitizing, a "forest" sector gives "forest-floor", "forest-ceiling" and
                // "forest-wall"; every other surface reuses the wall id.
                String tagId = SurfaceRecipe.sanitizeTemplateId(room.sector + "-" + surfaceClass(surface));
                // The sanitizer can reduce the id to nothing; such a surface stays untagged rather
                // than getting an empty id.
                if (tagId.isEmpty()) {
                    continue;
                }
                // The returned map is stored back, so the call's result, not the old reference, is
                // the room's tag map.
                room.surfaceTags = RoomSurfaces.putTag(room.surfaceTags, surface, tagId);
                // putIfAbsent semantics — respect any existing recipe.
                if (area.surfaceGroups == null) {
                    // The group map is created only once a tag is actually synthesized.
                    area.surfaceGroups = new java.util.HashMap<>();
                }
                // Rooms sharing a sector share one tag id, so only the first registers a recipe
                // and an existing recipe is never replaced.
                area.surfaceGroups.putIfAbsent(tagId, new SurfaceRecipe());
            }
        }
    }

    /** Surface → tag-id class suffix. Every surface other than floor and ceiling shares "wall". */
    private static String surfaceClass(Surface surface) {
        return switch (surface) {
            case FLOOR -> "floor";
            case CEILING -> "ceiling";
            default -> "wall";
        };
    }

    /** Marks every room that {@link Stitcher#nonEuclideanRoomIds} reports as a maze room
     *  with {@code clientCache=false}. */
    static void flagNonEuclideanMazeRooms(java.util.Map<String, Room> rooms) {
        if (rooms == null || rooms.isEmpty()) {
            return;
        }
        // Rooms with a null id get no view, so they can never be flagged.
        java.util.Map<String, RoomView> views = new java.util.HashMap<>();
        for (Room room : rooms.values()) {
            if (room != null && room.id != null) {
                views.put(room.id, RoomView.from(room));
            }
        }
        Set<String> mazeIds = Stitcher.nonEuclideanRoomIds(views);
        // Ids the stitcher reports that are not keys of the room map are ignored.
        for (String id : mazeIds) {
            Room room = rooms.get(id);
            if (room != null) {
                // The flag is only ever cleared here, never set back to true, so repeated passes
                // agree.
                room.clientCache = false;
            }
        }
    }

    /** Fills {@code resetMsg} from the raw {@code resetMsg} entry if the parser hasn't. */
    static void decodeAreaResetMsg(Area area) {
        // A resetMsg the parser already set wins; a missing, non-string or blank raw entry leaves
        // it null.
        if (area.resetMsg != null || area.raw == null) {
            return;
        }
        Object raw = area.raw.get("resetMsg");
        if (raw instanceof String s && !s.isBlank()) {
            area.resetMsg = s;
        }
    }

    // ---- mob (npc) -----------------------------------------------------------------------

    /**
     * Idempotent: backfills every typed field the body decoders can derive when those fields
     * are still at their defaults.
     */
    static void decodeMob(NpcTemplate mob) {
        if (mob == null) {
            return;
        }
        // mob.raw must be non-null; a missing or non-string body leaves every field as it is.
        Object rawBody = mob.raw.get("body");
        if (!(rawBody instanceof String body)) {
            return;
        }
        // \R splits on any line break, so \n, \r\n and \r bodies decode alike.
        String[] rawLines = body.split("\\R");
        boolean rom = isRomMobBody(rawLines);
        // After the race line is dropped, lines[0] is the first numeric line in both layouts,
        // which all later indices rely on.
        String[] lines = rom ? dropLeadingRaceField(rawLines) : rawLines;
        if (mob.behaviors.isEmpty() && lines.length > 0) {
            String[] head = lines[0].trim().split("\\s+");
            // Token 0 of the first numeric line is the action-flag word in both layouts;
            // ROM writes it as a letter word, the other layout as a number.
            if (rom) {
                mob.behaviors = LegacyBitCodec.decodeRomActFlags(tokenAt(head, 0));
            } else {
                mob.behaviors = NpcBehavior.decode(safeLong(head, 0));
            }
        }
        // -1 means unset; a missing or non-numeric token yields level 0, and the long is narrowed
        // to int.
        if (mob.level < 0 && lines.length > 1) {
            String[] statLine = lines[1].trim().split("\\s+");
            mob.level = (int) safeLong(statLine, 0);
        }
        // ROM bodies carry the immune/resist/vuln words on line 3; the complex
        // non-ROM layout carries languages and damage modifiers on lines 6 and 7.
        if (rom) {
            if (mob.damageModifiers.isEmpty() && lines.length > 3) {
                decodeRomMobDamageModifiers(mob, lines);
            }
        } else if ((mob.speaks.isEmpty() || mob.speaking.isEmpty() || mob.damageModifiers.isEmpty())
                 && isComplexBody(lines)) {
            if (mob.speaks.isEmpty() || mob.speaking.isEmpty()) {
                decodeMobLanguages(mob, lines);
            }
            if (mob.damageModifiers.isEmpty()) {
                decodeMobDamageModifiers(mob, lines);
            }
        }
        if (mob.luaHooks.isEmpty()) {
            // Scripts are parsed only while the hook list is empty, so a second pass does not add
            // duplicates.
            for (EntityScript prog : LegacyScriptParser.parse(body)) {
                String lua = ScriptMigrator.toLua(prog);
                // A script ScriptMigrator cannot convert keeps a placeholder comment instead of a
                // null script.
                prog.script = lua != null ? lua : ScriptMigrator.unportedComment(prog);
                mob.luaHooks.add(prog);
            }
        }
        // Idempotent repair of scripts whose trigger is empty and whose argument still
        // holds the "<word>_prog ..." command; re-split in place.
        for (EntityScript prog : mob.luaHooks) {
            repairMisMigratedTrigger(prog);
        }
    }

    /** ROM mob bodies carry a leading {@code race~} text line before the numeric block. */
    private static boolean isRomMobBody(String[] lines) {
        return lines.length > 0 && lines[0].strip().endsWith("~");
    }

    private static String[] dropLeadingRaceField(String[] lines) {
        if (lines.length == 0 || !lines[0].strip().endsWith("~")) {
            return lines;
        }
        // A body of 5 lines leaves 4; the race line is the only one removed.
        String[] rest = new String[lines.length - 1];
        System.arraycopy(lines, 1, rest, 0, rest.length);
        return rest;
    }

    /**
     * ROM line 3 (after the race line is dropped): tokens 1, 2 and 3 are the immune, resist
     * and vuln words, merged through {@link LegacyBitCodec#mergeRomDamageFlags}.
     */
    private static void decodeRomMobDamageModifiers(NpcTemplate mob, String[] lines) {
        // Index 3 counts from the first numeric line, since the race line is already gone.
        String[] ris = lines[3].trim().split("\\s+");
        // Fewer than 2 tokens leaves damageModifiers empty, so a later pass tries again; missing
        // resist or vuln words reach the merge as null.
        if (ris.length < 2) {
            return;
        }
        String imm = tokenAt(ris, 1);
        String res = tokenAt(ris, 2);
        String vuln = tokenAt(ris, 3);
        mob.damageModifiers = LegacyBitCodec.mergeRomDamageFlags(res, imm, vuln);
    }

    private static String tokenAt(String[] tokens, int i) {
        return (i >= 0 && i < tokens.length) ? tokens[i] : null;
    }

    /** Shape {@code <word>_prog [arg...]}. Captured groups: (1) trigger, (2) argument. */
    private static final Pattern PROG_TOKEN = Pattern.compile("^(\\w+_prog)(?:\\s+(.*))?$", Pattern.CASE_INSENSITIVE);

    /**
     * If a script has an empty {@code trigger} but an {@code argument} that looks like
     * {@code <word>_prog …}, split it into trigger + argument. Idempotent; mutates in place.
     */
    static void repairMisMigratedTrigger(EntityScript prog) {
        // Only an empty, non-null trigger is repaired; once repaired the trigger is non-empty, so
        // a second call returns here.
        if (prog == null || prog.trigger == null || !prog.trigger.isEmpty() || prog.argument == null) {
            return;
        }
        Matcher m = PROG_TOKEN.matcher(prog.argument.trim());
        if (!m.matches()) {
            return;
        }
        // "GREET_PROG 50" becomes trigger "greet_prog" and argument "50".
        prog.trigger = m.group(1).toLowerCase(Locale.ROOT);
        // With no argument after the trigger, the argument becomes "" rather than null.
        prog.argument = m.group(2) == null ? "" : m.group(2).trim();
    }

    /** A complex body ends its first line with a {@code C} token. */
    private static boolean isComplexBody(String[] lines) {
        if (lines.length == 0) {
            return false;
        }
        String[] head = lines[0].trim().split("\\s+");
        // The last token is compared case-insensitively, so "c" also marks a complex body.
        return head.length > 0 && "C".equalsIgnoreCase(head[head.length - 1]);
    }

    /** Line 6 of a complex body: token 4 feeds {@code speaks}, token 5 feeds {@code speaking}. */
    private static void decodeMobLanguages(NpcTemplate mob, String[] lines) {
        // At least 7 lines are needed for index 6; a missing or non-numeric token decodes from 0.
        if (lines.length <= 6) {
            return;
        }
        String[] lang = lines[6].trim().split("\\s+");
        if (mob.speaks.isEmpty()) {
            mob.speaks = Language.decode(safeLong(lang, 4));
        }
        if (mob.speaking.isEmpty()) {
            mob.speaking = Language.decode(safeLong(lang, 5));
        }
    }

    /** Line 7 of a complex body: tokens 1–3 are the three damage-modifier bitvectors. */
    private static void decodeMobDamageModifiers(NpcTemplate mob, String[] lines) {
        // At least 8 lines are needed for index 7; each missing or non-numeric token contributes
        // 0.
        if (lines.length <= 7) {
            return;
        }
        String[] mod = lines[7].trim().split("\\s+");
        mob.damageModifiers = DamageModifiers.merge(
                safeLong(mod, 1), safeLong(mod, 2), safeLong(mod, 3));
    }

    /**
     * An index past the end or a token Long.parseLong rejects gives 0, so a bad field decodes like
     * an empty bit set.
     */
    private static long safeLong(String[] tokens, int i) {
        if (i >= tokens.length) {
            return 0L;
        }
        try {
            return Long.parseLong(tokens[i].strip());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    // ---- object (item) -------------------------------------------------------------------

    /**
     * Idempotent: the legacy {@code itemType} int and the raw body are only consulted as a
     * backfill when the typed fields are still at their defaults.
     */
    static void decodeObject(ObjectTemplate obj) {
        if (obj == null) {
            return;
        }
        if (obj.kind == null) {
            // fromCode may give null; the body word below can still supply a type.
            LegacyItemType type = LegacyItemType.fromCode(obj.itemType);
            // A 0 itemType code may hide a type word on the body's first line; a resolvable
            // word replaces the 0-derived type.
            if (obj.itemType == 0) {
                LegacyItemType romType = romTypeFromBody(obj);
                if (romType != null) {
                    type = romType;
                }
            }
            // An unresolved type leaves kind null, so the next pass retries the whole lookup.
            obj.kind = (type == null) ? null : type.kind();
            // accepts is cleared before refilling so repeated passes never pile up entries; only
            // containers get default accepts.
            obj.accepts.clear();
            if (type != null && obj.kind == ItemKind.CONTAINER) {
                obj.accepts.addAll(type.defaultAccepts());
            }
        }
        if (obj.values.isEmpty()) {
            // kind is already resolved when ItemValues.decode receives the object.
            obj.values = ItemValues.decode(obj);
        }
        // -1 marks an unset timer; only REMAINS items with that value get 24 hours.
        if (obj.kind == ItemKind.REMAINS && obj.decayTimer == -1) {
            obj.decayTimer = REMAINS_DECAY_HOURS;
        }
        // An empty wearFlags set re-runs the line decode, which also overwrites extraFlags.
        if (obj.wearFlags.isEmpty() && obj.raw.containsKey("body")) {
            Object rawBody = obj.raw.get("body");
            if (rawBody instanceof String) {
                decodeObjectFlags(obj, (String) rawBody);
            }
        }
        if (obj.applies.isEmpty() && obj.raw.containsKey("body")) {
            Object rawBody = obj.raw.get("body");
            if (rawBody instanceof String) {
                obj.applies = LegacyApplyType.decodeBody((String) rawBody);
            }
        }
        // Fill the kind's intrinsic defaults.
        LightCharacter.applyDefaults(obj);
    }

    /** The first body line carries the extra flags (token 1) and wear flags (token 2). */
    private static void decodeObjectFlags(ObjectTemplate obj, String body) {
        String[] lines = body.split("\\R");
        if (lines.length == 0) {
            return;
        }
        String[] head = lines[0].trim().split("\\s+");
        if (head.length >= 2) {
            obj.extraFlags = ItemExtraFlag.decode(LegacyBitCodec.flagWord(head[1]));
        }
        if (head.length >= 3) {
            obj.wearFlags = ItemWearFlag.decode(LegacyBitCodec.flagWord(head[2]));
        }
    }

    /**
     * Looks up a type word from the first token of the body's first line. Returns
     * {@code null} when that token is numeric or missing, so the caller keeps its default.
     */
    private static LegacyItemType romTypeFromBody(ObjectTemplate obj) {
        Object rawBody = obj.raw.get("body");
        if (!(rawBody instanceof String)) {
            return null;
        }
        String[] lines = ((String) rawBody).split("\\R");
        if (lines.length == 0) {
            return null;
        }
        String[] head = lines[0].trim().split("\\s+");
        if (head.length == 0 || isNumericToken(head[0])) {
            return null;
        }
        return LegacyItemType.fromLabel(head[0]);
    }

    private static boolean isNumericToken(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Digits with at most one leading '-': "-12" is numeric, "-" and "1-2" are not;
            // Character.isDigit also accepts non-ASCII digits.
            if (!Character.isDigit(c) && (i != 0 || c != '-' || s.length() <= 1)) {
                return false;
            }
        }
        return true;
    }

    // ---- room ----------------------------------------------------------------------------

    /**
     * Room body pass: lift raw {@code roomFlags} into typed flags, decode the
     * {@code extraDescriptions} map shape, then delegate exit-bit and reset-kind decoding to
     * the per-element helpers. Idempotent.
     */
    @SuppressWarnings("unchecked")
    private static void decodeRoom(Room room) {
        if (room == null) {
            return;
        }
        // room.raw must be non-null; an unparsable raw value decodes as 0.
        if (room.roomFlags.isEmpty() && room.raw.containsKey("roomFlags")) {
            room.roomFlags = LegacyBitCodec.decodeRoomFlags(rawLong(room.raw, "roomFlags"));
        }
        if (room.extraDescriptions.isEmpty() && room.raw.containsKey("extraDescriptions")) {
            room.extraDescriptions = decodeExtraDescriptions(room.raw.get("extraDescriptions"));
        }
        if (room.exits != null) {
            for (Exit exit : room.exits) {
                decodeExit(exit);
            }
        }
        if (room.resets != null) {
            for (SpawnDirective reset : room.resets) {
                decodeReset(reset);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<ExtraDescription> decodeExtraDescriptions(Object raw) {
        // A non-list value gives an empty list, and entries lacking a keyword or text are dropped,
        // so a later pass may try again.
        List<ExtraDescription> out = new ArrayList<>();
        if (!(raw instanceof List<?>)) {
            return out;
        }
        for (Object entry : (List<Object>) raw) {
            if (!(entry instanceof Map<?, ?> m)) {
                continue;
            }
            Object keyword = m.get("keyword");
            Object text = m.get("text");
            if (keyword != null && text != null) {
                out.add(new ExtraDescription(keyword.toString(), text.toString()));
            }
        }
        return out;
    }

    static void decodeExit(Exit exit) {
        if (exit == null) {
            return;
        }
        // The early return leaves the door, locked and secret mirrors to applyExitBits.
        if (exit.doorFlags.isEmpty() && exit.raw.containsKey("locks")) {
            LegacyBitCodec.applyExitBits(exit, rawLong(exit.raw, "locks"));
            return;
        }
        // Otherwise derive the flat door/locked/secret mirrors from the doorFlags set.
        exit.door = exit.doorFlags.contains(ExitFlags.IS_DOOR)
                || exit.doorFlags.contains(ExitFlags.CLOSED)
                || exit.doorFlags.contains(ExitFlags.LOCKED)
                || exit.doorFlags.contains(ExitFlags.SECRET);
        exit.locked = exit.doorFlags.contains(ExitFlags.LOCKED);
        // HIDDEN sets secret without setting door.
        exit.secret = exit.doorFlags.contains(ExitFlags.SECRET)
                || exit.doorFlags.contains(ExitFlags.HIDDEN);
    }

    /** A legacy reset's kind is just its command letter — derive it. */
    static void decodeReset(SpawnDirective reset) {
        if (reset == null) {
            return;
        }
        // Unlike the other fields, kind is recomputed on every pass; it is derived only from
        // command, so the result does not change.
        reset.kind = SpawnKind.fromCommand(reset.command);
    }

    // ---- public read-throughs to the legacy bit codec --------------------------------------

    /** Public read-through to {@link LegacyBitCodec#applyExitBits}. */
    public static void applyLegacyExitBits(Exit exit, long bits) {
        LegacyBitCodec.applyExitBits(exit, bits);
    }

    /** Public read-through to {@link LegacyBitCodec#decodeRoomFlags}. */
    public static EnumSet<RoomFlag> decodeLegacyRoomFlags(long bits) {
        return LegacyBitCodec.decodeRoomFlags(bits);
    }

    /** Public read-through to {@link LegacyBitCodec#flagWord}. */
    public static long decodeLegacyFlagWord(String token) {
        return LegacyBitCodec.flagWord(token);
    }

    // ---- small helpers -------------------------------------------------------------------

    private static long rawLong(Map<String, Object> raw, String key) {
        return rawLong(raw, key, 0L);
    }

    /**
     * Numbers are narrowed with longValue; strings are trimmed, so " 12 " gives 12 while "0x1F"
     * gives the fallback, as does any other type.
     */
    private static long rawLong(Map<String, Object> raw, String key, long fallback) {
        if (raw == null) {
            return fallback;
        }
        Object v = raw.get(key);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String) {
            try {
                return Long.parseLong(((String) v).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
        return fallback;
    }
}
