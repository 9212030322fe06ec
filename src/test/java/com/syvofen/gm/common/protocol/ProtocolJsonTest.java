/*
 * Checks the client-server JSON protocol and related geometry. Messages are encoded with a type
 * tag that typeOf reads back, and they decode to their class. The other tests cover Stitcher
 * laying rooms out from exit directions, Direction turns and steps, and CellBoundsSpec parsing
 * cell bounds.
 */
package com.syvofen.gm.common.protocol;

import com.syvofen.gm.common.ai.CellBoundsSpec;
import com.syvofen.gm.common.world.Direction;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ProtocolJsonTest {

    private static RoomView room(String id, int w, int l, ExitView... exits) {
        RoomView r = new RoomView();
        r.roomId = id;
        r.width = w;
        r.length = l;
        r.exits.addAll(List.of(exits));
        return r;
    }

    @Test
    void serverMessageAndClientCommandRoundTrip() {
        RoomSync sync = new RoomSync();
        sync.currentRoomId = "newdark.21000";
        sync.rooms = List.of(room("newdark.21000", 6, 6, new ExitView(Direction.NORTHEAST, 2, "newdark.21001")));
        String json = ProtocolJson.encode(sync);
        // encode writes the tag ROOM_SYNC for a RoomSync, and typeOf returns it from the raw text.
        assertEquals("ROOM_SYNC", ProtocolJson.typeOf(json));
        RoomSync back = ProtocolJson.decode(json, RoomSync.class);
        assertEquals(Direction.NORTHEAST, back.rooms.get(0).exits.get(0).side);
        assertEquals("newdark.21001", back.rooms.get(0).exits.get(0).toRoomId);

        String cmd = ProtocolJson.encode(ClientCommand.takeExit("newdark.21000", Direction.UP, 0));
        assertEquals("TAKE_EXIT", ProtocolJson.typeOf(cmd));
        // The direction field of the decoded command holds the enum's name as a string.
        assertEquals("UP", ProtocolJson.decode(cmd, ClientCommand.class).dir);

        // typeOf returns null rather than throwing, both for a JSON array and for text that is not
        // JSON. decode of broken JSON does throw.
        assertNull(ProtocolJson.typeOf("[1,2]"));
        assertNull(ProtocolJson.typeOf("not json"));
        assertThrows(RuntimeException.class, () -> ProtocolJson.decode("{", RoomSync.class));
    }

    @Test
    void stitcherPlacesNeighboursByDirection() {
        RoomView a = room("a", 4, 4, new ExitView(Direction.NORTH, 1, "n"), new ExitView(Direction.EAST, 1, "e"));
        RoomView n = room("n", 4, 4, new ExitView(Direction.SOUTH, 1, "a"));
        RoomView e = room("e", 4, 4, new ExitView(Direction.WEST, 1, "a"));
        Map<String, int[]> at = new java.util.HashMap<>();
        // Offsets follow each exit's side from room a at the origin. The room north of a 4-by-4
        // room starts at y 4 and the room east of it at x 4, so y grows northward.
        for (PlacedRoom p : Stitcher.stitch(Map.of("a", a, "n", n, "e", e), "a", 2, 10)) {
            at.put(p.roomId, new int[] {p.offsetX, p.offsetY});
        }
        assertArrayEquals(new int[] {0, 4}, at.get("n"));
        assertArrayEquals(new int[] {4, 0}, at.get("e"));
    }

    @Test
    void directionTurnsAndOpposites() {
        assertEquals(Direction.NORTHWEST, Direction.NORTH.turnLeft());
        assertEquals(Direction.NORTH, Direction.NORTHWEST.turnRight());
        assertEquals(Direction.SOUTHWEST, Direction.NORTHEAST.opposite());
        assertEquals(Direction.DOWN, Direction.UP.opposite());
        // SOUTHEAST steps one east and one south, and dy is negative for south, which fits the
        // stitcher's northward y.
        assertEquals(1, Direction.SOUTHEAST.dx());
        assertEquals(-1, Direction.SOUTHEAST.dy());
        // WEST counts as cardinal, and UP is not horizontal.
        assertTrue(Direction.WEST.isCardinal() && !Direction.UP.isHorizontal());
    }

    @Test
    void cellBoundsOutsideTheUnitSquareAreRejected() {
        assertNotNull(CellBoundsSpec.parse(new String[] {"0.5,0,0.5,1", "grid"}));
        // The first bounds are accepted, even with the trailing word grid. The second set is
        // refused and yields null.
        assertNull(CellBoundsSpec.parse(new String[] {"0.8,0,0.4,1"}));
    }
}
