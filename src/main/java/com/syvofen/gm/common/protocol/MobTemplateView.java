package com.syvofen.gm.common.protocol;

import com.syvofen.gm.common.ai.MobAppearance;
import com.syvofen.gm.common.character.DerivedStats;
import com.syvofen.gm.common.character.EquipSlot;
import com.syvofen.gm.common.world.ActivityScheduleEntry;
import com.syvofen.gm.common.world.Area;
import com.syvofen.gm.common.world.ClassicMobStats;
import com.syvofen.gm.common.world.DamageModifier;
import com.syvofen.gm.common.world.DamageType;
import com.syvofen.gm.common.world.EntityScript;
import com.syvofen.gm.common.world.ItemExtraFlag;
import com.syvofen.gm.common.world.Language;
import com.syvofen.gm.common.world.LegacyWearLoc;
import com.syvofen.gm.common.world.NpcBehavior;
import com.syvofen.gm.common.world.NpcSpec;
import com.syvofen.gm.common.world.NpcStatOverride;
import com.syvofen.gm.common.world.NpcTemplate;
import com.syvofen.gm.common.world.ObjectTemplate;
import com.syvofen.gm.common.world.PatrolRoute;
import com.syvofen.gm.common.world.PatrolRoutes;
import com.syvofen.gm.common.world.Resets;
import com.syvofen.gm.common.world.Room;
import com.syvofen.gm.common.world.ScriptEvent;
import com.syvofen.gm.common.world.ScriptMigrator;
import com.syvofen.gm.common.world.SpawnDirective;
import com.syvofen.gm.common.world.SpawnKind;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The read-only template surface of one mob, resolved server-side: the
 * template's fields, its resolved {@link NpcSpec} (level/race/class/role/boss
 * multiplier) and its {@link DerivedStats}. Script bodies longer than
 * {@code PREVIEW_THRESHOLD} ship as a preview only.
 */
public class MobTemplateView {
    // --- authored identity / readable text ----------------------------------
    public String slug;
    public String id;
    public String areaSlug;
    public String keywords;
    public String shortDescr;
    public String longDescr;
    public String description;

    // --- authored spec ------------------------------------------------------
    public int level;
    public int raceCode;
    /** Nullable. */
    public NpcStatOverride statOverride;

    // --- resolved spec ------------------------------------------------------
    public String resolvedRace;
    public String resolvedCharClass;
    public String resolvedRole;
    public double resolvedBossMultiplier;
    /** Level as resolved by {@link NpcSpec#levelFor}. */
    public int resolvedLevel;

    /** The stats derived from the resolved spec. */
    public DerivedStats derivedStats;

    // --- behavior / speech / schedule / appearance --------------------------
    public EnumSet<NpcBehavior> behaviors = EnumSet.noneOf(NpcBehavior.class);
    public Map<DamageType, DamageModifier> damageModifiers = new EnumMap<>(DamageType.class);
    public EnumSet<Language> speaks = EnumSet.noneOf(Language.class);
    public EnumSet<Language> speaking = EnumSet.noneOf(Language.class);
    public MobAppearance appearance;
    public List<ActivityScheduleEntry> schedule = new ArrayList<>();
    /** The template's patrol route as authored. */
    public PatrolRoute patrolRoute;
    /** Adjacency check verdict; null when there is no area or fewer than two
     *  waypoints. */
    public Boolean patrolRouteValid;

    // --- programs + loadout -------------------------------------------------
    /** Script hooks on this mob, with long bodies replaced by a preview. */
    public List<ProgramView> programs = new ArrayList<>();
    public List<GearEntry> spawnGear = new ArrayList<>();
    /** Whether the area has a shop for this mob. */
    public boolean shopkeeper;

    // --- assets + the verbatim classic stat block ---------------------------
    public String assetId;
    public String sheetAssetId;
    public String activitySheetAssetId;
    public String baseSheetAssetId;
    public Map<String, String> activityAssets = new LinkedHashMap<>();
    public int artVersion;
    public String ratio;
    public String darkAssetId;
    /** The preserved verbatim classic body ({@code raw.body}). */
    public String rawStatBlock;
    /** {@link #rawStatBlock} parsed into named classic attributes. */
    public ClassicMobStats classicStats;

    /** One script hook. {@code trigger} is the authored name; {@code event} is
     *  the {@code ScriptEvent} from {@link ScriptMigrator#eventFor} (null when
     *  there is none). When the body exceeds {@link #PREVIEW_THRESHOLD},
     *  {@code script} is null and only {@code preview} + {@code scriptLength}
     *  are set. */
    public static final class ProgramView {
        public String trigger;
        public String argument;
        /** The mapped event name, or null when the trigger maps to nothing. */
        public String event;
        public String script;
        public String preview;
        public int scriptLength;
    }

    /** One spawn directive the room gives this mob. */
    public static final class GearEntry {
        public String command;
        public String objSlug;
        /** Resolved object name, or {@code object:<slug>} when unresolvable or blank. */
        public String shortDescr;
        /** Wear slot name, or "carried" when there is no slot. */
        public String slot;
        /** "unresolvable object" / "INVENTORY flag (skipped at spawn)" /
         *  "unmapped wear code" / "duplicate slot", or null. */
        public String warning;
    }

    /** Above this the script body is replaced by a preview. */
    private static final int PREVIEW_THRESHOLD = 4000;
    /**
     * The preview length is below PREVIEW_THRESHOLD, so substring(0, PREVIEW_LENGTH) always has
     * enough characters.
     */
    private static final int PREVIEW_LENGTH = 500;

    /** Build the read-only view, resolving the spec and derived stats. */
    public static MobTemplateView of(NpcTemplate npc, Area area, Room room) {
        MobTemplateView v = new MobTemplateView();
        v.slug = npc.slug;
        v.id = npc.id;
        v.areaSlug = npc.areaSlug;
        v.keywords = npc.keywords;
        v.shortDescr = npc.shortDescr;
        v.longDescr = npc.longDescr;
        v.description = npc.description;
        v.level = npc.level;
        v.raceCode = npc.raceCode;
        v.statOverride = npc.statOverride;
        // Resolve the level first, then the spec for that level.
        int resolvedLevel = NpcSpec.levelFor(npc, npc.slug);
        // The spec is built for resolvedLevel, not npc.level, so race, class, role and derived
        // stats all follow the resolved level.
        NpcSpec resolvedSpec = NpcSpec.forTemplate(npc, npc.slug, resolvedLevel);
        v.resolvedLevel = resolvedLevel;
        v.resolvedRace = resolvedSpec.race.name();
        v.resolvedCharClass = resolvedSpec.charClass.name();
        v.resolvedRole = resolvedSpec.role.name();
        v.resolvedBossMultiplier = resolvedSpec.bossMultiplier;
        v.derivedStats = resolvedSpec.derive();
        // --- behavior / speech / schedule / appearance ----------------------
        v.behaviors = npc.behaviors;
        v.damageModifiers = npc.damageModifiers;
        v.speaks = npc.speaks;
        v.speaking = npc.speaking;
        v.appearance = npc.appearance;
        v.schedule = npc.schedule;
        v.patrolRoute = npc.patrolRoute;
        // The checks run in this order so that size() is only reached on a non-null list. With one
        // waypoint there is no step to check, and patrolRouteValid stays null.
        if (area != null && npc.patrolRoute != null
                && npc.patrolRoute.waypoints != null
                && npc.patrolRoute.waypoints.size() >= 2) {
            v.patrolRouteValid = PatrolRoutes.isAdjacentChain(area, npc.patrolRoute);
        }
        // --- assets ---------------------------------------------------------
        v.assetId = npc.assetId;
        v.sheetAssetId = npc.sheetAssetId;
        v.activitySheetAssetId = npc.activitySheetAssetId;
        v.baseSheetAssetId = npc.baseSheetAssetId;
        v.activityAssets = npc.activityAssets;
        v.artVersion = npc.artVersion;
        v.ratio = npc.ratio;
        v.darkAssetId = npc.darkAssetId;
        // --- the preserved verbatim classic stat block (raw.body) -----------
        Object body = npc.raw != null ? npc.raw.get("body") : null;
        v.rawStatBlock = body != null ? String.valueOf(body) : null;
        // ClassicMobStats.parse is called with null when there is no body.
        v.classicStats = ClassicMobStats.parse(v.rawStatBlock);
        // --- programs: script hooks, long bodies -> preview -----------------
        for (EntityScript hook : npc.luaHooks) {
            v.programs.add(programViewFor(hook));
        }
        // --- shopkeeper flag ------------------------------------------------
        if (area != null) v.shopkeeper = area.shopFor(npc.slug) != null;
        // --- the spawn directives the room gives this mob -------------------
        if (area != null && room != null) {
            // One claimed set spans all of the room's directives. The first directive to take a
            // slot keeps it, and later ones for that slot get "duplicate slot", so the order of
            // givenDirectives decides which one wins.
            EnumSet<EquipSlot> claimed = EnumSet.noneOf(EquipSlot.class);
            for (SpawnDirective reset : Resets.givenDirectives(room, npc.slug)) {
                v.spawnGear.add(gearEntryFor(reset, area, claimed));
            }
        }
        return v;
    }

    /** Project one hook to its view row, replacing an over-threshold body with a
     *  preview. */
    private static ProgramView programViewFor(EntityScript hook) {
        ProgramView p = new ProgramView();
        p.trigger = hook.trigger;
        p.argument = hook.argument;
        ScriptEvent event = ScriptMigrator.eventFor(hook.trigger);
        p.event = event != null ? event.name() : null;
        String script = hook.script;
        // The length is that of the whole body even when only a preview ships, so the cut can be
        // shown. A null script counts as 0.
        p.scriptLength = script != null ? script.length() : 0;
        // A body of exactly 4000 characters ships whole. At 4001, only the first 500 characters
        // ship and script stays null.
        if (script != null && script.length() > PREVIEW_THRESHOLD) {
            p.preview = script.substring(0, PREVIEW_LENGTH);
        } else {
            p.script = script;
        }
        return p;
    }

    /** Project one directive to its gear row, with warnings. {@code claimed}
     *  collects the slots already taken by earlier directives. */
    private static GearEntry gearEntryFor(SpawnDirective reset, Area area,
                                          EnumSet<EquipSlot> claimed) {
        GearEntry g = new GearEntry();
        g.command = reset.command;
        g.objSlug = reset.objSlug;
        // With no template map on the area, every directive is unresolvable.
        ObjectTemplate obj = area.objectTemplates != null
                ? area.objectTemplates.get(reset.objSlug) : null;
        boolean unresolved = obj == null;
        // A blank name also falls back: for slug "sword" with a blank shortDescr, the row shows
        // "object:sword".
        g.shortDescr = !unresolved && obj.shortDescr != null && !obj.shortDescr.isBlank()
                ? obj.shortDescr : "object:" + reset.objSlug;
        boolean inventory = !unresolved && obj.extraFlags != null
                && obj.extraFlags.contains(ItemExtraFlag.INVENTORY);
        // Only EQUIP directives look up a wear slot; every other kind shows as "carried".
        EquipSlot slot = reset.kind == SpawnKind.EQUIP
                ? LegacyWearLoc.slotForCode(reset.wearLoc) : null;
        g.slot = slot != null ? slot.name() : "carried";
        // Only one warning is kept, and earlier checks win. An unresolvable or INVENTORY-flagged
        // item never claims a slot or gets "duplicate slot".
        if (unresolved) {
            g.warning = "unresolvable object";
        } else if (inventory) {
            g.warning = "INVENTORY flag (skipped at spawn)";
        } else if (reset.kind == SpawnKind.EQUIP && slot == null) {
            g.warning = "unmapped wear code";
        } else if (slot != null && claimed.contains(slot)) {
            g.warning = "duplicate slot";
        } else if (slot != null) {
            // Only rows without a warning claim their slot, so a flagged directive leaves the slot
            // free for later ones.
            claimed.add(slot);
        }
        return g;
    }
}
