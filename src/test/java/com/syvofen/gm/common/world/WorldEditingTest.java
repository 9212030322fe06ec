/*
 * Checks the world-editing helpers. nextFreeId finds an unused room number within an area's id
 * range, and dig creates a new prototype room joined both ways to an existing one. The other tests
 * cover ROM weapon dice, the migration of scripts to Lua, and a read and write of area JSON.
 */
package com.syvofen.gm.common.world;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class WorldEditingTest {

    /**
     * Each room is 5 wide by 3 long with sector forest, so a dug room can be compared against it.
     */
    private static Area area(int low, int high, String... roomIds) {
        Area area = new Area();
        area.idRangeLow = low;
        area.idRangeHigh = high;
        for (String id : roomIds) {
            Room r = new Room();
            r.id = id;
            r.sector = "forest";
            r.resize(5, 3);
            area.rooms.put(id, r);
        }
        return area;
    }

    @Test
    void nextFreeIdSkipsUsedNumbersAndReportsAFullBand() {
        // Numbers 10 and 11 are used, so 12 is the first free number, and the non-numeric keep.x
        // does not break the scan.
        assertEquals(12, WorldEditing.nextFreeId(area(10, 20, "keep.10", "keep.11", "keep.x", "other.13")));
        // -1 means every number in the band is used.
        assertEquals(-1, WorldEditing.nextFreeId(area(10, 11, "keep.10", "keep.11")));
    }

    @Test
    void digMakesAPrototypeLinkedBothWaysAtTheWallCentres() {
        Area area = area(10, 20, "keep.10");
        Room from = area.room("keep.10");
        Room made = WorldEditing.dig(area, from, Direction.EAST);
        assertEquals("keep.11", made.id);
        assertTrue(made.prototype);
        assertEquals("forest", made.sector);
        assertEquals(5, made.width);
        assertEquals("keep.11", from.exit(Direction.EAST).toRoomId);
        // The east wall runs along the room's length of 3, and its centre cell is at offset 1.
        assertEquals(1, from.exit(Direction.EAST).offset);
        assertEquals("keep.10", made.exit(Direction.WEST).toRoomId);
    }

    @Test
    void digRefusesAnOccupiedSideAndAFullBand() {
        Area area = area(10, 20, "keep.10");
        WorldEditing.dig(area, area.room("keep.10"), Direction.NORTH);
        // A second dig on the same side returns null because that side already has an exit.
        assertNull(WorldEditing.dig(area, area.room("keep.10"), Direction.NORTH));
        Area full = area(10, 10, "keep.10");
        assertNull(WorldEditing.dig(full, full.room("keep.10"), Direction.SOUTH));
        // A full band returns null and leaves no exit behind on the source room.
        assertFalse(full.room("keep.10").hasExit(Direction.SOUTH));
    }

    @Test
    void romWeaponDiceGiveTheWholeDamageRange() {
        // Dice 2 and 6 give a maximum damage of 2 × 6 = 12.
        assertEquals(12, ItemValues.decodeRom(ItemKind.WEAPON, "sword 2 6 'slash'").get("maxDamage"));
    }

    @Test
    void migratedOneWordEmoteIsAQuotedString() {
        EntityScript prog = new EntityScript("greet_prog", "100", "emote smiles\nsay Hello $n");
        // A one-word emote becomes a quoted string. The $n in say becomes the variable actor,
        // joined with Lua's .. operator.
        assertEquals("emote(\"smiles\")\nsay(\"Hello \" .. actor)", ScriptMigrator.toLua(prog));
    }

    @Test
    void itemLongTextSurvivesAReadAndWrite() {
        var root = com.syvofen.gm.common.protocol.ProtocolJson.mapper().createObjectNode().put("name", "Keep");
        root.putObject("items").putObject("cap").put("type", "armor").put("keywords", "cap").putObject("description")
                .put("short", "a leather cap").put("long", "Stitched from old boots.");
        // The long description must survive a read into the model and a write back to JSON at the
        // same path.
        assertEquals("Stitched from old boots.",
                AreaV2Writer.write(AreaV2Reader.read(root, "test")).at("/items/cap/description/long").asText());
    }
}
