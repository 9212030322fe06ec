/*
 * Builds the chat message the server sends out. Both factories fill the four fields through the
 * full constructor and leave target null.
 */
package com.syvofen.gm.common.protocol;

/**
 * Server → client chat delivery. {@code sender} is null for system messages;
 * {@code target} is optional.
 */
public class ChatEvent {
    public static final String TYPE = "CHAT_EVENT";

    public String type = TYPE;
    public ChatChannel channel;
    public String sender;
    public String body;
    public String target;

    public ChatEvent() {}

    public ChatEvent(ChatChannel channel, String sender, String body, String target) {
        this.channel = channel;
        this.sender = sender;
        this.body = body;
        this.target = target;
    }

    /**
     * Suits undirected delivery because target stays null. Use the four-argument constructor when
     * a recipient must be named.
     */
    public static ChatEvent of(ChatChannel channel, String sender, String body) {
        return new ChatEvent(channel, sender, body, null);
    }

    public static ChatEvent system(ChatChannel channel, String body) {
        return new ChatEvent(channel, null, body, null);
    }
}
