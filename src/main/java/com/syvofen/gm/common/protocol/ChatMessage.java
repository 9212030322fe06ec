package com.syvofen.gm.common.protocol;

/**
 * Client → server chat request on a channel; {@code target} names the recipient for
 * directed channels such as PM.
 */
public class ChatMessage {
    public static final String TYPE = "CHAT";

    public String type = TYPE;
    public ChatChannel channel;
    public String body;
    public String target;

    /**
     * For undirected channels; target stays null.
     */
    public static ChatMessage on(ChatChannel channel, String body) {
        ChatMessage m = new ChatMessage();
        m.channel = channel;
        m.body = body;
        return m;
    }

    /**
     * The argument order is channel, target, body, unlike ChatEvent's constructor (channel,
     * sender, body, target).
     */
    public static ChatMessage to(ChatChannel channel, String target, String body) {
        ChatMessage m = new ChatMessage();
        m.channel = channel;
        m.target = target;
        m.body = body;
        return m;
    }
}
