package com.syvofen.gm.common.world;

/** The six spawn directives, resolved from their one-letter command. */
public enum SpawnKind
{
    /** Spawn a mob. */
    SPAWN_MOB('M'),

    /** Load an object. */
    LOAD_OBJECT('O'),

    /** Give an object. */
    GIVE('G'),

    /** Equip an object. */
    EQUIP('E'),

    /** Put an object into a container. */
    PUT('P'),

    /** Door reset. */
    DOOR('D');

    private final char letter;

    SpawnKind(char letter)
    {
        this.letter = letter;
    }

    public char letter()
    {
        return letter;
    }

    /** Resolve a (case-insensitive) one-letter command, or {@code null}. */
    public static SpawnKind fromCommand(String command)
    {
        if (command == null || command.isEmpty()) return null;
        // Only the first character is read, so "m" and "Mob" both resolve to SPAWN_MOB. Letters
        // must stay unique because the first match wins.
        char c = Character.toUpperCase(command.charAt(0));
        for (SpawnKind k : values())
        {
            if (k.letter == c) return k;
        }
        return null;
    }
}
