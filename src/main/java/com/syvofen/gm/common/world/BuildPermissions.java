/*
 * Decides whether an account may edit a room or an area by returning null when allowed or a
 * user-facing denial message otherwise. canBuild is only the null test over denyReason.
 */
package com.syvofen.gm.common.world;

import com.syvofen.gm.common.account.Account;

/**
 * Shared builder authorization for world-edit paths.
 */
public final class BuildPermissions {

    /**
     * Accounts at or above this level pass every check, even when area or room is null.
     */
    public static final int ADMIN_LEVEL = 100;

    private BuildPermissions() {}

    /** Whether {@code account} may mutate {@code room} in {@code area}. */
    public static boolean canBuild(Account account, Area area, Room room) {
        return denyReason(account, area, room) == null;
    }

    /**
     * Builder authorization hierarchy. Return null when allowed, otherwise the
     * user-facing reason for denial.
     */
    public static String denyReason(Account account, Area area, Room room) {
        if (account == null) return "You must be logged in to build.";
        if (account.level >= ADMIN_LEVEL) return null;
        // Non-admins may only touch prototype rooms; the checks run in order and the first failure
        // supplies the message.
        if (room != null && room.prototype) {
            if (account.buildAreaId == null) return "You must have an assigned area to build here.";
            if (area == null || !account.buildAreaId.equals(area.id)) {
                return "That room is not in your assigned area.";
            }
            var suffix = WorldEditing.numericSuffix(room.id);
            // Both bounds are inclusive: with a range of 3000 to 3099, a room whose numeric suffix
            // is 3099 passes and 3100 is refused.
            if (suffix < area.idRangeLow || suffix > area.idRangeHigh) {
                return "That room is not in your allocated range.";
            }
            return null;
        }
        return "You cannot modify this room.";
    }

    /** Area-scoped builder authorization. */
    public static String denyReasonForArea(Account account, Area area) {
        if (account == null) return "You must be logged in to build.";
        if (account.level >= ADMIN_LEVEL) return null;
        // Same area test as denyReason, but without the prototype or id-range checks.
        if (account.buildAreaId == null) return "You must have an assigned area to build here.";
        if (area == null || !account.buildAreaId.equals(area.id)) {
            return "That area is not your assigned area.";
        }
        return null;
    }
}
