/*
 * A fixed set of named script event kinds, with no fields or behaviour.
 */
package com.syvofen.gm.common.world;

public enum ScriptEvent {
    GREET,
    SPEECH,
    RAND,
    FIGHT,
    HIT_PCT,
    GIVE,
    ENTRY,
    EXIT,
    DEATH,
    OBJ_INSPECT,
    OBJ_USE,
    QUEST_OFFER,
    QUEST_TURN_IN
}
