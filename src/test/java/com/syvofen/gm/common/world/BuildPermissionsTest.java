/*
 * Checks BuildPermissions. denyReason returns null to allow a room edit, or a message saying why
 * it is refused, and canBuild gives the same decision as a boolean. denyReasonForArea does the
 * same for area edits. Rooms are checked against the builder's assigned area, the area's numeric
 * id range and the room's prototype flag.
 */
package com.syvofen.gm.common.world;

import com.syvofen.gm.common.account.Account;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class BuildPermissionsTest {

    /**
     * Area keep owns room numbers 100 to 199.
     */
    private static Area area() {
        Area area = new Area();
        area.id = "keep";
        area.idRangeLow = 100;
        area.idRangeHigh = 199;
        return area;
    }

    private static Room room(String id, boolean prototype) {
        Room room = new Room();
        room.id = id;
        room.prototype = prototype;
        return room;
    }

    /**
     * The account is fresh at its default level, and a null buildAreaId means it has no assigned
     * area.
     */
    private static Account builder(String buildAreaId) {
        Account a = new Account("a1", "ann");
        a.buildAreaId = buildAreaId;
        return a;
    }

    @Test
    void adminLevelMayBuildAnywhere() {
        Account admin = builder(null);
        admin.level = BuildPermissions.ADMIN_LEVEL;
        // At the admin level even a null area and a null room are allowed.
        assertNull(BuildPermissions.denyReason(admin, null, null));
        assertNull(BuildPermissions.denyReasonForArea(admin, null));
    }

    @Test
    void builderMayEditOnlyPrototypeRoomsInTheAssignedAreaAndRange() {
        Area area = area();
        // Number 199 is the top of 100 to 199 and is allowed, while 200 just past it is refused,
        // so the range is inclusive.
        assertTrue(BuildPermissions.canBuild(builder("keep"), area, room("keep.199", true)));
        assertEquals("That room is not in your allocated range.",
                BuildPermissions.denyReason(builder("keep"), area, room("keep.200", true)));
        // Each remaining case breaks exactly one rule, so each message is tied to one check: a
        // wrong area, no area, or a room whose prototype flag is false.
        assertEquals("That room is not in your assigned area.",
                BuildPermissions.denyReason(builder("moat"), area, room("keep.150", true)));
        assertEquals("You must have an assigned area to build here.",
                BuildPermissions.denyReason(builder(null), area, room("keep.150", true)));
        assertEquals("You cannot modify this room.",
                BuildPermissions.denyReason(builder("keep"), area, room("keep.150", false)));
    }

    @Test
    void areaEditsNeedTheAssignedAreaAndALogin() {
        assertNull(BuildPermissions.denyReasonForArea(builder("keep"), area()));
        assertEquals("That area is not your assigned area.", BuildPermissions.denyReasonForArea(builder("moat"), area()));
        // A null account means nobody is logged in, and it gets its own message.
        assertEquals("You must be logged in to build.", BuildPermissions.denyReasonForArea(null, area()));
    }
}
