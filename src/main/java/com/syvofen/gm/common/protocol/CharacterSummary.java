/*
 * Copies five fields of a character (id, name, race, class and level) into a flat record through
 * the from factory.
 */
package com.syvofen.gm.common.protocol;

import com.syvofen.gm.common.character.CharClass;
import com.syvofen.gm.common.character.Race;

/** Compact information about a character. */
public class CharacterSummary {
    public String id;
    public String name;
    public Race race;
    public CharClass charClass;
    public int level;

    /**
     * Reads the character's fields directly, so passing null throws NullPointerException.
     */
    public static CharacterSummary from(com.syvofen.gm.common.character.Character c) {
        CharacterSummary s = new CharacterSummary();
        s.id = c.id;
        s.name = c.name;
        s.race = c.race;
        s.charClass = c.charClass;
        s.level = c.level;
        return s;
    }
}
