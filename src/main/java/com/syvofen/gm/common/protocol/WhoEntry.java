package com.syvofen.gm.common.protocol;

import com.syvofen.gm.common.character.CharClass;
import com.syvofen.gm.common.character.Race;

/** One online character's public identity, as seen by the {@code who} command. */
public class WhoEntry {
    public String name;
    public Race race;
    public CharClass charClass;
    public int level;
    public String areaName;
    /** True if the character is away. */
    public boolean afk;

    public WhoEntry() {
    }

    /**
     * Copies every value through unchecked; under the no-arg constructor level is 0 and afk is
     * false.
     */
    public WhoEntry(String name, Race race, CharClass charClass, int level, String areaName, boolean afk) {
        this.name = name;
        this.race = race;
        this.charClass = charClass;
        this.level = level;
        this.areaName = areaName;
        this.afk = afk;
    }
}
