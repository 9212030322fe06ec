/*
 * Turns a combat round event into three optional cues: a hit tint for rear or flank hits, a sprite
 * pose, and a backstab notice for the local player. Each method returns null when no cue applies,
 * and a missing arc counts as a front attack.
 */
package com.syvofen.gm.client;

import com.syvofen.gm.common.ai.SpriteSheetLayout;
import com.syvofen.gm.common.combat.CombatArc;
import com.syvofen.gm.common.protocol.CombatEvent;

final class CombatArcCue {
    private CombatArcCue() {}

    enum ColorRole { REAR_HIT, FLANK_HIT }

    private static CombatArc arcOf(CombatEvent event) {
        return event.arc == null ? CombatArc.FRONT : event.arc;
    }

    static ColorRole colorRoleFor(CombatEvent event) {
        if (event == null || !"ROUND".equals(event.kind) || !event.hit) return null;
        CombatArc arc = arcOf(event);
        if (arc == CombatArc.REAR) return ColorRole.REAR_HIT;
        if (arc == CombatArc.FLANK) return ColorRole.FLANK_HIT;
        return null;
    }

    static SpriteSheetLayout.SpriteFrame poseFor(CombatEvent event) {
        if (event == null || !"ROUND".equals(event.kind)) return null;
        if (event.hit) return SpriteSheetLayout.SpriteFrame.HIT;
        // A miss shows the block pose unless it came from the rear, in which case no pose is
        // returned.
        return arcOf(event) == CombatArc.REAR ? null : SpriteSheetLayout.SpriteFrame.BLOCK;
    }

    static String noticeFor(CombatEvent event, String selfName) {
        if (event == null || selfName == null
            || !"ROUND".equals(event.kind) || !event.hit) return null;
        if (arcOf(event) != CombatArc.REAR) return null;
        if (selfName.equalsIgnoreCase(event.attacker)) return "BACKSTAB!";
        if (selfName.equalsIgnoreCase(event.defender)) return "BACKSTABBED!";
        return null;
    }
}
