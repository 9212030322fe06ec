/*
 * Names the flags a room may carry in its roomFlags set; Jackson reads each constant by its name,
 * and NO_DROP_ALL also accepts a second spelling.
 */
package com.syvofen.gm.common.world;

import com.fasterxml.jackson.annotation.JsonAlias;

public enum RoomFlag {
    DARK,
    DEATH,
    NO_MOB,
    INDOORS,
    LAWFUL,
    NEUTRAL,
    CHAOTIC,
    NO_MAGIC,
    TUNNEL,
    PRIVATE,
    SAFE,
    SOLITARY,
    PET_SHOP,
    NO_RECALL,
    DONATION,
    /** Also accepts "NODROPALL" on load. */
    @JsonAlias("NODROPALL")
    NO_DROP_ALL,
    SILENCE,
    LOGSPEECH,
    NODROP,
    CLANSTOREROOM,
    NO_SUMMON,
    NO_ASTRAL,
    TELEPORT,
    TELESHOWDESC,
    NOFLOOR,
    NOSUPPLICATE,
    ARENA,
    NOMISSILE,
    PROTOTYPE
}
