package com.syvofen.gm.common.protocol;

/**
 * Chat channels:
 *   {@link #ROOM}     — "say"; delivered to occupants of the same room.
 *   {@link #AREA}     — chat to everyone in the sender's area.
 *   {@link #WORLD}    — global chat.
 *   {@link #PM}       — private message to a named player.
 *   {@link #WHISPER}  — whisper to a player.
 *   {@link #EMOTE}    — third-person action.
 *   {@link #PARTY}    — party-only channel.
 */
public enum ChatChannel {
    /**
     * Under Jackson's default enum handling, renaming a constant changes the value sent to
     * clients.
     */
    ROOM, AREA, WORLD, PM, WHISPER, EMOTE, PARTY,
    /** Server-generated, read-only stream of chat from other rooms. */
    AMBIENT
}
