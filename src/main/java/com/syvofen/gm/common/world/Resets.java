package com.syvofen.gm.common.world;

import com.syvofen.gm.common.character.EquipSlot;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Reset-directive reads: which objects a room gives a given mobile slug, and which equipment
 * slots they occupy.
 */
public final class Resets {
    /**
     * Static helpers only; never instantiated.
     */
    private Resets() { }

    /**
     * GIVE/EQUIP directives whose governing SPAWN_MOB is mobSlug: each directive belongs to the
     * most recent SPAWN_MOB before it.
     */
    public static List<SpawnDirective> givenDirectives(Room room, String mobSlug) {
        List<SpawnDirective> directives = new ArrayList<>();
        // Directives before the first SPAWN_MOB belong to no mob and are never returned.
        boolean afterMob = false;
        for (SpawnDirective r : room.resets) {
            if (r.kind == SpawnKind.SPAWN_MOB) {
                // Every SPAWN_MOB resets ownership, so a block ends at the next spawn, whatever
                // its slug. mobSlug must be non-null. Several SPAWN_MOBs for the same slug all
                // contribute.
                afterMob = mobSlug.equals(r.mobSlug);
                continue;
            }
            // Directives of other kinds neither end the block nor get collected. GIVE and EQUIP
            // directives with no objSlug are skipped.
            if (afterMob && (r.kind == SpawnKind.GIVE || r.kind == SpawnKind.EQUIP)
                    && r.objSlug != null) {
                directives.add(r);
            }
        }
        return directives;
    }

    /** Slugs of the objects a room gives a given mobile slug (carried or worn). */
    public static List<String> givenTo(Room room, String mobSlug) {
        List<String> slugs = new ArrayList<>();
        for (SpawnDirective r : givenDirectives(room, mobSlug)) {
            slugs.add(r.objSlug);
        }
        return slugs;
    }

    /** True if the room authors any SPAWN_MOB directive for the given mobile slug at all. */
    public static boolean hasSpawnDirective(Room room, String mobSlug) {
        for (SpawnDirective r : room.resets) {
            if (r.kind == SpawnKind.SPAWN_MOB && mobSlug.equals(r.mobSlug)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One-past the given mob's last directive block (its SPAWN_MOB plus trailing GIVE/EQUIP
     * lines) — the insertion point that keeps new directives inside the block. -1 if the room
     * authors no SPAWN_MOB for the slug.
     */
    public static int insertionIndex(Room room, String mobSlug) {
        // The last matching block wins. For resets [SPAWN(a), GIVE, SPAWN(b), SPAWN(a)] the result
        // is 4, just after the second SPAWN(a).
        boolean afterMob = false;
        int insertAt = -1;
        for (int i = 0; i < room.resets.size(); i++) {
            SpawnDirective r = room.resets.get(i);
            if (r.kind == SpawnKind.SPAWN_MOB) {
                afterMob = mobSlug.equals(r.mobSlug);
                if (afterMob) {
                    insertAt = i + 1;
                }
                continue;
            }
            // Directives of other kinds inside a block do not move the index, so an insertion
            // lands before them.
            if (afterMob && (r.kind == SpawnKind.GIVE || r.kind == SpawnKind.EQUIP)
                    && r.objSlug != null) {
                insertAt = i + 1;
            }
        }
        return insertAt;
    }

    /**
     * Index of the first GIVE/EQUIP directive giving objSlug to the given mob, -1 if none.
     */
    public static int indexOfGivenDirective(Room room, String mobSlug, String objSlug) {
        boolean afterMob = false;
        for (int i = 0; i < room.resets.size(); i++) {
            SpawnDirective r = room.resets.get(i);
            if (r.kind == SpawnKind.SPAWN_MOB) {
                afterMob = mobSlug.equals(r.mobSlug);
                continue;
            }
            // objSlug must be non-null. The same object given to a different mob is not matched.
            if (afterMob && (r.kind == SpawnKind.GIVE || r.kind == SpawnKind.EQUIP)
                    && objSlug.equals(r.objSlug)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The equipment slots occupied by the room's EQUIP directives for the mob, resolved against
     * the area's object templates. INVENTORY-flagged gear is carried, not worn, and not counted.
     */
    public static EnumSet<EquipSlot> occupiedSlots(Room room, String mobSlug, Area area) {
        // An EnumSet, so two EQUIP lines naming the same slot count once.
        EnumSet<EquipSlot> occupied = EnumSet.noneOf(EquipSlot.class);
        for (SpawnDirective r : givenDirectives(room, mobSlug)) {
            if (r.kind != SpawnKind.EQUIP) {
                continue;
            }
            // Templates are looked up by object slug. If the map or the template is missing, the
            // directive occupies no slot.
            ObjectTemplate t = area.objectTemplates == null ? null : area.objectTemplates.get(r.objSlug);
            if (t == null || t.extraFlags.contains(ItemExtraFlag.INVENTORY)) {
                continue;
            }
            EquipSlot slot = LegacyWearLoc.slotForCode(r.wearLoc);
            // A wear code that slotForCode maps to null occupies nothing.
            if (slot != null) {
                occupied.add(slot);
            }
        }
        return occupied;
    }
}
