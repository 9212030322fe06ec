package com.syvofen.gm.common.world;

import com.syvofen.gm.common.character.CharClass;
import com.syvofen.gm.common.character.Race;
import com.syvofen.gm.common.character.Role;

/**
 * Stat settings pinned on a template. Any field left {@code null} falls through to
 * the slug-derived {@link NpcSpec} value — only the pinned dimensions are set.
 */
public class NpcStatOverride {
    /**
     * There is no level field, so NpcSpec.forTemplate always takes the level from its argument.
     */
    public Race race;
    public CharClass charClass;
    public Role role;
    /** Boss multiplier; {@code null} keeps the slug-derived value. */
    public Double bossMultiplier;
}
